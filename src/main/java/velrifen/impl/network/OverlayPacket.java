/*
 * Moves the server's current process data to the client as raw bytes. Request needs no permission
 * and replies with whatever ServerManager.sendData returns. Answer hands the bytes straight to
 * ClientHandler, whatever screen is open.
 */
package velrifen.impl.network;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;

import velrifen.ChunkVelrifen;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.ClientHandler;
import velrifen.impl.processor.ServerManager;

public class OverlayPacket
{
    public static class Request implements IPregenPacket.IRequestPacket
    {
        
        @Override
        public void process(EntityPlayer player) {
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(ServerManager.INSTANCE.sendData()), player);
        }
        
        @Override
        public boolean needsMainThreads() {
            return false;
        }
    }
    
    public static class Answer implements IPregenPacket
    {
        byte[]                              data;
        
        public Answer() {
        
        }
        
        public Answer(byte[] data) {
            this.data = data;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            // The array is written with a length prefix, and read returns an array of that same
            // length.
            buffer.func_179250_a(this.data);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.data = buffer.func_179251_a();
        }
        
        @Override
        public void process(EntityPlayer player) {
            ClientHandler.INSTANCE.onInfoPacketReceived(this.data);
        }
    }
}
