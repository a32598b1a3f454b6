// Stand-in for Minecraft's BuiltinStructures: the keys of the built-in structures this mod names.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface BuiltinStructures {
	ResourceKey<Structure> VILLAGE_PLAINS = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_plains"));
}
