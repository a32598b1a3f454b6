// Stand-in for NeoForge's Tags: the common ("c") tags this mod checks, and their translation keys.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public class Tags {
	public static class Biomes {
		public static final TagKey<Biome> IS_CAVE = TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("c", "is_cave"));
		public static final TagKey<Biome> IS_DESERT = TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("c", "is_desert"));
	}

	/** tag.[registry, without "minecraft:"].[tag namespace].[tag path], slashes as dots. */
	public static String getTagTranslationKey(TagKey<?> tag) {
		ResourceLocation registry = tag.registry().location();
		StringBuilder key = new StringBuilder("tag.");
		if(!registry.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE))
			key.append(registry.getNamespace()).append('.');
		key.append(registry.getPath().replace('/', '.')).append('.').append(tag.location().getNamespace()).append('.').append(tag.location().getPath().replace('/', '.'));
		return key.toString();
	}
}
