// Stand-in for Minecraft's Vec3i: an integer x, y, z triple.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
	public static final Vec3i ZERO = new Vec3i(0, 0, 0);
	private int x;
	private int y;
	private int z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getZ() {
		return this.z;
	}

	protected Vec3i setX(int x) {
		this.x = x;
		return this;
	}

	protected Vec3i setY(int y) {
		this.y = y;
		return this;
	}

	protected Vec3i setZ(int z) {
		this.z = z;
		return this;
	}

	public int distManhattan(Vec3i other) {
		return Math.abs(other.getX() - this.x) + Math.abs(other.getY() - this.y) + Math.abs(other.getZ() - this.z);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Vec3i vec && vec.getX() == this.x && vec.getY() == this.y && vec.getZ() == this.z;
	}

	@Override
	public int hashCode() {
		return (this.y + this.z * 31) * 31 + this.x;
	}

	@Override
	public int compareTo(Vec3i other) {
		if (this.y != other.getY()) return this.y - other.getY();
		if (this.z != other.getZ()) return this.z - other.getZ();
		return this.x - other.getX();
	}

	@Override
	public String toString() {
		// Prints as "[x, y, z]", where the game's Vec3i prints "Vec3i{x=…, y=…, z=…}", so the text
		// of any position, a SectionPos included, differs from the game's.
		return "[" + this.x + ", " + this.y + ", " + this.z + "]";
	}
}
