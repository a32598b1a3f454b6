/*
 * Checks how draw modes are picked from the client config and from a dimension's height. Top-down
 * modes follow the configured types and the night switch, and cave modes come one per section,
 * compared and hashed by value.
 */
package velrifen.client.map.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.MapConfigs;

class DrawModeTest {
    @TempDir
    Path dir;

    /**
     * The modes drawn follow the config; cave modes are one per section of the dimension, compared
     * by value, since images and caches are keyed by them.
     */
    @Test
    void drawnModesFollowTheConfigAndTheDimension() {
        // Config files go to the temp folder before init, and the settings below are the state
        // every assertion reads.
        FMLPaths.loadAbsolutePaths(dir);
        MapConfigs.Client.init();
        MapConfigs.Client.DRAW_MODES.set(List.of(DrawType.BLOCK, DrawType.HEIGHT));
        MapConfigs.Client.DRAW_CAVE_MODES.set(List.of(DrawType.CaveType.MAP_BLOCK));
        MapConfigs.Client.DRAW_NIGHTS.set(false);

        assertEquals(DrawMode.MAP_NIGHT, DrawMode.ofType(DrawType.MAP_BLOCK, false));
        assertEquals(DrawMode.BIOME, DrawMode.ofType(DrawType.BIOME, false));
        assertEquals(List.of(DrawMode.BLOCK_DAY, DrawMode.HEIGHT), DrawMode.topDownModes());
        MapConfigs.Client.DRAW_NIGHTS.set(true);
        // Turning nights on puts BLOCK_NIGHT right after BLOCK_DAY, ahead of HEIGHT.
        assertEquals(List.of(DrawMode.BLOCK_DAY, DrawMode.BLOCK_NIGHT, DrawMode.HEIGHT), DrawMode.topDownModes());

        DimensionType nether = new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8D, 0, 256, 128, ResourceLocation.withDefaultNamespace("the_nether"), 0F);
        List<DrawMode.CaveDrawMode> caves = DrawMode.caves(nether);
        // The 256 of height in this dimension, over 16-block sections, gives 16 cave modes with
        // indexes 0 to 15.
        assertEquals(16, caves.size());
        assertEquals(DrawMode.mapCave(15), caves.get(15));
        assertEquals(DrawMode.mapCave(15).hashCode(), caves.get(15).hashCode());
        // Only the map cave type is configured, so a block cave mode for the same section is a
        // different value.
        assertNotEquals(DrawMode.blockCave(15), caves.get(15));
        assertEquals("cave/15/map", caves.get(15).folder());
        // 19 is the 16 cave modes plus the 3 top-down modes set above.
        assertEquals(19, DrawMode.dimensionModes(nether).size());
    }
}
