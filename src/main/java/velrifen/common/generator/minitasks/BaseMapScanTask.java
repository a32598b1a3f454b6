/*
 * Rebuilds saved chunks from their region and entity NBT into detached LevelChunk objects,
 * recomputes block light over each batch, and turns the results into MapChunk entries that are
 * saved grouped by region. load parses one chunk into a ChunkData holding the chunk, a pending
 * entity list and the stored block light layers. preProcess indexes the batch by chunk position,
 * lights it through a private LevelLightEngine that reads chunks only from that index, then builds
 * MapChunks with a height accessor over the same index. processResult stamps and groups them by
 * region. In singleplayer the local player's map is paused on init and resumed on interrupt or
 * completion.
 */
package velrifen.common.generator.minitasks;

import com.google.common.collect.Maps;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEventListener;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.common.map.ServerMapManager;
import velrifen.common.map.data.MapChunk;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.misc.MinimapUtils;

/**
 * Scans one dimension's saved chunks into map data; the batch map built in preProcess is shared by
 * the light provider and the height providers, so lookups only ever see chunks loaded in the same
 * batch.
 */
@SuppressWarnings("unchecked")
public abstract class BaseMapScanTask extends BaseChunkAdvScanTask<MapChunk, BaseMapScanTask.ChunkData> {

