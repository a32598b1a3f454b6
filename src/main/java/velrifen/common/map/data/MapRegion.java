/*
 * Stores and reads the map chunks of one region through a RegionStorage file, and acts as the
 * registry provider that chunk encoding uses to turn entity types, block states, blocks, block
 * entity types, biomes and structures into compact per-region ids. Each id table is a BiRegistry
 * that is given the shared MapRegistry lookup and markDirty, which bumps the sinceLastSave
 * counter. flush serializes the six tables into the storage's registry blob and, when asked or
 * after more than 256 pending changes, flushes the storage metadata. The constructor opens the
 * file and loads the tables before any chunk can be read, and close releases the storage.
 */
package velrifen.common.map.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;
import java.util.function.ObjLongConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import velrifen.client.map.chunk.InstancingCache;
import velrifen.client.map.chunk.MapCache;
import velrifen.common.map.base.IBitPalette;
import velrifen.common.map.base.IDataPalette;
import velrifen.common.map.base.IRegistryProvider;
import velrifen.common.map.base.ReferencePalette;
import velrifen.common.map.base.RegionTimes;
import velrifen.common.map.storage.RegionStorage;

public class MapRegion implements IRegistryProvider, AutoCloseable {
    /**
     * Region coordinates, in units of 32 chunks as pos() shows; the methods that take chunk
     * positions or chunk lists reject chunks whose getRegionX/getRegionZ differ.
     */
    final int x, z;
    final MapRegistry registry;
    /**
     * Storage format version, read at open and refreshed after a successful migration.
     */
    int version;
    RegionStorage storage;

    BiRegistry<EntityType<?>> entities = new BiRegistry<>();
    BiRegistry<BlockState> states = new BiRegistry<>();
    BiRegistry<Block> blocks = new BiRegistry<>();
    BiRegistry<BlockEntityType<?>> blockEntities = new BiRegistry<>();
    BiRegistry<ResourceLocation> biomes = new BiRegistry<>();
    BiRegistry<ResourceLocation> structures = new BiRegistry<>();
    /**
     * The same six tables in a fixed order, used only by resetRegistry to clear them all; the
     * on-disk order is set separately by loadRegion and saveRegion.
     */
    BiRegistry<?>[] registries = new BiRegistry[]{
            entities,
            states,
            blocks,
            blockEntities,
            biomes,
            structures};
    /**
     * Count of pending changes since the last flush: above zero means the registry blob must be
     * rewritten, and above 256 forces a metadata flush even when one is not requested.
     */
    int sinceLastSave = 0;

    public MapRegion(Path file, final int x, final int z, final MapRegistry registry, boolean skipMigration) throws IOException {

        this.registry = registry;
        this.x = x;
        this.z = z;
        storage = new RegionStorage(
                new RegionStorage.FileChannelProvider(
                        file
                )
        );
        // The version is read before loadRegion, which may migrate the file and then replace it.
        version = storage.getVersion();
        loadRegion(skipMigration);
    }


    /**
     * Returns null for positions outside this region instead of reading them; otherwise decoding
     * goes through storage.read with this region as the id provider.
     */
    public MapChunk getChunk(final ChunkPos pos) {
        if (pos.getRegionX() != x || pos.getRegionZ() != z)
            return null;
        return storage.read(this, pos);
    }

    public void saveBulk(List<MapChunk.TimedMapChunk> chunks) {
        // Filtering removes entries from the caller's list in place, so the list must be
        // modifiable.
        chunks.removeIf(T -> T.chunk().pos().getRegionX() != x || T.chunk().pos().getRegionZ() != z); //Remove any not matching chunks
        if (chunks.isEmpty())
            return;//No need for saving
        storage.writeBulk(chunks, this);
        // The counter is set rather than added to, and the forced flush below writes the tables
        // and resets it.
        sinceLastSave = chunks.size();
        flush(true);
    }

    public void saveRewriting(List<MapChunk.TimedMapChunk> chunks) {
        chunks.removeIf(T -> T.chunk().pos().getRegionX() != x || T.chunk().pos().getRegionZ() != z); //Remove any not matching chunks
        if (chunks.isEmpty())
            return;//No need for saving
        // Local id tables are cleared before rewriteFile, which receives this region as its
        // registry provider; the flush afterwards saves whatever tables are left.
        resetRegistry();
        storage.rewriteFile(chunks, this);
        sinceLastSave = chunks.size();
        flush(true);
    }

