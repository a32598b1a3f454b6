// Stand-in for Minecraft's SpriteLoader: stitches sprites into one atlas by shelf packing (no mipmaps).
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;

public class SpriteLoader {
    /** No sprite metadata (animations) is read by this stand-in. */
    public static final Set<Object> DEFAULT_METADATA_SECTIONS = Set.of();

    private final ResourceLocation location;

    public SpriteLoader(ResourceLocation location) {
        this.location = location;
    }

    public static SpriteLoader create(TextureAtlas atlas) {
        return new SpriteLoader(atlas.location());
    }

    public Preparations stitch(List<SpriteContents> contents, int mipLevel, Executor executor) {
        List<SpriteContents> sorted = new ArrayList<>(contents);
        // Sprites are laid in rows, tallest first and then widest first, in place of the game's
        // Stitcher; the executor is never used and mipLevel is only passed on.
        sorted.sort(Comparator.comparingInt(SpriteContents::height).thenComparingInt(SpriteContents::width).reversed());
        long area = 0;
        int widest = 1;
        for (SpriteContents sprite : sorted) {
            area += (long) sprite.width() * sprite.height();
            widest = Math.max(widest, sprite.width());
        }
        // For example, three 16x16 sprites give area 768 and root 28, so the atlas is 32 wide; two
        // fit in a row, the third opens a row at y 16, and the height is 32.
        int width = powerOfTwo(Math.max(widest, (int) Math.ceil(Math.sqrt(area))));
        int[][] places = new int[sorted.size()][];
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < sorted.size(); i++) {
            SpriteContents sprite = sorted.get(i);
            if (x + sprite.width() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            places[i] = new int[] {x, y};
            x += sprite.width();
            rowHeight = Math.max(rowHeight, sprite.height());
        }
        int height = powerOfTwo(y + rowHeight);
        Map<ResourceLocation, TextureAtlasSprite> regions = new HashMap<>();
        for (int i = 0; i < sorted.size(); i++) {
            SpriteContents sprite = sorted.get(i);
            regions.put(sprite.name(), new TextureAtlasSprite(location, sprite, width, height, places[i][0], places[i][1]));
        }
        TextureAtlasSprite missing = regions.get(MissingTextureAtlasSprite.getLocation());
        return new Preparations(width, height, mipLevel, missing, regions, CompletableFuture.completedFuture(null));
    }

    private static int powerOfTwo(int size) {
        return size <= 1 ? 1 : Integer.highestOneBit(size - 1) << 1;
    }

    public record Preparations(int width, int height, int mipLevel, TextureAtlasSprite missing, Map<ResourceLocation, TextureAtlasSprite> regions, CompletableFuture<Void> readyForUpload) {
        public CompletableFuture<Preparations> waitForUpload() {
            return readyForUpload.thenApply(ignored -> this);
        }
    }
}
