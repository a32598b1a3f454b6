/*
 * Converts entity types, block entity types and blocks to int ids and back. It also writes and
 * reads structure locations and block and biome palettes on a FriendlyByteBuf, pairing each save
 * method with a read or load counterpart.
 */
package velrifen.common.map.base;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IRegistryProvider {

    int getId(EntityType<?> type);

    int getId(BlockEntityType<?> type);

    int getId(Block block);

    void saveStructure(ResourceLocation resLoc, FriendlyByteBuf buffer);

    /**
     * The parameter accepts any IDataPalette shape, whether single-value, indexed or raw.
     */
    void saveBlocks(IDataPalette<BlockState> source, FriendlyByteBuf buffer);

    void saveBiomes(IDataPalette<ResourceLocation> source, FriendlyByteBuf buffer);

    EntityType<?> getType(int id);

    BlockEntityType<?> getEntity(int id);

    Block getBlock(int id);

    ResourceLocation readStucture(FriendlyByteBuf buffer);

    IDataPalette<BlockState> loadBlocks(FriendlyByteBuf buffer);

    IDataPalette<ResourceLocation> loadBiomes(FriendlyByteBuf buffer);

}
