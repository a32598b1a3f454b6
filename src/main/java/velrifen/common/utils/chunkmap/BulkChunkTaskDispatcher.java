/*
 * Runs chunk-generation steps in one of two modes. With bulk mode off, tasks and sorter messages
 * go straight to the parent handle or the inherited queue. With it on, generation steps are held
 * in a BulkPriorityQueue and started by a poll loop whenever the isSleeping supplier reports true.
 * Each step then runs on the executor, but only while no other running step claims a chunk inside
 * its square. Queue and claim changes are made inside tasks told to the dispatcher mailbox. Any
 * plain submit or tell switches bulk mode off, and setState(false) hands every held step back to
 * the parent.
 */
package velrifen.common.utils.chunkmap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.ChunkTaskPriorityQueue;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.Unit;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.util.thread.StrictQueue;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import velrifen.common.utils.misc.ThreadUtil;

public class BulkChunkTaskDispatcher extends ChunkTaskPriorityQueue<Function<ProcessorHandle<Unit>, Runnable>> implements ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> {

    /**
     * True while bulk mode is on. Mailbox tasks check it again when they run, because
     * setState(false) may come between the tell and the run.
     */
    boolean enabled = false;
    /**
     * Packed ChunkPos longs of chunks claimed by steps that are running now; a step may start only
     * when none of its square is in here.
     */
    LongSet generating = new LongOpenHashSet();
    Executor executor;
    String name;
    ProcessorMailbox<Runnable> dispatchExecutor;
    ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> parent;
    ProcessorMailbox<StrictQueue.IntRunnable> dispatcher;
    BulkPriorityQueue queue;
    /**
     * True while a poll chain is live; release and submit call work only when it is false.
     */
    boolean working = false;
    /**
     * Polled by work; bulk steps start only while it returns true.
     */
    BooleanSupplier isSleeping;

    public BulkChunkTaskDispatcher(ProcessorMailbox<Runnable> dispatcherExecutor, ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> parent, BooleanSupplier isSleeping, Executor executor) {
        // The inherited queue gets Integer.MAX_VALUE as its task limit and still takes work
        // submitted while bulk mode is off.
        super(dispatcherExecutor.name() + "_queue", Integer.MAX_VALUE);
        this.parent = parent;
        this.dispatchExecutor = dispatcherExecutor;
        this.name = dispatcherExecutor.name();
        this.isSleeping = isSleeping;
        this.queue = new BulkPriorityQueue(dispatcherExecutor.name() + "_queue");
        this.executor = executor;
        // Six priority slots, 0 to 5, matching the IntRunnable priorities used below; the mailbox
        // runs its tasks by telling them to dispatcherExecutor.
        this.dispatcher = new ProcessorMailbox<>(new StrictQueue.FixedPriorityQueue(6), dispatcherExecutor::tell, "dispatcher");
    }

    public void setState(boolean active) {
        // A call with the current state does nothing.
        if (active == this.enabled)
            return;
        if (!active) {
            // Disabling is a priority-0 mailbox task so it runs in order with the other queue
            // changes; each drained step goes to the parent at its stored level index.
            dispatcher.tell(new StrictQueue.IntRunnable(0, () -> {
                this.enabled = false;
                this.generating.clear();
                // The poll chain ends with bulk mode, so the next enable and submit start a new one.
                this.working = false;
                this.queue.drainforEach((level, pos, run) -> {
                    parent.tell(ChunkTaskPriorityQueueSorter.message(run, pos, () -> level));
                });
            }));
            // The mailbox is emptied on the calling thread before returning, so by then the queue
            // is drained and pending mailbox tasks, seeing enabled false, have taken the non-bulk
            // path.
            while (dispatcher.hasWork()) {
                dispatcher.runAll();
            }
            return;
        }
        this.enabled = true;
    }

