// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list;
	private byte type;

	public ListTag() {
		this(new ArrayList<>(), TAG_END);
	}

	ListTag(List<Tag> list, byte type) {
		this.list = list;
		this.type = type;
	}

	public byte getElementType() {
		return this.type;
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeByte(this.list.isEmpty() ? TAG_END : this.type);
		output.writeInt(this.list.size());
		for (Tag tag : this.list) tag.write(output);
	}

	@Override
	public int size() {
		return this.list.size();
	}

	@Override
	public Tag get(int index) {
		return this.list.get(index);
	}

	@Override
	public Tag set(int index, Tag tag) {
		this.check(tag);
		return this.list.set(index, tag);
	}

	@Override
	public void add(int index, Tag tag) {
		this.check(tag);
		this.list.add(index, tag);
	}

	@Override
	public Tag remove(int index) {
		Tag old = this.list.remove(index);
		if (this.list.isEmpty()) this.type = TAG_END;
		return old;
	}

	private void check(Tag tag) {
		if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add end tag");
		if (this.type == TAG_END) this.type = tag.getId();
		else if (this.type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + this.type);
	}

	public CompoundTag getCompound(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	public ListTag getList(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof ListTag tag ? tag : new ListTag();
	}

	public String getString(int index) {
		if (index < 0 || index >= this.list.size()) return "";
		Tag tag = this.list.get(index);
		return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
	}

	/**
	 * Any numeric element is converted here. In the game, getInt, getFloat and getDouble return 0
	 * unless the element is exactly an int, float or double tag.
	 */
	public int getInt(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof NumericTag tag ? tag.getAsInt() : 0;
	}

	public long getLong(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof NumericTag tag ? tag.getAsLong() : 0L;
	}

	public double getDouble(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof NumericTag tag ? tag.getAsDouble() : 0D;
	}

	public float getFloat(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof NumericTag tag ? tag.getAsFloat() : 0F;
	}

	public int[] getIntArray(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
	}

	public long[] getLongArray(int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0];
	}

	@Override
	public ListTag copy() {
		List<Tag> copy = new ArrayList<>(this.list.size());
		for (Tag tag : this.list) copy.add(tag.copy());
		return new ListTag(copy, this.type);
	}

	@Override
	public String toString() {
		// Uses the list's own toString, so elements are joined by ", ", where the game joins them
		// with a bare ",".
		return this.list.toString();
	}
}