    /**
     * Writable block-state palette codec defaulting to air, built once and reused for every
     * section.
     */
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());
    ServerLevel level;
    /**
     * Chooses the height strategy: dimensions with a ceiling search for the lowest fluid instead
     * of reading a heightmap.
     */
    boolean ceiling;
    /**
     * Progress value at which the last progress message was sent.
     */
    int lastFive = 0;

    public BaseMapScanTask(ResourceKey<Level> dimension, UUID source) {
        super(dimension, source);
        // Needs a running server; the level is resolved once and used for every chunk of the scan.
        this.level = ServerLifecycleHooks.getCurrentServer().getLevel(dimension);
        this.ceiling = this.level.dimensionType().hasCeiling();
    }

    @Override
    public boolean hasClientOverlay() {
        return true;
    }

    @Override
    public byte getClientDataId() {
        return 5;
    }

    @Override
    public void writeData(FriendlyByteBuf buffer) {
        // Written in this fixed order (dimension, files scanned, total files, chunks scanned); the
        // client reader must read the same order.
        buffer.writeResourceLocation(this.dimension.location());
        buffer.writeVarInt(this.filesScanned);
        buffer.writeVarInt(this.totalFiles);
        buffer.writeLong(this.chunksScanned);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void load(ChunkPos pos, CompoundTag chunkTag, CompoundTag entityTag, Consumer<ChunkData> output) {
        // Only fully generated chunks are mapped; any other chunk type returns without producing
        // output.
        if (ChunkSerializer.getChunkTypeFromTag(chunkTag) != ChunkType.LEVELCHUNK) return;

        Long2ObjectMap<DataLayer> layers = new Long2ObjectLinkedOpenHashMap<>();

        LevelChunk chunk = getChunk(this.level, this.level.getPoiManager(), pos, chunkTag, layers);

        // Entities are deserialized on the server thread, since the executor is the server's
        // execute; a null entity tag yields an empty list, players are filtered out, and the
        // future is joined later in preProcess.
        CompletableFuture<List<Entity>> entities = CompletableFuture.supplyAsync(() -> entityTag == null ? ObjectLists.emptyList() : EntityType.loadEntitiesRecursive(entityTag.getList("Entities", 10), this.level).filter(MapChunk.NON_PLAYER).toList(), this.level.getServer()::execute);


        output.accept(new ChunkData(pos.toLong(), chunk, entities, layers));
    }

    @Override
    protected void preProcess(List<ChunkData> data, List<MapChunk> result) {
        // Linked map keyed by packed chunk position; LightProvider and HeightStateProvider hold
        // this same map, so it must be filled before lighting runs.
        Long2ObjectMap<ChunkData> mapped = new Long2ObjectLinkedOpenHashMap<>();

        // A fresh engine per batch with block light on and sky light off, reading chunks through
        // LightProvider.
        LevelLightEngine lightEngine = new LevelLightEngine(new LightProvider(this.level, mapped), true, false);
        LayerLightEventListener layerListener = lightEngine.getLayerListener(LightLayer.BLOCK);

        data.forEach( entry -> {

            mapped.put(entry.chunkPos(), entry);

            ChunkPos chunkPos = new ChunkPos(entry.chunkPos());

            // Keeps queued light data for the chunk so the update pass does not drop it.
            lightEngine.retainData(chunkPos, true);

            // Seeds the engine with the block light that was stored in the save for each section.
            for (var layer : entry.layers.long2ObjectEntrySet())
                lightEngine.queueSectionData(LightLayer.BLOCK, SectionPos.of(layer.getLongKey()), layer.getValue());

            for (int i = 0; i < entry.chunk().getSectionsCount(); i++) {
                LevelChunkSection levelChunkSection = entry.chunk().getSection(i);

                // Only sections containing non-air blocks are marked as present, so empty sections
                // are not lit.
                if (!levelChunkSection.hasOnlyAir()) {
                    layerListener.updateSectionStatus(SectionPos.of(chunkPos, this.level.getSectionYFromSectionIndex(i)), false);
                }

            }
        });

        // With the "starlight" mod loaded, updates run through the whole engine instead of the
        // block-layer listener; a failure is logged and mapping continues with whatever light
        // exists.
        try {
            (ModList.get().isLoaded("starlight") ? (LightEventListener) lightEngine : layerListener).runLightUpdates();
        } catch (Exception e) {
            ChunkVelrifen.LOGGER.catching(e);
        }

        // Neighbour height lookups that fall outside this batch return the caller's default value.
        MinimapUtils.IHeightAccessor provider = new HeightStateProvider(this.ceiling, mapped);

        try {
            // The try wraps the whole loop, so one exception stops the remaining chunks while
            // MapChunks already added stay in the result.
            for (var entry : mapped.values()) {
                List<Map.Entry<BlockPos, BlockEntity>> blocks = new ObjectArrayList<>(entry.chunk().getBlockEntities().entrySet());

                // join blocks until the entity load queued on the server thread finishes.
                result.add(new MapChunk(entry.chunk(), entry.entities().join(), blocks, provider, layerListener));
            }
        } catch (Exception e) {
            ChunkVelrifen.LOGGER.catching(e);
        }
    }

    /**
     * Parses "r.X.Z.mca" and measures to the chunk 15 chunks in from the region's lowest corner;
     * for example r.1.-2.mca gives chunk (47, -49).
     */
    protected long distance(ChunkPos pos, Path file) {
        String[] name = file.getFileName().toString().split("\\.");

        int x = (Integer.parseInt(name[1]) << 5) + 15;
        int z = (Integer.parseInt(name[2]) << 5) + 15;

        return distance(pos, ChunkPos.asLong(x, z));
    }

    /**
     * Squared Euclidean distance in chunks, in long arithmetic; it is only meaningful for
     * comparison. From (0,0) to (47,-49) it is 2209 + 2401 = 4610.
     */
    private long distance(ChunkPos pos, long chunkPosition) {
        int x = ChunkPos.getX(chunkPosition);
        int z = ChunkPos.getZ(chunkPosition);

        long xDiff = Math.abs(pos.x - x);
        long zDiff = Math.abs(pos.z - z);

        return xDiff * xDiff + zDiff * zDiff;
    }

    @Override
    protected void onInit() {
        // Tells the local client to pause its own map updates for this dimension while the bulk
        // scan writes.
        if (this.level.getServer().isSingleplayer())
            NetworkManager.INSTANCE.sendToLocalPlayer(new ServerMapPacket.BulkPause(this.dimension, true));
    }

    @Override
    protected void onProgressReached(int progress) {
        // Reports only after progress has advanced at least 5 since the last report: from 10,
        // progress 14 is silent and 15 reports; a jump to 23 reports and stores 23, not 20.
        if (progress - this.lastFive >= 5) {
            this.lastFive = progress;
            this.sendMessage(TextUtil.translate("mini_task.chunk_pregen.age_scan.progress", TextUtil.NUMBERS.format(progress)).withStyle(ChatFormatting.AQUA));
        }
    }

    @Override
    protected void processResult(List<MapChunk> data) {
        // Groups chunks by region key (chunk >> 5, an arithmetic shift, so chunk -1 lands in
        // region -1) and stamps each with the current game time.
        Long2ObjectMap<List<MapChunk.TimedMapChunk>> mapped = new Long2ObjectLinkedOpenHashMap<>();

        for (int i = 0, m = data.size(); i < m; i++) {
            MapChunk chunk = data.get(i);
            mapped.computeIfAbsent(ChunkPos.asLong(chunk.x() >> 5, chunk.z() >> 5), (k) -> new ObjectArrayList<>()).add(chunk.asTimed(this.level.getGameTime()));
        }

        ServerMapManager.INSTANCE.bulkSaveChunks(this.dimension, mapped);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Resumes the local client's map updates after the base interrupt runs.
        if (this.level.getServer().isSingleplayer())
            NetworkManager.INSTANCE.sendToLocalPlayer(new ServerMapPacket.BulkPause(this.dimension, false));
    }

    @Override
    protected void onCompletion() {
        if (this.level.getServer().isSingleplayer())
            NetworkManager.INSTANCE.sendToLocalPlayer(new ServerMapPacket.BulkPause(this.dimension, false));
    }

    /**
     * Per-chunk load result: packed position, rebuilt chunk, pending non-player entities, and
     * block light layers keyed by packed section position.
     */
    public record ChunkData(long chunkPos, LevelChunk chunk, CompletableFuture<List<Entity>> entities, Long2ObjectMap<DataLayer> layers) {
    }


    /**
     * Serves the light engine chunks from the batch map only; positions outside the batch return
     * null.
     */
    public static class LightProvider implements LightChunkGetter {

        Level level;

        Long2ObjectMap<ChunkData> data;

        public LightProvider(Level level, Long2ObjectMap<ChunkData> data) {
            this.level = level;
            this.data = data;
        }

        @Override
        public LightChunk getChunkForLighting(int x, int z) {
            ChunkData entry = this.data.get(ChunkPos.asLong(x, z));
            return entry == null ? null : entry.chunk();
        }

        @Override
        public BlockGetter getLevel() {
            return this.level;
        }
    }

    /*
    Height lookups served directly from the chunks loaded in the current batch.
     */
    private static class HeightStateProvider implements MinimapUtils.IHeightAccessor {

        Long2ObjectMap<ChunkData> data;
        boolean ceiling;

        public HeightStateProvider(boolean ceiling, Long2ObjectMap<ChunkData> data) {
            this.data = data;
            this.ceiling = ceiling;
        }

        @Override
        public int get(int x, int z, int defaultValue) {
            // Block to chunk by shift and to local column by mask: x = -17 gives chunk -2 and
            // local 15.
            long pos = ChunkPos.asLong(x >> 4, z >> 4);
            ChunkData chunk = data.get(pos);
            // The OCEAN_FLOOR heightmap is either copied from the save or primed in getChunk.
            return chunk == null ? defaultValue : this.ceiling ? MinimapUtils.findLowestFluid(chunk.chunk(), x, z) : chunk.chunk().getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR).getFirstAvailable(x & 0xf, z & 0xf);
        }

        @Override
        public MinimapUtils.IHeightAccessor asLimited(int min, int solidLimit, int max) {
            // The limited accessor drops the ceiling flag and always uses the ranged lowest-fluid
            // search.
            return new RangedHeightStateProvider(this.data, min, solidLimit, max);
        }
    }

    /*
      Height lookups from the current batch, limited to the given vertical range.
    */
    private static class RangedHeightStateProvider implements MinimapUtils.IHeightAccessor {

        Long2ObjectMap<ChunkData> data;
        /**
         * Vertical limits handed unchanged to findLowestFluid.
         */
        int min, solidLimit, max;

        public RangedHeightStateProvider(Long2ObjectMap<ChunkData> data, int min, int solidLimit, int max) {
            this.data = data;
            this.min = min;
            this.solidLimit = solidLimit;
            this.max = max;
        }

        @Override
        public int get(int x, int z, int defaultValue) {
            long pos = ChunkPos.asLong(x >> 4, z >> 4);
            ChunkData chunk = data.get(pos);
            // An empty search result falls back to the default, as does a chunk outside the batch.
            return chunk == null ? defaultValue : MinimapUtils.findLowestFluid(chunk.chunk(), x, z, this.min, this.solidLimit, this.max).orElse(defaultValue);
        }

        @Override
        public MinimapUtils.IHeightAccessor asLimited(int min, int solidLimit, int max) {
            return new RangedHeightStateProvider(this.data, min, solidLimit, max);
        }
    }

    /*
    Builds a LevelChunk from its serialized tag: block states, biomes, heightmaps, block entities and structure starts.
    Block light layers found in the sections are collected into the given map.
     */
    private LevelChunk getChunk(ServerLevel level, PoiManager manager, ChunkPos pos, CompoundTag tag, Long2ObjectMap<DataLayer> layers) {
        // Tag type 10 selects a list of compound section tags.
        ListTag sectionTag = tag.getList("sections", 10);
        int sectionsCount = level.getSectionsCount();
        LevelChunkSection[] chunkSections = new LevelChunkSection[sectionsCount];
        Registry<Biome> registry = level.registryAccess().registryOrThrow(Registries.BIOME);
        // Biome codec is built per chunk from the level's registry, with plains as the palette
        // default.
        Codec<PalettedContainerRO<Holder<Biome>>> codec = PalettedContainer.codecRO(registry.asHolderIdMap(), registry.holderByNameCodec(), PalettedContainer.Strategy.SECTION_BIOMES, registry.getHolderOrThrow(Biomes.PLAINS));
        for (int i = 0, c = sectionTag.size(); i < c; i++) {
            CompoundTag section = sectionTag.getCompound(i);

            byte topY = section.getByte("Y");

            // Sections whose Y lies outside the level's range get no block or biome data, but
            // their block light is still recorded below.
            int index = level.getSectionIndexFromSectionY(topY);
            if (index >= 0 && index < chunkSections.length) {
                PalettedContainer<BlockState> states = this.createPalette(section, pos, topY);
                PalettedContainerRO<Holder<Biome>> biomes = this.createPalette(section, pos, topY, codec, registry);

                chunkSections[index] = new LevelChunkSection(states, biomes);
            }

            // Tag type 7 is a byte array; light layers are keyed by packed section position for
            // queueSectionData.
            if (section.contains("BlockLight", 7))
                layers.put(SectionPos.of(pos, topY).asLong(), new DataLayer(section.getByteArray("BlockLight")));

        }
        // Built with null upgrade data, tick containers and post-load hooks; only the inhabited
        // time and sections come from the tag.
        LevelChunk chunk = new LevelChunk(level, pos, null, null, null, tag.getLong("InhabitedTime"), chunkSections, null, null);
        CompoundTag heights = tag.getCompound("Heightmaps");
        EnumSet<Heightmap.Types> types = EnumSet.noneOf(Heightmap.Types.class);
        // Heightmaps stored as long arrays (tag type 12) are copied; the rest are collected and
        // computed from block states afterwards.
        for (Heightmap.Types type : chunk.getPersistedStatus().heightmapsAfter())
            if (heights.contains(type.getSerializationKey(), 12))
                chunk.setHeightmap(type, heights.getLongArray(type.getSerializationKey()));
            else
                types.add(type);

        ListTag blockEntities = tag.getList("block_entities", 10);
        if (blockEntities != null) {
            for (int i = 0, c = blockEntities.size(); i < c; i++) {
                CompoundTag blockEntity = blockEntities.getCompound(i);
                BlockPos entityPos = BlockEntity.getPosFromTag(blockEntity);
                // Each block entity is created against the block state already in the chunk;
                // entries that fail to load give null and are skipped.
                BlockEntity entity = BlockEntity.loadStatic(entityPos, chunk.getBlockState(entityPos), blockEntity, level.registryAccess());

                if (entity != null)
                    chunk.setBlockEntity(entity);
            }
        }

        // Computes the heightmaps missing from the save, now that all sections are in place.
        Heightmap.primeHeightmaps(chunk, types);


        CompoundTag structureData = tag.getCompound("structures");
        chunk.setAllStarts(unpackStructureStart(StructurePieceSerializationContext.fromLevel(level), structureData, level.getSeed()));

        return chunk;
    }

    /**
     * Unknown structure ids are logged and skipped, and starts that fail to load are left out of
     * the map.
     */
    private static Map<Structure, StructureStart> unpackStructureStart(StructurePieceSerializationContext serializer, CompoundTag data, long seed) {
        Map<Structure, StructureStart> map = Maps.newHashMap();
        Registry<Structure> registry = serializer.registryAccess().registryOrThrow(Registries.STRUCTURE);
        CompoundTag starts = data.getCompound("starts");

        for (String key : starts.getAllKeys()) {
            ResourceLocation location = ResourceLocation.tryParse(key);
            Structure structure = registry.get(location);
            if (structure == null) {
                ChunkVelrifen.LOGGER.error("Unknown structure start: {}", location);
            } else {
                StructureStart structureStart = StructureStart.loadStaticStart(serializer, starts.getCompound(key), seed);
                if (structureStart != null) {
                    map.put(structure, structureStart);
                }
            }
        }

        return map;
    }

    /**
     * A section without biome data is filled with plains; recoverable decode errors are logged
     * with the section coordinates and the partial result is kept, while unrecoverable ones throw.
     */
    private PalettedContainerRO<Holder<Biome>> createPalette(CompoundTag section, ChunkPos pos, int topY, Codec<PalettedContainerRO<Holder<Biome>>> codec, Registry<Biome> registry) {
        PalettedContainerRO<Holder<Biome>> biomes;
        if (section.contains("biomes", 10)) {
            biomes = codec.parse(NbtOps.INSTANCE, section.getCompound("biomes")).promotePartial((error) -> ChunkVelrifen.LOGGER.error("Recoverable errors when loading section [" + pos.x + ", " + topY + ", " + pos.z + "]: " + error)).getOrThrow();
        } else {
            biomes = new PalettedContainer<>(registry.asHolderIdMap(), registry.getHolderOrThrow(Biomes.PLAINS), PalettedContainer.Strategy.SECTION_BIOMES);
        }
        return biomes;
    }

    /**
     * A section without block-state data is all air; decode errors are handled the same way as
     * biomes.
     */
    private PalettedContainer<BlockState> createPalette(CompoundTag section, ChunkPos pos, int topY) {
        PalettedContainer<BlockState> states;
        if (section.contains("block_states", 10)) {
            states = BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, section.getCompound("block_states")).promotePartial((error) -> ChunkVelrifen.LOGGER.error("Recoverable errors when loading section [" + pos.x + ", " + topY + ", " + pos.z + "]: " + error)).getOrThrow();
        } else {
            states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
        }
        return states;
    }
}
