/*
 * Builds the command trees for controlling stored pregeneration tasks, scanning worlds and tuning
 * runtime settings, and holds the handlers those command nodes call with a
 * PregenCommands.CommandContext. Task handlers read the active processor from the context and the
 * shared PregenTaskStorage, and check their preconditions in a fixed order. Each refusal goes out
 * through sendFailure before any state changes. Scan handlers start mini tasks on ServerManager,
 * and setting handlers write PregenConfig and save it at once. Dimension handlers go through
 * Forge's DimensionManager. The scan subtree is built by its own builder and attached as a child
 * of the task-control node.
 */
package velrifen.impl.commands;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.impl.commands.base.CommandBuilder;
import velrifen.impl.commands.base.CommandNode;
import velrifen.impl.commands.base.PregenCommands;
import velrifen.impl.commands.base.args.BooleanArgument;
import velrifen.impl.commands.base.args.DimensionArgument;
import velrifen.impl.commands.base.args.EnumArgument;
import velrifen.impl.commands.base.args.IntegerArgument;
import velrifen.impl.commands.base.args.StringArgument;
import velrifen.impl.processor.IBaseTask;
import velrifen.impl.processor.IProcessor;
import velrifen.impl.processor.ServerManager;
import velrifen.impl.processor.generator.BenchmarkManager;
import velrifen.impl.processor.minitasks.AgeScan;
import velrifen.impl.processor.minitasks.CorruptionScan;
import velrifen.impl.processor.minitasks.ScanSize;
import velrifen.impl.storage.PregenTaskStorage;
import velrifen.impl.tracking.ServerTracker;

public class BaseCommands {

    /**
     * Each literal is registered with a handler, so the bare command runs on its own. Where an
     * argument follows, the same handler is registered again and reads that argument with a
     * default, so stop with no argument behaves like stop false.
     */
    public static CommandNode createControlTasks() {
        CommandBuilder builder = new CommandBuilder("temp");

        // List all stored tasks
        builder.literal("taskList", BaseCommands::showTaskList).pop();

        // Pause the current Task
        builder.literal("pause", BaseCommands::pauseTask).pop();

        // Resume the paused Task
        builder.literal("resume", BaseCommands::resumeTask).pop();

        // Stop the current task, optionally deleting it
        builder.literal("stop", BaseCommands::stopTask)
                .arg("delete", BooleanArgument.bool(), BaseCommands::stopTask).popTop();

        // Continue a stopped task
        builder.literal("continue", BaseCommands::continueTask)
                .arg("Task Name", StringArgument.text(), BaseCommands::suggestsTaskList, BaseCommands::continueTask).popTop();

        // Stop the current task and remove one stored task, or all of them
        builder.literal("clear", BaseCommands::clearTask)
                .arg("Task Name", StringArgument.text(), BaseCommands::suggestsTaskList, BaseCommands::clearTask).popTop();
        CommandNode node = builder.build();
        // The scan tree is built separately and attached under the node returned here rather than
        // returned on its own.
        node.addChild(createScanTasks());
        return node;
    }

    static CommandNode createScanTasks() {
        // Scan the size, age and corruption of a world
        CommandBuilder builder = new CommandBuilder("scan");
        builder.literal("worldsize").arg("dimension", DimensionArgument.any(), BaseCommands::scanSize).pop(2);
        builder.literal("worldage").arg("dimension", DimensionArgument.any(), BaseCommands::scanAge).pop(2);
        builder.literal("worldcorruption").arg("dimension", DimensionArgument.any(), BaseCommands::scanCorruption);
        return builder.build();
    }

