// Stand-in for Minecraft's furnace block entity: a block entity that only keeps its saved data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends BlockEntity {
	public FurnaceBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.FURNACE, pos, state);
	}
}
