/*
 * Reads the chunk status saved in every region file of one folder, with no running server. The
 * folder is listed, and only files named r.<x>.<z>.mca are opened. Each of a region's 1024 slots
 * is turned into a chunk position, and chunks that are present have their NBT "Status" read. A
 * folder that does not exist gives an empty map.
 */
package launcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

/** Reads what a stopped server saved: the chunks in the region files of one folder, with their status. */
public final class SavedChunks {
	/**
	 * The two groups are the region's X and Z, and either may be negative; any other file in the
	 * folder is skipped.
	 */
	private static final Pattern NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

	private SavedChunks() {
	}

	/** The saved chunks of a region folder (e.g. world/region or world/DIM-1/region) and their "Status". */
	public static Map<ChunkPos, String> read(Path folder) throws IOException {
		Map<ChunkPos, String> chunks = new HashMap<>();
		if (!Files.isDirectory(folder)) return chunks;
		List<Path> files;
		// The listing stream holds the directory open, so it is closed before any region file is
		// opened.
		try (Stream<Path> list = Files.list(folder)) {
			files = list.toList();
		}
		for (Path path : files) {
			Matcher name = NAME.matcher(path.getFileName().toString());
			if (!name.matches()) continue;
			// The same storage info is given whatever the folder is, including another
			// dimension's.
			try (RegionFile file = new RegionFile(new RegionStorageInfo("world", Level.OVERWORLD, "chunk"), path, folder, false)) {
				for (int i = 0; i < 1024; i++) {
					// A region spans 32x32 chunks: i & 31 is the column and i >> 5 the row. For
					// example, in r.9.9.mca slot 33 is chunk (288 + 1, 288 + 1) = (289, 289), and
					// in r.-1.0.mca slot 0 is (-32, 0).
					ChunkPos pos = new ChunkPos((Integer.parseInt(name.group(1)) << 5) + (i & 31), (Integer.parseInt(name.group(2)) << 5) + (i >> 5));
					if (!file.hasChunk(pos)) continue;
					try (DataInputStream data = file.getChunkDataInputStream(pos)) {
						// A slot marked as present but without a readable stream is recorded as
						// "unreadable", so it is not mistaken for a chunk that was never saved.
						chunks.put(pos, data == null ? "unreadable" : NbtIo.read(data).getString("Status"));
					}
				}
			}
		}
		return chunks;
	}
}
