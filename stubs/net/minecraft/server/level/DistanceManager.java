// Stand-in for Minecraft's DistanceManager: the tickets of a level and the levels they give to the chunks around them
// (a ticket's level plus the chessboard distance; the lowest wins).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.ChunkPos;

public abstract class DistanceManager {
	private final Long2ObjectMap<TreeSet<Ticket<?>>> tickets = new Long2ObjectOpenHashMap<>();
	private final Long2IntMap levels = new Long2IntOpenHashMap();
	private final Long2IntMap dirty = new Long2IntLinkedOpenHashMap();
	private final ChunkTaskPriorityQueueSorter ticketThrottler;
	private final ProcessorHandle<ChunkTaskPriorityQueueSorter.Release> ticketThrottlerReleaser;
	private long ticketTickCounter;

	/**
	 * The throttler is built here but no ticket goes through it, so every ticket counts at the
	 * next runAllUpdates; in Minecraft, player tickets are throttled through it.
	 */
	protected DistanceManager(Executor dispatcher, Executor mainThread) {
		ProcessorMailbox<Runnable> throttler = ProcessorMailbox.create(mainThread, "player ticket throttler");
		this.ticketThrottler = new ChunkTaskPriorityQueueSorter(List.of(throttler), dispatcher, 4);
		this.ticketThrottlerReleaser = this.ticketThrottler.getReleaseProcessor(throttler);
		this.levels.defaultReturnValue(ChunkLevel.MAX_LEVEL + 1);
	}

	protected abstract ChunkHolder getChunk(long pos);

	protected abstract ChunkHolder updateChunkScheduling(long pos, int newLevel, ChunkHolder holder, int oldLevel);

	private static int minLevel(TreeSet<Ticket<?>> set) {
		return set == null || set.isEmpty() ? ChunkLevel.MAX_LEVEL + 1 : set.first().getTicketLevel();
	}

	private void markDirty(long pos, int oldMin) {
		if (!this.dirty.containsKey(pos)) this.dirty.put(pos, oldMin);
	}

