package velrifen.client.info;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Texture of one pregen task's mini map: each chunk writes its block of colours into the image,
 * which is uploaded after every change.
 */
public class MiniMapTexture {
    DynamicTexture texture;

    public MiniMapTexture(int width, int height) {
        this.texture = new DynamicTexture(width, height, true);
    }

    /**
     * Writes one chunk's square of (16 >> scale) pixels a side, row by row, with its top left
     * corner at x, z. Chunks still queued after the texture was removed are dropped.
     */
    public void addPixels(int x, int z, int[] pixels, int scale) {
        NativeImage image = this.texture.getPixels();
        if (image == null) {
            return;
        }
        int size = 16 >> scale;
        for (int i = 0; i < pixels.length; i++) {
            image.setPixelRGBA(x + i % size, z + i / size, pixels[i]);
        }
        this.texture.upload();
    }

    public void removeTexture() {
        this.texture.close();
    }
}
