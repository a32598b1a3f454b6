/*
 * Keeps one 512-size HUD image per draw mode and moves pixels in and out of them. receiveTextures
 * copies the listed rectangles from freshly loaded images into the kept ones, creating a kept
 * image the first time its mode appears. upload sends a rectangle of one mode's image to a GPU
 * layer. deleteArea and unload clear or free the kept images.
 */
package velrifen.client.map.hud;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.List;
import java.util.Map;

import velrifen.client.map.texture.Layer;
import velrifen.client.map.texture.LocalTextures;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.client.utils.NativeImageUtils;

public class HudImages {
    /**
     * This is a linked map, so iteration follows the order in which modes were first received.
     */
    Map<DrawMode, NativeImage> images = new Object2ObjectLinkedOpenHashMap<>();

    public void unload() {
        for (NativeImage image : images.values()) {
            NativeAllocator.deallocate(image, NativeAllocator.NativeImageType.HUD);
        }
        images.clear();
    }

    /**
     * Returns true for an empty list.
     */
    public boolean hasAll(List<? extends DrawMode> modes) {
        return images.keySet().containsAll(modes);
    }

    public boolean hasAny() {
        return images.size() > 0;
    }

    public void upload(Layer layer, DrawMode type, int x, int y, int width, int height) {
        NativeImage image = this.images.get(type);
        if (image == null) return;
        layer.bind();
        // Pixels at (x, y) in the image go to (layer.x() + x, layer.y() + y) in the layer, at mip
        // level 0. A mode with no image returns before the layer is bound.
        image.upload(0, layer.x() + x, layer.y() + y, x, y, width, height, false, false);
        layer.onUpload();
    }

    public void deleteArea(int x, int y, int width, int height) {
        for (NativeImage image : images.values()) {
            NativeImageUtils.deleteArea(x, y, width, height, image);
        }
    }

    public LocalTextures.StoreResult receiveTextures(Map<DrawMode, NativeImage[]> images, LongList toUpload) {
        // An empty input gives MISSING. Otherwise the result starts at UNDEFINED and is combined
        // with MISSING or LOADED for each entry through promote.
        LocalTextures.StoreResult result = images.isEmpty() ? LocalTextures.StoreResult.MISSING : LocalTextures.StoreResult.UNDEFINED;
        for (Map.Entry<DrawMode, NativeImage[]> entry : images.entrySet()) {
            // Only slot 0 of each array is read.
            NativeImage input = entry.getValue()[0];
            if (input == null) {
                result = result.promote(LocalTextures.StoreResult.MISSING);
                continue;
            }
            result = result.promote(LocalTextures.StoreResult.LOADED);
            NativeImage existing = this.images.computeIfAbsent(entry.getKey(), drawMode -> NativeAllocator.createImage(512, "Hud Image", NativeAllocator.NativeImageType.HUD));
            for (int i = 0, m = toUpload.size(); i < m; i++) {
                // Each long packs a rectangle that GreedyMesher decodes into x, y, width and
                // height. The pixels are copied between the same coordinates in both images.
                long region = toUpload.getLong(i);
                NativeImageUtils.copyArea(
                        GreedyMesher.decodeX(region), GreedyMesher.decodeY(region), GreedyMesher.decodeWidth(region), GreedyMesher.decodeHeight(region),
                        input, existing
                );
            }
        }
        return result;
    }
}
