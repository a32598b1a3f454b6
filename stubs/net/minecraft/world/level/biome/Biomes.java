// Stand-in for Minecraft's Biomes: the keys of the biomes the stand-in dimensions use, and their values.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Biomes {
	public static final ResourceKey<Biome> THE_VOID = register("the_void");
	public static final ResourceKey<Biome> PLAINS = register("plains");
	public static final ResourceKey<Biome> DESERT = register("desert");
	public static final ResourceKey<Biome> OCEAN = register("ocean");
	public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes");
	public static final ResourceKey<Biome> THE_END = register("the_end");

	private static ResourceKey<Biome> register(String name) {
		return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
	}

	/** Fills the biome registry (the stand-in has no data packs). */
	public static void bootstrap(Registry<Biome> registry) {
		// The sky and fog colours passed here are dropped by this stub's Biome constructor, while
		// Minecraft keeps them in the biome's effects.
		Registry.register(registry, THE_VOID, new Biome(new Biome.ClimateSettings(false, 0.5F, 0.5F), 0x7BA4FF, 0xC0D8FF, 0x3F76E4, 0x8DB360, 0x77AB2F));
		Registry.register(registry, PLAINS, new Biome(new Biome.ClimateSettings(true, 0.8F, 0.4F), 0x78A7FF, 0xC0D8FF, 0x3F76E4, 0x91BD59, 0x77AB2F));
		Registry.register(registry, DESERT, new Biome(new Biome.ClimateSettings(false, 2F, 0F), 0x6EB1FF, 0xC0D8FF, 0x3F76E4, 0xBFB755, 0xAEA42A));
		Registry.register(registry, OCEAN, new Biome(new Biome.ClimateSettings(true, 0.5F, 0.5F), 0x7BA4FF, 0xC0D8FF, 0x3F76E4, 0x8EB971, 0x71A74D));
		Registry.register(registry, NETHER_WASTES, new Biome(new Biome.ClimateSettings(false, 2F, 0F), 0x6EB1FF, 0x330808, 0x3F76E4, 0xBFB755, 0xAEA42A));
		Registry.register(registry, THE_END, new Biome(new Biome.ClimateSettings(false, 0.5F, 0.5F), 0x000000, 0xA080A0, 0x3F76E4, 0x8EB971, 0x71A74D));
	}
}
