/*
 * Hands out a fixed pool of idle processors to pregeneration tasks, with at most one running task
 * per dimension. populate fills the FIFO pool and consume puts processors back into it. startTask,
 * continueTask and findNextTask each pick a stored task, take a processor from the pool and record
 * it in the caller-supplied dimension map. They then build the task on the background executor and
 * finish on the server thread. If the processor refuses the built task, the task is taken out of
 * storage and ServerManager is told the dimension is finished.
 */
package velrifen.common.manager;

import com.google.common.base.Supplier;

import it.unimi.dsi.fastutil.PriorityQueue;
import it.unimi.dsi.fastutil.objects.ObjectArrayFIFOQueue;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.common.base.IBaseTask;
import velrifen.common.base.IInteruptable;
import velrifen.common.base.SimpleTaskStorage;
import velrifen.common.generator.tasks.ITask;

public class TaskQueue<K extends IInteruptable, T extends IBaseTask<K>, P extends IProcess<K, T>> {
    /**
     * Used by consume to accept only processors of this queue's type.
     */
    Class<P> clz;
    boolean loadWorld;
    /**
     * Capacity set by populate. continueTask and findNextTask refuse to start once the dimension
     * map holds this many entries.
     */
    int size;
    PriorityQueue<P> generators = new ObjectArrayFIFOQueue<>();
    /**
     * Dimension-to-processor map supplied by the caller. Its wildcard type lets it hold processors
     * of other types too, and an entry marks the dimension as busy.
     */
    Map<ResourceKey<Level>, IProcess<?, ?>> process;

    /**
     * Called on every operation rather than cached, so each call sees the storage the supplier
     * currently returns.
     */
    Supplier<SimpleTaskStorage<T>> storageProvider;

    public TaskQueue(boolean loadWorld, Class<P> clz, Map<ResourceKey<Level>, IProcess<?, ?>> process, Supplier<SimpleTaskStorage<T>> storageProvider) {
        this.loadWorld = loadWorld;
        this.process = process;
        this.clz = clz;
        this.storageProvider = storageProvider;
    }

    /**
     * Adds size new processors to the pool. A second call adds more processors but replaces the
     * capacity with the new size.
     */
    public void populate(int size, Supplier<P> creator) {
        this.size = size;
        for (int i = 0; i < size; i++) {
            this.generators.enqueue(creator.get());
        }
    }

    public boolean isEmpty() {
        return this.generators.isEmpty();
    }

    public List<T> getTasks() {
        return this.storageProvider.get().getTaskEntries();
    }

    /**
     * Objects that are not instances of clz are ignored, so only this queue's processor type
     * returns to the pool.
     */
    public void consume(Object entry) {
        if (this.clz.isInstance(entry)) {
            this.generators.enqueue(this.clz.cast(entry));
        }
    }

    /**
     * A null name clears all stored tasks and returns how many there were. A name returns 1 if
     * that task was removed, else 0.
     */
    public int removeTasks(String name) {
        var storage = this.storageProvider.get();
        if (name != null && storage.removeTask(name)) {
            return 1;
        } else if (name == null) {
            int size = storage.size();
            storage.clear();
            return size;
        }
        return 0;
    }

    /**
     * Only records the task in storage and reports a duplicate name; it does not start anything.
     */
    public boolean storeTask(T task, Consumer<Component> listener, MinecraftServer server) {
        if (task == null) {
            listener.accept(TextUtil.impossibleScenario());
            return false;
        }
        var storage = this.storageProvider.get();
        if (!storage.addTask(task)) {
            listener.accept(TextUtil.translate("queue.chunk_pregen.errors.already_exists", task.getName()).withStyle(ChatFormatting.GOLD));
            return false;
        }
        return true;
    }

    public boolean startTask(T task, Consumer<Component> listener, MinecraftServer server) {
        if (task == null) {
            listener.accept(TextUtil.impossibleScenario());
            return false;
        }
        var storage = this.storageProvider.get();
        // The task is stored before the pool and dimension checks, so a start that fails below
        // still leaves it stored for a later continue.
        if (!storage.addTask(task)) {
            listener.accept(TextUtil.translate("queue.chunk_pregen.errors.already_exists", task.getName()).withStyle(ChatFormatting.GOLD));
            return false;
        }
        if (this.generators.isEmpty()) {
            listener.accept(TextUtil.translateStyled("queue.chunk_pregen.errors.no_processors", ChatFormatting.AQUA));
            return false;
        }
        if (this.process.containsKey(task.getDimension())) {
            listener.accept(TextUtil.translateStyled("queue.chunk_pregen.errors.dimension_busy", ChatFormatting.AQUA));
            return false;
        }
        // The processor is registered for the dimension before any async work. A second start for
        // the same dimension then sees it as busy right away.
        var processor = this.generators.dequeue();
        this.process.put(task.getDimension(), processor);
        var progress = new IProcess.PrepareProgress();
        processor.prepaireTask(progress, task.getName());
        // Runs after prepaireTask has linked the progress to the processor, so an interrupt from
        // validation reaches a prepared processor.
        validateTask(task, progress, server);
        storage.startTask(task.getName());
        // exceptionally turns a failed build into a null result. thenAcceptAsync with the server
        // as executor hands the result to the processor on the server thread.
        task.createTask(server.getLevel(task.getDimension()), Util.backgroundExecutor(), progress).exceptionally(throwable -> {
            throwable.printStackTrace();
            return null;
        }).thenAcceptAsync(gen -> {
            if (processor.startTask(task, gen)) {
                listener.accept(TextUtil.translate("queue.chunk_pregen.starting", task.getName()));
            } else {
                // The result may be null after a failed build, so there may be nothing to
                // interrupt.
                if (gen != null)
                    gen.interrupt();
                storage.removeTask(task.getName());
                listener.accept(TextUtil.translate("queue.chunk_pregen.interrupted", task.getName()));
                ServerManager.INSTANCE.onTaskFinished(task.getDimension());
            }
        }, server);
        // Sent at once, before the async build completes, so "preparing" always comes before
        // "starting" or "interrupted".
        listener.accept(TextUtil.translate("queue.chunk_pregen.preparing", task.getName()));
        return true;
    }

