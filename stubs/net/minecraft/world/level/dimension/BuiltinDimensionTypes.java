// Stand-in for Minecraft's BuiltinDimensionTypes: the vanilla dimension type keys and their values.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltinDimensionTypes {
	public static final ResourceKey<DimensionType> OVERWORLD = register("overworld");
	public static final ResourceKey<DimensionType> NETHER = register("the_nether");
	public static final ResourceKey<DimensionType> END = register("the_end");
	public static final ResourceKey<DimensionType> OVERWORLD_CAVES = register("overworld_caves");

	private static ResourceKey<DimensionType> register(String name) {
		return ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace(name));
	}

	/** Fills the dimension type registry (the stand-in has no data packs). */
	public static void bootstrap(Registry<DimensionType> registry) {
		// Only the fields of this stub's DimensionType are set; Minecraft's dimension types also
		// carry bed, respawn anchor, infiniburn and monster spawn settings, which this stub leaves
		// out.
		Registry.register(registry, OVERWORLD, new DimensionType(OptionalLong.empty(), true, false, false, true, 1D, -64, 384, 384, ResourceLocation.withDefaultNamespace("overworld"), 0F));
		Registry.register(registry, NETHER, new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8D, 0, 256, 128, ResourceLocation.withDefaultNamespace("the_nether"), 0.1F));
		Registry.register(registry, END, new DimensionType(OptionalLong.of(6000L), false, false, false, false, 1D, 0, 256, 256, ResourceLocation.withDefaultNamespace("the_end"), 0F));
		Registry.register(registry, OVERWORLD_CAVES, new DimensionType(OptionalLong.empty(), true, true, false, true, 1D, -64, 384, 384, ResourceLocation.withDefaultNamespace("overworld"), 0F));
	}
}
