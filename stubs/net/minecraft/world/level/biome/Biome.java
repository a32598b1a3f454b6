// Stand-in for Minecraft's Biome: climate and colours of one biome.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
	private final ClimateSettings climateSettings;
	private final int skyColor;
	private final int fogColor;
	private final int waterColor;
	private final int grassColor;
	private final int foliageColor;

	public Biome(ClimateSettings climateSettings, int skyColor, int fogColor, int waterColor, int grassColor, int foliageColor) {
		this.climateSettings = climateSettings;
		this.skyColor = skyColor;
		this.fogColor = fogColor;
		this.waterColor = waterColor;
		this.grassColor = grassColor;
		this.foliageColor = foliageColor;
	}

	public boolean hasPrecipitation() {
		return this.climateSettings.hasPrecipitation();
	}

	public float getBaseTemperature() {
		return this.climateSettings.temperature();
	}

	/** NeoForge's view of the climate after biome modifiers; the stand-in has no modifiers. */
	public ClimateSettings getModifiedClimateSettings() {
		return this.climateSettings;
	}

	public Precipitation getPrecipitationAt(BlockPos pos) {
		if (!this.hasPrecipitation()) return Precipitation.NONE;
		return this.coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
	}

	public boolean coldEnoughToSnow(BlockPos pos) {
		return this.getBaseTemperature() < 0.15F;
	}

	public int getSkyColor() {
		return this.skyColor;
	}

	public int getFogColor() {
		return this.fogColor;
	}

	public int getWaterColor() {
		return this.waterColor;
	}

	public int getGrassColor(double x, double z) {
		return this.grassColor;
	}

	public int getFoliageColor() {
		return this.foliageColor;
	}

	public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
	}

	public enum Precipitation {
		NONE, RAIN, SNOW
	}
}
