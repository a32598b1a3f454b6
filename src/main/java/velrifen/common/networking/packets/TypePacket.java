/*
 * Three payloads carry a request-and-reply exchange about the world entries of one kind, picked by
 * the int `type`, in one dimension. A `Request` checks the scanning permission and looks up the
 * dimension's `WorldTracker`, then replies to the player with an `Answer`. That `Answer` lists the
 * entries from `IWorldEntry.byLevel`, or is empty when the check or the lookup fails. A
 * `DeleteAction` carries one entry: after its own checks it deletes it, reports the result in chat
 * and sends a refreshed `Answer`. On the receiving side an `Answer` hands its type and list to the
 * open screen if that screen is an `IWorldAcceptor`.
 */
package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.helpers.IWorldAcceptor;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.tracker.ServerTracker;
import velrifen.common.tracker.WorldTracker;
import velrifen.common.tracker.types.IWorldEntry;
import velrifen.common.utils.misc.PregenAction;

public class TypePacket {
    /**
     * Encoding calls each packet's `write`, and decoding runs the packet's buffer constructor
     * through `IPregenPacket.readPacket`. So each `write` must put fields in exactly the order
     * that the matching constructor reads them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Request::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteAction> DELETE_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(DeleteAction::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Answer> ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Answer::new));

    /**
     * Each payload's `type()` returns one of these three ids, which is how a decoded payload is
     * matched to its codec.
     */
    public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:type_request");
    public static final Type<DeleteAction> DELETE = IPregenPacket.createType("chunkpregen:type_delete");
    public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:type_answer");

    public static class Request implements IPregenPacket {
        /**
         * The kind of world entry being asked for; it is echoed into every `Answer` so the
         * receiver knows which list the data belongs to.
         */
        int type;
        ResourceKey<Level> dimension;
        public Request() {}

        public Request(int type, ResourceKey<Level> dimension)
        {
            this.type = type;
            this.dimension = dimension;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(this.type);
            buffer.writeResourceLocation(this.dimension.location());
        }

        public Request(RegistryFriendlyByteBuf buffer) {
            this.type = buffer.readVarInt();
            // The location is wrapped as a dimension key without checking that such a level
            // exists; an unknown one makes the tracker lookup below return null.
            this.dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST;
        }

        @Override
        public void process(Player player) {
            // A denied request still gets an empty `Answer` with the same type, so the requester
            // always receives a reply.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_SCANNING)) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type), player);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(this.dimension);
            if (tracker == null) {
                NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type), player);
                return;
            }
            NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type, IWorldEntry.byLevel(this.type, tracker.getWorld())), player);
        }
    }

    public static class DeleteAction implements IPregenPacket {
        int type;
        ResourceKey<Level> dimension;
        IWorldEntry entry;
        public DeleteAction() {}
        public DeleteAction(int type, ResourceKey<Level> dimension, IWorldEntry entry)
        {
            this.type = type;
            this.dimension = dimension;
            this.entry = entry;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(this.type);
            buffer.writeResourceLocation(this.dimension.location());
            // The entry writes its own data after the header; the reader picks the decoder from
            // `type`, so `type` must match the entry's kind or decoding goes wrong.
            this.entry.write(buffer);
        }

        public DeleteAction(RegistryFriendlyByteBuf buffer) {
            this.type = buffer.readVarInt();
            this.dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            // `byId(type)` yields a buffer-to-entry reader for that kind.
            this.entry = IWorldEntry.byId(this.type).apply(buffer);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return DELETE;
        }

        @Override
        public void process(Player player) {
            // Only server-side players are handled; anything else is dropped without a message.
            if (!(player instanceof ServerPlayer))
                return;
            // Deletability is checked before permission, so an entry that refuses deletion gets no
            // chat message at all.
            if (!this.entry.canDelete(false))
                return;
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_DELETION)) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(this.dimension);
            if (tracker == null) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            // `deleteWorld` does the deletion and returns the number shown in the message; the
            // entry's name is resolved through the world's registry access.
            player.sendSystemMessage(TextUtil.translate("gui.chunk_pregen.dimension_screen.deleted", NUMBERS.format(this.entry.deleteWorld(tracker, player)), this.entry.getName(tracker.getWorld().registryAccess())));
            // The list is rebuilt after deletion, so the reply already lacks the removed entry.
            NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type, IWorldEntry.byLevel(this.type, tracker.getWorld())), player);
        }
    }

    public static class Answer implements IPregenPacket {

        int type;
        /**
         * Starts as an empty list, so `Answer(type)` encodes zero entries and the buffer
         * constructor has a list to fill.
         */
        List<IWorldEntry> list = new ObjectArrayList<>();

        public Answer() {}
        public Answer(int type) {
            this.type = type;
        }

        public Answer(int type, List<IWorldEntry> list)
        {
            this.type = type;
            // The given list is kept as-is, not copied.
            this.list = list;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(this.type);
            IPregenPacket.writeCollection(buffer, this.list, IWorldEntry::write);
        }

        public Answer(RegistryFriendlyByteBuf buffer) {
            this.type = buffer.readVarInt();
            // Entries are added to the pre-made list, each decoded with the reader for this
            // `type`.
            IPregenPacket.readCollection(buffer, this.list, IWorldEntry.byId(this.type));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ANSWER;
        }

        @Override
        public void process(Player player) {
            // Handling is forwarded to a client-only method because it touches the client's
            // current screen.
            processClient();
        }

        @OnlyIn(Dist.CLIENT)
        public void processClient() {
            Screen screen = Minecraft.getInstance().screen;
            // If the open screen does not accept world data, for example because it was closed
            // before the reply came, the answer is ignored.
            if (screen instanceof IWorldAcceptor)
                ((IWorldAcceptor) screen).acceptWorldData(this.type, this.list);
        }
    }
}
