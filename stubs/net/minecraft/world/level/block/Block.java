// Stand-in for Minecraft's Block: a block type with its single state and optional block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
	public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
	private final BlockState defaultState;
	private BlockEntityType<?> blockEntityType;
	private boolean blockEntityTypeKnown;

	public Block(Properties properties) {
		super(properties);
		this.defaultState = new BlockState(this);
		// Each block has a single state here, numbered in construction order.
		BLOCK_STATE_REGISTRY.add(this.defaultState);
	}

	public final BlockState defaultBlockState() {
		return this.defaultState;
	}

	public Properties properties() {
		return this.properties;
	}

	/** The block entity type that accepts this block, looked up once; null for plain blocks. */
	public BlockEntityType<?> getBlockEntityType() {
		// Any block that a registered type lists gets a block entity here, while Minecraft
		// requires the block to implement EntityBlock.
		if (!this.blockEntityTypeKnown) {
			for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
				if (type.isValid(this.defaultState)) this.blockEntityType = type;
			}
			this.blockEntityTypeKnown = true;
		}
		return this.blockEntityType;
	}

	/** Creates the block entity of blocks that have one (set by BlockEntityType), else null. */
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return this.getBlockEntityType() == null ? null : this.getBlockEntityType().create(pos, state);
	}

	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Always null, so no block entity ever ticks in this stub.
		return null;
	}

	@SuppressWarnings("deprecation")
	public Holder<Block> builtInRegistryHolder() {
		return BuiltInRegistries.BLOCK.wrapAsHolder(this);
	}

	public String getDescriptionId() {
		return Util.makeDescriptionId("block", BuiltInRegistries.BLOCK.getKey(this));
	}

	public MutableComponent getName() {
		return Component.translatable(this.getDescriptionId());
	}

	public static int getId(BlockState state) {
		return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.getId(state));
	}

	public static BlockState stateById(int id) {
		BlockState state = BLOCK_STATE_REGISTRY.byId(id);
		return state == null ? Blocks.AIR.defaultBlockState() : state;
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
	}
}
