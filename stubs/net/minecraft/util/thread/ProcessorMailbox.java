// Stand-in for Minecraft's ProcessorMailbox: runs the tasks told to it one at a time, in queue order, on an executor.
package net.minecraft.util.thread;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessorMailbox<T> implements ProcessorHandle<T>, AutoCloseable, Runnable {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final int CLOSED = 1;
	private static final int SCHEDULED = 2;
	private final AtomicInteger status = new AtomicInteger(0);
	private final StrictQueue<? super T, ? extends Runnable> queue;
	private final Executor dispatcher;
	private final String name;

	public ProcessorMailbox(StrictQueue<? super T, ? extends Runnable> queue, Executor dispatcher, String name) {
		this.dispatcher = dispatcher;
		this.queue = queue;
		this.name = name;
	}

	public static ProcessorMailbox<Runnable> create(Executor dispatcher, String name) {
		return new ProcessorMailbox<>(new StrictQueue.QueueStrictQueue<>(new ConcurrentLinkedQueue<>()), dispatcher, name);
	}

	private boolean setAsScheduled() {
		int current;
		do {
			current = this.status.get();
			if ((current & (CLOSED | SCHEDULED)) != 0) return false;
		} while (!this.status.compareAndSet(current, current | SCHEDULED));
		return true;
	}

	private void setAsIdle() {
		int current;
		do {
			current = this.status.get();
		} while (!this.status.compareAndSet(current, current & ~SCHEDULED));
	}

	private boolean canBeScheduled() {
		return (this.status.get() & CLOSED) == 0 && !this.queue.isEmpty();
	}

	@Override
	public void close() {
		int current;
		do {
			current = this.status.get();
		} while (!this.status.compareAndSet(current, current | CLOSED));
	}

	private boolean isClosed() {
		return (this.status.get() & CLOSED) != 0;
	}

	/** One task at a time, also when runAll on another thread overlaps a scheduled run. */
	private synchronized boolean pollTask() {
		if (this.isClosed()) return false;
		Runnable task = this.queue.pop();
		if (task == null) return false;
		try {
			// Catches and logs a task's error and goes on, unlike Minecraft, where the error
			// leaves pollTask.
			task.run();
		} catch (Throwable e) {
			LOGGER.error("Error in mailbox {}", this.name, e);
		}
		return true;
	}

	@Override
	public void run() {
		try {
			// Runs up to 1000 tasks per dispatch; Minecraft's run takes one task, then
			// reschedules.
			int count = 0;
			while (count < 1000 && this.pollTask()) count++;
		} finally {
			this.setAsIdle();
			this.registerForExecution();
		}
	}

	/** Runs every queued task on the calling thread. */
	public void runAll() {
		try {
			while (this.pollTask()) {
			}
		} finally {
			this.setAsIdle();
			this.registerForExecution();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void tell(T message) {
		((StrictQueue<T, ?>) this.queue).push(message);
		this.registerForExecution();
	}

	private void registerForExecution() {
		if (this.canBeScheduled() && this.setAsScheduled()) {
			try {
				this.dispatcher.execute(this);
			} catch (Exception e) {
				try {
					this.dispatcher.execute(this);
				} catch (Exception again) {
					LOGGER.error("Could not schedule mailbox {}", this.name, again);
					this.setAsIdle();
				}
			}
		}
	}

	public int size() {
		return this.queue.size();
	}

	public boolean hasWork() {
		return (this.status.get() & SCHEDULED) != 0 || !this.queue.isEmpty();
	}

	@Override
	public String name() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name + " " + this.status.get() + " " + this.queue.isEmpty();
	}
}
