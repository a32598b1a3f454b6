// Stand-in for Minecraft's RandomState: the seeded noises of one level's generation; the stand-in keeps the seed and
// hands out the climate sampler built from it.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
	private final NoiseGeneratorSettings settings;
	private final Climate.Sampler sampler;

	private RandomState(NoiseGeneratorSettings settings, long seed) {
		this.settings = settings;
		this.sampler = new Climate.Sampler(seed);
	}

	public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
		return new RandomState(settings, seed);
	}

	public Climate.Sampler sampler() {
		return this.sampler;
	}
}
