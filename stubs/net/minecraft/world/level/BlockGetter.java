// Stand-in for Minecraft's BlockGetter: reads blocks, fluids and block entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
	BlockEntity getBlockEntity(BlockPos pos);

	BlockState getBlockState(BlockPos pos);

	/**
	 * Vanilla BlockGetter leaves getFluidState abstract; this stub reads the fluid from the block
	 * state.
	 */
	default FluidState getFluidState(BlockPos pos) {
		return this.getBlockState(pos).getFluidState();
	}

	default int getLightEmission(BlockPos pos) {
		return this.getBlockState(pos).getLightEmission();
	}
}
