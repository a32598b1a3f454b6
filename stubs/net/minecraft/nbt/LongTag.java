// Stand-in for Minecraft's LongTag: one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
	private final long data;

	LongTag(long data) {
		this.data = data;
	}

	/**
	 * Always allocates; Minecraft returns cached tags for small values.
	 */
	public static LongTag valueOf(long data) {
		return new LongTag(data);
	}

	@Override
	public byte getId() {
		return TAG_LONG;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeLong(this.data);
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
