// Stand-in for Minecraft's LevelLightEngine: the sky and block light layers of a level (or of a chunk set).
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Holds an optional block engine and an optional sky engine and passes each event to whichever
 * exist, adding up their work counts. In this stub both engines recompute whole chunk columns at a
 * time, and relight(ChunkAccess) builds one opacity table that both of them share.
 */
public class LevelLightEngine implements LightEventListener {
	protected final LightChunkGetter levelHeightAccessor;
	private final LightEngine blockEngine;
	private final LightEngine skyEngine;
	private final LongSet retained = new LongOpenHashSet();

	public LevelLightEngine(LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
		this.levelHeightAccessor = chunkSource;
		this.blockEngine = blockLight ? new LightEngine(chunkSource, false) : null;
		this.skyEngine = skyLight ? new LightEngine(chunkSource, true) : null;
	}

	@Override
	public void checkBlock(BlockPos pos) {
		if (this.blockEngine != null) this.blockEngine.checkBlock(pos);
		if (this.skyEngine != null) this.skyEngine.checkBlock(pos);
	}

	@Override
	public boolean hasLightWork() {
		return this.blockEngine != null && this.blockEngine.hasLightWork() || this.skyEngine != null && this.skyEngine.hasLightWork();
	}

	@Override
	public int runLightUpdates() {
		int done = 0;
		if (this.blockEngine != null) done += this.blockEngine.runLightUpdates();
		if (this.skyEngine != null) done += this.skyEngine.runLightUpdates();
		return done;
	}

	@Override
	public void updateSectionStatus(SectionPos pos, boolean isEmpty) {
		if (this.blockEngine != null) this.blockEngine.updateSectionStatus(pos, isEmpty);
		if (this.skyEngine != null) this.skyEngine.updateSectionStatus(pos, isEmpty);
	}

	@Override
	public void setLightEnabled(ChunkPos pos, boolean enabled) {
		if (this.blockEngine != null) this.blockEngine.setLightEnabled(pos, enabled);
		if (this.skyEngine != null) this.skyEngine.setLightEnabled(pos, enabled);
	}

	@Override
	public void propagateLightSources(ChunkPos pos) {
		if (this.blockEngine != null) this.blockEngine.propagateLightSources(pos);
		if (this.skyEngine != null) this.skyEngine.propagateLightSources(pos);
	}

	/** Relights one chunk now from its blocks and its neighbours' light. */
	public void relight(ChunkAccess chunk) {
		ChunkPos pos = chunk.getPos();
		int[] opacity = LightEngine.opacity(chunk);
		if (this.blockEngine != null) this.blockEngine.relight(chunk, pos.x, pos.z, opacity);
		if (this.skyEngine != null) this.skyEngine.relight(chunk, pos.x, pos.z, opacity);
	}

	public LayerLightEventListener getLayerListener(LightLayer layer) {
		LightEngine engine = layer == LightLayer.BLOCK ? this.blockEngine : this.skyEngine;
		return engine == null ? LayerLightEventListener.DummyLightLayerEventListener.INSTANCE : engine;
	}

	public int getRawBrightness(BlockPos pos, int skyDarken) {
		int sky = this.skyEngine == null ? 0 : this.skyEngine.getLightValue(pos) - skyDarken;
		int block = this.blockEngine == null ? 0 : this.blockEngine.getLightValue(pos);
		return Math.max(block, sky);
	}

	public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
		LightEngine engine = layer == LightLayer.BLOCK ? this.blockEngine : this.skyEngine;
		if (engine != null) engine.queueSectionData(pos, data);
	}

	/** Whether the light of a chunk is kept after the chunk is unloaded. */
	public synchronized void retainData(ChunkPos pos, boolean retain) {
		if (retain) this.retained.add(pos.toLong());
		else this.retained.remove(pos.toLong());
	}

	public synchronized boolean isRetained(ChunkPos pos) {
		return this.retained.contains(pos.toLong());
	}

	/** Forgets the light of an unloaded chunk unless it is retained. */
	public void onChunkUnload(ChunkPos pos) {
		if (this.isRetained(pos)) return;
		if (this.blockEngine != null) this.blockEngine.removeChunk(pos);
		if (this.skyEngine != null) this.skyEngine.removeChunk(pos);
	}

	public int getLightSectionCount() {
		return this.levelHeightAccessor.getLevel().getSectionsCount() + 2;
	}

	public int getMinLightSection() {
		return this.levelHeightAccessor.getLevel().getMinSection() - 1;
	}

	public int getMaxLightSection() {
		return this.getMinLightSection() + this.getLightSectionCount();
	}
}
