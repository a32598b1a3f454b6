package velrifen.impl.storage;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.common.FMLCommonHandler;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;

public class ProcessListener {

    /**
     * A null owner stands for the server console; create maps both null and "server" to this one
     * instance.
     */
    public static final ProcessListener SERVER = new ProcessListener(null);

    UUID owner;

    public ProcessListener(UUID owner) {
        this.owner = owner;
    }

    public static ProcessListener create(String s) {
        // Any string other than "server", in any case, must be a valid UUID or fromString throws.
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

    public void sendMessage(ITextComponent text) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null) {
            return;
        }

        // Text for the console and for players without the mod on their client goes through
        // TextUtil.split; players with the mod get the component whole.
        if (this.owner == null) {
            TextUtil.split(text, server::func_145747_a);
        } else {
            EntityPlayerMP player = server.func_184103_al().func_177451_a(this.owner);
            // Players who are offline are skipped without error.
            if (player == null) {
                return;
            }

            if (ChunkVelrifen.NETWORKING.isInstalledOnClient(player)) {
                player.func_145747_a(text);
            } else {
                TextUtil.split(text, player::func_145747_a);
            }
        }
    }

    /**
     * Equality and hashing use only the owner, so separately created listeners for the same UUID
     * match as map and set keys.
     */
    @Override
    public int hashCode() {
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
