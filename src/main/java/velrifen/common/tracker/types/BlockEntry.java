/*
 * Counts blocks by their id in the built-in block registry, for one chunk or for all
 * entity-ticking chunks of a level, and deletes a block type from them. Level totals come from
 * FetchBlocks, which counts each chunk as a separate fork-join task and merges the counters. Air
 * is dropped from both kinds of count. World deletion runs inline when the entry's count is below
 * 100000; otherwise it queues a DeletionTask that spreads the work over steps and reports progress
 * to the requesting player.
 */
package velrifen.common.tracker.types;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.core.registries.BuiltInRegistries;

import velrifen.base.api.TextUtil;
import velrifen.common.base.IMiniTask;
import velrifen.common.manager.ServerManager;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ProgressPacket;
import velrifen.common.tracker.ServerTracker;
import velrifen.common.tracker.WorldTracker;

public class BlockEntry extends BaseWorldEntry {

	public BlockEntry(FriendlyByteBuf buf) {
		super(buf);
	}

	public BlockEntry(Block block, int count) {
		super(getId(BuiltInRegistries.BLOCK, block), count);
	}

	public BlockEntry(int id, int count) {
		super(id, count);
	}

	/**
	 * Checks only the block's default state, not the states actually placed.
	 */
	public boolean isTicking() {return getType().defaultBlockState().isRandomlyTicking();}

	@SuppressWarnings("unchecked")
	public Block getType() {
		return BuiltInRegistries.BLOCK.byId(id);
	}

	@Override
	protected ResourceLocation getKey(int id, RegistryAccess registry) {
		return BuiltInRegistries.BLOCK.getKey(BuiltInRegistries.BLOCK.byId(id));
	}

	@Override
	public Component getName(RegistryAccess registry) {
		return getType().getName();
	}

	public static List<IWorldEntry> getLevel(ServerLevel level) {
		return FetchBlocks.fetch(ServerTracker.INSTANCE.getWorldTracker(level.dimension()));
	}

	public static List<IWorldEntry> getChunk(LevelChunk chunk) {
		Counter<Block> counter = countBlocks(chunk);
		// Air is judged by the default state, so any block whose default state is air is dropped.
		counter.remove(block->block.defaultBlockState().isAir());
		return counter.map(BlockEntry::new);
	}

	private static Counter<Block> countBlocks(LevelChunk chunk) {
		Counter<Block> counter = new Counter<>();
		for (LevelChunkSection section : chunk.getSections())
			section.getStates().count((state, count) -> counter.add(state.getBlock(), count));
		return counter;
	}

	@Override
	public boolean canDelete(boolean chunk) {
		return true;
	}

