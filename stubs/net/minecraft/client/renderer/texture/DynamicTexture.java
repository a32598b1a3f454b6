// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage in memory; upload draws nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        TextureUtil.prepareImage(getId(), 0, pixels.getWidth(), pixels.getHeight());
        upload();
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this(new NativeImage(width, height, useCalloc));
    }

    /**
     * Nothing is bound before the upload here, while Minecraft's DynamicTexture binds the texture
     * first.
     */
    public void upload() {
        if (pixels != null) {
            pixels.upload(0, 0, 0, 0, 0, pixels.getWidth(), pixels.getHeight(), false, false);
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
