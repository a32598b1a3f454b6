/*
 * Registers the "info" subcommands that decide whether a sender is kept as a listener. listen and
 * unlisten change ServerManager's listener set directly. The autolisten branch reads or edits a
 * per-sender preference held in TaskStorage's listener store, with enable, disable and reset
 * declared after it.
 */
package velrifen.common.commands;

import velrifen.base.api.TextUtil;
import velrifen.common.base.TaskStorage;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.CommandBuilder;
import velrifen.common.utils.misc.CommandWrapper;

public class InfoCommand
{
    public static CommandBuilder createInfoCommand()
    {
        CommandBuilder builder = new CommandBuilder("info");
        builder.literal("listen", InfoCommand::listen).popTop();
        builder.literal("unlisten", InfoCommand::unlisten).popTop();
        builder.literal("autolisten", InfoCommand::autoListenState).literal("enable", InfoCommand::enableAuto).pop();
        builder.literal("disable", InfoCommand::disableAuto).pop();
        builder.literal("reset", InfoCommand::resetAuto).popTop();
        return builder;
    }

    public static void listen(CommandWrapper source)
    {
        ServerManager.INSTANCE.addListener(source.getSenderId());
    }

    public static void unlisten(CommandWrapper source)
    {
        ServerManager.INSTANCE.removeListener(source.getSenderId());
    }

    public static void enableAuto(CommandWrapper source)
    {
        // add's boolean result picks the message: true confirms that listening started, false
        // sends the "already" error.
        if(TaskStorage.getListeners().add(source.getSenderId(), true))
            source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.info.listening.started", source.getSource().getTextName()));
        else
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.info.listening.already", source.getSource().getTextName()));
    }

    public static void disableAuto(CommandWrapper source)
    {
        // Stores the opposite preference, false, through the same add call, with the same success
        // or "already" split.
        if(TaskStorage.getListeners().add(source.getSenderId(), false))
            source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.info.ignoring.started", source.getSource().getTextName()));
        else
            source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.info.ignoring.already", source.getSource().getTextName()));
    }

    public static void resetAuto(CommandWrapper source)
    {
        // Removes whatever preference is stored and sends the confirmation unconditionally.
        TaskStorage.getListeners().remove(source.getSenderId());
        source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.info.reset", source.getSource().getTextName()));
    }

    public static void autoListenState(CommandWrapper source)
    {
        // States 0, 1 and 2 map to the listening, ignoring and not-listening messages; any other
        // value sends nothing. This handler names the sender with getName, not getTextName.
        switch (TaskStorage.getListeners().getState(source.getSenderId()))
        {
            case 0 -> source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.info.listening.state", source.getName()));
            case 1 -> source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.info.ignoring.state", source.getName()));
            case 2 -> source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.info.not_listening.state", source.getName()));
        }
    }
}
