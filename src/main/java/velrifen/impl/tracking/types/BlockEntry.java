/*
 * Counts the blocks in a tracked world or in a single chunk, and deletes every instance of one
 * block type. World-wide counts run one ForkJoin task per chunk and merge the resulting Counters.
 * Whole-world deletion either clears blocks at once or, for large counts, hands a DeletionTask to
 * ServerManager. That task runs in time-limited steps and sends progress packets to the requesting
 * player. Every deletion path first asks containsBlock whether a section can hold the block before
 * scanning its 4096 positions.
 */
package velrifen.impl.tracking.types;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.BlockStateContainer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IBlockStatePalette;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.registries.ForgeRegistry;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.impl.misc.FilePos;
import velrifen.impl.network.ProgressPacket;
import velrifen.impl.processor.ServerManager;
import velrifen.impl.processor.minitasks.IMiniTask;
import velrifen.impl.tracking.ServerTracker;
import velrifen.impl.tracking.WorldTracker;

public class BlockEntry extends BaseWorldEntry {

	public BlockEntry(PacketBuffer buf) {
		super(buf);
	}

	public BlockEntry(Block block, int count) {
		super(getId(ForgeRegistries.BLOCKS, block), count);
	}

	public BlockEntry(int id, int count) {
		super(id, count);
	}

	public boolean isTicking() {
		return getType().func_149653_t();
	}

	public Block getType() {
		return ((ForgeRegistry<Block>) ForgeRegistries.BLOCKS).getValue(id);
	}

	@Override
	protected ResourceLocation getKey(int id) {
		return ((ForgeRegistry<Block>) ForgeRegistries.BLOCKS).getValue(id).getRegistryName();
	}

	@Override
	public ITextComponent getName() {
		return TextUtil.translate(getType().func_149732_F());
	}

	/**
	 * Looks up the tracker for this world's dimension and counts on the common ForkJoin pool,
	 * blocking until every chunk is counted.
	 */
	public static List<IWorldEntry> getLevel(WorldServer level) {
		return FetchBlocks.fetch(ServerTracker.INSTANCE.getWorld(level.field_73011_w.getDimension()));
	}

	public static List<IWorldEntry> getChunk(Chunk chunk) {
		Counter<Block> counter = countBlocks(chunk);
		// Drops blocks whose default state has the filtered material, which is the same filter
		// that FetchBlocks applies to world totals.
		counter.remove((block) -> {
			return block.func_149688_o(block.func_176223_P()) == Material.field_151579_a;
		});
		return counter.map(BlockEntry::new);
	}

	private static Counter<Block> countBlocks(Chunk chunk) {
		Counter<Block> counter = new Counter<>();
		ExtendedBlockStorage[] sections = chunk.func_76587_i();
		for (ExtendedBlockStorage section : sections) {
			if (section != null && !section.func_76663_a()) {
				// Index bits map as x = i & 15, z = (i >> 4) & 15 and y = (i >> 8) & 15. For i =
				// 291 that gives x 3, z 2, y 1, so each of the 4096 cells is read once.
				for (int i = 0; i < 4096; i++) {
					counter.add(section.func_177485_a(i & 15, i >> 8 & 15, i >> 4 & 15).func_177230_c());
				}
			}
		}
		return counter;
	}

	@Override
	public boolean canDelete(boolean chunk) {
		return true;
	}

