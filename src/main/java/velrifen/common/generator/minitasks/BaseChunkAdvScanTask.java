/*
 * Scans a dimension's region files in the background, pairing each stored chunk with the same
 * chunk of the matching entity file when one exists. Each call to update keeps up to
 * FILES_IN_FLIGHT files submitted to the chunk process queue and drains the finished ones. On the
 * worker, scanFile feeds every chunk to load and then the file's whole loaded list to preProcess.
 * update then passes each file's output to processResult and each new percentage to
 * onProgressReached.
 */
package velrifen.common.generator.minitasks;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.DataInputStream;
import java.nio.file.Files;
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
 * Reads the region files of a work queue together with their entity files on the chunk process
 * queue: every chunk goes through load, each file's loaded data through preProcess, and the
 * results of a file are processed on the server thread.
 */
public abstract class BaseChunkAdvScanTask<T, D> extends BaseScanTask {
    static final int FILES_IN_FLIGHT = 2;

    protected int filesScanned;
    protected int totalFiles;
    protected long chunksScanned;
    List<Path> files;
    int nextFile;
    /**
     * Starting at -1 makes the first finished file always report its percentage, even when that
     * percentage is 0.
     */
    int lastProgress = -1;
    int running;
    volatile boolean interrupted;
    RegionStorageInfo chunkInfo;
    RegionStorageInfo entityInfo;
    final LinkedBlockingQueue<Future<FileResult<T>>> results = new LinkedBlockingQueue<>();
    final List<Future<?>> submitted = new ObjectArrayList<>();

    public BaseChunkAdvScanTask(ResourceKey<Level> dimension, UUID source) {
        super(dimension, source);
    }

    protected abstract void load(ChunkPos pos, CompoundTag chunk, CompoundTag entities, Consumer<D> output);

    protected abstract void preProcess(List<D> data, List<T> result);

    protected abstract void processResult(List<T> data);

    protected abstract List<Path> getWorkQueue();

    protected abstract void onInit();

    protected abstract void onProgressReached(int percent);

    protected abstract void onCompletion();

    @Override
    public boolean update(long startTime) {
        if (this.interrupted) return false;
        // Setup happens lazily on the first call, so getWorkQueue and onInit run only once.
        if (this.files == null) {
            this.files = this.getWorkQueue();
            this.totalFiles = this.files.size();
            this.chunkInfo = new RegionStorageInfo(this.getAccess().getLevelId(), this.dimension, "chunk");
            this.entityInfo = new RegionStorageInfo(this.getAccess().getLevelId(), this.dimension, "entities");
            this.onInit();
        }
        while (this.running < FILES_IN_FLIGHT && this.nextFile < this.files.size()) {
            Path file = this.files.get(this.nextFile++);
            FutureTask<FileResult<T>> task = new FutureTask<>(() -> this.scanFile(file));
            this.submitted.add(task);
            // QueuedTask is handed the results queue. update treats each future it polls from that
            // queue as one finished file.
            ChunkVelrifen.CHUNK_PROCESS_QUEUE.execute(new QueuedTask<>(task, this.results));
            this.running++;
        }
        Future<FileResult<T>> done;
        while ((done = this.results.poll()) != null) {
            this.running--;
            this.filesScanned++;
            try {
                FileResult<T> result = done.get();
                this.chunksScanned += result.chunks();
                this.processResult(result.data());
            } catch (Exception e) {
                ChunkVelrifen.LOGGER.error("Failed to scan a region file", e);
            }
            // Multiplying in long keeps the product from overflowing. For example, 3 of 8 files
            // gives 37, and an empty queue counts as 100.
            int percent = this.totalFiles == 0 ? 100 : (int) (this.filesScanned * 100L / this.totalFiles);
            if (percent != this.lastProgress) {
                this.lastProgress = percent;
                this.onProgressReached(percent);
            }
        }
        // An empty work queue completes on the first call. An interrupted task returns false
        // earlier and never calls onCompletion.
        if (this.filesScanned >= this.totalFiles) {
            this.onCompletion();
            return false;
        }
        return true;
    }

    private FileResult<T> scanFile(Path path) throws Exception {
        ChunkPos region = this.getRegionPosition(path);
        List<D> loaded = new ObjectArrayList<>();
        List<T> result = new ObjectArrayList<>();
        // A path with no region position, or an interrupt, yields an empty result with zero
        // chunks, which update still counts as a scanned file.
        if (region == null || this.interrupted) return new FileResult<>(result, 0);
        long chunks = 0;
        Path entityPath = this.toEntityPath(path);
        // If no entity file exists, load gets null as every chunk's entity data.
        TrackedRegionFile entities = Files.exists(entityPath) ? new TrackedRegionFile(this.entityInfo, entityPath, entityPath.getParent()) : null;
        try (TrackedRegionFile file = new TrackedRegionFile(this.chunkInfo, path, path.getParent())) {
            file.closeQuietly();
            file.setBulkRead();
            if (entities != null) {
                entities.closeQuietly();
                entities.setBulkRead();
            }
            for (int i = 0; i < 1024 && !this.interrupted; i++) {
                // i walks the 32 by 32 grid row by row: the low five bits are the x offset and the
                // rest are the z offset. So i = 33 is the chunk one step along x and one along z
                // from the region corner.
                ChunkPos pos = new ChunkPos((region.x << 5) + (i & 31), (region.z << 5) + (i >> 5));
                if (!file.hasChunk(pos)) continue;
                chunks++;
                // A chunk that fails to read is logged and skipped, and the rest of the file goes
                // on. It still counts as scanned, because chunks was already incremented for it.
                try {
                    CompoundTag chunk = read(file, pos);
                    if (chunk != null) this.load(pos, chunk, entities == null ? null : read(entities, pos), loaded::add);
                } catch (Exception e) {
                    ChunkVelrifen.LOGGER.error("Failed to read chunk {}", pos, e);
                }
            }
        } finally {
            // The entity file is opened outside the try-with-resources, so it is closed here
            // rather than with the chunk file.
            if (entities != null) entities.close();
        }
        // After an interrupt the loaded data is not processed, so the result stays empty but keeps
        // the chunk count reached so far.
        if (!this.interrupted) this.preProcess(loaded, result);
        return new FileResult<>(result, chunks);
    }

    private static CompoundTag read(TrackedRegionFile file, ChunkPos pos) throws Exception {
        if (!file.hasChunk(pos)) return null;
        try (DataInputStream input = file.getChunkDataInputStream(pos)) {
            return input == null ? null : NbtIo.read(input);
        }
    }

    @Override
    public void interrupt() {
        // cancel(false) only stops tasks that have not begun. A running scanFile sees the volatile
        // flag between chunks and stops early.
        this.interrupted = true;
        this.submitted.forEach(future -> future.cancel(false));
    }

    record FileResult<T>(List<T> data, long chunks) {
    }
}
