// Stand-in for Minecraft's ChunkStatus: the ordered generation steps of a chunk, from EMPTY to FULL.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkStatus {
	private static final List<ChunkStatus> STATUS_LIST = new ArrayList<>();
	private static final EnumSet<Heightmap.Types> WORLDGEN_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
	public static final EnumSet<Heightmap.Types> FINAL_HEIGHTMAPS = EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
	public static final ChunkStatus EMPTY = register("empty", null, ChunkType.PROTOCHUNK, WORLDGEN_HEIGHTMAPS);
	public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts", EMPTY, ChunkType.PROTOCHUNK, WORLDGEN_HEIGHTMAPS);
	public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references", STRUCTURE_STARTS, ChunkType.PROTOCHUNK, WORLDGEN_HEIGHTMAPS);
	public static final ChunkStatus BIOMES = register("biomes", STRUCTURE_REFERENCES, ChunkType.PROTOCHUNK, WORLDGEN_HEIGHTMAPS);
	public static final ChunkStatus NOISE = register("noise", BIOMES, ChunkType.PROTOCHUNK, WORLDGEN_HEIGHTMAPS);
	public static final ChunkStatus SURFACE = register("surface", NOISE, ChunkType.PROTOCHUNK, WORLDGEN_HEIGHTMAPS);
	public static final ChunkStatus CARVERS = register("carvers", SURFACE, ChunkType.PROTOCHUNK, FINAL_HEIGHTMAPS);
	public static final ChunkStatus FEATURES = register("features", CARVERS, ChunkType.PROTOCHUNK, FINAL_HEIGHTMAPS);
	public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light", FEATURES, ChunkType.PROTOCHUNK, FINAL_HEIGHTMAPS);
	public static final ChunkStatus LIGHT = register("light", INITIALIZE_LIGHT, ChunkType.PROTOCHUNK, FINAL_HEIGHTMAPS);
	public static final ChunkStatus SPAWN = register("spawn", LIGHT, ChunkType.PROTOCHUNK, FINAL_HEIGHTMAPS);
	public static final ChunkStatus FULL = register("full", SPAWN, ChunkType.LEVELCHUNK, FINAL_HEIGHTMAPS);
	private final int index;
	private final String name;
	private final ChunkStatus parent;
	private final ChunkType chunkType;
	private final EnumSet<Heightmap.Types> heightmapsAfter;

	private ChunkStatus(String name, ChunkStatus parent, ChunkType chunkType, EnumSet<Heightmap.Types> heightmapsAfter) {
		this.name = name;
		this.parent = parent == null ? this : parent;
		this.chunkType = chunkType;
		this.heightmapsAfter = heightmapsAfter;
		this.index = parent == null ? 0 : parent.getIndex() + 1;
	}

	private static ChunkStatus register(String name, ChunkStatus parent, ChunkType type, EnumSet<Heightmap.Types> heightmaps) {
		ChunkStatus status = new ChunkStatus(name, parent, type, heightmaps);
		STATUS_LIST.add(status);
		return status;
	}

	public static List<ChunkStatus> getStatusList() {
		return Collections.unmodifiableList(STATUS_LIST);
	}

	/** The status named by a saved chunk's "Status" value; EMPTY when unknown. */
	public static ChunkStatus byName(String name) {
		ResourceLocation location = ResourceLocation.tryParse(name);
		for (ChunkStatus status : STATUS_LIST) {
			// Only the path is compared, so a name in any namespace matches a status here, whereas
			// Minecraft looks up the full id in its status registry and gives EMPTY for an unknown
			// one.
			if (location != null && status.name.equals(location.getPath())) return status;
		}
		return EMPTY;
	}

	/** Steps between this status and FULL (0 for FULL). */
	public static int maxDistance() {
		return FULL.index;
	}

	public int getIndex() {
		return this.index;
	}

	public ChunkStatus getParent() {
		return this.parent;
	}

	public ChunkType getChunkType() {
		return this.chunkType;
	}

	public EnumSet<Heightmap.Types> heightmapsAfter() {
		return this.heightmapsAfter;
	}

	public boolean isOrAfter(ChunkStatus other) {
		return this.index >= other.index;
	}

	public boolean isAfter(ChunkStatus other) {
		return this.index > other.index;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return "minecraft:" + this.name;
	}
}
