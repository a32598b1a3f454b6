/*
 * Fetches disk usage statistics from the server for the disk screen. A permitted Request makes the
 * server build a DiskTracker.DiskEntry and return it in an Answer, and the client passes it on
 * only when a DiskScreen is open.
 */
package velrifen.common.networking.packets;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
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
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Request::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Answer> ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Answer::new));

    public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:disk_request");
    public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:disk_answer");

    /**
     * Has no fields: both constructors leave it empty, and only its type is sent.
     */
    public static class Request implements IPregenPacket.IRequestPacket {
        public Request() {}

        public Request(RegistryFriendlyByteBuf buffer) {}

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST;
        }

        @Override
        public void process(Player player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.DISK_SCAN)) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            // Starts from a placeholder entry labelled Empty. If generating statistics throws an
            // IOException, the trace is printed and the placeholder is sent instead, so a
            // permitted player always gets an answer.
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
        public void write(RegistryFriendlyByteBuf buffer) {
            entry.write(buffer);
        }

        public Answer(RegistryFriendlyByteBuf buffer) {
            // Reads into a blank entry and keeps the entry that read returns.
            entry= new DiskTracker.DiskEntry(TextUtil.empty()).read(buffer);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ANSWER;
        }

        @Override
        public void process(Player player) {
            processClient();
        }

        @OnlyIn(Dist.CLIENT)
        private void processClient(){
            // The data is dropped unless the open screen is a DiskScreen.
            Screen screen = Minecraft.getInstance().screen;
            if(screen instanceof DiskScreen)
                ((DiskScreen) screen).acceptData(entry);
        }
    }
}
