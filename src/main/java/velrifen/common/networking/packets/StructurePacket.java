/*
 * Defines three payloads for the structure screen. The client sends a Request naming a dimension,
 * and the server checks the scanning permission and replies with an Answer holding
 * StructureManager's references for that dimension, which the Answer hands to an open
 * StructureScreen. A Delete carries a dimension, one structure reference and a flag for world
 * deletion. The server removes that entry through the per-type StructureWorld and, if the flag is
 * set, starts a square-area deletion task over the structure's chunks. Each payload writes its
 * fields in the same order its buffer constructor reads them.
 */
package velrifen.common.networking.packets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.gui.StructureScreen;
import velrifen.common.deleter.tasks.DeletionSquareArea;
import velrifen.common.manager.ServerManager;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.structures.StructureManager;
import velrifen.common.structures.StructureRef;
import velrifen.common.structures.StructureWorld;
import velrifen.common.utils.misc.PregenAction;

public class StructurePacket {
    /**
     * Each codec encodes by calling the payload's own write method and decodes through
     * IPregenPacket.readPacket, so each class's write method and buffer constructor must handle
     * the same fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Request::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Answer> ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Answer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Delete> DELETE_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Delete::new));

    /**
     * These are the channel ids returned by the type() methods below, one per payload class.
     */
    public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:structure_request");
    public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:structure_answer");
    public static final Type<Delete> DELETE = IPregenPacket.createType("chunkpregen:structure_delete");

    /**
     * Sent with only a dimension key; the server answers the sender in both branches of process,
     * with an empty list when permission is missing.
     */
    public static class Request implements IPregenPacket {
        ResourceKey<Level> dimension;

        public Request() {

        }

        public Request(final ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }

        @Override
        public void write(final RegistryFriendlyByteBuf buffer) {
            // Only the location is written; the buffer constructor rebuilds the key under the
            // dimension registry, so the key's registry is not sent.
            buffer.writeResourceLocation(this.dimension.location());
        }

        public Request(final RegistryFriendlyByteBuf buffer) {
            this.dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST;
        }

        @Override
        public void process(final Player player) {
            // Without the scanning permission the player gets a chat message and an Answer with an
            // empty list, so an open StructureScreen still receives a reply for this dimension.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_SCANNING)) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                NetworkManager.INSTANCE.sendToPlayer(new Answer(this.dimension, Collections.emptyList()), player);
                return;
            }
            NetworkManager.INSTANCE.sendToPlayer(new Answer(this.dimension, StructureManager.INSTANCE.getTrackers(this.dimension)), player);
        }
    }

    /**
     * Carries the requested dimension back together with its structure references; on arrival it
     * only updates a StructureScreen if one is open.
     */
    public static class Answer implements IPregenPacket {
        ResourceKey<Level> dimension;
        /**
         * Starts as an empty list so the buffer constructor can read the collection straight into
         * it.
         */
        List<StructureRef> data = new ArrayList<>();

        public Answer() {

        }

        public Answer(final ResourceKey<Level> dimension, final List<StructureRef> data) {
            this.dimension = dimension;
            this.data = data;
        }

        @Override
        public void write(final RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(this.dimension.location());
            // The list follows the dimension, and each element is written by
            // StructureRef.writeToBuffer; the buffer constructor reads them back in the same order
            // with StructureRef's buffer constructor.
            IPregenPacket.writeCollection(buffer, this.data, StructureRef::writeToBuffer);
        }

        public Answer(final RegistryFriendlyByteBuf buffer) {
            this.dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            IPregenPacket.readCollection(buffer, this.data, StructureRef::new);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ANSWER;
        }

        @Override
        public void process(final Player player) {
            // The client work sits in a method marked OnlyIn(Dist.CLIENT), keeping the screen
            // lookup in client-only code.
            this.processClient();
        }

        @OnlyIn(Dist.CLIENT)
        private void processClient() {
            final Screen screen = Minecraft.getInstance().screen;
            // If the player has closed the screen or switched to another one, the answer is
            // dropped without effect.
            if (screen instanceof StructureScreen) {
                ((StructureScreen) screen).acceptData(this.dimension, this.data);
            }
        }
    }

    /**
     * Asks the server to drop one tracked structure and, when fromWorld is set, also to start
     * deleting its chunks.
     */
    public static class Delete implements IPregenPacket {
        ResourceKey<Level> dimension;
        /**
         * When true, a DeletionSquareArea task is started after the entry is removed; when false
         * no task is started.
         */
        boolean fromWorld;
        StructureRef data;

        public Delete() {

        }

        public Delete(final ResourceKey<Level> dimension, final boolean fromWorld, final StructureRef data) {
            this.dimension = dimension;
            this.fromWorld = fromWorld;
            this.data = data;
        }

        @Override
        public void write(final RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(this.dimension.location());
            buffer.writeBoolean(this.fromWorld);
            // The structure reference goes last, after the boolean, matching the read order in the
            // buffer constructor below.
            this.data.writeToBuffer(buffer);
        }

        public Delete(final RegistryFriendlyByteBuf buffer) {
            this.dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            this.fromWorld = buffer.readBoolean();
            this.data = new StructureRef(buffer);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return DELETE;
        }

        @Override
        public void process(final Player player) {
            // Lacking the deletion permission ends with only a chat message; unlike Request, no
            // reply packet is sent.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_DELETION)) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            // The cache is looked up by the type stored in the sent data; a type with no starts
            // in this dimension aborts with a red message.
            final StructureWorld manager = StructureManager.INSTANCE.getStructure(this.dimension, this.data.getId());
            if (manager == null) {
                player.sendSystemMessage(TextUtil.translate("gui.chunk_pregen.structure_screen.no_manager", this.data.getId().toString(), TextUtil.dimension(this.dimension)).withStyle(ChatFormatting.RED));
                return;
            }
            // A null result means no structure was found at that chunk position; otherwise the
            // stored bounds are used below as the area bounds.
            final StructureRef result = manager.deleteStructure(this.data);
            if (result == null) {
                player.sendSystemMessage(TextUtil.translate("gui.chunk_pregen.structure_screen.no_structure", this.data.getId().toString(), TextUtil.NUMBERS.format(this.data.getX()), TextUtil.NUMBERS.format(this.data.getZ())).withStyle(ChatFormatting.RED));
                return;
            }
            // This confirmation is sent before any task starts, whether or not fromWorld asks for
            // world deletion.
            player.sendSystemMessage(TextUtil.translate("gui.chunk_pregen.structure_screen.deleted", this.data.getId().toString(), TextUtil.NUMBERS.format(this.data.getX()), TextUtil.NUMBERS.format(this.data.getZ())));
            if (this.fromWorld) {
                // Task name comes from the x and z values, e.g. x 120 and z -64 give
                // "delete_structure_120_-64"; the chunks of the stored bounds bound the area, whose
                // max corner is exclusive.
                final int[] bounds = result.getBounds();
                // Block coordinates become chunk coordinates through an arithmetic shift that
                // rounds down, so a minimum x of -20 gives chunk -2, and a maximum x of 47 gives
                // chunk 2, then 3 after the +1; the task is owned by the sender's UUID and reports
                // through sendSystemMessage.
                ServerManager.INSTANCE.startTask(new DeletionSquareArea("delete_structure_" + this.data.getX() + "_" + this.data.getZ(), this.dimension, new ChunkPos(bounds[0] >> 4, bounds[2] >> 4), new ChunkPos((bounds[3] >> 4) + 1, (bounds[5] >> 4) + 1)), player.getUUID(), player::sendSystemMessage);
            }
        }
    }
}
