// Stand-in for Minecraft's ChunkTrackingView: the chunks a player can see.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
	ChunkTrackingView EMPTY = new ChunkTrackingView() {
		@Override
		public boolean contains(int x, int z, boolean includeOuter) {
			return false;
		}

		@Override
		public void forEach(Consumer<ChunkPos> action) {
		}
	};

	static ChunkTrackingView of(ChunkPos center, int viewDistance) {
		return new Positioned(center, viewDistance);
	}

	boolean contains(int x, int z, boolean includeOuter);

	default boolean contains(int x, int z) {
		return this.contains(x, z, true);
	}

	default boolean contains(ChunkPos pos) {
		return this.contains(pos.x, pos.z);
	}

	void forEach(Consumer<ChunkPos> action);

	record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
		@Override
		public boolean contains(int x, int z, boolean includeOuter) {
			// Range here is a square by chessboard distance; Minecraft's check is rounded, so
			// corner chunks of this square fall outside its view.
			int range = includeOuter ? this.viewDistance + 1 : this.viewDistance;
			return Math.max(Math.abs(x - this.center.x), Math.abs(z - this.center.z)) <= range;
		}

		@Override
		public void forEach(Consumer<ChunkPos> action) {
			for (int x = this.center.x - this.viewDistance; x <= this.center.x + this.viewDistance; x++) {
				for (int z = this.center.z - this.viewDistance; z <= this.center.z + this.viewDistance; z++) {
					action.accept(new ChunkPos(x, z));
				}
			}
		}
	}
}
