/*
 * Wires up the mod's networking. init registers every payload type with its codec and the
 * direction it may travel. All of them, in both directions, are routed to one handler that hands
 * the packet to its own process method. The send methods wrap PacketDistributor for the server,
 * one player, all players, or the integrated server's owner. A weak set of connections records
 * which peers announced the mod, and the isInstalled checks read from it.
 */
package velrifen.common.networking;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.common.networking.packets.ChunkPacket;
import velrifen.common.networking.packets.CommandPacket;
import velrifen.common.networking.packets.DiskPacket;
import velrifen.common.networking.packets.MemoryPacket;
import velrifen.common.networking.packets.MiniMapPacket;
import velrifen.common.networking.packets.OverlayPacket;
import velrifen.common.networking.packets.ProgressPacket;
import velrifen.common.networking.packets.RetrogenPacket;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.networking.packets.StructurePacket;
import velrifen.common.networking.packets.SyncStatePacket;
import velrifen.common.networking.packets.TaskPacket;
import velrifen.common.networking.packets.TrackerPacket;
import velrifen.common.networking.packets.TypePacket;

/**
 * Registers every packet of the mod and sends them. A received packet runs its process on the
 * receiving side's main thread, with the sending player on the server and the local player on the
 * client.
 */
public class NetworkManager {
    /**
     * Shared by the registration callback, the send calls and the installed checks.
     */
    public static final NetworkManager INSTANCE = new NetworkManager();

