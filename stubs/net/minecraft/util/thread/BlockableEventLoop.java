// Stand-in for Minecraft's BlockableEventLoop: tasks for one thread, run when that thread polls them (also while it
// waits for one of them).
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public abstract class BlockableEventLoop<R extends Runnable> implements ProcessorHandle<R>, Executor {
	private final String name;
	private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
	private volatile Thread waiting;

	protected BlockableEventLoop(String name) {
		this.name = name;
	}

	protected abstract R wrapRunnable(Runnable task);

	protected abstract Thread getRunningThread();

	public boolean isSameThread() {
		return Thread.currentThread() == this.getRunningThread();
	}

	@Override
	public String name() {
		return this.name;
	}

	public int getPendingTasksCount() {
		return this.pendingRunnables.size();
	}

	public <V> CompletableFuture<V> submit(Supplier<V> task) {
		return this.isSameThread() ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, this);
	}

	@Override
	public void tell(R task) {
		this.pendingRunnables.add(task);
		Thread waiting = this.waiting;
		if (waiting != null) LockSupport.unpark(waiting);
	}

	/** Queues the task; it runs when the owning thread next polls. */
	@Override
	public void execute(Runnable task) {
		this.tell(this.wrapRunnable(task));
	}

	public boolean pollTask() {
		R task = this.pendingRunnables.poll();
		if (task == null) return false;
		task.run();
		return true;
	}

	public void runAllTasks() {
		while (this.pollTask()) {
		}
	}

	/** Runs queued tasks on this thread until the condition holds. */
	public void managedBlock(BooleanSupplier done) {
		this.waiting = Thread.currentThread();
		try {
			while (!done.getAsBoolean()) {
				if (!this.pollTask()) LockSupport.parkNanos(100_000L);
			}
		} finally {
			this.waiting = null;
		}
	}
}
