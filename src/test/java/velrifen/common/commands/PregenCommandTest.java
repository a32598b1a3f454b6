/*
 * Builds the /pregen Brigadier tree in memory with PregenCommand.registerCommand, with and without
 * advanced arguments, and parses or executes lines against it without a running server.
 * assertComplete is the shared check: a line must be read to its end and stop on a node that
 * carries a command. One test runs every syntax through both trees. Another checks the syntax
 * error text and which root command each permission level sees. The last reads a typed centre back
 * as a chunk position. Each test builds its own dispatcher through tree(), while OP is one source
 * shared by all.
 */
package velrifen.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velrifen.common.commands.arguments.CenterArgument;

class PregenCommandTest {
    /**
     * Permission level 4, enough for every /pregen branch; shared by all tests because nothing
     * here changes it.
     */
    static final CommandSourceStack OP = source(4);

    static CommandSourceStack source(int permission) {
        // The sender stands at 16, 64, 16; "~" coordinates are resolved against this position.
        // CommandSource.NULL receives any output the commands send back.
        return new CommandSourceStack(CommandSource.NULL, new Vec3(16, 64, 16), Vec2.ZERO, null, permission, "Test", Component.literal("Test"), null, null);
    }

    /**
     * A new dispatcher per call, so each tree holds only what registerCommand adds for the given
     * advArgs.
     */
    static CommandDispatcher<CommandSourceStack> tree(boolean advArgs) {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        PregenCommand.registerCommand(dispatcher, advArgs);
        return dispatcher;
    }

    /**
     * The whole input is read and ends on a node that runs something.
     */
    static ParseResults<CommandSourceStack> assertComplete(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String line) {
        // parse does not throw on bad input; errors are only collected in getExceptions, so both
        // asserts are needed to catch them.
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        // Anything left in the reader means a node did not match; the message shows the unread
        // rest and the collected parse errors.
        assertFalse(parse.getReader().canRead(), () -> line + " stops at " + parse.getReader().getRemaining() + " " + parse.getExceptions().values());
        // A fully read line can still end on a node that runs nothing, which execute would reject.
        assertNotNull(parse.getContext().getCommand(), () -> line + " has no command");
        return parse;
    }

