// Stand-in for Minecraft's WorldgenRandom: a random source seeded from positions for world generation.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
	public WorldgenRandom(RandomSource source) {
		super(source.nextLong());
	}

	/** Seeds this random for the large features of a chunk: the same chunk and seed give the same numbers. */
	public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
		this.setSeed(levelSeed);
		long xFactor = this.nextLong() | 1L;
		long zFactor = this.nextLong() | 1L;
		this.setSeed(chunkX * xFactor ^ chunkZ * zFactor ^ levelSeed);
	}

	/** Seeds this random for a structure placement's grid cell, kept apart by the placement's salt. */
	public void setLargeFeatureWithSalt(long levelSeed, int cellX, int cellZ, int salt) {
		this.setSeed(levelSeed + salt + cellX * 0x4F9939F508L + cellZ * 0x1EF1565BD5L);
	}

	/** The random of a chunk for slime chunk tests: the same for the same chunk, seed and salt. */
	public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long levelSeed, long salt) {
		long mixed = levelSeed ^ salt;
		mixed = mixed * 31L + chunkX * 0x9E3779B97F4A7C15L;
		mixed = mixed * 31L + chunkZ * 0xC2B2AE3D27D4EB4FL;
		return new LegacyRandomSource(mixed);
	}
}
