/*
 * Builds the "delete" command tree and the handlers it dispatches to. Most handlers turn parsed
 * arguments into chunk deletion tasks; the dimension branch instead deletes a dimension's region
 * and data folders directly. Each branch is declared as a literal followed by its arguments, with
 * the handler passed to the arguments where it is attached, and popTop is called before the next
 * literal. Each handler reads its values from the CommandContext by the argument names declared
 * here. It then checks that the dimension is registered and either sends a failure or hands work
 * to the context.
 */
package velrifen.impl.commands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraft.world.storage.ThreadedFileIOBase;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.common.FMLCommonHandler;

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
import velrifen.impl.commands.base.args.TimeArgument;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.GenShape;
import velrifen.impl.processor.deleter.tasks.DeletionExcess;
import velrifen.impl.processor.deleter.tasks.DeletionSpecific;
import velrifen.impl.processor.deleter.tasks.DeletionTimeout;

public class DeletionCommands {
    /**
     * The argument names given here are the same strings the handlers pass to getArgument, so
     * renaming one side without the other breaks the lookup.
     */
    public static CommandNode createDeletionCommands() {
        CommandBuilder builder = new CommandBuilder("delete");

        PregenCommand executeRadius = DeletionCommands::executeRadius;

        builder.literal("radius");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Shape", EnumArgument.value(GenShape.class));
        builder.arg("Center", PositionArgument.chunkPos());
        // Radius is bounded to 1..25000 chunks. Both Radius and Dimension carry executeRadius, and
        // the handler reads the dimension through context.getDimension.
        builder.arg("Radius", RangeArgument.chunkRange(1, 25000),executeRadius);
        builder.arg("Dimension", DimensionArgument.any(), executeRadius)
                .popTop();

        PregenCommand executeExpansion = DeletionCommands::executeExpansion;

        builder.literal("expansion");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Shape", EnumArgument.value(GenShape.class));
        builder.arg("Center", PositionArgument.chunkPos());
        // Unlike the gen command, the deletion expansion radii reach up to Integer.MAX_VALUE. Each
        // radius is range-checked on its own, so their relative order is checked in
        // executeExpansion.
        builder.arg("Min Radius", RangeArgument.chunkRange(1, Integer.MAX_VALUE));
        builder.arg("Max Radius", RangeArgument.chunkRange(1, Integer.MAX_VALUE),executeExpansion);
        builder.arg("Dimension", DimensionArgument.any(), executeExpansion)
                .popTop();

        PregenCommand executeAreas = DeletionCommands::executeAreas;

        builder.literal("area");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Shape", EnumArgument.value(GenShape.class));
        builder.arg("From", PositionArgument.chunkPos());
        // From and To may come in any order, because executeAreas sorts them per axis.
        builder.arg("To", PositionArgument.chunkPos(),executeAreas);
        builder.arg("Dimension", DimensionArgument.any(), executeAreas)
                .popTop();

        PregenCommand executeTrim = DeletionCommands::executeTrim;

        builder.literal("trim");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Center", PositionArgument.chunkPos());
        builder.arg("Min Radius", RangeArgument.chunkMin(1), executeTrim);
        builder.arg("Dimension", DimensionArgument.any(), executeTrim)
                .popTop();

        PregenCommand executeTimeout = DeletionCommands::executeTimeOut;

        // This branch uses the same trim literal as the one above, adds a Min Time argument after
        // Min Radius, and routes to executeTimeOut.
        builder.literal("trim");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Center", PositionArgument.chunkPos());
        builder.arg("Min Radius", RangeArgument.chunkMin(1));
        builder.arg("Min Time", TimeArgument.time(), executeTimeout);
        builder.arg("Dimension", DimensionArgument.any(), executeTimeout)
                .popTop();

        PregenCommand executeSingle = DeletionCommands::executeSingle;

        builder.literal("single");
        builder.arg("Task Name", StringArgument.text());
        builder.arg("Position", PositionArgument.chunkPos(), executeSingle);
        builder.arg("Dimension", DimensionArgument.any(), executeSingle)
                .popTop();

        PregenCommand executeDimension = DeletionCommands::executeDimension;

        builder.literal("dimension");
        // The dimension branch takes only the dimension and runs executeDimension, which deletes
        // files rather than starting a task.
        builder.arg("Dimension", DimensionArgument.any(), executeDimension)
                .popTop();

        return builder.build();
    }

