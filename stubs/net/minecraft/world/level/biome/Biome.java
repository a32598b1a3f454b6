// Stand-in for Minecraft's Biome: climate and colours of one biome.
package net.minecraft.world.level.biome;

public class Biome {
	private final ClimateSettings climateSettings;
	private final int waterColor;
	private final int grassColor;
	private final int foliageColor;

	public Biome(ClimateSettings climateSettings, int skyColor, int fogColor, int waterColor, int grassColor, int foliageColor) {
		this.climateSettings = climateSettings;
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
