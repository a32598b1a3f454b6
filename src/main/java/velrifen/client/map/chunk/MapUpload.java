/*
 * Carries one region's freshly rendered map images, keyed by draw mode, together with a list of
 * long keys to upload. upload sends the images to the HUD map when there are any, then prepares
 * and fills the region. limitUpload builds a reduced view of the images for one mode, and cleanup
 * frees every image through NativeAllocator.
 */
package velrifen.client.map.chunk;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velrifen.MapConfigs;
import velrifen.client.map.hud.HudMap;
import velrifen.client.map.texture.LayerAllocator;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.greedy.GreedyMesher;

public record MapUpload(MapRegion region, Map<DrawMode, NativeImage[]> images, LongList toUpload) {

    public MapUpload(MapRegion region) {
        // With no images, upload skips the HUD step and passes GreedyMesher.FULL as the list.
        this(region, null, GreedyMesher.FULL);
    }

    public void upload(DrawMode type, ResourceKey<Level> dimension, LayerAllocator allocator) {
        if (this.images != null) {
            HudMap.INSTANCE.uploadImages(this, this.toUpload);
        }
        // The region is made present for this dimension and allocator before it receives the
        // upload.
        this.region.ensurePresent(dimension, allocator);
        this.region.upload(this, type, this.toUpload);
    }

    public Map<DrawMode, NativeImage[]> limitUpload(DrawMode mode, boolean hud) {
        if (this.images == null) {
            return null;
        }
        Map<DrawMode, NativeImage[]> result = new Object2ObjectLinkedOpenHashMap<>();
        for (Map.Entry<DrawMode, NativeImage[]> entry : this.images.entrySet()) {
            // Example: for mode A with images for A and B, A keeps its full array, while B is kept
            // only when hud is true or reduced storage is off.
            if (Objects.equals(mode, entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            } else if (hud || !MapConfigs.Client.REDUCED_TEXTURE_STORAGE.get()) {
                // Other modes only keep their lowest detail layer
                NativeImage[] images = new NativeImage[5];
                // Every source array needs at least five slots, or this read throws.
                images[4] = entry.getValue()[4];
                result.put(entry.getKey(), images);
            }
        }
        return result;
    }

    public void cleanup(NativeAllocator.NativeImageType type) {
        if (this.images != null) {
            for (NativeImage[] image : this.images.values()) {
                // Null slots are skipped.
                for (int i = 0, m = image.length; i < m; i++) {
                    if (image[i] != null) {
                        NativeAllocator.deallocate(image[i], type);
                    }
                }
            }
        }
    }
}