    public static CommandNode createUtilCommands() {
        CommandBuilder builder = new CommandBuilder("utils");
        builder.literal("gc", BaseCommands::gc).pop();
        builder.literal("tracker", BaseCommands::trackerStatus)
                .literal("enable", BaseCommands::enableTracker).pop()
                .literal("disable", BaseCommands::disableTracker).popTop();
        builder.literal("timePerTick", BaseCommands::timePerTickStatus)
                .arg("time", IntegerArgument.range(1, 1000), BaseCommands::setTimePerTick).popTop();
        builder.literal("priority", BaseCommands::priorityStatus)
                .arg("priority", EnumArgument.value(Priority.class), BaseCommands::setPriority).popTop();
        builder.literal("dimension");
        builder.literal("unload").arg("dimension", DimensionArgument.loaded(), BaseCommands::unload).pop(2);
        builder.literal("unlock_range").arg("from", DimensionArgument.loaded())
                .arg("to", DimensionArgument.loaded(), BaseCommands::unloadRange);
        return builder.build();
    }

    /**
     * Suggestions ignore the context and the argument index and offer every stored task name, for
     * both continue and clear.
     */
    private static void suggestsTaskList(PregenCommands.CommandContext ctx, int argIdx, Consumer<String> output) {
        PregenTaskStorage.getStorage().getTaskNames().forEach(output);
    }

