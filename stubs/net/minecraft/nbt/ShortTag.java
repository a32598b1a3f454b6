// Stand-in for Minecraft's ShortTag: one short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
	private final short data;

	ShortTag(short data) {
		this.data = data;
	}

	public static ShortTag valueOf(short data) {
		// A new tag on each call, where the game reuses cached tags for small values.
		return new ShortTag(data);
	}

	@Override
	public byte getId() {
		return TAG_SHORT;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeShort(this.data);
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
