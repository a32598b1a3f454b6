/*
 * Renders the cave layers of one map region into native images, one set of five sizes per cave
 * draw mode. For each mode, draw hands process one section height; chunks in the toDraw bits are
 * painted column by column, and air sections reuse the already rendered layer below. Sets that
 * received no pixels are freed. The regions of the drawn chunks are then greedily merged into
 * rectangles, stored with the images in ClientMapManger and returned as a MapUpload. If no mode
 * drew anything, null is returned.
 */
package velrifen.client.map.chunk;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.MapTinter;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.client.map.utils.greedy.GridStorage;
import velrifen.client.utils.BlockMappedColors;
import velrifen.client.utils.NativeImageUtils;
import velrifen.common.map.data.MapChunk;
import velrifen.common.utils.misc.MinimapUtils;
import velrifen.common.utils.misc.PosMath;

public class CaveRenderer {

    public static MapUpload draw(MapRegion region, List<MapChunk> chunks, long newestChunk, BitSet toDraw, ResourceKey<Level> dimension, DimensionType type, MapTinter tinter) {
        Map<DrawMode, NativeImage[]> images = new Object2ObjectLinkedOpenHashMap<>();
        GridStorage storage = new GridStorage(0L);
        // Shifting minY by 4 turns the world's lowest block into a section index, for example -64
        // becomes -4.
        process(chunks, type.minY() >> 4, DrawMode.caves(type), images, toDraw,storage, tinter, Minecraft.getInstance().getConnection().registryAccess());
        if (images.size() > 0) {
            LongList list = new LongArrayList();
            // The mesher's third and fourth values are turned into extents by subtracting the
            // start, so each encoded rectangle holds a position and a size.
            GreedyMesher.meshChunks(storage, (x, y, w, h) -> list.add(GreedyMesher.encode(x, y, w - x, h - y)));
            ClientMapManger.INSTANCE.storeChunkImage(dimension, region.regionPos(), newestChunk, images, list);
            return new MapUpload(region, images, list);
        }
        return null;
    }

    private static void process(List<MapChunk> chunk, int minY, List<DrawMode.CaveDrawMode> types, Map<DrawMode, NativeImage[]> resultImages, BitSet toDraw, GridStorage toUpload, MapTinter tinter, RegistryAccess access) {
        for (int t = 0, m = types.size(); t < m; t++) {
            DrawMode.CaveDrawMode mode = types.get(t);
            // The tinter follows the layer being drawn so that block colours sample the right
            // height.
            tinter.setSectionY(mode.yLevel());
            // Converts the absolute section Y into the chunk's section index: section 2 with a
            // minimum of -4 gives 6.
            int yLevel = mode.yLevel() - minY;
            NativeImage[] images = createImages();
            ChunkRenderer renderer = new ChunkRenderer(images);
            boolean drawn = false;
            for (MapChunk c : chunk) {
                if (!toDraw.get(c.regionIndex())) {
                    continue;
                }
                // Each chunk that is drawn is marked for upload for every mode.
                toUpload.set(c.regionIndex());
                if (c.isAirSection(yLevel)) {
                    // Works only if the mode below was handled earlier in this loop, since it
                    // reads from resultImages. The order of the mode list therefore decides
                    // whether air sections show anything.
                    if (copyBelow(mode, images, resultImages, c)) {
                        drawn = true;
                    }
                    continue;
                }
                process(mode, c, yLevel, tinter, access, renderer);
                drawn = true;
            }
            if (drawn) {
                resultImages.put(mode, images);
            } else {
                // Images with nothing drawn go back to the allocator instead of into the result.
                for (int j = 0, s = images.length; j < s; j++) {
                    NativeAllocator.deallocate(images[j], NativeAllocator.NativeImageType.RENDER);
                }
            }
        }
    }


    private static boolean copyBelow(DrawMode.CaveDrawMode current, NativeImage[] images, Map<DrawMode, NativeImage[]> imageMap, MapChunk chunk) {
        NativeImage[] below = imageMap.get(current.below());
        if (below == null) {
            return false;
        }
        // Five levels of 16, 8, 4, 2 and 1 pixels per chunk. The chunk's position within a
        // 32-chunk region scales the offset: x = 37 gives 5, so 80 at level 0 and 20 at level 2.
        for (int i = 0; i < 5; i++) {
            int width = 16 >> i;
            int xOffset = (chunk.x() & 0x1f) * width;
            int zOffset = (chunk.z() & 0x1f) * width;
            NativeImageUtils.copyArea(xOffset, zOffset, width, width, below[i], images[i]);
        }
        return true;
    }


    private static void process(DrawMode.CaveDrawMode type, MapChunk chunk, int yLevel, BlockAndTintGetter tinter, RegistryAccess access, ChunkRenderer renderer) {
        renderer.setChunk(chunk, type.config());
        MapChunk.SectionAccessor accessor = chunk.section(yLevel);
        // Biome colours are uniform per 4x4 cell, so each packed value fills 16 columns starting
        // at its cell corner.
        if (type.isBiome()) {
            // Packed value: X half holds the color, Z half the biome cell index
            accessor.iterateBiome(access, packed -> {
                int color = ChunkPos.getX(packed);
                int pos = ChunkPos.getZ(packed);
                int finalX = PosMath.biomeX(pos);
                int finalZ = PosMath.biomeZ(pos);
                for (int bX = 0; bX < 4; bX++) {
                    for (int bZ = 0; bZ < 4; bZ++) {
                        // Column index in a 16x16 layout, for example x = 5, z = 3 gives 53.
                        int index = ((finalZ + bZ) << 4) | (finalX + bX);
                        renderer.setColor(finalX + bX, finalZ + bZ, accessor.height(index), color);
                    }
                }
            });
        } else {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int index = (z << 4) | x;
                    if (accessor.isBlack(index)) {
                        // The column colour depends only on whether the block is air: air gets
                        // 0xFFFFFF and anything else opaque black.
                        renderer.setColor(x, z, accessor.height(index), accessor.block(index).isAir() ? 0xFFFFFF : 0xFF000000);
                        continue;
                    }
                    renderer.setHeightState(index, accessor.heightState(index));
                    if(type.isBlock()) {
                        // Index of the 4x4 biome cell: x = 9, z = 6 gives (1<<2)|2 = 6.
                        int biomeIndex = ((z >> 2) << 2) | (x >> 2);
                        int color = BlockMappedColors.INSTANCE.calculateColor(accessor, index, biomeIndex, tinter, toPos(x + (chunk.x() << 4), accessor.height(index), z + (chunk.z() << 4)));
                        // Light below 3.5 is raised to 3.5, so the factor passed to darker never
                        // drops below 3.5/15 ≈ 0.23.
                        renderer.setColor(x, z, accessor.height(index), MinimapUtils.darker(color, Math.max(accessor.light(index), 3.5f) / 15));
                    } else if(type.isMap()) {
                        renderer.setColor(x, z, accessor.height(index), MinimapUtils.darker(accessor.blockColor(index), Math.max(accessor.light(index), 3.5f) / 15));
                    }
                }
            }
        }
        // Called once after every column of the chunk has been set.
        renderer.processScale();
    }

    private static BlockPos toPos(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    /**
     * One image per level, sized 512, 256, 128, 64 and 32, which matches 32 chunks at 16 down to 1
     * pixel each.
     */
    private static NativeImage[] createImages() {
        NativeImage[] image = new NativeImage[5];
        for (int i = 0; i < 5; i++) {
            image[i] = NativeAllocator.createImage(512 >> i, "Cave Renderer", NativeAllocator.NativeImageType.RENDER);
        }
        return image;
    }
}
