// Stand-in for Minecraft's RegionFileStorage: reads and writes chunk NBT through the open region files of one folder.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class RegionFileStorage implements AutoCloseable {
	public static final String ANVIL_EXTENSION = ".mca";
	private static final int MAX_CACHE_SIZE = 256;
	private Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
	private final RegionStorageInfo info;
	private final Path folder;
	private final boolean sync;

	RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) {
		this.info = info;
		this.folder = folder;
		this.sync = sync;
	}

	/** The region file of the chunk; with create, a missing file is made, else null is returned for it. */
	private RegionFile getRegionFile(ChunkPos pos, boolean create) throws IOException {
		long key = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
		Long2ObjectLinkedOpenHashMap<RegionFile> cache = this.regionCache;
		RegionFile file = cache.getAndMoveToFirst(key);
		if (file != null && file.isOpen()) return file;
		// A file closed by someone else (the cache is shared) is opened again.
		if (file != null) cache.remove(key);
		Path path = this.folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ANVIL_EXTENSION);
		if (!create && !Files.exists(path)) return null;
		if (cache.size() >= MAX_CACHE_SIZE) cache.removeLast().close();
		Files.createDirectories(this.folder);
		file = new RegionFile(this.info, path, this.folder, this.sync);
		cache.putAndMoveToFirst(key, file);
		return file;
	}

	public synchronized CompoundTag read(ChunkPos pos) throws IOException {
		RegionFile file = this.getRegionFile(pos, false);
		if (file == null) return null;
		try (DataInputStream input = file.getChunkDataInputStream(pos)) {
			return input == null ? null : NbtIo.read(input);
		}
	}

	/** Stores the tag; a null tag removes the chunk. A file closed meanwhile is opened again once. */
	public synchronized void write(ChunkPos pos, CompoundTag tag) throws IOException {
		try {
			this.writeOnce(pos, tag);
		} catch (java.nio.channels.ClosedChannelException e) {
			this.writeOnce(pos, tag);
		}
	}

	private void writeOnce(ChunkPos pos, CompoundTag tag) throws IOException {
		RegionFile file = this.getRegionFile(pos, tag != null);
		if (file == null) return;
		if (tag == null) {
			file.clear(pos);
			return;
		}
		try (DataOutputStream output = file.getChunkDataOutputStream(pos)) {
			NbtIo.write(tag, output);
		}
	}

	public synchronized void flush() throws IOException {
		for (RegionFile file : this.regionCache.values()) file.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		IOException error = null;
		for (RegionFile file : this.regionCache.values()) {
			try {
				file.close();
			} catch (IOException e) {
				error = e;
			}
		}
		this.regionCache.clear();
		if (error != null) throw error;
	}

	public RegionStorageInfo info() {
		return this.info;
	}
}
