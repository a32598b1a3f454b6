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
import net.minecraft.world.level.levelgen.feature.ConfiguredStructureFeature;
import net.minecraft.world.level.storage.LevelResource;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.biomeView.manager.IWorldProvider;
import velrifen.client.utils.BiomeColors;

/**
 * Provider backed by a running server, so the seed is fixed and biomes, structures and spawn come
 * from the loaded levels.
 */
public class ExistingWorldProvider implements IWorldProvider {
    MinecraftServer server;
    Map<ResourceKey<Level>, Dim> dimensions = new Object2ObjectLinkedOpenHashMap<>();
    List<ResourceKey<Level>> dimensionList = new ObjectArrayList<>();
    Registry<Biome> registry;
    Registry<ConfiguredStructureFeature<?, ?>> structures;
    ResourceKey<Level> activeDimId;
    Dim activeDim;
    Screen parent;

    public ExistingWorldProvider(MinecraftServer server, Screen parent) {
        this.server = server;
        this.parent = parent;
        RegistryAccess access = server.m_206579_();
        registry = access.m_175515_(Registry.f_122885_);
        structures = access.m_175515_(Registry.f_122882_);
        // Each level gets its own Dim; dimensionList keeps the server's iteration order for
        // display.
        for (ResourceKey<Level> key : server.m_129784_()) {
            dimensions.put(key, new Dim(server.m_129880_(key), access));
            dimensionList.add(key);
        }
        setDimension(Level.f_46428_);
    }

    @Override
    public void setDimension(ResourceKey<Level> location) {
        Dim dim = dimensions.get(location);
        if (dim == null)
            return;
        // Unknown keys leave the current dimension unchanged.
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
        // Biome view data is stored under pregen/biome inside the world's root folder.
        return server.m_129843_(LevelResource.f_78182_).resolve("pregen/biome");
    }

    @Override
    public Path getSavePath() {
        return server.m_129843_(LevelResource.f_78182_).getParent();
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

    /**
     * Reports the seed of the overworld, which the server uses as the world seed.
     */
    @Override
    public long getSeed() {
        return server.m_129783_().m_7328_();
    }

    /**
     * The seed cannot change for a running world, so this only logs.
     */
    @Override
    public void setSeed(long seed) {
        ChunkVelrifen.LOGGER.info("Set Seed isn't supported!");
    }

    @Override
    public Registry<ConfiguredStructureFeature<?, ?>> getStructures() {
        return structures;
    }

    @Override
    public ResourceLocation getStructureId(ConfiguredStructureFeature<?, ?> structure) {
        return structures.m_7981_(structure);
    }

    /**
     * With no active dimension the plains biome is returned as a fallback.
     */
    @Override
    public Biome getBiome(int x, int y, int z) {
        return activeDim == null ? registry.m_6246_(Biomes.f_48202_) : activeDim.getBiome(x, y, z);
    }

    @Override
    public int getBiomeId(Biome biome) {
        return registry.m_7447_(biome);
    }

    @Override
    public Component getBiomeName(int biomeId) {
        return TextUtil.biome(registry.m_7981_(registry.m_7942_(biomeId)));
    }

    @Override
    public int getBiomeColor(int biomeId) {
        final Holder<Biome> holder = registry.m_206115_().m_7942_(biomeId);
        return BiomeColors.INSTANCE.getBiomeColor(registry.m_7981_(holder.m_203334_()), holder);
    }

    @Override
    public boolean isColorGuessed(int biomeId) {
        return BiomeColors.INSTANCE.isColorGuessed(registry.m_7981_(registry.m_7942_(biomeId)));
    }

    @Override
    public boolean isSlimeChunk(int x, int z) {
        return activeDim == null ? false : activeDim.isSlimeChunk(x, z);
    }

    @Override
    public BlockPos getSpawnPoint() {
        return activeDim == null ? BlockPos.f_121853_ : activeDim.getSpawnPoint();
    }

    @Override
    public void setSpawn(int x, int z) {
        if (activeDim == null)
            return;
        activeDim.setSpawnPoint(x, z);
    }

    @Override
    public Object2LongMap<ConfiguredStructureFeature<?, ?>> getStructuresForChunk(int x, int z) {
        return activeDim == null ? Object2LongMaps.emptyMap() : activeDim.getStructuresForChunk(x, z);
    }

    /**
     * Per-level view data taken from the live ServerLevel and its chunk generator.
     */
    private static class Dim {

        ServerLevel level;
        BiomeSource biomes;
        long seed;
        BlockPos spawn;
        StructureHelper.StructureData data;

        public Dim(ServerLevel level, RegistryAccess access) {
            this.level = level;
            ServerChunkCache cache = level.m_7726_();
            this.seed = level.m_7328_();
            this.spawn = level.m_8900_();
            this.biomes = cache.m_8481_().m_62218_();
            this.data = new StructureHelper.StructureData(level.m_7328_(), level.m_8875_(), level, access, cache.m_8481_(), biomes);
        }

        public Biome getBiome(int x, int y, int z) {
            return biomes.m_203407_(x, y, z, data.generator.m_183403_()).m_203334_();
        }

        public boolean isSlimeChunk(int x, int z) {
            // Slime chunks: seeded random from chunk coordinates, world seed and the fixed salt,
            // with a 1 in 10 chance.
            return WorldgenRandom.m_64685_(x, z, this.seed, 987234911L).nextInt(10) == 0;
        }

        public Object2LongMap<ConfiguredStructureFeature<?, ?>> getStructuresForChunk(int x, int z) {
            return StructureHelper.createStarts(new ChunkPos(x, z), data);
        }

        public BlockPos getSpawnPoint() {
            return spawn;
        }

        /**
         * Also writes the spawn to the live level, so this changes the real world's spawn; the Y
         * is always 0.
         */
        public void setSpawnPoint(int x, int z) {
            spawn = new BlockPos(x, 0, z);
            level.m_8733_(spawn, 0);
        }
    }
}
