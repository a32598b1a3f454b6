// Stand-in for Minecraft's DataLayer: 4096 light values of 4 bits (2048 bytes), or an all-zero layer without data.
package net.minecraft.world.level.chunk;

public class DataLayer {
	public static final int SIZE = 2048;
	private byte[] data;
	private final int defaultValue;

	public DataLayer() {
		this(0);
	}

	public DataLayer(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public DataLayer(byte[] data) {
		this.data = data;
		this.defaultValue = 0;
		if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
	}

	private static int getIndex(int x, int y, int z) {
		return y << 8 | z << 4 | x;
	}

	public int get(int x, int y, int z) {
		return this.get(getIndex(x, y, z));
	}

	private int get(int index) {
		if (this.data == null) return this.defaultValue;
		return this.data[index >> 1] >> ((index & 1) << 2) & 15;
	}

	public void set(int x, int y, int z, int value) {
		this.set(getIndex(x, y, z), value);
	}

	private void set(int index, int value) {
		byte[] bytes = this.getData();
		int shift = (index & 1) << 2;
		bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
	}

	/**
	 * Vanilla fill only records the value and drops the array. This stub allocates a full array
	 * instead, so isEmpty returns false afterwards.
	 */
	public void fill(int value) {
		byte packed = (byte) ((value & 15) | (value & 15) << 4);
		this.data = new byte[SIZE];
		java.util.Arrays.fill(this.data, packed);
	}

	public byte[] getData() {
		if (this.data == null) {
			this.data = new byte[SIZE];
			if (this.defaultValue != 0) java.util.Arrays.fill(this.data, (byte) (this.defaultValue | this.defaultValue << 4));
		}
		return this.data;
	}

	public DataLayer copy() {
		return this.data == null ? new DataLayer(this.defaultValue) : new DataLayer(this.data.clone());
	}

	public boolean isEmpty() {
		return this.data == null;
	}
}
