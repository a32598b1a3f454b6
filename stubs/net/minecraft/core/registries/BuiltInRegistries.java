// Stand-in for Minecraft's BuiltInRegistries: the registries of the game. The stand-in keeps the world generation
// registries (biomes, dimension types, structures, placed features, structure sets, template pools, noises and the
// dimensions' level stems), which a real game loads from data packs, here too.
package net.minecraft.core.registries;

import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class BuiltInRegistries {
	public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(Registries.REGISTRY);
	public static final Registry<Block> BLOCK = registerSimple(Registries.BLOCK);
	public static final Registry<EntityType<?>> ENTITY_TYPE = registerSimple(Registries.ENTITY_TYPE);
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registerSimple(Registries.BLOCK_ENTITY_TYPE);
	public static final Registry<Feature<?>> FEATURE = registerSimple(Registries.FEATURE);
	public static final Registry<ArgumentTypeInfo<?, ?>> COMMAND_ARGUMENT_TYPE = registerSimple(Registries.COMMAND_ARGUMENT_TYPE);
	static final Registry<Biome> BIOME = registerSimple(Registries.BIOME);
	static final Registry<DimensionType> DIMENSION_TYPE = registerSimple(Registries.DIMENSION_TYPE);
	static final Registry<Structure> STRUCTURE = registerSimple(Registries.STRUCTURE);
	static final Registry<PlacedFeature> PLACED_FEATURE = registerSimple(Registries.PLACED_FEATURE);
	static final Registry<StructureSet> STRUCTURE_SET = registerSimple(Registries.STRUCTURE_SET);
	static final Registry<StructureTemplatePool> TEMPLATE_POOL = registerSimple(Registries.TEMPLATE_POOL);
	static final Registry<NormalNoise.NoiseParameters> NOISE = registerSimple(Registries.NOISE);
	static final Registry<LevelStem> LEVEL_STEM = registerSimple(Registries.LEVEL_STEM);

	static {
		// The whole bootstrap runs in this static initializer the first time the class is used.
		// Unlike the game's BuiltInRegistries.bootStrap, no freeze or validation step follows, so
		// the registries here stay open to later registration.
		Blocks.bootstrap();
		BlockEntityType.bootstrap();
		EntityType.bootstrap();
		Biomes.bootstrap(BIOME);
		BuiltinStructures.bootstrap(STRUCTURE, BIOME);
		BuiltinDimensionTypes.bootstrap(DIMENSION_TYPE);
		PlacedFeature.bootstrap(PLACED_FEATURE);
		for (ResourceKey<Level> dimension : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
			ResourceKey<DimensionType> type = dimension == Level.NETHER ? BuiltinDimensionTypes.NETHER : dimension == Level.END ? BuiltinDimensionTypes.END : BuiltinDimensionTypes.OVERWORLD;
			Registry.register(LEVEL_STEM, dimension.location(), new LevelStem(DIMENSION_TYPE.getHolderOrThrow(type), FlatLevelSource.forDimension(dimension, RegistryAccess.fromRegistryOfRegistries(REGISTRY))));
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> Registry<T> registerSimple(ResourceKey<? extends Registry<T>> key) {
		MappedRegistry<T> registry = new MappedRegistry<>(key);
		((WritableRegistry) REGISTRY).register((ResourceKey) key, registry);
		return registry;
	}

	/** Loads the class, which fills the registries. */
	public static void bootStrap() {
	}
}
