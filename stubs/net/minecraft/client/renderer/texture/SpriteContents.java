// Stand-in for Minecraft's SpriteContents: a named sprite image (first frame only; no animation).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.originalImage = image;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }

    /**
     * Closes only the one stored image; Minecraft's SpriteContents also closes every mip level
     * image it made.
     */
    @Override
    public void close() {
        originalImage.close();
    }
}
