// Stand-in for Minecraft's FlatLevelSource: flat terrain made of fixed block layers from the bottom of the world up.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
	private final List<BlockState> layers;
	private final int minY;
	private final int seaLevel;

	public FlatLevelSource(FixedBiomeSource biomes, List<Layer> layers, int minY, int seaLevel) {
		super(biomes);
		this.layers = new ArrayList<>();
		for (Layer layer : layers) {
			for (int i = 0; i < layer.height(); i++) this.layers.add(layer.state());
		}
		this.minY = minY;
		this.seaLevel = seaLevel;
	}

	/** The terrain of the three vanilla dimensions (overworld grass plains, nether with a bedrock roof, end stone). */
	public static FlatLevelSource forDimension(ResourceKey<Level> dimension, RegistryAccess registries) {
		var biomes = registries.registryOrThrow(Registries.BIOME);
		if (dimension == Level.NETHER) {
			return new FlatLevelSource(new FixedBiomeSource(biomes.getHolderOrThrow(Biomes.NETHER_WASTES)), List.of(new Layer(1, Blocks.BEDROCK.defaultBlockState()), new Layer(63, Blocks.NETHERRACK.defaultBlockState()), new Layer(63, Blocks.AIR.defaultBlockState()), new Layer(1, Blocks.BEDROCK.defaultBlockState())), 0, 32);
		}
		if (dimension == Level.END) {
			return new FlatLevelSource(new FixedBiomeSource(biomes.getHolderOrThrow(Biomes.THE_END)), List.of(new Layer(48, Blocks.AIR.defaultBlockState()), new Layer(16, Blocks.END_STONE.defaultBlockState())), 0, 0);
		}
		return new FlatLevelSource(new FixedBiomeSource(biomes.getHolderOrThrow(Biomes.PLAINS)), List.of(new Layer(1, Blocks.BEDROCK.defaultBlockState()), new Layer(123, Blocks.STONE.defaultBlockState()), new Layer(3, Blocks.DIRT.defaultBlockState()), new Layer(1, Blocks.GRASS_BLOCK.defaultBlockState())), -64, 63);
	}

	@Override
	public void fillFromNoise(ChunkAccess chunk) {
		// Only blocks are set, whereas Minecraft's FlatLevelSource also updates the chunk's
		// ocean-floor and world-surface worldgen heightmaps while filling.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int baseX = chunk.getPos().getMinBlockX();
		int baseZ = chunk.getPos().getMinBlockZ();
		for (int i = 0; i < this.layers.size(); i++) {
			BlockState state = this.layers.get(i);
			if (state.isAir()) continue;
			int y = this.minY + i;
			for (int x = 0; x < 16; x++) {
				for (int z = 0; z < 16; z++) {
					chunk.setBlockState(pos.set(baseX + x, y, baseZ + z), state, false);
				}
			}
		}
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level) {
		// Heights count from this generator's minY, whereas Minecraft's FlatLevelSource counts
		// from the level's minimum build height; the overworld's grass at index 127 gives -64 +
		// 127 + 1 = 64.
		for (int i = this.layers.size() - 1; i >= 0; i--) {
			if (type.isOpaque().test(this.layers.get(i))) return this.minY + i + 1;
		}
		return level.getMinBuildHeight();
	}

	@Override
	public int getSeaLevel() {
		return this.seaLevel;
	}

	@Override
	public int getMinY() {
		return this.minY;
	}

	@Override
	public int getGenDepth() {
		return this.layers.size();
	}

	public record Layer(int height, BlockState state) {
	}
}
