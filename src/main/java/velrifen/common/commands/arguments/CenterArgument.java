package velrifen.common.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;

/**
 * The centre (or corner) of a task: an x and z block coordinate, each absolute or relative to the
 * sender ("~", "~16"), like a vanilla column position.
 */
public class CenterArgument implements ArgumentType<Coordinates> {

    public static CenterArgument center() {
        return new CenterArgument();
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return ColumnPosArgument.columnPos().parse(reader);
    }

    /**
     * Suggests the sender's own position, relative and, for a player, as numbers.
     */
    public static CompletableFuture<Suggestions> listSimpleSuggestion(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        if ("~ ~".startsWith(typed)) {
            builder.suggest("~ ~");
        }
        if (context.getSource().getEntity() != null) {
            BlockPos pos = context.getSource().getEntity().blockPosition();
            String column = pos.getX() + " " + pos.getZ();
            if (column.startsWith(typed)) {
                builder.suggest(column);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Resolves the typed block position against the sender and returns the chunk it lies in, with
     * the chunk x and z in the x and z of the result: every caller reads them as chunk coordinates.
     */
    public static BlockPos getVanillaBlockPos(Coordinates coordinates, CommandSourceStack source) {
        BlockPos pos = coordinates.getBlockPos(source);
        return new BlockPos(pos.getX() >> 4, pos.getY(), pos.getZ() >> 4);
    }
}
