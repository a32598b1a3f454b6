// Stand-in for Minecraft's ChunkStorage: the chunk NBT of one dimension, read and written through an IOWorker.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkStorage implements AutoCloseable {
	private final IOWorker worker;

	public ChunkStorage(RegionStorageInfo info, Path folder, boolean sync) {
		this.worker = new IOWorker(info, folder, sync);
	}

	public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
		return this.worker.loadAsync(pos);
	}

	/**
	 * Vanilla first updates its legacy structure index for the chunk; this stub passes the tag
	 * straight to the worker.
	 */
	public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
		return this.worker.store(pos, tag);
	}

	public void flushWorker() {
		this.worker.synchronize(true).join();
	}

	public RegionStorageInfo storageInfo() {
		return this.worker.storageInfo();
	}

	@Override
	public void close() throws IOException {
		this.worker.close();
	}
}
