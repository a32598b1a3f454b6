// Stand-in for Minecraft's BiomeTags: the biome tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Holds only the tags listed here; Minecraft's class defines many more.
 */
public final class BiomeTags {
	public static final TagKey<Biome> IS_OCEAN = create("is_ocean");
	public static final TagKey<Biome> IS_RIVER = create("is_river");
	public static final TagKey<Biome> IS_MOUNTAIN = create("is_mountain");
	public static final TagKey<Biome> IS_HILL = create("is_hill");
	public static final TagKey<Biome> IS_TAIGA = create("is_taiga");
	public static final TagKey<Biome> IS_FOREST = create("is_forest");
	public static final TagKey<Biome> IS_NETHER = create("is_nether");

	private BiomeTags() {
	}

	private static TagKey<Biome> create(String name) {
		return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
	}
}
