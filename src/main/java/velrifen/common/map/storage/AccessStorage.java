/*
 * Persists a map from a chunk key to a long value in a binary file. The file is loaded on
 * construction, add marks the map dirty when a value changes, and flush rewrites the whole file
 * only if it is dirty. The format is an int count followed by that many key/value long pairs.
 */
package velrifen.common.map.storage;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class AccessStorage {

	Path file;
	Long2LongMap data = new Long2LongOpenHashMap();
	boolean dirty = false;

	public AccessStorage(Path file) {
		this.file = file;
		load();
	}

	public void add(long chunk, long game) {
		// put returns the map's default of 0 for an absent key, so storing 0 for a new chunk does
		// not mark the map dirty.
		if (this.data.put(chunk, game) != game) {
			this.dirty = true;
		}
	}

	public long get(long chunk) {
		// Returns -1 for chunks that were never recorded.
		return this.data.getOrDefault(chunk, -1L);
	}

	private void load() {
		if (Files.notExists(this.file))
			return;

		try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(this.file)))) {

			int size = input.readInt();

			for (int i = 0; i < size; i++) {
				this.data.put(input.readLong(), input.readLong());
			}

		} catch (Exception e) {
			// Read errors are only printed; entries read before the failure stay in the map.
			e.printStackTrace();
		}
	}

	public void flush() {
		if (!this.dirty)
			return;

		// Writing to a sibling .tmp file and then moving it over the target leaves the old file
		// intact if the write fails partway.
		Path tmp = this.file.resolveSibling(this.file.getFileName() + ".tmp");
		try {
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {

				out.writeInt(this.data.size());

				for (Long2LongMap.Entry e : Long2LongMaps.fastIterable(this.data)) {
					out.writeLong(e.getLongKey());
					out.writeLong(e.getLongValue());
				}

			}
			Files.move(tmp, this.file, StandardCopyOption.REPLACE_EXISTING);
			// Cleared only after a successful write, so a failed write is retried on the next flush.
			this.dirty = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
