/*
 * Contract for turning one mapped block into a color from its state, chunk section data, biome
 * index, world position and a caller-supplied texture color function, with a helper that resolves
 * biome ids.
 */
package velrifen.client.map.utils.providers;

import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import velrifen.common.map.data.MapChunk;

public interface IColorProvider {
    int calculateColor(BlockState sate, MapChunk.SectionAccessor accessor, int blockIndex, int biomeIndex, BlockAndTintGetter getter, BlockPos actualPos, ToIntFunction<BlockState> textureColor);

    /**
     * Resolves the id through the registries of the client's current server connection;
     * registryOrThrow throws if the biome registry is missing.
     */
    static Biome getBiome(ResourceLocation location) {
        RegistryAccess access = Minecraft.getInstance().getConnection().registryAccess();
        return access.registryOrThrow(Registries.BIOME).get(location);
    }

}
