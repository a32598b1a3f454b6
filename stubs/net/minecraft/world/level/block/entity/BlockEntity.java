// Stand-in for Minecraft's BlockEntity: extra data at a block position, saved with id and position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	protected final BlockPos worldPosition;
	private BlockState blockState;
	protected Level level;
	protected boolean remove;
	private CompoundTag data = new CompoundTag();

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.worldPosition = pos.immutable();
		this.blockState = state;
	}

	public static BlockPos getPosFromTag(CompoundTag tag) {
		return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
	}

	/** Builds the block entity a saved tag names; null when the id is unknown or does not fit the block. */
	public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
		ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
		BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
		if (type == null || !type.isValid(state)) return null;
		BlockEntity entity = type.create(pos, state);
		entity.loadAdditional(tag, registries);
		return entity;
	}

	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		// Keeps every key except the id and position and writes them back in saveAdditional, so
		// unknown data survives a load and save, unlike Minecraft's base class, which reads
		// nothing.
		this.data = tag.copy();
		for (String key : new String[] {"id", "x", "y", "z"}) this.data.remove(key);
	}

	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		tag.merge(this.data);
	}

	public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		this.saveAdditional(tag, registries);
		tag.putString("id", BlockEntityType.getKey(this.type).toString());
		tag.putInt("x", this.worldPosition.getX());
		tag.putInt("y", this.worldPosition.getY());
		tag.putInt("z", this.worldPosition.getZ());
		return tag;
	}

	public BlockEntityType<?> getType() {
		return this.type;
	}

	public BlockPos getBlockPos() {
		return this.worldPosition;
	}

	public BlockState getBlockState() {
		return this.blockState;
	}

	public void setBlockState(BlockState state) {
		this.blockState = state;
	}

	public Level getLevel() {
		return this.level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean isRemoved() {
		return this.remove;
	}

	public void setRemoved() {
		this.remove = true;
	}

	public void clearRemoved() {
		this.remove = false;
	}
}
