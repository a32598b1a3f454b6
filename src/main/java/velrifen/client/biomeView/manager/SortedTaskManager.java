package velrifen.client.biomeView.manager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Runs tasks on worker threads, always taking the first waiting task by the given order at the time
 * a worker becomes free, so a changing order is honoured. Results wait in a queue until the owning
 * thread drains them.
 */
public class SortedTaskManager<T, E extends SortedTaskManager.OutputTask<T>> {
    final List<E> waiting = new ObjectArrayList<>();
    final Queue<T> results = new ConcurrentLinkedQueue<>();
    final AtomicInteger running = new AtomicInteger();
    final Comparator<E> order;
    final List<Thread> workers = new ObjectArrayList<>();
    volatile boolean alive = true;

    /**
     * At least one worker runs, even when threads is 0.
     */
    public SortedTaskManager(int threads, Comparator<E> order) {
        this.order = order;
        for(int i = 0; i < Math.max(1, threads); i++) {
            Thread thread = new Thread(this::run, "Sorted Task Worker " + i);
            thread.setDaemon(true);
            thread.start();
            workers.add(thread);
        }
    }

    private void run() {
        while(alive) {
            E task;
            synchronized(waiting) {
                while(alive && waiting.isEmpty()) {
                    try {
                        waiting.wait();
                    }
                    catch(InterruptedException e) {
                        return;
                    }
                }
                if(!alive)
                    return;
                int best = 0;
                for(int i = 1; i < waiting.size(); i++) {
                    if(order.compare(waiting.get(i), waiting.get(best)) < 0)
                        best = i;
                }
                task = waiting.remove(best);
                running.incrementAndGet();
            }
            try {
                T result = task.process();
                if(result != null)
                    results.add(result);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                running.decrementAndGet();
            }
        }
    }

    /**
     * Drops the tasks that have not started; running ones still deliver their result.
     */
    public void clear() {
        synchronized(waiting) {
            waiting.clear();
        }
    }

    public void addTasks(List<E> tasks) {
        synchronized(waiting) {
            waiting.addAll(tasks);
            waiting.notifyAll();
        }
    }

    /**
     * Hands every finished result to the consumer, on the calling thread.
     */
    public <P> void drainQueue(P provider, BiConsumer<P, T> onDone) {
        T result;
        while((result = results.poll()) != null)
            onDone.accept(provider, result);
    }

    public int getActiveTasks() {
        synchronized(waiting) {
            return waiting.size() + running.get();
        }
    }

    public void shutdown() {
        alive = false;
        synchronized(waiting) {
            waiting.clear();
            waiting.notifyAll();
        }
        workers.forEach(Thread::interrupt);
    }

    public static abstract class OutputTask<T> {
        protected abstract T process();
    }
}
