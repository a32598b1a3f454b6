/*
 * Holds a rectangle in chunk coordinates, built from two corners, a center and radius, a bounding
 * box's bounds as they stand, a 32x32 occupancy bitset or a network buffer, and can be grown to
 * cover another area. The getters turn the stored chunk bounds into block coordinates. The buffer
 * constructor reads the same field order that write emits.
 */
package velrifen.common.utils.misc;

import java.util.BitSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class Area {

	int minX;
	int minZ;
	int maxX;
	int maxZ;

	public Area(ChunkPos min, ChunkPos max) {
		this.minX = min.x;
		this.minZ = min.z;
		this.maxX = max.x;
		this.maxZ = max.z;
	}

	public Area(ChunkPos center, int radius) {
		this.minX = center.x - radius;
		this.minZ = center.z - radius;
		this.maxX = center.x + radius;
		this.maxZ = center.z + radius;
	}

	public Area(BoundingBox box) {
		this.minX = box.minX();
		this.minZ = box.minZ();
		this.maxX = box.maxX();
		this.maxZ = box.maxZ();
	}

	public Area(ChunkPos pos, BitSet area) {
		this.minX = pos.x;
		this.minZ = pos.z;

		int x = 0;
		int z = 0;

		// The bitset describes a 32x32 grid starting at pos; find the furthest set entry
		for (int i = 0; i < 1024; i++) {
			if (area.get(i)) {
				x = Math.max(x, i % 32);
				z = Math.max(z, i / 32);
			}
		}

		// The +1 puts max one past the furthest set cell: bit 33 gives x=1, z=1, so maxX=minX+2,
		// and an empty set still yields a one-chunk span.
		this.maxX = this.minX + x + 1;
		this.maxZ = this.minZ + z + 1;
	}

	public Area(FriendlyByteBuf buffer) {
		this.minX = buffer.readInt();
		this.minZ = buffer.readInt();
		this.maxX = buffer.readInt();
		this.maxZ = buffer.readInt();
	}

	public void expand(Area area) {
		this.minX = Math.min(this.minX, area.minX);
		this.minZ = Math.min(this.minZ, area.minZ);
		this.maxX = Math.max(this.maxX, area.maxX);
		this.maxZ = Math.max(this.maxZ, area.maxZ);
	}

	public int getMinX() {
		// Shifting left by 4 multiplies by 16 to turn a chunk into a block coordinate, so chunk 3
		// gives block 192.
		return this.minX << 4;
	}

	public int getMaxX() {
		return this.maxX << 4;
	}

	public int getMinZ() {
		return this.minZ << 4;
	}

	public int getMaxZ() {
		return this.maxZ << 4;
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.writeInt(this.minX);
		buffer.writeInt(this.minZ);
		buffer.writeInt(this.maxX);
		buffer.writeInt(this.maxZ);
	}
}
