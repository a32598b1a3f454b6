/*
 * Computes vanilla-style map colors. getMultiplier picks a tint from the block's kind and its
 * biome, calculateColor converts the tint with MinimapUtils.ToOpenGLColor, and shouldMix decides
 * whether the tint is then multiplied with the texture color.
 */
package velrifen.client.map.utils.providers;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import velrifen.common.map.data.MapChunk;
import velrifen.common.utils.misc.MinimapUtils;

public class VanillaColorProvider implements IColorProvider {

    public static final IColorProvider INSTANCE = new VanillaColorProvider();

    @Override
    public int calculateColor(BlockState sate, MapChunk.SectionAccessor accessor, int blockIndex, int biomeIndex, BlockAndTintGetter getter, BlockPos actualPos, ToIntFunction<BlockState> textureColor) {
        int color = MinimapUtils.ToOpenGLColor(getMultiplier(sate, accessor, blockIndex, biomeIndex, getter, actualPos, textureColor));
        // shouldMix returns true for every input, so on this path the texture color is always
        // combined with the tint.
        return shouldMix(sate, accessor, blockIndex, biomeIndex) ? MinimapUtils.mulColors(textureColor.applyAsInt(sate), color) : color;
    }

    private boolean shouldMix(BlockState sate, MapChunk.SectionAccessor accessor, int blockIndex, int biomeIndex) {
        return true;
    }

    private int getMultiplier(BlockState sate, MapChunk.SectionAccessor accessor, int blockIndex, int biomeIndex, BlockAndTintGetter getter, BlockPos actualPos, ToIntFunction<BlockState> textureColor) {
        // Checked first, so any block whose fluid state is water, such as waterlogged leaves,
        // takes the biome water color instead of foliage.
        if (sate.getFluidState().getType() == Fluids.WATER) {
            return IColorProvider.getBiome(accessor.biome(biomeIndex)).getWaterColor();
        }
        if (sate.getBlock() instanceof LeavesBlock || sate.getBlock() instanceof VineBlock) {
            return IColorProvider.getBiome(accessor.biome(biomeIndex)).getFoliageColor();
        }
        if (sate.getBlock() instanceof GrassBlock) {
            // Grass is tinted per column from the X and Z coordinates only; the Y coordinate is
            // not passed.
            return IColorProvider.getBiome(accessor.biome(biomeIndex)).getGrassColor(actualPos.getX(), actualPos.getZ());
        }
        // Every other block falls back to MinimapUtils.getBlockColorSafe at its actual position.
        return MinimapUtils.getBlockColorSafe(getter, actualPos, sate, 0);
    }
}
