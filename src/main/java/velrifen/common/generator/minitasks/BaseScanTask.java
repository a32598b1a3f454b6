/*
 * Shared groundwork for scan tasks over one dimension: locating the world save and the dimension
 * folder, listing region files, mapping a region file to its entity file, reading region
 * coordinates from file names, and sending progress messages to listeners or the task's source.
 * QueuedTask runs a future and then puts it on a queue, so consumers of that queue receive only
 * futures that have finished.
 */
package velrifen.common.generator.minitasks;

import it.unimi.dsi.fastutil.objects.ObjectIterators;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.mixins.common.server.MinecraftServerMixin;
import velrifen.common.base.IMiniTask;
import velrifen.common.base.ProcessListener;
import velrifen.common.manager.ServerManager;

public abstract class BaseScanTask implements IMiniTask {

    protected ResourceKey<Level> dimension;
    /**
     * Player or sender that started the task; the receiver of forced messages.
     */
    protected UUID source;

    public BaseScanTask(ResourceKey<Level> dimension, UUID source) {
        this.dimension = dimension;
        this.source = source;
    }

    protected void sendMessage(Component component) {
        // Delivered to whoever is listening through ServerManager.
        ServerManager.INSTANCE.listen(component);
    }

    protected void sendForceMessage(Component component) {
        this.sendMessage(component);
        // Also sent straight to the source, but only when the source is not already listening, so
        // it is not received twice.
        if (!ServerManager.INSTANCE.isListening(this.source))
            ProcessListener.create(this.source).sendMessage(component);
    }

    protected boolean isRegionFile(Path path) {
        return path.getFileName().toString().endsWith(".mca");
    }

    protected Path getDimensionFolder() {
        return DimensionType.getStorageFolder(this.dimension, getSaveFile());
    }

    protected Path toEntityPath(Path path) {
        Path dimension = this.getDimensionFolder();
        // Maps a file under the region folder to the same relative path under the entities folder:
        // region/r.0.0.mca becomes entities/r.0.0.mca.
        return dimension.resolve("entities").resolve(dimension.resolve("region").relativize(path));
    }

    protected LevelStorageSource.LevelStorageAccess getAccess() {
        return ((MinecraftServerMixin) ServerLifecycleHooks.getCurrentServer()).getCurrentSave();
    }

    protected List<Path> getRegionFiles() {
        // Only ".mca" files are listed; any I/O error, such as a missing region folder, gives an
        // empty list and so nothing to scan.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(DimensionType.getStorageFolder(this.dimension, this.getSaveFile()).resolve("region"), this::isRegionFile)) {
            return ObjectIterators.pour(stream.iterator());
        } catch (IOException ioException) {
            return ObjectLists.emptyList();
        }
    }

    protected Path getSaveFile() {
        // The ROOT resource resolves to the save folder followed by ".", so the parent is the save
        // folder itself.
        return ServerLifecycleHooks.getCurrentServer().getWorldPath(LevelResource.ROOT).getParent();
    }

    // Parses the region coordinates from an "r.X.Z.mca" file name; null if the name is malformed
    protected ChunkPos getRegionPosition(Path regionFile) {
        try {
            String[] name = regionFile.getFileName().toString().split("\\.");
            // The value is region coordinates held in a ChunkPos, not chunk coordinates.
            return new ChunkPos(Integer.parseInt(name[1]), Integer.parseInt(name[2]));
        } catch (Exception e) {
            return null;
        }
    }

    public static class QueuedTask<T> implements Runnable {

        RunnableFuture<T> result;
        LinkedBlockingQueue<Future<T>> queue;

        public QueuedTask(RunnableFuture<T> result, LinkedBlockingQueue<Future<T>> queue) {
            this.result = result;
            this.queue = queue;
        }

        @Override
        public void run() {
            // The future captures any exception from its task, so it is queued whether the task
            // succeeded or failed; queuing after running keeps unfinished futures off the queue.
            this.result.run();
            this.queue.add(this.result);
        }
    }
}
