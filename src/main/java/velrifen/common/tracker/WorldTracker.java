/*
 * Collects load and timing statistics for one server level and writes them to a buffer. start and
 * stop bracket one measured span. start opens the timer, samples block and fluid scheduled-tick
 * counts, recounts block entities when game time is a multiple of 20, and sums mob counts from the
 * last spawn state. Between the two calls, each onBlockUpdate adds to the current block-update
 * sample, and stop closes it. The chunk accessors walk the chunk map's loaded holders and serve
 * the entry types, which count and delete within the tracked chunks.
 */
package velrifen.common.tracker;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiSection;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import velrifen.base.mixins.common.storage.ChunkManagerMixin;
import velrifen.base.mixins.common.storage.RegionSectionCacheMixin;
import velrifen.common.tracker.types.TileEntry;
import velrifen.common.utils.misc.AverageCounter;
import velrifen.common.utils.misc.TimeTracker;

public class WorldTracker {

	ServerLevel world;
	/**
	 * Runs from start to stop; its average and last value are what getAverageLag and
	 * writeTrackingData report.
	 */
	TimeTracker timer = new TimeTracker(40);
	AverageCounter blockUpdates = new AverageCounter(40);
	AverageCounter blockTicks = new AverageCounter(40);
	AverageCounter fluidTicks = new AverageCounter(40);
	/**
	 * Times only the block-entity recount section inside start, not the whole span.
	 */
	TimeTracker averageLag = new TimeTracker(200);
	/**
	 * Storage map taken from the level's POI manager; only its size is used, as the POI count
	 * written out.
	 */
	Long2ObjectMap<Optional<PoiSection>> pointsOfInterest;
	/**
	 * Reset at every start; the two block-entity counts below keep their values between recounts.
	 */
	int loadedEntities = 0;
	int loadedBlockEntities = 0;
	int loadedTickingBlockEntities = 0;

	public WorldTracker(ServerLevel world) {
		this.world = world;
		this.pointsOfInterest = ((RegionSectionCacheMixin) world.getPoiManager()).getStorage();
		// Falls back to an empty map so the size() call in writeTrackingData reports 0 instead of
		// failing.
		if (this.pointsOfInterest == null)
			this.pointsOfInterest = new Long2ObjectOpenHashMap<>();
	}

	public ServerLevel getWorld() {
		return world;
	}

	public void start() {
		timer.start();
		blockTicks.addMore(world.getBlockTicks().count());
		blockTicks.onFinished();
		fluidTicks.addMore(world.getFluidTicks().count());
		fluidTicks.onFinished();
		this.loadedEntities = 0;
		averageLag.start();
		// Recounts block entities only on ticks whose game time divides by 20; on other ticks the
		// previous totals are still the ones reported.
		if (world.getGameTime() % 20 == 0) {
			loadedBlockEntities = 0;
			loadedTickingBlockEntities = 0;
			TileEntry.getBlockEntities(world, this::countTile);
		}
		averageLag.finish();
		ServerChunkCache provider = world.getChunkSource();
		NaturalSpawner.SpawnState spawns = provider.getLastSpawnState();
		if (spawns != null) {
			Object2IntMap<MobCategory> state = spawns.getMobCategoryCounts();
			if (state != null) {
				// Sums every mob category, e.g. 12 monsters and 5 creatures give loadedEntities
				// 17.
				for (int f : state.values())
					loadedEntities += f;
			}
		}
	}

	private void countTile(BlockEntity entity) {
		loadedBlockEntities++;
		// A block entity counts as ticking when its block state returns a non-null ticker for its
		// type.
		loadedTickingBlockEntities += entity.getBlockState().getTicker(world, entity.getType())!=null?1:0;
	}

	public void stop() {
		timer.finish();
		// Closes the block-update sample that onBlockUpdate calls filled since the last stop.
		blockUpdates.onFinished();
	}
	
	public void onBlockUpdate() {
		blockUpdates.addOne();
	}
	
	public long getAverageLag() {return timer.getAverage();}

	/**
	 * Holders whose ticket level maps to no generation status are skipped; the others are packed
	 * with BlockPos.asLong, e.g. chunk (3, -2) at status index 5 becomes asLong(3, 5, -2), and
	 * readers must unpack Y as the status.
	 */
	public LongList getLoadedChunksWithState() {
		LongList chunks = new LongArrayList();

		for (ChunkHolder holder : ((ChunkManagerMixin) world.getChunkSource().chunkMap).getLoadedChunks()) {

			ChunkPos pos = holder.getPos();
			ChunkStatus status = ChunkLevel.generationStatus(holder.getTicketLevel());
			if (status == null)
				continue;
			// The status index is packed into the Y component
			chunks.add(BlockPos.asLong(pos.x, status.getIndex(), pos.z));
		}
		return chunks;
	}

	public List<LevelChunk> getChunks() {
		List<LevelChunk> chunks = new ObjectArrayList<>();
		for (ChunkHolder holder : ((ChunkManagerMixin) world.getChunkSource().chunkMap).getLoadedChunks()) {
			// getNow falls back to the unloaded marker when the entity-ticking future is not done,
			// and only successful results are added, so the list holds entity-ticking chunks only.
			ChunkResult<LevelChunk> res = holder.getEntityTickingChunkFuture().getNow(ChunkHolder.UNLOADED_LEVEL_CHUNK);
			res.ifSuccess(chunks::add);
		}
		return chunks;
	}

	public LevelChunk getChunk(long chunkPos) {
		return world.getChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
	}
	
	/**
	 * Field order is fixed: dimension, average and last time, chunk count, POI count, block
	 * entities, ticking block entities, entities, then last and average for block updates, block
	 * ticks and fluid ticks; a reader must mirror it.
	 */
	public void writeTrackingData(FriendlyByteBuf buffer) {
		buffer.writeResourceLocation(world.dimension().location());
		buffer.writeVarLong(timer.getAverage());
		buffer.writeVarLong(timer.getLastValue());
		buffer.writeVarInt(world.getChunkSource().getLoadedChunksCount());
		buffer.writeVarInt(pointsOfInterest.size());
		buffer.writeVarInt(loadedBlockEntities);
		buffer.writeVarInt(loadedTickingBlockEntities);
		buffer.writeVarInt(loadedEntities);
		buffer.writeVarInt(this.blockUpdates.getLast());
		buffer.writeVarInt(this.blockUpdates.getAverage());
		buffer.writeVarInt(this.blockTicks.getLast());
		buffer.writeVarInt(this.blockTicks.getAverage());
		buffer.writeVarInt(this.fluidTicks.getLast());
		buffer.writeVarInt(this.fluidTicks.getAverage());
	}

}
