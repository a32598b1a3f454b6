/*
 * Builds the "gen" command tree and runs its four subcommands, radius, expansion, area and
 * worldborder, each of which turns parsed arguments into an ITask. createGenStart registers either
 * typed arguments (enums, CenterArgument, RadiusArgument) or plain words and vanilla column
 * positions with suggestion lists. The execute methods accept both forms by checking for a String
 * value first. Each handler checks that the dimension is loaded and applies a size limit, then
 * asks validateDiskUsage for a level from 0 to 3. It then rejects the task, stores it through the
 * generation manager, or starts it on ServerManager, sending warnings along the way.
 */
package velrifen.common.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.command.EnumArgument;

import velrifen.base.api.TextUtil;
import velrifen.common.commands.arguments.CenterArgument;
import velrifen.common.commands.arguments.RadiusArgument;
import velrifen.common.generator.GenerationType;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.generator.tasks.SquareTask;
import velrifen.common.manager.BenchmarkManager;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.CommandBuilder;
import velrifen.common.utils.misc.CommandWrapper;
import velrifen.common.utils.misc.GenShape;

public class GenCommand
{
    /**
     * Shared instance; createGenStart is its only instance method, while every handler and
     * suggestion provider is static.
     */
    public static GenCommand INSTANCE = new GenCommand();

    /**
     * advArgs picks typed arguments or plain word arguments, but both variants use the same
     * argument names, which the execute methods look up by string, so renaming an argument here
     * means renaming it in the matching handler too.
     */
    public CommandBuilder createGenStart(boolean advArgs)
    {
        CommandBuilder builder = new CommandBuilder("gen");

        // The handler is passed to Radius and each argument after it, not to Task Name, Shape or
        // Center; when Generation Type is absent, executeRadius falls back to FAST_CHECK_GEN.
        Consumer<CommandWrapper> radius = GenCommand::executeRadius;
        builder.literal("radius");
        builder.arg("Task Name", StringArgumentType.word());
        if(advArgs)
        {
            builder.arg("Shape", EnumArgument.enumArgument(GenShape.class));
            builder.arg("Center", CenterArgument.center());
            // The argument type allows up to 25000, but executeRadius rejects any radius above
            // 500.
            builder.arg("Radius", RadiusArgument.integer(1, 25000), radius);
            builder.arg("Dimension", DimensionArgument.dimension(), radius);
            builder.arg("Generation Type", EnumArgument.enumArgument(GenerationType.class), GenCommand::listSuggestions, radius).popTop();
        }
        else
        {
            // In the plain form Shape is a free word, converted later with GenShape.valueOf, which
            // accepts only an exact constant name; listShape offers the constants' toString values
            // as completions.
            builder.arg("Shape", StringArgumentType.word(), GenCommand::listShape);
            builder.arg("Center", ColumnPosArgument.columnPos(), CenterArgument::listSimpleSuggestion);
            builder.arg("Radius", IntegerArgumentType.integer(1, 25000), radius);
            builder.arg("Dimension", DimensionArgument.dimension(), radius);
            builder.arg("Generation Type", StringArgumentType.word(), GenCommand::listSuggestions, radius).popTop();
        }

        Consumer<CommandWrapper> expansion = GenCommand::executeExpansion;
        builder.literal("expansion");
        builder.arg("Task Name", StringArgumentType.word());
        if(advArgs)
        {
            builder.arg("Shape", EnumArgument.enumArgument(GenShape.class));
            builder.arg("Center", CenterArgument.center());
            // Neither radius has an upper bound here; executeExpansion limits the work through the
            // one-million cap on calculateRadius(min, max) instead.
            builder.arg("Min Radius", RadiusArgument.integer(1));
            builder.arg("Max Radius", RadiusArgument.integer(1), expansion);
            builder.arg("Dimension", DimensionArgument.dimension(), expansion);
            builder.arg("Generation Type", EnumArgument.enumArgument(GenerationType.class), GenCommand::listSuggestions, expansion).popTop();
        }
        else
        {
            builder.arg("Shape", StringArgumentType.word(), GenCommand::listShape);
            builder.arg("Center", ColumnPosArgument.columnPos(), CenterArgument::listSimpleSuggestion);
            builder.arg("Min Radius", IntegerArgumentType.integer(1));
            builder.arg("Max Radius", IntegerArgumentType.integer(1), expansion);
            builder.arg("Dimension", DimensionArgument.dimension(), expansion);
            builder.arg("Generation Type", StringArgumentType.word(), GenCommand::listSuggestions, expansion).popTop();
        }

        Consumer<CommandWrapper> area = GenCommand::executeArea;
        builder.literal("area");
        builder.arg("Task Name", StringArgumentType.word());
        if(advArgs)
        {
            builder.arg("Shape", EnumArgument.enumArgument(GenShape.class));
            // area takes two corners, so its handler is attached only from To onward.
            builder.arg("From", CenterArgument.center());
            builder.arg("To", CenterArgument.center(), area);
            builder.arg("Dimension", DimensionArgument.dimension(), area);
            builder.arg("Generation Type", EnumArgument.enumArgument(GenerationType.class), GenCommand::listSuggestions, area).popTop();
        }
        else
        {
            builder.arg("Shape", StringArgumentType.word(), GenCommand::listShape);
            builder.arg("From", ColumnPosArgument.columnPos(), CenterArgument::listSimpleSuggestion);
            builder.arg("To", ColumnPosArgument.columnPos(), CenterArgument::listSimpleSuggestion, area);
            builder.arg("Dimension", DimensionArgument.dimension(), area);
            builder.arg("Generation Type", StringArgumentType.word(), GenCommand::listSuggestions, area).popTop();
        }

        // worldborder has no shape, center or radius, because executeWorldBorder derives a square
        // task from the dimension's border; the handler sits on Task Name, so a name alone is
        // enough.
        Consumer<CommandWrapper> border = GenCommand::executeWorldBorder;
        builder.literal("worldborder");
        builder.arg("Task Name", StringArgumentType.word(), border);
        builder.arg("Dimension", DimensionArgument.dimension(), border);
        if(advArgs)
            builder.arg("Generation Type", EnumArgument.enumArgument(GenerationType.class), GenCommand::listSuggestions, border).popTop();
        else
            builder.arg("Generation Type", StringArgumentType.word(), GenCommand::listSuggestions, border).popTop();

        return builder;
    }