	@Override
	public int deleteWorld(WorldTracker tracker, EntityPlayer player) {
		// At 100,000 or more the work moves to a DeletionTask, and the method returns the stored
		// count rather than the number actually removed. Below that, it clears blocks
		// synchronously and returns the real tally.
		if (this.getCount() >= 100_000) {
			UUID taskId = UUID.randomUUID();
			// Chunk positions are captured now as packed longs. The task later looks chunks up by
			// position and skips any that the tracker no longer returns.
			LongList list = new LongArrayList();
			for (Chunk chunk : tracker.getChunks()) {
				ChunkPos pos = chunk.func_76632_l();
				list.add(FilePos.asLong(pos.field_77276_a, pos.field_77275_b));
			}
			// Start carries the total and the taskId ahead of the Update packets that the task
			// sends.
			ChunkVelrifen.NETWORKING.sendToPlayer(new ProgressPacket.Start(this.getCount(), taskId, TextUtil.literal("Deleting Blocks")), player);
			ServerManager.INSTANCE.startMiniTask(taskId, new DeletionTask(tracker, list, player, this.getType(), this.getCount()));
			return this.getCount();
		} else {
			int count = 0;
			Block block = this.getType();
			for (Chunk chunk : tracker.getChunks()) {
				final int xOff = chunk.func_76632_l().field_77276_a << 4;
				final int zOff = chunk.func_76632_l().field_77275_b << 4;
				ExtendedBlockStorage[] sections = chunk.func_76587_i();
				// Sections are walked from the top down. A section is scanned only if it is
				// present, not empty, and its palette may hold the block.
				for (int j = sections.length - 1; j >= 0; j--) {
					ExtendedBlockStorage section = sections[j];
					if (section != null && !section.func_76663_a() && containsBlock(section, block)) {
						for (int i = 0; i < 4096; i++) {
							// Here x = i % 16, y = (i / 16) % 16 plus the section's height offset,
							// and z = i / 256. For i = 291 that is x 3, y 2, z 1 within the
							// section.
							BlockPos pos = new BlockPos(i % 16 + xOff, (i / 16) % 16 + section.func_76662_d(), i / 256 + zOff);
							if (chunk.func_177435_g(pos).func_177230_c() == block) {
								tracker.world.func_175656_a(pos, Blocks.field_150350_a.func_176223_P());
								count++;
							}
						}
					}
				}
			}
			return count;
		}
	}

	@Override
	public int deleteChunk(WorldTracker tracker, long position) {
		Chunk chunk = tracker.getChunk(position);
		// A position that the tracker cannot resolve yields 0 deletions.
		if (chunk == null) return 0;
		final int xOff = FilePos.getX(position) << 4;
		final int zOff = FilePos.getZ(position) << 4;
		Block block = this.getType();
		int count = 0;
		// One mutable position is reused for every cleared cell instead of allocating a BlockPos
		// per hit.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		ExtendedBlockStorage[] sections = chunk.func_76587_i();
		for (ExtendedBlockStorage section : sections) {
			if (section != null && !section.func_76663_a() && containsBlock(section, block)) {
				for (int i = 0; i < 4096; i++) {
					final int x = i % 16;
					final int y = (i / 16) % 16;
					final int z = i / 256;
					if (section.func_177485_a(x, y, z).func_177230_c() == block) {
						tracker.world.func_175698_g(pos.func_181079_c(x + xOff, y + section.func_76662_d(), z + zOff));
						count++;
					}
				}
			}

		}
		return count;
	}

