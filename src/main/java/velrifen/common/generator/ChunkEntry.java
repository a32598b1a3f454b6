package velrifen.common.generator;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.LongPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;

import velrifen.common.base.PregenEvent;
import velrifen.common.utils.misc.Area;
import velrifen.common.utils.misc.PosMath;
import velrifen.common.utils.misc.TrackedRegionFile;

/**
 * The chunks of one region file that a generation task works on. The entry goes through a main
 * pass (chunks brought to the type's main status) and, for types with a sub task, a full pass
 * (finished and lit); between and after the passes its tickets are given back by the unloader.
 */
public class ChunkEntry {
    /**
     * Radius of the tickets of the full pass: the chunks around each chunk get finished too.
     */
    static final int FULL_PASS_RADIUS = 1;
    static final byte FINISHED = 1;

    final ChunkProcess process;
    final ChunkPos position;
    final BitSet chunks;
    long[] positions = new long[0];
    volatile boolean interrupted;
    volatile boolean validating;
    volatile boolean skipped;
    boolean taskFinished;
    boolean unloaded;
    boolean mainPass;
    CompletableFuture<ChunkResult<ChunkAccess>>[] futures;
    boolean[] done;
    int requested;
    int completed;
    int mainFrom;
    int mainTo;
    int fullFrom;
    int fullTo;
    boolean throwEvents;

    public ChunkEntry(ChunkProcess process, ChunkPos regionCorner, BitSet chunks) {
        this.process = process;
        this.position = regionCorner;
        this.chunks = chunks;
    }

    /**
     * Picks the chunks that still need work. Returns true when there is nothing to do, so the
     * entry can be skipped.
     */
    public boolean init(ChunkProcess.RegionProvider region, boolean throwEvents, LongPredicate tester) {
        this.throwEvents = throwEvents;
        if (this.process.getMemory() != null && this.process.getMemory().getState(this.position.toLong()) == FINISHED) return true;
        GenerationType type = this.process.getTaskType();
        LongArrayList list = new LongArrayList(this.chunks.cardinality());
        for (int i = this.chunks.nextSetBit(0); i >= 0; i = this.chunks.nextSetBit(i + 1)) {
            int x = this.position.x + PosMath.chunkX(i);
            int z = this.position.z + PosMath.chunkZ(i);
            boolean exists = region.getChunk(x, z);
            long pos = ChunkPos.asLong(x, z);
            boolean include;
            if (type == GenerationType.RETROGEN) include = exists;
            else if (type.requiresAccurateScan()) include = true;
            // A Check listener's predicate names the chunks it already knows; existing chunks it
            // does not know are loaded again so that it gets their events.
            else include = !exists || tester != null && !tester.test(pos);
            if (include) list.add(pos);
        }
        this.positions = list.toLongArray();
        return this.positions.length == 0;
    }

    public long getTotalSize() {
        return this.positions.length;
    }

    public long getDistanceToCenter(ChunkPos center) {
        long x = this.position.x + 16 - center.x;
        long z = this.position.z + 16 - center.z;
        return x * x + z * z;
    }

    /**
     * Reads the existing chunks on the executor: finished chunks are dropped, and when none of
     * the rest needs the main pass the entry skips it.
     */
    public void checkAccuratly(Executor executor) {
        this.validating = true;
        executor.execute(() -> {
            try {
                LongArrayList rest = new LongArrayList(this.positions.length);
                ChunkStatus main = this.process.getTaskType().getMainStatus();
                boolean needsMain = false;
                for (long pos : this.positions) {
                    if (this.interrupted) return;
                    ChunkStatus status = this.readStatus(new ChunkPos(pos));
                    this.process.validationProgress.incrementAndGet();
                    if (status == ChunkStatus.FULL) continue;
                    rest.add(pos);
                    if (status == null || !status.isOrAfter(main)) needsMain = true;
                }
                this.positions = rest.toLongArray();
                this.skipped = !needsMain;
            } finally {
                this.validating = false;
            }
        });
    }

