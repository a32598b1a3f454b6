/*
 * Holds bulk-mode generation steps grouped first by level index and then by packed chunk position,
 * with the steps for one position kept in a list in the order they were added. Each level is a
 * linked hash map, so positions are visited in the order they were first inserted. workCount
 * counts stored steps and backs hasWork; submit, release with clear, poll and drainforEach adjust
 * it, while resort only moves steps.
 */
package velrifen.common.utils.chunkmap;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class BulkPriorityQueue {
    /**
     * One map per level index, 0 through ChunkLevel.MAX_LEVEL + 1; submit throws
     * IndexOutOfBoundsException for a level outside that range.
     */
    public static final int PRIORITY_LEVEL_COUNT = ChunkLevel.MAX_LEVEL + 2;
    private final List<Long2ObjectLinkedOpenHashMap<List<ChunkTask>>> queuesPerPriority = IntStream.range(0, PRIORITY_LEVEL_COUNT).mapToObj((unused) -> {
        return new Long2ObjectLinkedOpenHashMap<List<ChunkTask>>();
    }).toList();
    private final String name;
    private int workCount = 0;

    public BulkPriorityQueue(String name) {
        this.name = name;
    }

    public void submit(ChunkGenerationTask task, Runnable runnable, long pos, int level) {
        this.queuesPerPriority.get(level).computeIfAbsent(pos, (unused) -> new ObjectArrayList<>()).add(new ChunkTask(task, runnable));
        ++this.workCount;
    }

    public void resort(int oldLevel, long pos, int newLevel) {
        // Old levels past the last index are ignored. Moved steps are appended after any already
        // queued for the position at the new level, and workCount stays the same because only
        // their place changes.
        if (oldLevel >= PRIORITY_LEVEL_COUNT) {
            return;
        }
        List<ChunkTask> tasks = this.queuesPerPriority.get(oldLevel).remove(pos);
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        this.queuesPerPriority.get(newLevel).computeIfAbsent(pos, (l) -> new ObjectArrayList<>()).addAll(tasks);
    }

    public void release(long pos, boolean clear) {
        // Every level is scanned, since one position can have lists at several. With clear false,
        // only empty lists are removed.
        for (int i = 0, m = this.queuesPerPriority.size(); i < m; ++i) {
            List<ChunkTask> tasks = this.queuesPerPriority.get(i).get(pos);
            if (tasks == null) {
                continue;
            }
            if (clear) {
                this.workCount -= tasks.size();
                tasks.clear();
            }
            if (tasks.isEmpty()) {
                this.queuesPerPriority.get(i).remove(pos);
            }
        }
    }

    public boolean hasWork() {
        return this.workCount > 0;
    }

    @Override
    public String toString() {
        return this.name + " " + this.workCount + "...";
    }

    /**
     * Passes each step's runnable with its level index and position, lowest index first, then
     * empties every map and zeroes the count.
     */
    public void drainforEach(TaskDrainer drainer) {
        for (int i = 0, m = this.queuesPerPriority.size(); i < m; ++i) {
            Long2ObjectLinkedOpenHashMap<List<ChunkTask>> index = this.queuesPerPriority.get(i);
            for (Iterator iterator = index.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
                Long2ObjectMap.Entry<List<ChunkTask>> entry = (Long2ObjectMap.Entry) iterator.next();
                long pos = entry.getLongKey();
                for (ChunkTask task : entry.getValue()) {
                    drainer.handle(i, pos, task.currentTask());
                }
            }
            index.clear();
        }
        this.workCount = 0;
    }

    public boolean poll(TaskPoller poller) {
        boolean hasWorked = false;
        // Levels are scanned from the highest index down to 0, and every position is offered in
        // one pass, not just the first.
        for (int i = this.queuesPerPriority.size() - 1; i >= 0; --i) {
            Long2ObjectLinkedOpenHashMap<List<ChunkTask>> map = this.queuesPerPriority.get(i);
            if (map.isEmpty()) continue;
            ObjectBidirectionalIterator<Long2ObjectMap.Entry<List<ChunkTask>>> iter = map.long2ObjectEntrySet().iterator();
            while (iter.hasNext()) {
                Long2ObjectMap.Entry<List<ChunkTask>> entry = iter.next();
                List<ChunkTask> list = entry.getValue();
                if (list == null) continue;
                if (list.isEmpty()) {
                    iter.remove();
                    continue;
                }
                long pos = entry.getLongKey();
                int originalSize = list.size();
                // The poller gets the position, the target status and the status from current();
                // returning true removes the step. Example: three steps with two started leaves
                // one and lowers workCount by 2.
                if (list.removeIf(chunkTask -> poller.handle(pos, chunkTask.task.targetStatus, chunkTask.current(), chunkTask.currentTask()))) {
                    hasWorked = true;
                }
                originalSize -= list.size();
                this.workCount -= originalSize;
                if (list.isEmpty()) {
                    iter.remove();
                }
            }
        }
        // True when at least one step was removed during this pass.
        return hasWorked;
    }

    public interface TaskDrainer {
        void handle(int level, long pos, Runnable task);
    }

    public interface TaskPoller {
        boolean handle(long pos, ChunkStatus target, ChunkStatus status, Runnable run);
    }

    /**
     * Pairs a generation task with the runnable for its current step.
     */
    public record ChunkTask(ChunkGenerationTask task, Runnable currentTask) {
        public ChunkStatus current() {
            ChunkStatus current = this.task.getCenter().getLatestStatus();
            // The status one past the latest, capped at FULL; a null latest status gives index 1.
            // Example: latest index 3 gives 4, and a latest of FULL stays FULL.
            return ChunkStatus.getStatusList().get(Math.min((current == null ? 0 : current.getIndex()) + 1, ChunkStatus.FULL.getIndex()));
        }
    }
}
