// Stand-in for Minecraft's BlockColors: the tint of a block's faces; no tint providers are registered, so every block is untinted (-1), as the game answers for blocks without one.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
	private final Map<Block, BlockColor> colors = new IdentityHashMap<>();

	public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
		BlockColor color = this.colors.get(state.getBlock());
		return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
	}

	public interface BlockColor {
		int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex);
	}
}
