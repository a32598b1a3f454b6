// Stand-in for Minecraft's TextureManager: the registry of textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /**
     * A path that was never registered gives null here; Minecraft's TextureManager instead
     * creates, registers and returns a texture for it.
     */
    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.get(path);
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
