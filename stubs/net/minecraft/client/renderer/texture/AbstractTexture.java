// Stand-in for Minecraft's AbstractTexture: a texture object with a lazily assigned id (no GPU memory).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            id = TextureUtil.generateTextureId();
        }
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    @Override
    public void close() {
    }
}
