package velrifen.common.generator;

import velrifen.common.utils.collections.FIFOQueue;

/**
 * Gives the tickets of finished passes back, a limited number of chunks each tick, so the server
 * unloads (and saves) them over time. Entries that still need the full pass go to the light
 * backlog afterwards.
 */
public class ChunkUnloader {
    static final int CHUNKS_PER_TICK = 1024;
    final FIFOQueue<ChunkEntry> queue = new FIFOQueue<>();
    int chunksToUnload;

    public void enqueue(ChunkEntry entry) {
        this.queue.enqueue(entry);
        this.chunksToUnload += entry.getHeldChunks();
    }

    /**
     * Releases up to the tick's budget; returns the chunk count of the entries moved to the backlog.
     */
    public long process(FIFOQueue<ChunkEntry> backlog) {
        long moved = 0;
        int budget = CHUNKS_PER_TICK;
        while (!this.queue.isEmpty() && budget > 0) {
            ChunkEntry entry = this.queue.first();
            int released = entry.release(budget);
            budget -= released;
            this.chunksToUnload -= released;
            if (entry.getHeldChunks() > 0) break;
            this.queue.dequeue();
            entry.onPassReleased();
            if (entry.needsFullPass()) {
                backlog.enqueue(entry);
                moved += entry.getTotalSize();
            }
        }
        return moved;
    }

    /**
     * Releases everything at once (task stopped).
     */
    public void forceFinish(ChunkProcess process) {
        while (!this.queue.isEmpty()) {
            ChunkEntry entry = this.queue.dequeue();
            entry.interrupt();
            while (entry.release(Integer.MAX_VALUE) > 0) {
            }
        }
        this.chunksToUnload = 0;
    }

    public boolean isFinished() {
        return this.queue.isEmpty();
    }

    public int getChunksToUnload() {
        return this.chunksToUnload;
    }
}
