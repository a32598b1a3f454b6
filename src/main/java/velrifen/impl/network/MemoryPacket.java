/*
 * Reports memory figures to a client screen. RequestFree asks for free memory and RequestUsed for
 * the memory used by one dimension. Both need the command permission and reply with an Answer
 * whose free flag tells which figure it holds. Answer passes the values to the open screen when
 * that screen implements IMemoryReceiver.
 */
package velrifen.impl.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.misc.PregenAction;

public class MemoryPacket
{
    public static class RequestFree implements IPregenPacket.IRequestPacket
    {
        
        @Override
        public void process(EntityPlayer player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            
            // Free-memory answers always carry dimension 0 with free set to true, so the flag, not
            // the dimension, tells the two kinds of answer apart.
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(0, TextUtil.getFreeMemory(), true), player);
        }
        
        @Override
        public boolean needsMainThreads() {
            return false;
        }
    }
    
    public static class RequestUsed implements IPregenPacket
    {
        /**
         * Dimension whose used memory is asked for; it is echoed back in the Answer so the screen
         * knows which dimension the figure belongs to.
         */
        int                                 dim;
        
        public RequestUsed() {
        
        }
        
        public RequestUsed(int dim) {
            this.dim = dim;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.writeInt(this.dim);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.dim = buffer.readInt();
        }
        
        @Override
        public void process(EntityPlayer player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            
            // The figure comes from TextUtil.getUsedMemory for this dimension, and free is false.
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.dim, TextUtil.getUsedMemory(this.dim), false), player);
        }
        
        @Override
        public boolean needsMainThreads() {
            return false;
        }
    }
    
    public static class Answer implements IPregenPacket
    {
        int                                 dim;
        /**
         * Amount from TextUtil.getFreeMemory or TextUtil.getUsedMemory, in whatever unit those
         * return.
         */
        long                                memory;
        boolean                             free;
        
        public Answer() {
        
        }
        
        public Answer(int dim, long memory, boolean free) {
            this.dim = dim;
            this.memory = memory;
            this.free = free;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.writeInt(this.dim);
            buffer.writeLong(this.memory);
            buffer.writeBoolean(this.free);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.dim = buffer.readInt();
            this.memory = buffer.readLong();
            this.free = buffer.readBoolean();
        }
        
        @Override
        public void process(EntityPlayer player) {
            this.processClient();
        }
        
        @SideOnly(Side.CLIENT)
        public void processClient() {
            // Client only; the values are dropped unless the open screen implements
            // IMemoryReceiver.
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof IMemoryReceiver)
                ((IMemoryReceiver) screen).receivedMemory(this.dim, this.memory, this.free);
        }
    }
    
    /**
     * Implemented by screens that display memory figures; dim is 0 whenever free is true.
     */
    public interface IMemoryReceiver
    {
        void receivedMemory(int dim, long amount, boolean free);
    }
}
