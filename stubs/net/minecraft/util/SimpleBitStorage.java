// Stand-in for Minecraft's SimpleBitStorage: values of a fixed bit width packed into longs, never spanning two longs.
package net.minecraft.util;

import java.util.function.IntConsumer;

public class SimpleBitStorage implements BitStorage {
	private final long[] data;
	private final int bits;
	private final long mask;
	private final int size;
	private final int valuesPerLong;

	public SimpleBitStorage(int bits, int size) {
		this(bits, size, (long[]) null);
	}

	public SimpleBitStorage(int bits, int size, int[] values) {
		this(bits, size);
		for (int i = 0; i < values.length; i++) this.set(i, values[i]);
	}

	public SimpleBitStorage(int bits, int size, long[] data) {
		this.bits = bits;
		this.size = size;
		this.mask = (1L << bits) - 1L;
		this.valuesPerLong = bits == 0 ? 0 : 64 / bits;
		int length = bits == 0 ? 0 : (size + this.valuesPerLong - 1) / this.valuesPerLong;
		if (data != null) {
			if (data.length != length) throw new InitializationException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
			this.data = data;
		} else {
			this.data = new long[length];
		}
	}

	@Override
	public int getAndSet(int index, int value) {
		int old = this.get(index);
		this.set(index, value);
		return old;
	}

	@Override
	public void set(int index, int value) {
		// No index or value range checks here; Minecraft rejects an index outside the size or a
		// value above the mask, while this stub keeps only the value's low bits.
		if (this.bits == 0) return;
		int cell = index / this.valuesPerLong;
		int shift = (index - cell * this.valuesPerLong) * this.bits;
		this.data[cell] = this.data[cell] & ~(this.mask << shift) | ((long) value & this.mask) << shift;
	}

	@Override
	public int get(int index) {
		if (this.bits == 0) return 0;
		int cell = index / this.valuesPerLong;
		int shift = (index - cell * this.valuesPerLong) * this.bits;
		return (int) (this.data[cell] >> shift & this.mask);
	}

	@Override
	public long[] getRaw() {
		return this.data;
	}

	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public int getBits() {
		return this.bits;
	}

	@Override
	public void getAll(IntConsumer consumer) {
		for (int i = 0; i < this.size; i++) consumer.accept(this.get(i));
	}

	public void unpack(int[] output) {
		for (int i = 0; i < this.size; i++) output[i] = this.get(i);
	}

	@Override
	public BitStorage copy() {
		return new SimpleBitStorage(this.bits, this.size, this.data.clone());
	}

	public static class InitializationException extends RuntimeException {
		InitializationException(String message) {
			super(message);
		}
	}
}
