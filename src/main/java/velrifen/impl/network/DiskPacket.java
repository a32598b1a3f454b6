/*
 * Fetches disk usage statistics for the client's DiskScreen. Request checks the disk-scan
 * permission, collects statistics with DiskTracker and replies with an Answer. Answer hands the
 * entry to the open DiskScreen.
 */
package velrifen.impl.network;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.gui.DiskScreen;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.tracking.DiskTracker;
import velrifen.impl.tracking.DiskTracker.DiskEntry;

public class DiskPacket
{
    public static class Request implements IPregenPacket.IRequestPacket
    {
        
        @Override
        public void process(EntityPlayer player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.DISK_SCAN))
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            
            // Fallback for when collection throws IOException: the error is printed and the client
            // receives an entry labelled "Empty" instead of no reply.
            DiskEntry entry = new DiskEntry(TextUtil.literal("Empty"));
            try
            {
                entry = DiskTracker.generateStatistics();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            // Reached after both success and failure of the collection; only a missing permission
            // skips the reply.
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(entry), player);
        }
        
        @Override
        public boolean needsMainThreads() {
            return false;
        }
    }
    
    public static class Answer implements IPregenPacket
    {
        DiskEntry                           entry;
        
        public Answer() {
        
        }
        
        public Answer(DiskEntry entry) {
            this.entry = entry;
        }
        
        @Override
        public void write(PacketBuffer buffer) throws IOException {
            this.entry.write(buffer);
        }
        
        @Override
        public void read(PacketBuffer buffer) throws IOException {
            // A blank DiskEntry is created only to call read on it, and the entry returned by read
            // is the one kept.
            this.entry = new DiskEntry(TextUtil.empty()).read(buffer);
        }
        
        @Override
        public void process(EntityPlayer player) {
            this.processClient();
        }
        
        @SideOnly(Side.CLIENT)
        private void processClient() {
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof DiskScreen)
                ((DiskScreen) screen).acceptData(this.entry);
        }
    }
}
