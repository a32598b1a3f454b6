// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start per grid cell of spacing chunks, at a seeded
// random chunk of the cell that keeps separation chunks from the cell's far edge.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public class RandomSpreadStructurePlacement extends StructurePlacement {
	private final int spacing;
	private final int separation;
	private final int salt;

	public RandomSpreadStructurePlacement(Vec3i locateOffset, int spacing, int separation, int salt) {
		super(locateOffset);
		this.spacing = spacing;
		this.separation = separation;
		this.salt = salt;
	}

	@Override
	protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
		int cellX = Math.floorDiv(x, this.spacing);
		int cellZ = Math.floorDiv(z, this.spacing);
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
		random.setLargeFeatureWithSalt(state.getLevelSeed(), cellX, cellZ, this.salt);
		int range = this.spacing - this.separation;
		return x == cellX * this.spacing + random.nextInt(range) && z == cellZ * this.spacing + random.nextInt(range);
	}
}
