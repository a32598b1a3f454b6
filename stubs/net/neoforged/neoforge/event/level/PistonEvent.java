// Stand-in for NeoForge's PistonEvent: a piston moves (the stand-in world has no pistons; the type is named by the map config).
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class PistonEvent extends BlockEvent {
	private final Direction direction;

	public PistonEvent(Level level, BlockPos pos, BlockState state, Direction direction) {
		super(level, pos, state);
		this.direction = direction;
	}

	public Direction getDirection() {
		return this.direction;
	}

	public static class Pre extends PistonEvent {
		public Pre(Level level, BlockPos pos, BlockState state, Direction direction) {
			super(level, pos, state, direction);
		}
	}

	public static class Post extends PistonEvent {
		public Post(Level level, BlockPos pos, BlockState state, Direction direction) {
			super(level, pos, state, direction);
		}
	}
}
