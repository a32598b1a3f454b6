/*
 * Submits named tasks at integer priorities, with high, medium and low fixed at -1, 0 and 1;
 * PriorityExecutorPool runs smaller numbers first. withPriority adapts the executor into a plain
 * Executor with a fixed priority and name. withPriorityOffset returns a view that shifts every
 * priority by a constant before passing the task to the owner.
 */
package velrifen.client.map.utils.queues;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public interface PriorityExecutor {
    void executeHighPriority(String name, Runnable task);
    void executeMediumPriority(String name, Runnable task);
    void executeLowPriority(String name, Runnable task);
    void executePriority(int priority, String name, Runnable task);
    void shutdown();
    int getQueueSize();
    default boolean isWorking() {
        return getQueueSize() > 0;
    }
    List<Runnable> shutdownNow();
    boolean awaitTermination(long time, TimeUnit unit);
    boolean isShutdown();
    boolean isTerminated();

    default Executor withHighPriority(String name) {
        return withPriority(-1, name);
    }

    default Executor withMediumPriority(String name) {
        return withPriority(0, name);
    }

    default Executor withLowPriority(String name) {
        return withPriority(1, name);
    }

    default Executor withPriority(int priority, String name) {
        return new Wrapper(priority, name, this);
    }

    default PriorityExecutor withPriorityOffset(int offset) {
        return new PriorityOffset(this, offset);
    }

    /**
     * Adds offset to each priority, so with offset 5 high becomes 4, medium 5, low 6, and
     * executePriority(2, ...) becomes 7. shutdown, shutdownNow and getQueueSize throw, so the
     * inherited isWorking throws as well. The view can only wait on the owner or query its state.
     */
    record PriorityOffset(velrifen.client.map.utils.queues.PriorityExecutor owner, int offset) implements velrifen.client.map.utils.queues.PriorityExecutor {

        @Override
        public void executeHighPriority(String name, Runnable task) {
            owner.executePriority(offset - 1, name, task);
        }

        @Override
        public void executeMediumPriority(String name, Runnable task) {
            owner.executePriority(offset, name, task);
        }

        @Override
        public void executeLowPriority(String name, Runnable task) {
            owner.executePriority(offset + 1, name, task);
        }

        @Override
        public void executePriority(int priority, String name, Runnable task) {
            owner.executePriority(offset + priority, name, task);
        }

        @Override
        public void shutdown() {
            throw new IllegalStateException("Not supported in the wrapper");
        }

        @Override
        public int getQueueSize() {
            throw new IllegalStateException("Not supported in the wrapper");
        }

        @Override
        public List<Runnable> shutdownNow() {
            throw new IllegalStateException("Not supported in the wrapper");
        }

        @Override
        public boolean awaitTermination(long time, TimeUnit unit) {
            return owner.awaitTermination(time, unit);
        }

        @Override
        public boolean isShutdown() {
            return owner.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return owner.isTerminated();
        }
    }

    /**
     * Each execute call submits the command to the owner under this record's priority and name.
     */
    record Wrapper(int priority, String name, velrifen.client.map.utils.queues.PriorityExecutor owner) implements Executor {

        @Override
        public void execute(Runnable command) {
            owner.executePriority(priority, name, command);
        }
    }

    /**
     * A Runnable that carries its own priority, which the pool's queue reads to order it.
     */
    interface PriorityTask extends Runnable {
        int priotity();
    }
}
