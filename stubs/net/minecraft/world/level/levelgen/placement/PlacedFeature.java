// Stand-in for Minecraft's PlacedFeature: a configured feature with where it is placed.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature) {
	/** Fills the placed feature registry (the stand-in has no data packs). */
	public static void bootstrap(Registry<PlacedFeature> registry) {
		register(registry, "ore_coal", Feature.ORE);
		register(registry, "ore_iron", Feature.ORE);
		register(registry, "trees_plains", Feature.TREE);
		register(registry, "lake_lava_surface", Feature.LAKE);
	}

	private static void register(Registry<PlacedFeature> registry, String name, Feature<FeatureConfiguration> feature) {
		Registry.register(registry, ResourceLocation.withDefaultNamespace(name), new PlacedFeature(Holder.direct(new ConfiguredFeature<>(feature, FeatureConfiguration.NONE))));
	}
}
