// Stand-in for Minecraft's LayeredRegistryAccess: registries kept in layers (static, worldgen, dimensions, reloadable);
// the stand-in keeps one frozen access per layer and looks a key up from the top layer down.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LayeredRegistryAccess<T> {
	private final List<T> keys;
	private final List<RegistryAccess.Frozen> values;

	public LayeredRegistryAccess(List<T> keys, List<RegistryAccess.Frozen> values) {
		this.keys = List.copyOf(keys);
		this.values = List.copyOf(values);
	}

	/** Every registry of every layer; a later layer wins for a key found twice. */
	public RegistryAccess.Frozen compositeAccess() {
		Map<net.minecraft.resources.ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
		for (RegistryAccess.Frozen layer : this.values) layer.registries().forEach(entry -> map.put(entry.key(), entry.value()));
		return new RegistryAccess.ImmutableRegistryAccess(map);
	}
}
