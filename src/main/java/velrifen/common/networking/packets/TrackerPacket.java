package velrifen.common.networking.packets;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import velrifen.client.ClientHandler;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.tracker.ServerTracker;

public class TrackerPacket {

    public static class Request implements IPregenPacket {

        ResourceKey<Level> location;
        public Request(){

        }

        public Request(ResourceKey<Level> location){
            this.location=location;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(location.m_135782_());
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            location = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
        }

        @Override
        public void process(Player player) {
            NetworkManager.INSTANCE.sendToPlayer(new Answer(ServerTracker.INSTANCE.getProfilerData(location,player)), player);
        }
    }

    public static class Answer implements IPregenPacket {
        byte[] data;

        public Answer(){

        }

        public Answer(byte[] data){
            this.data=data;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130087_(data);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            data = buffer.m_130052_();
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.onTrackerPacketReceived(data);
        }
    }

}