    /**
     * Connections whose other end announced the mod with a SyncStatePacket: player connections on
     * the server, the connection to the server on the client. A closed connection drops out.
     */
    private final Set<Object> installed = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public void init(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under network version string "1".
        PayloadRegistrar registrar = event.registrar("1");
        // The only payload registered in both directions, so either side can send it to announce
        // itself. It uses the same handler as the rest.
        registrar.playBidirectional(SyncStatePacket.TYPE, SyncStatePacket.CODEC, NetworkManager::handle);

        // Requests travel to the server and answers to the client. The helper chosen here decides
        // which side may receive each type.
        toServer(registrar, CommandPacket.REQUEST, CommandPacket.REQUEST_CODEC);
        toClient(registrar, CommandPacket.ANSWER, CommandPacket.ANSWER_CODEC);
        toServer(registrar, CommandPacket.REQUEST_PERMS, CommandPacket.REQUEST_PERMS_CODEC);
        toClient(registrar, CommandPacket.ANSWER_PERMS, CommandPacket.ANSWER_PERMS_CODEC);
        toServer(registrar, CommandPacket.ACTION, CommandPacket.ACTION_CODEC);
        toServer(registrar, CommandPacket.DELETION, CommandPacket.DELETION_CODEC);
        toServer(registrar, CommandPacket.GENERATION, CommandPacket.GENERATION_CODEC);

        // USED has no matching answer and only goes from client to server.
        toServer(registrar, MemoryPacket.REQUEST, MemoryPacket.REQUEST_CODEC);
        toServer(registrar, MemoryPacket.USED, MemoryPacket.USED_CODEC);
        toClient(registrar, MemoryPacket.ANSWER, MemoryPacket.ANSWER_CODEC);

        toServer(registrar, OverlayPacket.REQUEST, OverlayPacket.REQUEST_CODEC);
        toClient(registrar, OverlayPacket.ANSWER, OverlayPacket.ANSWER_CODEC);

        // Progress updates are pushed from the server unasked; only CANCEL travels back.
        toClient(registrar, ProgressPacket.START, ProgressPacket.START_CODEC);
        toClient(registrar, ProgressPacket.UPDATE, ProgressPacket.UPDATE_CODEC);
        toClient(registrar, ProgressPacket.COMPLETE, ProgressPacket.COMPLETE_CODEC);
        toServer(registrar, ProgressPacket.CANCEL, ProgressPacket.CANCEL_CODEC);

        // SYNC goes to the client with no request registered for it, so the server sends it on its
        // own.
        toServer(registrar, RetrogenPacket.REQUEST, RetrogenPacket.REQUEST_CODEC);
        toClient(registrar, RetrogenPacket.ANSWER, RetrogenPacket.ANSWER_CODEC);
        toServer(registrar, RetrogenPacket.CHANGE, RetrogenPacket.CHANGE_CODEC);
        toClient(registrar, RetrogenPacket.SYNC, RetrogenPacket.SYNC_CODEC);

        toServer(registrar, TaskPacket.REQUEST_TASKS, TaskPacket.REQUEST_TASKS_CODEC);
        toServer(registrar, TaskPacket.REQUEST_SPEEDS, TaskPacket.REQUEST_SPEEDS_CODEC);
        toClient(registrar, TaskPacket.ANSWER_TASKS, TaskPacket.ANSWER_TASKS_CODEC);
        toClient(registrar, TaskPacket.ANSWER_SPEEDS, TaskPacket.ANSWER_SPEEDS_CODEC);
        toServer(registrar, TaskPacket.ACTIONS, TaskPacket.ACTIONS_CODEC);

        // SINGLE_ANSWER is a second reply type to the client; REMOVE and TELEPORT are one-way
        // commands to the server.
        toServer(registrar, ChunkPacket.REQUEST, ChunkPacket.REQUEST_CODEC);
        toClient(registrar, ChunkPacket.ANSWER, ChunkPacket.ANSWER_CODEC);
        toClient(registrar, ChunkPacket.SINGLE_ANSWER, ChunkPacket.SINGLE_ANSWER_CODEC);
        toServer(registrar, ChunkPacket.REMOVE, ChunkPacket.REMOVE_CODEC);
        toServer(registrar, ChunkPacket.TELEPORT, ChunkPacket.TELEPORT_CODEC);

        toServer(registrar, DiskPacket.REQUEST, DiskPacket.REQUEST_CODEC);
        toClient(registrar, DiskPacket.ANSWER, DiskPacket.ANSWER_CODEC);

        toServer(registrar, StructurePacket.REQUEST, StructurePacket.REQUEST_CODEC);
        toClient(registrar, StructurePacket.ANSWER, StructurePacket.ANSWER_CODEC);
        // DELETE is a one-way command with no answer registered.
        toServer(registrar, StructurePacket.DELETE, StructurePacket.DELETE_CODEC);

        toServer(registrar, TrackerPacket.REQUEST, TrackerPacket.REQUEST_CODEC);
        toClient(registrar, TrackerPacket.ANSWER, TrackerPacket.ANSWER_CODEC);

        toServer(registrar, TypePacket.REQUEST, TypePacket.REQUEST_CODEC);
        // DELETE is sent to the server and has no answer registered.
        toServer(registrar, TypePacket.DELETE, TypePacket.DELETE_CODEC);
        toClient(registrar, TypePacket.ANSWER, TypePacket.ANSWER_CODEC);

        toServer(registrar, MiniMapPacket.INFO_REQUEST, MiniMapPacket.INFO_REQUEST_CODEC);
        toClient(registrar, MiniMapPacket.INFO_ANSWER, MiniMapPacket.INFO_ANSWER_CODEC);
        // The revalidation exchange has a request, an answer, and a SYNC that the server can send
        // on its own.
        toServer(registrar, MiniMapPacket.UPDATE_REQUEST, MiniMapPacket.UPDATE_REQUEST_CODEC);
        toClient(registrar, MiniMapPacket.UPDATE_ANSWER, MiniMapPacket.UPDATE_ANSWER_CODEC);
        toServer(registrar, MiniMapPacket.REVALIDATION_REQUEST, MiniMapPacket.REVALIDATION_REQUEST_CODEC);
        toClient(registrar, MiniMapPacket.REVALIDATION_ANSWER, MiniMapPacket.REVALIDATION_ANSWER_CODEC);
        toClient(registrar, MiniMapPacket.REVALIDATION_SYNC, MiniMapPacket.REVALIDATION_SYNC_CODEC);

        // The map protocol starts with a handshake. Several of the requests that follow (track
        // sync, event change, rescan, delete chunk, teleport) have no answer registered and go one
        // way only.
        toServer(registrar, ServerMapPacket.HANDSHAKE_REQUEST_TYPE, ServerMapPacket.HANDSHAKE_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.HANDSHAKE_ANSWER_TYPE, ServerMapPacket.HANDSHAKE_ANSWER_CODEC);
        toServer(registrar, ServerMapPacket.TRACK_SYNC_TYPE, ServerMapPacket.TRACK_SYNC_CODEC);
        toServer(registrar, ServerMapPacket.PERFORMANCE_REQUEST_TYPE, ServerMapPacket.PERFORMANCE_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.PERFORMANCE_ANSWER_TYPE, ServerMapPacket.PERFORMANCE_ANSWER_CODEC);
        toServer(registrar, ServerMapPacket.REQUEST_EVENT_CHANGE_TYPE, ServerMapPacket.REQUEST_EVENT_CHANGE_CODEC);
        toServer(registrar, ServerMapPacket.LAST_STATE_REQUEST_TYPE, ServerMapPacket.LAST_STATE_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.LAST_STATE_ANSWER_TYPE, ServerMapPacket.LAST_STATE_ANSWER_CODEC);
        toServer(registrar, ServerMapPacket.KNOWN_PLAYERS_REQUEST_TYPE, ServerMapPacket.KNOWN_PLAYERS_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.KNOWN_PLAYERS_ANSWER_TYPE, ServerMapPacket.KNOWN_PLAYERS_ANSWER_CODEC);
        toServer(registrar, ServerMapPacket.PLAYER_LOCATION_REQUEST_TYPE, ServerMapPacket.PLAYER_LOCATION_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.PLAYER_LOCATION_ANSWER_TYPE, ServerMapPacket.PLAYER_LOCATION_ANSWER_CODEC);
        toServer(registrar, ServerMapPacket.PLAYER_MOVEMENT_REQUEST_TYPE, ServerMapPacket.PLAYER_MOVEMENT_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.PLAYER_MOVEMENT_ANSWER_TYPE, ServerMapPacket.PLAYER_MOVEMENT_ANSWER_CODEC);
        toServer(registrar, ServerMapPacket.RESCAN_REQUEST_TYPE, ServerMapPacket.RESCAN_REQUEST_CODEC);
        toServer(registrar, ServerMapPacket.PETS_REQUEST_TYPE, ServerMapPacket.PETS_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.PETS_ANSWER_TYPE, ServerMapPacket.PETS_ANSWER_CODEC);
        toServer(registrar, ServerMapPacket.DELETE_CHUNK_REQUEST_TYPE, ServerMapPacket.DELETE_CHUNK_REQUEST_CODEC);
        // INITIAL_TRAVEL, BULK_PAUSE and the SYNC_BULK and SYNC_SINGLE types travel only to the
        // client, with no request of the same name.
        toClient(registrar, ServerMapPacket.INITIAL_TRAVEL_TYPE, ServerMapPacket.INITIAL_TRAVEL_CODEC);
        toServer(registrar, ServerMapPacket.TELEPORT_REQUEST_TYPE, ServerMapPacket.TELEPORT_REQUEST_CODEC);
        toServer(registrar, ServerMapPacket.LOADED_CHUNKS_REQUEST_TYPE, ServerMapPacket.LOADED_CHUNKS_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.LOADED_CHUNKS_ANSWER_TYPE, ServerMapPacket.LOADED_CHUNKS_ANSWER_CODEC);
        toClient(registrar, ServerMapPacket.BULK_PAUSE_TYPE, ServerMapPacket.BULK_PAUSE_CODEC);
        toServer(registrar, ServerMapPacket.SYNC_REQUEST_TYPE, ServerMapPacket.SYNC_REQUEST_CODEC);
        toClient(registrar, ServerMapPacket.SYNC_BULK_TYPE, ServerMapPacket.SYNC_BULK_CODEC);
        toClient(registrar, ServerMapPacket.SYNC_SINGLE_TYPE, ServerMapPacket.SYNC_SINGLE_CODEC);
        // These carry what PregenTracker sends to map listeners: task started, chunk generated,
        // region completed and task removed, plus deleted chunks.
        toClient(registrar, ServerMapPacket.PREGEN_START_TYPE, ServerMapPacket.PREGEN_START_CODEC);
        toClient(registrar, ServerMapPacket.PREGEN_CHUNK_TYPE, ServerMapPacket.PREGEN_CHUNK_CODEC);
        toClient(registrar, ServerMapPacket.PREGEN_REGION_TYPE, ServerMapPacket.PREGEN_REGION_CODEC);
        toClient(registrar, ServerMapPacket.PREGEN_REMOVE_TYPE, ServerMapPacket.PREGEN_REMOVE_CODEC);
        toClient(registrar, ServerMapPacket.PREGEN_DELETE_TYPE, ServerMapPacket.PREGEN_DELETED_CODEC);
    }

