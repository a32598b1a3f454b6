/*
 * A client asks for tracker profiler data of one dimension with a Request, identifying the
 * dimension by a plain int. The server replies with an Answer holding that data as a raw byte
 * array, which the receiver passes unchanged to ClientHandler.
 */
package velrifen.impl.network;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;

import velrifen.ChunkVelrifen;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.ClientHandler;
import velrifen.impl.tracking.ServerTracker;

public class TrackerPacket {
    public static class Request implements IPregenPacket {
        int dimension;

        public Request() {

        }

        public Request(final int dimension) {
            this.dimension = dimension;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            buffer.writeInt(this.dimension);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            this.dimension = buffer.readInt();
        }

        @Override
        public void process(final EntityPlayer player) {
            // There is no permission check here; the requesting player is passed to
            // getProfilerData along with the dimension.
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(ServerTracker.INSTANCE.getProfilerData(this.dimension, player)), player);
        }

        @Override
        public boolean needsMainThreads() {
            return false;
        }
    }

    public static class Answer implements IPregenPacket {
        byte[] data;

        public Answer() {

        }

        public Answer(final byte[] data) {
            this.data = data;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            // The byte array is written and read whole, and ClientHandler is left to interpret its
            // contents.
            buffer.func_179250_a(this.data);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            this.data = buffer.func_179251_a();
        }

        @Override
        public void process(final EntityPlayer player) {
            ClientHandler.INSTANCE.onTrackerPacketReceived(this.data);
        }
    }
}