    /**
     * A dimension with no world is refused before anything starts. Each scan gets a fresh random
     * UUID, so repeated scans of one dimension are keyed apart. The sender's listeners are
     * collected only after the mini task has been started.
     */
    private static void scanAge(PregenCommands.CommandContext ctx) {
        int dimension = ctx.getDimension("dimension");
        if (ctx.getWorld(dimension) == null) {
            ctx.sendFailure(TextUtil.dimensionMissing());
            return;
        }
        ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new AgeScan(dimension, ctx.getSenderId()));
        PregenTaskStorage.getStorage().collectListeners(ctx.getSenderId());
    }

    /**
     * Same flow as scanAge, with a CorruptionScan: refuse a dimension without a world, start under
     * a random UUID, then collect the sender's listeners.
     */
    private static void scanCorruption(PregenCommands.CommandContext ctx) {
        int dimension = ctx.getDimension("dimension");
        if (ctx.getWorld(dimension) == null) {
            ctx.sendFailure(TextUtil.dimensionMissing());
            return;
        }
        ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new CorruptionScan(dimension, ctx.getSenderId()));
        PregenTaskStorage.getStorage().collectListeners(ctx.getSenderId());
    }

    /**
     * Same flow as scanAge, with a ScanSize task in place of the age scan.
     */
    private static void scanSize(PregenCommands.CommandContext ctx) {
        int dimension = ctx.getDimension("dimension");
        if (ctx.getWorld(dimension) == null) {
            ctx.sendFailure(TextUtil.dimensionMissing());
            return;
        }
        ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new ScanSize(dimension, ctx.getSenderId()));
        PregenTaskStorage.getStorage().collectListeners(ctx.getSenderId());
    }

    /**
     * Checks run in this order: no active processor, a running benchmark, then an already paused
     * task. A running benchmark therefore blocks pausing even when the task is not yet paused.
     */
    private static void pauseTask(PregenCommands.CommandContext ctx) {
        IProcessor processor = ctx.getActiveProcessor();
        if (processor == null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.pause.no_task"));
            return;
        }
        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.benchmark.pause"));
            return;
        }
        if (processor.isPaused()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.pause.already"));
            return;
        }
        processor.pauseTask();
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.paused", processor.getTaskName()));
    }

    /**
     * Mirror of pauseTask: the last check refuses when the processor is not paused, and resumeTask
     * is called only after all three checks pass.
     */
    private static void resumeTask(PregenCommands.CommandContext ctx) {
        IProcessor processor = ctx.getActiveProcessor();
        if (processor == null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.resume.no_task"));
            return;
        }
        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.benchmark.resume"));
            return;
        }
        if (!processor.isPaused()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.resume.already"));
            return;
        }
        processor.resumeTask();
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.resumed", processor.getTaskName()));
    }

    private static void stopTask(PregenCommands.CommandContext ctx) {
        IProcessor processor = ctx.getActiveProcessor();
        if (processor == null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.stop.no_task"));
            return;
        }
        // The name is read before stop, so the stopped message and the optional removal can still
        // use it.
        String name = processor.getTaskName();
        processor.stop(false);
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.stopped", name));
        // The delete flag defaults to false when no argument was given. With true, the task is
        // also removed from storage, and the removal message is sent without checking the result
        // of removeTask.
        if (ctx.getArgumentOrDefault("delete", Boolean.class, false)) {
            PregenTaskStorage.getStorage().removeTask(name);
            ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.removed", name));
        }
    }

    private static void continueTask(PregenCommands.CommandContext ctx) {
        IProcessor processor = ctx.getActiveProcessor();
        // Continuing is refused while any processor is active.
        if (processor != null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.continue.already"));
            return;
        }
        PregenTaskStorage storage = PregenTaskStorage.getStorage();
        String taskId = ctx.getArgumentOrDefault("Task Name", String.class, null);
        // Without a task name, the storage picks the next task. With a name, findTask looks it up.
        // A null from either path is reported as a failure, and no task is continued.
        if (taskId == null) {
            IBaseTask task = storage.getNextTask();
            if (task == null) {
                ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.continue.no_task"));
                return;
            }
            ctx.continueTask(task);
            return;
        }
        IBaseTask task = storage.findTask(taskId);
        if (task == null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.continue.couldnt_find", taskId));
            return;
        }
        ctx.continueTask(task);
    }

    private static void clearTask(PregenCommands.CommandContext ctx) {
        IProcessor processor = ctx.getActiveProcessor();
        // Clear stops any active task first and then edits storage, so the running task is halted
        // before its entry can be removed.
        if (processor != null) {
            String name = processor.getTaskName();
            processor.stop(false);
            ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.stopped", name));
        }
        PregenTaskStorage storage = PregenTaskStorage.getStorage();
        String taskId = ctx.getArgumentOrDefault("Task Name", String.class, null);
        // No name clears every stored task, while a name removes only that one. If removeTask
        // returns false, a failure is reported even though the active task has already been
        // stopped.
        if (taskId == null) {
            storage.clearAll();
            ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.removed_all"));
            return;
        }
        if (!storage.removeTask(taskId)) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.remove.no_task", taskId));
            return;
        }
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.removed", taskId));
    }

    /**
     * Each stored task is sent as its own message, and the one that is the active task by
     * reference gets an active-task marker appended. The empty flag stays true only when storage
     * yields no tasks, which produces a single no-tasks failure.
     */
    private static void showTaskList(PregenCommands.CommandContext ctx) {
        PregenTaskStorage storage = PregenTaskStorage.getStorage();
        IBaseTask active = ctx.getActiveTask();
        boolean empty = true;
        for (IBaseTask task : storage.getAllTasks()) {
            empty = false;
            ITextComponent desc = task.getDescription();
            if (task == active) {
                desc.func_150257_a(TextUtil.translate("task.chunk_pregen.active_task"));
            }
            ctx.sendSuccess(desc);
        }
        if (empty) {
            ctx.sendFailure(TextUtil.translate("task.chunk_pregen.no_tasks"));
        }
    }

    /**
     * Refusals come in order: no loaded world, dimension 0, then a non-empty field_73010_i list on
     * the world. unloadWorld is called only once all three checks pass.
     */
    private static void unload(PregenCommands.CommandContext ctx) {
        int dimension = ctx.getArgument("dimension", Integer.class);
        World world = DimensionManager.getWorld(dimension);

        if (world == null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.unloaded_dimension"));
            return;
        }

        if (dimension == 0) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.overworld_dimension"));
            return;
        }

        if (world.field_73010_i.size() > 0) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.player_dimension"));
            return;
        }
        DimensionManager.unloadWorld(dimension);
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.dimension.unloaded", TextUtil.dimension(dimension), TextUtil.NUMBERS.format(dimension)));
    }

    private static void unloadRange(PregenCommands.CommandContext ctx) {
        int from = ctx.getArgument("from", Integer.class);
        int to = ctx.getArgument("to", Integer.class);
        // Bounds given in reverse are swapped, so from 5 to 2 acts like from 2 to 5. The loop
        // stops before to, so that example visits 2, 3 and 4.
        if (from > to) {
            int temp = from;
            from = to;
            to = temp;
        }
        for (int i = from; i < to; i++) {
            // Ids that are not registered are skipped without a message. Each registered id gets
            // an unloading notice and then the same three checks as unload, but a refusal moves on
            // to the next id instead of ending the command.
            if (DimensionManager.isDimensionRegistered(i)) {
                ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.dimension.unloading", TextUtil.dimension(i), TextUtil.NUMBERS.format(i)));
                World world = DimensionManager.getWorld(i);

                if (world == null) {
                    ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.unloaded_dimension"));
                    continue;
                }

                if (i == 0) {
                    ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.overworld_dimension"));
                    continue;
                }

                if (world.field_73010_i.size() > 0) {
                    ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.player_dimension"));
                    continue;
                }

                DimensionManager.unloadWorld(i);
                ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.dimension.unloaded", TextUtil.dimension(i), TextUtil.NUMBERS.format(i)));
            }
        }
    }

    /**
     * Picks the message key from isVelrifen on the priority currently stored in config.
     */
    private static void priorityStatus(PregenCommands.CommandContext ctx) {
        ctx.sendSuccess(TextUtil.translate(PregenConfig.INSTANCE.priority.get().isVelrifen() ? "commands.chunk_pregen.priority.velrifen" : "commands.chunk_pregen.priority.game"));
    }

    /**
     * The parsed enum value is written to config and saved at once, so it lasts beyond this
     * command. The confirmation key is chosen by comparing against VELRIFEN.
     */
    private static void setPriority(PregenCommands.CommandContext ctx) {
        Priority prio = ctx.getArgument("priority", Priority.class);
        PregenConfig config = PregenConfig.INSTANCE;
        config.priority.set(prio);
        config.save();
        ctx.sendSuccess(TextUtil.translate(prio == Priority.VELRIFEN ? "commands.chunk_pregen.priority.set.velrifen" : "commands.chunk_pregen.priority.set.game"));
    }

    private static void timePerTickStatus(PregenCommands.CommandContext ctx) {
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.time_per_tick", TextUtil.NUMBERS.format(PregenConfig.INSTANCE.timePerTick.get())));
    }

    /**
     * The time argument is already limited to 1 through 1000 by its IntegerArgument range, and the
     * value is stored and saved to config straight away.
     */
    private static void setTimePerTick(PregenCommands.CommandContext ctx) {
        int timePerTick = ctx.getArgument("time", Integer.class);
        PregenConfig config = PregenConfig.INSTANCE;
        config.timePerTick.set(timePerTick);
        config.save();
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.time_per_tick.set", TextUtil.NUMBERS.format(timePerTick)));
    }

    private static void trackerStatus(PregenCommands.CommandContext ctx) {
        ctx.sendSuccess(TextUtil.translate(ServerTracker.INSTANCE.isEnabled() ? "commands.chunk_pregen.tracker.status.enabled" : "commands.chunk_pregen.tracker.status.disabled"));
    }

    /**
     * Enabling a tracker that is already enabled is refused without calling enable again.
     */
    private static void enableTracker(PregenCommands.CommandContext ctx) {
        if (ServerTracker.INSTANCE.isEnabled()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.tracker.enable"));
            return;
        }
        ServerTracker.INSTANCE.enable();
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.tracker.enable"));
    }

    /**
     * Disabling is refused when the tracker is not enabled; otherwise disable is called and
     * confirmed.
     */
    private static void disableTracker(PregenCommands.CommandContext ctx) {
        if (!ServerTracker.INSTANCE.isEnabled()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.error.tracker.enable"));
            return;
        }
        ServerTracker.INSTANCE.disable();
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.tracker.disable"));
    }

    /**
     * The start and finish messages bracket System.gc(), which only asks the JVM for a collection.
     */
    private static void gc(PregenCommands.CommandContext ctx) {
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.gc.start"));
        System.gc();
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.gc.finish"));
    }

    /**
     * The priority stored in config. isVelrifen is true only for VELRIFEN.
     */
    public enum Priority {
        GAME,
        VELRIFEN;

        public boolean isVelrifen() {
            return this == VELRIFEN;
        }
    }
}
