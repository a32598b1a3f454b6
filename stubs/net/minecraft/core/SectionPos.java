// Stand-in for Minecraft's SectionPos: a 16x16x16 section position, packable into a long (22 bits x, 22 bits z, 20 bits y).
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
	private SectionPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static SectionPos of(int x, int y, int z) {
		return new SectionPos(x, y, z);
	}

	public static SectionPos of(BlockPos pos) {
		return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
	}

	public static SectionPos of(ChunkPos pos, int y) {
		return new SectionPos(pos.x, y, pos.z);
	}

	public static SectionPos of(long packed) {
		return new SectionPos(x(packed), y(packed), z(packed));
	}

	public static int blockToSectionCoord(int block) {
		return block >> 4;
	}

	public static int blockToSectionCoord(double block) {
		return (int) Math.floor(block) >> 4;
	}

	public static int sectionToBlockCoord(int section) {
		return section << 4;
	}

	public static int sectionToBlockCoord(int section, int offset) {
		return (section << 4) + offset;
	}

	public static long asLong(int x, int y, int z) {
		return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
	}

	public static int x(long packed) {
		return (int) (packed >> 42);
	}

	public static int y(long packed) {
		return (int) (packed << 44 >> 44);
	}

	public static int z(long packed) {
		return (int) (packed << 22 >> 42);
	}

	public int x() {
		return this.getX();
	}

	public int y() {
		return this.getY();
	}

	public int z() {
		return this.getZ();
	}

	public ChunkPos chunk() {
		return new ChunkPos(this.getX(), this.getZ());
	}

	public long asLong() {
		return asLong(this.getX(), this.getY(), this.getZ());
	}
}
