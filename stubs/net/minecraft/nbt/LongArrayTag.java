// Stand-in for Minecraft's LongArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
	private long[] data;

	public LongArrayTag(long[] data) {
		this.data = data;
	}

	public long[] getAsLongArray() {
		return this.data;
	}

	public int size() {
		return this.data.length;
	}

	@Override
	public byte getId() {
		return TAG_LONG_ARRAY;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(this.data.length);
		for (long value : this.data) output.writeLong(value);
	}

	@Override
	public Tag copy() {
		return new LongArrayTag(this.data.clone());
	}

	@Override
	public String toString() {
		// Prints as "[L;[1, 2]]", where the game prints "[L;1L,2L]".
		return "[L;" + Arrays.toString(this.data) + "]";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LongArrayTag tag && Arrays.equals(tag.data, this.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.data);
	}
}
