/*
 * Answers biome-map queries for a seed with no running world by loading a `WorldStem` through
 * `worldLoader`. From the stem's level-stem registry it builds one `Dim` per dimension, each with
 * its own random state and structure data. `setSeed` rebuilds the stem, registries and dimensions,
 * closes the previous stem, and reselects the previous dimension when it still exists. `onClose`
 * releases the stem and the storage access. `rename` closes storage and moves the biome folder to
 * the preview folder or to a folder named after the map.
 */
package velrifen.client.biomeView.utils;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.WorldStem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import velrifen.base.api.TextUtil;
import velrifen.client.biomeView.manager.IWorldProvider;
import velrifen.client.preview.world.WorldSeed;
import velrifen.client.utils.BiomeColors;

public class NoWorldProvider implements IWorldProvider {
    Map<ResourceKey<Level>, Dim> dimensions = new Object2ObjectLinkedOpenHashMap<>();
    List<ResourceKey<Level>> dimensionList = new ObjectArrayList<>();
    /**
     * Source of the previous screen, the map name and the biome/preview folder locations.
     */
    WorldSeed worldSeed;
    Registry<Biome> registry;
    Registry<Structure> structures;
    ResourceKey<Level> activeDimId;
    Dim activeDim;
    SeedCreator<WorldStem> worldLoader;
    WorldStem stem;
    LevelStorageSource.LevelStorageAccess storage;
    /**
     * Seed of the loaded stem; `setSeed` does nothing when asked for this value again.
     */
    long currentSeed;

    public NoWorldProvider(SeedCreator<WorldStem> worldLoader, WorldSeed worldSeed, long seed, LevelStorageSource.LevelStorageAccess storage) {
        this.worldLoader = worldLoader;
        this.storage = storage;
        this.worldSeed = worldSeed;
        // Starting one below the seed makes the `setSeed` call below always load. For example,
        // seed 42 stores 41 first, and Long.MIN_VALUE wraps to Long.MAX_VALUE, which still
        // differs.
        this.currentSeed = seed - 1;
        setSeed(seed);
    }

    @Override
    public void setDimension(ResourceKey<Level> location) {
        Dim dim = dimensions.get(location);
        if (dim == null)
            return;
        // A null `activeDimId` means nothing is selected yet, and the check also keeps `equals`
        // from running on null.
        if (activeDimId == null || !activeDimId.equals(location)) {
            activeDim = dim;
            activeDimId = location;
        }
    }

    @Override
    public List<ResourceKey<Level>> getDimensions() {
        return dimensionList;
    }

    @Override
    public ResourceKey<Level> getDimension() {
        return activeDimId;
    }

    public WorldSeed getWorldSeed() {
        return worldSeed;
    }

    @Override
    public Path getBasePath() {
        return storage.getLevelPath(LevelResource.ROOT).resolve("pregen/biome");
    }

    @Override
    public Path getSavePath() {
        return storage.getLevelPath(LevelResource.ROOT).getParent();
    }

