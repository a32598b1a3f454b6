/*
 * Represents one minimap region, keeping its loaded images in a LocalTextures and its GPU layers
 * in a LayeredTexture. Images come in through receiveTextures on the executor or through
 * updateTextures for live changes, and the region is then handed to an upload callback.
 * uploadImages copies each stored level into its layer, and release frees both the layers and the
 * images.
 */
package velrifen.client.map.hud;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.client.map.chunk.MapRegion;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.AllocatorTexture;
import velrifen.client.map.texture.Layer;
import velrifen.client.map.texture.LayerAllocator;
import velrifen.client.map.texture.LayeredTexture;
import velrifen.client.map.texture.LocalTextures;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.greedy.GreedyMesher;

public class HudRegion {

    long region;
    LocalTextures images = new LocalTextures(NativeAllocator.NativeImageType.HUD);
    LayeredTexture texture = new LayeredTexture();

    /**
     * The image store starts at lod 0.
     */
    public HudRegion(long region) {
        this.region = region;
        this.images.setLod(0);
    }

    public void clearFullRes() {
        this.images.clearLods(0, 1);
    }

    /**
     * Passes the changes through to the store and always hands the region on. It leaves the images
     * in toCopy to the caller.
     */
    public void updateTextures(int limit, Map<DrawMode, NativeImage[]> toCopy, LongList changes, Consumer<HudRegion> upload) {
        images.receiveTextures(limit, limitTextures(toCopy), changes);
        upload.accept(this);
    }

    /**
     * Runs on the executor: it stores whole images using GreedyMesher.FULL and then frees the
     * images in toCopy. The region is handed on only when the store result allows an upload.
     */
    public void receiveTextures(int lodLimit, Map<DrawMode, NativeImage[]> toCopy, Executor executor, Consumer<HudRegion> upload) {
        executor.execute(() -> {
            LocalTextures.StoreResult copied = images.receiveTextures(lodLimit, limitTextures(toCopy), GreedyMesher.FULL);
            ClientMapManger.LoadingRegion.cleanup(toCopy, NativeAllocator.NativeImageType.SAVE_FILE);
            if (copied.canUpload()) upload.accept(this);
        });
    }

    /**
     * Copies only slots 0 and 4 of each array into a new five-slot array and leaves the rest null,
     * so each input array needs at least five slots. The images themselves are shared, not copied.
     */
    public static Map<DrawMode, NativeImage[]> limitTextures(Map<DrawMode, NativeImage[]> oldImages) {
        Map<DrawMode, NativeImage[]> result = new Object2ObjectLinkedOpenHashMap<>();
        for (Map.Entry<DrawMode, NativeImage[]> entry : oldImages.entrySet()) {
            NativeImage[] images = new NativeImage[5];
            images[0] = entry.getValue()[0];
            images[4] = entry.getValue()[4];
            result.put(entry.getKey(), images);
        }
        return result;
    }

    /**
     * Returns false when layer 0 is already allocated, so repeated calls queue no duplicate loads.
     */
    public boolean allocate(LayerAllocator cache, ResourceKey<Level> dimension) {
        if (texture.has(0)) return false;
        cache.allocateUntil(dimension, region, this.texture, 0);
        return true;
    }

    public void uploadImages(DrawMode mode) {
        upload(mode, 0, 0, 512, 512);
    }

    /**
     * Walks layers 0 to 4 and skips missing layers. A layer with no stored image for the mode is
     * cleared, so pixels from another mode do not stay.
     */
    private void upload(DrawMode type, int x, int z, int width, int height) {
        for (int layerIndex = 0; layerIndex < 5; layerIndex++) {
            Layer layer = texture.layer(layerIndex);
            if (layer == null) continue;
            if (!images.hasLod(layerIndex, type)) {
                layer.clearTexture();
                continue;
            }
            images.uploadLod(layer, layerIndex, type, x, z, width, height);
        }
    }

    /**
     * Only layer 0 is drawn. A region spans 512 units, so its origin is the region coordinate
     * shifted by 9; for example, region x -1 starts at -512.
     */
    public void render(Map<AllocatorTexture, List<MapRegion.DrawObject>> mapper) {
        Layer layer = texture.bindLayer(0);
        if (layer != null)
            mapper.computeIfAbsent(layer.texture(), key -> new ObjectArrayList<>())
                    .add(new MapRegion.DrawObject(ChunkPos.getX(region) << 9, ChunkPos.getZ(region) << 9, layer));
    }

    /**
     * Releases each present layer, then the layer set, and then frees the stored images.
     */
    public void release() {
        for (int i = 0; i < 5; i++) {
            if (texture.has(i))
                this.texture.layer(i).release();
        }
        this.texture.releaseLayers();
        this.images.unload();
    }
}
