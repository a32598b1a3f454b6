// Stand-in for Minecraft's BlockPos: a block position, packable into a long (26 bits x, 26 bits z, 12 bits y).
package net.minecraft.core;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);
	private static final int PACKED_X_LENGTH = 26;
	private static final int PACKED_Z_LENGTH = 26;
	private static final int PACKED_Y_LENGTH = 12;
	private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
	private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
	private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
	private static final int Z_OFFSET = PACKED_Y_LENGTH;
	private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public BlockPos(Vec3i other) {
		this(other.getX(), other.getY(), other.getZ());
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & PACKED_X_MASK) << X_OFFSET | ((long) y & PACKED_Y_MASK) | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
	}

	public static int getX(long packed) {
		return (int) (packed << 64 - X_OFFSET - PACKED_X_LENGTH >> 64 - PACKED_X_LENGTH);
	}

	public static int getY(long packed) {
		return (int) (packed << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH);
	}

	public static int getZ(long packed) {
		return (int) (packed << 64 - Z_OFFSET - PACKED_Z_LENGTH >> 64 - PACKED_Z_LENGTH);
	}

	public static BlockPos of(long packed) {
		return new BlockPos(getX(packed), getY(packed), getZ(packed));
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
	}

	public static BlockPos containing(Position position) {
		return containing(position.x(), position.y(), position.z());
	}

	public long asLong() {
		return asLong(this.getX(), this.getY(), this.getZ());
	}

	public static long offset(long packed, int x, int y, int z) {
		return asLong(getX(packed) + x, getY(packed) + y, getZ(packed) + z);
	}

	public BlockPos offset(int x, int y, int z) {
		return x == 0 && y == 0 && z == 0 ? this : new BlockPos(this.getX() + x, this.getY() + y, this.getZ() + z);
	}

	public BlockPos offset(Vec3i other) {
		return this.offset(other.getX(), other.getY(), other.getZ());
	}

	public BlockPos subtract(Vec3i other) {
		return this.offset(-other.getX(), -other.getY(), -other.getZ());
	}

	public BlockPos relative(Direction direction) {
		return this.offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
	}

	public BlockPos relative(Direction direction, int distance) {
		return this.offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
	}

	public BlockPos above() {
		return this.relative(Direction.UP);
	}

	public BlockPos below() {
		return this.relative(Direction.DOWN);
	}

	public BlockPos atY(int y) {
		return new BlockPos(this.getX(), y, this.getZ());
	}

	public BlockPos immutable() {
		return this;
	}

	public MutableBlockPos mutable() {
		return new MutableBlockPos(this.getX(), this.getY(), this.getZ());
	}

	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			this(0, 0, 0);
		}

		public MutableBlockPos(int x, int y, int z) {
			super(x, y, z);
		}

		public MutableBlockPos(double x, double y, double z) {
			this(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		}

		@Override
		public BlockPos offset(int x, int y, int z) {
			return super.offset(x, y, z).immutable();
		}

		@Override
		public BlockPos relative(Direction direction) {
			return new BlockPos(this.getX() + direction.getStepX(), this.getY() + direction.getStepY(), this.getZ() + direction.getStepZ());
		}

		public MutableBlockPos set(int x, int y, int z) {
			this.setX(x);
			this.setY(y);
			this.setZ(z);
			return this;
		}

		public MutableBlockPos set(double x, double y, double z) {
			return this.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		}

		public MutableBlockPos set(Vec3i other) {
			return this.set(other.getX(), other.getY(), other.getZ());
		}

		public MutableBlockPos set(long packed) {
			return this.set(getX(packed), getY(packed), getZ(packed));
		}

		public MutableBlockPos move(Direction direction) {
			return this.move(direction, 1);
		}

		public MutableBlockPos move(Direction direction, int distance) {
			return this.set(this.getX() + direction.getStepX() * distance, this.getY() + direction.getStepY() * distance, this.getZ() + direction.getStepZ() * distance);
		}

		public MutableBlockPos move(int x, int y, int z) {
			return this.set(this.getX() + x, this.getY() + y, this.getZ() + z);
		}

		@Override
		public MutableBlockPos setX(int x) {
			super.setX(x);
			return this;
		}

		@Override
		public MutableBlockPos setY(int y) {
			super.setY(y);
			return this;
		}

		@Override
		public MutableBlockPos setZ(int z) {
			super.setZ(z);
			return this;
		}

		@Override
		public BlockPos immutable() {
			return new BlockPos(this);
		}
	}
}
