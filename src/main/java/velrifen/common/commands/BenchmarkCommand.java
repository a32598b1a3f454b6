/*
 * Registers the "benchmark" command tree and starts benchmark runs from it. createBenchmark builds
 * an "info" branch, a "start" branch that queues one BenchmarkTask for every loaded level, and a
 * "start_single" branch that queues one task for a chosen dimension. Both start paths take a size
 * argument whose type depends on advArgs and resolve it to a small/large flag the same way. Each
 * path refuses to run while BenchmarkManager reports a benchmark in progress or when the sender
 * has no id. It hands every task to ServerManager and only then tells BenchmarkManager the
 * benchmark has begun.
 */
package velrifen.common.commands;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.command.EnumArgument;

import velrifen.base.api.TextUtil;
import velrifen.common.generator.tasks.BenchmarkTask;
import velrifen.common.manager.BenchmarkManager;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.CommandBuilder;
import velrifen.common.utils.misc.CommandWrapper;

public class BenchmarkCommand {

    /**
     * The same executor is attached both to the start literal and to the size argument after it,
     * so "start" runs with or without a size. popTop() is called before start_single is added, and
     * that branch takes the same size argument after "dim".
     */
    public static CommandBuilder createBenchmark(boolean advArgs){
        CommandBuilder builder = new CommandBuilder("benchmark");
        builder.literal("info" , BenchmarkCommand::info).pop();
        builder.literal("start" , BenchmarkCommand::runBenchmark);
        appendSize(builder , BenchmarkCommand::runBenchmark , advArgs);
        builder.popTop().literal("start_single")
                .arg("dim" , DimensionArgument.dimension() , BenchmarkCommand::runSingleBenchmark );
        appendSize(builder , BenchmarkCommand::runSingleBenchmark , advArgs);
        return builder;
    }

    /**
     * advArgs picks between an enum size with custom suggestions under "Task-Size" and a plain
     * boolean under "Small Task". The run methods read whichever of the two names is present.
     */
    private static void appendSize(CommandBuilder builder , Consumer<CommandWrapper> task , boolean advArgs){
        if(advArgs)
            builder.arg("Task-Size" , EnumArgument.enumArgument(BenchmarkManager.BenchmarkSize.class), BenchmarkCommand::listSuggestions , task);
        else
            builder.arg("Small Task" , BoolArgumentType.bool() , task);
    }

    /**
     * Offers every BenchmarkSize whose toString starts with the typed text, ignoring case. Empty
     * input offers all values, each with the tooltip from createSuggestion.
     */
    private static CompletableFuture<Suggestions> listSuggestions(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String s = builder.getRemaining().toLowerCase(Locale.ROOT);
        Stream.of(BenchmarkManager.BenchmarkSize.values())
                .filter(e -> e.toString().toLowerCase(Locale.ROOT).startsWith(s))
                .forEach(e -> builder.suggest(e.toString(),e.createSuggestion()));
        return builder.buildFuture();
    }

    private static void info(CommandWrapper source){
        source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.benchmark.info"));
    }

    private static void runSingleBenchmark(CommandWrapper source){
        // Checked first, so a second request is rejected before any task is queued.
        if(BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.benchmark.active"));
            return;
        }
        // The sender id is needed below as the owner of the task and of the benchmark.
        if(source.getSenderId() == null) {
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.benchmark.player"));
            return;
        }
        ResourceKey<Level> type = source.getDimension("dim");
        if(ServerLifecycleHooks.getCurrentServer().getLevel(type) == null){
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        // With neither size argument given, for example a bare "start_single <dim>", small falls
        // back to true.
        boolean small;
        if(source.hasValue("Task-Size" , BenchmarkManager.BenchmarkSize.class))
            small = source.getOrDefault("Task-Size", BenchmarkManager.BenchmarkSize.class, BenchmarkManager.BenchmarkSize.SMALL_TASK).isSmall();
        else
            small = source.getOrDefault("Small Task",boolean.class , Boolean.TRUE);
        // The task is queued before startBenchmark is called, so the benchmark is only marked
        // running once its task exists.
        ServerManager.INSTANCE.startTask(new BenchmarkTask("SingleBenchmarkTest" , type,small)
        ,source.getSenderId() , source);
        BenchmarkManager.INSTANCE.startBenchmark(source.getSenderId());
    }

    private static void runBenchmark(CommandWrapper source){
        if(BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.benchmark.active"));
            return;
        }
        if(source.getSenderId() == null) {
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.benchmark.player"));
            return;
        }
        boolean small;
        if(source.hasValue("Task-Size" , BenchmarkManager.BenchmarkSize.class))
            small = source.getOrDefault("Task-Size", BenchmarkManager.BenchmarkSize.class, BenchmarkManager.BenchmarkSize.SMALL_TASK).isSmall();
        else
            small = source.getOrDefault("Small Task",boolean.class , Boolean.TRUE);
        // Each level gets its own numbered task name, BenchmarkTest_0, BenchmarkTest_1 and so on,
        // in the order levelKeys() returns them. All of them share one small flag and one owner.
        int index = 0;
        for(ResourceKey<Level> type : ServerLifecycleHooks.getCurrentServer().levelKeys()){
            ServerManager.INSTANCE.startTask(new BenchmarkTask("BenchmarkTest_"+ index, type,small)
            ,source.getSenderId() , source);
            index++;
        }
        BenchmarkManager.INSTANCE.startBenchmark(source.getSenderId());
    }
}