    public boolean continueTask(String name, Consumer<Component> listener, MinecraftServer server) {
        // Fails silently: an empty pool or a full dimension map both return false without any
        // message.
        if (this.generators.isEmpty() || this.process.size() >= this.size) {
            return false;
        }
        var storage = this.storageProvider.get();
        // Null when no stored task has this name.
        T task = storage.getTask(name);
        if (task == null) {
            return false;
        }
        if (this.process.containsKey(task.getDimension())) {
            return false;
        } else {
            final var processor = this.generators.dequeue();
            this.process.put(task.getDimension(), processor);
            final var progress = new IProcess.PrepareProgress();
            processor.prepaireTask(progress, task.getName());
            validateTask(task, progress, server);
            storage.startTask(name);
            task.createTask(server.getLevel(task.getDimension()), Util.backgroundExecutor(), progress).exceptionally(throwable -> {
                throwable.printStackTrace();
                return null;
            }).thenAcceptAsync(gen -> {
                if (processor.startTask(task, gen)) {
                    listener.accept(TextUtil.translate("queue.chunk_pregen.starting", task.getName()));
                } else {
                    if (gen != null)
                        gen.interrupt();
                    storage.removeTask(task.getName());
                    listener.accept(TextUtil.translate("queue.chunk_pregen.interrupted", task.getName()));
                    ServerManager.INSTANCE.onTaskFinished(task.getDimension());
                }
            }, server);
            listener.accept(TextUtil.translate("queue.chunk_pregen.preparing", task.getName()));
            return true;
        }
    }

    /**
     * Like continueTask, but storage chooses the task, and each refusal is reported unless
     * ignoreFailLog is set.
     */
    public boolean findNextTask(Consumer<Component> listener, MinecraftServer server, boolean ignoreFailLog) {
        if (this.generators.isEmpty()) {
            if (!ignoreFailLog)
                listener.accept(TextUtil.translateStyled("queue.chunk_pregen.errors.continue.no_processors", ChatFormatting.RED));
            return false;
        }
        if (this.process.size() >= this.size) {
            if (!ignoreFailLog)
                listener.accept(TextUtil.translateStyled("queue.chunk_pregen.errors.continue.no_space", ChatFormatting.RED));
            return false;
        }
        var storage = this.storageProvider.get();
        // Busy dimensions are passed in so storage can skip them. The containsKey check below
        // still guards the result.
        T task = storage.getNextTask(this.process.keySet());
        if (task == null) {
            if (!ignoreFailLog)
                listener.accept(TextUtil.translateStyled("queue.chunk_pregen.errors.continue.no_task", ChatFormatting.RED));
            return false;
        }
        if (this.process.containsKey(task.getDimension())) {
            if (!ignoreFailLog)
                listener.accept(TextUtil.translate("queue.chunk_pregen.errors.continue.no_dimension", TextUtil.dimension(task.getDimension())).withStyle(ChatFormatting.RED));
            return false;
        } else {
            final var processor = this.generators.dequeue();
            this.process.put(task.getDimension(), processor);
            final var progress = new IProcess.PrepareProgress();
            processor.prepaireTask(progress, task.getName());
            validateTask(task, progress, server);
            storage.startTask(task.getName());
            task.createTask(server.getLevel(task.getDimension()), Util.backgroundExecutor(), progress).exceptionally(throwable -> {
                throwable.printStackTrace();
                return null;
            }).thenAcceptAsync(gen -> {
                if (processor.startTask(task, gen)) {
                    listener.accept(TextUtil.translate("queue.chunk_pregen.starting", task.getName()));
                } else {
                    if (gen != null)
                        gen.interrupt();
                    storage.removeTask(task.getName());
                    listener.accept(TextUtil.translate("queue.chunk_pregen.interrupted", task.getName()));
                    ServerManager.INSTANCE.onTaskFinished(task.getDimension());
                }
            }, server);
            listener.accept(TextUtil.translate("queue.chunk_pregen.preparing", task.getName()));
            return true;
        }
    }

    // Oversized tasks are interrupted while being prepared
    protected void validateTask(T task, IProcess.PrepareProgress progress, MinecraftServer server) {
        // Only ITask tasks are size-checked. With the limit of 1000000, a size of 1000001 is
        // interrupted and exactly 1000000 is allowed.
        if (task instanceof ITask gen) {
            long size = gen.getTaskSize();
            if (size > 1000000L) {
                progress.interruptTask();
            }
        }
    }
}
