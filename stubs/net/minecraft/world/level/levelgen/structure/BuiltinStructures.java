// Stand-in for Minecraft's BuiltinStructures: the keys of the built-in structures this mod names, and the structures
// the stand-in generator places (ChunkGenerator.createStructures).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

public interface BuiltinStructures {
	ResourceKey<Structure> VILLAGE_PLAINS = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_plains"));
	ResourceKey<Structure> PILLAGER_OUTPOST = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("pillager_outpost"));

	/** Fills the structure registry (the stand-in has no data packs): two structures of the plains, which start on the surface in the middle of a chunk. */
	static void bootstrap(Registry<Structure> registry, Registry<Biome> biomes) {
		HolderSet<Biome> plains = HolderSet.direct(biomes.getHolderOrThrow(Biomes.PLAINS));
		for (ResourceKey<Structure> key : List.of(VILLAGE_PLAINS, PILLAGER_OUTPOST)) {
			Registry.register(registry, key, new Structure(plains) {
				@Override
				protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
					int x = context.chunkPos().getMiddleBlockX();
					int z = context.chunkPos().getMiddleBlockZ();
					return Optional.of(new GenerationStub(context.chunkPos().getMiddleBlockPosition(context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor()))));
				}
			});
		}
	}
}
