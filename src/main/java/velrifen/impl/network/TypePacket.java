/*
 * Lets a client ask the server for the world entries of one type in a dimension, and lets it ask
 * the server to delete one of them. Request goes to the server, which checks permission and the
 * dimension's tracker. It replies with an Answer listing IWorldEntry.byLevel results, or an empty
 * Answer when it refuses. DeleteAction carries one entry, which is rebuilt on read by the reader
 * registered for its type. After deleting, the server sends a fresh Answer. On the client, Answer
 * hands the type and list to whatever open screen accepts world data.
 */
package velrifen.impl.network;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.helpers.IWorldAcceptor;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.tracking.ServerTracker;
import velrifen.impl.tracking.WorldTracker;
import velrifen.impl.tracking.types.IWorldEntry;

public class TypePacket {

    public static class Request implements IPregenPacket {

        /**
         * Selects which kind of world entry is queried; it is echoed back in every Answer so the
         * client can tell which list the reply fills.
         */
        int type;
        int dimension;

        public Request() {
        }

        public Request(int type, int dimension) {
            this.type = type;
            this.dimension = dimension;
        }

        @Override
        public void write(PacketBuffer buffer) {
            // Field order must match read: type first, then dimension.
            buffer.func_150787_b(this.type);
            buffer.writeInt(this.dimension);
        }

        @Override
        public void read(PacketBuffer buffer) {
            this.type = buffer.func_150792_a();
            this.dimension = buffer.readInt();
        }

        @Override
        public void process(EntityPlayer player) {
            // A refused request still gets an empty Answer of the same type, so the client screen
            // always receives a reply.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_SCANNING)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.type), player);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorld(this.dimension);
            // A null tracker means the server tracks no world for this dimension; the reply is
            // then an empty list.
            if (tracker == null) {
                ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.type), player);
                return;
            }
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.type, IWorldEntry.byLevel(this.type, tracker.world)), player);
        }
    }

    public static class DeleteAction implements IPregenPacket {

        int type;
        int dimension;
        /**
         * Serialized by the entry itself, so the type must be written before it for read to know
         * which reader to use.
         */
        IWorldEntry entry;

        public DeleteAction() {
        }

        public DeleteAction(int type, int dimension, IWorldEntry entry) {
            this.type = type;
            this.dimension = dimension;
            this.entry = entry;
        }

        @Override
        public void write(PacketBuffer buffer) {
            buffer.func_150787_b(this.type);
            buffer.writeInt(this.dimension);
            this.entry.write(buffer);
        }

        @Override
        public void read(PacketBuffer buffer) {
            this.type = buffer.func_150792_a();
            this.dimension = buffer.readInt();
            // IWorldEntry.byId(type) supplies the reader for this entry kind, which is why type is
            // read first.
            this.entry = IWorldEntry.byId(this.type).apply(buffer);
        }

        @Override
        public void process(EntityPlayer player) {
            // Deletion only runs for a server-side player.
            if (!(player instanceof EntityPlayerMP)) {
                return;
            }
            // Entries that refuse deletion are dropped silently, before the permission check and
            // with no message.
            if (!this.entry.canDelete(false)) {
                return;
            }
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_DELETION)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorld(this.dimension);
            if (tracker == null) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            player.func_145747_a(
                    TextUtil.translate(
                            "gui.chunk_pregen.dimension_screen.deleted",
                            TextUtil.NUMBERS.format(this.entry.deleteWorld(tracker, player)),
                            this.entry.getName()
                    )
            );
            // Sends the list again after the deletion so the client screen shows the current
            // entries.
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.type, IWorldEntry.byLevel(this.type, tracker.world)), player);
        }
    }

    public static class Answer implements IPregenPacket {

        int type;
        /**
         * Starts as an empty list so the one-argument constructor sends zero entries and read can
         * fill the list in place.
         */
        List<IWorldEntry> list = new ObjectArrayList<>();

        public Answer() {
        }

        public Answer(int type) {
            this.type = type;
        }

        public Answer(int type, List<IWorldEntry> list) {
            this.type = type;
            this.list = list;
        }

        @Override
        public void write(PacketBuffer buffer) {
            buffer.func_150787_b(this.type);
            IPregenPacket.writeCollection(buffer, this.list, IWorldEntry::write);
        }

        @Override
        public void read(PacketBuffer buffer) {
            this.type = buffer.func_150792_a();
            // Entries are appended to the existing list with the reader for the type just read.
            IPregenPacket.readCollection(buffer, this.list, IWorldEntry.byId(this.type));
        }

        @Override
        public void process(EntityPlayer player) {
            // processClient is marked client-only, so an Answer must only be processed on the
            // client.
            this.processClient();
        }

        @SideOnly(Side.CLIENT)
        public void processClient() {
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            // If the open screen does not accept world data, for example because it was closed
            // meanwhile, the answer is dropped.
            if (screen instanceof IWorldAcceptor) {
                ((IWorldAcceptor) screen).acceptWorldData(this.type, this.list);
            }
        }
    }
}
