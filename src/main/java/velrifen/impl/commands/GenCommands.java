/*
 * Builds the "gen" command tree and its handlers, which turn parsed arguments into chunk
 * generation tasks after estimating whether the result fits on disk. Each handler reads its
 * arguments by the names declared here, defaults the generation type to FAST_CHECK_GEN, and
 * requires a non-null world for the dimension. It then passes a chunk count from the shape to
 * validateDiskUsage. The returned level decides the path: 0 starts the task and 1 starts it after
 * an info message. Level 2 stores the task instead of starting it, or refuses while a benchmark
 * runs, and level 3 refuses it.
 */
package velrifen.impl.commands;

import net.minecraft.world.WorldServer;
import net.minecraft.world.border.WorldBorder;

import velrifen.base.api.TextUtil;
import velrifen.impl.commands.base.CommandBuilder;
import velrifen.impl.commands.base.CommandNode;
import velrifen.impl.commands.base.PregenCommand;
import velrifen.impl.commands.base.PregenCommands.CommandContext;
import velrifen.impl.commands.base.args.DimensionArgument;
import velrifen.impl.commands.base.args.EnumArgument;
import velrifen.impl.commands.base.args.PositionArgument;
import velrifen.impl.commands.base.args.RangeArgument;
import velrifen.impl.commands.base.args.StringArgument;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.GenShape;
import velrifen.impl.processor.generator.BenchmarkManager;
import velrifen.impl.processor.generator.GenerationType;
import velrifen.impl.processor.generator.tasks.ITask;
import velrifen.impl.processor.generator.tasks.SquareTask;

public class GenCommands {
    public static CommandNode createGenCommand() {
        CommandBuilder builder = new CommandBuilder("gen");

        PregenCommand executeRadius = GenCommands::executeRadius;

        builder.literal("radius");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Shape", EnumArgument.value(GenShape.class));
        builder.arg("Center", PositionArgument.chunkPos());
        // Radius and both expansion radii are capped at 25000 chunks. The handler is attached at
        // Radius, Dimension and Generation Type, and getArgumentOrDefault supplies FAST_CHECK_GEN
        // when no type was read.
        builder.arg("Radius", RangeArgument.chunkRange(1, 25000), executeRadius);
        builder.arg("Dimension", DimensionArgument.any(),executeRadius);
        builder.arg("Generation Type", EnumArgument.value(GenerationType.class),executeRadius)
                .popTop();

        PregenCommand executeExpansion = GenCommands::executeExpansion;

        builder.literal("expansion");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Shape", EnumArgument.value(GenShape.class));
        builder.arg("Center", PositionArgument.chunkPos());
        builder.arg("Min Radius", RangeArgument.chunkRange(1, 25000));
        builder.arg("Max Radius", RangeArgument.chunkRange(1, 25000), executeExpansion);
        builder.arg("Dimension", DimensionArgument.any(),executeExpansion);
        builder.arg("Generation Type", EnumArgument.value(GenerationType.class),executeExpansion)
                .popTop();

        PregenCommand executeArea = GenCommands::executeAreas;

        builder.literal("area");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Shape", EnumArgument.value(GenShape.class));
        builder.arg("From", PositionArgument.chunkPos());
        builder.arg("To", PositionArgument.chunkPos(),executeArea);
        builder.arg("Dimension", DimensionArgument.any(),executeArea);
        builder.arg("Generation Type", EnumArgument.value(GenerationType.class),executeArea)
                .popTop();

        PregenCommand executeWorldBorder = GenCommands::executeBorder;

        builder.literal("worldborder");
        // The worldborder branch attaches executeBorder already at Task Name, because the center
        // and size come from the dimension's world border rather than from arguments.
        builder.arg("Task Name", StringArgument.text(), executeWorldBorder);
        builder.arg("Dimension", DimensionArgument.any(),executeWorldBorder);
        builder.arg("Generation Type", EnumArgument.value(GenerationType.class),executeWorldBorder)
                .popTop();

        return builder.build();
    }

