// Stand-in for Minecraft's ChunkTaskPriorityQueue: tasks per chunk, kept by ticket level; the lowest level goes first.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.world.level.ChunkPos;

public class ChunkTaskPriorityQueue<T> {
	public static final int PRIORITY_LEVEL_COUNT = ChunkLevel.MAX_LEVEL + 2;
	private final List<Long2ObjectLinkedOpenHashMap<List<Optional<T>>>> taskQueue = new ArrayList<>();
	private volatile int firstQueue = PRIORITY_LEVEL_COUNT;
	private final String name;
	private final LongSet acquired = new LongOpenHashSet();
	private final int maxTasks;

	public ChunkTaskPriorityQueue(String name, int maxTasks) {
		this.name = name;
		this.maxTasks = maxTasks;
		for (int i = 0; i < PRIORITY_LEVEL_COUNT; i++) this.taskQueue.add(new Long2ObjectLinkedOpenHashMap<>());
	}

	/** Moves the tasks of a chunk whose ticket level changed. */
	protected void resortChunkTasks(int oldLevel, ChunkPos pos, int newLevel) {
		if (oldLevel >= PRIORITY_LEVEL_COUNT) return;
		List<Optional<T>> tasks = this.taskQueue.get(oldLevel).remove(pos.toLong());
		if (oldLevel == this.firstQueue) {
			while (this.hasQueued() && this.taskQueue.get(this.firstQueue).isEmpty()) this.firstQueue++;
		}
		if (tasks != null && !tasks.isEmpty()) {
			int level = Math.min(newLevel, PRIORITY_LEVEL_COUNT - 1);
			this.taskQueue.get(level).computeIfAbsent(pos.toLong(), key -> new ArrayList<>()).addAll(tasks);
			this.firstQueue = Math.min(this.firstQueue, level);
		}
	}

	protected void submit(Optional<T> task, long pos, int level) {
		int index = Math.min(Math.max(level, 0), PRIORITY_LEVEL_COUNT - 1);
		this.taskQueue.get(index).computeIfAbsent(pos, key -> new ArrayList<>()).add(task);
		this.firstQueue = Math.min(this.firstQueue, index);
	}

	/** Lets go of a chunk; with clearQueue its waiting tasks are dropped. */
	protected void release(long pos, boolean clearQueue) {
		for (Long2ObjectLinkedOpenHashMap<List<Optional<T>>> map : this.taskQueue) {
			List<Optional<T>> tasks = map.get(pos);
			if (tasks == null) continue;
			if (clearQueue) tasks.clear();
			else tasks.removeIf(Optional::isEmpty);
			if (tasks.isEmpty()) map.remove(pos);
		}
		while (this.hasQueued() && this.taskQueue.get(this.firstQueue).isEmpty()) this.firstQueue++;
		this.acquired.remove(pos);
	}

	/** The tasks of the first chunk at the lowest level, or null when there is nothing to do. */
	public Stream<T> pop() {
		if (this.acquired.size() >= this.maxTasks || !this.hasQueued()) return null;
		Long2ObjectLinkedOpenHashMap<List<Optional<T>>> map = this.taskQueue.get(this.firstQueue);
		long pos = map.firstLongKey();
		List<Optional<T>> tasks = map.removeFirst();
		while (this.hasQueued() && this.taskQueue.get(this.firstQueue).isEmpty()) this.firstQueue++;
		return tasks.stream().filter(Optional::isPresent).map(Optional::get);
	}

	public boolean hasWork() {
		return this.hasQueued();
	}

	/** Whether this queue holds tasks; the loops above use it because a subclass may widen hasWork(). */
	private boolean hasQueued() {
		return this.firstQueue < PRIORITY_LEVEL_COUNT;
	}

	@Override
	public String toString() {
		return this.name + " " + this.firstQueue + "...";
	}
}
