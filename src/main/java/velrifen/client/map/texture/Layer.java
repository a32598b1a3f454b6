/*
 * Represents one tile slot inside an AllocatorTexture, tied to a dimension and a packed position.
 * It derives the slot's pixel offset and UV rectangle from the slot index and the texture's size.
 * It also tracks whether the tile's pixels have been uploaded.
 */
package velrifen.client.map.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class Layer {
    final AllocatorTexture texture;
    final ResourceKey<Level> dimension;
    final long pos;
    final int slot;
    boolean uploaded = false;

    public Layer(AllocatorTexture texture, ResourceKey<Level> dimension, long pos, int slot) {

        this.texture = texture;
        this.dimension = dimension;
        this.pos = pos;
        this.slot = slot;
    }

    public void onUpload() {
        uploaded = true;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public AllocatorTexture texture() {
        return texture;
    }

    public int x() {
        // The slot's grid column from xOff, times the tile size, gives the pixel X; e.g. column 2
        // with 256-pixel tiles is 512.
        return texture.xOff(slot) * texture.size();
    }

    public int y() {
        return texture.yOff(slot) * texture.size();
    }

    public float minU() {
        // Dividing by the full texture width turns pixels into UV: x=512, size 256, width 1024
        // gives 0.5 to 0.75.
        return (float) x() / texture.width;
    }

    public float maxU() {
        return (float) (x() + texture.size) / texture.width;
    }

    public float minV() {
        return (float) y() / texture.height;
    }

    public float maxV() {
        return (float) (y() + texture.size) / texture.height;
    }

    public int size() {
        return texture.size();
    }

    public void bind() {
        GlStateManager._bindTexture(texture.id());
    }

    public void clearTexture() {
        // Resetting uploaded makes the next draw upload the tile again.
        texture.clearTexture(this.slot);
        uploaded = false;
    }

    public void release() {
        // The slot is returned by its dimension and position key, not by slot index.
        texture.release(this.dimension, this.pos);
        uploaded = false;
    }
}
