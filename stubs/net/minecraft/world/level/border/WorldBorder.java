// Stand-in for Minecraft's WorldBorder: a square border around a centre.
package net.minecraft.world.level.border;

/**
 * Setting the centre or size only stores the values, while Minecraft's border also notifies its
 * listeners and can lerp its size over time.
 */
public class WorldBorder {
	public static final double MAX_SIZE = 5.999997E7F;
	private double centerX;
	private double centerZ;
	private double size = MAX_SIZE;

	public double getSize() {
		return this.size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public double getCenterX() {
		return this.centerX;
	}

	public double getCenterZ() {
		return this.centerZ;
	}

	public void setCenter(double x, double z) {
		this.centerX = x;
		this.centerZ = z;
	}

	public double getMinX() {
		return Math.max(this.centerX - this.size / 2D, -MAX_SIZE / 2D);
	}

	public double getMinZ() {
		return Math.max(this.centerZ - this.size / 2D, -MAX_SIZE / 2D);
	}

	public double getMaxX() {
		return Math.min(this.centerX + this.size / 2D, MAX_SIZE / 2D);
	}

	public double getMaxZ() {
		return Math.min(this.centerZ + this.size / 2D, MAX_SIZE / 2D);
	}
}