	public synchronized <T> void addTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
		Ticket<T> ticket = new Ticket<>(type, level, key);
		ticket.setCreatedTick(this.ticketTickCounter);
		TreeSet<Ticket<?>> set = this.tickets.computeIfAbsent(pos.toLong(), k -> new TreeSet<>());
		int old = minLevel(set);
		// An equal ticket already in the set is kept with its old creation tick, so adding it
		// again does not restart its timeout; Minecraft refreshes the creation tick of the
		// existing ticket.
		if (set.add(ticket) && minLevel(set) != old) this.markDirty(pos.toLong(), old);
	}

	public synchronized <T> void removeTicket(TicketType<T> type, ChunkPos pos, int level, T key) {
		TreeSet<Ticket<?>> set = this.tickets.get(pos.toLong());
		if (set == null) return;
		int old = minLevel(set);
		set.remove(new Ticket<>(type, level, key));
		if (set.isEmpty()) this.tickets.remove(pos.toLong());
		if (minLevel(set) != old) this.markDirty(pos.toLong(), old);
	}

	/** A ticket that keeps the chunks within the distance fully loaded. */
	public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
		// Minecraft also adds region tickets to its simulation-distance ticking tracker; here they
		// only set load levels.
		this.addTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - distance, key);
	}

	public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
		this.removeTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - distance, key);
	}

	/** Drops tickets whose time ran out; called once a tick. */
	protected synchronized void purgeStaleTickets() {
		this.ticketTickCounter++;
		for (var iter = this.tickets.long2ObjectEntrySet().iterator(); iter.hasNext();) {
			var entry = iter.next();
			int old = minLevel(entry.getValue());
			if (entry.getValue().removeIf(ticket -> ticket.timedOut(this.ticketTickCounter))) {
				if (minLevel(entry.getValue()) != old) this.markDirty(entry.getLongKey(), old);
				if (entry.getValue().isEmpty()) iter.remove();
			}
		}
	}

	/**
	 * Applies the ticket changes to the chunk levels and holders; false when nothing changed. Chunks
	 * that a weakened ticket may have carried are recomputed from their own tickets and the
	 * unchanged chunks around them, then stronger tickets spread outwards; both are breadth-first
	 * passes by level.
	 */
	public synchronized boolean runAllUpdates(ChunkMap chunkMap) {
		if (this.dirty.isEmpty()) return false;
		Long2IntMap before = new Long2IntOpenHashMap();
		before.defaultReturnValue(ChunkLevel.MAX_LEVEL + 1);
		LongArrayFIFOQueue[] buckets = new LongArrayFIFOQueue[ChunkLevel.MAX_LEVEL + 2];
		for (int i = 0; i < buckets.length; i++) buckets[i] = new LongArrayFIFOQueue();
		LongSet recompute = new LongOpenHashSet();
		for (Long2IntMap.Entry entry : this.dirty.long2IntEntrySet()) {
			long pos = entry.getLongKey();
			int old = entry.getIntValue();
			if (minLevel(this.tickets.get(pos)) <= old || old > ChunkLevel.MAX_LEVEL) continue;
			int radius = ChunkLevel.MAX_LEVEL - old;
			int x = ChunkPos.getX(pos);
			int z = ChunkPos.getZ(pos);
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					long chunk = ChunkPos.asLong(x + dx, z + dz);
					if (this.levels.get(chunk) == old + Math.max(Math.abs(dx), Math.abs(dz))) recompute.add(chunk);
				}
			}
		}
		for (LongIterator iter = recompute.iterator(); iter.hasNext();) {
			long chunk = iter.nextLong();
			this.setLevel(chunk, minLevel(this.tickets.get(chunk)), before);
		}
		for (LongIterator iter = recompute.iterator(); iter.hasNext();) {
			long chunk = iter.nextLong();
			int best = this.levels.get(chunk);
			int x = ChunkPos.getX(chunk);
			int z = ChunkPos.getZ(chunk);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					long next = ChunkPos.asLong(x + dx, z + dz);
					if (!recompute.contains(next)) best = Math.min(best, this.levels.get(next) + 1);
				}
			}
			if (best <= ChunkLevel.MAX_LEVEL) {
				this.setLevel(chunk, best, before);
				buckets[best].enqueue(chunk);
			}
		}
		for (Long2IntMap.Entry entry : this.dirty.long2IntEntrySet()) {
			int level = minLevel(this.tickets.get(entry.getLongKey()));
			if (level <= ChunkLevel.MAX_LEVEL && level < this.levels.get(entry.getLongKey())) {
				this.setLevel(entry.getLongKey(), level, before);
				buckets[level].enqueue(entry.getLongKey());
			}
		}
		this.dirty.clear();
		for (int level = 0; level < ChunkLevel.MAX_LEVEL; level++) {
			LongArrayFIFOQueue queue = buckets[level];
			while (!queue.isEmpty()) {
				long chunk = queue.dequeueLong();
				if (this.levels.get(chunk) != level) continue;
				int x = ChunkPos.getX(chunk);
				int z = ChunkPos.getZ(chunk);
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						long next = ChunkPos.asLong(x + dx, z + dz);
						if (level + 1 < this.levels.get(next)) {
							this.setLevel(next, level + 1, before);
							buckets[level + 1].enqueue(next);
						}
					}
				}
			}
		}
		for (Long2IntMap.Entry entry : before.long2IntEntrySet()) {
			long pos = entry.getLongKey();
			int level = this.levels.get(pos);
			if (level != entry.getIntValue()) this.updateChunkScheduling(pos, level, this.getChunk(pos), entry.getIntValue());
		}
		return true;
	}

	/** Sets a chunk's level, remembering the level it had before this update. */
	private void setLevel(long pos, int level, Long2IntMap before) {
		int old = this.levels.get(pos);
		if (!before.containsKey(pos)) before.put(pos, old);
		if (level > ChunkLevel.MAX_LEVEL) this.levels.remove(pos);
		else this.levels.put(pos, level);
	}

	public void close() {
		this.ticketThrottler.close();
	}
}
