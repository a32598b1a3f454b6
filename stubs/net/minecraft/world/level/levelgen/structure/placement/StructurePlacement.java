// Stand-in for Minecraft's StructurePlacement: which chunks a structure set may start in.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
	private final Vec3i locateOffset;

	protected StructurePlacement(Vec3i locateOffset) {
		this.locateOffset = locateOffset;
	}

	public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
		return this.isPlacementChunk(state, x, z);
	}

	protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);

	/** Where a locate command points for a start in the chunk. */
	public BlockPos getLocatePos(ChunkPos pos) {
		return new BlockPos(pos.getMinBlockX(), 0, pos.getMinBlockZ()).offset(this.locateOffset);
	}
}
