// Stand-in for Minecraft's BlockAndTintGetter: a block getter that also knows light and biome tints.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
	LevelLightEngine getLightEngine();

	/** How much a face is darkened: the top is full bright, the bottom half, the sides in between. */
	default float getShade(Direction direction, boolean shaded) {
		if (!shaded) return 1F;
		return switch (direction) {
			case DOWN -> 0.5F;
			case UP -> 1F;
			case NORTH, SOUTH -> 0.8F;
			case WEST, EAST -> 0.6F;
		};
	}

	int getBlockTint(BlockPos pos, ColorResolver resolver);

	default int getBrightness(LightLayer layer, BlockPos pos) {
		return this.getLightEngine().getLayerListener(layer).getLightValue(pos);
	}

	default int getRawBrightness(BlockPos pos, int skyDarken) {
		return this.getLightEngine().getRawBrightness(pos, skyDarken);
	}
}
