/*
 * Serves block states and biome tints for rendering from stored MapChunk data instead of a live
 * world. Chunks are placed in a 1024-slot array by regionIndex. Each lookup reads either a chunk's
 * top accessor or the section at the Y set through setSectionY. Height, minimum build height and
 * light come from the client level.
 */
package velrifen.client.map.utils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import velrifen.common.map.data.MapChunk;
import velrifen.common.utils.misc.PosMath;

public class MapTinter implements BlockAndTintGetter {
	/**
	 * Slots with no chunk stay null, and a later chunk with the same regionIndex replaces an
	 * earlier one.
	 */
	MapChunk[] data = new MapChunk[1024];
	/**
	 * Holds MAX_VALUE until setSectionY is called, and is read only when topMode is false.
	 */
	int minY = Integer.MAX_VALUE;
	boolean topMode = false;
	
	public MapTinter(List<MapChunk> data, boolean topMode) {
		this.topMode = topMode;
		for(MapChunk chunk : data) {
			this.data[chunk.regionIndex()] = chunk;
		}
	}
	
	public void setSectionY(int y) {
		this.minY = y;
	}
	
	public MapChunk getChunk(int x, int z) {
		return data[PosMath.chunkBlockInRegion(x, z)];
	}

	
	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		return null;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		MapChunk chunk = getChunk(pos.getX(), pos.getZ());
		// A missing chunk reads as air.
		if(chunk == null) return Blocks.AIR.defaultBlockState();
		MapChunk.SectionAccessor section = this.topMode ? chunk.top() : chunk.chunkSection(this.minY);
		// The column index is z-major, as MapSection stores it: x=3, z=5 gives 5*16 + 3 = 83.
		return section.block(((pos.getZ() & 15) << 4) | (pos.getX() & 15));
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	@Override
	public int getHeight() {
		return Minecraft.getInstance().level.getHeight();
	}

	@Override
	public int getMinBuildHeight() {
		return Minecraft.getInstance().level.getMinBuildHeight();
	}

	@Override
	public float getShade(Direction side, boolean shaded) {
		// Always returns no shading, unlike LocalAccess, which asks the client level.
		return 0;
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return Minecraft.getInstance().level.getLightEngine();
	}

	@Override
	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		MapChunk chunk = getChunk(pos.getX(), pos.getZ());
		// A missing chunk gives -1 instead of a resolver color.
		if(chunk == null) return -1;
		MapChunk.SectionAccessor section = this.topMode ? chunk.top() : chunk.chunkSection(this.minY);
		int index = PosMath.biomeInChunk(pos);
		// chunk.biome receives the registry access, that index and the section's biome lookup, and
		// the value of the holder it returns goes to the resolver.
		return resolver.getColor(chunk.biome(Minecraft.getInstance().level.registryAccess(), index, section::biome).value(), pos.getX(), pos.getZ());
	}

}