    public void saveChunk(final ChunkPos pos, final long gameTick, MapChunk chunk, boolean saveRegistry) {
        if (pos.getRegionX() != x || pos.getRegionZ() != z)
            return;//Wrongfully going into this region??
        // Writes are skipped unless the given tick is newer: with a stored write time of 100, a
        // gameTick of 100 or less returns without writing.
        if (storage.getLastWritetime(pos) >= gameTick)
            return;//Chunk was already saved
        storage.write(pos, gameTick, chunk, this);
        sinceLastSave++;
        // Without saveRegistry the change is only counted, leaving the registry blob to a later
        // flush.
        if (saveRegistry)
            flush(true);
    }

    public boolean deleteChunk(final ChunkPos pos) {
        if (pos.getRegionX() != x || pos.getRegionZ() != z)
            return false;//Wrongfully going into this region??
        boolean result = storage.delete(pos);
        // Flushes even when nothing was deleted, though flush returns at once while sinceLastSave
        // is zero.
        flush(true);
        return result;
    }

    public void deleteAll() {
        storage.deleteAll();
        resetRegistry();
    }

    private void resetRegistry() {
        for (BiRegistry<?> registry : registries) {
            registry.clear();
        }
    }


    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    /**
     * Packs the chunk coordinates of this region's lowest corner chunk: region (2, -1) gives chunk
     * (64, -32), since each region spans 32 chunks per axis.
     */
    public long pos() {
        return ChunkPos.asLong(x << 5, z << 5);
    }

    /**
     * Packs the raw region coordinates the same way ChunkPos packs chunk coordinates.
     */
    public long regionPos() {
        return ChunkPos.asLong(x, z);
    }

    public RegionTimes getTimes() {
        return storage.readAllTimes();
    }

    public long getNewestChunk() {
        return storage.getNewestChunk();
    }

    /**
     * Decodes every stored chunk, wraps each in a MapCache sharing the given InstancingCache, and
     * hands the list with the newest chunk time to the consumer; the consumer is not called when
     * the region holds no chunks.
     */
    public void fetchChunks(ObjLongConsumer<List<MapCache>> chunks, InstancingCache cache) {
        final List<MapChunk> list = storage.fetchAll(this);
        if (list.isEmpty())
            return;
        final List<MapCache> caches = new ObjectArrayList<>(list.size());
        for (int i = 0, m = list.size(); i < m; i++)
            caches.add(new MapCache(list.get(i), cache));
        chunks.accept(caches, getNewestChunk());
    }

    public List<MapChunk.TimedMapChunk> getChunks(BitSet filter) {
        return storage.fetchAll(this, filter);
    }

    public List<MapChunk> getChunks() {
        return storage.fetchAll(this);
    }

    public List<MapChunk.TimedMapChunk> fetchChunks(RegionTimes gameTick) {
        return storage.fetchAllOutdated(this, gameTick);
    }

    public boolean dirty() {
        return sinceLastSave > 0;
    }

    /**
     * True once more than 256 changes are pending; flush then flushes metadata even without
     * flushStorage.
     */
    public boolean isToDirty() {
        return sinceLastSave > 256;
    }

