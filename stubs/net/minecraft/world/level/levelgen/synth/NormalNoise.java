// Stand-in for Minecraft's NormalNoise: only the parameter type of the noise registry.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
	public record NoiseParameters(int firstOctave, double amplitude) {
	}
}
