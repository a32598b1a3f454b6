/*
 * Hands out texture cells for up to five detail levels of a map region. Level i uses cells of
 * 512>>i pixels in atlases of 8<<i cells per side, so every atlas is 4096 pixels square. Each
 * LayerCache fills its existing atlases first and adds a new one only when all are full.
 * allocateUntil and releaseUntil add and remove levels on a LayeredTexture to follow a target
 * level of detail.
 */
package velrifen.client.map.texture;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LayerAllocator {
    LayerCache[] cache = {new LayerCache(0, 8), new LayerCache(1, 16), new LayerCache(2, 32), new LayerCache(3, 64), new LayerCache(4, 128)};

    /**
     * Allocates levels from the highest level down to lod on the layered texture, skips already allocated levels
     */
    public void allocateUntil(ResourceKey<Level> dimension, long position, LayeredTexture texture,int lod) {
        // With lod 2 this allocates levels 4, 3 and 2 in that order; a negative lod is treated as
        // 0.
        for(int i = cache.length-1; i>=Math.max(lod, 0); i--) {
            if(texture.has(i)) continue;
            texture.pushLayer(i, cache[i].allocate(dimension, position));
        }
    }

    /**
     * Frees levels below lod on the layered texture, skips non-allocated levels
     */
    public void releaseUntil(long position, LayeredTexture texture, int lod) {
        // With lod 2 this frees levels 0 and 1; lod is capped at 4, so level 4 is never freed
        // here.
        for(int i = 0, l = Math.min(lod, cache.length-1); i<l; i++) {
            if(!texture.has(i)) continue;
            Layer layer = texture.removeLayer(i);
            if(layer==null) continue;
            layer.release();
        }
    }

    public void releaseAll(LayeredTexture texture) {
        for(int i = 0, l = cache.length; i<l; i++) {
            if(!texture.has(i)) continue;
            Layer layer = texture.removeLayer(i);
            if(layer==null) continue;
            layer.release();
        }
    }

    public void free() {
        // Releases the GPU texture of every atlas and forgets the atlases, so later allocations
        // build new ones.
        for(int i = 0, l = cache.length; i<l; i++) cache[i].delete();
    }

    public int[] allocations() {
        int[] data = new int[cache.length];
        for(int i = 0; i<cache.length; i++) data[i] = cache[i].allocated();
        return data;
    }

    public static class LayerCache{
        List<AllocatorTexture> textures = new ObjectArrayList<>();
        final int size;
        final int slots;

        public LayerCache(int layer, int slots) {
            // Layer 0 gives 512-pixel cells and layer 4 gives 32-pixel cells.
            this.size = 512>>layer;
            this.slots = slots;
        }

        public int allocated() {
            int alloc = 0;
            for(int i = 0, l = textures.size(); i<l; i++) alloc+=textures.get(i).allocated();
            return alloc;
        }

        public Layer allocate(ResourceKey<Level> dimension, long position) {
            // The first atlas with a free cell is used, so earlier atlases fill before later ones.
            for(AllocatorTexture texture:textures)
                if(texture.hasRoom()) {
                    int slot = texture.allocate(dimension, position);
                    return new Layer(texture, dimension, position, slot);
                }
            AllocatorTexture texture = new AllocatorTexture(size, slots);
            textures.add(texture);
            int slot = texture.allocate(dimension, position);
            return new Layer(texture, dimension, position, slot);
        }

        public void delete() {
            textures.forEach(AllocatorTexture::remove);
            textures.clear();
        }
    }
}
