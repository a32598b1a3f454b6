// Stand-in for Minecraft's TextureAtlas: holds the stitched sprites of one atlas; the upload keeps them in memory.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    private final ResourceLocation location;
    private Map<ResourceLocation, TextureAtlasSprite> texturesByName = Map.of();
    private TextureAtlasSprite missingSprite;
    private int width;
    private int height;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public void upload(SpriteLoader.Preparations preparations) {
        this.width = preparations.width();
        this.height = preparations.height();
        this.texturesByName = new HashMap<>(preparations.regions());
        this.missingSprite = preparations.missing();
    }

    /** Unknown names give the missing sprite, as in the game. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite == null ? missingSprite : sprite;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