    @Override
    public void close() {
        dispatchExecutor.close();
        parent.close();
        dispatcher.close();
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public void tell(ChunkTaskPriorityQueueSorter.Message<Runnable> message) {
        // Ending bulk mode first means held generation steps reach the parent before this message
        // does.
        setState(false);
        parent.tell(message);
    }

    @Override
    public boolean hasWork() {
        // Pending mailbox tasks count as work alongside both queues.
        return dispatcher.hasWork() || this.queue.hasWork() || super.hasWork();
    }

    @Override
    public void resortChunkTasks(int oldLevel, ChunkPos pos, int newLevel) {
        // This check only picks the path; the mailbox task checks again and falls back to the
        // inherited queue if bulk mode ended before it ran.
        if (isEnabled()) {
            dispatcher.tell(new StrictQueue.IntRunnable(1, () -> {
                if (!isEnabled()) {
                    super.resortChunkTasks(oldLevel, pos, newLevel);
                    return;
                }
                this.queue.resort(oldLevel, pos.toLong(), newLevel);
            }));
        } else {
            super.resortChunkTasks(oldLevel, pos, newLevel);
        }
    }

    @Override
    public void release(long pos, boolean clearQueue) {
        if (isEnabled()) {
            dispatcher.tell(new StrictQueue.IntRunnable(2, () -> {
                if (!isEnabled()) {
                    super.release(pos, clearQueue);
                    return;
                }
                this.queue.release(pos, clearQueue);
                if (!this.working) {
                    this.working = true;
                    this.work();
                }
            }));
        } else {
            super.release(pos, clearQueue);
        }
    }

    @Override
    public void submit(Optional<Function<ProcessorHandle<Unit>, Runnable>> task, long pos, int level) {
        // Held steps are drained to the parent before this task goes to the inherited queue.
        setState(false);
        super.submit(task, pos, level);
    }

    /**
     * Each step re-submits the same task when the future from runUntilWait completes, so the mode
     * is chosen again for every step until runUntilWait returns null.
     */
    public void submit(final ChunkGenerationTask task) {
        if (isEnabled()) {
            GenerationChunkHolder chunk = task.getCenter();
            // The level is passed as a supplier so the mailbox task reads the holder's queue level
            // when it runs, not when it was told.
            submit(task, () -> {
                CompletableFuture<?> completablefuture = task.runUntilWait();
                if (completablefuture == null) {
                    return;
                }
                completablefuture.thenRun(() -> submit(task));
            }, chunk.getPos().toLong(), chunk::getQueueLevel);
        } else {
            this.parent.tell(ChunkTaskPriorityQueueSorter.message(
                    task.getCenter(),
                    () -> {
                        CompletableFuture<?> completablefuture = task.runUntilWait();
                        if (completablefuture != null) {
                            completablefuture.thenRun(() -> submit(task));
                        }
                    }
            ));
        }
    }

    /**
     * Priority 3; if bulk mode ended before this runs, the step goes to the parent with the level
     * read at that moment.
     */
    private void submit(ChunkGenerationTask task, Runnable run, long pos, IntSupplier level) {
        dispatcher.tell(new StrictQueue.IntRunnable(3, () -> {
            if (!isEnabled()) {
                this.parent.tell(ChunkTaskPriorityQueueSorter.message(run, pos, level));
                return;
            }
            int ticket = level.getAsInt();
            this.queue.submit(task, run, pos, ticket);
            if (!this.working) {
                this.working = true;
                this.work();
            }
        }));
    }

    private void work() {
        if (!enabled) {
            // A step finishing after bulk mode ended ends its poll chain too.
            this.working = false;
            return;
        }
        // While isSleeping reports false, work is told again as a priority-4 task 1 ms later.
        // The mailbox is not held meanwhile, so the queued world-generation tasks the sorter
        // waits for can run (it reports sleeping only once they are done).
        if (!this.isSleeping.getAsBoolean()) {
            CompletableFuture.delayedExecutor(1, TimeUnit.MILLISECONDS).execute(() -> dispatcher.tell(new StrictQueue.IntRunnable(4, this::work)));
            return;
        }
        // Polling is a priority-5 task, and a chain stopped in the meantime (working false) turns
        // it into a no-op.
        dispatcher.tell(new StrictQueue.IntRunnable(5, () -> {
            if (!this.working) {
                return;
            }
            try {
                // Every queued step whose square is free is claimed and started in this one pass,
                // so several can run at once; a step blocked by a claim stays queued for a later
                // pass.
                if (!this.queue.poll((chunk, target, status, run) -> {
                    int radius = this.getRadius(target, status);
                    if (!canExecute(chunk, radius)) {
                        return false;
                    }
                    processing(chunk, radius, true);
                    processTask(chunk, radius, run);
                    return true;
                })) {
                    // poll returns false when no step started; the chain then rests until a
                    // submit, release or finishing step calls work again.
                    this.working = false;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }));
    }

    private void processTask(long pos, int radius, Runnable run) {
        // Exceptions from the step are printed inside the supplier, so a failing step still
        // reaches the release below.
        CompletableFuture.supplyAsync(() -> {
            try {
                ThreadUtil.runNamed(this.name, run);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Unit.INSTANCE;
        }, executor).thenAccept(r -> {
            // Releasing the claims and the next poll share one priority-4 mailbox task, so that
            // poll already sees the freed chunks.
            dispatcher.tell(new StrictQueue.IntRunnable(4, () -> {
                processing(pos, radius, false);
                this.working = true;
                this.work();
            }));
        });
    }

    // Claims or releases every chunk within radius of pos for a running task.
    private void processing(long pos, int radius, boolean claim) {
        // Radius 1 around chunk (5, 7) covers x 4 to 6 and z 6 to 8, nine chunks; radius 0 covers
        // only the chunk itself, and radius -1 covers none.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int xOff = ChunkPos.getX(pos) + x;
                int zOff = ChunkPos.getZ(pos) + z;
                if (claim) {
                    this.generating.add(ChunkPos.asLong(xOff, zOff));
                } else {
                    this.generating.remove(ChunkPos.asLong(xOff, zOff));
                }
            }
        }
    }

    /**
     * True when no chunk in the same square is claimed; with radius -1 the loops run zero times
     * and it returns true.
     */
    private boolean canExecute(long pos, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int xOff = ChunkPos.getX(pos) + x;
                int zOff = ChunkPos.getZ(pos) + z;
                if (this.generating.contains(ChunkPos.asLong(xOff, zOff))) {
                    return false;
                }
            }
        }
        return true;
    }

    private int getRadius(ChunkStatus target, ChunkStatus status) {
        try {
            // The accumulated radius of the step's parent status, plus one. For example, an
            // accumulated radius of 2 gives 3, a 7 by 7 square.
            return ChunkPyramid.GENERATION_PYRAMID.getStepTo(target).getAccumulatedRadiusOf(status.getParent()) + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure -1 is returned, so canExecute passes and processing claims nothing.
        return -1;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
