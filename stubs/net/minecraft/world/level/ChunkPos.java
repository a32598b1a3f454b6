// Stand-in for Minecraft's ChunkPos: a chunk column position, packable into a long (x low 32 bits, z high 32 bits).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {
	public static final long INVALID_CHUNK_POS = asLong(1875066, 1875066);
	public static final ChunkPos ZERO = new ChunkPos(0, 0);
	public final int x;
	public final int z;

	public ChunkPos(int x, int z) {
		this.x = x;
		this.z = z;
	}

	public ChunkPos(BlockPos pos) {
		this(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	public ChunkPos(long packed) {
		this((int) packed, (int) (packed >> 32));
	}

	public long toLong() {
		return asLong(this.x, this.z);
	}

	public static long asLong(int x, int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	public static long asLong(BlockPos pos) {
		return asLong(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	public static int getX(long packed) {
		return (int) (packed & 0xFFFFFFFFL);
	}

	public static int getZ(long packed) {
		return (int) (packed >>> 32 & 0xFFFFFFFFL);
	}

	public int getMiddleBlockX() {
		return this.getBlockX(8);
	}

	public int getMiddleBlockZ() {
		return this.getBlockZ(8);
	}

	public int getMinBlockX() {
		return SectionPos.sectionToBlockCoord(this.x);
	}

	public int getMinBlockZ() {
		return SectionPos.sectionToBlockCoord(this.z);
	}

	public int getRegionX() {
		return this.x >> 5;
	}

	public int getRegionZ() {
		return this.z >> 5;
	}

	public int getRegionLocalX() {
		return this.x & 31;
	}

	public int getRegionLocalZ() {
		return this.z & 31;
	}

	public int getBlockX(int offset) {
		return SectionPos.sectionToBlockCoord(this.x, offset);
	}

	public int getBlockZ(int offset) {
		return SectionPos.sectionToBlockCoord(this.z, offset);
	}

	public BlockPos getBlockAt(int x, int y, int z) {
		return new BlockPos(this.getBlockX(x), y, this.getBlockZ(z));
	}

	public BlockPos getMiddleBlockPosition(int y) {
		return new BlockPos(this.getMiddleBlockX(), y, this.getMiddleBlockZ());
	}

	public BlockPos getWorldPosition() {
		return new BlockPos(this.getMinBlockX(), 0, this.getMinBlockZ());
	}

	public int getChessboardDistance(ChunkPos other) {
		return Math.max(Math.abs(this.x - other.x), Math.abs(this.z - other.z));
	}

	/**
	 * Hashes the packed long, while Minecraft mixes x and z with its own hash, so hash values and
	 * hash-map order differ.
	 */
	@Override
	public int hashCode() {
		return Long.hashCode(this.toLong());
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof ChunkPos pos && pos.x == this.x && pos.z == this.z;
	}

	@Override
	public String toString() {
		return "[" + this.x + ", " + this.z + "]";
	}
}
