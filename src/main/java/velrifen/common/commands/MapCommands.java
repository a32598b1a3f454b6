/*
 * Registers "map" subcommands that switch the server map on or off and silence its user
 * notification. enable and disable change ServerMapManager at once and also write ENABLE_MAP to
 * the common config, saving it so the choice persists; ignore only clears NOTIFY_USER and saves.
 */
package velrifen.common.commands;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.common.map.ServerMapManager;
import velrifen.common.utils.misc.CommandBuilder;
import velrifen.common.utils.misc.CommandWrapper;

public class MapCommands
{
    public static CommandBuilder createCommands()
    {
        CommandBuilder builder = new CommandBuilder("map");
        builder.literal("enable", MapCommands::enable).pop();
        builder.literal("disable", MapCommands::disable).pop();
        builder.literal("ignore", MapCommands::ignore).pop();
        return builder;
    }

    public static void enable(CommandWrapper builder)
    {
        // The runtime switch comes first, then the config value, and save runs after set so the
        // written config holds the new value.
        ServerMapManager.INSTANCE.setEnabled(true);
        MapConfigs.Common.ENABLE_MAP.set(true);
        MapConfigs.Common.HANDLER.save();
        builder.sendFeedBackMessage(TextUtil.translate("gui.chunk_pregen.servermap.notification.enable.done"));
    }

    public static void disable(CommandWrapper builder)
    {
        ServerMapManager.INSTANCE.setEnabled(false);
        MapConfigs.Common.ENABLE_MAP.set(false);
        MapConfigs.Common.HANDLER.save();
        builder.sendFeedBackMessage(TextUtil.translate("gui.chunk_pregen.servermap.notification.disable.done"));
    }

    public static void ignore(CommandWrapper builder)
    {
        // ServerMapManager is not touched; only the notification setting changes.
        MapConfigs.Common.NOTIFY_USER.set(false);
        MapConfigs.Common.HANDLER.save();
        builder.sendFeedBackMessage(TextUtil.translate("gui.chunk_pregen.servermap.notification.ignore.done"));
    }
}