    /**
     * Suggests each GenShape whose toString starts with the typed text, compared in lower case
     * under Locale.ROOT; empty input matches and lists all of them, and the suggested text keeps
     * its original case.
     */
    private static CompletableFuture<Suggestions> listShape(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        String s = builder.getRemaining().toLowerCase(Locale.ROOT);
        Stream.of(GenShape.values()).filter((e) -> e.toString().toLowerCase(Locale.ROOT).startsWith(s)).forEach((e) -> builder.suggest(e.toString()));
        return builder.buildFuture();
    }

    /**
     * Same case-insensitive prefix matching as listShape over GenerationType, with each suggestion
     * carrying the tooltip returned by createSuggestion.
     */
    private static CompletableFuture<Suggestions> listSuggestions(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        String s = builder.getRemaining().toLowerCase(Locale.ROOT);
        Stream.of(GenerationType.values()).filter((e) -> e.toString().toLowerCase(Locale.ROOT).startsWith(s)).forEach((e) -> builder.suggest(e.toString(), e.createSuggestion()));
        return builder.buildFuture();
    }

    /**
     * Creates a SquareTask covering the world border of the chosen dimension, behind the same
     * dimension check and disk-usage gate as the other handlers.
     */
    private static void executeWorldBorder(CommandWrapper source)
    {
        String name = source.get("Task Name", String.class);
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        // A plain word goes through valueOf and must be an exact constant name; the enum form is
        // read directly with FAST_CHECK_GEN as the default when no value was given.
        GenerationType gen = source.hasValue("Generation Type", String.class) ? GenerationType.valueOf(source.get("Generation Type", String.class)) : source.getOrDefault("Generation Type", GenerationType.class, GenerationType.FAST_CHECK_GEN);
        // Must run before getWorldBorder, because the same level lookup is dereferenced there.
        if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
        {
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        WorldBorder border = ServerLifecycleHooks.getCurrentServer().getLevel(dimension).getWorldBorder();
        // Border size is a diameter in blocks: halving gives a radius and shifting by 4 gives
        // chunks. The cast binds before the shift, so a 10000-block border gives 5000 >> 4 = 312
        // chunks, while a 20000-block border gives 625 and is rejected.
        int size = (int) (border.getSize() / 2.0) >> 4;
        if(size > 500)
        {
            source.sendErrorMessage(TextUtil.radiusToBig());
            return;
        }
        // Level 3 aborts, level 1 adds an info message, level 2 stores the task instead of
        // starting it, and level 0 goes straight to starting it.
        int memoryError = validateDiskUsage(GenShape.SQUARE.calculateRadius(size), dimension);
        if(memoryError == 3)
        {
            source.sendErrorMessage(TextUtil.taskOverflow(TextUtil.getWorldSize(GenShape.SQUARE.calculateRadius(size), dimension)));
            return;
        }
        if(memoryError == 1)
            source.sendFeedBackMessage(TextUtil.taskInfo(TextUtil.getWorldSize(GenShape.SQUARE.calculateRadius(size), dimension)));
        // The border center in blocks is shifted to a chunk coordinate; the arithmetic shift
        // rounds down, so a center at x = -1 falls in chunk -1, not 0.
        ITask task = new SquareTask(name, dimension, gen.getIndex(), new ChunkPos((int) border.getCenterX() >> 4, (int) border.getCenterZ() >> 4), size);
        // At level 2 the task is only stored, and not even that while a benchmark runs; the
        // warning naming the task is sent only when storeTask returns true.
        if(memoryError == 2)
        {
            if(BenchmarkManager.INSTANCE.isBenchmarkRunning())
            {
                source.accept(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if(ServerManager.INSTANCE.generation.storeTask(task, source, ServerLifecycleHooks.getCurrentServer()))
                source.sendFeedBackMessage(TextUtil.taskWarning(TextUtil.getWorldSize(GenShape.SQUARE.calculateRadius(size), dimension), task.getName()));
            return;
        }
        // Only levels 0 and 1 reach this point, and the task starts at once for the sender.
        ServerManager.INSTANCE.startTask(task, source.getSenderId(), source);
    }

    /**
     * Builds an area task of the chosen shape between two corners, after the dimension, span and
     * disk-usage checks.
     */
    private static void executeArea(CommandWrapper source)
    {
        String name = source.get("Task Name", String.class);
        GenShape shape = source.hasValue("Shape", String.class) ? GenShape.valueOf(source.get("Shape", String.class)) : source.get("Shape", GenShape.class);
        BlockPos min = CenterArgument.getVanillaBlockPos(source.get("From", Coordinates.class), source.getSource());
        BlockPos max = CenterArgument.getVanillaBlockPos(source.get("To", Coordinates.class), source.getSource());
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
        {
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }

        // The span limit is measured in absolute chunk difference on each axis, independent of
        // argument order.
        if(Math.abs(max.getX() - min.getX()) > 500 || Math.abs(max.getZ() - min.getZ()) > 500)
        {
            source.sendErrorMessage(TextUtil.radiusToBig());
            return;
        }

        // Orders the corners per axis so From and To may be typed either way round: From (10, -5)
        // and To (-3, 7) give minPos (-3, -5) and maxPos (10, 7). The values go straight into
        // ChunkPos, whose constructor takes chunk coordinates.
        ChunkPos minPos = new ChunkPos(min.getX() < max.getX() ? min.getX() : max.getX(), min.getZ() < max.getZ() ? min.getZ() : max.getZ());
        ChunkPos maxPos = new ChunkPos(min.getX() > max.getX() ? min.getX() : max.getX(), min.getZ() > max.getZ() ? min.getZ() : max.getZ());
        int memoryError = validateDiskUsage(shape.calculateRadius(minPos, maxPos), dimension);
        if(memoryError == 3)
        {
            source.sendErrorMessage(TextUtil.taskOverflow(TextUtil.getWorldSize(shape.calculateRadius(minPos, maxPos), dimension)));
            return;
        }
        if(memoryError == 1)
            source.sendFeedBackMessage(TextUtil.taskInfo(TextUtil.getWorldSize(shape.calculateRadius(minPos, maxPos), dimension)));
        GenerationType gen = source.hasValue("Generation Type", String.class) ? GenerationType.valueOf(source.get("Generation Type", String.class)) : source.getOrDefault("Generation Type", GenerationType.class, GenerationType.FAST_CHECK_GEN);
        ITask task = shape.createAreaGenTask(name, minPos, maxPos, gen, dimension);
        if(memoryError == 2)
        {
            if(BenchmarkManager.INSTANCE.isBenchmarkRunning())
            {
                source.accept(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if(ServerManager.INSTANCE.generation.storeTask(task, source, ServerLifecycleHooks.getCurrentServer()))
                source.sendFeedBackMessage(TextUtil.taskWarning(TextUtil.getWorldSize(shape.calculateRadius(minPos, maxPos), dimension), task.getName()));
            return;
        }
        ServerManager.INSTANCE.startTask(task, source.getSenderId(), source);
    }

    /**
     * Builds a task of the chosen shape around Center, with Radius as its size.
     */
    private static void executeRadius(CommandWrapper source)
    {
        String name = source.get("Task Name", String.class);
        GenShape shape = source.hasValue("Shape", String.class) ? GenShape.valueOf(source.get("Shape", String.class)) : source.get("Shape", GenShape.class);
        BlockPos center = CenterArgument.getVanillaBlockPos(source.get("Center", Coordinates.class), source.getSource());
        int radius = source.get("Radius", Integer.class);
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
        {
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        // Values from 501 to 25000 pass the argument parser but are rejected here.
        if(radius > 500)
        {
            source.sendErrorMessage(TextUtil.radiusToBig());
            return;
        }
        int memoryError = validateDiskUsage(shape.calculateRadius(radius), dimension);
        if(memoryError == 3)
        {
            source.sendErrorMessage(TextUtil.taskOverflow(TextUtil.getWorldSize(shape.calculateRadius(radius), dimension)));
            return;
        }
        if(memoryError == 1)
            source.sendFeedBackMessage(TextUtil.taskInfo(TextUtil.getWorldSize(shape.calculateRadius(radius), dimension)));
        GenerationType gen = source.hasValue("Generation Type", String.class) ? GenerationType.valueOf(source.get("Generation Type", String.class)) : source.getOrDefault("Generation Type", GenerationType.class, GenerationType.FAST_CHECK_GEN);
        // The center's block X and Z are handed to the shape's task factory unchanged, together
        // with the radius.
        ITask task = shape.createRadiusGenTask(name, center.getX(), center.getZ(), radius, gen, dimension);
        if(memoryError == 2)
        {
            if(BenchmarkManager.INSTANCE.isBenchmarkRunning())
            {
                source.accept(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if(ServerManager.INSTANCE.generation.storeTask(task, source, ServerLifecycleHooks.getCurrentServer()))
                source.sendFeedBackMessage(TextUtil.taskWarning(TextUtil.getWorldSize(shape.calculateRadius(radius), dimension), task.getName()));
            return;
        }
        ServerManager.INSTANCE.startTask(task, source.getSenderId(), source);
    }

    /**
     * Builds an expansion task from Min Radius out to Max Radius around Center.
     */
    private static void executeExpansion(CommandWrapper source)
    {
        String name = source.get("Task Name", String.class);
        GenShape shape = source.hasValue("Shape", String.class) ? GenShape.valueOf(source.get("Shape", String.class)) : source.get("Shape", GenShape.class);
        BlockPos center = CenterArgument.getVanillaBlockPos(source.get("Center", Coordinates.class), source.getSource());
        int minRadius = source.get("Min Radius", Integer.class);
        int maxRadius = source.get("Max Radius", Integer.class);

        // Equal radii pass; only a minimum larger than the maximum is rejected.
        if(minRadius > maxRadius)
        {
            source.sendErrorMessage(TextUtil.minBiggerThenMax());
            return;
        }
        // This cap is checked before the dimension lookup; the error message includes the largest
        // radius findRadius finds under one million.
        if(shape.calculateRadius(minRadius, maxRadius) > 1_000_000L)
        {
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.expansion_to_big", findRadius(minRadius, maxRadius, shape)));
            return;
        }
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
        {
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        int memoryError = validateDiskUsage(shape.calculateRadius(minRadius, maxRadius), dimension);
        if(memoryError == 3)
        {
            source.sendErrorMessage(TextUtil.taskOverflow(TextUtil.getWorldSize(shape.calculateRadius(minRadius, maxRadius), dimension)));
            return;
        }
        if(memoryError == 1)
            source.sendFeedBackMessage(TextUtil.taskInfo(TextUtil.getWorldSize(shape.calculateRadius(minRadius, maxRadius), dimension)));
        GenerationType gen = source.hasValue("Generation Type", String.class) ? GenerationType.valueOf(source.get("Generation Type", String.class)) : source.getOrDefault("Generation Type", GenerationType.class, GenerationType.FAST_CHECK_GEN);
        ITask task = shape.createExpansionGenTask(name, center.getX(), center.getZ(), minRadius, maxRadius, gen, dimension);
        if(memoryError == 2)
        {
            if(BenchmarkManager.INSTANCE.isBenchmarkRunning())
            {
                source.accept(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
                return;
            }

            if(ServerManager.INSTANCE.generation.storeTask(task, source, ServerLifecycleHooks.getCurrentServer()))
                source.sendFeedBackMessage(TextUtil.taskWarning(TextUtil.getWorldSize(shape.calculateRadius(minRadius, maxRadius), dimension), task.getName()));
            return;
        }
        ServerManager.INSTANCE.startTask(task, source.getSenderId(), source);
    }

    /**
     * @param chunks to generate
     * @return 0 = no warning, 1 = warn, 2 = task warning, 3 = task overflow warning
     */
    public static int validateDiskUsage(long chunks, ResourceKey<Level> dimension)
    {
        // The ratio of the estimated world size for these chunks to TextUtil.getFreeMemory() picks
        // the level: 0.2 gives 0, 0.5 gives 1, 0.9 gives 2, and 1.0 or more gives 3. The numerator
        // is a double, so a zero denominator yields Infinity or NaN, and both fail every
        // comparison and return 3.
        double usage = (double) TextUtil.getWorldSize(chunks, dimension) / TextUtil.getFreeMemory();
        if(usage < 0.3)
            return 0;
        if(usage < 0.8)
            return 1;
        if(usage < 1.0)
            return 2;
        return 3;
    }

    /**
     * Returns the largest radius whose calculateRadius, minus that of startRadius, stays under one
     * million, provided calculateRadius grows with the radius: it steps down from endRadius in
     * coarse steps, then climbs back one at a time.
     */
    private static int findRadius(int startRadius, int endRadius, GenShape shape)
    {
        // The coarse step is a hundredth of the span, at least 1: radii 100 to 1100 step by 10,
        // and a span under 100 steps by 1.
        int diff = Math.max(1, (endRadius - startRadius) / 100);
        long baseValue = shape.calculateRadius(startRadius);

        int value = endRadius;

        while(shape.calculateRadius(value) - baseValue >= 1_000_000L)
            value -= diff;

        // Undoes the coarse overshoot; the loop stops on the last value before the next one would
        // reach the cap.
        while(shape.calculateRadius(value + 1) - baseValue < 1_000_000L)
            value++;

        return value;
    }
}
