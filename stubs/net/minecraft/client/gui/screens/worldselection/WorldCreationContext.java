// Stand-in for Minecraft's WorldCreationContext: the world options, registries and data a world is being created with.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.UnaryOperator;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Holds the options, registries, data-pack resources and data configuration of a world being
 * created; withOptions gives a copy with only the options changed.
 */
public record WorldCreationContext(WorldOptions options, LayeredRegistryAccess<RegistryLayer> worldgenRegistries, ReloadableServerResources dataPackResources, WorldDataConfiguration dataConfiguration) {
	public WorldCreationContext withOptions(OptionsModifier modifier) {
		return new WorldCreationContext(modifier.apply(this.options), this.worldgenRegistries, this.dataPackResources, this.dataConfiguration);
	}

	public interface OptionsModifier extends UnaryOperator<WorldOptions> {
	}
}
