// Stand-in for Minecraft's IntArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag implements Tag {
	private int[] data;

	public IntArrayTag(int[] data) {
		this.data = data;
	}

	public IntArrayTag(List<Integer> data) {
		this(data.stream().mapToInt(Integer::intValue).toArray());
	}

	public int[] getAsIntArray() {
		return this.data;
	}

	public int size() {
		return this.data.length;
	}

	@Override
	public byte getId() {
		return TAG_INT_ARRAY;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(this.data.length);
		for (int value : this.data) output.writeInt(value);
	}

	@Override
	public Tag copy() {
		return new IntArrayTag(this.data.clone());
	}

	@Override
	public String toString() {
		// Prints as "[I;[1, 2]]", where the game prints "[I;1,2]".
		return "[I;" + Arrays.toString(this.data) + "]";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IntArrayTag tag && Arrays.equals(tag.data, this.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.data);
	}
}
