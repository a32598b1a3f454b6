// Stand-in for Minecraft's ChunkGenerator: fills new chunks with biomes and terrain.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkGenerator {
	protected final BiomeSource biomeSource;

	protected ChunkGenerator(BiomeSource biomeSource) {
		this.biomeSource = biomeSource;
	}

	public BiomeSource getBiomeSource() {
		return this.biomeSource;
	}

	/** The BIOMES step: every section gets the biomes of its quarts. */
	public void createBiomes(Registry<Biome> registry, ChunkAccess chunk) {
		int minQuartX = chunk.getPos().getMinBlockX() >> 2;
		int minQuartZ = chunk.getPos().getMinBlockZ() >> 2;
		LevelChunkSection[] sections = chunk.getSections();
		for (int i = 0; i < sections.length; i++) {
			int minQuartY = chunk.getSectionYFromSectionIndex(i) << 2;
			Holder<Biome> first = this.biomeSource.getNoiseBiome(minQuartX, minQuartY, minQuartZ);
			PalettedContainer<Holder<Biome>> biomes = new PalettedContainer<>(registry.asHolderIdMap(), first, PalettedContainer.Strategy.SECTION_BIOMES);
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					for (int z = 0; z < 4; z++) {
						biomes.set(x, y, z, this.biomeSource.getNoiseBiome(minQuartX + x, minQuartY + y, minQuartZ + z));
					}
				}
			}
			sections[i].setBiomes(biomes);
		}
	}

	/** The structure sets of the lookup whose structures may start in a biome this generator makes. */
	public ChunkGeneratorStructureState createState(net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> lookup, net.minecraft.world.level.levelgen.RandomState randomState, long seed) {
		java.util.Set<Holder<Biome>> biomes = this.biomeSource.possibleBiomes();
		java.util.List<Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> sets = lookup.listElements().filter(set -> set.value().structures().stream().anyMatch(entry -> biomes.stream().anyMatch(entry.structure().value().biomes()::contains))).map(set -> (Holder<net.minecraft.world.level.levelgen.structure.StructureSet>) set).toList();
		return new ChunkGeneratorStructureState(randomState, seed, sets);
	}

	/** The NOISE step: the terrain blocks. */
	public abstract void fillFromNoise(ChunkAccess chunk);

	public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level);

	public abstract int getSeaLevel();

	public abstract int getMinY();

	public abstract int getGenDepth();
}