    /**
     * Generates the square covered by the dimension's world border, following the same disk-usage
     * levels as the other handlers.
     */
    private static void executeBorder(CommandContext context) {

        final String name = context.getArgument("Task Name", String.class);
        final int dimension = context.getDimension("Dimension");
        final GenerationType type = context.getArgumentOrDefault("Generation Type", GenerationType.class,GenerationType.FAST_CHECK_GEN);

        final WorldServer server = context.getWorld(dimension);

        // A null world ends the command with the missing-dimension message before the border is
        // read.
        if(server == null){
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        final WorldBorder border = server.func_175723_af();

        // Half of the border diameter, converted from blocks to chunks
        final int size = (int) (border.func_177741_h() / 2.0) >> 4;

        // The int cast happens before the shift: a diameter of 1000 gives 500, then 500 >> 4 = 31
        // chunks. SQUARE.calculateRadius turns that half-width into the chunk count
        // validateDiskUsage takes.
        final int memoryError = validateDiskUsage(GenShape.SQUARE.calculateRadius(size), dimension);

        if(memoryError == 3){
            context.sendFailure(TextUtil.taskOverflow(TextUtil.getWorldSize(GenShape.SQUARE.calculateRadius(size),dimension)));
            return;
        }
        if(memoryError == 1){
            context.sendSuccess(TextUtil.taskInfo(TextUtil.getWorldSize(GenShape.SQUARE.calculateRadius(size),dimension)));
        }

        // Each border value is cast to int before the shift, so 100.9 becomes 100 and then 6.
        // Negative values shift toward negative infinity, so -20 becomes -2.
        final ITask task = new SquareTask(name, dimension, type, new FilePos(((int) border.func_177731_f() >> 4), ((int) border.func_177721_g() >> 4)), size);

        // Level 2 stores the task instead of starting it. The store is refused while a benchmark
        // runs, and the warning is sent only when storeTask returns true. Either way the method
        // returns without calling startTask.
        if(memoryError == 2) {
            if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
                context.sendFailure(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if(context.storeTask(task)) {
                context.sendSuccess(TextUtil.taskWarning(TextUtil.getWorldSize(GenShape.SQUARE.calculateRadius(size), dimension), task.getName()));
            }
            return;
        }

        context.startTask(task);
    }

    /**
     * Generates a shaped area between two corners; the disk check runs on the normalised corners.
     */
    private static void executeAreas(CommandContext context) {
        final String name = context.getArgument("Task Name", String.class);
        final GenShape shape = context.getArgument("Shape", GenShape.class);
        final FilePos min = context.getArgument("From", FilePos.class);
        final FilePos max = context.getArgument("To", FilePos.class);
        final int dimension = context.getDimension("Dimension");
        final GenerationType type = context.getArgumentOrDefault("Generation Type", GenerationType.class,GenerationType.FAST_CHECK_GEN);

        if(context.getWorld(dimension) == null){
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        // Corners are sorted per axis as in the area deletion handler, so calculateRadius and
        // createAreaGenTask receive the smaller value first on both axes.
        final FilePos minPos = new FilePos(min.x < max.x ? min.x:max.x , min.z < max.z ? min.z:max.z);
        final FilePos maxPos = new FilePos(min.x > max.x ? min.x:max.x , min.z > max.z ? min.z:max.z);

        // The chunk count is recomputed from the shape for each message rather than kept in a
        // variable. Every call uses the same corners and gives the same count.
        final int memoryError = validateDiskUsage(shape.calculateRadius(minPos,maxPos),dimension);

        if(memoryError == 3){
            context.sendFailure(TextUtil.taskOverflow(TextUtil.getWorldSize(shape.calculateRadius(minPos,maxPos),dimension)));
            return;
        }
        if(memoryError == 1){
            context.sendSuccess(TextUtil.taskInfo(TextUtil.getWorldSize(shape.calculateRadius(minPos,maxPos),dimension)));
        }

        // The task is built before the level-2 branch because both the store path and startTask
        // use it.
        final ITask task = shape.createAreaGenTask(name, minPos, maxPos, type, dimension);

        if(memoryError == 2) {
            if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
                context.sendFailure(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if(context.storeTask(task)) {
                context.sendSuccess(TextUtil.taskWarning(TextUtil.getWorldSize(shape.calculateRadius(minPos, maxPos), dimension), task.getName()));
            }

            return;
        }

        context.startTask(task);
    }

    private static void executeExpansion(CommandContext context){
        final String name = context.getArgument("Task Name", String.class);
        final GenShape shape = context.getArgument("Shape", GenShape.class);
        final FilePos center = context.getArgument("Center", FilePos.class);
        final int minRadius = context.getArgument("Min Radius", Integer.class);
        final int maxRadius = context.getArgument("Max Radius", Integer.class);
        final int dimension = context.getDimension("Dimension");
        final GenerationType type = context.getArgumentOrDefault("Generation Type", GenerationType.class,GenerationType.FAST_CHECK_GEN);

        // Equal radii pass; only min greater than max is refused, and this happens before the
        // world lookup.
        if(minRadius > maxRadius){
            context.sendFailure(TextUtil.minBiggerThenMax());
            return;
        }

        if(context.getWorld(dimension) == null){
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        // The expansion count comes from both radii, so the disk check covers only what the shape
        // reports for that range.
        final int memoryError = validateDiskUsage(shape.calculateRadius(minRadius, maxRadius), dimension);

        if(memoryError == 3){
            context.sendFailure(TextUtil.taskOverflow(TextUtil.getWorldSize(shape.calculateRadius(minRadius,maxRadius), dimension)));
            return;
        }
        if(memoryError == 1){
            context.sendSuccess(TextUtil.taskInfo(TextUtil.getWorldSize(shape.calculateRadius(minRadius,maxRadius), dimension)));
        }

        final ITask task = shape.createExpansionGenTask(name, center.x, center.z, minRadius, maxRadius, type, dimension);

        if(memoryError == 2) {
            if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
                context.sendFailure(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if (context.storeTask(task)) {
                context.sendSuccess(TextUtil.taskWarning(TextUtil.getWorldSize(shape.calculateRadius(minRadius, maxRadius), dimension), task.getName()));
            }
            return;
        }

        context.startTask(task);
    }

    private static void executeRadius(CommandContext context){
        final String name = context.getArgument("Task Name", String.class);
        final GenShape shape = context.getArgument("Shape", GenShape.class);
        final FilePos center = context.getArgument("Center", FilePos.class);
        final int radius = context.getArgument("Radius", Integer.class);
        final int dimension = context.getDimension("Dimension");
        final GenerationType type = context.getArgumentOrDefault("Generation Type", GenerationType.class,GenerationType.FAST_CHECK_GEN);

        if(context.getWorld(dimension) == null){
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        // Level 1 falls through after its info message and still reaches startTask below.
        final int memoryError = validateDiskUsage(shape.calculateRadius(radius), dimension);

        if(memoryError == 3){
            context.sendFailure(TextUtil.taskOverflow(TextUtil.getWorldSize(shape.calculateRadius(radius), dimension)));
            return;
        }
        if(memoryError == 1){
            context.sendSuccess(TextUtil.taskInfo(TextUtil.getWorldSize(shape.calculateRadius(radius), dimension)));
        }

        final ITask task =  shape.createRadiusGenTask(name, center.x, center.z, radius, type, dimension);

        if(memoryError == 2) {
            if (BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
                context.sendFailure(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if(context.storeTask(task)) {
                context.sendSuccess(TextUtil.taskWarning(TextUtil.getWorldSize(shape.calculateRadius(radius), dimension), task.getName()));
            }
            return;
        }

        context.startTask(task);
    }

    /**
     * Rates the estimated world size against the free disk space:
     * 0 = fine, 1 = notable, 2 = nearly full, 3 = does not fit.
     */
    public static int validateDiskUsage(long chunks, int dimensionId){
        // The ratio compares TextUtil.getWorldSize for the chunk count with
        // TextUtil.getFreeMemory. Example: 40 against 100 gives 0.4, which is at least 0.3 and
        // below 0.8, so the result is 1. The thresholds are exclusive upper bounds, so exactly 1.0
        // returns 3. If free space is reported as 0, the double division yields Infinity or NaN;
        // both fail every comparison and fall through to 3.
        double used = (double) TextUtil.getWorldSize(chunks, dimensionId) / (double) TextUtil.getFreeMemory();

        if(used < 0.3){
            return 0;
        }
        else if(used < 0.8){
            return 1;
        }
        else if(used < 1){
            return 2;
        }
        else{
            return 3;
        }

    }
}
