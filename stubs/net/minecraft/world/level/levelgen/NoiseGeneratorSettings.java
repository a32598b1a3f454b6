// Stand-in for Minecraft's NoiseGeneratorSettings: the settings of a noise terrain generator (sea level and height range).
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(int seaLevel, int minY, int height) {
	/** Settings for generators that use no noise. */
	public static NoiseGeneratorSettings dummy() {
		return new NoiseGeneratorSettings(63, -64, 384);
	}
}
