// Stand-in for Minecraft's ChunkTaskPriorityQueueSorter: sorts the tasks sent to several mailboxes by chunk level
// and hands each mailbox its next task once the previous one has replied.
package net.minecraft.server.level;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.minecraft.util.Unit;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.util.thread.StrictQueue;
import net.minecraft.world.level.ChunkPos;

public class ChunkTaskPriorityQueueSorter implements AutoCloseable {
	private final Map<ProcessorHandle<?>, ChunkTaskPriorityQueue<? extends Function<ProcessorHandle<Unit>, ?>>> queues = new ConcurrentHashMap<>();
	private final Set<ProcessorHandle<?>> sleeping;
	private final ProcessorMailbox<StrictQueue.IntRunnable> mailbox;

	public ChunkTaskPriorityQueueSorter(List<ProcessorHandle<?>> handles, Executor executor, int maxTasks) {
		for (ProcessorHandle<?> handle : handles) this.queues.put(handle, new ChunkTaskPriorityQueue<>(handle.name() + "_queue", maxTasks));
		this.sleeping = Sets.newConcurrentHashSet(handles);
		this.mailbox = new ProcessorMailbox<>(new StrictQueue.FixedPriorityQueue(4), executor, "sorter");
	}

	public boolean hasWork() {
		return this.mailbox.hasWork() || this.queues.values().stream().anyMatch(ChunkTaskPriorityQueue::hasWork);
	}

	public static <T> Message<T> message(Function<ProcessorHandle<Unit>, T> task, long pos, IntSupplier level) {
		return new Message<>(task, pos, level);
	}

	/** A runnable that replies once it ran, so the next task of the mailbox can follow. */
	public static Message<Runnable> message(Runnable task, long pos, IntSupplier level) {
		return new Message<>(handle -> () -> {
			task.run();
			handle.tell(Unit.INSTANCE);
		}, pos, level);
	}

	public static Message<Runnable> message(GenerationChunkHolder holder, Runnable task) {
		return message(task, holder.getPos().toLong(), holder::getQueueLevel);
	}

	public static <T> Message<T> message(GenerationChunkHolder holder, Function<ProcessorHandle<Unit>, T> task) {
		return message(task, holder.getPos().toLong(), holder::getQueueLevel);
	}

	public static Release release(Runnable task, long pos, boolean clearQueue) {
		return new Release(task, pos, clearQueue);
	}

	/**
	 * Each message here first passes through a priority-0 mailbox task, which looks up the
	 * handle's queue, before submit queues it at priority 2. Minecraft builds this handle once
	 * inside the mailbox, names it after the target, and its tell calls submit directly.
	 */
	public <T> ProcessorHandle<Message<T>> getProcessor(ProcessorHandle<T> handle, boolean flush) {
		return ProcessorHandle.of("sorter", message -> this.mailbox.tell(new StrictQueue.IntRunnable(0, () -> {
			this.getQueue(handle);
			this.submit(handle, message.task, message.pos, message.level, flush);
		})));
	}

	public ProcessorHandle<Release> getReleaseProcessor(ProcessorHandle<?> handle) {
		// Likewise, each release takes an extra priority-0 mailbox hop here before release queues
		// it at priority 1, where Minecraft's handle calls release directly.
		return ProcessorHandle.of("releaser", release -> this.mailbox.tell(new StrictQueue.IntRunnable(0, () -> this.release(handle, release.pos, release.task, release.clearQueue))));
	}

	/** Moves the queued tasks of a chunk whose level changed. */
	public void onLevelChange(ChunkPos pos, IntSupplier oldLevel, int newLevel, java.util.function.IntConsumer setLevel) {
		this.mailbox.tell(new StrictQueue.IntRunnable(0, () -> {
			int old = oldLevel.getAsInt();
			this.queues.values().forEach(queue -> queue.resortChunkTasks(old, pos, newLevel));
			setLevel.accept(newLevel);
		}));
	}

	private <T> void release(ProcessorHandle<T> handle, long pos, Runnable task, boolean clearQueue) {
		this.mailbox.tell(new StrictQueue.IntRunnable(1, () -> {
			ChunkTaskPriorityQueue<Function<ProcessorHandle<Unit>, T>> queue = this.getQueue(handle);
			queue.release(pos, clearQueue);
			if (this.sleeping.remove(handle)) this.pollTask(queue, handle);
			task.run();
		}));
	}

	private <T> void submit(ProcessorHandle<T> handle, Function<ProcessorHandle<Unit>, T> task, long pos, IntSupplier level, boolean flush) {
		this.mailbox.tell(new StrictQueue.IntRunnable(2, () -> {
			ChunkTaskPriorityQueue<Function<ProcessorHandle<Unit>, T>> queue = this.getQueue(handle);
			int value = level.getAsInt();
			queue.submit(Optional.of(task), pos, value);
			if (flush) queue.submit(Optional.empty(), pos, value);
			if (this.sleeping.remove(handle)) this.pollTask(queue, handle);
		}));
	}

	private <T> void pollTask(ChunkTaskPriorityQueue<Function<ProcessorHandle<Unit>, T>> queue, ProcessorHandle<T> handle) {
		this.mailbox.tell(new StrictQueue.IntRunnable(3, () -> {
			var tasks = queue.pop();
			if (tasks == null) {
				this.sleeping.add(handle);
			} else {
				CompletableFuture.allOf(tasks.map(task -> handle.ask(task)).toArray(CompletableFuture[]::new)).thenAccept(done -> this.pollTask(queue, handle));
			}
		}));
	}

	@SuppressWarnings("unchecked")
	private <T> ChunkTaskPriorityQueue<Function<ProcessorHandle<Unit>, T>> getQueue(ProcessorHandle<T> handle) {
		ChunkTaskPriorityQueue<? extends Function<ProcessorHandle<Unit>, ?>> queue = this.queues.get(handle);
		if (queue == null) throw new IllegalArgumentException("No queue for: " + handle);
		return (ChunkTaskPriorityQueue<Function<ProcessorHandle<Unit>, T>>) queue;
	}

	@Override
	public void close() {
		this.queues.keySet().forEach(ProcessorHandle::close);
	}

	public static final class Message<T> {
		final Function<ProcessorHandle<Unit>, T> task;
		final long pos;
		final IntSupplier level;

		Message(Function<ProcessorHandle<Unit>, T> task, long pos, IntSupplier level) {
			this.task = task;
			this.pos = pos;
			this.level = level;
		}
	}

	public static final class Release {
		final Runnable task;
		final long pos;
		final boolean clearQueue;

		Release(Runnable task, long pos, boolean clearQueue) {
			this.task = task;
			this.pos = pos;
			this.clearQueue = clearQueue;
		}
	}
}
