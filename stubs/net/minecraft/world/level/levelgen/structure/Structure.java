// Stand-in for Minecraft's Structure: a kind of structure, registered by name (BuiltinStructures holds those the stand-in places).
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
	private final HolderSet<Biome> biomes;

	protected Structure(HolderSet<Biome> biomes) {
		this.biomes = biomes;
	}

	/** The biomes the structure may start in. */
	public HolderSet<Biome> biomes() {
		return this.biomes;
	}

	/** Where the structure would start in the context's chunk, if it can start there in a biome it allows. */
	public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
		return this.findGenerationPoint(context).filter(stub -> {
			int quartY = stub.position().getY() >> 2;
			return context.validBiome().test(context.biomeSource().getNoiseBiome(stub.position().getX() >> 2, quartY, stub.position().getZ() >> 2, context.randomState().sampler()));
		});
	}

	protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

	public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
	}

	public record GenerationStub(BlockPos position) {
	}
}
