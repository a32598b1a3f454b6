// Stand-in for Minecraft's HolderLookup: what a registry-aware reader may look values up in.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
	Optional<Holder.Reference<T>> get(ResourceKey<T> key);

	/** Every entry. */
	Stream<Holder.Reference<T>> listElements();

	interface Provider {
		<T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

		default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
			return RegistryLookup.of(this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key)));
		}
	}

	/** The lookup of one registry. */
	interface RegistryLookup<T> extends HolderLookup<T>, HolderGetter<T> {
		static <T> RegistryLookup<T> of(Registry<T> registry) {
			return new RegistryLookup<>() {
				@Override
				public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
					return registry.getHolder(key);
				}

				@Override
				public Stream<Holder.Reference<T>> listElements() {
					return registry.holders();
				}
			};
		}
	}
}
