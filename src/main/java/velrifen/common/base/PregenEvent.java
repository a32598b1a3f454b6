package velrifen.common.base;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

import velrifen.common.utils.misc.PosMath;

/**
 * Events posted on the game bus while chunks are generated or deleted, so maps and plugins can
 * follow the work.
 */
public abstract class PregenEvent extends Event {

    /**
     * Base of the events that belong to one generation task.
     */
    public static abstract class TaskEvent extends PregenEvent {
        ServerLevel world;
        String taskName;
        UUID taskId;

        public TaskEvent(ServerLevel world, String taskName, UUID taskId) {
            this.world = world;
            this.taskName = taskName;
            this.taskId = taskId;
        }

        public ServerLevel getWorld() {
            return this.world;
        }

        public String getTaskName() {
            return this.taskName;
        }

        public UUID getTaskId() {
            return this.taskId;
        }
    }

    /**
     * Posted for each chunk a task has generated.
     */
    public static class Generated extends TaskEvent {
        ChunkAccess chunk;

        public Generated(ServerLevel world, String taskName, UUID taskId, ChunkAccess chunk) {
            super(world, taskName, taskId);
            this.chunk = chunk;
        }

        public ChunkAccess getChunk() {
            return this.chunk;
        }
    }

    /**
     * Posted once for each region a task has finished; the position is the region's corner chunk.
     */
    public static class RegionFinished extends TaskEvent {
        ChunkPos regionPos;

        public RegionFinished(ServerLevel world, String taskName, UUID taskId, ChunkPos regionPos) {
            super(world, taskName, taskId);
            this.regionPos = regionPos;
        }

        public ChunkPos getRegionPos() {
            return this.regionPos;
        }
    }

    /**
     * Posted before a task is built. A listener may set a predicate over chunk positions that the
     * task then uses; it stays null when nobody sets one.
     */
    public static class Check extends TaskEvent {
        LongPredicate predicate;

        public Check(ServerLevel world, String taskName, UUID taskId) {
            super(world, taskName, taskId);
        }

        public LongPredicate getPredicate() {
            return this.predicate;
        }

        public void setPredicate(LongPredicate predicate) {
            this.predicate = predicate;
        }
    }

    /**
     * Posted once a task is built, with the region to chunk-bitset map it will work through.
     */
    public static class TaskCreated extends TaskEvent {
        Long2ObjectMap<BitSet> chunks;

        public TaskCreated(ServerLevel world, String taskName, UUID taskId, Long2ObjectMap<BitSet> chunks) {
            super(world, taskName, taskId);
            this.chunks = chunks;
        }

        public Long2ObjectMap<BitSet> getChunks() {
            return this.chunks;
        }
    }

    /**
     * Posted after a region was rewritten by a deletion. The bitset marks the deleted chunks of the
     * region whose corner chunk is given, in the PosMath.chunkInRegion layout.
     */
    public static class ChunksDeleted extends PregenEvent {
        ResourceKey<Level> dimension;
        ChunkPos regionCorner;
        BitSet deleted;

        public ChunksDeleted(ResourceKey<Level> dimension, ChunkPos regionCorner, BitSet deleted) {
            this.dimension = dimension;
            this.regionCorner = regionCorner;
            this.deleted = deleted;
        }

        public ResourceKey<Level> getDimension() {
            return this.dimension;
        }

        /**
         * The deleted chunks as packed chunk positions.
         */
        public LongList getChunks() {
            LongList list = new LongArrayList(this.deleted.cardinality());
            int baseX = this.regionCorner.x & ~31;
            int baseZ = this.regionCorner.z & ~31;
            for(int i = this.deleted.nextSetBit(0); i >= 0; i = this.deleted.nextSetBit(i + 1)) {
                list.add(ChunkPos.asLong(baseX + PosMath.chunkX(i), baseZ + PosMath.chunkZ(i)));
            }
            return list;
        }
    }
}
