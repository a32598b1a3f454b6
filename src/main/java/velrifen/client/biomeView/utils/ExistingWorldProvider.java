/*
 * Answers biome-map queries from a running server's levels: the constructor builds one `Dim` per
 * server level and selects the overworld. Biome, slime, spawn and structure queries go to the
 * active `Dim`, which `setDimension` swaps. With no active `Dim` they fall back to plains, false,
 * `BlockPos.ZERO` or an empty map. Biome ids, names and colors are resolved through the server's
 * biome registry. The seed is fixed by the world, so `setSeed` only logs.
 */
package velrifen.client.biomeView.utils;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.biomeView.manager.IWorldProvider;
import velrifen.client.utils.BiomeColors;

public class ExistingWorldProvider implements IWorldProvider {
    MinecraftServer server;
    /**
     * Linked map and parallel list both follow the order of `server.levelKeys()`, so the dimension
     * list keeps the server's order.
     */
    Map<ResourceKey<Level>, Dim> dimensions = new Object2ObjectLinkedOpenHashMap<>();
    List<ResourceKey<Level>> dimensionList = new ObjectArrayList<>();
    Registry<Biome> registry;
    Registry<Structure> structures;
    ResourceKey<Level> activeDimId;
    Dim activeDim;
    Screen parent;

    public ExistingWorldProvider(MinecraftServer server, Screen parent) {
        this.server = server;
        this.parent = parent;
        RegistryAccess access = server.registryAccess();
        registry = access.registryOrThrow(Registries.BIOME);
        structures = access.registryOrThrow(Registries.STRUCTURE);
        for (ResourceKey<Level> key : server.levelKeys()) {
            dimensions.put(key, new Dim(server.getLevel(key), access));
            dimensionList.add(key);
        }
        // If the server has no overworld, `setDimension` returns early and `activeDim` stays null,
        // so every query takes its fallback.
        setDimension(Level.OVERWORLD);
    }

    @Override
    public void setDimension(ResourceKey<Level> location) {
        Dim dim = dimensions.get(location);
        if (dim == null)
            return;
        // `activeDim` is tested first so the first call never dereferences a null `activeDimId`;
        // unknown keys were already rejected above.
        if (activeDim == null || !activeDimId.equals(location)) {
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

    @Override
    public Path getBasePath() {
        // Precomputed biome data lives under `pregen/biome` inside the world's root folder.
        return server.getWorldPath(LevelResource.ROOT).resolve("pregen/biome");
    }

    @Override
    public Path getSavePath() {
        // The folder that contains the world folder, i.e. the saves directory holding it.
        return server.getWorldPath(LevelResource.ROOT).getParent();
    }

    @Override
    public boolean isFixedSeed() {
        return true;
    }

    @Override
    public void onClose() {

    }

    @Override
    public Screen getParentScreen() {
        return parent;
    }

    @Override
    public void rename(boolean toPreview) {
        //Do Nothing
    }

    @Override
    public long getSeed() {
        // Every dimension here reports the overworld's seed.
        return server.overworld().getSeed();
    }

    @Override
    public void setSeed(long seed) {
        // Seeds cannot change for a live world, so the request is only logged.
        ChunkVelrifen.LOGGER.info("Set Seed isn't supported!");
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
        // Plains stands in when no dimension could be selected.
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
        // The holder is looked up by the same numeric id as `getBiomeId`, so colors line up with
        // ids handed out earlier.
        final Holder<Biome> holder = registry.asHolderIdMap().byId(biomeId);
        return BiomeColors.INSTANCE.getBiomeColor(registry.getKey(holder.value()), holder);
    }

    @Override
    public boolean isColorGuessed(int biomeId) {
        return BiomeColors.INSTANCE.isColorGuessed(registry.getKey(registry.byId(biomeId)));
    }

    @Override
    public boolean isSlimeChunk(int x, int z) {
        // False whenever no dimension is active.
        return activeDim == null ? false : activeDim.isSlimeChunk(x, z);
    }

    @Override
    public BlockPos getSpawnPoint() {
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
     * Snapshot of one server level: seed, spawn and biome source are read once at construction,
     * while structure data keeps the level's own generator and random state.
     */
    private static class Dim {

        ServerLevel level;
        BiomeSource biomes;
        long seed;
        BlockPos spawn;
        StructureHelper.StructureData data;

        public Dim(ServerLevel level, RegistryAccess access) {
            this.level = level;
            ServerChunkCache cache = level.getChunkSource();
            this.seed = level.getSeed();
            this.spawn = level.getSharedSpawnPos();
            this.biomes = cache.getGenerator().getBiomeSource();
            // Structure data reuses the level's generator and random state, so structure starts
            // match those the server would place.
            this.data = new StructureHelper.StructureData(level.getSeed(), level.getServer().getStructureManager(), level, access, cache.getGenerator(), biomes, cache.randomState());
        }

        public Biome getBiome(int x, int y, int z) {
            // Coordinates go straight to `getNoiseBiome`, so callers must pass the biome-noise
            // coordinates it expects; the level's own sampler keeps results equal to real
            // generation.
            return biomes.getNoiseBiome(x, y, z, data.randomState.sampler()).value();
        }

        public boolean isSlimeChunk(int x, int z) {
            // A chunk counts as a slime chunk when the random seeded from chunk x, z, the level
            // seed and the fixed salt returns 0 from `nextInt(10)`, which holds for about one
            // chunk in ten.
            return WorldgenRandom.seedSlimeChunk(x, z, this.seed, 987234911L).nextInt(10) == 0;
        }

        public Object2LongMap<Structure> getStructuresForChunk(int x, int z) {
            // Structure starts are computed fresh for each chunk request; nothing is cached here.
            return StructureHelper.createStarts(new ChunkPos(x, z), data);
        }

        public BlockPos getSpawnPoint() {
            return spawn;
        }

        public void setSpawnPoint(int x, int z) {
            // Height is flattened to 0. The new spawn is also written to the live level with angle
            // 0, so it changes the real world.
            spawn = new BlockPos(x, 0, z);
            level.setDefaultSpawnPos(spawn, 0);
        }
    }
}
