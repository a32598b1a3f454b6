// Stand-in for Minecraft's ChunkGenerator: fills new chunks with structure starts, biomes and terrain.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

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

	/**
	 * The STRUCTURE_STARTS step, a plain rule: a chunk whose x and z are both multiples of 16 starts
	 * one of the structures that may start in its biome, the ((x + z) / 16)th of them in turn, made of
	 * one piece over each of the 3 x 3 chunks around it, 8 blocks high on top of the terrain.
	 */
	public void createStructures(RegistryAccess registries, ChunkAccess chunk) {
		ChunkPos pos = chunk.getPos();
		if ((pos.x & 15) != 0 || (pos.z & 15) != 0) return;
		Holder<Biome> biome = this.biomeSource.getNoiseBiome(pos.getMinBlockX() >> 2, 0, pos.getMinBlockZ() >> 2);
		List<Structure> fitting = new ArrayList<>();
		for (Structure structure : registries.registryOrThrow(Registries.STRUCTURE)) {
			if (structure.biomes().contains(biome)) fitting.add(structure);
		}
		if (fitting.isEmpty()) return;
		Structure structure = fitting.get(Math.floorMod((pos.x + pos.z) >> 4, fitting.size()));
		int y = this.getMinY() + this.getGenDepth();
		List<StructurePiece> pieces = new ArrayList<>();
		for (int x = pos.x - 1; x <= pos.x + 1; x++) {
			for (int z = pos.z - 1; z <= pos.z + 1; z++) {
				CompoundTag piece = new CompoundTag();
				piece.put("BB", new IntArrayTag(new int[] {x << 4, y, z << 4, (x << 4) + 15, y + 7, (z << 4) + 15}));
				pieces.add(new StructurePiece(piece));
			}
		}
		chunk.setAllStarts(Map.of(structure, new StructureStart(structure, pos, 0, pieces)));
	}

	/** The NOISE step: the terrain blocks. */
	public abstract void fillFromNoise(ChunkAccess chunk);

	public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level);

	public abstract int getSeaLevel();

	public abstract int getMinY();

	public abstract int getGenDepth();
}
