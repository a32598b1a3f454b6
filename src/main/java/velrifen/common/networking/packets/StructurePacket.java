package velrifen.impl.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.gui.StructureScreen;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.misc.Tuple;
import velrifen.impl.processor.TaskActions;
import velrifen.impl.processor.deleter.tasks.DeletionSquareArea;
import velrifen.impl.structure.MapGenStructureDataPregen;
import velrifen.impl.structure.StructureData;
import velrifen.impl.structure.StructureManager;

/**
 * Packets for listing structures in a dimension and deleting one, optionally with its world area.
 */
public class StructurePacket {
    public static class Request implements IPregenPacket {
        int dimension;

        public Request() {

        }

        public Request(final int dimension) {
            this.dimension = dimension;
        }

        @Override
        public void write(final PacketBuffer buffer) throws IOException {
            buffer.writeInt(this.dimension);
        }

        @Override
        public void read(final PacketBuffer buffer) throws IOException {
            this.dimension = buffer.readInt();
        }

        @Override
        public void process(final EntityPlayer player) {
            // A denied request still gets an empty Answer for the same dimension, so the client
            // always receives a reply.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_SCANNING)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.dimension, Collections.emptyList()), player);
                return;
            }
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.dimension, StructureManager.INSTANCE.getStructures(this.dimension, null)), player);
        }
    }

    public static class Answer implements IPregenPacket {
        int dimension;
        /**
         * The empty list is where read puts its entries; the two-argument constructor replaces it.
         */
        List<StructureData> data = new ArrayList<>();

        public Answer() {

        }

        public Answer(final int dimension, final List<StructureData> data) {
            this.dimension = dimension;
            // Keeps the caller's list itself, not a copy.
            this.data = data;
        }

        @Override
        public void write(final PacketBuffer buffer) throws IOException {
            buffer.writeInt(this.dimension);
            // Order must match read: dimension first, then the structure list.
            IPregenPacket.writeCollection(buffer, this.data, StructureData::writeToBuffer);
        }

        @Override
        public void read(final PacketBuffer buffer) throws IOException {
            this.dimension = buffer.readInt();
            IPregenPacket.readCollection(buffer, this.data, StructureData::new);
        }

        @Override
        public void process(final EntityPlayer player) {
            this.processClient();
        }

        @SideOnly(Side.CLIENT)
        private void processClient() {
            final GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            // Data that arrives after the StructureScreen was closed or replaced is dropped.
            if (screen instanceof StructureScreen) {
                ((StructureScreen) screen).acceptData(this.dimension, this.data);
            }
        }
    }

    public static class Delete implements IPregenPacket {
        int dimension;
        boolean fromWorld;
        StructureData data;

        public Delete() {

        }

        public Delete(final int dimension, final boolean fromWorld, final StructureData data) {
            this.dimension = dimension;
            this.fromWorld = fromWorld;
            this.data = data;
        }

        @Override
        public void write(final PacketBuffer buffer) throws IOException {
            buffer.writeInt(this.dimension);
            buffer.writeBoolean(this.fromWorld);
            // data must not be null here, because write calls a method on it.
            this.data.writeToBuffer(buffer);
        }

        @Override
        public void read(final PacketBuffer buffer) throws IOException {
            this.dimension = buffer.readInt();
            this.fromWorld = buffer.readBoolean();
            this.data = new StructureData(buffer);
        }

        @Override
        public void process(final EntityPlayer player) {
            // Deletion needs ALL_DELETION; without it the sender only gets a message and nothing
            // is removed.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_DELETION)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            // The manager is looked up by the type stored in the sent data; a type with no manager
            // in this dimension aborts with a red message.
            final MapGenStructureDataPregen manager = StructureManager.INSTANCE.getStructure(this.dimension, this.data.getType());
            if (manager == null) {
                player.func_145747_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.structure_screen.no_manager", this.data.getType(), TextUtil.dimension(this.dimension)), TextFormatting.RED));
                return;
            }
            // A null result means no structure was found at that chunk position; otherwise the two
            // FilePos values are used below as the area bounds.
            final Tuple<FilePos, FilePos> result = manager.deleteStructure(this.data.getChunkPos());
            if (result == null) {
                player.func_145747_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.structure_screen.no_structure", this.data.getType(), TextUtil.NUMBERS.format(this.data.getX()), TextUtil.NUMBERS.format(this.data.getZ())), TextFormatting.RED));
                return;
            }
            // The structure is already deleted at this point; fromWorld only decides whether its
            // world area is also cleared.
            player.func_145747_a(TextUtil.translate("gui.chunk_pregen.structure_screen.deleted", this.data.getType(), TextUtil.NUMBERS.format(this.data.getX()), TextUtil.NUMBERS.format(this.data.getZ())));
            if (this.fromWorld) {
                // Task name comes from the x and z values, e.g. x 120 and z -64 give
                // "delete_structure_120_-64"; the two FilePos values from the result bound the
                // area.
                TaskActions.startTask(new DeletionSquareArea("delete_structure_" + this.data.getX() + "_" + this.data.getZ(), this.dimension, result.getFirst(), result.getSecond()), player, player::func_145747_a);
            }
        }
    }
}
