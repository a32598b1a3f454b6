// Stand-in for Minecraft's Feature: a kind of world decoration (ore, tree...), registered by name.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class Feature<FC extends FeatureConfiguration> {
	public static final Feature<FeatureConfiguration> ORE = register("ore");
	public static final Feature<FeatureConfiguration> TREE = register("tree");
	public static final Feature<FeatureConfiguration> LAKE = register("lake");

	private static Feature<FeatureConfiguration> register(String name) {
		return Registry.register(BuiltInRegistries.FEATURE, name, new Feature<>());
	}
}
