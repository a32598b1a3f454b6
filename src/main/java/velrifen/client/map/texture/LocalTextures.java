/*
 * Holds one texture set per level of detail, where level n stores square images of 512 >> n pixels
 * and maps each DrawMode to one image. setLod creates or frees sets as the wanted level moves, and
 * receiveTextures copies incoming regions into them while merging per-level StoreResult values.
 * uploadLod then pushes a scaled region of one image into a Layer. Image memory is taken and
 * returned through NativeAllocator, so its counters include the images here.
 */
package velrifen.client.map.texture;

import com.google.common.base.Objects;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

import velrifen.MapConfigs;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.client.utils.NativeImageUtils;

public class LocalTextures {

    NativeAllocator.NativeImageType type;
    /**
     * Slot i holds the set for level i, and lower indexes are more detailed; setLod fills the
     * slots from currentLod through 4.
     */
    LodTexture[] lods = new LodTexture[LayeredTexture.MAX_LAYERS];
    /**
     * The value 5 means no level is active, so the first setLod below 5 builds every slot from 4
     * down to the new level.
     */
    int currentLod = 5;

    public LocalTextures(NativeAllocator.NativeImageType type){
        this.type = type;
    }

    public boolean hasLod(int lod, DrawMode type){
        return this.lods[lod]!=null && this.lods[lod].has(type);
    }

    /**
     * Returns the lowest index, the most detailed level, that holds an image for the mode, or -1
     * when none does.
     */
    public int highestLod(DrawMode mode){
        for (int i = 0, length = LayeredTexture.MAX_LAYERS; i < length; i++) {
            if(this.lods[i]!=null) if(this.lods[i].has(mode)) return i;
        }
        return -1;
    }

    public int highestLod(){
        for (int i = 0, length = LayeredTexture.MAX_LAYERS; i < length; i++) {
            if(this.lods[i]!=null) if(this.lods[i].hasAny()) return i;
        }
        return -1;
    }

    /**
     * Adds each slot's image count into drawModes at the same index, so the array needs at least
     * MAX_LAYERS entries.
     */
    public void count(int[] drawModes) {
        for (int i = 0; i < this.lods.length; i++) {
            if(this.lods[i]!=null) drawModes[i]+=this.lods[i].images.size();
        }
    }

    public void uploadLod(Layer layer, int lod, DrawMode type, int x, int y, int width, int height) {
        if(this.lods[lod] == null) return;
        this.lods[lod].upload(layer, type, x, y, width, height);
    }

    /**
     * Example: going from 5 to 2, the first loop creates slots 4, 3 and 2; going from 2 to 4, the
     * second loop unloads and clears slots 2 and 3, and currentLod becomes 4.
     */
    public void setLod(int lod) {
        if(this.currentLod == lod) return;
        if(lod < this.currentLod){
            for (int i = Math.min(this.currentLod, 4), end = Math.max(lod, 0); i >= end; i--) {
                if(this.lods[i] == null) this.lods[i] = new LodTexture(i, this.type);
            }
        }else if (lod > this.currentLod){
            for (int i = this.currentLod, end = Math.min(lod, 4); i < end; i++) {
                LodTexture texture = this.lods[i];
                this.lods[i] = null;
                texture.unload();
            }
        }
        this.currentLod = Mth.clamp(lod, 0, LayeredTexture.MAX_LAYERS);
    }

    /**
     * Takes a half-open range in either argument order; the LodTexture objects stay in their slots
     * with emptied maps, whereas setLod also clears the slot.
     */
    public void clearLods(int from, int to){
        for (int i = Math.min(from, to), end = Math.max(from, to); i < end; i++) {
            if(this.lods[i]!=null){
                this.lods[i].unload();
            }
        }
    }

    public void retain(DrawMode mode){
        // With reduced storage on, all five levels are trimmed; otherwise slot 4 is skipped and
        // keeps images for every mode.
        for (int i = 0, end = LayeredTexture.MAX_LAYERS - ( (MapConfigs.Client.REDUCED_TEXTURE_STORAGE.get()) ? 0 : 1); i < end; i++) {
            if(this.lods[i]!=null) this.lods[i].retain(mode);
        }
    }

    /**
     * Also drops the array itself, so this must be the last call on the instance; any later method
     * would dereference null.
     */
    public void unload(){
        for (int i = 0, length = LayeredTexture.MAX_LAYERS; i < length; i++) {
            if (this.lods[i] != null) {
                this.lods[i].unload();
                this.lods[i] = null;
            }
        }
        this.lods = null;
    }

    public void deleteArea(int x, int y, int width, int height) {
        for (int i = 0, length = LayeredTexture.MAX_LAYERS; i < length; i++) {
            if (this.lods[i] != null) {
                this.lods[i].deleteArea(x, y, width, height);
            }
        }
    }

    /**
     * Checks only the levels from 4 down to currentLod and skips empty slots; an empty list counts
     * as rendered.
     */
    public boolean isRendered(List<? extends DrawMode> modes){
        if(modes.isEmpty()) return true;
        for (int i = LayeredTexture.MAX_LAYERS-1; i >= this.currentLod; i--) {
            if(this.lods[i] == null) continue;
            if(!this.lods[i].hasAll(modes)) return false;
        }
        return true;
    }

