/*
 * Tracks block entities grouped by block entity type, storing alongside each type the registry id
 * of a block that carries it, used for naming, and whether the type ticks. Level-wide scans walk
 * loaded chunks through getBlockEntities, while single-chunk scans read that chunk's own map. Both
 * keep the first block seen per type, mark a type ticking if any instance has a ticker, and build
 * one entry per counted type. Deletion turns the id back into a type, collects the matching block
 * entities, then removes the blocks at their positions.
 */
package velrifen.common.tracker.types;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import velrifen.base.mixins.common.chunk.ChunkHolderMixin;
import velrifen.base.mixins.common.storage.ChunkManagerMixin;
import velrifen.common.tracker.WorldTracker;

public class TileEntry extends BaseWorldEntry {

    /**
     * Registry id of the block whose name labels this entry; it is encoded after the base fields.
     */
    int blockId;
    /**
     * True when at least one scanned instance of this type reported a ticker.
     */
    boolean isTicking;

    public TileEntry(BlockEntityType<?> blockEntity, int count, Block type, boolean isTicking) {
        // Converts the type and block to their registry ids and delegates to the id-based
        // constructor.
        this(BuiltInRegistries.BLOCK_ENTITY_TYPE.getId(blockEntity), count, BuiltInRegistries.BLOCK.getId(type), isTicking);
    }

    public TileEntry(int id, int count, int blockId, boolean isTicking) {
        super(id, count);
        this.blockId = blockId;
        this.isTicking = isTicking;
    }

    /**
     * Decodes in the exact order write encodes: base fields, then the block id as a VarInt, then
     * the ticking flag.
     */
    public TileEntry(FriendlyByteBuf buffer) {
        super(buffer);
        this.blockId = buffer.readVarInt();
        this.isTicking = buffer.readBoolean();
    }

    public boolean isTicking() {
        return this.isTicking;
    }

    public Block getType() {
        return BuiltInRegistries.BLOCK.byId(this.blockId);
    }

    @Override
    protected ResourceLocation getKey(int id, RegistryAccess registry) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(BuiltInRegistries.BLOCK_ENTITY_TYPE.byId(id));
    }

    @Override
    public Component getName(RegistryAccess registry) {
        // Names the entry after the stored block, not after the block entity type.
        return this.getType().getName();
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
        // Base fields must go first to match the order in which the buffer constructor reads them
        // back.
        super.write(buffer);
        buffer.writeVarInt(this.blockId);
        buffer.writeBoolean(this.isTicking);
    }

    @Override
    public boolean canDelete(boolean chunk) {
        return true;
    }

    @Override
    public int deleteWorld(WorldTracker tracker, Player player) {
        var type = BuiltInRegistries.BLOCK_ENTITY_TYPE.byId(this.id);
        if (type == null)
            return 0;

        // Matches are gathered first and removed afterwards, because removing a block also takes
        // its block entity out of the chunk map being iterated; the list's starting capacity is
        // the tracked count.
        List<BlockEntity> entities = new ObjectArrayList<>(this.count);
        getBlockEntities(tracker.getWorld(), T -> {
            if (T.getType() != type) return;
            entities.add(T);
        });

        entities.forEach(T -> tracker.getWorld().removeBlock(T.getBlockPos(), false));
        return entities.size();
    }

    @Override
    public int deleteChunk(WorldTracker tracker, long position) {
        // When the tracker returns no chunk for this packed position, nothing is removed and 0 is
        // returned.
        var tiles = tracker.getChunk(position);
        if (tiles == null)
            return 0;
        var type = BuiltInRegistries.BLOCK_ENTITY_TYPE.byId(this.id);
        if (type == null)
            return 0;
        // Copying the chunk's block entities into a list lets the filter and the removals run
        // without touching the chunk's own map while it changes.
        List<BlockEntity> entities = new ObjectArrayList<>(tiles.getBlockEntities().values());
        entities.removeIf(T -> T.getType() != type);
        entities.forEach(T -> tracker.getWorld().removeBlock(T.getBlockPos(), false));
        return entities.size();
    }

    public static List<IWorldEntry> getLevel(ServerLevel level) {
        Map<BlockEntityType<?>, Block> typeMap = new Object2ObjectLinkedOpenHashMap<>();
        Set<BlockEntityType<?>> ticking = new ObjectOpenHashSet<>();
        var counter = new BaseWorldEntry.Counter<BlockEntityType<?>>();
        getBlockEntities(level, T -> {
            // Only the first block seen for a type is kept, so a type found on several blocks is
            // named after whichever one the scan reaches first.
            typeMap.putIfAbsent(T.getType(), T.getBlockState().getBlock());
            counter.add(T.getType());
            // A non-null ticker means this block state ticks the entity in this level; one ticking
            // instance marks the whole type.
            if (T.getBlockState().getTicker(level, T.getType()) != null)
                ticking.add(T.getType());
        });
        // typeMap has a block for every type the counter saw, and ticking.contains is false for
        // types with no ticking instance.
        return counter.map((T, C) -> new TileEntry(T, C, typeMap.get(T), ticking.contains(T)));
    }

    public static List<IWorldEntry> getRegion(ServerLevel level, long regionPos) {
        return null;
    }

    public static List<IWorldEntry> getChunk(LevelChunk chunk) {
        Map<BlockEntityType<?>, Block> typeMap = new Object2ObjectLinkedOpenHashMap<>();
        Set<BlockEntityType<?>> ticking = new ObjectOpenHashSet<>();
        var counter = new BaseWorldEntry.Counter<BlockEntityType<?>>();
        // Same grouping as getLevel but over this chunk's map alone, asking for tickers with the
        // chunk's own level.
        chunk.getBlockEntities().values().forEach(T -> {
            typeMap.putIfAbsent(T.getType(), T.getBlockState().getBlock());
            counter.add(T.getType());
            if (T.getBlockState().getTicker(chunk.getLevel(), T.getType()) != null)
                ticking.add(T.getType());
        });
        return counter.map((T, C) -> new TileEntry(T, C, typeMap.get(T), ticking.contains(T)));
    }

    public static void getBlockEntities(ServerLevel level, Consumer<BlockEntity> result) {
        // Walks the chunk holders reported by the chunk map accessor, so only those chunks are
        // visited.
        for (ChunkHolder holder :((ChunkManagerMixin)level.getChunkSource().chunkMap).getLoadedChunks()) {
            var mixin = (ChunkHolderMixin) holder;
            // The chunk the holder accessor returns here may be null.
            LevelChunk chunk = mixin.getLoadingChunk();
            // Fall back to the fully generated chunk when no loading chunk is available
            if (chunk == null) {
                ChunkAccess testChunk = holder.getChunkIfPresent(ChunkStatus.FULL);
                // Anything that is not a LevelChunk, including null when no FULL-status chunk is
                // present, is skipped.
                if (!(testChunk instanceof LevelChunk))
                    continue;
                chunk = (LevelChunk) testChunk;
            }
            chunk.getBlockEntities().values().forEach(result);
        }
    }
}
