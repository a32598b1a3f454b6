// Stand-in for Minecraft's BlockBehaviour: block properties and the per-state data (map colour, flags).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.tags.TagKey;

public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	public static class Properties {
		MapColor mapColor = MapColor.NONE;
		boolean air;
		boolean hasCollision = true;
		boolean randomTicks;
		boolean liquid;
		int lightEmission;

		public static Properties of() {
			return new Properties();
		}

		public Properties mapColor(MapColor color) {
			this.mapColor = color;
			return this;
		}

		public Properties air() {
			this.air = true;
			this.hasCollision = false;
			return this;
		}

		public Properties randomTicks() {
			this.randomTicks = true;
			return this;
		}

		public Properties liquid() {
			this.liquid = true;
			this.hasCollision = false;
			return this;
		}

		public Properties lightLevel(int emission) {
			this.lightEmission = emission;
			return this;
		}
	}

	public abstract static class BlockStateBase {
		private final Block owner;
		private final MapColor mapColor;
		private final boolean isAir;
		private final int lightEmission;

		protected BlockStateBase(Block owner) {
			this.owner = owner;
			this.mapColor = owner.properties().mapColor;
			this.isAir = owner.properties().air;
			this.lightEmission = owner.properties().lightEmission;
		}

		protected abstract BlockState asState();

		public Block getBlock() {
			return this.owner;
		}

		public boolean is(Block block) {
			return this.owner == block;
		}

		public boolean is(TagKey<Block> tag) {
			return this.owner.builtInRegistryHolder().is(tag);
		}

		public boolean isAir() {
			return this.isAir;
		}

		public MapColor getMapColor(BlockGetter level, BlockPos pos) {
			return this.mapColor;
		}

		public boolean blocksMotion() {
			// Collision alone decides here, while Minecraft also requires a solid shape and
			// excludes a few blocks such as cobwebs.
			return this.owner.properties().hasCollision;
		}

		public boolean liquid() {
			return this.owner.properties().liquid;
		}

		public boolean isRandomlyTicking() {
			return this.owner.properties().randomTicks;
		}

		public int getLightEmission() {
			return this.lightEmission;
		}

		public int getLightEmission(BlockGetter level, BlockPos pos) {
			return this.lightEmission;
		}

		/** How much light a block stops: 15 for solid blocks, 1 for liquids, 0 otherwise. */
		public int getLightBlock(BlockGetter level, BlockPos pos) {
			return this.owner.properties().hasCollision ? 15 : this.owner.properties().liquid ? 1 : 0;
		}

		public FluidState getFluidState() {
			// Every liquid block gives a water source state here, while Minecraft reads the level
			// from the block's state.
			return this.owner.properties().liquid ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
		}

		public RenderShape getRenderShape() {
			// Liquids get MODEL here, while Minecraft's liquid blocks are INVISIBLE.
			return this.isAir ? RenderShape.INVISIBLE : RenderShape.MODEL;
		}

		public boolean hasBlockEntity() {
			return this.owner.getBlockEntityType() != null;
		}

		/** The block entity's tick hook, null for blocks whose entity does not tick. */
		public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
			return this.owner.getTicker(level, this.asState(), type);
		}
	}
}
