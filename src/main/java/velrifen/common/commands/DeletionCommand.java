/*
 * Registers the "delete" command tree and turns each of its four branches into a chunk deletion
 * task. The radius and expansion branches build a shaped task through GenShape. The trim branch
 * builds a DeletionExcess task, and the timedtrim branch builds a DeletionTimeOut task. When
 * advArgs is set, arguments use the custom CenterArgument, RadiusArgument and enum types.
 * Otherwise they use vanilla column positions, plain integers and a word for the shape, and the
 * executors accept either form. Every executor reads its arguments by name, checks that the
 * dimension exists on the server and passes the task to ServerManager with the sender as owner.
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
import net.minecraft.commands.arguments.TimeArgument;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.command.EnumArgument;

import velrifen.base.api.TextUtil;
import velrifen.common.commands.arguments.CenterArgument;
import velrifen.common.commands.arguments.RadiusArgument;
import velrifen.common.deleter.tasks.DeletionExcess;
import velrifen.common.deleter.tasks.DeletionTimeOut;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.CommandBuilder;
import velrifen.common.utils.misc.CommandWrapper;
import velrifen.common.utils.misc.GenShape;

public class DeletionCommand {

    public static CommandBuilder createDeletionCommand(boolean advArgs){
        CommandBuilder builder = new CommandBuilder("delete");
        // Each executor is attached to its last required argument and again to "Dimension". The
        // branch can therefore run at either node, and popTop() closes the branch before the next
        // literal is added.
        final Consumer<CommandWrapper> RADIUS = DeletionCommand::executeRadius;
        builder.literal("radius");
        builder.arg("Task Name" , StringArgumentType.word());
        // Radius is bounded to 1..25000 in both modes. The expansion and trim radii below only
        // have a lower bound of 1.
        if(advArgs) {
            builder.arg("Shape", EnumArgument.enumArgument(GenShape.class));
            builder.arg("Center" , CenterArgument.center());
            builder.arg("Radius" , RadiusArgument.integer(1, 25000), RADIUS);
        }
        else {
            builder.arg("Shape", StringArgumentType.word(), DeletionCommand::listShape);
            builder.arg("Center" , ColumnPosArgument.columnPos(), CenterArgument::listSimpleSuggestion);
            builder.arg("Radius" , IntegerArgumentType.integer(1, 25000) , RADIUS);
        }
        builder.arg("Dimension", DimensionArgument.dimension() , RADIUS).popTop();

        final Consumer<CommandWrapper> EXPANSION = DeletionCommand::executeExpansion;
        builder.literal("expansion");
        builder.arg("Task Name" , StringArgumentType.word());
        if(advArgs) {
            builder.arg("Shape", EnumArgument.enumArgument(GenShape.class));
            builder.arg("Center" , CenterArgument.center());
            builder.arg("Min Radius" , RadiusArgument.integer(1));
            builder.arg("Max Radius" ,RadiusArgument.integer(1), EXPANSION);
        }
        else {
            builder.arg("Shape", StringArgumentType.word(), DeletionCommand::listShape);
            builder.arg("Center" , ColumnPosArgument.columnPos(), CenterArgument::listSimpleSuggestion);
            builder.arg("Min Radius" , IntegerArgumentType.integer(1));
            builder.arg("Max Radius" , IntegerArgumentType.integer(1) , EXPANSION);
        }
        builder.arg("Dimension", DimensionArgument.dimension() , EXPANSION).popTop();

        final Consumer<CommandWrapper> TRIM = DeletionCommand::exececuteTrim;
        builder.literal("trim");
        builder.arg("Task Name" , StringArgumentType.word());
        if(advArgs) {
            builder.arg("Center" , CenterArgument.center());
            // In the trim branch, Min Radius carries the executor in both modes, so trim can run
            // without a dimension.
            builder.arg("Min Radius" , RadiusArgument.integer(1), TRIM);
        }
        else {
            builder.arg("Center" , ColumnPosArgument.columnPos(),CenterArgument::listSimpleSuggestion);
            builder.arg("Min Radius" , IntegerArgumentType.integer(1), TRIM);
        }
        builder.arg("Dimension", DimensionArgument.dimension() , TRIM).popTop();

        final Consumer<CommandWrapper> CLEANUP = DeletionCommand::executeCleanup;
        builder.literal("timedtrim");
        builder.arg("Task Name" , StringArgumentType.word());
        if(advArgs) {
            builder.arg("Center" , CenterArgument.center());
            // In timedtrim, Min Radius carries no executor, so the command can only run once Min
            // Time has been given.
            builder.arg("Min Radius" , RadiusArgument.integer(1));
        }
        else {
            builder.arg("Center" , ColumnPosArgument.columnPos(),CenterArgument::listSimpleSuggestion);
            builder.arg("Min Radius" , IntegerArgumentType.integer(1));
        }
        // TimeArgument parses values such as 10s or 1d into a tick count, so 10s reaches
        // executeCleanup as 200.
        builder.arg("Min Time" , TimeArgument.time() , CLEANUP);
        builder.arg("Dimension", DimensionArgument.dimension() , CLEANUP).popTop();

        return builder;
    }

    /**
     * Suggests shapes whose toString starts with the typed text, ignoring case, without tooltips.
     * In simple mode this is the only guide, because the parser accepts any word.
     */
    private static CompletableFuture<Suggestions> listShape(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String s = builder.getRemaining().toLowerCase(Locale.ROOT);
        Stream.of(GenShape.values())
                .filter(e -> e.toString().toLowerCase(Locale.ROOT).startsWith(s))
                .forEach(e -> builder.suggest(e.toString()));
        return builder.buildFuture();
    }

    /**
     * Runs timedtrim. It reads Min Time as the integer tick count that DeletionTimeOut receives as
     * its time-out.
     */
    private static void executeCleanup(CommandWrapper source){
        String name = source.get("Task Name",String.class);
        // Coordinates are resolved against the command source, so relative input such as ~ ~ uses
        // the sender's position.
        BlockPos center = CenterArgument.getVanillaBlockPos(source.get("Center" , Coordinates.class) , source.getSource());
        int radius = source.get("Min Radius" , Integer.class);
        int timeOut = source.get("Min Time" , Integer.class);
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        if(source.getSource().getServer().getLevel(dimension) == null){
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        ServerManager.INSTANCE.startTask(new DeletionTimeOut(name,dimension , new ChunkPos(center.getX(),center.getZ()),radius,timeOut),source.getSenderId() , source);
    }

    private static void exececuteTrim(CommandWrapper source){
        String name = source.get("Task Name",String.class);
        BlockPos center = CenterArgument.getVanillaBlockPos(source.get("Center" , Coordinates.class) , source.getSource());
        int radius = source.get("Min Radius" , Integer.class);
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        if(source.getSource().getServer().getLevel(dimension) == null){
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        ServerManager.INSTANCE.startTask(new DeletionExcess(name,dimension, new ChunkPos(center.getX(),center.getZ()),radius),source.getSenderId() , source);
    }

    private static void executeRadius(CommandWrapper source){
        String name = source.get("Task Name",String.class);
        // In simple mode Shape was parsed as a String and must equal a GenShape constant name
        // exactly, including letter case, or valueOf throws IllegalArgumentException. In advanced
        // mode the parsed enum is read directly.
        GenShape shape = source.hasValue("Shape",String.class)?GenShape.valueOf(source.get("Shape",String.class)):source.get("Shape",GenShape.class);
        BlockPos center = CenterArgument.getVanillaBlockPos(source.get("Center" , Coordinates.class) , source.getSource());
        int radius = source.get("Radius" , Integer.class);
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        if(source.getSource().getServer().getLevel(dimension) == null){
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        // The shape builds the concrete task from the block X and Z of the center, the radius and
        // the dimension.
        ServerManager.INSTANCE.startTask(shape.createRadiusDeleteTask(name,center.getX(),center.getZ(),radius,dimension),source.getSenderId() , source);
    }

    private static void executeExpansion(CommandWrapper source){
        String name = source.get("Task Name",String.class);
        GenShape shape = source.hasValue("Shape",String.class)?GenShape.valueOf(source.get("Shape",String.class)):source.get("Shape",GenShape.class);
        BlockPos center = CenterArgument.getVanillaBlockPos(source.get("Center" , Coordinates.class) , source.getSource());
        int minRadius = source.get("Min Radius" , Integer.class);
        int maxRadius = source.get("Max Radius" , Integer.class);
        // The order check runs before the size check, so min greater than max is reported as that
        // error. The size check limits the area between the two radii, measured as a difference of
        // squares. For example, max 31622 and min 1 give 999950884 - 1 = 999950883, which passes,
        // while max 31623 gives 1000014128, which is rejected.
        if(minRadius > maxRadius) {
            source.sendErrorMessage(TextUtil.minBiggerThenMax());
            return;
        }
        // computed in long so large radii cannot overflow past the limit
        if(((long)maxRadius*maxRadius - (long)minRadius*minRadius) > 1000000000L){
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.deletion_to_big"));
            return;
        }
        // The dimension is looked up only after both radius checks pass.
        ResourceKey<Level> dimension = source.getDimension("Dimension");
        if(source.getSource().getServer().getLevel(dimension) == null){
            source.sendErrorMessage(TextUtil.dimensionMissing());
            return;
        }
        ServerManager.INSTANCE.startTask(shape.createExpansionDeleteTask(name,center.getX(),center.getZ(),minRadius,maxRadius,dimension),source.getSenderId() , source);
    }

}
