/*
 * Parses a value of type T from a StringWalker and lists example strings for a given index.
 */
package velrifen.impl.commands.base.args;

import java.util.List;

import net.minecraft.command.CommandException;

import velrifen.impl.commands.base.PregenCommands;

public interface IArgument<T> {

    T parse(StringWalker walker, PregenCommands.CommandContext context) throws CommandException;

    List<String> getExamples(PregenCommands.CommandContext context, int index);

    /**
     * Defaults to one element; arguments that consume more input elements override this.
     */
    default int getArgumentElements() {
        return 1;
    }
}
