// Stand-in for Minecraft's RegistryAccess: the registries a server or client has, looked up by key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
	<E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

	Stream<RegistryEntry<?>> registries();

	default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
	}

	@Override
	default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
		return this.registry(key);
	}

	/**
	 * Copies the key-to-registry map only and leaves each registry as it is. Freezing an access in
	 * Minecraft also freezes every registry in it.
	 */
	default Frozen freeze() {
		Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
		this.registries().forEach(entry -> map.put(entry.key(), entry.value()));
		return new ImmutableRegistryAccess(map);
	}

	static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
		Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
		for (Registry<?> registry : registries) map.put(registry.key(), registry);
		return new ImmutableRegistryAccess(map);
	}

	record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
	}

	interface Frozen extends RegistryAccess {
	}

	interface Writable extends RegistryAccess {
	}

	class ImmutableRegistryAccess implements Frozen {
		private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries;

		public ImmutableRegistryAccess(Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries) {
			this.registries = Map.copyOf(registries);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
			return Optional.ofNullable((Registry<E>) this.registries.get(key));
		}

		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public Stream<RegistryEntry<?>> registries() {
			return this.registries.entrySet().stream().map(entry -> new RegistryEntry(entry.getKey(), entry.getValue()));
		}

		@Override
		public Frozen freeze() {
			return this;
		}
	}
}