    /**
     * Writes the serialized id tables whenever changes are pending, and the storage metadata only
     * when requested or overdue. Metadata errors are printed and swallowed, and the counter is
     * reset to zero either way.
     */
    public void flush(final boolean flushStorage) {
        if (sinceLastSave <= 0)
            return;
        storage.writeRegistry(saveRegion());

        if (isToDirty() || flushStorage) {
            try {
                storage.flushMetadata();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sinceLastSave = 0;
    }

    /**
     * Reads the id tables in the same order saveRegion writes them; changing either order without
     * the other would misassign ids in existing files.
     */
    private void loadRegion(boolean skipMigration) {
        if (skipMigration) {
            storage.clearMigrate();
        }
        final byte[] data = storage.readRegistry();
        // A region without a stored registry blob keeps empty tables and skips the version
        // migration check.
        if (data == null)
            return;
        final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        entities.load(buffer);
        states.load(buffer);
        biomes.load(buffer);
        structures.load(buffer);
        blockEntities.load(buffer);
        blocks.load(buffer);
        if (storage.handleVersionMigration(this, x, z)) {
            version = storage.getVersion();
            // The counter is forced to 1 so flush does not return early and the migrated tables
            // get written.
            sinceLastSave = 1;
            flush(true);
        }
    }

    private byte[] saveRegion() {
        final ByteBuf buf = Unpooled.buffer();
        final FriendlyByteBuf friendly = new FriendlyByteBuf(buf);
        entities.save(friendly);
        states.save(friendly);
        biomes.save(friendly);
        structures.save(friendly);
        blockEntities.save(friendly);
        blocks.save(friendly);
        // Copies the written bytes out of the unpooled buffer; writerIndex equals the encoded size
        // because nothing has been read from it yet.
        final byte[] result = new byte[buf.writerIndex()];
        buf.readBytes(result);
        return result;
    }

    @Override
    public int getId(EntityType<?> type) {
        // Local ids come from the per-region table, which is given the shared registry's id lookup
        // and markDirty for reporting changes.
        return entities.id(type, registry::getEntityId, this::markDirty);
    }

    @Override
    public int getId(BlockEntityType<?> type) {
        return blockEntities.id(type, registry::getBlockEntityId, this::markDirty);
    }

    @Override
    public int getId(Block block) {
        return blocks.id(block, registry::getBlockId, this::markDirty);
    }

    public int getId(ResourceLocation structure) {
        return structures.id(structure, registry::getStructureId, this::markDirty);
    }

    @Override
    public void saveStructure(ResourceLocation structure, FriendlyByteBuf buffer) {
        buffer.writeVarInt(getId(structure));
    }

    /**
     * A reference palette is stored as a true flag plus its sourceY only; other palettes get a
     * false flag and a bit palette of local block state ids. loadBlocks reads the same layout
     * back.
     */
    @Override
    public void saveBlocks(IDataPalette<BlockState> states, FriendlyByteBuf buffer) {
        if (states instanceof ReferencePalette<BlockState> ref) {
            buffer.writeBoolean(true);
            buffer.writeInt(ref.sourceY());
        } else {
            buffer.writeBoolean(false);
            states.toPalette(this::blockId).write(buffer);
        }
    }

    @Override
    public void saveBiomes(IDataPalette<ResourceLocation> biomes, FriendlyByteBuf buffer) {
        if (biomes instanceof ReferencePalette<ResourceLocation> ref) {
            buffer.writeBoolean(true);
            buffer.writeInt(ref.sourceY());
        } else {
            buffer.writeBoolean(false);
            biomes.toPalette(this::biomeId).write(buffer);
        }
    }

    @Override
    public EntityType<?> getType(int id) {
        return entities.value(id, registry::getEntity);
    }

    @Override
    public BlockEntityType<?> getEntity(int id) {
        return blockEntities.value(id, registry::getBlockEntity);
    }

    @Override
    public Block getBlock(int id) {
        return blocks.value(id, registry::getBlock);
    }

    public ResourceLocation getStructure(int id) {
        return structures.value(id, registry::getStructure);
    }

    @Override
    public ResourceLocation readStucture(FriendlyByteBuf buffer) {
        return getStructure(buffer.readVarInt());
    }

    @Override
    public IDataPalette<BlockState> loadBlocks(FriendlyByteBuf buffer) {
        // Reference palettes come back without data, holding only the sourceY read here.
        if (buffer.readBoolean())
            return new ReferencePalette<>(null, buffer.readInt());
        return IBitPalette.load(buffer).toPalette(this::block, BlockState[]::new);
    }

    @Override
    public IDataPalette<ResourceLocation> loadBiomes(FriendlyByteBuf buffer) {
        if (buffer.readBoolean())
            return new ReferencePalette<>(null, buffer.readInt());
        return IBitPalette.load(buffer).toPalette(this::biome, ResourceLocation[]::new);
    }

    private void markDirty() {
        sinceLastSave++;
    }

    private int blockId(BlockState state) {
        return states.id(state, registry::getBlockStateId, this::markDirty);
    }

    private int biomeId(ResourceLocation biome) {
        // Example: a biome with local id 0 is stored as 1, and null is stored as 0.
        return biome == null ? 0 : biomes.id(biome, registry::getBiomeId, this::markDirty) + 1; //Biome palettes have one empty value. Thus increase by 1
    }

    private BlockState block(int id) {
        return states.value(id, registry::getBlockState);
    }

    private ResourceLocation biome(int id) {
        // Inverse of biomeId: stored 1 maps back to local id 0, and stored 0 to null.
        return id == 0 ? null : biomes.value(id - 1, registry::getBiome); //Biome Palettes have one empty value. Thus decrease by 1
    }

    /**
     * A second close is a no-op, since storage is set to null after the first.
     */
    @Override
    public void close() throws Exception {
        if (storage == null)
            return;
        storage.close();
        storage = null;
    }
}
