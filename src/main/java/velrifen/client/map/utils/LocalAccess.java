/*
 * Adapts one ChunkAccess to BlockAndTintGetter. Block entities, height and minimum build height
 * come from the chunk, shade and light come from the client's current level, and tints come from
 * the chunk's biome data.
 */
package velrifen.client.map.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public class LocalAccess implements BlockAndTintGetter {
	ChunkAccess chunk;
	public LocalAccess(ChunkAccess chunk) {
		this.chunk = chunk;
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		return chunk.getBlockEntity(pos);
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return null;
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	@Override
	public int getHeight() {
		return chunk.getHeight();
	}

	@Override
	public int getMinBuildHeight() {
		return chunk.getMinBuildHeight();
	}

	@Override
	public float getShade(Direction dir, boolean shaded) {
		// Needs a loaded client level, because it reads Minecraft.getInstance().level.
		return Minecraft.getInstance().level.getShade(dir, shaded);
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return Minecraft.getInstance().level.getLightEngine();
	}
	
	@Override
	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		// Noise biomes are stored per 4-block cell, so each coordinate shifts right by 2: block
		// (17, 70, -3) reads cell (4, 17, -1).
		return resolver.getColor(chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2).value(), pos.getX(), pos.getZ());
	}
}
