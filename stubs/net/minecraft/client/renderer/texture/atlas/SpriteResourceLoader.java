// Stand-in for Minecraft's SpriteResourceLoader: reads a sprite's PNG from a resource (metadata ignored).
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

@FunctionalInterface
public interface SpriteResourceLoader {
    SpriteContents loadSprite(ResourceLocation location, Resource resource);

    static SpriteResourceLoader create(Collection<?> metadataSections) {
        return (location, resource) -> {
            try (InputStream stream = resource.open()) {
                return new SpriteContents(location, NativeImage.read(stream));
            } catch (IOException e) {
                // Printed to standard error here, where the game writes through its logger; in
                // both, the result is null.
                System.err.println("Using missing texture, unable to load " + location + ": " + e);
                return null;
            }
        };
    }
}
