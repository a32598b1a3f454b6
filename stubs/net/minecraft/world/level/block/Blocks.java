// Stand-in for Minecraft's Blocks: the handful of blocks the stand-in terrain is made of.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
	public static final Block AIR = register("air", BlockBehaviour.Properties.of().air());
	public static final Block STONE = register("stone", BlockBehaviour.Properties.of().mapColor(MapColor.STONE));
	public static final Block GRASS_BLOCK = Registry.register(BuiltInRegistries.BLOCK, "grass_block", new GrassBlock(BlockBehaviour.Properties.of().mapColor(MapColor.GRASS).randomTicks()));
	public static final Block DIRT = register("dirt", BlockBehaviour.Properties.of().mapColor(MapColor.DIRT));
	public static final Block BEDROCK = register("bedrock", BlockBehaviour.Properties.of().mapColor(MapColor.STONE));
	/**
	 * Water has one state here, with no fluid levels.
	 */
	public static final Block WATER = register("water", BlockBehaviour.Properties.of().mapColor(MapColor.WATER).liquid());
	public static final Block SAND = register("sand", BlockBehaviour.Properties.of().mapColor(MapColor.SAND));
	public static final Block DEEPSLATE = register("deepslate", BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE));
	public static final Block NETHERRACK = register("netherrack", BlockBehaviour.Properties.of().mapColor(MapColor.NETHER));
	public static final Block END_STONE = register("end_stone", BlockBehaviour.Properties.of().mapColor(MapColor.SAND));
	/**
	 * Always emits 13 here, while Minecraft's furnace emits light only when lit.
	 */
	public static final Block FURNACE = register("furnace", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).lightLevel(13));
	public static final Block CAVE_AIR = register("cave_air", BlockBehaviour.Properties.of().air());
	public static final Block VOID_AIR = register("void_air", BlockBehaviour.Properties.of().air());

	private static Block register(String id, BlockBehaviour.Properties properties) {
		return Registry.register(BuiltInRegistries.BLOCK, id, new Block(properties));
	}

	/** Loads the class, which registers the blocks. */
	public static void bootstrap() {
	}
}
