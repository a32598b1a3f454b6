/*
 * Contract for a pregen command: one method runs it against the parsed CommandContext.
 */
package velrifen.impl.commands.base;

public interface PregenCommand {

    void execute(PregenCommands.CommandContext context);
}
