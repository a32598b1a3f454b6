// Stand-in for Minecraft's Registry: keyed, id-numbered values with holders and tags.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends IdMap<T> {
	ResourceKey<? extends Registry<T>> key();

	T get(ResourceLocation location);

	T get(ResourceKey<T> key);

	Optional<T> getOptional(ResourceLocation location);

	ResourceLocation getKey(T value);

	Optional<ResourceKey<T>> getResourceKey(T value);

	boolean containsKey(ResourceLocation location);

	boolean containsKey(ResourceKey<T> key);

	Set<ResourceLocation> keySet();

	Set<ResourceKey<T>> registryKeySet();

	Set<Map.Entry<ResourceKey<T>, T>> entrySet();

	Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

	Optional<Holder.Reference<T>> getHolder(ResourceLocation location);

	Optional<Holder.Reference<T>> getHolder(int id);

	Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

	Holder<T> wrapAsHolder(T value);

	Stream<Holder.Reference<T>> holders();

	Stream<T> stream();

	/** The values of a tag, empty when the tag is unknown. */
	Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

	Stream<TagKey<T>> getTagNames();

	/** The holders numbered by the same ids as the values. */
	IdMap<Holder<T>> asHolderIdMap();

	/** Holders written as their id string, as in saved chunks. */
	Codec<Holder<T>> holderByNameCodec();

	Codec<T> byNameCodec();

	static <V, T extends V> T register(Registry<V> registry, ResourceLocation location, T value) {
		return register(registry, ResourceKey.create(registry.key(), location), value);
	}

	static <V, T extends V> T register(Registry<V> registry, String id, T value) {
		return register(registry, ResourceLocation.parse(id), value);
	}

	static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		((WritableRegistry<V>) registry).register(key, value);
		return value;
	}
}
