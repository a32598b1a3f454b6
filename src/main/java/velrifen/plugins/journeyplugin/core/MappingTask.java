/*
 * Draws a list of loaded chunks into JourneyMap's region images for one level. First it collects
 * the map types the server's feature rules and the user's core properties allow; when none qualify
 * it returns without any work. Otherwise each chunk is wrapped once and rendered into the region
 * data of every collected type, and a single texture update at the end writes all changed images.
 */
package velrifen.plugins.journeyplugin.core;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.File;
import java.util.List;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.feature.Feature;
import journeymap.client.feature.FeatureManager;
import journeymap.client.io.FileHandler;
import journeymap.client.model.ChunkMD;
import journeymap.client.model.MapType;
import journeymap.client.model.RegionCoord;
import journeymap.client.model.RegionImageCache;
import journeymap.client.properties.CoreProperties;
import journeymap.common.nbt.RegionDataStorageHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Draws the given chunks into every allowed JourneyMap map of one level and writes the changed
 * region images; the counterpart of DeletionTask.
 */
public class MappingTask implements Runnable {

    List<LevelChunk> chunks;
    ResourceKey<Level> level;

    public MappingTask(List<LevelChunk> chunks, ResourceKey<Level> level) {
        this.chunks = chunks;
        this.level = level;
    }

    @Override
    public void run() {
        JourneymapClient client = JourneymapClient.getInstance();
        CoreProperties props = client.getCoreProperties();

        // The same map types DeletionTask erases.
        List<MapType> maps = new ObjectArrayList<>();
        if (FeatureManager.getInstance().isAllowed(Feature.MapSurface)) {
            maps.add(MapType.day(level));
            maps.add(MapType.night(level));
        }
        if (FeatureManager.getInstance().isAllowed(Feature.MapCaves)) {
            // Twenty cave layers, from index -4 up to 15, each with its own map type and region
            // images.
            for (int i = -4; i < 16; i++) {
                maps.add(MapType.underground(i, level));
            }
        }
        // Biome and topography maps need both the feature allowed and the user's own setting on;
        // surface and caves depend only on the feature.
        if (FeatureManager.getInstance().isAllowed(Feature.MapBiome) && props.mapBiome.get()) {
            maps.add(MapType.biome(level));
        }
        if (FeatureManager.getInstance().isAllowed(Feature.MapTopo) && props.mapTopography.get()) {
            maps.add(MapType.topo(level));
        }
        // With no allowed map type nothing is rendered and the texture update below is skipped.
        if (maps.isEmpty())
            return;

        ChunkRenderController renderer = client.getChunkRenderController();
        // Region coordinates are resolved against this world folder of the current client, so the
        // images land in its JourneyMap data.
        File file = FileHandler.getJMWorldDir(Minecraft.getInstance());
        for (LevelChunk chunk : chunks) {
            // One wrapper per chunk, shared by every map type in the inner loop.
            ChunkMD md = new ChunkMD(chunk);
            for (MapType type : maps) {
                // Each map type has its own region images, so the region coordinate is built anew
                // for every type from the chunk's x and z.
                RegionCoord rCoord = RegionCoord.fromChunkPos(file, type, chunk.getPos().x, chunk.getPos().z);
                renderer.renderChunk(rCoord, type, md, RegionDataStorageHandler.getInstance().getRegionData(new RegionDataStorageHandler.Key(rCoord, type)));
            }
        }
        // Uploads the drawn images and writes them to disk, where DeletionTask looks for them.
        RegionImageCache.INSTANCE.updateTextures(true, false);
    }
}
