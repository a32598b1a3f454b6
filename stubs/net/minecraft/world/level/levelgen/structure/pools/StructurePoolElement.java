// Stand-in for Minecraft's StructurePoolElement: one piece a template pool can place.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
	/** The jigsaw blocks of the piece placed at the position with the rotation, in random order. */
	public abstract List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager manager, BlockPos pos, Rotation rotation, RandomSource random);
}
