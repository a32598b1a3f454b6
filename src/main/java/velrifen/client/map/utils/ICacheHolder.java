/*
 * Declares the membership queries a map cache answers: whether it holds a given entity type,
 * structure, block tag, biome, 3D biome or block entity type. GridStorage.of filters chunk caches
 * through these queries.
 */
package velrifen.client.map.utils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public interface ICacheHolder {
    boolean hasEntityType(EntityType<?> type);
    boolean hasStructure(ResourceLocation location);
    boolean hasTag(TagKey<Block> tag);

    boolean hasBiome(ResourceLocation location);

    boolean has3DBiome(ResourceLocation location);

    boolean hasBlockEntity(BlockEntityType<?> blockEntityType);
}
