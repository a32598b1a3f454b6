/*
 * Requests tracker profiler data for one dimension from the server and delivers it to the client.
 * The Request carries the dimension key. The server asks ServerTracker for profiler bytes for that
 * dimension and player and returns them unparsed in an Answer, which the client hands to
 * ClientHandler unchanged.
 */
package velrifen.common.networking.packets;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import velrifen.client.ClientHandler;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.tracker.ServerTracker;

public class TrackerPacket {
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Request::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Answer> ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Answer::new));

    public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:tracker_request");
    public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:tracker_answer");

    public static class Request implements IPregenPacket {

        /**
         * Written as the key's location and rebuilt in the dimension registry on read.
         */
        ResourceKey<Level> location;
        public Request(){

        }

        public Request(ResourceKey<Level> location){
            this.location=location;
        }
        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(location.location());
        }

        public Request(RegistryFriendlyByteBuf buffer) {
            location = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST;
        }

        @Override
        public void process(Player player) {
            // Both the dimension and the player go to getProfilerData, and whatever bytes it
            // returns are sent back without change.
            NetworkManager.INSTANCE.sendToPlayer(new Answer(ServerTracker.INSTANCE.getProfilerData(location,player)), player);
        }
    }

    public static class Answer implements IPregenPacket {
        /**
         * An opaque byte array; this packet never looks inside it.
         */
        byte[] data;

        public Answer(){

        }

        public Answer(byte[] data){
            this.data=data;
        }
        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            // Length-prefixed by writeByteArray, so the reader knows where the data ends.
            buffer.writeByteArray(data);
        }

        public Answer(RegistryFriendlyByteBuf buffer) {
            data = buffer.readByteArray();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ANSWER;
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.onTrackerPacketReceived(data);
        }
    }

}
