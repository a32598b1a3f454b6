// Stand-in for Minecraft's FeatureConfiguration: the settings of a configured feature.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
	FeatureConfiguration NONE = new FeatureConfiguration() {
	};
}
