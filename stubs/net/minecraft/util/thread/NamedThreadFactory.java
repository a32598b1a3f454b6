// Stand-in for Minecraft's NamedThreadFactory: threads named "<name>-<n>".
package net.minecraft.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	private final ThreadGroup group = Thread.currentThread().getThreadGroup();
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;

	public NamedThreadFactory(String name) {
		this.namePrefix = name + "-";
	}

	@Override
	public Thread newThread(Runnable task) {
		// Sets no uncaught-exception handler, unlike Minecraft, which logs a thread's crash.
		Thread thread = new Thread(this.group, task, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
		if (thread.isDaemon()) thread.setDaemon(false);
		if (thread.getPriority() != Thread.NORM_PRIORITY) thread.setPriority(Thread.NORM_PRIORITY);
		return thread;
	}
}