    @Test
    void everySyntaxParses() {
        CommandDispatcher<CommandSourceStack> simple = tree(false);
        // Lines for the tree without advanced arguments, each with and without its optional
        // trailing arguments.
        for (String line : List.of("pregen",
                "pregen start gen radius t SQUARE 0 0 10", "pregen start gen radius t CIRCLE ~ ~ 10 minecraft:the_nether FAST_CHECK_GEN",
                "pregen start gen expansion t SQUARE 0 0 5 10", "pregen start gen expansion t SQUARE 0 0 5 10 minecraft:overworld FAST_CHECK_GEN",
                "pregen start gen area t SQUARE 0 0 10 10", "pregen start gen area t CIRCLE -5 -5 10 10 minecraft:overworld FAST_CHECK_GEN",
                "pregen start gen worldborder t", "pregen start gen worldborder t minecraft:overworld FAST_CHECK_GEN",
                "pregen start delete radius t SQUARE 0 0 10", "pregen start delete radius t SQUARE 0 0 10 minecraft:overworld",
                "pregen start delete expansion t CIRCLE 0 0 5 10", "pregen start delete expansion t CIRCLE 0 0 5 10 minecraft:overworld",
                "pregen start delete trim t 0 0 10", "pregen start delete trim t 0 0 10 minecraft:overworld",
                "pregen start delete timedtrim t 0 0 10 5d", "pregen start delete timedtrim t 0 0 10 200 minecraft:overworld",
                "pregen start benchmark info", "pregen start benchmark start", "pregen start benchmark start false",
                "pregen start benchmark start_single minecraft:overworld", "pregen start benchmark start_single minecraft:overworld true",
                "pregen retrogen add minecraft:ore_iron", "pregen retrogen remove minecraft:ore_iron", "pregen retrogen show",
                "pregen retrogen list", "pregen retrogen list sorted", "pregen retrogen list sorted minecraft",
                "pregen info listen", "pregen info unlisten", "pregen info autolisten", "pregen info autolisten enable",
                "pregen info autolisten disable", "pregen info autolisten reset",
                "pregen scan worldsize minecraft:overworld", "pregen scan worldage minecraft:overworld",
                "pregen scan worldcorruption minecraft:overworld", "pregen scan worldmap minecraft:overworld",
                "pregen taskList gen", "pregen taskList deletion", "pregen pause", "pregen pause t", "pregen resume", "pregen resume t",
                "pregen continue", "pregen continue t", "pregen stop", "pregen stop t", "pregen stop t true", "pregen clear", "pregen clear t",
                "pregen processors", "pregen utils dimensions info", "pregen utils dimensions disable minecraft:the_end",
                "pregen utils dimensions enable minecraft:the_end", "pregen utils cleanpois minecraft:overworld",
                "pregen map enable", "pregen map disable", "pregen map ignore")) {
            assertComplete(simple, OP, line);
        }
        // The advanced tree also takes task-size arguments such as SMALL_TASK for benchmarks and
        // must still accept the plain forms.
        CommandDispatcher<CommandSourceStack> advanced = tree(true);
        for (String line : List.of("pregen start gen radius t SQUARE 0 0 10 minecraft:overworld FAST_CHECK_GEN",
                "pregen start gen expansion t CIRCLE ~ ~ 5 10", "pregen start gen area t SQUARE 0 0 10 10",
                "pregen start delete radius t CIRCLE 0 0 10", "pregen start delete expansion t SQUARE 0 0 5 10",
                "pregen start delete trim t 0 0 10", "pregen start delete timedtrim t 0 0 10 1s",
                "pregen start benchmark start SMALL_TASK", "pregen start benchmark start_single minecraft:overworld LARGE_TASK")) {
            assertComplete(advanced, OP, line);
        }
    }

    @Test
    void badInputIsRejectedWithItsReason() {
        CommandDispatcher<CommandSourceStack> dispatcher = tree(false);
        // execute parses and runs in one step, so a value out of the argument's range surfaces
        // here as a CommandSyntaxException.
        CommandSyntaxException error = assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("pregen start gen radius t SQUARE 0 0 30000", OP));
        // Position 37 is where "30000" begins in the line: the reader is put back to the start of
        // the integer it rejected.
        assertEquals("Integer must not be more than 25000, found 30000 at position 37: ...QUARE 0 0 <--[HERE]", error.getMessage());
        // Below level 3 only /pregen_info is there.
        CommandSourceStack player = source(0);
        // At level 0 the pregen node is not available to this source, so parsing fails and execute
        // throws.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("pregen", player));
        assertComplete(dispatcher, player, "pregen_info");
        // The opposite case: at level 4 pregen_info does not match, so input is left unread.
        assertFalse(dispatcher.parse("pregen_info", OP).getReader().getRemaining().isEmpty());
    }

    /**
     * The centre is typed in blocks, relative to the sender with "~", and handed on as chunk
     * coordinates.
     */
    @Test
    void centerIsReadInBlocksAndUsedAsChunk() {
        // Both trees must convert the centre the same way.
        for (boolean advArgs : new boolean[] {false, true}) {
            ParseResults<CommandSourceStack> parse = assertComplete(tree(advArgs), OP, "pregen start gen radius t SQUARE ~32 -40 10");
            Coordinates center = parse.getContext().build().getArgument("Center", Coordinates.class);
            // Relative x: 16 + 32 = 48, chunk 48 >> 4 = 3; absolute z -40 lies in chunk -3
            // (-48..-33), so the block position holds chunk coordinates.
            BlockPos chunk = CenterArgument.getVanillaBlockPos(center, OP);
            assertEquals(3, chunk.getX());
            assertEquals(-3, chunk.getZ());
        }
    }
}
