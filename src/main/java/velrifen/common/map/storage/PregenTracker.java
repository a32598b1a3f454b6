package velrifen.common.map.storage;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;

import velrifen.common.base.PregenEvent;
import velrifen.common.base.PregenTaskEvent;
import velrifen.common.map.ServerMapManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.misc.MinimapUtils;

/**
 * Mirrors pregeneration and deletion into the server map. Generated chunks are handed to the
 * saver, and listening map clients are told which tasks run, which chunks and regions are done
 * and which chunks were deleted. Registered on the game bus only while the map is enabled.
 */
public class PregenTracker {
    ServerMapManager manager;
    Consumer<MinimapUtils.ChunkCache> saver;

    public PregenTracker(ServerMapManager manager, Consumer<MinimapUtils.ChunkCache> saver) {
        this.manager = manager;
        this.saver = saver;
    }

    @SubscribeEvent
    public void onTaskCreated(PregenEvent.TaskCreated event) {
        manager.sendToListeners(new ServerMapPacket.PregenTaskStarted(event.getWorld().dimension(), event.getTaskId(), event.getChunks()));
    }

    @SubscribeEvent
    public void onChunkGenerated(PregenEvent.Generated event) {
        ServerLevel level = event.getWorld();
        ChunkPos pos = event.getChunk().getPos();
        if (event.getChunk() instanceof LevelChunk chunk) {
            // The map snapshot needs the +x, +z and +xz neighbours. Without them the chunk is left
            // to the watcher, which maps it at its next pass if they exist by then.
            MinimapUtils.ChunkCache cache = MinimapUtils.ChunkCache.of(level, chunk);
            if (cache != null) {
                saver.accept(cache);
            } else {
                manager.onChunkGenerated(level.dimension(), pos);
            }
        }
        manager.sendToListeners(new ServerMapPacket.PregenChunkGenerated(event.getTaskId(), pos.toLong()));
    }

    @SubscribeEvent
    public void onRegionFinished(PregenEvent.RegionFinished event) {
        ChunkPos pos = event.getRegionPos();
        manager.sendToListeners(new ServerMapPacket.PregenRegionCompleted(event.getTaskId(), ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ())));
    }

    @SubscribeEvent
    public void onChunksDeleted(PregenEvent.ChunksDeleted event) {
        manager.onChunksDeleted(event.getDimension(), event.getChunks());
    }

    @SubscribeEvent
    public void onTaskStopped(PregenTaskEvent.Stopped event) {
        manager.sendToListeners(new ServerMapPacket.PregenTaskRemoved(event.getTaskId()));
    }

    @SubscribeEvent
    public void onTaskRemoved(PregenTaskEvent.Removed event) {
        manager.sendToListeners(new ServerMapPacket.PregenTaskRemoved(event.getTask().getTaskId()));
    }

    /**
     * A null task id tells the clients to drop every task.
     */
    @SubscribeEvent
    public void onTasksCleared(PregenTaskEvent.Cleared event) {
        manager.sendToListeners(new ServerMapPacket.PregenTaskRemoved((UUID) null));
    }

    @SubscribeEvent
    public void onAllStopped(PregenTaskEvent.StoppedAll event) {
        manager.sendToListeners(new ServerMapPacket.PregenTaskRemoved((UUID) null));
    }
}
