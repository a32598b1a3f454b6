// Stand-in for Minecraft's Direction: the six block faces with their unit steps.
package net.minecraft.core;

public enum Direction {
	DOWN(0, -1, 0, Axis.Y, AxisDirection.NEGATIVE, "down"),
	UP(0, 1, 0, Axis.Y, AxisDirection.POSITIVE, "up"),
	NORTH(0, 0, -1, Axis.Z, AxisDirection.NEGATIVE, "north"),
	SOUTH(0, 0, 1, Axis.Z, AxisDirection.POSITIVE, "south"),
	WEST(-1, 0, 0, Axis.X, AxisDirection.NEGATIVE, "west"),
	EAST(1, 0, 0, Axis.X, AxisDirection.POSITIVE, "east");

	private final int stepX;
	private final int stepY;
	private final int stepZ;
	private final Axis axis;
	private final AxisDirection axisDirection;
	private final String name;

	Direction(int stepX, int stepY, int stepZ, Axis axis, AxisDirection axisDirection, String name) {
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
		this.axis = axis;
		this.axisDirection = axisDirection;
		this.name = name;
	}

	public int getStepX() {
		return this.stepX;
	}

	public int getStepY() {
		return this.stepY;
	}

	public int getStepZ() {
		return this.stepZ;
	}

	public Axis getAxis() {
		return this.axis;
	}

	public AxisDirection getAxisDirection() {
		return this.axisDirection;
	}

	public String getName() {
		return this.name;
	}

	public String getSerializedName() {
		return this.name;
	}

	public enum Axis {
		X, Y, Z;
	}

	public enum AxisDirection {
		POSITIVE, NEGATIVE;
	}
}
