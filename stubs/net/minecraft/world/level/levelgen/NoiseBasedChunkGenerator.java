// Stand-in for Minecraft's NoiseBasedChunkGenerator: the noise terrain generator type; the stand-in world generates
// flat terrain, so no generator of this kind is made here.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class NoiseBasedChunkGenerator extends ChunkGenerator {
	private final Holder<NoiseGeneratorSettings> settings;

	protected NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
		super(biomeSource);
		this.settings = settings;
	}

	public Holder<NoiseGeneratorSettings> generatorSettings() {
		return this.settings;
	}
}
