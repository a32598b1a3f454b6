// Stand-in for Minecraft's RandomSource: a seedable random number source.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
	static RandomSource create() {
		return new LegacyRandomSource(System.nanoTime() ^ Thread.currentThread().getId() * 0x9E3779B97F4A7C15L);
	}

	static RandomSource create(long seed) {
		return new LegacyRandomSource(seed);
	}

	void setSeed(long seed);

	int nextInt();

	int nextInt(int bound);

	/**
	 * No origin >= bound check, unlike Minecraft, which throws IllegalArgumentException.
	 */
	default int nextInt(int origin, int bound) {
		return origin + this.nextInt(bound - origin);
	}

	long nextLong();

	boolean nextBoolean();

	float nextFloat();

	double nextDouble();

	double nextGaussian();
}
