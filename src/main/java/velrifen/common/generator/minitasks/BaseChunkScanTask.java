/*
 * Spreads a dimension's region files over the chunk process queue, with at most four files in
 * flight at once. It is driven by repeated calls to update, each of which submits more files,
 * drains the finished ones and reports progress. The first call lists the files, starts a separate
 * header count for the chunk total and calls onInit. Later calls move the work along until every
 * file has been drained; then onCompletion runs and update returns false. Worker threads share
 * only the interrupted flag and the results queue with the caller of update.
 */
package velrifen.common.generator.minitasks;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.DataInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import velrifen.ChunkVelrifen;
import velrifen.common.utils.misc.TrackedRegionFile;

/**
 * Reads every chunk of a dimension's region files on the chunk process queue and hands each one
 * to test (or onFailure when it cannot be read); the results are processed on the server thread
 * file by file.
 */
public abstract class BaseChunkScanTask<T> extends BaseScanTask {
    /**
     * Cap on files that are submitted but not yet drained; running holds the current count against
     * it.
     */
    static final int FILES_IN_FLIGHT = 4;

    protected int filesScanned;
    protected int totalFiles;
    protected long chunksScanned;
    /**
     * Zero until the header count has been fetched, and -1 if that count threw.
     */
    protected long totalChunks;
    List<Path> files;
    int nextFile;
    /**
     * Starts at -1 so the first drained file always reports, even when it rounds down to 0
     * percent, as 1 of 300 files does.
     */
    int lastProgress = -1;
    int running;
    /**
     * Volatile because the queue threads running scanFile read it while interrupt sets it.
     */
    volatile boolean interrupted;
    RegionStorageInfo info;
    Future<Long> counter;
    final LinkedBlockingQueue<Future<FileResult<T>>> results = new LinkedBlockingQueue<>();
    final List<Future<?>> submitted = new ObjectArrayList<>();

    public BaseChunkScanTask(ResourceKey<Level> dimension, UUID source) {
        super(dimension, source);
    }

    protected abstract void test(ChunkPos pos, CompoundTag tag, Consumer<T> output);

    protected abstract void onFailure(ChunkPos pos, Consumer<T> output);

    protected abstract void onInit();

    protected abstract void onProgressReached(int percent);

    protected abstract void processResult(List<T> data);

    protected abstract void onCompletion();

    @Override
    public boolean update(long startTime) {
        if (this.interrupted) return false;
        if (this.files == null) {
            this.files = this.getRegionFiles();
            this.totalFiles = this.files.size();
            this.info = new RegionStorageInfo(this.getAccess().getLevelId(), this.dimension, "chunk");
            List<Path> all = this.files;
            FutureTask<Long> count = new FutureTask<>(() -> countChunks(this.info, all));
            ChunkVelrifen.CHUNK_PROCESS_QUEUE.execute(count);
            this.counter = count;
            this.onInit();
        }
        // Polls without blocking, and a total of 0 counts as not yet known, so the finished count
        // is fetched again on later calls.
        if (this.totalChunks == 0 && this.counter.isDone()) {
            try {
                this.totalChunks = this.counter.get();
            } catch (Exception e) {
                this.totalChunks = -1;
            }
        }
        // Refills up to the cap. Each future is kept in submitted so interrupt can cancel it, and
        // finished files are taken from results below.
        while (this.running < FILES_IN_FLIGHT && this.nextFile < this.files.size()) {
            Path file = this.files.get(this.nextFile++);
            FutureTask<FileResult<T>> task = new FutureTask<>(() -> this.scanFile(file));
            this.submitted.add(task);
            ChunkVelrifen.CHUNK_PROCESS_QUEUE.execute(new QueuedTask<>(task, this.results));
            this.running++;
        }
        Future<FileResult<T>> done;
        while ((done = this.results.poll()) != null) {
            // Each future taken from results is one file done, whether it succeeded or threw, so a
            // failing file still counts toward completion.
            this.running--;
            this.filesScanned++;
            try {
                FileResult<T> result = done.get();
                this.chunksScanned += result.chunks();
                this.processResult(result.data());
            } catch (Exception e) {
                ChunkVelrifen.LOGGER.error("Failed to scan a region file", e);
            }
            // Progress is measured in files, not chunks: 3 of 7 files gives 300 / 7 = 42 percent,
            // and the 100L keeps the product out of int overflow.
            int percent = this.totalFiles == 0 ? 100 : (int) (this.filesScanned * 100L / this.totalFiles);
            if (percent != this.lastProgress) {
                this.lastProgress = percent;
                this.onProgressReached(percent);
            }
        }
        // With no region files this holds on the first call, so onCompletion runs without any
        // progress report.
        if (this.filesScanned >= this.totalFiles) {
            this.onCompletion();
            return false;
        }
        return true;
    }

    private FileResult<T> scanFile(Path path) throws Exception {
        ChunkPos region = this.getRegionPosition(path);
        List<T> output = new ObjectArrayList<>();
        // A file name that yields no region position, or an interrupt before the file starts,
        // gives an empty result with zero chunks.
        if (region == null || this.interrupted) return new FileResult<>(output, 0);
        long chunks = 0;
        try (TrackedRegionFile file = new TrackedRegionFile(this.info, path, path.getParent())) {
            file.closeQuietly();
            file.setBulkRead();
            for (int i = 0; i < 1024 && !this.interrupted; i++) {
                // Index i walks the 32 by 32 region row by row: i & 31 is the local x, i >> 5 is
                // the local z, and region << 5 is the region's first chunk. Region (1, -2) with i
                // = 33 gives chunk (33, -63).
                ChunkPos pos = new ChunkPos((region.x << 5) + (i & 31), (region.z << 5) + (i >> 5));
                if (!file.hasChunk(pos)) continue;
                chunks++;
                CompoundTag tag = null;
                // A null stream or any read or parse error leaves tag null and sends the chunk to
                // onFailure instead of test.
                try (DataInputStream input = file.getChunkDataInputStream(pos)) {
                    if (input != null) tag = NbtIo.read(input);
                } catch (Exception e) {
                    tag = null;
                }
                if (tag == null) this.onFailure(pos, output::add);
                else this.test(pos, tag, output::add);
            }
        }
        // chunks counts only the header entries visited, so an interrupt partway through a file
        // returns a partial count.
        return new FileResult<>(output, chunks);
    }

    /**
     * Counts the chunks the region headers list.
     */
    static long countChunks(RegionStorageInfo info, List<Path> files) {
        // Uses no instance state. A file that fails to open is logged and skipped, so the total
        // can come out short instead of failing.
        long total = 0;
        for (Path path : files) {
            try (TrackedRegionFile file = new TrackedRegionFile(info, path, path.getParent())) {
                file.closeQuietly();
                for (int i = 0; i < 1024; i++) {
                    if (file.hasChunk(new ChunkPos(i & 31, i >> 5))) total++;
                }
            } catch (Exception e) {
                ChunkVelrifen.LOGGER.error("Failed to read region file {}", path, e);
            }
        }
        return total;
    }

    @Override
    public void interrupt() {
        this.interrupted = true;
        // cancel(false) stops only files that have not started yet; scans already running end
        // through the interrupted flag checked in their chunk loop.
        this.submitted.forEach(future -> future.cancel(false));
    }

    /**
     * One file's collected output and the number of chunks its header listed, at most 1024.
     */
    record FileResult<T>(List<T> data, long chunks) {
    }
}
