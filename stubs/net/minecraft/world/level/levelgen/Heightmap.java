// Stand-in for Minecraft's Heightmap: per column, one above the highest block that matches the type.
package net.minecraft.world.level.levelgen;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
	private final SimpleBitStorage data;
	private final Predicate<BlockState> isOpaque;
	private final ChunkAccess chunk;

	public Heightmap(ChunkAccess chunk, Types type) {
		this.isOpaque = type.isOpaque();
		this.chunk = chunk;
		this.data = new SimpleBitStorage(Mth.ceillog2(chunk.getHeight() + 1), 256);
	}

	/** Recomputes the given heightmaps of the chunk from its blocks. */
	public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
		if (types.isEmpty()) return;
		Map<Types, Heightmap> maps = new EnumMap<>(Types.class);
		for (Types type : types) maps.put(type, chunk.getOrCreateHeightmapUnprimed(type));
		int top = chunk.getHighestSectionPosition() + 16;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				for (Map.Entry<Types, Heightmap> entry : maps.entrySet()) {
					Heightmap map = entry.getValue();
					int y = top - 1;
					for (; y >= chunk.getMinBuildHeight(); y--) {
						if (map.isOpaque.test(chunk.getBlockState(pos.set(x, y, z)))) break;
					}
					map.setHeight(x, z, y + 1);
				}
			}
		}
	}

	/** Keeps the column right after a block changed; returns whether the height moved. */
	public boolean update(int x, int y, int z, BlockState state) {
		int current = this.getFirstAvailable(x, z);
		if (y <= current - 2) return false;
		if (this.isOpaque.test(state)) {
			if (y >= current) {
				this.setHeight(x, z, y + 1);
				return true;
			}
		} else if (current - 1 == y) {
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			for (int below = y - 1; below >= this.chunk.getMinBuildHeight(); below--) {
				if (this.isOpaque.test(this.chunk.getBlockState(pos.set(x, below, z)))) {
					this.setHeight(x, z, below + 1);
					return true;
				}
			}
			this.setHeight(x, z, this.chunk.getMinBuildHeight());
			return true;
		}
		return false;
	}

	public int getFirstAvailable(int x, int z) {
		return this.data.get(x + z * 16) + this.chunk.getMinBuildHeight();
	}

	private void setHeight(int x, int z, int height) {
		this.data.set(x + z * 16, height - this.chunk.getMinBuildHeight());
	}

	public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
		long[] target = this.data.getRaw();
		// When the sizes differ, this stub recomputes the map silently; Minecraft logs a warning
		// before it recomputes.
		if (raw.length == target.length) System.arraycopy(raw, 0, target, 0, raw.length);
		else primeHeightmaps(chunk, Set.of(type));
	}

	public long[] getRawData() {
		return this.data.getRaw();
	}

	public enum Types {
		WORLD_SURFACE_WG("WORLD_SURFACE_WG", state -> !state.isAir()),
		WORLD_SURFACE("WORLD_SURFACE", state -> !state.isAir()),
		OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
		OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
		MOTION_BLOCKING("MOTION_BLOCKING", state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
		/**
		 * In this stub this type tests the same blocks as MOTION_BLOCKING, so leaves still count;
		 * Minecraft's MOTION_BLOCKING_NO_LEAVES also requires that the block is not a LeavesBlock.
		 */
		MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", state -> state.blocksMotion() || !state.getFluidState().isEmpty());

		private final String serializationKey;
		private final Predicate<BlockState> isOpaque;

		Types(String serializationKey, Predicate<BlockState> isOpaque) {
			this.serializationKey = serializationKey;
			this.isOpaque = isOpaque;
		}

		public String getSerializationKey() {
			return this.serializationKey;
		}

		public Predicate<BlockState> isOpaque() {
			return this.isOpaque;
		}
	}
}
