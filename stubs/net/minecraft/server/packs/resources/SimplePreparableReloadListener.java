// Stand-in for Minecraft's SimplePreparableReloadListener: prepares its data in the background, then applies it on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
	@Override
	public final CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
		return CompletableFuture.supplyAsync(() -> this.prepare(manager, preparationsProfiler), backgroundExecutor).thenCompose(barrier::wait).thenAcceptAsync(data -> this.apply(data, manager, reloadProfiler), gameExecutor);
	}

	protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

	protected abstract void apply(T data, ResourceManager manager, ProfilerFiller profiler);
}
