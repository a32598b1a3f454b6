// Stand-in for Minecraft's BiomeSource: which biome is at a position (in 4x4x4 quart coordinates).
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
	public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

	public abstract Set<Holder<Biome>> possibleBiomes();

	/** The stand-in sources do not depend on climate, so the sampler is not needed. */
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		return this.getNoiseBiome(quartX, quartY, quartZ);
	}
}
