package velrifen.client.biomeView.utils;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.feature.ConfiguredStructureFeature;
import net.minecraft.world.level.levelgen.feature.StructureFeature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureManager;

/**
 * Finds which structures start in a chunk for preview use, without running real world generation.
 */
public class StructureHelper
{
	/**
	 * Creates a map of all structure starts, similar to the one in the chunk class but for use outside of real worldgen.
	 * As such we skip the entire logic for it being a start and only store the start position relative to the chunk.
	 */
	public static Object2LongMap<ConfiguredStructureFeature<?, ?>> createStarts(ChunkPos chunk, StructureData data)
	{
		Object2LongMap<ConfiguredStructureFeature<?, ?>> structureMap = new Object2LongOpenHashMap<>();
		// Once any entry of a structure set already has a start in this chunk, the whole set is
		// skipped, so one configured structure is stored at most once per chunk.
		data.generator.m_207969_().forEach(holderList -> {
			StructurePlacement structureplacement = holderList.m_203334_().f_210004_();
			List<StructureSelectionEntry> list = holderList.m_203334_().f_210003_();
			for(StructureSelectionEntry entry : list)
			{
				if(structureMap.containsKey(entry.f_210026_().m_203334_()))
				{
					return;
				}
			}
			if (structureplacement.m_212129_(data.generator, data.seed, chunk.f_45578_, chunk.f_45579_))
			{
				if (list.size() == 1)
				{
					tryGenerateStructure(list.get(0), structureplacement, data, structureMap, chunk);
				} else
				{
					List<StructureSelectionEntry> selections = new ObjectArrayList<>(list);
					// The seed 0 passed here is replaced on the next line, so picks depend only on
					// the world seed and chunk coordinates.
					WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0));
					random.m_190068_(data.seed, chunk.f_45578_, chunk.f_45579_);
					// j is the sum of all entry weights. With weights 3 and 1, nextInt(4)
					// returning 0 to 2 picks the first entry and 3 picks the second.
					int j = 0;
					for (StructureSelectionEntry entry : selections)
					{
						j += entry.f_210027_();
					}
					// Draws weighted picks without replacement until one generates. A failed entry
					// is removed and its weight taken from j, so the next draw uses only the
					// entries left.
					while (!selections.isEmpty())
					{
						int k = random.nextInt(j);
						int l = 0;
						for (StructureSelectionEntry entry : selections)
						{
							k -= entry.f_210027_();
							if (k < 0)
							{
								break;
							}
							++l;
						}
						StructureSelectionEntry entry = selections.get(l);
						// The first success ends the whole set, so at most one structure per set
						// is recorded for the chunk.
						if (tryGenerateStructure(entry, structureplacement, data, structureMap, chunk))
						{
							return;
						}
						selections.remove(l);
						j -= entry.f_210027_();
					}
				}
			}
		});
		return structureMap;
	}

	/**
	 * Returns true and stores the start only when the structure can generate here. Exceptions are
	 * printed and count as a failure, so one bad structure does not stop the scan.
	 */
	private static boolean tryGenerateStructure(StructureSelectionEntry entry, StructurePlacement placement, StructureData data, Object2LongMap<ConfiguredStructureFeature<?, ?>> structures, ChunkPos chunkPos)
	{
		ConfiguredStructureFeature<?, ?> configuredstructurefeature = entry.f_210026_().m_203334_();
		try
		{
			if (canGenerate(configuredstructurefeature,data,chunkPos,configuredstructurefeature.m_209752_()::m_203333_))
			{
				// Random spread placements use the structure's own start position. Other
				// placements fall back to chunk block coordinates 8, 64, 8.
				BlockPos blockpos = placement instanceof RandomSpreadStructurePlacement ? StructureFeature.m_204766_((RandomSpreadStructurePlacement) placement, chunkPos) : chunkPos.m_151394_(64);
				// Only the offset from the chunk's minimum corner is packed, with Y forced to 0. A
				// start at block 37 in a chunk starting at 32 stores x 5.
				structures.put(configuredstructurefeature, BlockPos.m_121882_(blockpos.m_123341_() - chunkPos.m_45604_(), 0, blockpos.m_123343_() - chunkPos.m_45605_()));
				return true;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}

	private static <FC extends FeatureConfiguration, T extends StructureFeature<FC>> boolean canGenerate(
			ConfiguredStructureFeature<FC,T> cfg,
			StructureData data,
			ChunkPos pos,
			Predicate<Holder<Biome>> predicate
	)
	{
		return cfg.f_65403_.m_197171_(data.registry, data.generator, data.biomes, data.templates, data.seed, pos, cfg.f_65404_, data.heights, predicate);
	}

	/**
	 * Context for structure checks outside a live world. Building it walks every template pool
	 * once.
	 */
	public static class StructureData
	{
		StructureManager templates;
		LevelHeightAccessor heights;
		RegistryAccess registry;
		ChunkGenerator generator;
		BiomeSource biomes;
		long seed;
		long hashVoid = 1L;
		Random random = new Random();
		public StructureData(long seed,StructureManager templates,
							 LevelHeightAccessor heights,
							 RegistryAccess registry,
							 ChunkGenerator generator,
							 BiomeSource biomes)
		{
			this.seed = seed;
			this.templates = templates;
			this.heights = heights;
			this.registry = registry;
			this.generator = generator;
			this.biomes = biomes;
			// Runs on the generator before any placement is checked.
			this.generator.m_211700_();
			Registry<StructureTemplatePool> reg = registry.m_175515_(Registry.f_122884_);
			for(StructureTemplatePool pool : reg)
			{
				// Each pool element's result is hashed into hashVoid, which is never read in the
				// code shown.
				pool.m_210588_(random).forEach(this::process);
			}
		}
		private void process(StructurePoolElement element)
		{
			// A zero hash leaves hashVoid at 0 for good, and overflow wraps silently.
			this.hashVoid *= (long)element.m_207245_(templates, BlockPos.f_121853_,Rotation.NONE, random).hashCode();
		}
	}
}