    /**
     * The saved status of a chunk, null when it is not stored.
     */
    private ChunkStatus readStatus(ChunkPos pos) {
        try {
            TrackedRegionFile file = this.process.getFile(pos);
            if (file == null || !file.hasChunk(pos)) return null;
            try (DataInputStream input = file.getChunkDataInputStream(pos)) {
                if (input == null) return null;
                CompoundTag tag = NbtIo.read(input);
                return ChunkStatus.byName(tag.getString("Status"));
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isValidating() {
        return this.validating;
    }

    public void interrupt() {
        this.interrupted = true;
    }

    public boolean isInterrupted() {
        return this.interrupted;
    }

    /**
     * True once nothing of the entry is held and no pass is left.
     */
    public boolean isUnloaded() {
        return this.unloaded;
    }

    public boolean hasSubTask() {
        return this.process.getTaskType().hasSubTask();
    }

    /**
     * Whether the full pass is done.
     */
    public boolean isTaskFinished() {
        return this.taskFinished;
    }

    public boolean isSkipped() {
        return this.skipped;
    }

    public void removeSkip() {
        this.skipped = false;
    }

    @SuppressWarnings("unchecked")
    void startPass(boolean mainPass) {
        this.mainPass = mainPass;
        this.futures = new CompletableFuture[this.positions.length];
        this.done = new boolean[this.positions.length];
        this.requested = 0;
        this.completed = 0;
        // A main pass with nothing to do (all chunks got far enough already) ends at once.
        if (mainPass && this.skipped) {
            this.requested = this.completed = this.positions.length;
            Arrays.fill(this.done, true);
        }
    }

    /**
     * Puts tickets on up to max more chunks of the running pass; returns how many.
     */
    int request(int max) {
        int count = Math.min(max, this.positions.length - this.requested);
        if (count <= 0 || this.interrupted) return 0;
        long[] slice = Arrays.copyOfRange(this.positions, this.requested, this.requested + count);
        CompletableFuture<ChunkResult<ChunkAccess>>[] added = new CompletableFuture[count];
        int end = this.requested + count;
        if (this.mainPass) {
            this.process.startTask(slice, this.process.getTaskType().getMainStatus(), added);
            this.mainTo = end;
        } else {
            this.process.startTask(slice, FULL_PASS_RADIUS, added);
            this.fullTo = end;
            // The chunks now have the full pass' tickets, so the ones the main pass left are given back.
            int handOver = Math.min(this.mainTo, end);
            if (handOver > this.mainFrom) {
                this.process.finishTickets(this.positions, this.mainFrom, handOver, this.process.getTaskType().getMainStatus());
                this.mainFrom = handOver;
            }
        }
        System.arraycopy(added, 0, this.futures, this.requested, count);
        this.requested = end;
        return count;
    }

    /**
     * Counts the chunks that got there since the last call; finished chunks are announced.
     */
    int poll() {
        int now = 0;
        for (int i = 0; i < this.requested; i++) {
            if (this.done[i] || !this.futures[i].isDone()) continue;
            this.done[i] = true;
            this.completed++;
            now++;
            ChunkResult<ChunkAccess> result = this.futures[i].getNow(null);
            boolean full = !this.mainPass || this.process.getTaskType().getMainStatus() == ChunkStatus.FULL;
            if (full && this.throwEvents && result != null && result.isSuccess()) {
                NeoForge.EVENT_BUS.post(new PregenEvent.Generated(this.process.getWorld(), this.process.taskName, this.process.taskId, result.orElse(null)));
            }
        }
        return now;
    }

    /**
     * Asks for the chunks of the pass that are still not there again.
     */
    void retry() {
        for (int i = 0; i < this.requested; i++) {
            if (this.done[i] || this.futures[i].isDone()) continue;
            CompletableFuture<ChunkResult<ChunkAccess>> future = this.process.getChunk(this.positions[i]);
            if (future != null) this.futures[i] = future;
        }
    }

    boolean isPassDone() {
        return this.interrupted || this.completed >= this.positions.length;
    }

    long getPassProgress() {
        return this.completed;
    }

    int getHeldChunks() {
        return this.mainTo - this.mainFrom + this.fullTo - this.fullFrom;
    }

    /**
     * Gives back the tickets of up to max chunks, the main pass' first; returns how many.
     */
    int release(int max) {
        int count = 0;
        if (this.mainTo > this.mainFrom) {
            int end = Math.min(this.mainTo, this.mainFrom + max);
            this.process.finishTickets(this.positions, this.mainFrom, end, this.process.getTaskType().getMainStatus());
            count += end - this.mainFrom;
            this.mainFrom = end;
        }
        if (count < max && this.fullTo > this.fullFrom) {
            int end = Math.min(this.fullTo, this.fullFrom + max - count);
            this.process.finishTickets(this.positions, this.fullFrom, end, FULL_PASS_RADIUS);
            count += end - this.fullFrom;
            this.fullFrom = end;
        }
        return count;
    }

    /**
     * Called once the tickets of a pass are given back: after the full pass (or the only pass of
     * types without one) the entry is done, recorded in the task memory and announced.
     */
    void onPassReleased() {
        if (!this.mainPass) this.taskFinished = true;
        if (this.interrupted || this.mainPass && this.hasSubTask()) return;
        this.unloaded = true;
        if (this.process.getMemory() != null) this.process.getMemory().setState(this.position.toLong(), FINISHED);
        if (this.throwEvents) NeoForge.EVENT_BUS.post(new PregenEvent.RegionFinished(this.process.getWorld(), this.process.taskName, this.process.taskId, this.position));
    }

    boolean needsFullPass() {
        return !this.interrupted && this.hasSubTask() && !this.taskFinished;
    }

    Area getArea() {
        return new Area(this.position, new ChunkPos(this.position.x + 32, this.position.z + 32));
    }
}
