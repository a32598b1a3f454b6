// Stand-in for NeoForge's ModifiableBiomeInfo: a biome's original info and the info after biome modifiers
// (the stand-in applies no modifiers; the field is what the mod's mixin resets).
package net.neoforged.neoforge.common.world;

import net.minecraft.world.level.biome.Biome;

public class ModifiableBiomeInfo {
	private final BiomeInfo originalBiomeInfo;
	private BiomeInfo modifiedBiomeInfo;

	public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) {
		this.originalBiomeInfo = originalBiomeInfo;
	}

	public BiomeInfo get() {
		return this.modifiedBiomeInfo == null ? this.originalBiomeInfo : this.modifiedBiomeInfo;
	}

	public record BiomeInfo(Biome.ClimateSettings climateSettings) {
	}
}
