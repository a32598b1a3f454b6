/*
 * Records the packed position of every chunk that the inherited chunk scan reports through
 * onFailure; test adds nothing, so only failed chunks reach the result. Batches arrive through
 * processResult and merge into one shared set. onCompletion then lists the chunks grouped by 32 by
 * 32 chunk region and stores a deletion task named corrupt_deletion over the same positions, with
 * a clickable command to continue it. writeData sends the progress counters and the current
 * failure count for the client overlay.
 */
package velrifen.common.generator.minitasks;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.TextUtil;
import velrifen.common.deleter.tasks.DeletionSpecific;
import velrifen.common.manager.ServerManager;

public class CorruptionScan extends BaseChunkScanTask<Long> {

	/**
	 * Synchronized wrapper, so processResult, writeData and onCompletion all reach the set through
	 * one lock; the linked set keeps first-seen order and drops a chunk reported twice.
	 */
	LongSet values = LongSets.synchronize(new LongLinkedOpenHashSet());
	/**
	 * Progress value at which the last progress message went out.
	 */
	int lastFive = 0;
	
	public CorruptionScan(ResourceKey<Level> dimension, UUID source) {
		super(dimension, source);
	}

	@Override
	public boolean hasClientOverlay() {
		return true;
	}

	@Override
	public byte getClientDataId() {
		return 4;
	}

	@Override
	public void writeData(FriendlyByteBuf buffer) {
		buffer.writeResourceLocation(this.dimension.location());
		buffer.writeVarInt(this.filesScanned);
		buffer.writeVarInt(this.totalFiles);
		buffer.writeLong(this.chunksScanned);
		buffer.writeLong(this.totalChunks);
		buffer.writeVarInt(this.values.size());
	}

	@Override
	protected void test(ChunkPos pos, CompoundTag tag, Consumer<Long> output) {
	}

	@Override
	protected void onFailure(ChunkPos pos, Consumer<Long> output) {
		output.accept(pos.toLong());
	}

	@Override
	protected void onInit() {
		
	}

	@Override
	protected void onProgressReached(int now) {
		// Throttles messages to steps of at least five: with lastFive at 0, a call with 3 is
		// silent, 7 sends and sets lastFive to 7, and the next message needs 12 or more.
		if(now - this.lastFive >= 5) {
			this.lastFive = now;
			this.sendMessage(TextUtil.translate("mini_task.chunk_pregen.age_scan.progress", TextUtil.NUMBERS.format(now)).withStyle(ChatFormatting.AQUA));
		}

	}

	@Override
	protected void processResult(List<Long> data) {
		this.values.addAll(data);
	}

	@Override
	protected void onCompletion() {
		if(this.values.isEmpty())
			this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.corrupt_scan.none_found"));
		else
		{
			this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.corrupt_scan.found",this.values.size()));
			
			Long2ObjectMap<LongList> regionMapped = new Long2ObjectLinkedOpenHashMap();
			
			for(LongIterator iter = this.values.iterator();iter.hasNext();) {
				long value = iter.nextLong();
				// Shifting each chunk coordinate right by 5 gives its region; the shift floors, so
				// chunk -1 lands in region -1, chunk 31 in region 0 and chunk 32 in region 1.
				LongList list = regionMapped.computeIfAbsent(ChunkPos.asLong(ChunkPos.getX(value)>>5,ChunkPos.getZ(value)>>5),key -> new LongArrayList());
				
				list.add(value);
			}
			
			for(Iterator<Long2ObjectMap.Entry<LongList>> iterator = regionMapped.long2ObjectEntrySet().iterator();iterator.hasNext();) {
				Long2ObjectMap.Entry<LongList> entry = iterator.next();
				long pos = entry.getLongKey();
				LongList list = entry.getValue();
				
				sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.corrupt_scan.region",TextUtil.NUMBERS.format(list.size()),ChunkPos.getX(pos),ChunkPos.getZ(pos)));
				
				LongListIterator chunkIter = list.iterator();
				
				while(chunkIter.hasNext()) {
					long value = chunkIter.nextLong();
					
					// The last two values are the chunk's position inside its region, taken as the
					// low five bits of each coordinate.
					sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.corrupt_scan.chunk",ChunkPos.getX(value),ChunkPos.getZ(value),ChunkPos.getX(value)&31,ChunkPos.getZ(value)&31));
				}
				
				this.sendForceMessage(TextUtil.empty());
			}
			
			// The deletion task gets its own copy of the positions; the clickable prompt appears
			// only when storeTask returns true.
			if(ServerManager.INSTANCE.deletion.storeTask(new DeletionSpecific("corrupt_deletion",this.dimension,new LongArrayList(this.values)), this::sendForceMessage,ServerLifecycleHooks.getCurrentServer())) {
				this.sendForceMessage(TextUtil.translateStyled("mini_task.chunk_pregen.corrupt_scan.task",ChatFormatting.GREEN).withStyle(this.createStyle()));
			}

		}
	}
	
	/**
	 * The click runs the continue command for corrupt_deletion, the same name the task is stored
	 * under.
	 */
	private Style createStyle() {
		return Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pregen continue corrupt_deletion")).withUnderlined(true);
	}
	


}
