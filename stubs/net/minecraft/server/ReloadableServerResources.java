// Stand-in for Minecraft's ReloadableServerResources: the data a server reloads with its data packs (recipes,
// functions, loot); the stand-in game has none of it, so it only marks which registries the data was loaded against.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public class ReloadableServerResources {
	private final RegistryAccess.Frozen registries;

	public ReloadableServerResources(RegistryAccess.Frozen registries) {
		this.registries = registries;
	}

	public RegistryAccess.Frozen registries() {
		return this.registries;
	}
}
