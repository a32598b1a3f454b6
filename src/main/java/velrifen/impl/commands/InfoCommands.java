/*
 * Builds the "info" command tree for progress messages. listen and unlisten add or remove, in
 * GlobalListeners, a ProcessListener built from the sender's id, and send no reply. The autolisten
 * branch reads or changes the sender's stored auto-listen setting in PregenTaskStorage, and its
 * replies pass the sender's name to the message.
 */
package velrifen.impl.commands;

import velrifen.base.api.TextUtil;
import velrifen.impl.commands.base.CommandBuilder;
import velrifen.impl.commands.base.CommandNode;
import velrifen.impl.commands.base.PregenCommands.CommandContext;
import velrifen.impl.storage.GlobalListeners;
import velrifen.impl.storage.PregenTaskStorage;
import velrifen.impl.storage.ProcessListener;

public class InfoCommands {
    public static CommandNode createInfoCommands() {
        CommandBuilder builder = new CommandBuilder("info");

        builder.literal("listen", InfoCommands::listen).popTop();
        builder.literal("unlisten", InfoCommands::unlisten).popTop();

        // autolisten runs autoListenState on its own. enable, disable and reset are added after
        // it, with pop() called between them and popTop() only after reset.
        builder.literal("autolisten", InfoCommands::autoListenState)
                .literal("enable", InfoCommands::enableAuto).pop();
        builder.literal("disable", InfoCommands::disableAuto).pop();
        builder.literal("reset", InfoCommands::resetAuto).popTop();

        return builder.build();
    }

    private static void listen(CommandContext context) {
        GlobalListeners.INSTANCE.addListener(ProcessListener.create(context.getSenderId()));
    }

    private static void unlisten(CommandContext context) {
        GlobalListeners.INSTANCE.removeListener(ProcessListener.create(context.getSenderId()));
    }

    private static void enableAuto(CommandContext context) {
        // When add returns false, the already-listening failure message is sent instead of the
        // started message.
        if (PregenTaskStorage.getStorage().add(context.getSenderId(), true)) {
            context.sendSuccess(TextUtil.translate("commands.chunk_pregen.info.listening.started", context.getSenderName()));
        } else {
            context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.info.already.listen", context.getSenderName()));
        }
    }

    private static void disableAuto(CommandContext context) {
        // The same add call with false records ignoring; a false result sends the already-ignoring
        // failure message.
        if (PregenTaskStorage.getStorage().add(context.getSenderId(), false)) {
            context.sendSuccess(TextUtil.translate("commands.chunk_pregen.info.ignoring.started", context.getSenderName()));
        } else {
            context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.info.already.ignore", context.getSenderName()));
        }
    }

    private static void resetAuto(CommandContext context) {
        // remove clears the stored setting, and the reset message is sent whether or not a setting
        // existed.
        PregenTaskStorage.getStorage().remove(context.getSenderId());
        context.sendSuccess(TextUtil.translate("commands.chunk_pregen.info.reset", context.getSenderName()));
    }

    private static void autoListenState(CommandContext context) {
        // States 0, 1 and 2 select the listening, ignoring and not-listening messages. Any other
        // value matches no case and sends nothing.
        switch (PregenTaskStorage.getStorage().getState(context.getSenderId())){
            case 0:
                context.sendSuccess(TextUtil.translate("commands.chunk_pregen.info.listening.state", context.getSenderName()));
                break;
            case 1:
                context.sendSuccess(TextUtil.translate("commands.chunk_pregen.info.ignoring.state", context.getSenderName()));
                break;
            case 2:
                context.sendSuccess(TextUtil.translate("commands.chunk_pregen.info.not_listening.state", context.getSenderName()));
                break;
        }
    }
}
