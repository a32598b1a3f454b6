// Stand-in for Minecraft's BlockEntityType: a block entity kind, its factory and the blocks that carry it.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
	public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace", FurnaceBlockEntity::new, () -> Set.of(Blocks.FURNACE));
	private final BlockEntitySupplier<? extends T> factory;
	private final Supplier<Set<Block>> validBlocks;

	public BlockEntityType(BlockEntitySupplier<? extends T> factory, Supplier<Set<Block>> validBlocks) {
		this.factory = factory;
		this.validBlocks = validBlocks;
	}

	private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntitySupplier<? extends T> factory, Supplier<Set<Block>> blocks) {
		return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>(factory, blocks));
	}

	public static ResourceLocation getKey(BlockEntityType<?> type) {
		return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
	}

	public T create(BlockPos pos, BlockState state) {
		return this.factory.create(pos, state);
	}

	public boolean isValid(BlockState state) {
		return this.validBlocks.get().contains(state.getBlock());
	}

	/** Loads the class, which registers the types. */
	public static void bootstrap() {
	}

	@FunctionalInterface
	public interface BlockEntitySupplier<T extends BlockEntity> {
		T create(BlockPos pos, BlockState state);
	}
}
