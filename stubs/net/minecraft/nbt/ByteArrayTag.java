// Stand-in for Minecraft's ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
	private byte[] data;

	public ByteArrayTag(byte[] data) {
		this.data = data;
	}

	public byte[] getAsByteArray() {
		return this.data;
	}

	public int size() {
		return this.data.length;
	}

	@Override
	public byte getId() {
		return TAG_BYTE_ARRAY;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(this.data.length);
		output.write(this.data);
	}

	@Override
	public Tag copy() {
		return new ByteArrayTag(this.data.clone());
	}

	@Override
	public String toString() {
		// Prints as "[B;[1, 2]]", where the game prints "[B;1B,2B]".
		return "[B;" + Arrays.toString(this.data) + "]";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayTag tag && Arrays.equals(tag.data, this.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.data);
	}
}
