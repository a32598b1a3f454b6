// Stand-in for Minecraft's NumericTag: the base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
	public abstract long getAsLong();

	public abstract int getAsInt();

	public abstract short getAsShort();

	public abstract byte getAsByte();

	public abstract double getAsDouble();

	public abstract float getAsFloat();

	public abstract Number getAsNumber();

	@Override
	public String toString() {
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
