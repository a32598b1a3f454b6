/*
 * Keeps the set of active retrogen generators in step between the server and its clients. A
 * Request returns the server's active generator ids in an Answer, which passes them to
 * updateActiveGenerators. A Change enables or disables one id on the server and replies with Sync
 * packets carrying the resulting state, which clients apply with toggleClient.
 */
package velrifen.impl.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.retrogen.RetrogenManager;

public class RetrogenPacket {
    /**
     * Needs no permission, so any player can ask for the active generator ids.
     */
    public static class Request implements IPregenPacket.IRequestPacket {
        @Override
        public void process(final EntityPlayer player) {
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(RetrogenManager.INSTANCE.getActiveGenerators()), player);
        }
    }

    public static class Answer implements IPregenPacket {
        /**
         * A LinkedHashSet drops duplicate ids while keeping insertion order.
         */
        Set<String> active = new LinkedHashSet<>();

        public Answer() {

        }

        public Answer(final Set<String> active) {
            // Copies the elements into this packet's own set, so later changes to the caller's set
            // do not alter the packet.
            this.active.addAll(active);
        }

        @Override
        public void write(final PacketBuffer buffer) {
            IPregenPacket.writeCollectionReverse(buffer, this.active, PacketBuffer::func_180714_a);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            IPregenPacket.readCollection(buffer, this.active, buf -> buf.func_150789_c(32767));
        }

        @Override
        public void process(final EntityPlayer player) {
            // Passes a new list built from the set to updateActiveGenerators.
            RetrogenManager.INSTANCE.updateActiveGenerators(new ArrayList<>(this.active));
        }
    }

    public static class Change implements IPregenPacket {
        String id;
        boolean enable;

        public Change() {

        }

        public Change(final String id, final boolean enable) {
            this.id = id;
            this.enable = enable;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            buffer.func_180714_a(this.id);
            buffer.writeBoolean(this.enable);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            this.id = buffer.func_150789_c(32767);
            this.enable = buffer.readBoolean();
        }

        @Override
        public void process(final EntityPlayer player) {
            // With permission the change is applied, and the resulting state, read back through
            // isActive rather than taken from the request, is broadcast to every player.
            if (ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS)) {
                if (this.enable) {
                    RetrogenManager.INSTANCE.enableGenerator(this.id);
                } else {
                    RetrogenManager.INSTANCE.disableGenerator(this.id);
                }
                ChunkVelrifen.NETWORKING.sendToAllPlayers(new Sync(this.id, RetrogenManager.INSTANCE.isActive(this.id)));
            } else {
                // Without permission nothing changes, and only the sender gets a Sync with the
                // current state, which resets that client's toggle to the server's value.
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                ChunkVelrifen.NETWORKING.sendToPlayer(new Sync(this.id, RetrogenManager.INSTANCE.isActive(this.id)), player);
            }
        }
    }

    public static class Sync implements IPregenPacket {
        String id;
        boolean enable;

        public Sync() {

        }

        public Sync(final String id, final boolean enable) {
            this.id = id;
            this.enable = enable;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            buffer.func_180714_a(this.id);
            buffer.writeBoolean(this.enable);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            this.id = buffer.func_150789_c(32767);
            this.enable = buffer.readBoolean();
        }

        @Override
        public void process(final EntityPlayer player) {
            // Returns early when the receiving player is a server-side player, so only a receiving
            // client calls toggleClient.
            if (player instanceof EntityPlayerMP) {
                return;
            }
            RetrogenManager.INSTANCE.toggleClient(this.id, this.enable);
        }
    }
}
