/*
 * Turns command-level requests to start, pause, resume, stop, continue and remove pregeneration
 * tasks into calls on the single active processor held by ServerManager and on the task store from
 * PregenTaskStorage. Each public entry point checks state first: whether a processor is active,
 * whether a benchmark is running, or whether the task is already paused. On a failed check it
 * sends a red message to the listener and returns without changing anything. Starting stores a new
 * task before launching it, while continuing reuses a task already in storage. Both paths register
 * the caller's UUID as a progress listener and start workers only if no processor is active.
 */
package velrifen.impl.processor;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import velrifen.base.api.TextUtil;
import velrifen.impl.processor.generator.BenchmarkManager;
import velrifen.impl.storage.PregenTaskStorage;

public class TaskActions {
    /**
     * A null player passes a null UUID on to the private overload, so the task starts without any
     * player being registered as a listener.
     */
    public static void startTask(IBaseTask task, EntityPlayer player, Consumer<ITextComponent> listener) {
        startTask(task, player == null ? null : player.func_110124_au(), listener);
    }

    public static void pauseTask(Consumer<ITextComponent> listener) {
        IProcessor task = getActiveProcessor();
        if (task == null) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.pause.no_task"), listener);
            return;
        }

        // Pausing is refused while a benchmark runs even though a processor exists; the no-task
        // check comes first so that case gets its own message.
        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.benchmark.pause"), listener);
            return;
        }

        if (task.isPaused()) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.pause.already"), listener);
            return;
        }

        task.pauseTask();
        listener.accept(TextUtil.translate("commands.chunk_pregen.paused", task.getTaskName()));
    }

    public static void resumeTask(Consumer<ITextComponent> listener) {
        IProcessor task = getActiveProcessor();
        if (task == null) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.resume.no_task"), listener);
            return;
        }

        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.benchmark.resume"), listener);
            return;
        }

        if (!task.isPaused()) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.resume.already"), listener);
            return;
        }

        task.resumeTask();
        listener.accept(TextUtil.translate("commands.chunk_pregen.resumed", task.getTaskName()));
    }

    public static void stopTask(Consumer<ITextComponent> listener) {
        IProcessor task = getActiveProcessor();
        if (task == null) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.stop.no_task"), listener);
            return;
        }

        // The name is read before stop because stopping may clear the processor's task;
        // DeleteProcessor.interruptTask, for one, sets its task to null, after which getTaskName
        // returns an empty string.
        String taskName = task.getTaskName();
        task.stop(false);
        listener.accept(TextUtil.translate("commands.chunk_pregen.stopped", taskName));
    }

    public static void continueTask(EntityPlayer player, Consumer<ITextComponent> listener) {
        continueTask((String) null, player, listener);
    }

    public static void continueTask(String taskId, EntityPlayer player, Consumer<ITextComponent> listener) {
        // Continuing is only allowed when no processor is active, so a continue never replaces a
        // running task.
        IProcessor task = getActiveProcessor();
        if (task != null) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.continue.already"), listener);
            return;
        }

        PregenTaskStorage storageInstance = PregenTaskStorage.getStorage();
        // With a null id the next stored task is taken; otherwise the task is looked up by its id.
        IBaseTask nextTask = taskId != null ? storageInstance.findTask(taskId) : storageInstance.getNextTask();
        if (nextTask == null) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.continue.no_task"), listener);
            return;
        }

        // Resolves to the private IBaseTask overload, which, unlike startTask, does not store the
        // task again because it already came from storage.
        continueTask(nextTask, player, listener);
    }

    /**
     * Stops any active processor first and then clears every stored task; the clear and its
     * message happen even when nothing was running.
     */
    public static void removeTask(Consumer<ITextComponent> listener) {
        IProcessor task = getActiveProcessor();
        if (task != null) {
            String taskName = task.getTaskName();
            task.stop(false);
            listener.accept(TextUtil.translate("commands.chunk_pregen.stopped", taskName));
        }

        PregenTaskStorage storage = PregenTaskStorage.getStorage();
        storage.clearAll();
        listener.accept(TextUtil.translate("commands.chunk_pregen.removed_all"));
    }

    public static void removeTask(String id, Consumer<ITextComponent> listener) {
        IProcessor task = getActiveProcessor();
        if (task != null) {
            String taskName = task.getTaskName();
            // The active processor is stopped only when its task name equals the id, but the
            // storage removal below runs in every case, and the failure message is sent only if
            // storage had nothing under that id.
            if (taskName.equals(id)) {
                task.stop(false);
                listener.accept(TextUtil.translate("commands.chunk_pregen.stopped", taskName));
            }
        }

        if (PregenTaskStorage.getStorage().removeTask(id)) {
            listener.accept(TextUtil.translate("commands.chunk_pregen.removed", id));
            return;
        }

        sendFailure(TextUtil.translate("commands.chunk_pregen.error.remove.no_task", id), listener);
    }

    private static boolean isRunning() {
        return ServerManager.INSTANCE.getActiveProcess() != null;
    }

    private static IProcessor getActiveProcessor() {
        return ServerManager.INSTANCE.getActiveProcess();
    }

    /**
     * Every failure path goes through here, so all error text reaches the listener styled red.
     */
    private static void sendFailure(ITextComponent component, Consumer<ITextComponent> listener) {
        listener.accept(TextUtil.applyTextStyle(component.func_150259_f(), TextFormatting.RED));
    }

    /**
     * Storage reports its own rejection reasons through the callback, which are re-styled as red
     * failures; a false return means the task was not stored and must not be started.
     */
    private static boolean storeTask(IBaseTask task, Consumer<ITextComponent> listener) {
        return PregenTaskStorage.getStorage().storeTask(task, component -> sendFailure(component, listener));
    }

    private static void startTask(IBaseTask task, UUID entity, Consumer<ITextComponent> listener) {
        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.benchmark.active_queue"), listener);
            return;
        }

        // Storing comes before registering listeners and starting, so a task that storage rejects
        // leaves no listener or worker behind.
        if (!storeTask(task, listener)) {
            return;
        }

        PregenTaskStorage.getStorage().collectListeners(entity);
        startWorkers(task, listener);
    }

    private static void continueTask(IBaseTask task, EntityPlayer player, Consumer<ITextComponent> listener) {
        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.benchmark.active_queue"), listener);
            return;
        }

        PregenTaskStorage.getStorage().collectListeners(player == null ? null : player.func_110124_au());
        startWorkers(task, listener);
    }

    /**
     * Final guard: if any processor is already active the start is refused; otherwise the task's
     * own start method launches its processor.
     */
    private static void startWorkers(IBaseTask task, Consumer<ITextComponent> listener) {
        if (isRunning()) {
            sendFailure(TextUtil.translate("commands.chunk_pregen.error.already_active"), listener);
            return;
        }

        task.start();
    }
}