    /**
     * Deletes the region and data folders of an unloaded dimension in place. The checks run in
     * this order: the dimension is registered, its world is not loaded, context.isRunning() is
     * false, and at least one folder exists. Each failed check sends its own message and returns
     * before anything on disk is touched.
     */
    public static void executeDimension(CommandContext context) {
        final int dimension = context.getArgument("Dimension", Integer.class);

        if (!DimensionManager.isDimensionRegistered(dimension)) {
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        if (DimensionManager.getWorld(dimension) != null) {
            context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.dimension_loaded"));
            return;
        }

        // Refused while the context reports a running task, so this direct deletion cannot overlap
        // active work.
        if(context.isRunning()){
            context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.already_active_dimension"));
            return;
        }

        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();

        String folder = DimensionManager.getProviderType(dimension).func_186070_d().getSaveFolder();
        // The provider's save folder is resolved against the directory returned by the server
        // calls. A null folder resolves to ".", so in that case region and data are looked up
        // directly inside that directory.
        Path world = server.func_71254_M().func_186352_b(server.func_71270_I(),".").toPath().resolve(folder==null ? "." : folder);
        Path region = world.resolve("region");
        Path data = world.resolve("data");

        // Existence is recorded once, and each folder is walked only if it was present. When
        // neither is present there is nothing to delete, and a failure is sent instead.
        boolean regionExists = Files.exists(region);
        boolean dataExists = Files.exists(data);

        if (!regionExists && !dataExists) {
            context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.dimension.no_data"));
            return;
        }
        
        // Flush pending chunk writes and release open region files before deleting them
        try{
            ThreadedFileIOBase.func_178779_a().func_75734_a();
            RegionFileCache.func_76551_a(); 

        }catch (Exception ignore){}

        try {
            if(regionExists) {
                // Files.walk lists a directory before its contents. Sorting in reverse order puts
                // children ahead of their parents, so each directory is already empty when it is
                // deleted. For example, region/r.0.0.mca sorts before region. The
                // try-with-resources closes the walk stream.
                try(Stream<Path> walk = Files.walk(region)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(TextUtil::delete);
                }
            }
            if(dataExists) {
                try(Stream<Path> walk = Files.walk(data)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(TextUtil::delete);
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
            context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.dimension.failure"));
            return;
        }
        context.sendSuccess(TextUtil.translate("deleter.chunk_pregen.dimension", TextUtil.dimension(dimension)));

    }

    /**
     * Queues a DeletionSpecific for the one chunk position given, after the registration check.
     */
    public static void executeSingle(CommandContext context) {
        final String name = context.getArgument("Task Name", String.class);
        final FilePos position = context.getArgument("Position", FilePos.class);
        final int dimension = context.getDimension("Dimension");


        if (!DimensionManager.isDimensionRegistered(dimension)) {
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        // Arrays.asList wraps position.asLong() into a one-element list, which is the form
        // DeletionSpecific takes for its positions.
        context.startTask(new DeletionSpecific(name, dimension, Arrays.asList(position.asLong())));
    }

    /**
     * Builds a DeletionTimeout from the center, the minimum radius and Min Time. Min Time is read
     * as a Long, and chunkMin supplies the radius lower bound of 1.
     */
    public static void executeTimeOut(CommandContext context) {
        final String name = context.getArgument("Task Name", String.class);
        final FilePos center = context.getArgument("Center", FilePos.class);
        final int radius = context.getArgument("Min Radius", Integer.class);
        final long time = context.getArgument("Min Time", Long.class);
        final int dimension = context.getDimension("Dimension");


        if (!DimensionManager.isDimensionRegistered(dimension)) {
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        context.startTask(new DeletionTimeout(name, dimension, center, radius, time));

    }

    /**
     * Queues a DeletionExcess around the center with the given minimum radius. The argument only
     * has a lower bound, so no upper limit applies.
     */
    public static void executeTrim(CommandContext context) {
        final String name = context.getArgument("Task Name", String.class);
        final FilePos center = context.getArgument("Center", FilePos.class);
        final int radius = context.getArgument("Min Radius", Integer.class);
        final int dimension = context.getDimension("Dimension");

        if (!DimensionManager.isDimensionRegistered(dimension)) {
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        context.startTask(new DeletionExcess(name, dimension, center, radius));

    }

    private static void executeAreas(CommandContext context) {
        final String name = context.getArgument("Task Name", String.class);
        final GenShape shape = context.getArgument("Shape", GenShape.class);
        final FilePos min = context.getArgument("From", FilePos.class);
        final FilePos max = context.getArgument("To", FilePos.class);
        final int dimension = context.getDimension("Dimension");

        if(!DimensionManager.isDimensionRegistered(dimension)){
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        // From and To are normalised per axis, so minPos holds the smaller coordinate and maxPos
        // the larger. Example: From (5, -3) and To (2, 7) give minPos (2, -3) and maxPos (5, 7).
        final FilePos minPos = new FilePos(min.x < max.x ? min.x:max.x , min.z < max.z ? min.z:max.z);
        final FilePos maxPos = new FilePos(min.x > max.x ? min.x:max.x , min.z > max.z ? min.z:max.z);

        // The shape chosen by the user builds the area task, so the same corners can produce
        // different deletion footprints.
        context.startTask(shape.createAreaDeleteTask(name,minPos, maxPos, dimension));
    }

    private static void executeExpansion(CommandContext context){
        final String name = context.getArgument("Task Name", String.class);
        final GenShape shape = context.getArgument("Shape", GenShape.class);
        final FilePos center = context.getArgument("Center", FilePos.class);
        final int minRadius = context.getArgument("Min Radius", Integer.class);
        final int maxRadius = context.getArgument("Max Radius", Integer.class);
        final int dimension = context.getDimension("Dimension");

        // Only min greater than max is refused, and equal radii pass. This runs before the
        // dimension check, so a bad radius pair is reported first.
        if(minRadius > maxRadius){
            context.sendFailure(TextUtil.minBiggerThenMax());
            return;
        }

        if(!DimensionManager.isDimensionRegistered(dimension)){
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        // Only the center's x and z are passed on; the shape constructs the actual task.
        context.startTask(shape.createExpansionDeleteTask(name, center.x, center.z, minRadius,maxRadius, dimension));
    }

    private static void executeRadius(CommandContext context){
        final String name = context.getArgument("Task Name", String.class);
        final GenShape shape = context.getArgument("Shape", GenShape.class);
        final FilePos center = context.getArgument("Center", FilePos.class);
        final int radius = context.getArgument("Radius", Integer.class);
        final int dimension = context.getDimension("Dimension");

        if(!DimensionManager.isDimensionRegistered(dimension)){
            context.sendFailure(TextUtil.dimensionMissing());
            return;
        }

        // The radius has already been clamped to 1..25000 by the argument, so no further bound
        // check happens here.
        context.startTask(shape.createRadiusDeleteTask(name, center.x, center.z, radius, dimension));
    }
}
