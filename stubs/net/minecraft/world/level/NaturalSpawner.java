// Stand-in for Minecraft's NaturalSpawner: the stand-in spawns no mobs; it only counts the loaded ones by category.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;

public final class NaturalSpawner {
	private NaturalSpawner() {
	}

	public static SpawnState createState(int spawnableChunkCount, Iterable<Entity> entities) {
		Object2IntOpenHashMap<MobCategory> counts = new Object2IntOpenHashMap<>();
		for (Entity entity : entities) {
			MobCategory category = entity.getType().getCategory();
			// Counts persistent mobs too, which Minecraft skips, and the chunk count is not kept.
			if (category != MobCategory.MISC) counts.addTo(category, 1);
		}
		return new SpawnState(spawnableChunkCount, counts);
	}

	public static class SpawnState {
		private final Object2IntOpenHashMap<MobCategory> mobCategoryCounts;

		SpawnState(int spawnableChunkCount, Object2IntOpenHashMap<MobCategory> counts) {
			this.mobCategoryCounts = counts;
		}

		public Object2IntMap<MobCategory> getMobCategoryCounts() {
			return Object2IntMaps.unmodifiable(this.mobCategoryCounts);
		}
	}
}
