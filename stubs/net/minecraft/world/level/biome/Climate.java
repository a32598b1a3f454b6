// Stand-in for Minecraft's Climate: only the sampler type that biome lookups take (the stand-in biome sources
// ignore it, their biomes do not depend on climate noise).
package net.minecraft.world.level.biome;

public class Climate {
	/** The sampler of a world's climate noise; the stand-in world has none, so it only carries the seed. */
	public record Sampler(long seed) {
	}
}
