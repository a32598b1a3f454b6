/*
 * Builds the benchmark command tree and its handlers, which hand BenchmarkTask instances to the
 * context and then register the run with the shared BenchmarkManager. start starts one task for
 * every static dimension id, and start_single starts one task for a chosen dimension. Both refuse
 * while a benchmark is running or when the sender id is null.
 */
package velrifen.impl.commands;

import net.minecraftforge.common.DimensionManager;

import velrifen.base.api.TextUtil;
import velrifen.impl.commands.base.CommandBuilder;
import velrifen.impl.commands.base.CommandNode;
import velrifen.impl.commands.base.PregenCommands;
import velrifen.impl.commands.base.args.DimensionArgument;
import velrifen.impl.commands.base.args.EnumArgument;
import velrifen.impl.processor.generator.BenchmarkManager;
import velrifen.impl.processor.generator.tasks.BenchmarkTask;

public class BenchmarkCommands {

    /**
     * Both start and the dimension node of start_single carry a handler, so the size argument is
     * optional and falls back to SMALL_TASK.
     */
    public static CommandNode createBenchmarkCommands() {
        CommandBuilder builder = new CommandBuilder("benchmark");
        builder.literal("info", BenchmarkCommands::info).popTop();
        builder.literal("start", BenchmarkCommands::runBenchmark)
                .arg("Task-Size", EnumArgument.value(BenchmarkManager.BenchmarkSize.class), BenchmarkCommands::runBenchmark).popTop();
        builder.literal("start_single")
                .arg("dimension", DimensionArgument.any(), BenchmarkCommands::runSingleBenchmark)
                .arg("Task-Size", EnumArgument.value(BenchmarkManager.BenchmarkSize.class), BenchmarkCommands::runSingleBenchmark).popTop();
        return builder.build();
    }

    private static void info(PregenCommands.CommandContext ctx) {
        ctx.sendSuccess(TextUtil.translate("commands.chunk_pregen.benchmark.info"));
    }

    /**
     * Checks run in order: a running benchmark, a null sender id, then a dimension without a
     * world. The task is started before startBenchmark records the sender.
     */
    private static void runSingleBenchmark(PregenCommands.CommandContext ctx) {
        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.benchmark.active"));
            return;
        }
        if (ctx.getSenderId() == null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.benchmark.player"));
            return;
        }
        int dimension = ctx.getDimension("dimension");
        if (ctx.getWorld(dimension) == null) {
            ctx.sendFailure(TextUtil.dimensionMissing());
            return;
        }
        BenchmarkManager.BenchmarkSize size = ctx.getArgumentOrDefault("Task-Size", BenchmarkManager.BenchmarkSize.class, BenchmarkManager.BenchmarkSize.SMALL_TASK);
        ctx.startTask(new BenchmarkTask("SingleBenchmarkTest", dimension, size.isSmall()));
        BenchmarkManager.INSTANCE.startBenchmark(ctx.getSenderId());
    }

    private static void runBenchmark(PregenCommands.CommandContext ctx) {
        if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.benchmark.active"));
            return;
        }
        if (ctx.getSenderId() == null) {
            ctx.sendFailure(TextUtil.translate("commands.chunk_pregen.benchmark.player"));
            return;
        }
        BenchmarkManager.BenchmarkSize size = ctx.getArgumentOrDefault("Task-Size", BenchmarkManager.BenchmarkSize.class, BenchmarkManager.BenchmarkSize.SMALL_TASK);

        // Each static dimension id gets its own task named after the id, so dimension -1 becomes
        // BenchmarkTest_-1. startBenchmark is called once, after every task has been started.
        for (int dimId : DimensionManager.getStaticDimensionIDs()) {
            ctx.startTask(new BenchmarkTask("BenchmarkTest_" + dimId, dimId, size.isSmall()));
        }
        BenchmarkManager.INSTANCE.startBenchmark(ctx.getSenderId());
    }
}
