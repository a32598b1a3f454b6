// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf (every ByteBuf call goes to the wrapped buffer) with the game's wire encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
	public static final int MAX_STRING_LENGTH = 32767;
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public FriendlyByteBuf writeVarInt(int value) {
		while ((value & -128) != 0) {
			this.source.writeByte(value & 127 | 128);
			value >>>= 7;
		}
		this.source.writeByte(value);
		return this;
	}

	public int readVarInt() {
		int result = 0;
		for (int shift = 0;; shift += 7) {
			// Throws before reading a sixth byte, and throws IllegalStateException; the game's
			// reader takes the sixth byte first and then throws a plain RuntimeException.
			if (shift >= 35) throw new IllegalStateException("VarInt too big");
			byte next = this.source.readByte();
			result |= (next & 127) << shift;
			if ((next & 128) == 0) return result;
		}
	}

	public FriendlyByteBuf writeVarLong(long value) {
		while ((value & -128L) != 0L) {
			this.source.writeByte((int) (value & 127L) | 128);
			value >>>= 7;
		}
		this.source.writeByte((int) value);
		return this;
	}

	public long readVarLong() {
		long result = 0L;
		for (int shift = 0;; shift += 7) {
			if (shift >= 70) throw new IllegalStateException("VarLong too big");
			byte next = this.source.readByte();
			result |= (long) (next & 127) << shift;
			if ((next & 128) == 0) return result;
		}
	}

	public FriendlyByteBuf writeUtf(String text) {
		return this.writeUtf(text, MAX_STRING_LENGTH);
	}

	public FriendlyByteBuf writeUtf(String text, int maxLength) {
		// Throws IllegalArgumentException here, where the game throws netty's EncoderException;
		// both are unchecked, so a caller catching RuntimeException sees either.
		if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		this.writeVarInt(bytes.length);
		this.source.writeBytes(bytes);
		return this;
	}

	public String readUtf() {
		return this.readUtf(MAX_STRING_LENGTH);
	}

	public String readUtf(int maxLength) {
		int length = this.readVarInt();
		// This check and the other read checks in this stub throw IllegalStateException, where the
		// game throws netty's DecoderException; both are unchecked.
		if (length < 0 || length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is invalid: " + length);
		if (length > this.source.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + this.source.readableBytes());
		String text = this.source.toString(this.source.readerIndex(), length, StandardCharsets.UTF_8);
		this.source.skipBytes(length);
		if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
		return text;
	}

	public FriendlyByteBuf writeUUID(UUID id) {
		this.source.writeLong(id.getMostSignificantBits());
		this.source.writeLong(id.getLeastSignificantBits());
		return this;
	}

	public UUID readUUID() {
		return new UUID(this.source.readLong(), this.source.readLong());
	}

	public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
		return this.writeUtf(location.toString());
	}

	public ResourceLocation readResourceLocation() {
		return ResourceLocation.parse(this.readUtf(MAX_STRING_LENGTH));
	}

	public void writeResourceKey(ResourceKey<?> key) {
		this.writeResourceLocation(key.location());
	}

	public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registry) {
		return ResourceKey.create(registry, this.readResourceLocation());
	}

	public FriendlyByteBuf writeByteArray(byte[] array) {
		this.writeVarInt(array.length);
		this.source.writeBytes(array);
		return this;
	}

	public byte[] readByteArray() {
		return this.readByteArray(this.source.readableBytes());
	}

	public byte[] readByteArray(int maxLength) {
		int length = this.readVarInt();
		if (length < 0 || length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
		byte[] array = new byte[length];
		this.source.readBytes(array);
		return array;
	}

	public FriendlyByteBuf writeVarIntArray(int[] array) {
		this.writeVarInt(array.length);
		for (int value : array) this.writeVarInt(value);
		return this;
	}

	public int[] readVarIntArray() {
		int length = this.readVarInt();
		if (length < 0 || length > this.source.readableBytes()) throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + this.source.readableBytes());
		int[] array = new int[length];
		for (int i = 0; i < length; i++) array[i] = this.readVarInt();
		return array;
	}

	public FriendlyByteBuf writeLongArray(long[] array) {
		this.writeVarInt(array.length);
		for (long value : array) this.source.writeLong(value);
		return this;
	}

	public long[] readLongArray() {
		int length = this.readVarInt();
		if (length < 0 || length > this.source.readableBytes() / 8) throw new IllegalStateException("LongArray with size " + length + " is bigger than allowed " + this.source.readableBytes() / 8);
		long[] array = new long[length];
		for (int i = 0; i < length; i++) array[i] = this.source.readLong();
		return array;
	}

	public FriendlyByteBuf writeEnum(Enum<?> value) {
		return this.writeVarInt(value.ordinal());
	}

	public <T extends Enum<T>> T readEnum(Class<T> type) {
		return type.getEnumConstants()[this.readVarInt()];
	}

	public FriendlyByteBuf writeBitSet(BitSet bits) {
		return this.writeLongArray(bits.toLongArray());
	}

	public BitSet readBitSet() {
		return BitSet.valueOf(this.readLongArray());
	}

	public FriendlyByteBuf writeBlockPos(BlockPos pos) {
		this.source.writeLong(pos.asLong());
		return this;
	}

	public BlockPos readBlockPos() {
		return BlockPos.of(this.source.readLong());
	}

	/**
	 * A compound is written as named binary NBT; null is a single end-tag byte (0).
	 */
	public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
		if (tag == null) {
			this.source.writeByte(0);
			return this;
		}
		// Only a compound is accepted here, where the game's writeNbt writes a tag of any type and
		// fails only on an I/O error, with an EncoderException rather than the
		// IllegalArgumentException below.
		if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("Only compound tags travel in a packet: " + tag);
		try {
			NbtIo.write(compound, new ByteBufOutputStream(this.source));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	@Nullable
	public CompoundTag readNbt() {
		int start = this.source.readerIndex();
		if (this.source.readByte() == 0) return null;
		this.source.readerIndex(start);
		try {
			// No size limit is applied here, where the game reads packet NBT through an accounter
			// that caps how many bytes the tag may take; an I/O error gives IllegalStateException
			// here rather than the game's exception.
			return NbtIo.read(new ByteBufInputStream(this.source));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ByteBuf: everything below hands the call to the wrapped buffer.
	@Override public int refCnt() { return this.source.refCnt(); }
	@Override public boolean release() { return this.source.release(); }
	@Override public boolean release(int a) { return this.source.release(a); }
	@Override public int capacity() { return this.source.capacity(); }
	@Override public FriendlyByteBuf capacity(int a) { this.source.capacity(a); return this; }
	@Override public int maxCapacity() { return this.source.maxCapacity(); }
	@Override public ByteBufAllocator alloc() { return this.source.alloc(); }
	@Override public java.nio.ByteOrder order() { return this.source.order(); }
	@Override public ByteBuf order(java.nio.ByteOrder a) { return this.source.order(a); }
	@Override public ByteBuf unwrap() { return this.source.unwrap(); }
	@Override public boolean isDirect() { return this.source.isDirect(); }
	@Override public boolean isReadOnly() { return this.source.isReadOnly(); }
	@Override public ByteBuf asReadOnly() { return this.source.asReadOnly(); }
	@Override public int readerIndex() { return this.source.readerIndex(); }
	@Override public FriendlyByteBuf readerIndex(int a) { this.source.readerIndex(a); return this; }
	@Override public int writerIndex() { return this.source.writerIndex(); }
	@Override public FriendlyByteBuf writerIndex(int a) { this.source.writerIndex(a); return this; }
	@Override public FriendlyByteBuf setIndex(int a, int b) { this.source.setIndex(a, b); return this; }
	@Override public int readableBytes() { return this.source.readableBytes(); }
	@Override public int writableBytes() { return this.source.writableBytes(); }
	@Override public int maxWritableBytes() { return this.source.maxWritableBytes(); }
	@Override public boolean isReadable() { return this.source.isReadable(); }
	@Override public boolean isReadable(int a) { return this.source.isReadable(a); }
	@Override public boolean isWritable() { return this.source.isWritable(); }
	@Override public boolean isWritable(int a) { return this.source.isWritable(a); }
	@Override public FriendlyByteBuf clear() { this.source.clear(); return this; }
	@Override public FriendlyByteBuf markReaderIndex() { this.source.markReaderIndex(); return this; }
	@Override public FriendlyByteBuf resetReaderIndex() { this.source.resetReaderIndex(); return this; }
	@Override public FriendlyByteBuf markWriterIndex() { this.source.markWriterIndex(); return this; }
	@Override public FriendlyByteBuf resetWriterIndex() { this.source.resetWriterIndex(); return this; }
	@Override public FriendlyByteBuf discardReadBytes() { this.source.discardReadBytes(); return this; }
	@Override public FriendlyByteBuf discardSomeReadBytes() { this.source.discardSomeReadBytes(); return this; }
	@Override public FriendlyByteBuf ensureWritable(int a) { this.source.ensureWritable(a); return this; }
	@Override public int ensureWritable(int a, boolean b) { return this.source.ensureWritable(a, b); }
	@Override public boolean getBoolean(int a) { return this.source.getBoolean(a); }
	@Override public byte getByte(int a) { return this.source.getByte(a); }
	@Override public short getUnsignedByte(int a) { return this.source.getUnsignedByte(a); }
	@Override public short getShort(int a) { return this.source.getShort(a); }
	@Override public short getShortLE(int a) { return this.source.getShortLE(a); }
	@Override public int getUnsignedShort(int a) { return this.source.getUnsignedShort(a); }
	@Override public int getUnsignedShortLE(int a) { return this.source.getUnsignedShortLE(a); }
	@Override public int getMedium(int a) { return this.source.getMedium(a); }
	@Override public int getMediumLE(int a) { return this.source.getMediumLE(a); }
	@Override public int getUnsignedMedium(int a) { return this.source.getUnsignedMedium(a); }
	@Override public int getUnsignedMediumLE(int a) { return this.source.getUnsignedMediumLE(a); }
	@Override public int getInt(int a) { return this.source.getInt(a); }
	@Override public int getIntLE(int a) { return this.source.getIntLE(a); }
	@Override public long getUnsignedInt(int a) { return this.source.getUnsignedInt(a); }
	@Override public long getUnsignedIntLE(int a) { return this.source.getUnsignedIntLE(a); }
	@Override public long getLong(int a) { return this.source.getLong(a); }
	@Override public long getLongLE(int a) { return this.source.getLongLE(a); }
	@Override public char getChar(int a) { return this.source.getChar(a); }
	@Override public float getFloat(int a) { return this.source.getFloat(a); }
	@Override public double getDouble(int a) { return this.source.getDouble(a); }
	@Override public FriendlyByteBuf getBytes(int a, ByteBuf b) { this.source.getBytes(a, b); return this; }
	@Override public FriendlyByteBuf getBytes(int a, ByteBuf b, int c) { this.source.getBytes(a, b, c); return this; }
	@Override public FriendlyByteBuf getBytes(int a, ByteBuf b, int c, int d) { this.source.getBytes(a, b, c, d); return this; }
	@Override public FriendlyByteBuf getBytes(int a, byte[] b) { this.source.getBytes(a, b); return this; }
	@Override public FriendlyByteBuf getBytes(int a, byte[] b, int c, int d) { this.source.getBytes(a, b, c, d); return this; }
	@Override public FriendlyByteBuf getBytes(int a, java.nio.ByteBuffer b) { this.source.getBytes(a, b); return this; }
	@Override public FriendlyByteBuf getBytes(int a, java.io.OutputStream b, int c) throws IOException { this.source.getBytes(a, b, c); return this; }
	@Override public int getBytes(int a, java.nio.channels.GatheringByteChannel b, int c) throws IOException { return this.source.getBytes(a, b, c); }
	@Override public int getBytes(int a, java.nio.channels.FileChannel b, long c, int d) throws IOException { return this.source.getBytes(a, b, c, d); }
	@Override public CharSequence getCharSequence(int a, int b, java.nio.charset.Charset c) { return this.source.getCharSequence(a, b, c); }
	@Override public FriendlyByteBuf setBoolean(int a, boolean b) { this.source.setBoolean(a, b); return this; }
	@Override public FriendlyByteBuf setByte(int a, int b) { this.source.setByte(a, b); return this; }
	@Override public FriendlyByteBuf setShort(int a, int b) { this.source.setShort(a, b); return this; }
	@Override public FriendlyByteBuf setShortLE(int a, int b) { this.source.setShortLE(a, b); return this; }
	@Override public FriendlyByteBuf setMedium(int a, int b) { this.source.setMedium(a, b); return this; }
	@Override public FriendlyByteBuf setMediumLE(int a, int b) { this.source.setMediumLE(a, b); return this; }
	@Override public FriendlyByteBuf setInt(int a, int b) { this.source.setInt(a, b); return this; }
	@Override public FriendlyByteBuf setIntLE(int a, int b) { this.source.setIntLE(a, b); return this; }
	@Override public FriendlyByteBuf setLong(int a, long b) { this.source.setLong(a, b); return this; }
	@Override public FriendlyByteBuf setLongLE(int a, long b) { this.source.setLongLE(a, b); return this; }
	@Override public FriendlyByteBuf setChar(int a, int b) { this.source.setChar(a, b); return this; }
	@Override public FriendlyByteBuf setFloat(int a, float b) { this.source.setFloat(a, b); return this; }
	@Override public FriendlyByteBuf setDouble(int a, double b) { this.source.setDouble(a, b); return this; }
	@Override public FriendlyByteBuf setBytes(int a, ByteBuf b) { this.source.setBytes(a, b); return this; }
	@Override public FriendlyByteBuf setBytes(int a, ByteBuf b, int c) { this.source.setBytes(a, b, c); return this; }
	@Override public FriendlyByteBuf setBytes(int a, ByteBuf b, int c, int d) { this.source.setBytes(a, b, c, d); return this; }
	@Override public FriendlyByteBuf setBytes(int a, byte[] b) { this.source.setBytes(a, b); return this; }
	@Override public FriendlyByteBuf setBytes(int a, byte[] b, int c, int d) { this.source.setBytes(a, b, c, d); return this; }
	@Override public FriendlyByteBuf setBytes(int a, java.nio.ByteBuffer b) { this.source.setBytes(a, b); return this; }
	@Override public int setBytes(int a, java.io.InputStream b, int c) throws IOException { return this.source.setBytes(a, b, c); }
	@Override public int setBytes(int a, java.nio.channels.ScatteringByteChannel b, int c) throws IOException { return this.source.setBytes(a, b, c); }
	@Override public int setBytes(int a, java.nio.channels.FileChannel b, long c, int d) throws IOException { return this.source.setBytes(a, b, c, d); }
	@Override public FriendlyByteBuf setZero(int a, int b) { this.source.setZero(a, b); return this; }
	@Override public int setCharSequence(int a, CharSequence b, java.nio.charset.Charset c) { return this.source.setCharSequence(a, b, c); }
	@Override public boolean readBoolean() { return this.source.readBoolean(); }
	@Override public byte readByte() { return this.source.readByte(); }
	@Override public short readUnsignedByte() { return this.source.readUnsignedByte(); }
	@Override public short readShort() { return this.source.readShort(); }
	@Override public short readShortLE() { return this.source.readShortLE(); }
	@Override public int readUnsignedShort() { return this.source.readUnsignedShort(); }
	@Override public int readUnsignedShortLE() { return this.source.readUnsignedShortLE(); }
	@Override public int readMedium() { return this.source.readMedium(); }
	@Override public int readMediumLE() { return this.source.readMediumLE(); }
	@Override public int readUnsignedMedium() { return this.source.readUnsignedMedium(); }
	@Override public int readUnsignedMediumLE() { return this.source.readUnsignedMediumLE(); }
	@Override public int readInt() { return this.source.readInt(); }
	@Override public int readIntLE() { return this.source.readIntLE(); }
	@Override public long readUnsignedInt() { return this.source.readUnsignedInt(); }
	@Override public long readUnsignedIntLE() { return this.source.readUnsignedIntLE(); }
	@Override public long readLong() { return this.source.readLong(); }
	@Override public long readLongLE() { return this.source.readLongLE(); }
	@Override public char readChar() { return this.source.readChar(); }
	@Override public float readFloat() { return this.source.readFloat(); }
	@Override public double readDouble() { return this.source.readDouble(); }
	@Override public ByteBuf readBytes(int a) { return this.source.readBytes(a); }
	@Override public ByteBuf readSlice(int a) { return this.source.readSlice(a); }
	@Override public ByteBuf readRetainedSlice(int a) { return this.source.readRetainedSlice(a); }
	@Override public FriendlyByteBuf readBytes(ByteBuf a) { this.source.readBytes(a); return this; }
	@Override public FriendlyByteBuf readBytes(ByteBuf a, int b) { this.source.readBytes(a, b); return this; }
	@Override public FriendlyByteBuf readBytes(ByteBuf a, int b, int c) { this.source.readBytes(a, b, c); return this; }
	@Override public FriendlyByteBuf readBytes(byte[] a) { this.source.readBytes(a); return this; }
	@Override public FriendlyByteBuf readBytes(byte[] a, int b, int c) { this.source.readBytes(a, b, c); return this; }
	@Override public FriendlyByteBuf readBytes(java.nio.ByteBuffer a) { this.source.readBytes(a); return this; }
	@Override public FriendlyByteBuf readBytes(java.io.OutputStream a, int b) throws IOException { this.source.readBytes(a, b); return this; }
	@Override public int readBytes(java.nio.channels.GatheringByteChannel a, int b) throws IOException { return this.source.readBytes(a, b); }
	@Override public CharSequence readCharSequence(int a, java.nio.charset.Charset b) { return this.source.readCharSequence(a, b); }
	@Override public int readBytes(java.nio.channels.FileChannel a, long b, int c) throws IOException { return this.source.readBytes(a, b, c); }
	@Override public FriendlyByteBuf skipBytes(int a) { this.source.skipBytes(a); return this; }
	@Override public FriendlyByteBuf writeBoolean(boolean a) { this.source.writeBoolean(a); return this; }
	@Override public FriendlyByteBuf writeByte(int a) { this.source.writeByte(a); return this; }
	@Override public FriendlyByteBuf writeShort(int a) { this.source.writeShort(a); return this; }
	@Override public FriendlyByteBuf writeShortLE(int a) { this.source.writeShortLE(a); return this; }
	@Override public FriendlyByteBuf writeMedium(int a) { this.source.writeMedium(a); return this; }
	@Override public FriendlyByteBuf writeMediumLE(int a) { this.source.writeMediumLE(a); return this; }
	@Override public FriendlyByteBuf writeInt(int a) { this.source.writeInt(a); return this; }
	@Override public FriendlyByteBuf writeIntLE(int a) { this.source.writeIntLE(a); return this; }
	@Override public FriendlyByteBuf writeLong(long a) { this.source.writeLong(a); return this; }
	@Override public FriendlyByteBuf writeLongLE(long a) { this.source.writeLongLE(a); return this; }
	@Override public FriendlyByteBuf writeChar(int a) { this.source.writeChar(a); return this; }
	@Override public FriendlyByteBuf writeFloat(float a) { this.source.writeFloat(a); return this; }
	@Override public FriendlyByteBuf writeDouble(double a) { this.source.writeDouble(a); return this; }
	@Override public FriendlyByteBuf writeBytes(ByteBuf a) { this.source.writeBytes(a); return this; }
	@Override public FriendlyByteBuf writeBytes(ByteBuf a, int b) { this.source.writeBytes(a, b); return this; }
	@Override public FriendlyByteBuf writeBytes(ByteBuf a, int b, int c) { this.source.writeBytes(a, b, c); return this; }
	@Override public FriendlyByteBuf writeBytes(byte[] a) { this.source.writeBytes(a); return this; }
	@Override public FriendlyByteBuf writeBytes(byte[] a, int b, int c) { this.source.writeBytes(a, b, c); return this; }
	@Override public FriendlyByteBuf writeBytes(java.nio.ByteBuffer a) { this.source.writeBytes(a); return this; }
	@Override public int writeBytes(java.io.InputStream a, int b) throws IOException { return this.source.writeBytes(a, b); }
	@Override public int writeBytes(java.nio.channels.ScatteringByteChannel a, int b) throws IOException { return this.source.writeBytes(a, b); }
	@Override public int writeBytes(java.nio.channels.FileChannel a, long b, int c) throws IOException { return this.source.writeBytes(a, b, c); }
	@Override public FriendlyByteBuf writeZero(int a) { this.source.writeZero(a); return this; }
	@Override public int writeCharSequence(CharSequence a, java.nio.charset.Charset b) { return this.source.writeCharSequence(a, b); }
	@Override public int indexOf(int a, int b, byte c) { return this.source.indexOf(a, b, c); }
	@Override public int bytesBefore(byte a) { return this.source.bytesBefore(a); }
	@Override public int bytesBefore(int a, byte b) { return this.source.bytesBefore(a, b); }
	@Override public int bytesBefore(int a, int b, byte c) { return this.source.bytesBefore(a, b, c); }
	@Override public int forEachByte(io.netty.util.ByteProcessor a) { return this.source.forEachByte(a); }
	@Override public int forEachByte(int a, int b, io.netty.util.ByteProcessor c) { return this.source.forEachByte(a, b, c); }
	@Override public int forEachByteDesc(io.netty.util.ByteProcessor a) { return this.source.forEachByteDesc(a); }
	@Override public int forEachByteDesc(int a, int b, io.netty.util.ByteProcessor c) { return this.source.forEachByteDesc(a, b, c); }
	@Override public ByteBuf copy() { return this.source.copy(); }
	@Override public ByteBuf copy(int a, int b) { return this.source.copy(a, b); }
	@Override public ByteBuf slice() { return this.source.slice(); }
	@Override public ByteBuf retainedSlice() { return this.source.retainedSlice(); }
	@Override public ByteBuf slice(int a, int b) { return this.source.slice(a, b); }
	@Override public ByteBuf retainedSlice(int a, int b) { return this.source.retainedSlice(a, b); }
	@Override public ByteBuf duplicate() { return this.source.duplicate(); }
	@Override public ByteBuf retainedDuplicate() { return this.source.retainedDuplicate(); }
	@Override public int nioBufferCount() { return this.source.nioBufferCount(); }
	@Override public java.nio.ByteBuffer nioBuffer() { return this.source.nioBuffer(); }
	@Override public java.nio.ByteBuffer nioBuffer(int a, int b) { return this.source.nioBuffer(a, b); }
	@Override public java.nio.ByteBuffer internalNioBuffer(int a, int b) { return this.source.internalNioBuffer(a, b); }
	@Override public java.nio.ByteBuffer[] nioBuffers() { return this.source.nioBuffers(); }
	@Override public java.nio.ByteBuffer[] nioBuffers(int a, int b) { return this.source.nioBuffers(a, b); }
	@Override public boolean hasArray() { return this.source.hasArray(); }
	@Override public byte[] array() { return this.source.array(); }
	@Override public int arrayOffset() { return this.source.arrayOffset(); }
	@Override public boolean hasMemoryAddress() { return this.source.hasMemoryAddress(); }
	@Override public long memoryAddress() { return this.source.memoryAddress(); }
	@Override public String toString(java.nio.charset.Charset a) { return this.source.toString(a); }
	@Override public String toString(int a, int b, java.nio.charset.Charset c) { return this.source.toString(a, b, c); }
	@Override public int hashCode() { return this.source.hashCode(); }
	@Override public boolean equals(Object a) { return this.source.equals(a); }
	@Override public int compareTo(ByteBuf a) { return this.source.compareTo(a); }
	@Override public String toString() { return this.source.toString(); }
	@Override public FriendlyByteBuf retain(int a) { this.source.retain(a); return this; }
	@Override public FriendlyByteBuf retain() { this.source.retain(); return this; }
	@Override public FriendlyByteBuf touch() { this.source.touch(); return this; }
	@Override public FriendlyByteBuf touch(Object a) { this.source.touch(a); return this; }
}
