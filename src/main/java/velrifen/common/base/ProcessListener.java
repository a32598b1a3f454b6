/*
 * Tracks who a background process reports to and sends chat components to that recipient. The
 * recipient is either a player, identified by UUID, or the server console, which is represented by
 * a null id. Ids convert to and from a string, with "server" standing for the console. Equality
 * depends only on the id, so listeners can be kept in sets.
 */
package velrifen.common.base;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.TextUtil;
import velrifen.common.networking.NetworkManager;

public class ProcessListener {

    /**
     * A null owner marks the console, and create maps a null id back to this shared instance.
     */
    public static final ProcessListener SERVER = new ProcessListener(null);
    /**
     * Owner id that the world preview starts its tasks under; it is never made a task owner.
     */
    public static final ProcessListener PREVIEW = new ProcessListener(new UUID(0L, 0L));

    UUID owner;

    public ProcessListener(UUID owner) {
        this.owner = owner;
    }

    public static ProcessListener create(String s) {
        // Matching "server" ignores case. Any other text must be a valid UUID, or fromString
        // throws IllegalArgumentException.
        return create(s.equalsIgnoreCase("server") ? null : UUID.fromString(s));
    }

    public static ProcessListener create(UUID id) {
        return id == null ? SERVER : new ProcessListener(id);
    }

    public UUID getOwner() {
        return this.owner;
    }

    public String save() {
        return this.owner == null ? "server" : this.owner.toString();
    }

    public void sendMessage(Component text) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // If no server is running, the message is dropped silently.
        if (server == null) {
            return;
        }

        // Players without the mod on their client get the text translated on the server; the
        // console and players with the mod get the component whole.
        if (this.owner == null) {
            server.sendSystemMessage(text);
        } else {
            ServerPlayer player = server.getPlayerList().getPlayer(this.owner);
            // If the owning player is offline, the message is also dropped rather than queued.
            if (player == null) {
                return;
            }

            if (NetworkManager.INSTANCE.isInstalledOnClient(player)) {
                player.sendSystemMessage(text);
            } else {
                player.sendSystemMessage(TextUtil.serverTranslate(text));
            }
        }
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the owner, so new ProcessListener(null) equals SERVER.
        return Objects.hashCode(this.owner);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProcessListener) {
            return Objects.equals(((ProcessListener) obj).owner, this.owner);
        }
        return false;
    }
}
