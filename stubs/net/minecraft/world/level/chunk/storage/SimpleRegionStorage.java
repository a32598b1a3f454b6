// Stand-in for Minecraft's SimpleRegionStorage: NBT per chunk in a region folder (entities, poi), through an IOWorker.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Unlike Minecraft's SimpleRegionStorage, this stub takes no DataFixer and never upgrades old
 * chunk tags.
 */
public class SimpleRegionStorage implements AutoCloseable {
	private final IOWorker worker;

	public SimpleRegionStorage(RegionStorageInfo info, Path folder, boolean sync) {
		this.worker = new IOWorker(info, folder, sync);
	}

	public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
		return this.worker.loadAsync(pos);
	}

	public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
		return this.worker.store(pos, tag);
	}

	public CompletableFuture<Void> synchronize(boolean flush) {
		return this.worker.synchronize(flush);
	}

	public RegionStorageInfo storageInfo() {
		return this.worker.storageInfo();
	}

	@Override
	public void close() throws IOException {
		this.worker.close();
	}
}
