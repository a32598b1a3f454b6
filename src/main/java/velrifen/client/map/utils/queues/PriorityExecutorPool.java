/*
 * Runs named tasks on a fixed-size thread pool whose queue orders waiting tasks by priority,
 * smallest first. Each submission is wrapped in a PriorityTask record stamped with the current
 * tick. When the tracker is enabled, the record times the task and reports the duration under that
 * tick. tick advances the counter and hands it to the tracker.
 */
package velrifen.client.map.utils.queues;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.util.thread.NamedThreadFactory;

import velrifen.common.utils.collections.UsageTracker;
import velrifen.common.utils.misc.ThreadUtil;

public class PriorityExecutorPool implements velrifen.client.map.utils.queues.PriorityExecutor {
    ThreadPoolExecutor service;
    UsageTracker tracker;
    long tick = 0;

    public PriorityExecutorPool(int threadCount, String name, boolean allowThreadTimeout) {
        // Idle threads time out after one second only when allowed. The keep-alive must be
        // positive because allowCoreThreadTimeOut rejects zero.
        this(threadCount, name, allowThreadTimeout ? 1 : 0, TimeUnit.SECONDS, allowThreadTimeout);
    }

    public PriorityExecutorPool(int threadCount, String name, long shutdownTime, TimeUnit unit, boolean allowThreadTimeout) {
        // Core and maximum sizes match, so the pool never grows past threadCount. Priority order
        // applies only to queued tasks: a task submitted while fewer than threadCount threads
        // exist starts at once, and tasks of equal priority have no guaranteed order.
        service = new ThreadPoolExecutor(threadCount, threadCount, shutdownTime, unit,
                new PriorityBlockingQueue<>(11, Comparator.comparing(this::compare)),
                new NamedThreadFactory(name));
        if (allowThreadTimeout) {
            service.allowCoreThreadTimeOut(true);
        }
    }

    public PriorityExecutorPool enableTracker() {
        this.tracker = new UsageTracker(200);
        return this;
    }

    @Override
    public void executeHighPriority(String name, Runnable task) {
        execute(new PriorityExecutor(-1, name, task, tracker, tick));
    }

    @Override
    public void executeMediumPriority(String name, Runnable task) {
        execute(new PriorityExecutor(0, name, task, tracker, tick));
    }

    @Override
    public void executeLowPriority(String name, Runnable task) {
        execute(new PriorityExecutor(1, name, task, tracker, tick));
    }

    @Override
    public void executePriority(int priority, String name, Runnable task) {
        execute(new PriorityExecutor(priority, name, task, tracker, tick));
    }

    private void execute(velrifen.client.map.utils.queues.PriorityExecutor.PriorityTask task) {
        service.execute(task);
    }

    public void tick() {
        tick += 1;
        // The tracker only exists once enableTracker was called
        if (tracker != null) {
            tracker.process(tick);
        }
    }

    public UsageTracker getTracker() {
        return tracker;
    }

    public void shutdown() {
        service.shutdown();
    }

    /**
     * Drops queued tasks without running them; tasks that are already running continue.
     */
    public void clearQueue() {
        service.getQueue().clear();
    }

    public List<Runnable> shutdownNow() {
        return service.shutdownNow();
    }

    public boolean awaitTermination(long time, TimeUnit unit) {
        // An interrupted wait prints the stack trace and returns false, as a timeout does.
        try {
            return service.awaitTermination(time, unit);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts running tasks as well as queued ones, so isWorking stays true until the last task
     * finishes.
     */
    public int getQueueSize() {
        return service.getQueue().size() + service.getActiveCount();
    }

    public boolean isShutdown() {
        return service.isShutdown();
    }

    public boolean isTerminated() {
        return service.isTerminated();
    }

    /**
     * Shares its name with the outer interface but is a separate type. run times the task only
     * when a tracker exists, and toString gives the task name.
     */
    private record PriorityExecutor(int priotity, String name, Runnable task, UsageTracker tracker, long tick) implements velrifen.client.map.utils.queues.PriorityExecutor.PriorityTask {

        @Override
        public void run() {
            if (tracker == null) {
                ThreadUtil.runNamed(name, task);
                return;
            }
            long time = System.nanoTime();
            ThreadUtil.runNamed(name, task);
            // The duration is recorded under the tick at submission, not the tick at which the
            // task ran.
            tracker.add(tick, System.nanoTime() - time);
        }

        @Override
        public final String toString() {
            return this.name;
        }
    }

    private int compare(Runnable runnable) {
        // Runnables without a priority sort as 0, the same as medium.
        return runnable instanceof PriorityTask task ? task.priotity() : 0;
    }
}
