// Stand-in for NeoForge's CropGrowEvent: a crop grows (the stand-in world has no crops; the type is named by the map config).
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class CropGrowEvent extends BlockEvent {
	public CropGrowEvent(Level level, BlockPos pos, BlockState state) {
		super(level, pos, state);
	}

	public static class Pre extends CropGrowEvent {
		public Pre(Level level, BlockPos pos, BlockState state) {
			super(level, pos, state);
		}
	}

	public static class Post extends CropGrowEvent {
		public Post(Level level, BlockPos pos, BlockState state) {
			super(level, pos, state);
		}
	}
}
