/*
 * Builds one horizontal slice of a chunk for the map and moves it over the network. For each of
 * the 16x16 columns it stores the visible block state, a light level, a height and a height state,
 * plus a 4x4 biome grid, all packed into palettes. ofRoof builds the topmost slice from surface
 * heightmaps, or from the lowest open blocks under a ceiling, and tags it with Integer.MAX_VALUE.
 * ofSection builds one slice per 16-block chunk section. serialize and ofNetwork must keep the
 * same field order, and block or biome palettes can be swapped for ReferencePalette pointers to
 * another section, which resolveReferences later links through lookups by section Y.
 */
package velrifen.common.map.data;

import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import velrifen.common.map.base.IBitPalette;
import velrifen.common.map.base.IDataPalette;
import velrifen.common.map.base.IRegistryProvider;
import velrifen.common.map.base.ReferencePalette;
import velrifen.common.utils.misc.MinimapUtils;

public class MapSection {

	/**
	 * Section Y coordinate, or Integer.MAX_VALUE for the roof slice, which is the value isRoof
	 * tests for.
	 */
	final int ySection;
	/**
	 * Not final because areBlockReferenceable and areBiomeReferenceable replace these palettes
	 * with ReferencePalette instances.
	 */
	IDataPalette<BlockState> blocks;
	IDataPalette<ResourceLocation> biomes;

	final IBitPalette lights;
	final IBitPalette heights;
	final IBitPalette heightStates;

	/**
	 * True only when the placeholder constructor is used; serialize then writes nothing after the
	 * Y and the flag.
	 */
	final boolean airOnly;

	/**
	 * All-air placeholder made of single-value palettes (air, plains, zeros); ofNetwork recreates
	 * it from just the Y and the air flag.
	 */
	private MapSection(int ySection) {
		this.ySection = ySection;
		this.blocks = new IDataPalette.SingleDataPalette<>(Blocks.AIR.defaultBlockState());
		this.biomes = new IDataPalette.SingleDataPalette<>(Biomes.PLAINS.location());
		this.lights = new IBitPalette.SingleBitPalette(0);
		this.heights = new IBitPalette.SingleBitPalette(0);
		this.heightStates = new IBitPalette.SingleBitPalette(0);
		this.airOnly = true;
	}

	public MapSection(int ySection, IDataPalette<BlockState> blocks, IDataPalette<ResourceLocation> biomes, IBitPalette lights, IBitPalette heights, IBitPalette heightStates) {
		this.ySection = ySection;
		this.blocks = blocks;
		this.biomes = biomes;

		this.lights = lights;
		this.heights = heights;
		this.heightStates = heightStates;

		this.airOnly = false;
	}

	public boolean isRoof() {
		return this.ySection == Integer.MAX_VALUE;
	}

	public boolean isOnlyAir() {
		return this.airOnly;
	}

	public IDataPalette<BlockState> blocks(){
		return this.blocks;
	}

	public IDataPalette<ResourceLocation> biomes(){
		return this.biomes;
	}

	public IBitPalette lights(){
		return this.lights;
	}

	public IBitPalette heights(){
		return this.heights;
	}

	public IBitPalette heightStates(){
		return this.heightStates;
	}

	public void serialize(FriendlyByteBuf buffer, IRegistryProvider references) {
		buffer.writeInt(this.ySection);

		if (isOnlyAir()) {
			buffer.writeBoolean(true);
			return;
		}

		buffer.writeBoolean(false);

		references.saveBlocks(this.blocks, buffer);
		references.saveBiomes(this.biomes, buffer);

		this.lights.write(buffer);
		this.heights.write(buffer);
		this.heightStates.write(buffer);
	}

	/**
	 * If this palette matches the given one, it is replaced by a reference to section sectionY, so
	 * NetworkProvider.saveBlocks writes only that Y; the return value tells whether the swap
	 * happened.
	 */
	public boolean areBlockReferenceable(int sectionY, IDataPalette<BlockState> palette) {
		if (this.blocks.matches(palette)) {
			this.blocks = new ReferencePalette<>(palette, sectionY);
			return true;
		}
		return false;
	}

