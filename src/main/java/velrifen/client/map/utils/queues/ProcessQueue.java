/*
 * Deduplicates work by a long key from the supplied function. An item enters the deque only if its
 * key is new to the queued set. Each process call drains the deque in FIFO order, moves keys into
 * the drawing set and drops them from the queued set. Keys stay in drawing until clearDrawning, so
 * isPresent covers both pending and in-progress work.
 */
package velrifen.client.map.utils.queues;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

public class ProcessQueue<T> {

    ToLongFunction<T> function;
    BlockingDeque<T> toRender = new LinkedBlockingDeque<>();
    LongSet queue = LongSets.synchronize(new LongOpenHashSet());
    LongSet drawing = LongSets.synchronize(new LongOpenHashSet());

    public ProcessQueue(ToLongFunction<T> function) {
        this.function = function;
    }

    public void enqueue(T type) {
        // The key is added before the item, so a second enqueue with an equal key gets false here
        // and is dropped.
        if (queue.add(function.applyAsLong(type))) {
            toRender.add(type);
        }
    }

    public int queueSize() {
        return queue.size();
    }

    public int drawSize() {
        return drawing.size();
    }

    public int renderSize() {
        return toRender.size();
    }

    public void markDrawing(long chunk) {
        drawing.add(chunk);
    }

    public void clearDrawning(long chunk) {
        drawing.remove(chunk);
    }

    public boolean isPresent(long type) {
        return drawing.contains(type) || queue.contains(type);
    }

    public void process(Consumer<T> action) {
        T type = null;
        while ((type = toRender.poll()) != null) {
            long posL = function.applyAsLong(type);
            this.drawing.add(posL);
            action.accept(type);
            // The key is removed only after the action, so an enqueue of the same key made inside
            // the action is still rejected as a duplicate.
            queue.remove(posL);
        }
    }

    public void process(Executor executor, BiPredicate<Executor, T> action) {
        T type = null;
        while ((type = toRender.poll()) != null) {
            long posL = function.applyAsLong(type);
            // A false result keeps the key out of drawing but still clears it from queue, so the
            // item can be enqueued again.
            if (action.test(executor, type)) {
                this.drawing.add(posL);
            }
            queue.remove(posL);
        }
    }
}