	@Override
	public int deleteWorld(WorldTracker tracker, Player player) {
		// Large amounts are removed over several ticks by a background task
		if (this.getCount() >= 100_000) {
			UUID taskId = UUID.randomUUID();
			LongList list = new LongArrayList();
			// Chunk positions are captured now; the task looks each chunk up again when it reaches
			// it.
			for (LevelChunk chunk : tracker.getChunks())
				list.add(chunk.getPos().toLong());
			NetworkManager.INSTANCE.sendToPlayer(new ProgressPacket.Start(this.getCount(), taskId, TextUtil.literal("Deleting Blocks")), player);
			ServerManager.INSTANCE.startMiniTask(taskId, new DeletionTask(tracker, list, player, this.getType(), this.getCount()));
			// Returns the expected count at once, not the number of blocks removed so far.
			return this.getCount();
		} else {
			int count = 0;
			Block block = this.getType();
			for (LevelChunk chunk : tracker.getChunks()) {
				// Shifting the chunk coordinate by 4 gives its first block coordinate, e.g. chunk
				// x 3 gives block x 48.
				int xOff = chunk.getPos().x << 4;
				int zOff = chunk.getPos().z << 4;
				LevelChunkSection[] sections = chunk.getSections();
				for (int y = sections.length - 1; y >= 0; y--) {
					LevelChunkSection section = sections[y];
					if (section.hasOnlyAir())
						continue;
					// maybeHas checks the section palette, so sections that cannot hold the block
					// skip the 4096-cell scan.
					if (!section.maybeHas(state -> state.is(block)))
						continue;
					for (int i = 0; i < 4096; i++) {
						// Index i decodes as x = i % 16, y = (i / 16) % 16, z = i / 256, e.g. i
						// 300 gives x 12, y 2, z 1, offset by the section's base block Y.
						BlockPos pos = new BlockPos(i % 16 + xOff, (i / 16) % 16 + SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(y)), (i / 256) + zOff);
						if (chunk.getBlockState(pos).is(block)) {
							// Sets air with neighbor updates, while deleteChunk uses removeBlock
							// instead.
							tracker.getWorld().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
							count++;
						}
					}
				}
			}
			return count;
		}
	}

	@Override
	public int deleteChunk(WorldTracker tracker, long position) {
		LevelChunk chunk = tracker.getChunk(position);
		// No chunk at the position means nothing to delete, so 0 is returned.
		if (chunk == null)
			return 0;
		int xOff = ChunkPos.getX(position) << 4;
		int zOff = ChunkPos.getZ(position) << 4;
		Block block = this.getType();
		int count = 0;
		// One mutable position is reused for every removal in the chunk.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int index = 0, m = chunk.getSections().length; index < m; index++) {
			LevelChunkSection section = chunk.getSection(index);
			if (section.hasOnlyAir())
				continue;
			if (!section.maybeHas(state -> state.is(block)))
				continue;

			for (int i = 0; i < 4096; i++) {
				int x = i % 16;
				int y = i / 16 % 16;
				int z = (i / 256);
				// Reads with section-local coordinates; the world position is rebuilt only for a
				// match.
				if (section.getBlockState(x, y, z).is(block)) {
					tracker.getWorld().removeBlock(pos.set(x + xOff, y + SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index)), z + zOff), false);
					count++;
				}
			}
		}
		return count;
	}

	public static class DeletionTask implements IMiniTask {

		WorldTracker tracker;
		LongList chunks;
		Player owner;
		Block block;
		/**
		 * Next chunk to process; current is the running count of removed blocks, and max is the
		 * expected total shown in progress.
		 */
		int index = 0;
		long current;
		long max;

		public DeletionTask(WorldTracker tracker, LongList chunks, Player owner, Block block, long max) {
			this.tracker = tracker;
			this.chunks = chunks;
			this.owner = owner;
			this.block = block;
			this.max = max;
		}

		@Override
		public void interrupt(){
			// Sends Complete so the player's progress display ends when the task is stopped early.
			NetworkManager.INSTANCE.sendToPlayer(new ProgressPacket.Complete(), owner);
		}

		@Override
		public boolean update(long startTime) {
			// Works whole chunks while less than 100 ms has passed since startTime; a chunk is
			// never split, so one step can run over the limit.
			while (System.currentTimeMillis() - startTime < 100 && index < chunks.size()) {
				long position = chunks.getLong(index);
				LevelChunk chunk = tracker.getChunk(position);
				if (chunk != null) {
					int xOff = chunk.getPos().x << 4;
					int zOff = chunk.getPos().z << 4;
					LevelChunkSection[] sections = chunk.getSections();
					for (int y = sections.length - 1; y >= 0; y--) {
						LevelChunkSection section = sections[y];
						if (section.hasOnlyAir())
							continue;
						if (!section.maybeHas(state -> state.is(block)))
							continue;

						for (int i = 0; i < 4096; i++) {
							BlockPos pos = new BlockPos(i % 16 + xOff, (i / 16) % 16 + SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(y)), (i / 256) + zOff);
							if (chunk.getBlockState(pos).is(block)) {
								tracker.getWorld().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
								current++;
							}
						}
					}
				}
				index++;
				// Sends one progress update after each chunk.
				NetworkManager.INSTANCE.sendToPlayer(new ProgressPacket.Update(current, max), owner);
			}
			// Returns false after sending Complete once every chunk is done, and true while chunks
			// remain.
			if (index >= chunks.size()) {
				NetworkManager.INSTANCE.sendToPlayer(new ProgressPacket.Complete(), owner);
				return false;
			}
			return true;
		}

		@Override
		public boolean hasClientOverlay() {
			return false;
		}

		@Override
		public byte getClientDataId() {return 0;}

		@Override
		public void writeData(FriendlyByteBuf buffer) { }

	}
	
	private static class FetchBlocks extends RecursiveAction {
		
		private static final long serialVersionUID = 7982665640808749376L;
		
		WorldTracker tracker;
		List<IWorldEntry> result = new ObjectArrayList<>();
		
		private FetchBlocks(WorldTracker tracker) {
			this.tracker = tracker;
		}

		@Override
		protected void compute() {
			List<ForkJoinTask<Counter<Block>>> tasks = new ObjectArrayList<>();
			for(LevelChunk chunk : tracker.getChunks())
				tasks.add(ForkJoinTask.adapt(() -> countBlocks(chunk)));
			// Waits until every per-chunk count has finished before merging.
			invokeAll(tasks);
			Counter<Block> globalCounter = new Counter<>();
			for(var entry : tasks)
				globalCounter.merge(entry.getRawResult());
			globalCounter.remove(block->block.defaultBlockState().isAir());
			this.result = globalCounter.map(BlockEntry::new);
		}
		
		public static List<IWorldEntry> fetch(WorldTracker tracker){
			FetchBlocks task = new FetchBlocks(tracker);
			// invoke runs the task on the common pool and blocks until compute has set result.
			ForkJoinPool.commonPool().invoke(task);
			task.quietlyJoin();
			return task.result;
		}
		
	}

}
