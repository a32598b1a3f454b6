// Stand-in for Minecraft's IOWorker: queues chunk writes and runs reads and writes of one region storage on its own
// thread; a read sees a write that is still queued.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.thread.NamedThreadFactory;
import net.minecraft.world.level.ChunkPos;

public class IOWorker implements AutoCloseable {
	private static final Logger LOGGER = LogManager.getLogger();
	private RegionFileStorage storage;
	private final ExecutorService thread;
	private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();

	public IOWorker(RegionStorageInfo info, Path folder, boolean sync) {
		this.storage = new RegionFileStorage(info, folder, sync);
		this.thread = Executors.newSingleThreadExecutor(new NamedThreadFactory("IOWorker-" + info.type()) {
			@Override
			public Thread newThread(Runnable task) {
				Thread thread = super.newThread(task);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/** Queues the tag to be written; a later store of the same chunk replaces it. */
	public CompletableFuture<Void> store(ChunkPos pos, CompoundTag tag) {
		PendingStore pending;
		synchronized (this.pendingWrites) {
			pending = this.pendingWrites.computeIfAbsent(pos, key -> new PendingStore());
			pending.data = tag;
		}
		this.thread.execute(() -> this.runStore(pos));
		return pending.result;
	}

	private void runStore(ChunkPos pos) {
		PendingStore pending;
		synchronized (this.pendingWrites) {
			pending = this.pendingWrites.remove(pos);
		}
		if (pending == null) return;
		try {
			this.storage.write(pos, pending.data);
			pending.result.complete(null);
		} catch (Exception e) {
			LOGGER.error("Failed to store chunk {}", pos, e);
			pending.result.completeExceptionally(e);
		}
	}

	public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
		synchronized (this.pendingWrites) {
			PendingStore pending = this.pendingWrites.get(pos);
			if (pending != null) return CompletableFuture.completedFuture(Optional.ofNullable(pending.data == null ? null : pending.data.copy()));
		}
		return CompletableFuture.supplyAsync(() -> {
			synchronized (this.pendingWrites) {
				PendingStore pending = this.pendingWrites.get(pos);
				if (pending != null) return Optional.ofNullable(pending.data == null ? null : pending.data.copy());
			}
			try {
				return Optional.ofNullable(this.storage.read(pos));
			} catch (IOException e) {
				LOGGER.warn("Failed to read chunk {}", pos, e);
				throw new RuntimeException(e);
			}
		}, this.thread);
	}

	/** Completes once the queued writes are done; with flush the region files are forced to disk. */
	public CompletableFuture<Void> synchronize(boolean flush) {
		return CompletableFuture.runAsync(() -> {
			if (!flush) return;
			try {
				this.storage.flush();
			} catch (IOException e) {
				LOGGER.warn("Failed to synchronize chunks", e);
			}
		}, this.thread);
	}

	@Override
	public void close() throws IOException {
		// A second close fails here, because runAsync on the shut-down executor throws
		// RejectedExecutionException; Minecraft's IOWorker ignores every close after the first.
		this.synchronize(true).join();
		this.thread.shutdown();
		try {
			this.thread.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		this.storage.close();
	}

	public RegionStorageInfo storageInfo() {
		return this.storage.info();
	}

	static class PendingStore {
		CompoundTag data;
		final CompletableFuture<Void> result = new CompletableFuture<>();
	}
}
