// Stand-in for Minecraft's LevelReader: read access to a level's chunks, biomes and heights.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
	ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

	boolean hasChunk(int x, int z);

	boolean isClientSide();

	DimensionType dimensionType();

	RegistryAccess registryAccess();

	Holder<Biome> getBiome(BlockPos pos);

	default int getHeight(Heightmap.Types type, int x, int z) {
		ChunkAccess chunk = this.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z), ChunkStatus.FULL, false);
		// Minecraft gives sea level plus one beyond 30 million blocks, but here only whether the
		// chunk is loaded decides.
		return chunk == null ? this.getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
	}

	default ChunkAccess getChunk(int x, int z) {
		return this.getChunk(x, z, ChunkStatus.FULL, true);
	}

	default ChunkAccess getChunk(BlockPos pos) {
		return this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	default boolean hasChunkAt(BlockPos pos) {
		return this.hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	default boolean isLoaded(BlockPos pos) {
		return this.hasChunkAt(pos);
	}

	default int getSeaLevel() {
		// Fixed here, while Minecraft takes it from the level's generator.
		return 63;
	}
}
