// Stand-in for Minecraft's StructurePiece: one part of a structure, kept as its box and saved data.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;

public class StructurePiece {
	protected BoundingBox boundingBox;
	private final CompoundTag data;

	public StructurePiece(CompoundTag tag) {
		int[] box = tag.getIntArray("BB");
		this.boundingBox = box.length == 6 ? new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
		this.data = tag.copy();
	}

	public BoundingBox getBoundingBox() {
		return this.boundingBox;
	}

	public CompoundTag createTag() {
		CompoundTag tag = this.data.copy();
		tag.put("BB", new IntArrayTag(this.boundingBox.toArray()));
		return tag;
	}
}
