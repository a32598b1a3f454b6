package velrifen.client.preview.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

/**
 * A square texture drawn from an image kept in memory: pixels are set in the image and the image is
 * uploaded before the next draw.
 */
public class DisplayTexture {
    NativeImage image;
    int textureId = -1;
    int size;
    boolean dirty;

    public DisplayTexture(int size) {
        this.size = size;
    }

    /**
     * Turns ARGB into the ABGR order the image stores.
     */
    public static int sortColors(int argb) {
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    protected NativeImage getImage() {
        if(image == null) {
            image = new NativeImage(size, size, true);
            dirty = true;
        }
        return image;
    }

    /**
     * Sets a 16x16 area from ABGR colours indexed z * 16 + x; areas not fully inside are left out.
     */
    public void setChunk(int x, int z, int[] colors) {
        if(x < 0 || z < 0 || x + 16 > size || z + 16 > size)
            return;
        NativeImage image = getImage();
        for(int i = 0; i < 256; i++)
            image.setPixelRGBA(x + (i & 15), z + (i >> 4), colors[i]);
        dirty = true;
    }

    public void clearTexture() {
        getImage().fillRect(0, 0, size, size, 0);
        dirty = true;
    }

    public void bindTexture() {
        NativeImage image = getImage();
        if(textureId == -1) {
            textureId = TextureUtil.generateTextureId();
            TextureUtil.prepareImage(textureId, 0, size, size);
            dirty = true;
        }
        if(dirty) {
            GlStateManager._bindTexture(textureId);
            image.upload(0, 0, 0, false);
            dirty = false;
        }
        RenderSystem.setShaderTexture(0, textureId);
    }

    public void removeTexture() {
        if(textureId != -1)
            TextureUtil.releaseTextureId(textureId);
        textureId = -1;
        if(image != null)
            image.close();
        image = null;
    }
}
