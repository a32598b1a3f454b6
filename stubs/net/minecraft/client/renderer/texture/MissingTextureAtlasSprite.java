// Stand-in for Minecraft's MissingTextureAtlasSprite: the 16x16 magenta/black checker sprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");

    public static SpriteContents create() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setPixelRGBA(x, y, (y < 8 ^ x < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return new SpriteContents(MISSING_TEXTURE_LOCATION, image);
    }

    public static ResourceLocation getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }
}
