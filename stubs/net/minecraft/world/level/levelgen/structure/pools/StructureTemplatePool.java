// Stand-in for Minecraft's StructureTemplatePool: weighted pieces that jigsaw structures pick from.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
	private final List<StructurePoolElement> templates = new ArrayList<>();

	/** Each element is listed as often as its weight. */
	public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
		for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
			for (int i = 0; i < entry.getSecond(); i++) this.templates.add(entry.getFirst());
		}
	}

	public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
		List<StructurePoolElement> list = new ArrayList<>(this.templates);
		for (int i = list.size() - 1; i > 0; i--) Collections.swap(list, i, random.nextInt(i + 1));
		return list;
	}
}
