// Stand-in for Minecraft's Holder: a registry value with its key and tags, or a plain direct value.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T value();

	Optional<ResourceKey<T>> unwrapKey();

	boolean is(ResourceLocation location);

	boolean is(ResourceKey<T> key);

	boolean is(TagKey<T> tag);

	Stream<TagKey<T>> tags();

	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	record Direct<T>(T value) implements Holder<T> {
		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.empty();
		}

		@Override
		public boolean is(ResourceLocation location) {
			return false;
		}

		@Override
		public boolean is(ResourceKey<T> key) {
			return false;
		}

		@Override
		public boolean is(TagKey<T> tag) {
			return false;
		}

		@Override
		public Stream<TagKey<T>> tags() {
			return Stream.empty();
		}
	}

	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;

		/**
		 * This stub binds each reference when it is made; Minecraft can also make unbound
		 * references, whose value() throws until they are bound.
		 */
		public Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() {
			return this.key;
		}

		@Override
		public T value() {
			return this.value;
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.of(this.key);
		}

		@Override
		public boolean is(ResourceLocation location) {
			return this.key.location().equals(location);
		}

		@Override
		public boolean is(ResourceKey<T> key) {
			return this.key == key;
		}

		@Override
		public boolean is(TagKey<T> tag) {
			// The stand-in loads no data packs, so no value is in a tag.
			return false;
		}

		/**
		 * This stub always gives an empty stream, unlike Minecraft, where a reference streams the
		 * tags bound to it.
		 */
		@Override
		public Stream<TagKey<T>> tags() {
			return Stream.empty();
		}

		@Override
		public String toString() {
			return "Reference{" + this.key + "=" + this.value + "}";
		}
	}
}
