// Stand-in for Minecraft's StringTag: one string value (modified UTF-8 on disk).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
	private final String data;

	private StringTag(String data) {
		this.data = data;
	}

	public static StringTag valueOf(String data) {
		return new StringTag(data);
	}

	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(this.data);
	}

	@Override
	public Tag copy() {
		return this;
	}

	@Override
	public String getAsString() {
		return this.data;
	}

	@Override
	public String toString() {
		// Always uses double quotes, where the game switches to single quotes for text whose first
		// quote is a double quote.
		return "\"" + this.data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StringTag tag && tag.data.equals(this.data);
	}

	@Override
	public int hashCode() {
		return this.data.hashCode();
	}
}
