// Stand-in for Minecraft's NumericTag: the base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
	public long getAsLong() {
		return this.getAsNumber().longValue();
	}

	public int getAsInt() {
		return this.getAsNumber().intValue();
	}

	public short getAsShort() {
		return this.getAsNumber().shortValue();
	}

	public byte getAsByte() {
		return this.getAsNumber().byteValue();
	}

	public double getAsDouble() {
		return this.getAsNumber().doubleValue();
	}

	public float getAsFloat() {
		return this.getAsNumber().floatValue();
	}

	public abstract Number getAsNumber();

	@Override
	public String toString() {
		// Gives the bare number, "5" for a short of 5, where the game prints "5s".
		return this.getAsNumber().toString();
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == this.getClass() && ((NumericTag) other).getAsNumber().equals(this.getAsNumber());
	}

	@Override
	public int hashCode() {
		return this.getAsNumber().hashCode();
	}
}
