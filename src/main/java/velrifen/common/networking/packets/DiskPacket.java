package velrifen.common.networking.packets;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.gui.DiskScreen;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.tracker.DiskTracker;
import velrifen.common.utils.misc.PregenAction;

public class DiskPacket {
    public static class Request implements IPregenPacket.IRequestPacket {
        @Override
        public void process(Player player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.DISK_SCAN)) {
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            DiskTracker.DiskEntry entry = new DiskTracker.DiskEntry(TextUtil.literal("Empty"));
            try {
                entry = DiskTracker.generateStatistics();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            NetworkManager.INSTANCE.sendToPlayer(new Answer(entry), player);
        }
    }

    public static class Answer implements IPregenPacket {
        DiskTracker.DiskEntry entry;

        public Answer(){}
        public Answer(DiskTracker.DiskEntry entry){
            this.entry=entry;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            entry.write(buffer);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            entry= new DiskTracker.DiskEntry(TextUtil.empty()).read(buffer);
        }

        @Override
        public void process(Player player) {
            processClient();
        }

        @OnlyIn(Dist.CLIENT)
        private void processClient(){
            Screen screen = Minecraft.m_91087_().f_91080_;
            if(screen instanceof DiskScreen)
                ((DiskScreen) screen).acceptData(entry);
        }
    }
}
