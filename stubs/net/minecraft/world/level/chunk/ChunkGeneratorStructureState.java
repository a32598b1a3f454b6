// Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets one level places, with the level's seed.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
	private final RandomState randomState;
	private final long levelSeed;
	private final List<Holder<StructureSet>> possibleStructureSets;
	private boolean generated;

	public ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
		this.randomState = randomState;
		this.levelSeed = levelSeed;
		this.possibleStructureSets = List.copyOf(possibleStructureSets);
	}

	public List<Holder<StructureSet>> possibleStructureSets() {
		return this.possibleStructureSets;
	}

	/** Vanilla works out its ring placements here; the stand-in's placements need no preparation. */
	public void ensureStructuresGenerated() {
		this.generated = true;
	}

	public RandomState randomState() {
		return this.randomState;
	}

	public long getLevelSeed() {
		return this.levelSeed;
	}
}
