/*
 * Supplies what the region map needs from a world: biome sampling with ids, colors and names,
 * per-chunk structures and their registry, the chosen dimension, save folders, seed, slime chunks
 * and spawn.
 */
package velrifen.client.biomeView.manager;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public interface IWorldProvider {

    /**
     * GridEntry passes x and z in 4-block units and y as 64.
     */
    Biome getBiome(int x, int y, int z);

    /**
     * These ids are what biomeData holds and save files keep; getBiomeColor maps them back to
     * colors.
     */
    int getBiomeId(Biome biome);

    int getBiomeColor(int id);

    Component getBiomeName(int id);

    boolean isColorGuessed(int id);

    /**
     * Takes chunk coordinates; each value is read as a packed BlockPos offset within the chunk.
     */
    Object2LongMap<Structure> getStructuresForChunk(int x, int z);

    Registry<Structure> getStructures();

    ResourceLocation getStructureId(Structure structure);

    void setDimension(ResourceKey<Level> level);

    List<ResourceKey<Level>> getDimensions();

    ResourceKey<Level> getDimension();

    Path getBasePath();
    Path getSavePath();

    void rename(boolean copy);

    void onClose();

    Screen getParentScreen();

    boolean isFixedSeed();
    long getSeed();
    void setSeed(long seed);

    /**
     * Takes chunk coordinates.
     */
    boolean isSlimeChunk(int x, int z);

    interface SeedCreator<T>{
        T createSeedData(long seed);
    }

    BlockPos getSpawnPoint();
    void setSpawn(int x, int z);
}
