/*
 * Clears JourneyMap's saved map data and images for a list of chunks in one dimension. It builds
 * the list of map types the server and settings allow, then, for each chunk and type whose region
 * image exists, writes null for the chunk into the region data and paints its 16x16 tile
 * transparent. After that it refreshes textures and deletes each touched region's image file for
 * any type whose texture has no visible pixel left. It does nothing when no map type is allowed or
 * the player entity is gone.
 */
package velrifen.plugins.journeyplugin.core;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import journeymap.client.JourneymapClient;
import journeymap.client.data.DataCache;
import journeymap.client.feature.Feature;
import journeymap.client.feature.FeatureManager;
import journeymap.client.io.FileHandler;
import journeymap.client.io.RegionImageHandler;
import journeymap.client.model.ChunkMD;
import journeymap.client.model.EntityDTO;
import journeymap.client.model.ImageHolder;
import journeymap.client.model.MapType;
import journeymap.client.model.RegionCoord;
import journeymap.client.model.RegionImageCache;
import journeymap.client.model.RegionImageSet;
import journeymap.client.properties.CoreProperties;
import journeymap.client.texture.ComparableNativeImage;
import journeymap.client.texture.RegionTexture;
import journeymap.common.nbt.RegionData;
import journeymap.common.nbt.RegionDataStorageHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.EmptyLevelChunk;

public class DeletionTask implements Runnable {

    /**
     * Chunk positions packed as longs, the same encoding that ChunkPos(long) unpacks.
     */
    LongList list;
    ResourceKey<Level> level;

    public DeletionTask(LongList list, ResourceKey<Level> level) {
        this.list = list;
        this.level = level;
    }

    @Override
    public void run() {
        JourneymapClient client = JourneymapClient.getInstance();
        CoreProperties props = client.getCoreProperties();

        boolean surfaceAllowed = FeatureManager.getInstance().isAllowed(Feature.MapSurface);
        boolean cavesAllowed = FeatureManager.getInstance().isAllowed(Feature.MapCaves);
        // Topography and biome maps also need the player's own JourneyMap setting enabled, not
        // just the feature permission.
        boolean topoAllowed = FeatureManager.getInstance().isAllowed(Feature.MapTopo) && props.mapTopography.get();
        boolean biomeAllowed = FeatureManager.getInstance().isAllowed(Feature.MapBiome) && props.mapBiome.get();

        if (!surfaceAllowed && !cavesAllowed && !topoAllowed && !biomeAllowed)
            return;

        EntityDTO player = DataCache.getPlayer();

        Entity playerEntity = player.entityRef.get();
        // The player's level is needed to build the empty chunks used as image keys below.
        if (playerEntity == null)
            return;

        List<MapType> maps = new ObjectArrayList<>();
        if (surfaceAllowed) {
            maps.add(MapType.day(level));
            maps.add(MapType.night(level));
        }

        if (cavesAllowed) {
            // One cave map per layer from -4 through 15, which makes 20 layers.
            for (int i = -4; i < 16; i++) {
                maps.add(MapType.underground(i, level));
            }
        }

        if (biomeAllowed) {
            maps.add(MapType.biome(level));
        }

        if (topoAllowed) {
            maps.add(MapType.topo(level));
        }

        // A set, so a region hit by many chunks or map types is checked only once.
        Set<RegionCoord> toValidate = new ObjectLinkedOpenHashSet<>();
        File file = FileHandler.getJMWorldDir(Minecraft.getInstance());
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ChunkPos pos = new ChunkPos(list.getLong(i));

            for (MapType type : maps) {
                RegionCoord rCoord = RegionCoord.fromChunkPos(file, type, pos.x, pos.z);
                File map = RegionImageHandler.getRegionImageFile(rCoord, type);
                // Map types that were never rendered for this region are skipped, and so are never
                // loaded or created.
                if (!map.exists()) {
                    continue;
                }


                RegionDataStorageHandler.Key key = new RegionDataStorageHandler.Key(rCoord, type);
                RegionData regionData = RegionDataStorageHandler.getInstance().getRegionData(key);

                regionData.writeChunk(pos, null);

                RegionImageSet regionImageSet = RegionImageCache.INSTANCE.getRegionImageSet(rCoord);
                // An empty chunk stands in at this position so the image set can locate the
                // chunk's tile.
                ChunkMD md = new ChunkMD(new EmptyLevelChunk(playerEntity.level(), pos, null));
                ComparableNativeImage cache = regionImageSet.getChunkImage(md, type);
                // Fills the whole 16x16 tile with 0, which is fully transparent and is what
                // isInvisible tests for.
                cache.fillRect(0, 0, 16, 16, 0);
                regionImageSet.setChunkImage(md, type, cache);

                toValidate.add(rCoord);
            }

        }

        // Runs before the scan, so the checks read textures that already carry the blanked tiles.
        RegionImageCache.INSTANCE.updateTextures(true, false);

        // Regions are independent of each other, so they are checked in parallel.
        toValidate.parallelStream().forEach((coord) -> {
            deleteIfNeeded(coord, maps);
        });
    }

    /**
     * Deletes a region's image file for each map type whose texture is fully blank; a failed
     * delete is printed and the loop moves on to the next type.
     */
    private void deleteIfNeeded(RegionCoord coord, List<MapType> types) {
        RegionImageSet regionImageSet = RegionImageCache.INSTANCE.getRegionImageSet(coord);
        for (MapType type : types) {
            ImageHolder holder = regionImageSet.getHolder(type);
            RegionTexture texture = holder.getTexture();
            if (isInvisible(texture.getNativeImage())) {
                try {
                    Files.deleteIfExists(RegionImageHandler.getRegionImageFile(coord, type).toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false at the first pixel with a non-zero luminance or alpha value, and true if the
     * scan finds none.
     */
    private boolean isInvisible(NativeImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getWidth(); y++) {
                if (image.getLuminanceOrAlpha(x, y) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
