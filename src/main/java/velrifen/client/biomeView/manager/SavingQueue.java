/*
 * Writes serialized regions to disk on a background thread and keeps them readable until the write
 * lands. enqueue serializes the entry at once on the caller's thread, records it in savingMap and
 * queues it. The worker checks the queue every millisecond, creates the folder, writes the file
 * unless one already exists, then drops the map record. getIfSaving lets a loader read data that
 * is queued but not yet on disk.
 */
package velrifen.client.biomeView.manager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

public class SavingQueue {
    BlockingQueue<SavingEntry> outputList = new LinkedBlockingQueue<>();
    /**
     * Keyed by dimension and region so loaders can find queued data; a record stays until its
     * write attempt is done.
     */
    Map<SavingMarker, SavingEntry> savingMap = new ConcurrentHashMap<>();
    Thread workerThread;
    /**
     * Volatile so the worker sees a close() made from another thread.
     */
    volatile boolean alive = true;

    public SavingQueue() {
        this.workerThread = new Thread(this::run, "BiomeMapSavingThread");
        this.workerThread.start();
    }

    public void onSeedChanged() {
        this.outputList.clear();
        this.savingMap.clear();
    }

    public void enqueue(Path baseFolder, ResourceKey<Level> dim, Registry<Structure> registry, GridEntry entry) {
        if(!alive) return;
        // save() runs here, so changes made to the entry afterwards are not captured.
        SavingEntry saver = new SavingEntry(baseFolder, dim, entry.getRegionFile(), entry.save(registry));
        // Mapped before queueing; in the other order the worker could write and remove the record
        // before it was added, leaving it in the map.
        savingMap.put(saver.toMarker(), saver);
        this.outputList.add(saver);
    }

    private void run() {
        while (alive) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Also checks alive, so close() stops the loop even when entries are still queued.
            while (!this.outputList.isEmpty() && alive) {
                SavingEntry entry = this.outputList.poll();
                if (entry == null) break;
                Path filePath = entry.toPath();
                if (Files.notExists(filePath.getParent())) {
                    try {
                        Files.createDirectories(filePath.getParent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The write is skipped when the file exists, so the first save of a region stays
                // on disk.
                if (Files.notExists(filePath)) {
                    try {
                        Files.write(filePath, entry.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.savingMap.remove(entry.toMarker());
            }
        }
    }

    public byte[] getIfSaving(ResourceKey<Level> dim, long position) {
        SavingEntry entry = savingMap.get(new SavingMarker(dim, position));
        return entry == null ? null : entry.getData();
    }

    public void close() {
        this.alive = false;
    }

    /**
     * Map key whose equality uses the dimension and the packed region position.
     */
    private static class SavingMarker{
        long pos;
        ResourceKey<Level> dimension;

        public SavingMarker(ResourceKey<Level> dimension, long pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimension, pos);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            SavingMarker other = (SavingMarker)obj;
            return Objects.equals(this.dimension, other.dimension) && this.pos == other.pos;
        }
    }

    private static class SavingEntry{
        Path basePath;
        ResourceKey<Level> dim;
        long region;
        byte[] data;

        public SavingEntry(Path basePath, ResourceKey<Level> dim, long region, byte[] data) {
            this.basePath = basePath;
            this.dim = dim;
            this.region = region;
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public Path toPath(){
            // Folder name is the dimension path with dots and dashes turned into underscores; the
            // file is r.X.Z.dat in region coordinates.
            return this.basePath.resolve(this.dim.location().getPath().replaceAll("[.-]", "_"))
                    .resolve("r." + ChunkPos.getX(this.region) + "." + ChunkPos.getZ(this.region) + ".dat");
        }

        public SavingMarker toMarker(){
            return new SavingMarker(this.dim, this.region);
        }
    }

}
