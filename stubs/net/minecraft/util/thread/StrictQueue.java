// Stand-in for Minecraft's StrictQueue: the task queue of a mailbox, plain FIFO or by fixed priority.
package net.minecraft.util.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public interface StrictQueue<T, F> {
	F pop();

	boolean push(T value);

	boolean isEmpty();

	int size();

	final class QueueStrictQueue<T> implements StrictQueue<T, T> {
		private final Queue<T> queue;

		public QueueStrictQueue(Queue<T> queue) {
			this.queue = queue;
		}

		@Override
		public T pop() {
			return this.queue.poll();
		}

		@Override
		public boolean push(T value) {
			return this.queue.add(value);
		}

		@Override
		public boolean isEmpty() {
			return this.queue.isEmpty();
		}

		@Override
		public int size() {
			return this.queue.size();
		}
	}

	/** Lower priority numbers run first. */
	final class FixedPriorityQueue implements StrictQueue<IntRunnable, Runnable> {
		private final List<Queue<Runnable>> queues;

		public FixedPriorityQueue(int size) {
			this.queues = new ArrayList<>(size);
			for (int i = 0; i < size; i++) this.queues.add(new ConcurrentLinkedQueue<>());
		}

		@Override
		public Runnable pop() {
			for (Queue<Runnable> queue : this.queues) {
				Runnable task = queue.poll();
				if (task != null) return task;
			}
			return null;
		}

		@Override
		public boolean push(IntRunnable value) {
			this.queues.get(value.getPriority()).add(value);
			return true;
		}

		@Override
		public boolean isEmpty() {
			for (Queue<Runnable> queue : this.queues) {
				if (!queue.isEmpty()) return false;
			}
			return true;
		}

		@Override
		public int size() {
			int size = 0;
			for (Queue<Runnable> queue : this.queues) size += queue.size();
			return size;
		}
	}

	final class IntRunnable implements Runnable {
		final int priority;
		private final Runnable task;

		public IntRunnable(int priority, Runnable task) {
			this.priority = priority;
			this.task = task;
		}

		@Override
		public void run() {
			this.task.run();
		}

		public int getPriority() {
			return this.priority;
		}
	}
}
