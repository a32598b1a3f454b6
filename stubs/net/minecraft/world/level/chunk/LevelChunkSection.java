// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states and 4x4x4 biomes with their counts.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
	private short nonEmptyBlockCount;
	private short tickingBlockCount;
	private short tickingFluidCount;
	private final PalettedContainer<BlockState> states;
	private PalettedContainerRO<Holder<Biome>> biomes;

	public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
		this.states = states;
		this.biomes = biomes;
		this.recalcBlockCounts();
	}

	public BlockState getBlockState(int x, int y, int z) {
		return this.states.get(x, y, z);
	}

	public FluidState getFluidState(int x, int y, int z) {
		return this.states.get(x, y, z).getFluidState();
	}

	public BlockState setBlockState(int x, int y, int z, BlockState state) {
		return this.setBlockState(x, y, z, state, true);
	}

	/**
	 * useLocks is ignored and the whole method synchronizes on the section, while Minecraft picks
	 * a locked or unchecked container write by that flag.
	 */
	public synchronized BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
		BlockState old = this.states.getAndSet(x, y, z, state);
		if (!old.isAir()) {
			this.nonEmptyBlockCount--;
			if (old.isRandomlyTicking()) this.tickingBlockCount--;
		}
		if (!old.getFluidState().isEmpty()) this.tickingFluidCount--;
		if (!state.isAir()) {
			this.nonEmptyBlockCount++;
			if (state.isRandomlyTicking()) this.tickingBlockCount++;
		}
		if (!state.getFluidState().isEmpty()) this.tickingFluidCount++;
		return old;
	}

	public boolean hasOnlyAir() {
		return this.nonEmptyBlockCount == 0;
	}

	public boolean isRandomlyTicking() {
		return this.isRandomlyTickingBlocks() || this.isRandomlyTickingFluids();
	}

	public boolean isRandomlyTickingBlocks() {
		return this.tickingBlockCount > 0;
	}

	public boolean isRandomlyTickingFluids() {
		return this.tickingFluidCount > 0;
	}

	public void recalcBlockCounts() {
		short[] counts = new short[3];
		this.states.count((state, count) -> {
			if (!state.isAir()) {
				counts[0] += count;
				if (state.isRandomlyTicking()) counts[1] += count;
			}
			if (!state.getFluidState().isEmpty()) counts[2] += count;
		});
		this.nonEmptyBlockCount = counts[0];
		this.tickingBlockCount = counts[1];
		this.tickingFluidCount = counts[2];
	}

	public PalettedContainer<BlockState> getStates() {
		return this.states;
	}

	public PalettedContainerRO<Holder<Biome>> getBiomes() {
		return this.biomes;
	}

	public Holder<Biome> getNoiseBiome(int x, int y, int z) {
		return this.biomes.get(x, y, z);
	}

	public void setBiomes(PalettedContainerRO<Holder<Biome>> biomes) {
		this.biomes = biomes;
	}

	public boolean maybeHas(Predicate<BlockState> predicate) {
		return this.states.maybeHas(predicate);
	}

	public static LevelChunkSection empty(net.minecraft.core.Registry<Biome> biomes, Holder<Biome> biome) {
		return new LevelChunkSection(new PalettedContainer<>(net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES), new PalettedContainer<>(biomes.asHolderIdMap(), biome, PalettedContainer.Strategy.SECTION_BIOMES));
	}
}