    public StoreResult receiveTextures(int maxLod, Map<DrawMode, NativeImage[]> images, LongList toUpload){
        StoreResult result = StoreResult.UNDEFINED;
        // Levels below both maxLod and currentLod are not touched; if one level misses an image
        // while another loads, promote merges them to PARTIAL.
        for (int i = LayeredTexture.MAX_LAYERS-1, end = Math.max(maxLod, this.currentLod); i >= end; i--) {
            if(this.lods[i] == null) continue;
            result = result.promote(this.lods[i].receiveTextures(images, toUpload));
        }
        return result;
    }

    public static class LodTexture {

        /**
         * Insertion-ordered map keyed by DrawMode; each image here is counted by NativeAllocator
         * and is freed through unload(NativeImage).
         */
        Map<DrawMode, NativeImage> images = new Object2ObjectLinkedOpenHashMap<>();
        NativeAllocator.NativeImageType type;
        int lod;

        public LodTexture(int lod, NativeAllocator.NativeImageType type){
            this.lod = lod;
            this.type = type;
        }

        /**
         * Frees and removes every entry whose key differs from mode, leaving at most one image.
         */
        public void retain(DrawMode mode){
            Iterator<Map.Entry<DrawMode, NativeImage>> iter = this.images.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<DrawMode, NativeImage> entry = iter.next();
                if(Objects.equal(entry.getKey(), mode)) continue;
                unload(entry.getValue());
                iter.remove();
            }
        }

        public void unload() {
            this.images.values().forEach(this::unload);
            this.images.clear();
        }

        public boolean has(DrawMode type) {
            return this.images.containsKey(type);
        }

        public boolean hasAll(List<? extends DrawMode> modes){
            return this.images.keySet().containsAll(modes);
        }

        public boolean hasAny() {
            return images.size() > 0;
        }

        public void upload(Layer layer, DrawMode type, int x, int y, int width, int height) {
            NativeImage image = this.images.get(type);
            if(image == null) return;
            layer.bind();
            // Coordinates arrive at level-0 scale and are shifted by lod, so at lod 2, x = 64 and
            // width = 32 become 16 and 8; the destination is also offset by the layer's own x and
            // y.
            image.upload(0, layer.x() + (x >> this.lod), layer.y() + (y >> this.lod), x >> this.lod, y >> this.lod, width >> this.lod, height >> this.lod, false, false);
            layer.onUpload();
        }

        public void deleteArea(int x, int y, int width, int height) {
            for (NativeImage image : this.images.values()) {
                NativeImageUtils.deleteArea(x >> this.lod, y >> this.lod, width >> this.lod, height >> this.lod, image);
            }
        }

        public StoreResult receiveTextures(Map<DrawMode, NativeImage[]> images, LongList toUpload){
            // An empty input map yields MISSING, which has requiresRender set, rather than the
            // neutral UNDEFINED.
            StoreResult result = images.isEmpty() ? StoreResult.MISSING : StoreResult.UNDEFINED;
            for (Map.Entry<DrawMode, NativeImage[]> entry : images.entrySet()) {
                // Each array is indexed by level, so it must hold at least lod + 1 entries.
                NativeImage input = entry.getValue()[this.lod];
                if(input == null) {
                    result = result.promote(StoreResult.MISSING);
                    continue;
                }
                result = result.promote(StoreResult.LOADED);
                // The image is created on first use as a square of 512 >> lod pixels, for example
                // 128 at lod 2.
                NativeImage existing = this.images.computeIfAbsent(entry.getKey(), mode -> NativeAllocator.createImage(512 >> this.lod, "Map Image", this.type));
                for (int i = 0, count = toUpload.size(); i < count; i++) {
                    // Each long packs a region that GreedyMesher decodes, and its level-0
                    // rectangle is scaled down to this level before copying.
                    long region = toUpload.getLong(i);
                    NativeImageUtils.copyArea(
                            GreedyMesher.decodeX(region) >> this.lod,
                            GreedyMesher.decodeY(region) >> this.lod,
                            GreedyMesher.decodeWidth(region) >> this.lod,
                            GreedyMesher.decodeHeight(region) >> this.lod, input, existing);
                }
            }
            return result;
        }

        private void unload(NativeImage image){
            if(image==null) return;
            NativeAllocator.deallocate(image, type);
        }
    }

    /***
     * Represents the results from Texture uploading
     */
    public enum StoreResult{
        LOADED(true, false),
        PARTIAL(true, true),
        MISSING(false, true),
        UNDEFINED(false, false);
        /**
         * canUpload is true for LOADED and PARTIAL, and requiresRender is true for PARTIAL and
         * MISSING.
         */
        boolean canUpload;
        boolean requiresRender;

        StoreResult(boolean canUpload, boolean requiresRender){
            this.canUpload = canUpload;
            this.requiresRender = requiresRender;
        }

        /**
         * Combines results: UNDEFINED is neutral, LOADED with MISSING gives PARTIAL, PARTIAL
         * with anything stays PARTIAL; equal values stay.
         */
        public StoreResult promote(StoreResult result){
            if(result == UNDEFINED) return this;
            if(this == UNDEFINED) return result;
            if(this == PARTIAL || result == PARTIAL) return PARTIAL;
            if(this == result) return this;
            if(this == LOADED && result == MISSING) return PARTIAL;
            if(result == LOADED && this == MISSING) return PARTIAL;
            // Not reached: every pairing is handled above.
            return UNDEFINED;
        }

        public boolean canUpload(){
            return this.canUpload;
        }

        public boolean requiresRender(){
            return this.requiresRender;
        }
    }

}