	/**
	 * Scans palette slots in index order and stops at the first null slot or at the first state of
	 * the block. The palette field is read by reflection under either of its two field names. Any
	 * exception is printed and the method answers true, so callers fall back to scanning the whole
	 * section.
	 */
	public static boolean containsBlock(ExtendedBlockStorage section, Block block) {
		try {
			BlockStateContainer blockStateManager = section.func_186049_g();
			IBlockStatePalette blockStatePalette = (IBlockStatePalette) ReflectionHelper.getPrivateValue(BlockStateContainer.class, blockStateManager, "palette", "field_186022_c");
			final int size = net.minecraft.block.Block.field_176229_d.func_186804_a();
			for (int i = 0; i < size; i++) {
				IBlockState state = blockStatePalette.func_186039_a(i);
				if (state == null) return false;
				if (state.func_177230_c() == block) return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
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
			// Creates one task per chunk. invokeAll forks them and waits for all of them, so every
			// getRawResult below is complete.
			List<ForkJoinTask<Counter<Block>>> tasks = new ObjectArrayList<>();
			for (Chunk chunk : tracker.getChunks()) {
				tasks.add(ForkJoinTask.adapt(() -> countBlocks(chunk)));
			}
			invokeAll(tasks);

			Counter<Block> globalCounter = new Counter<>();
			for (ForkJoinTask<Counter<Block>> entry : tasks) {
				globalCounter.merge(entry.getRawResult());
			}
			globalCounter.remove((block) -> {
				return block.func_149688_o(block.func_176223_P()) == Material.field_151579_a;
			});
			this.result = globalCounter.map(BlockEntry::new);
		}

		public static List<IWorldEntry> fetch(WorldTracker tracker) {
			FetchBlocks task = new FetchBlocks(tracker);
			// invoke already waits for completion, and quietlyJoin returns without throwing, so
			// result is read only after compute has finished.
			ForkJoinPool.commonPool().invoke(task);
			task.quietlyJoin();
			return task.result;
		}
	}

	public static class DeletionTask implements IMiniTask {
		WorldTracker tracker;
		LongList chunks;
		EntityPlayer owner;
		int index = 0;
		/**
		 * current counts blocks actually cleared, while max is the stored count, so the final
		 * Update may show current below max.
		 */
		long current;
		long max;
		Block block;

		public DeletionTask(WorldTracker tracker, LongList chunks, EntityPlayer owner, Block block, long max) {
			this.tracker = tracker;
			this.chunks = chunks;
			this.owner = owner;
			this.block = block;
			this.max = max;
		}

		@Override
		public void interrupt() {
			// Interruption sends the same Complete packet as normal completion.
			ChunkVelrifen.NETWORKING.sendToPlayer(new ProgressPacket.Complete(), owner);
		}

		@Override
		public boolean update(long startTime) {
			// The update flags depend only on whether the target block is a liquid.
			final int flags = this.block instanceof BlockLiquid ? 2 : 3;
			// Each call works until 50 ms have passed since startTime, but always finishes the
			// chunk it started. One call can therefore overrun the limit by up to one chunk's
			// work.
			while ((System.currentTimeMillis() - startTime) < 50 && index < chunks.size()) {
				long position = chunks.getLong(index);
				Chunk chunk = this.tracker.getChunk(position);
				if (chunk != null) {
					final int xOff = chunk.func_76632_l().field_77276_a << 4;
					final int zOff = chunk.func_76632_l().field_77275_b << 4;
					ExtendedBlockStorage[] sections = chunk.func_76587_i();
					for (int j = sections.length - 1; j >= 0; j--) {
						ExtendedBlockStorage section = sections[j];
						if (section != null && !section.func_76663_a() && containsBlock(section, this.block)) {
							for (int i = 0; i < 4096; i++) {
								BlockPos pos = new BlockPos(i % 16 + xOff, (i / 16) % 16 + section.func_76662_d(), i / 256 + zOff);
								if (chunk.func_177435_g(pos).func_177230_c() == this.block) {
									this.tracker.world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), flags);
									this.current++;
								}
							}
						}
					}
				}
				index++;
				// An Update is sent after every chunk, including chunks that the tracker no longer
				// resolves.
				ChunkVelrifen.NETWORKING.sendToPlayer(new ProgressPacket.Update(current, max), owner);
			}
			// Once every chunk is processed, Complete is sent and false is returned. Otherwise
			// true is returned, and index is kept for the next call.
			if (index >= chunks.size()) {
				ChunkVelrifen.NETWORKING.sendToPlayer(new ProgressPacket.Complete(), owner);
				return false;
			}
			return true;
		}

		@Override
		public boolean hasClientOverlay() {
			return false;
		}

		@Override
		public byte getClientDataId() {
			return 0;
		}

		@Override
		public void writeData(PacketBuffer buffer) {
		}
	}
}
