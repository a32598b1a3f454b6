/*
 * Predicts which structures would start in a given chunk without running real world generation,
 * and returns each one's start offset within the chunk. StructureData is built once from the
 * generator, registries and seed, then passed to createStarts for each chunk queried. createStarts
 * walks the possible structure sets and picks a weighted candidate per set, seeded by the chunk.
 * tryGenerateStructure then uses canGenerate to run the structure's own generation-point search,
 * limited to that structure's biome list.
 */
package velrifen.client.biomeView.utils;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class StructureHelper
{
	/**
	 * Creates a map of all structure starts, similar to the one in the chunk class but for use outside of real worldgen.
	 * As such we skip the entire logic for it being a start and only store the start position relative to the chunk.
	 */
	public static Object2LongMap<Structure> createStarts(ChunkPos chunk, StructureData data)
	{
		// Keyed by structure; each value is a packed BlockPos long holding the X and Z offset from
		// the chunk's minimum corner, with Y zero.
		Object2LongMap<Structure> structureMap = new Object2LongOpenHashMap<>();
		data.state.possibleStructureSets().forEach(holderList -> {
			StructurePlacement structureplacement = holderList.value().placement();
			List<StructureSelectionEntry> list = holderList.value().structures();
			for(StructureSelectionEntry entry : list)
			{
				// Returning here only leaves the lambda, so a set is skipped when any of its
				// structures is already in the map, and the next set is still checked.
				if(structureMap.containsKey(entry.structure().value()))
				{
					return;
				}
			}
			if (structureplacement.isStructureChunk(data.state, chunk.x, chunk.z))
			{
				if (list.size() == 1)
				{
					tryGenerateStructure(list.get(0), structureplacement, data, structureMap, chunk);
				} else
				{
					List<StructureSelectionEntry> selections = new ObjectArrayList<>(list);
					// Seeding from the world seed and chunk coordinates makes the pick repeat for
					// the same chunk; this call replaces the zero seed given to the source.
					WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0));
					random.setLargeFeatureSeed(data.seed, chunk.x, chunk.z);
					int j = 0;
					for (StructureSelectionEntry entry : selections)
					{
						j += entry.weight();
					}
					while (!selections.isEmpty())
					{
						// Weighted pick with weights 3 and 1 (j = 4): k of 0 to 2 goes negative on
						// the first entry. k = 3 only reaches 0 there and drops below zero on the
						// second, so l = 1.
						int k = random.nextInt(j);
						int l = 0;
						for (StructureSelectionEntry entry : selections)
						{
							k -= entry.weight();
							if (k < 0)
							{
								break;
							}
							++l;
						}
						StructureSelectionEntry entry = selections.get(l);
						if (tryGenerateStructure(entry, structureplacement, data, structureMap, chunk))
						{
							return;
						}
						// A rejected candidate is removed and its weight subtracted, so the next
						// draw covers only the rest; the loop ends on success or when none remain.
						selections.remove(l);
						j -= entry.weight();
					}
				}
			}
		});
		return structureMap;
	}

	/**
	 * Records the structure and returns true when it can generate in this chunk; any exception is
	 * printed and counted as a failure, so createStarts moves on to the next candidate.
	 */
	private static boolean tryGenerateStructure(StructureSelectionEntry entry, StructurePlacement placement, StructureData data, Object2LongMap<Structure> structures, ChunkPos chunkPos)
	{
		Structure configuredstructurefeature = entry.structure().value();
		try
		{
			if (canGenerate(configuredstructurefeature,data,chunkPos,configuredstructurefeature.biomes()::contains))
			{
				// Random-spread placements report their own locate position; other placements use
				// the chunk's middle column at Y 64.
				BlockPos blockpos = placement instanceof RandomSpreadStructurePlacement ? placement.getLocatePos(chunkPos) : chunkPos.getMiddleBlockPosition(64);
				// Stores only the offset from the chunk's minimum X and Z, e.g. block X 40 in
				// chunk X 2 (min X 32) gives 8.
				structures.put(configuredstructurefeature, BlockPos.asLong(blockpos.getX() - chunkPos.getMinBlockX(), 0, blockpos.getZ() - chunkPos.getMinBlockZ()));
				return true;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds a generation context for this chunk from the StructureData fields and reports whether
	 * the structure finds a valid generation point where the predicate accepts the biome.
	 */
	private static boolean canGenerate(
			Structure cfg,
			StructureData data,
			ChunkPos pos,
			Predicate<Holder<Biome>> predicate
	)
	{
		return cfg.findValidGenerationPoint(new Structure.GenerationContext(data.registry, data.generator, data.biomes, data.randomState, data.templates, data.seed, pos, data.heights, predicate)).isPresent();
	}

	/**
	 * Holds the generation inputs reused by every createStarts call; the constructor creates the
	 * structure state that placement checks read.
	 */
	public static class StructureData
	{
		StructureTemplateManager templates;
		LevelHeightAccessor heights;
		RegistryAccess registry;
		ChunkGenerator generator;
		BiomeSource biomes;
		RandomState randomState;
		ChunkGeneratorStructureState state;
		long seed;
		long hashVoid = 1L;
		/**
		 * One random shared by pool shuffling and jigsaw block lookup in process.
		 */
		RandomSource random = RandomSource.create();
		public StructureData(long seed,StructureTemplateManager templates,
							 LevelHeightAccessor heights,
							 RegistryAccess registry,
							 ChunkGenerator generator,
							 BiomeSource biomes,
							 RandomState randomState)
		{
			this.seed = seed;
			this.templates = templates;
			this.heights = heights;
			this.registry = registry;
			this.generator = generator;
			this.biomes = biomes;
			this.randomState = randomState;
			this.state = generator.createState(registry.lookupOrThrow(Registries.STRUCTURE_SET), randomState, seed);
			// Runs on the generator's structure state before any placement is checked.
			this.state.ensureStructuresGenerated();
			Registry<StructureTemplatePool> reg = registry.registryOrThrow(Registries.TEMPLATE_POOL);
			// Passes each shuffled element of every template pool in the registry to process.
			for(StructureTemplatePool pool : reg)
			{
				pool.getShuffledTemplates(random).forEach(this::process);
			}
		}
		/**
		 * Loads the element's jigsaw blocks at the origin with no rotation and multiplies the hash
		 * code of the result into hashVoid.
		 */
		private void process(StructurePoolElement element)
		{
			this.hashVoid *= (long)element.getShuffledJigsawBlocks(templates, BlockPos.ZERO,Rotation.NONE, random).hashCode();
		}
	}
}