    @Override
    public void onClose() {
        // The stem is nulled after closing so a repeated `onClose` skips it; the storage close is
        // still attempted, and an IOException is only printed.
        if (stem != null) {
            stem.close();
            stem = null;
        }
        try {
            storage.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Screen getParentScreen() {
        return this.worldSeed.getPrevScreen();
    }

    @Override
    public boolean isFixedSeed() {
        return false;
    }

    /**
     * Storage is closed before moving the folder it points into. The preview target is removed
     * first so the biome folder can take its name; otherwise the biome folder gets a sibling name
     * taken from the map name.
     */
    @Override
    public void rename(boolean toPreview) {
        try {
            storage.close();
            if (toPreview) {
                WorldSeed.remove(WorldSeed.getPreviewFolder(), true);
                WorldSeed.getBiomeFolder().renameTo(WorldSeed.getPreviewFolder());
            } else
                WorldSeed.getBiomeFolder().renameTo(new File(WorldSeed.getBiomeFolder().getParentFile(), worldSeed.getMapName()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getSeed() {
        return currentSeed;
    }

    @Override
    public void setSeed(long seed) {
        // Repeating the current seed keeps the loaded stem and dimensions untouched.
        if (currentSeed == seed)
            return;
        currentSeed = seed;
        // The new stem is loaded before the old one is closed, and the registries below are all
        // taken from the new stem.
        WorldStem stem = worldLoader.createSeedData(seed);
        if (this.stem != null)
            this.stem.close();
        this.stem = stem;
        RegistryAccess access = stem.registries().compositeAccess();
        registry = access.registryOrThrow(Registries.BIOME);
        structures = access.registryOrThrow(Registries.STRUCTURE);
        WorldData data = stem.worldData();
        // Spawn comes from the overworld data with y flattened to 0, and the same position seeds
        // every dimension.
        BlockPos pos = new BlockPos(data.overworldData().getSpawnPos().getX(), 0, data.overworldData().getSpawnPos().getZ());
        // One structure template manager, built on this stem's resources and the storage access,
        // is shared by all dimensions.
        StructureTemplateManager manager = new StructureTemplateManager(stem.resourceManager(), this.storage, Minecraft.getInstance().getFixerUpper(), access.lookupOrThrow(Registries.BLOCK));
        dimensionList.clear();
        dimensions.clear();
        Registry<LevelStem> dimRegistry = access.registryOrThrow(Registries.LEVEL_STEM);
        // Each level-stem key becomes a dimension key with the same location, so for example the
        // overworld stem maps to `Level.OVERWORLD`.
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : dimRegistry.entrySet()) {
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, entry.getKey().location());
            dimensions.put(dim, new Dim(entry.getValue(), access, seed, pos, manager));
            dimensionList.add(dim);
        }
        // `activeDimId` is cleared before reselecting so `setDimension` cannot skip on an equal
        // key; the previous dimension is chosen again and the overworld is tried when it no longer
        // exists.
        ResourceKey<Level> id = activeDimId == null ? Level.OVERWORLD : activeDimId;
        activeDimId = null;
        setDimension(id);
        if (activeDimId == null)
            setDimension(Level.OVERWORLD);
    }

    @Override
    public Registry<Structure> getStructures() {
        return structures;
    }

    @Override
    public ResourceLocation getStructureId(Structure structure) {
        return structures.getKey(structure);
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        // Plains stands in when no dimension is active.
        return activeDim == null ? registry.get(Biomes.PLAINS) : activeDim.getBiome(x, y, z);
    }

    @Override
    public int getBiomeId(Biome biome) {
        return registry.getId(biome);
    }

    @Override
    public Component getBiomeName(int biomeId) {
        return TextUtil.biome(registry.getKey(registry.byId(biomeId)));
    }

    @Override
    public int getBiomeColor(int biomeId) {
        // The holder is looked up by the same numeric id as `getBiomeId`, so colors match earlier
        // ids.
        final Holder<Biome> holder = registry.asHolderIdMap().byId(biomeId);
        return BiomeColors.INSTANCE.getBiomeColor(registry.getKey(holder.value()), holder);
    }

    @Override
    public boolean isColorGuessed(int biomeId) {
        return BiomeColors.INSTANCE.isColorGuessed(registry.getKey(registry.byId(biomeId)));
    }

    @Override
    public boolean isSlimeChunk(int x, int z) {
        return activeDim == null ? false : activeDim.isSlimeChunk(x, z);
    }

    @Override
    public BlockPos getSpawnPoint() {
        // `BlockPos.ZERO` stands in when no dimension is active.
        return activeDim == null ? BlockPos.ZERO : activeDim.getSpawnPoint();
    }

    @Override
    public void setSpawn(int x, int z) {
        if (activeDim == null)
            return;
        activeDim.setSpawnPoint(x, z);
    }

    @Override
    public Object2LongMap<Structure> getStructuresForChunk(int x, int z) {
        return activeDim == null ? Object2LongMaps.emptyMap() : activeDim.getStructuresForChunk(x, z);
    }

    /**
     * One dimension of the loaded stem, with its own seed, random state and structure data; its
     * spawn is held only in memory.
     */
    private static class Dim {

        StructureTemplateManager manager;
        RegistryAccess access;
        LevelStem stem;
        BiomeSource source;
        StructureHelper.StructureData structure;
        long seed;
        BlockPos spawn;

        public Dim(LevelStem stem, RegistryAccess access, long seed, BlockPos spawn, StructureTemplateManager template) {
            this.manager = template;
            this.access = access;
            this.stem = stem;
            this.source = stem.generator().getBiomeSource();
            this.spawn = spawn;
            // Same off-by-one start as the provider, so the `setSeed` call below always builds the
            // structure data.
            this.seed = seed - 1;
            setSeed(seed);
        }


        /**
         * Builds a new random state and structure data for the seed; equal seeds return early and
         * keep the current ones.
         */
        private void setSeed(long seed) {
            if (this.seed == seed)
                return;
            this.seed = seed;
            DimensionType type = stem.type().value();
            ChunkGenerator generator = stem.generator();
            // Height bounds come from the dimension type, since there is no real level to query.
            // The level seed drives the noises, as a server level's random state does.
            RandomState random = generator instanceof NoiseBasedChunkGenerator noise ? RandomState.create(noise.generatorSettings().value(), access.lookupOrThrow(Registries.NOISE), seed) : RandomState.create(NoiseGeneratorSettings.dummy(), access.lookupOrThrow(Registries.NOISE), seed);
            this.structure = new StructureHelper.StructureData(seed, manager, LevelHeightAccessor.create(type.minY(), type.height()), access, generator, source, random);
        }

        public Biome getBiome(int x, int y, int z) {
            // Sampling uses the random state built for this seed, so biomes follow the chosen seed
            // instead of a live level.
            return source.getNoiseBiome(x, y, z, structure.randomState.sampler()).value();
        }

        public boolean isSlimeChunk(int x, int z) {
            // Same slime test as for a live world: zero from `nextInt(10)`, about one chunk in
            // ten, using the seed set in `setSeed`.
            return WorldgenRandom.seedSlimeChunk(x, z, this.seed, 987234911L).nextInt(10) == 0;
        }

        public BlockPos getSpawnPoint() {
            return spawn;
        }

        public void setSpawnPoint(int x, int z) {
            // Only stored here; unlike a live world, nothing outside this object is changed.
            spawn = new BlockPos(x, 0, z);
        }

        public Object2LongMap<Structure> getStructuresForChunk(int x, int z) {
            // Structure starts are computed per request from this dimension's structure data.
            return StructureHelper.createStarts(new ChunkPos(x, z), structure);
        }
    }
}
