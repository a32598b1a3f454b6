// Stand-in for Minecraft's ProcessorChunkProgressListener: passes status changes to another listener on its executor.
package net.minecraft.server.level.progress;

import java.util.concurrent.Executor;

import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ProcessorChunkProgressListener implements ChunkProgressListener {
	private final ChunkProgressListener delegate;
	private final ProcessorMailbox<Runnable> mailbox;

	private ProcessorChunkProgressListener(ChunkProgressListener delegate, Executor executor) {
		this.delegate = delegate;
		this.mailbox = ProcessorMailbox.create(executor, "progressListener");
	}

	public static ProcessorChunkProgressListener createStarted(ChunkProgressListener delegate, Executor executor) {
		ProcessorChunkProgressListener listener = new ProcessorChunkProgressListener(delegate, executor);
		listener.start();
		return listener;
	}

	@Override
	public void updateSpawnPos(ChunkPos center) {
		this.mailbox.tell(() -> this.delegate.updateSpawnPos(center));
	}

	@Override
	public void onStatusChange(ChunkPos pos, ChunkStatus status) {
		this.mailbox.tell(() -> this.delegate.onStatusChange(pos, status));
	}

	@Override
	public void start() {
		this.mailbox.tell(this.delegate::start);
	}

	@Override
	public void stop() {
		this.mailbox.tell(this.delegate::stop);
	}
}