	public boolean areBiomeReferenceable(int sectionY, IDataPalette<ResourceLocation> palette) {
		if (this.biomes.matches(palette)) {
			this.biomes = new ReferencePalette<>(palette, sectionY);
			return true;
		}
		return false;
	}

	/**
	 * Biomes and blocks are resolved independently, and palettes that are not references are left
	 * untouched.
	 */
	public void resolveReferences(IntFunction<IDataPalette<BlockState>> blockStateGetter, IntFunction<IDataPalette<ResourceLocation>> biomeGetter) {
		if (this.biomes instanceof ReferencePalette<ResourceLocation> refPal) {
			refPal.resolve(biomeGetter);
		}

		if (this.blocks instanceof ReferencePalette<BlockState> refPal) {
			refPal.resolve(blockStateGetter);
		}
	}

	/**
	 * Reads in serialize's order: Y, air flag, then, unless the slice is air-only, blocks, biomes,
	 * lights, heights and height states.
	 */
	public static MapSection ofNetwork(FriendlyByteBuf buffer, IRegistryProvider references) {
		int sectionY = buffer.readInt();

		if (buffer.readBoolean())
			return new MapSection(sectionY);

		return new MapSection(sectionY,
				references.loadBlocks(buffer),
				references.loadBiomes(buffer),
				IBitPalette.load(buffer),
				IBitPalette.load(buffer),
				IBitPalette.load(buffer)
		);
	}

	/*
	 * Creates the topmost Map Section of a chunk. In dimensions with a ceiling the lowest open blocks are used instead of the surface heightmaps.
	 */
	public static MapSection ofRoof(int chunkX, int chunkZ, LevelChunk chunk, MinimapUtils.IHeightAccessor lightHandler, LayerLightEventListener lightProvider, Registry<Biome> biomes) {
		// Per-column arrays use index posZ*16+posX; the biome array holds one entry per 4x4 block
		// area.
		BlockState[] states = new BlockState[256];
		ResourceLocation[] biomess = new ResourceLocation[16];
		int[] heights = new int[256];

		int[] heightStates = new int[256];

		int[] lights = new int[256];

		// Under a ceiling the surface heightmap would hit the roof, so lowest open blocks are
		// searched instead.
		boolean noSurface = chunk.getLevel().dimensionType().hasCeiling();

		for (int posX = 0; posX < 16; posX++) {
			for (int posZ = 0; posZ < 16; posZ++) {
				// Example: posX 5, posZ 9 gives at 149 and biome slot ((9>>2)<<2)|(5>>2) = 8|1 =
				// 9.
				int at = posZ * 16 + posX;

				// heightAt is the first free Y above the column, so the block shown on the map
				// sits at heightAt - 1.
				int heightAt = noSurface ? MinimapUtils.findLowestBlock(chunk, chunkX + posX, chunkZ + posZ) : chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getFirstAvailable(posX, posZ);

				// Biomes are stored as a 4x4 grid, one entry per 4x4 block column
				biomess[((posZ >> 2) << 2) | (posX >> 2)] = biomes.getKey(chunk.getNoiseBiome((chunkX + posX) >> 2, heightAt >> 2, (chunkZ + posZ) >> 2).value());

				states[at] = chunk.getBlockState(new BlockPos(chunkX + posX, heightAt - 1, chunkZ + posZ));

				// OCEAN_FLOOR ignores fluids, so where water covers the floor this height lies
				// below heightAt.
				heights[at] = noSurface ? MinimapUtils.findLowestFluid(chunk, chunkX + posX, chunkZ + posZ) : chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR).getFirstAvailable(posX, posZ);

				// Light is the larger of the light-layer value at the free block above the surface
				// and the surface block's own emission.
				lights[at] = Math.max(lightProvider.getLightValue(new BlockPos(chunkX + posX, heightAt, chunkZ + posZ)), states[at].getLightEmission(chunk, new BlockPos(chunkX + posX, heightAt, chunkZ + posZ)));
				heightStates[at] = MinimapUtils.newHeightState(lightHandler, chunkX + posX, heights[at], chunkZ + posZ);
			}
		}

