// Stand-in for Minecraft's CompoundTag: named tags; getters return defaults for missing or mistyped keys.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
	private final Map<String, Tag> tags;

	public CompoundTag() {
		// Keys keep insertion order here, and that order is used by write, toString and
		// getAllKeys. The game's compound is backed by a hash map, so its key order, and so the
		// order of bytes it writes, generally differs.
		this(new LinkedHashMap<>());
	}

	protected CompoundTag(Map<String, Tag> tags) {
		this.tags = tags;
	}

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		for (Map.Entry<String, Tag> entry : this.tags.entrySet()) {
			Tag tag = entry.getValue();
			output.writeByte(tag.getId());
			output.writeUTF(entry.getKey());
			tag.write(output);
		}
		output.writeByte(TAG_END);
	}

	public Set<String> getAllKeys() {
		return this.tags.keySet();
	}

	public int size() {
		return this.tags.size();
	}

	public boolean isEmpty() {
		return this.tags.isEmpty();
	}

	public Tag put(String key, Tag value) {
		if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
		return this.tags.put(key, value);
	}

	public void putByte(String key, byte value) {
		this.tags.put(key, ByteTag.valueOf(value));
	}

	public void putShort(String key, short value) {
		this.tags.put(key, ShortTag.valueOf(value));
	}

	public void putInt(String key, int value) {
		this.tags.put(key, IntTag.valueOf(value));
	}

	public void putLong(String key, long value) {
		this.tags.put(key, LongTag.valueOf(value));
	}

	public void putFloat(String key, float value) {
		this.tags.put(key, FloatTag.valueOf(value));
	}

	public void putString(String key, String value) {
		this.tags.put(key, StringTag.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		this.tags.put(key, ByteTag.valueOf(value));
	}

	public void putByteArray(String key, byte[] value) {
		this.tags.put(key, new ByteArrayTag(value));
	}

	public void putIntArray(String key, int[] value) {
		this.tags.put(key, new IntArrayTag(value));
	}

	public void putLongArray(String key, long[] value) {
		this.tags.put(key, new LongArrayTag(value));
	}

	/** Stored as an int array of four, most significant first. */
	public void putUUID(String key, UUID value) {
		long most = value.getMostSignificantBits();
		long least = value.getLeastSignificantBits();
		this.tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
	}

	public boolean hasUUID(String key) {
		return this.tags.get(key) instanceof IntArrayTag tag && tag.size() == 4;
	}

	public UUID getUUID(String key) {
		int[] data = this.getIntArray(key);
		if (data.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + data.length + ".");
		return new UUID((long) data[0] << 32 | data[1] & 0xFFFFFFFFL, (long) data[2] << 32 | data[3] & 0xFFFFFFFFL);
	}

	public Tag get(String key) {
		return this.tags.get(key);
	}

	public byte getTagType(String key) {
		Tag tag = this.tags.get(key);
		return tag == null ? TAG_END : tag.getId();
	}

	public boolean contains(String key) {
		return this.tags.containsKey(key);
	}

	public boolean contains(String key, int type) {
		int id = this.getTagType(key);
		if (id == type) return true;
		return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
	}

	private NumericTag number(String key) {
		return this.tags.get(key) instanceof NumericTag tag ? tag : null;
	}

	public byte getByte(String key) {
		NumericTag tag = this.number(key);
		return tag == null ? 0 : tag.getAsByte();
	}

	public short getShort(String key) {
		NumericTag tag = this.number(key);
		return tag == null ? 0 : tag.getAsShort();
	}

	public int getInt(String key) {
		NumericTag tag = this.number(key);
		return tag == null ? 0 : tag.getAsInt();
	}

	public long getLong(String key) {
		NumericTag tag = this.number(key);
		return tag == null ? 0L : tag.getAsLong();
	}

	public float getFloat(String key) {
		NumericTag tag = this.number(key);
		return tag == null ? 0F : tag.getAsFloat();
	}

	public double getDouble(String key) {
		NumericTag tag = this.number(key);
		return tag == null ? 0D : tag.getAsDouble();
	}

	public boolean getBoolean(String key) {
		return this.getByte(key) != 0;
	}

	public String getString(String key) {
		return this.tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
	}

	public byte[] getByteArray(String key) {
		return this.tags.get(key) instanceof ByteArrayTag tag ? tag.getAsByteArray() : new byte[0];
	}

	public int[] getIntArray(String key) {
		return this.tags.get(key) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
	}

	public long[] getLongArray(String key) {
		return this.tags.get(key) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0];
	}

	public CompoundTag getCompound(String key) {
		return this.tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	/** The list under key if its elements have the given type (or it is empty), else a new empty list. */
	public ListTag getList(String key, int type) {
		if (this.tags.get(key) instanceof ListTag tag && (tag.isEmpty() || tag.getElementType() == type)) return tag;
		return new ListTag();
	}

	public void remove(String key) {
		this.tags.remove(key);
	}

	/** Copies the other compound's tags in; nested compounds are merged, not replaced. */
	public CompoundTag merge(CompoundTag other) {
		for (String key : other.tags.keySet()) {
			Tag tag = other.tags.get(key);
			if (tag instanceof CompoundTag compound && this.tags.get(key) instanceof CompoundTag mine) mine.merge(compound);
			else this.put(key, tag.copy());
		}
		return this;
	}

	@Override
	public CompoundTag copy() {
		Map<String, Tag> copy = new LinkedHashMap<>();
		this.tags.forEach((key, tag) -> copy.put(key, tag.copy()));
		return new CompoundTag(copy);
	}

	@Override
	public String toString() {
		// Values print with their own toString and keys are never quoted. The game quotes any key
		// holding characters other than letters, digits and ._+-, so this text need not parse as
		// SNBT.
		StringBuilder builder = new StringBuilder("{");
		for (Map.Entry<String, Tag> entry : this.tags.entrySet()) {
			if (builder.length() != 1) builder.append(',');
			builder.append(entry.getKey()).append(':').append(entry.getValue());
		}
		return builder.append('}').toString();
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof CompoundTag tag && tag.tags.equals(this.tags);
	}

	@Override
	public int hashCode() {
		return this.tags.hashCode();
	}
}