    /**
     * T is bounded by IPregenPacket, so the single handle method can accept every registered
     * payload.
     */
    private static <T extends IPregenPacket> void toServer(PayloadRegistrar registrar, CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        registrar.playToServer(type, codec, NetworkManager::handle);
    }

    private static <T extends IPregenPacket> void toClient(PayloadRegistrar registrar, CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        registrar.playToClient(type, codec, NetworkManager::handle);
    }

    /**
     * A packet that failed to decode arrives as null (IPregenPacket.readPacket) and is dropped.
     */
    private static void handle(IPregenPacket packet, IPayloadContext context) {
        if (packet != null) {
            // The player passed is the sender on the server side and the local player on the
            // client side.
            packet.process(context.player());
        }
    }

    public void sendToServer(IPregenPacket packet) {
        PacketDistributor.sendToServer(packet);
    }

    public void sendToPlayer(IPregenPacket packet, Player player) {
        // A player that is not a ServerPlayer is ignored without error, so passing a client-side
        // player sends nothing.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, packet);
        }
    }

    public void sendToAllPlayers(IPregenPacket packet) {
        // Goes to every connected player, whether or not they announced the mod.
        PacketDistributor.sendToAllPlayers(packet);
    }

    /**
     * Sends to the owner of a singleplayer world, the player who plays on this integrated server.
     */
    public void sendToLocalPlayer(IPregenPacket packet) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server, for example on a client joined to a remote one, nothing is
        // sent.
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only the owner of an integrated server matches, so on a dedicated server no player
            // is sent the packet.
            if (server.isSingleplayerOwner(player.getGameProfile())) {
                this.sendToPlayer(packet, player);
            }
        }
    }

    public void setInstalled(Object connection) {
        // The connection is stored as a weak key, and adding the same one twice leaves a single
        // entry.
        this.installed.add(connection);
    }

    public boolean isInstalledOnClient(ServerPlayer player) {
        // Looks up the player's game connection, the same object that must have been passed to
        // setInstalled.
        return this.installed.contains(player.connection);
    }

    /**
     * Client only, because it reads the client's own connection.
     */
    @OnlyIn(Dist.CLIENT)
    public boolean isInstalledOnServer() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Not connected gives null and therefore false.
        return connection != null && this.installed.contains(connection);
    }
}
