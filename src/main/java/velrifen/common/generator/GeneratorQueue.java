package velrifen.common.generator;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import velrifen.common.utils.misc.Area;

/**
 * Works on a few region entries at a time: keeps up to a fixed number of chunks requested and
 * hands an entry to the callback once all its chunks got there. The main queue brings chunks to
 * the type's main status, the other one runs the full pass.
 */
public class GeneratorQueue {
    final int maxChunks;
    int activeFiles;
    final boolean main;
    final Consumer<ChunkEntry> onFinished;
    final List<ChunkEntry> active = new ObjectArrayList<>();

    public GeneratorQueue(int maxChunks, int activeFiles, boolean main, Consumer<ChunkEntry> onFinished) {
        this.maxChunks = maxChunks;
        this.activeFiles = activeFiles;
        this.main = main;
        this.onFinished = onFinished;
    }

    public void setActiveFiles(int activeFiles) {
        this.activeFiles = activeFiles;
    }

    /**
     * Takes the entry if a slot is free and it is not still being read; false otherwise.
     */
    public boolean enqueue(ChunkEntry entry) {
        if (entry.isValidating() || this.active.size() >= this.activeFiles) return false;
        entry.startPass(this.main);
        this.active.add(entry);
        return true;
    }

    public void tick() {
        int inFlight = 0;
        for (ChunkEntry entry : this.active) inFlight += entry.requested - entry.completed;
        for (ChunkEntry entry : this.active) {
            if (inFlight >= this.maxChunks) break;
            inFlight += entry.request(this.maxChunks - inFlight);
        }
        for (Iterator<ChunkEntry> iter = this.active.iterator(); iter.hasNext();) {
            ChunkEntry entry = iter.next();
            entry.poll();
            if (entry.isPassDone()) {
                iter.remove();
                this.onFinished.accept(entry);
            }
        }
    }

    /**
     * Drops the running entries; their tickets are given back right away.
     */
    public void interrupt() {
        for (ChunkEntry entry : this.active) {
            entry.interrupt();
            while (entry.release(Integer.MAX_VALUE) > 0) {
            }
        }
        this.active.clear();
    }

    public boolean isNotWorking() {
        return this.active.isEmpty();
    }

    /**
     * Chunks the running entries got done so far.
     */
    public long getSubProgress() {
        long progress = 0;
        for (ChunkEntry entry : this.active) progress += entry.getPassProgress();
        return progress;
    }

    /**
     * Asks again for the chunks that did not arrive.
     */
    public void attemptUnstucking() {
        for (ChunkEntry entry : this.active) entry.retry();
    }

    /**
     * The chunk area of the running entries, null while there are none.
     */
    public Area getWorkingArea() {
        Area area = null;
        for (ChunkEntry entry : this.active) {
            if (area == null) area = entry.getArea();
            else area.expand(entry.getArea());
        }
        return area;
    }
}
