// Stand-in for Minecraft's DimensionType: height range, sky, ceiling and time of a dimension, and where its files live.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.OptionalLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, double coordinateScale, int minY, int height, int logicalHeight, ResourceLocation effectsLocation, float ambientLight) {
	/** The save folder of a dimension: the world folder, DIM-1, DIM1 or dimensions/<namespace>/<path>. */
	public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
		if (dimension == Level.OVERWORLD) return worldFolder;
		if (dimension == Level.END) return worldFolder.resolve("DIM1");
		if (dimension == Level.NETHER) return worldFolder.resolve("DIM-1");
		return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
	}

	public boolean hasFixedTime() {
		return this.fixedTime.isPresent();
	}

	/** Fraction of the day from 0 (noon is 0) to 1. */
	public float timeOfDay(long dayTime) {
		double fraction = ((double) this.fixedTime.orElse(dayTime) / 24000D - 0.25D) % 1D;
		if (fraction < 0D) fraction++;
		double cos = 0.5D - Math.cos(fraction * Math.PI) / 2D;
		return (float) (fraction * 2D + cos) / 3F;
	}
}
