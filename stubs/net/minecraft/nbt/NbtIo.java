// Stand-in for Minecraft's NbtIo: reads and writes binary NBT, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
	public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
		try (InputStream input = Files.newInputStream(file)) {
			return readCompressed(input, accounter);
		}
	}

	public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
		// The decompressing wrapper is never closed here, so the caller's stream stays open. The
		// game's readCompressed closes the wrapper, and with it the stream passed in.
		DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
		return read(data, accounter);
	}

	public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
		try (OutputStream output = Files.newOutputStream(file)) {
			writeCompressed(tag, output);
		}
	}

	public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
		try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
			write(tag, data);
		}
	}

	public static CompoundTag read(DataInput input) throws IOException {
		return read(input, NbtAccounter.unlimitedHeap());
	}

	public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
		Tag tag = readUnnamedTag(input, accounter);
		if (tag instanceof CompoundTag compound) return compound;
		throw new IOException("Root tag must be a named compound tag");
	}

	public static void write(CompoundTag tag, DataOutput output) throws IOException {
		writeUnnamedTag(tag, output);
	}

	public static void write(CompoundTag tag, Path file) throws IOException {
		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
			write(tag, output);
		}
	}

	public static CompoundTag read(Path file) throws IOException {
		if (!Files.exists(file)) return null;
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
			return read(input);
		}
	}

	/** A root tag: type id, an (empty) name, then the payload. */
	public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		if (tag.getId() != Tag.TAG_END) {
			output.writeUTF("");
			tag.write(output);
		}
	}

	public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
		byte type = input.readByte();
		if (type == Tag.TAG_END) return EndTag.INSTANCE;
		input.readUTF();
		// Failures while reading the payload pass up as they are. The game wraps an IOException
		// from this step in a crash report and throws it as a ReportedException.
		return readPayload(type, input, accounter);
	}

	static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
		switch (type) {
			case Tag.TAG_END: return EndTag.INSTANCE;
			case Tag.TAG_BYTE: accounter.accountBytes(9); return ByteTag.valueOf(input.readByte());
			case Tag.TAG_SHORT: accounter.accountBytes(10); return ShortTag.valueOf(input.readShort());
			case Tag.TAG_INT: accounter.accountBytes(12); return IntTag.valueOf(input.readInt());
			case Tag.TAG_LONG: accounter.accountBytes(16); return LongTag.valueOf(input.readLong());
			case Tag.TAG_FLOAT: accounter.accountBytes(12); return FloatTag.valueOf(input.readFloat());
			case Tag.TAG_DOUBLE: accounter.accountBytes(16); return DoubleTag.valueOf(input.readDouble());
			case Tag.TAG_BYTE_ARRAY: {
				int length = input.readInt();
				accounter.accountBytes(24L + length);
				byte[] data = new byte[length];
				input.readFully(data);
				return new ByteArrayTag(data);
			}
			case Tag.TAG_STRING: {
				String value = input.readUTF();
				accounter.accountBytes(36L + 2L * value.length());
				return StringTag.valueOf(value);
			}
			case Tag.TAG_LIST: {
				accounter.pushDepth();
				byte element = input.readByte();
				int length = input.readInt();
				if (element == Tag.TAG_END && length > 0) throw new IOException("Missing type on ListTag");
				accounter.accountBytes(37L + 4L * length);
				List<Tag> list = new ArrayList<>(Math.min(length, 512));
				for (int i = 0; i < length; i++) list.add(readPayload(element, input, accounter));
				accounter.popDepth();
				return new ListTag(list, element);
			}
			case Tag.TAG_COMPOUND: {
				accounter.pushDepth();
				Map<String, Tag> map = new LinkedHashMap<>();
				byte element;
				while ((element = input.readByte()) != Tag.TAG_END) {
					String key = input.readUTF();
					accounter.accountBytes(36L + 2L * key.length());
					map.put(key, readPayload(element, input, accounter));
				}
				accounter.popDepth();
				return new CompoundTag(map);
			}
			case Tag.TAG_INT_ARRAY: {
				int length = input.readInt();
				accounter.accountBytes(24L + 4L * length);
				int[] data = new int[length];
				for (int i = 0; i < length; i++) data[i] = input.readInt();
				return new IntArrayTag(data);
			}
			case Tag.TAG_LONG_ARRAY: {
				int length = input.readInt();
				accounter.accountBytes(24L + 8L * length);
				long[] data = new long[length];
				for (int i = 0; i < length; i++) data[i] = input.readLong();
				return new LongArrayTag(data);
			}
			default: throw new IOException("Invalid tag id: " + type);
		}
	}
}