		// Bit widths given to the palettes: 5 for block states, lights and heights, 3 for biomes
		// and height states.
		return new MapSection(Integer.MAX_VALUE,
				IDataPalette.of(states, 5, BlockState[]::new),
				IDataPalette.of(biomess, 3, ResourceLocation[]::new),

				IBitPalette.fromNumbers(5, lights),
				IBitPalette.fromNumbers(5, heights),
				IBitPalette.fromNumbers(3, heightStates)
				);
	}

	public static MapSection ofSection(int chunkSectionY, int chunkX, int chunkZ, LevelChunk chunk, MinimapUtils.IHeightAccessor lightHandler, LayerLightEventListener lightProvider, Registry<Biome> biomes) {
		// A section becomes the air-only placeholder only if both it and the section below are
		// empty; for the lowest section the index check fails, so it is always scanned.
		if (chunk.getSection(chunk.getSectionIndexFromSectionY(chunkSectionY)).hasOnlyAir() && chunk.getSectionIndexFromSectionY(chunkSectionY - 1) >= 0 && chunk.getSection(chunk.getSectionIndexFromSectionY(chunkSectionY - 1)).hasOnlyAir())
			return new MapSection(chunkSectionY);

		// Block Y range of the section: for example, section 4 spans Y 64 to 79, and topIndex is
		// 80.
		int baseIndex = chunkSectionY << 4;
		int topIndex = baseIndex + 16;
		BlockState[] states = new BlockState[256];
		ResourceLocation[] biomess = new ResourceLocation[16];
		int[] heights = new int[256];

		int[] heightStates = new int[256];

		int[] lights = new int[256];

		for (int posX = 0; posX < 16; posX++) {
			for (int posZ = 0; posZ < 16; posZ++) {
				int at = posZ * 16 + posX;

				// Falls back to the top of the section if no open block was found inside it
				int heightAt = MinimapUtils.findLowestBlock(chunk, chunkX + posX, chunkZ + posZ, chunk.getMinBuildHeight(), baseIndex, topIndex - 1).orElse(topIndex);

				// True when the column's ocean-floor height lies below the open block found in
				// this section.
				boolean openToSky = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, posX, posZ) < heightAt;

				states[at] = chunk.getBlockState(new BlockPos(chunkX + posX, heightAt - 1, chunkZ + posZ));

				biomess[((posZ >> 2) << 2) | (posX >> 2)] = biomes.getKey(chunk.getNoiseBiome((chunkX + posX) >> 2, heightAt >> 2, (chunkZ + posZ) >> 2).value());

				heights[at] = MinimapUtils.findLowestFluid(chunk, chunkX + posX, chunkZ + posZ, chunk.getMinBuildHeight(), baseIndex, topIndex - 1).orElse(topIndex);

				// Light is 0 when no open block was found (heightAt equals topIndex), 15 when open
				// to the sky, and otherwise the larger of the light-layer value and the block's
				// emission.
				lights[at] = heightAt == topIndex ? 0 : openToSky ? 15 : Math.max(lightProvider.getLightValue(new BlockPos(chunkX + posX, heightAt, chunkZ + posZ)), states[at].getLightEmission(chunk, new BlockPos(chunkX + posX, heightAt, chunkZ + posZ)));
				heightStates[at] = MinimapUtils.newHeightState(lightHandler, chunkX + posX, heights[at], chunkZ + posZ);
			}
		}

		return new MapSection(chunkSectionY,
				IDataPalette.of(states, 5, BlockState[]::new),
				IDataPalette.of(biomess, 3, ResourceLocation[]::new),

				IBitPalette.fromNumbers(5, lights),
				IBitPalette.fromNumbers(5, heights),
				IBitPalette.fromNumbers(3, heightStates)
				);
	}

}
