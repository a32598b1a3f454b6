// Stand-in for Minecraft's ByteTag: one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
	private final byte data;

	ByteTag(byte data) {
		this.data = data;
	}

	/**
	 * Both valueOf methods allocate here; Minecraft returns cached tags.
	 */
	public static ByteTag valueOf(boolean data) {
		return new ByteTag((byte) (data ? 1 : 0));
	}

	public static ByteTag valueOf(byte data) {
		return new ByteTag(data);
	}

	@Override
	public byte getId() {
		return TAG_BYTE;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeByte(this.data);
	}

	@Override
	public Tag copy() {
		return this;
	}

	@Override
	public Number getAsNumber() {
		return this.data;
	}
}
