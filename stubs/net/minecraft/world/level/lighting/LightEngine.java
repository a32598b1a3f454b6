// Stand-in for Minecraft's LightEngine: one light layer. Changed chunks are relit as a whole: sky light falls from the
// top of each column, block light spreads from the light sources, both losing one level per block (more through
// blocks that stop light) and taking in the light at the chunk's edges from the neighbours.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Keeps each section's light in one synchronized map keyed by section position. Events only add
 * the column to an ordered dirty set. runLightUpdates later takes that set, clears it and relights
 * each column whose chunk getChunkForLighting returns; a column with no chunk is dropped without
 * being relit.
 */
public class LightEngine implements LayerLightEventListener {
	private final LightChunkGetter chunkSource;
	private final boolean sky;
	private final Long2ObjectMap<DataLayer> storage = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
	private final LongSet dirty = new LongLinkedOpenHashSet();

	public LightEngine(LightChunkGetter chunkSource, boolean sky) {
		this.chunkSource = chunkSource;
		this.sky = sky;
	}

	private BlockGetter level() {
		return this.chunkSource.getLevel();
	}

	@Override
	public DataLayer getDataLayerData(SectionPos pos) {
		return this.storage.get(pos.asLong());
	}

	@Override
	public int getLightValue(BlockPos pos) {
		DataLayer layer = this.storage.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
		if (layer == null) return this.sky && pos.getY() >= this.level().getMaxBuildHeight() ? 15 : 0;
		return layer.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	public void queueSectionData(SectionPos pos, DataLayer data) {
		if (data == null) this.storage.remove(pos.asLong());
		else this.storage.put(pos.asLong(), data.copy());
	}

	/** Drops the stored light of a chunk column. */
	public void removeChunk(ChunkPos pos) {
		synchronized (this.storage) {
			this.storage.keySet().removeIf(key -> SectionPos.x(key) == pos.x && SectionPos.z(key) == pos.z);
		}
	}

	@Override
	public void checkBlock(BlockPos pos) {
		this.markDirty(pos.getX() >> 4, pos.getZ() >> 4);
	}

	@Override
	public void updateSectionStatus(SectionPos pos, boolean isEmpty) {
		// The isEmpty flag is ignored here and the whole column is queued for a relight, whereas
		// Minecraft's engine records whether the section is empty.
		this.markDirty(pos.x(), pos.z());
	}

	/** Switching light off for a column drops its light; switching it on waits for the chunk's light step. */
	@Override
	public void setLightEnabled(ChunkPos pos, boolean enabled) {
		if (!enabled) this.removeChunk(pos);
	}

	@Override
	public void propagateLightSources(ChunkPos pos) {
		this.markDirty(pos.x, pos.z);
	}

	private synchronized void markDirty(int x, int z) {
		this.dirty.add(ChunkPos.asLong(x, z));
	}

	@Override
	public synchronized boolean hasLightWork() {
		return !this.dirty.isEmpty();
	}

	@Override
	public int runLightUpdates() {
		long[] chunks;
		synchronized (this) {
			chunks = this.dirty.toLongArray();
			this.dirty.clear();
		}
		int done = 0;
		for (long chunk : chunks) {
			LightChunk access = this.chunkSource.getChunkForLighting(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
			if (access == null) continue;
			this.relight(access, ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
			done++;
		}
		return done;
	}

	/** Recomputes this layer for one chunk column. */
	public void relight(LightChunk chunk, int chunkX, int chunkZ) {
		this.relight(chunk, chunkX, chunkZ, opacity(chunk));
	}

	/** How much light each block of the chunk takes away (at least 1), indexed (y * 16 + z) * 16 + x from the bottom. */
	static int[] opacity(LightChunk chunk) {
		int minY = chunk.getMinBuildHeight();
		int height = chunk.getMaxBuildHeight() - minY;
		int[] opacity = new int[16 * 16 * height];
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int section = 0; section < height >> 4; section++) {
			int from = section * 4096;
			if (chunk instanceof ChunkAccess access && access.getSection(section).hasOnlyAir()) {
				java.util.Arrays.fill(opacity, from, from + 4096, 1);
				continue;
			}
			for (int i = 0; i < 4096; i++) {
				pos.set(i & 15, minY + (section << 4) + (i >> 8), i >> 4 & 15);
				opacity[from + i] = Math.max(1, chunk.getBlockState(pos).getLightBlock(chunk, pos));
			}
		}
		return opacity;
	}

	void relight(LightChunk chunk, int chunkX, int chunkZ, int[] opacity) {
		int minY = chunk.getMinBuildHeight();
		int maxY = chunk.getMaxBuildHeight();
		int height = maxY - minY;
		int[] light = new int[16 * 16 * height];
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int baseX = chunkX << 4;
		int baseZ = chunkZ << 4;
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		if (this.sky) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					for (int y = height - 1; y >= 0; y--) {
						int index = (y * 16 + z) * 16 + x;
						if (opacity[index] > 1) break;
						light[index] = 15;
						queue.enqueue(index);
					}
				}
			}
		} else {
			chunk.findBlockLightSources((source, state) -> {
				int index = ((source.getY() - minY) * 16 + (source.getZ() & 15)) * 16 + (source.getX() & 15);
				light[index] = Math.max(light[index], state.getLightEmission());
				queue.enqueue(index);
			});
		}
		for (Direction direction : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
			for (int y = 0; y < height; y++) {
				for (int i = 0; i < 16; i++) {
					int x = direction == Direction.WEST ? 0 : direction == Direction.EAST ? 15 : i;
					int z = direction == Direction.NORTH ? 0 : direction == Direction.SOUTH ? 15 : i;
					int outside = this.getLightValue(pos.set(baseX + x + direction.getStepX(), minY + y, baseZ + z + direction.getStepZ()));
					int index = (y * 16 + z) * 16 + x;
					int value = outside - opacity[index];
					if (value > light[index]) {
						light[index] = value;
						queue.enqueue(index);
					}
				}
			}
		}
		while (!queue.isEmpty()) {
			int index = (int) queue.dequeueLong();
			int value = light[index];
			int x = index & 15;
			int z = index >> 4 & 15;
			int y = index >> 8;
			for (Direction direction : Direction.values()) {
				int nx = x + direction.getStepX();
				int ny = y + direction.getStepY();
				int nz = z + direction.getStepZ();
				if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ny < 0 || ny >= height) continue;
				int next = (ny * 16 + nz) * 16 + nx;
				int spread = value - opacity[next];
				if (spread > light[next]) {
					light[next] = spread;
					queue.enqueue(next);
				}
			}
		}
		int sections = height >> 4;
		int minSection = minY >> 4;
		for (int s = 0; s < sections; s++) {
			DataLayer layer = new DataLayer();
			boolean any = false;
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						int value = light[((s * 16 + y) * 16 + z) * 16 + x];
						if (value != 0) {
							layer.set(x, y, z, value);
							any = true;
						}
					}
				}
			}
			long key = SectionPos.asLong(chunkX, minSection + s, chunkZ);
			if (any) this.storage.put(key, layer);
			else this.storage.remove(key);
		}
	}
}
