// Stand-in for Minecraft's StructureStart: one placed structure, saved in the chunk that starts it.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class StructureStart {
	public static final String INVALID_START_ID = "INVALID";
	public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());
	private final Structure structure;
	private final ChunkPos chunkPos;
	private final List<StructurePiece> pieces;
	private int references;

	public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
		this.structure = structure;
		this.chunkPos = chunkPos;
		this.references = references;
		this.pieces = pieces;
	}

	/** Null when the structure id is unknown. */
	public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
		String id = tag.getString("id");
		if (INVALID_START_ID.equals(id)) return INVALID_START;
		ResourceLocation location = ResourceLocation.tryParse(id);
		Structure structure = location == null ? null : context.registryAccess().registryOrThrow(Registries.STRUCTURE).get(location);
		if (structure == null) return null;
		List<StructurePiece> pieces = new ArrayList<>();
		ListTag children = tag.getList("Children", Tag.TAG_COMPOUND);
		// In this stub each child becomes its box plus a copy of its saved tag, whatever its piece
		// type; Minecraft rebuilds each piece from its type id.
		for (int i = 0; i < children.size(); i++) pieces.add(new StructurePiece(children.getCompound(i)));
		return new StructureStart(structure, new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ")), tag.getInt("references"), pieces);
	}

	public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunkPos) {
		CompoundTag tag = new CompoundTag();
		if (!this.isValid()) {
			tag.putString("id", INVALID_START_ID);
			return tag;
		}
		tag.putString("id", context.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(this.structure).toString());
		tag.putInt("ChunkX", chunkPos.x);
		tag.putInt("ChunkZ", chunkPos.z);
		tag.putInt("references", this.references);
		ListTag children = new ListTag();
		for (StructurePiece piece : this.pieces) children.add(piece.createTag());
		tag.put("Children", children);
		return tag;
	}

	public boolean isValid() {
		return !this.pieces.isEmpty();
	}

	public Structure getStructure() {
		return this.structure;
	}

	public ChunkPos getChunkPos() {
		return this.chunkPos;
	}

	public List<StructurePiece> getPieces() {
		return this.pieces;
	}

	/** The box around all pieces; throws when there are none. */
	public BoundingBox getBoundingBox() {
		// In this stub the result is the plain union of the piece boxes, rebuilt on every call;
		// Minecraft caches it and lets the structure widen it, by 12 blocks for structures that
		// adapt the terrain.
		if (this.pieces.isEmpty()) throw new IllegalStateException("Unable to calculate boundingbox without pieces");
		BoundingBox box = null;
		for (StructurePiece piece : this.pieces) {
			BoundingBox part = piece.getBoundingBox();
			box = box == null ? new BoundingBox(part.minX(), part.minY(), part.minZ(), part.maxX(), part.maxY(), part.maxZ()) : box.encapsulate(part);
		}
		return box;
	}

	public int getReferences() {
		return this.references;
	}
}
