/*
 * Defines the payloads that carry a map feature's traffic between server and client: the
 * handshake, per-dimension tracking, profiler stats, player locations and trails, pets, loaded
 * chunks, deletions, teleports, region and chunk sync, and pregeneration progress. Each nested
 * class has a field constructor used by the sender, a buffer constructor that its StreamCodec uses
 * to decode, a write method that must emit fields in exactly the order the buffer constructor
 * reads them, and a process(Player) hook that acts on the receiving side. Most requests check a
 * MapConfigs permission and reply through NetworkManager.sendToPlayer, and most answers return
 * early unless the player's level is client-side before handing their data to client managers or
 * overlays. A region's chunk data is split into numbered SyncBulk pieces, which SyncCache and
 * SyncEntry collect per dimension and region until every piece has arrived.
 */
package velrifen.common.networking.packets;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.time.Duration;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.hud.HudMap;
import velrifen.client.map.overlays.EntityOverlay;
import velrifen.client.map.overlays.LoadedChunksOverlay;
import velrifen.client.map.overlays.PlayerOverlay;
import velrifen.client.map.overlays.PlayerTrailOverlay;
import velrifen.client.map.overlays.PregenOverlay;
import velrifen.client.map.overlays.ProfilerOverlay;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.common.generator.minitasks.SimpleMapScanTask;
import velrifen.common.manager.ServerManager;
import velrifen.common.map.ServerMapManager;
import velrifen.common.map.base.ClassTracker;
import velrifen.common.map.base.RegionTimes;
import velrifen.common.map.data.MapChunk;
import velrifen.common.map.storage.MapPermission;
import velrifen.common.map.storage.PetTracker;
import velrifen.common.map.storage.PlayerCache;
import velrifen.common.map.storage.PlayerTracker;
import velrifen.common.map.storage.ServerMapData;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.tracker.ServerTracker;
import velrifen.common.tracker.WorldTracker;
import velrifen.common.utils.collections.UsageTracker;
import velrifen.common.utils.misc.PosMath;

/**
 * Holds no instance state. It only groups the static codecs, the payload types and the nested
 * packet classes.
 */
public class ServerMapPacket {

    /**
     * Every codec below follows this pattern. Encoding calls the packet's own write, and decoding
     * goes through IPregenPacket.readPacket with the buffer constructor. A field added on one side
     * must be added on the other at the same position, or every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HandshakeRequest> HANDSHAKE_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(HandshakeRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, HandshakeAnswer> HANDSHAKE_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(HandshakeAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrackSync> TRACK_SYNC_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(TrackSync::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PerformanceRequest> PERFORMANCE_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PerformanceRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PerformanceAnswer> PERFORMANCE_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PerformanceAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestEventChange> REQUEST_EVENT_CHANGE_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(RequestEventChange::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, LastStateRequest> LAST_STATE_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(LastStateRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, LastStateAnswer> LAST_STATE_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(LastStateAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, KnownPlayersRequest> KNOWN_PLAYERS_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(KnownPlayersRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, KnownPlayersAnswer> KNOWN_PLAYERS_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(KnownPlayersAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerLocationRequest> PLAYER_LOCATION_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PlayerLocationRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerLocationAnswer> PLAYER_LOCATION_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PlayerLocationAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerMovementRequest> PLAYER_MOVEMENT_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PlayerMovementRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerMovementAnswer> PLAYER_MOVEMENT_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PlayerMovementAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, RescanRequest> RESCAN_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(RescanRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PetsRequest> PETS_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PetsRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PetsAnswer> PETS_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PetsAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteChunkRequest> DELETE_CHUNK_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(DeleteChunkRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, InitialTravel> INITIAL_TRAVEL_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(InitialTravel::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, TeleportPlayer> TELEPORT_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(TeleportPlayer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, LoadedChunkRequest> LOADED_CHUNKS_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(LoadedChunkRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, LoadedChunkAnswer> LOADED_CHUNKS_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(LoadedChunkAnswer::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, BulkPause> BULK_PAUSE_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(BulkPause::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRequest> SYNC_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(SyncRequest::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBulk> SYNC_BULK_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(SyncBulk::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSingle> SYNC_SINGLE_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(SyncSingle::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PregenTaskStarted> PREGEN_START_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PregenTaskStarted::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PregenChunkGenerated> PREGEN_CHUNK_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PregenChunkGenerated::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PregenRegionCompleted> PREGEN_REGION_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PregenRegionCompleted::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PregenTaskRemoved> PREGEN_REMOVE_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PregenTaskRemoved::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, PregenChunksDeleted> PREGEN_DELETED_CODEC = CustomPacketPayload.codec((packet, buffer) -> {
        packet.write(buffer);
    }, IPregenPacket.readPacket(PregenChunksDeleted::new));

    /**
     * The string given to createType identifies the payload, and both sides need the same string
     * for a payload to reach its codec.
     */
    public static final CustomPacketPayload.Type<HandshakeRequest> HANDSHAKE_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_handshake_request");
    public static final CustomPacketPayload.Type<HandshakeAnswer> HANDSHAKE_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_handshake_answer");
    public static final CustomPacketPayload.Type<TrackSync> TRACK_SYNC_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_track_sync");
    public static final CustomPacketPayload.Type<PerformanceRequest> PERFORMANCE_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_performance_request");
    public static final CustomPacketPayload.Type<PerformanceAnswer> PERFORMANCE_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_performance_answer");
    public static final CustomPacketPayload.Type<RequestEventChange> REQUEST_EVENT_CHANGE_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_event_change_request");
    public static final CustomPacketPayload.Type<LastStateRequest> LAST_STATE_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_last_state_request");
    public static final CustomPacketPayload.Type<LastStateAnswer> LAST_STATE_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_last_state_answer");
    public static final CustomPacketPayload.Type<KnownPlayersRequest> KNOWN_PLAYERS_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_knwon_players_request");
    public static final CustomPacketPayload.Type<KnownPlayersAnswer> KNOWN_PLAYERS_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_knwon_players_answer");
    public static final CustomPacketPayload.Type<PlayerLocationRequest> PLAYER_LOCATION_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_player_location_request");
    public static final CustomPacketPayload.Type<PlayerLocationAnswer> PLAYER_LOCATION_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_player_location_answer");
    public static final CustomPacketPayload.Type<PlayerMovementRequest> PLAYER_MOVEMENT_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_player_movement_request");
    public static final CustomPacketPayload.Type<PlayerMovementAnswer> PLAYER_MOVEMENT_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_player_movement_answer");
    public static final CustomPacketPayload.Type<RescanRequest> RESCAN_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_rescan_request");
    public static final CustomPacketPayload.Type<PetsRequest> PETS_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_pets_request");
    public static final CustomPacketPayload.Type<PetsAnswer> PETS_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_pets_answer");
    public static final CustomPacketPayload.Type<DeleteChunkRequest> DELETE_CHUNK_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_delete_chunk_request");
    public static final CustomPacketPayload.Type<InitialTravel> INITIAL_TRAVEL_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_initial_travel_request");
    public static final CustomPacketPayload.Type<TeleportPlayer> TELEPORT_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_teleport_request");
    public static final CustomPacketPayload.Type<LoadedChunkRequest> LOADED_CHUNKS_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_loaded_chunks_request");
    public static final CustomPacketPayload.Type<LoadedChunkAnswer> LOADED_CHUNKS_ANSWER_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_loaded_chunks_answer");
    public static final CustomPacketPayload.Type<BulkPause> BULK_PAUSE_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_bulk_pause_request");
    public static final CustomPacketPayload.Type<SyncRequest> SYNC_REQUEST_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_sync_request");
    public static final CustomPacketPayload.Type<SyncBulk> SYNC_BULK_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_sync_bulk_request");
    public static final CustomPacketPayload.Type<SyncSingle> SYNC_SINGLE_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_sync_single_request");
    public static final CustomPacketPayload.Type<PregenTaskStarted> PREGEN_START_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_pregen_start");
    public static final CustomPacketPayload.Type<PregenChunkGenerated> PREGEN_CHUNK_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_pregen_chunk");
    public static final CustomPacketPayload.Type<PregenRegionCompleted> PREGEN_REGION_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_pregen_region");
    public static final CustomPacketPayload.Type<PregenTaskRemoved> PREGEN_REMOVE_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_pregen_remove");
    public static final CustomPacketPayload.Type<PregenChunksDeleted> PREGEN_DELETE_TYPE =
        IPregenPacket.createType("chunkpregen:servermap_pregen_delete");

    /**
     * Carries no data. On receipt the handler replies with a HandshakeAnswer that says whether the
     * map is available and, if it is, what the player may do.
     */
    public static class HandshakeRequest implements IPregenPacket.IRequestPacket {

        public HandshakeRequest() {
        }

        /**
         * Reads no bytes, because the packet has no fields.
         */
        public HandshakeRequest(RegistryFriendlyByteBuf buffer) {

        }

        /**
         * Chooses between a refusal and a full answer. The refusal goes out when the map manager
         * is disabled or the player lacks VIEW_MAP, and the player always gets one of the two.
         */
        @Override
        public void process(Player player) {
            boolean value = MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_MAP);
            if (!ServerMapManager.INSTANCE.isEnabled() || !value) {
                // Reason 2 means the player lacks VIEW_MAP, and it is used even when the map is
                // also disabled. Reason 1 means the player may view but the manager is disabled.
                // The null map id and the empty collections are never written, because write emits
                // only the reason when enabled is false.
                NetworkManager.INSTANCE.sendToPlayer(new HandshakeAnswer(null, false, value ? 1 : 2, EnumSet.noneOf(MapPermission.MapAction.class), Object2ObjectMaps.emptyMap()), player);
                return;
            }
            UUID mapId = ServerMapData.get().getMapId();
            Map<ResourceKey<Level>, ResourceKey<DimensionType>> data = new Object2ObjectLinkedOpenHashMap<>();
            // For every loaded level, pairs its dimension key with its dimension type key, which
            // is looked up in the dimension type registry. The linked map keeps the server's level
            // order on the wire, and registryOrThrow throws if that registry is absent.
            for (ServerLevel next : ServerLifecycleHooks.getCurrentServer().getAllLevels()) {
                data.put(next.dimension(), ResourceKey.create(Registries.DIMENSION_TYPE, next.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE).getKey(next.dimensionType())));
            }
            // Copies the permissions into an EnumSet, the type HandshakeAnswer holds and writes.
            EnumSet<MapPermission.MapAction> permission = EnumSet.noneOf(MapPermission.MapAction.class);
            permission.addAll(MapConfigs.Common.getPermissions(player));
            NetworkManager.INSTANCE.sendToPlayer(new HandshakeAnswer(mapId, true, 0, permission, data), player);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return HANDSHAKE_REQUEST_TYPE;
        }
    }

    /**
     * Server reply to HandshakeRequest. When enabled is false only the reason code travels.
     * Otherwise the map id, the permission set and the dimension-to-type map follow.
     */
    public static class HandshakeAnswer implements IPregenPacket {

        EnumSet<MapPermission.MapAction> permissions = EnumSet.noneOf(MapPermission.MapAction.class);
        UUID mapId;
        boolean enabled;
        int reason;
        Map<ResourceKey<Level>, ResourceKey<DimensionType>> data = new Object2ObjectLinkedOpenHashMap<>();

        /**
         * Stores the given set and map by reference, without copying them.
         */
        public HandshakeAnswer(UUID mapId, boolean enabled, int reason, EnumSet<MapPermission.MapAction> permissions, Map<ResourceKey<Level>, ResourceKey<DimensionType>> data) {
            this.mapId = mapId;
            this.enabled = enabled;
            this.reason = reason;
            this.permissions = permissions;
            this.data = data;
        }

        /**
         * Reads in the order write emits. On the disabled path it stops after the reason byte,
         * which leaves mapId null and permissions and data at their empty defaults.
         */
        public HandshakeAnswer(RegistryFriendlyByteBuf buffer) {
            this.enabled = buffer.readBoolean();
            if (!this.enabled) {
                // The reason travels as one signed byte, so codes must stay within -128 to 127.
                // The handler in HandshakeRequest only uses 1 and 2.
                this.reason = buffer.readByte();
                return;
            }
            this.mapId = buffer.readUUID();
            IPregenPacket.readCollection(buffer, this.permissions, buf -> buf.readEnum(MapPermission.MapAction.class));
            IPregenPacket.readMap(buffer, this.data, buf -> buf.readResourceKey(Registries.DIMENSION), buf -> buf.readResourceKey(Registries.DIMENSION_TYPE));
        }

        /**
         * Mirrors the buffer constructor. The enabled flag decides whether anything besides the
         * reason follows.
         */
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(this.enabled);
            if (!this.enabled) {
                buffer.writeByte(reason);
                return;
            }
            buffer.writeUUID(this.mapId);
            // Whatever order writeCollectionReverse emits the actions in, the EnumSet read back on
            // the other side holds the same members.
            IPregenPacket.writeCollectionReverse(buffer, this.permissions, FriendlyByteBuf::writeEnum);
            IPregenPacket.writeMap(buffer, this.data, FriendlyByteBuf::writeResourceKey, FriendlyByteBuf::writeResourceKey);
        }

        /**
         * Does nothing unless it runs on the client. A disabled answer passes only the reason code
         * to ClientMapManger, and an enabled one delivers the map id, the dimension map and the
         * permissions.
         */
        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            if (!this.enabled)
                ClientMapManger.INSTANCE.onMapDisabled(this.reason);
            else
                ClientMapManger.INSTANCE.onLoginPacket(this.mapId, this.data, this.permissions);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return HANDSHAKE_ANSWER_TYPE;
        }
    }

    /**
     * Carries a set of long keys for each dimension. On the server these go to
     * ServerMapManager.onIntendReceived for players with VIEW_MAP.
     */
    public static class TrackSync implements IPregenPacket {

        Map<ResourceKey<Level>, LongSet> dimensions = new Object2ObjectLinkedOpenHashMap<>();

        public TrackSync(Map<ResourceKey<Level>, LongSet> dimensions) {
            this.dimensions = dimensions;
        }

        public TrackSync(RegistryFriendlyByteBuf buffer) {
            // Each set travels as a long array and is rebuilt as a LongOpenHashSet, so duplicate
            // keys collapse and element order is not kept.
            IPregenPacket.readMap(buffer, this.dimensions, buf -> buf.readResourceKey(Registries.DIMENSION), buf -> new LongOpenHashSet(buf.readLongArray()));
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.writeMap(buffer, this.dimensions, FriendlyByteBuf::writeResourceKey, (b, v) -> b.writeLongArray(v.toLongArray()));
        }

        /**
         * Players without VIEW_MAP are ignored and get no reply.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_MAP)) return;
            ServerMapManager.INSTANCE.onIntendReceived(player, this.dimensions);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TRACK_SYNC_TYPE;
        }
    }

    /**
     * Asks the server for worker usage summaries. Players who may edit events also get per-class
     * event stats.
     */
    public static class PerformanceRequest implements IPregenPacket {

        ResourceKey<Level> dimension;

        public PerformanceRequest(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }

        public PerformanceRequest(RegistryFriendlyByteBuf buffer) {
            this.dimension = buffer.readResourceKey(Registries.DIMENSION);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dimension);
        }

        /**
         * Always answers a VIEW_MAP holder. The global usage summary is always present, while the
         * dimension summary is null when getDimUsage has no tracker for the requested dimension.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_MAP)) return;
            ServerMapManager manager = ServerMapManager.INSTANCE;
            UsageTracker tracker = manager.getDimUsage(this.dimension);
            // Players without EDIT_EVENTS get an empty list instead of the stats, so the answer
            // keeps the same layout either way.
            List<ClassTracker> result = MapConfigs.Common.hasPermission(player, MapPermission.MapAction.EDIT_EVENTS) ? manager.getEventStats() : ObjectLists.emptyList();
            NetworkManager.INSTANCE.sendToPlayer(new PerformanceAnswer(this.dimension, result, manager.getUsage().summary(), tracker == null ? null : tracker.summary()), player);

        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PERFORMANCE_REQUEST_TYPE;
        }
    }

    /**
     * Profiler numbers for the client. The per-dimension summary is optional on the wire and is
     * marked by a boolean after the event list.
     */
    public static class PerformanceAnswer implements IPregenPacket {

        ResourceKey<Level> dimension;
        List<ClassTracker> eventStats = new ObjectArrayList<>();
        UsageTracker.LongSummary worker;
        UsageTracker.LongSummary dimensionWorker;

        public PerformanceAnswer(ResourceKey<Level> dimension, List<ClassTracker> eventStats, UsageTracker.LongSummary worker, UsageTracker.LongSummary dimensionWorker) {
            this.dimension = dimension;
            this.eventStats = eventStats;
            this.worker = worker;
            this.dimensionWorker = dimensionWorker;
        }

        /**
         * Read order is the dimension, the global summary, a var-int count of ClassTracker
         * entries, those entries, and then the absence flag with an optional dimension summary.
         */
        public PerformanceAnswer(RegistryFriendlyByteBuf buffer) {
            this.dimension = buffer.readResourceKey(Registries.DIMENSION);
            this.worker = new UsageTracker.LongSummary(buffer);
            int size = buffer.readVarInt();
            for (int i = 0; i < size; i++) {
                this.eventStats.add(new ClassTracker(buffer));
            }
            // The flag is true when the dimension summary is absent, so a true value ends decoding
            // and leaves dimensionWorker null.
            if (buffer.readBoolean()) return;
            this.dimensionWorker = new UsageTracker.LongSummary(buffer);
        }

        /**
         * worker must be non-null here, because only dimensionWorker has an encoding for null.
         */
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dimension);
            this.worker.write(buffer);
            buffer.writeVarInt(this.eventStats.size());
            for (var set : this.eventStats) {
                set.write(buffer);
            }
            // Writes true when the summary is absent, or false followed by the summary when it is
            // present, which matches the check in the buffer constructor.
            if (this.dimensionWorker == null) {
                buffer.writeBoolean(true);
                return;
            }
            buffer.writeBoolean(false);
            this.dimensionWorker.write(buffer);
        }

        /**
         * Replaces the old numbers instead of adding to them. Both profiler trackers are cleared
         * before combine, so values from an earlier answer do not pile up.
         */
        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            ProfilerOverlay.WORKER.clear();
            ProfilerOverlay.WORKER.combine(this.worker);
            ProfilerOverlay.handleEvents(this.eventStats);
            // The dimension tracker is cleared before the null check. An answer without a
            // dimension summary therefore leaves the dimension view empty instead of showing the
            // previous numbers.
            ProfilerOverlay.DIM_WORKER.clear();
            if (this.dimensionWorker == null) return;
            ProfilerOverlay.DIM_WORKER.combine(this.dimensionWorker);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PERFORMANCE_ANSWER_TYPE;
        }
    }

    /**
     * Passes a class, named by the string Class.forName expects, and an add flag to
     * MapConfigs.Common.handleEntry on the server.
     */
    public static class RequestEventChange implements IPregenPacket {

        String className;
        boolean add;

        public RequestEventChange(String className, boolean add) {
            this.className = className;
            this.add = add;
        }

        public RequestEventChange(RegistryFriendlyByteBuf buffer) {
            this.className = buffer.readUtf();
            this.add = buffer.readBoolean();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(this.className);
            buffer.writeBoolean(this.add);
        }

        /**
         * Requires EDIT_EVENTS. Without it the packet is dropped and nothing is sent back.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.EDIT_EVENTS)) return;
            // If the name cannot be resolved, handleEntry is not called. Any exception is printed
            // as a stack trace and the client is not told about it.
            try {
                MapConfigs.Common.handleEntry(Class.forName(this.className), this.add);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return REQUEST_EVENT_CHANGE_TYPE;
        }
    }

    /**
     * Lists the dimensions whose region knowledge the client wants. Each one is answered
     * separately.
     */
    public static class LastStateRequest implements IPregenPacket {

        List<ResourceKey<Level>> data = new ObjectArrayList<>();

        public LastStateRequest(List<ResourceKey<Level>> data) {
            this.data = data;
        }

        public LastStateRequest(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.readCollection(buffer, this.data, buf -> buf.readResourceKey(Registries.DIMENSION));

        }

        public void write(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.writeCollectionReverse(buffer, this.data, FriendlyByteBuf::writeResourceKey);
        }

        /**
         * Each listed dimension starts its own fetchRegionKnowledge call, and that call's callback
         * sends a LastStateAnswer for that dimension alone. The client must match answers by
         * dimension key, and a dimension listed twice is fetched twice.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_MAP)) return;
            for (ResourceKey<Level> dim : this.data) {
                ServerMapManager.INSTANCE.fetchRegionKnowledge(player, dim, (map, success) -> {
                    NetworkManager.INSTANCE.sendToPlayer(new LastStateAnswer(dim, map, success), player);
                });
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return LAST_STATE_REQUEST_TYPE;
        }
    }

    /**
     * A map of long keys to long values for one dimension, plus the success flag from the fetch.
     * On the client these go to ClientMapManger.onLastStateReceived.
     */
    public static class LastStateAnswer implements IPregenPacket {

        ResourceKey<Level> key;
        boolean success;
        Long2LongMap data = new Long2LongLinkedOpenHashMap();

        public LastStateAnswer(ResourceKey<Level> key, Long2LongMap data, boolean success) {
            this.key = key;
            this.success = success;
            this.data = data;
        }

        public LastStateAnswer(RegistryFriendlyByteBuf buffer) {
            this.key = buffer.readResourceKey(Registries.DIMENSION);
            this.success = buffer.readBoolean();
            // Keys are fixed eight-byte longs and values are var-longs, so small non-negative
            // values take fewer bytes. The writer below must use the same pair of encodings.
            IPregenPacket.readMap(buffer, this.data, FriendlyByteBuf::readLong, FriendlyByteBuf::readVarLong);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.key);
            buffer.writeBoolean(this.success);
            IPregenPacket.writeMap(buffer, this.data, FriendlyByteBuf::writeLong, FriendlyByteBuf::writeVarLong);
        }

        @Override
        public void process(Player player) {
            // Only the client acts on this answer.
            if (!player.level().isClientSide()) return;
            ClientMapManger.INSTANCE.onLastStateReceived(this.key, this.data, this.success);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return LAST_STATE_ANSWER_TYPE;
        }
    }

    /**
     * The client lists the player ids whose profiles it already holds, so the server sends back
     * only the profiles that are missing.
     */
    public static class KnownPlayersRequest implements IPregenPacket {

        Set<UUID> knownIds = new ObjectLinkedOpenHashSet<>();

        public KnownPlayersRequest(Set<UUID> knownIds) {
            this.knownIds = knownIds;
        }

        public KnownPlayersRequest(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.readCollection(buffer, this.knownIds, IPregenPacket::readUUID);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.writeCollectionReverse(buffer, this.knownIds, IPregenPacket::writeUUID);
        }

        /**
         * Sends nothing when no profile is missing, so the client cannot count on getting an
         * answer.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_MAP)) return;
            List<GameProfile> profiles = ServerMapManager.INSTANCE.getCache().fetchMissingProfiles(this.knownIds);
            if (profiles.isEmpty()) return;
            NetworkManager.INSTANCE.sendToPlayer(new KnownPlayersAnswer(profiles), player);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return KNOWN_PLAYERS_REQUEST_TYPE;
        }
    }

    /**
     * Player profiles encoded with Minecraft's GAME_PROFILE codec and handed to
     * ClientMapManger.OnProfilesReceived on the client.
     */
    public static class KnownPlayersAnswer implements IPregenPacket {

        List<GameProfile> profiles = new ObjectArrayList<>();

        public KnownPlayersAnswer(List<GameProfile> profiles) {
            this.profiles = profiles;
        }

        public KnownPlayersAnswer(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.readCollection(buffer, this.profiles, b -> ByteBufCodecs.GAME_PROFILE.decode(b));
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.writeCollectionReverse(buffer, this.profiles, (b, v) -> ByteBufCodecs.GAME_PROFILE.encode(buffer, v));
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            ClientMapManger.INSTANCE.OnProfilesReceived(this.profiles);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return KNOWN_PLAYERS_ANSWER_TYPE;
        }
    }

    /**
     * Asks for player locations in one dimension. The map flag is only echoed back to pick which
     * client view gets the answer.
     */
    public static class PlayerLocationRequest implements IPregenPacket {

        ResourceKey<Level> dim;
        boolean map;

        public PlayerLocationRequest(ResourceKey<Level> dim, boolean map) {
            this.dim = dim;
            this.map = map;
        }

        public PlayerLocationRequest(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            this.map = buffer.readBoolean();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeBoolean(this.map);
        }

        /**
         * A player without VIEW_OTHER_PLAYERS still gets an answer. It holds only that player's
         * own profile, with info built from the live player object.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_OTHER_PLAYERS)) {
                NetworkManager.INSTANCE.sendToPlayer(new PlayerLocationAnswer(this.dim, this.map, Object2ObjectMaps.singleton(player.getGameProfile(), new PlayerCache.PlayerInfo(player))), player);
                return;
            }
            // With the permission, the player cache's fetchInfo supplies the entries for the
            // requested dimension.
            NetworkManager.INSTANCE.sendToPlayer(new PlayerLocationAnswer(this.dim, this.map, ServerMapManager.INSTANCE.getCache().fetchInfo(player, this.dim)), player);

        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PLAYER_LOCATION_REQUEST_TYPE;
        }
    }

    /**
     * Profiles mapped to PlayerCache info, written as a var-int count followed by pairs of a
     * profile and its info.
     */
    public static class PlayerLocationAnswer implements IPregenPacket {

        ResourceKey<Level> dim;
        boolean map;
        Map<GameProfile, PlayerCache.PlayerInfo> profiles = new Object2ObjectLinkedOpenHashMap<>();

        public PlayerLocationAnswer(ResourceKey<Level> dim, boolean map, Map<GameProfile, PlayerCache.PlayerInfo> profiles) {
            this.dim = dim;
            this.map = map;
            this.profiles = profiles;
        }

        /**
         * Reads the pairs into a linked map, so the client iterates them in the order the sender
         * wrote them.
         */
        public PlayerLocationAnswer(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            this.map = buffer.readBoolean();
            int m = buffer.readVarInt();
            for (int i = 0; i < m; i++) {
                this.profiles.put(ByteBufCodecs.GAME_PROFILE.decode(buffer), new PlayerCache.PlayerInfo(buffer));
            }
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeBoolean(this.map);
            buffer.writeVarInt(this.profiles.size());
            for (var entry : this.profiles.entrySet()) {
                ByteBufCodecs.GAME_PROFILE.encode(buffer, entry.getKey());
                entry.getValue().write(buffer);
            }
        }

        /**
         * The echoed flag routes the update. True goes to PlayerOverlay for the full map, and
         * false goes to HudMap.
         */
        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            if (this.map) {
                PlayerOverlay.OnPlayerUpdated(this.profiles);
            } else
                HudMap.INSTANCE.OnPlayerUpdated(this.profiles);

        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PLAYER_LOCATION_ANSWER_TYPE;
        }
    }

    /**
     * Holds one long value per player id. The server passes the map as it is to its tracker's
     * handleSync.
     */
    public static class PlayerMovementRequest implements IPregenPacket {

        Object2LongMap<UUID> lastInfo = new Object2LongLinkedOpenHashMap<>();

        public PlayerMovementRequest(Object2LongMap<UUID> lastInfo) {
            this.lastInfo = lastInfo;
        }

        /**
         * Reads a count followed by id and var-long pairs. If an id repeats, the last value wins.
         */
        public PlayerMovementRequest(RegistryFriendlyByteBuf buffer) {
            int size = buffer.readVarInt();
            for (int i = 0; i < size; i++) {
                this.lastInfo.put(buffer.readUUID(), buffer.readVarLong());
            }
        }

        /**
         * Walks the fastutil entry set so the values are read as primitive longs, without boxing.
         */
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(this.lastInfo.size());
            for (var it = this.lastInfo.object2LongEntrySet().iterator(); it.hasNext(); ) {
                Object2LongMap.Entry<UUID> entry = it.next();
                buffer.writeUUID(entry.getKey());
                buffer.writeVarLong(entry.getLongValue());
            }
        }

        /**
         * Requires VIEW_PLAYER_TRAILS. Without it nothing is sent back.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_PLAYER_TRAILS))
                return;
            ServerMapManager.INSTANCE.getTracker().handleSync(player, this.lastInfo);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PLAYER_MOVEMENT_REQUEST_TYPE;
        }
    }

    /**
     * One player's trail entries and a time value, passed to
     * PlayerTrailOverlay.OnPlayerLocationsReceived on the client.
     */
    public static class PlayerMovementAnswer implements IPregenPacket {

        UUID id;
        long oldestTime;
        List<PlayerTracker.PlayerEntry> entries = new ObjectArrayList<>();

        public PlayerMovementAnswer(UUID id, long oldestTime, List<PlayerTracker.PlayerEntry> entries) {
            this.id = id;
            this.oldestTime = oldestTime;
            this.entries = entries;
        }

        /**
         * oldestTime is a fixed eight-byte long. Entries are decoded with PlayerEntry's buffer
         * constructor, which must read what PlayerEntry.save writes.
         */
        public PlayerMovementAnswer(RegistryFriendlyByteBuf buffer) {
            this.id = buffer.readUUID();
            this.oldestTime = buffer.readLong();
            IPregenPacket.readCollection(buffer, this.entries, PlayerTracker.PlayerEntry::new);

        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(this.id);
            buffer.writeLong(this.oldestTime);
            IPregenPacket.writeCollection(buffer, this.entries, PlayerTracker.PlayerEntry::save);
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            PlayerTrailOverlay.OnPlayerLocationsReceived(this.id, this.oldestTime, this.entries);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PLAYER_MOVEMENT_ANSWER_TYPE;
        }
    }

    /**
     * Asks the server to scan map data again at a position packed into one long. Only players with
     * REQUEST_RESCANS are served.
     */
    public static class RescanRequest implements IPregenPacket {

        ResourceKey<Level> level;
        long region;

        public RescanRequest(ResourceKey<Level> level, long region) {
            this.level = level;
            this.region = region;
        }

        public RescanRequest(RegistryFriendlyByteBuf buffer) {
            this.level = buffer.readResourceKey(Registries.DIMENSION);
            this.region = buffer.readLong();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.level);
            buffer.writeLong(this.region);
        }

        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.REQUEST_RESCANS))
                return;
            // The long is unpacked with the ChunkPos(long) constructor, which takes x from the low
            // 32 bits and z from the high 32 bits. Each request starts its task under a fresh
            // random UUID, so two requests never share a task id.
            ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new SimpleMapScanTask(this.level, player.getUUID(), new ChunkPos(this.region)));
            ServerManager.INSTANCE.updateListeners(player.getUUID(), true);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return RESCAN_REQUEST_TYPE;
        }
    }

    /**
     * Asks the server where the requesting player's pets are in one dimension.
     */
    public static class PetsRequest implements IPregenPacket {

        ResourceKey<Level> level;

        public PetsRequest(ResourceKey<Level> level) {
            this.level = level;
        }

        public PetsRequest(RegistryFriendlyByteBuf buffer) {
            this.level = buffer.readResourceKey(Registries.DIMENSION);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.level);
        }

        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_MAP)) return;
            // Starts with the positions the pet tracker holds for this owner, each already packed
            // as a long.
            LongList list = LongArrayList.toList(ServerMapManager.INSTANCE.getPets(this.level).getEntitiesForOwner(player.getUUID()).stream().mapToLong(PetTracker.PetEntry::position));
            // getLevel returns null when that dimension is not loaded. In that case only the
            // tracked positions are sent.
            ServerLevel server = ServerLifecycleHooks.getCurrentServer().getLevel(this.level);
            if (server != null) {
                // Adds every loaded entity in the level whose owner UUID equals the player's,
                // packed with BlockPos.asLong. These are simply appended after the tracked
                // positions, with nothing filtered.
                for (Entity entity : server.getAllEntities()) {
                    if (entity instanceof OwnableEntity owner) {
                        UUID uuid = owner.getOwnerUUID();
                        if (uuid != null && uuid.equals(player.getUUID()))
                            list.add(entity.blockPosition().asLong());
                    }
                }
            }
            // Sent even when the list is empty, so every VIEW_MAP holder gets a reply.
            NetworkManager.INSTANCE.sendToPlayer(new PetsAnswer(list.toLongArray()), player);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PETS_REQUEST_TYPE;
        }
    }

    /**
     * Packed positions for EntityOverlay.onPositionsReceived. The field starts as an empty array.
     */
    public static class PetsAnswer implements IPregenPacket {

        long[] positions = new long[0];

        public PetsAnswer(long[] positions) {
            this.positions = positions;
        }

        public PetsAnswer(RegistryFriendlyByteBuf buffer) {
            this.positions = buffer.readLongArray();

        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeLongArray(this.positions);
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            EntityOverlay.onPositionsReceived(this.positions);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PETS_ANSWER_TYPE;
        }
    }

    /**
     * Deletes stored map data for one chunk or for the whole region containing it. The position is
     * a chunk position in both cases.
     */
    public static class DeleteChunkRequest implements IPregenPacket {

        ResourceKey<Level> dim;
        long position;
        boolean region;

        public DeleteChunkRequest(ResourceKey<Level> dim, long position, boolean region) {
            this.dim = dim;
            this.position = position;
            this.region = region;
        }

        public DeleteChunkRequest(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            this.position = buffer.readLong();
            this.region = buffer.readBoolean();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeLong(this.position);
            buffer.writeBoolean(this.region);
        }

        @Override
        public void process(Player player) {
            // Requires DELETE_MAP_DATA. Without it nothing happens and nothing is sent back.
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.DELETE_MAP_DATA)) return;
            // In region mode the chunk key is converted with PosMath.chunkToRegion, so naming any
            // chunk in a region deletes that entire region.
            if (this.region) {
                ServerMapManager.INSTANCE.deleteRegion(this.dim, PosMath.chunkToRegion(this.position));
            } else
                ServerMapManager.INSTANCE.deleteChunk(this.dim, this.position);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return DELETE_CHUNK_REQUEST_TYPE;
        }
    }

    /**
     * Describes a trip between two dimensions, with a block position in each, and lets the client
     * add waypoints for it.
     */
    public static class InitialTravel implements IPregenPacket {

        ResourceKey<Level> fromDimension;
        BlockPos fromPosition;
        ResourceKey<Level> toDimension;
        BlockPos toPosition;

        public InitialTravel(ResourceKey<Level> fromDimension, BlockPos fromPosition, ResourceKey<Level> toDimension, BlockPos toPosition) {
            this.fromDimension = fromDimension;
            this.fromPosition = fromPosition;
            this.toDimension = toDimension;
            this.toPosition = toPosition;
        }

        public InitialTravel(RegistryFriendlyByteBuf buffer) {
            this.fromDimension = buffer.readResourceKey(Registries.DIMENSION);
            this.fromPosition = buffer.readBlockPos();
            this.toDimension = buffer.readResourceKey(Registries.DIMENSION);
            this.toPosition = buffer.readBlockPos();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.fromDimension);
            buffer.writeBlockPos(this.fromPosition);
            buffer.writeResourceKey(this.toDimension);
            buffer.writeBlockPos(this.toPosition);
        }

        /**
         * Has no side or permission check. It returns when the client has no waypoint storage, and
         * each waypoint below is controlled by its own client config option.
         */
        @Override
        public void process(Player player) {
            WaypointStorage storage = ClientMapManger.INSTANCE.getWaypoints();
            if (storage == null) return;
            // The departure waypoint sits at fromPosition and is listed for both dimensions. The
            // arrival waypoint sits at toPosition and is listed only for the arrival dimension.
            // Both are NORMAL waypoints with the same colour value.
            if (MapConfigs.Client.AUTO_IDEAL_PORTAL_LOCATION.get()) {
                storage.add(new WaypointStorage.Waypoint(new ObjectOpenHashSet<>(ObjectArrayList.of(this.fromDimension, this.toDimension)), this.fromDimension, this.fromPosition.asLong(), "Ideal Portal Location", 0xFFFF0000, ResourceLocation.parse("chunkpregen:bridge"), true, WaypointStorage.WaypointType.NORMAL));
            }
            if (MapConfigs.Client.AUTO_PORTAL_WAYPOINT.get()) {
                storage.add(new WaypointStorage.Waypoint(new ObjectOpenHashSet<>(ObjectArrayList.of(this.toDimension)), this.toDimension, this.toPosition.asLong(), "Home Portal", 0xFFFF0000, ResourceLocation.parse("chunkpregen:home"), true, WaypointStorage.WaypointType.NORMAL));
            }
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return INITIAL_TRAVEL_TYPE;
        }
    }

    /**
     * Asks the server to move the sender to a packed block position in a named dimension. Only
     * players with ALLOW_TELEPORT are served.
     */
    public static class TeleportPlayer implements IPregenPacket {

        ResourceKey<Level> dimension;
        long position;

        public TeleportPlayer(ResourceKey<Level> dimension, long position) {
            this.dimension = dimension;
            this.position = position;
        }

        /**
         * The dimension is sent as a bare ResourceLocation and wrapped back into a dimension key,
         * so this reader and write must both keep that form.
         */
        public TeleportPlayer(RegistryFriendlyByteBuf buffer) {
            this.dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            this.position = buffer.readLong();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(this.dimension.location());
            buffer.writeLong(this.position);
        }

        /**
         * Unlike most handlers here, a refusal is reported to the player as a translated chat
         * message.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.ALLOW_TELEPORT)) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            // A dimension the ServerTracker has no world tracker for is treated as unavailable.
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(this.dimension);
            if (tracker == null) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            // Direction.UP places the player one block above the target, centred on it
            // horizontally.
            teleportEntity(player, tracker.getWorld(), BlockPos.of(this.position), Direction.UP);
        }

        /**
         * Moves any entity to the block beside destination on the side dir points to. Worked
         * example with UP at (10, 64, -3): x = 10 + 0 + 0.5 = 10.5, y = 64 + 1 + 0 = 65, z = -3 +
         * 0 + 0.5 = -2.5. With DOWN at the same spot, y becomes 64 - 1 - 1 = 62.
         */
        public static void teleportEntity(Entity entity, ServerLevel world, BlockPos destination, Direction dir) {
            // Dismounts first, so the entity is no longer riding anything when it is moved.
            entity.unRide();
            // The 0.5 added on x and z centres the entity in its block. Horizontal directions add
            // their one-block step here and leave the vertical offset at zero.
            double x = destination.getX() + dir.getStepX() + 0.5F;
            // The vertical offset is the direction's y step, plus an extra -1 only when the
            // direction points down along the Y axis.
            double y = destination.getY() + dir.getStepY() + (dir.getAxis() == Direction.Axis.Y && dir.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? -1 : 0);
            double z = destination.getZ() + dir.getStepZ() + 0.5F;
            // Dimensions are compared by their location ids. A different world needs
            // changeDimension, and the same world only needs teleportTo.
            if (!entity.level().dimension().location().equals(world.dimension().location())) {
                // Keeps the entity's current yaw and pitch, sets its velocity to zero, and runs no
                // action after arrival.
                entity.changeDimension(new DimensionTransition(world, new Vec3(x, y, z), Vec3.ZERO, entity.getRotationVector().y, entity.getRotationVector().x, DimensionTransition.DO_NOTHING));
            } else
                entity.teleportTo(x, y, z);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TELEPORT_REQUEST_TYPE;
        }
    }

    /**
     * Asks for the loaded chunks of one dimension. Only players with VIEW_CHUNK_LOADERS are
     * served.
     */
    public static class LoadedChunkRequest implements IPregenPacket {

        ResourceKey<Level> dim;

        public LoadedChunkRequest(ResourceKey<Level> dim) {
            this.dim = dim;
        }

        public LoadedChunkRequest(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
        }

        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_CHUNK_LOADERS)) return;
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(this.dim);
            // A dimension without a world tracker gets no answer at all.
            if (tracker == null) return;
            NetworkManager.INSTANCE.sendToPlayer(new LoadedChunkAnswer(this.dim, tracker.getLoadedChunksWithState()), player);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return LOADED_CHUNKS_REQUEST_TYPE;
        }
    }

    /**
     * Longs from the world tracker's getLoadedChunksWithState for one dimension, passed to
     * LoadedChunksOverlay.receiveChunks on the client.
     */
    public static class LoadedChunkAnswer implements IPregenPacket {

        ResourceKey<Level> dim;
        LongList chunks = new LongArrayList();

        public LoadedChunkAnswer(ResourceKey<Level> dim, LongList chunks) {
            this.dim = dim;
            this.chunks = chunks;
        }

        public LoadedChunkAnswer(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            // LongArrayList.wrap uses the decoded array directly instead of copying it.
            this.chunks = LongArrayList.wrap(buffer.readLongArray());
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeLongArray(this.chunks.toLongArray());
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            LoadedChunksOverlay.receiveChunks(this.dim, this.chunks);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return LOADED_CHUNKS_ANSWER_TYPE;
        }
    }

    /**
     * Marks one dimension as paused or resumed for bulk processing in GlobalMap.
     */
    public static class BulkPause implements IPregenPacket {

        ResourceKey<Level> dimension;
        boolean paused;

        public BulkPause(ResourceKey<Level> dimension, boolean paused) {
            this.dimension = dimension;
            this.paused = paused;
        }

        public BulkPause(RegistryFriendlyByteBuf buffer) {
            this.dimension = buffer.readResourceKey(Registries.DIMENSION);
            this.paused = buffer.readBoolean();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dimension);
            buffer.writeBoolean(this.paused);
        }

        /**
         * Has no side or permission check. It acts on GlobalMap.INSTANCE on whichever side
         * receives it.
         */
        @Override
        public void process(Player player) {
            GlobalMap.INSTANCE.markBulkProcessing(this.dimension, this.paused);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return BULK_PAUSE_TYPE;
        }
    }

    /**
     * Asks the server for a region's map data and sends along the RegionTimes the client holds for
     * that region.
     */
    public static class SyncRequest implements IPregenPacket {

        ResourceKey<Level> dim;
        long position;
        RegionTimes time;


        public SyncRequest(ResourceKey<Level> dim, long position, RegionTimes time) {
            this.dim = dim;
            this.position = position;
            this.time = time;
        }

        public SyncRequest(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            this.position = buffer.readLong();
            // RegionTimes has its own static read and instance write, and their layout forms the
            // tail of this packet.
            this.time = RegionTimes.read(buffer);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeLong(this.position);
            this.time.write(buffer);
        }

        /**
         * The reply comes from the fetchRegion callback and may be split over several SyncBulk
         * pieces. The cast throws ClassCastException if the player is not a ServerPlayer.
         */
        @Override
        public void process(Player player) {
            if (!MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_MAP)) return;
            ServerMapManager.INSTANCE.fetchRegion(player, this.dim, this.position, this.time, (chunks, region) -> {
                SyncBulk.sendToPlayer(this.dim, region, chunks, (ServerPlayer) player);
            });
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SYNC_REQUEST_TYPE;
        }
    }

    /**
     * One numbered piece of a region's chunk data. index counts from zero and maxIndex is the
     * total number of pieces, which lets SyncEntry tell when the region is complete.
     */
    public static class SyncBulk implements IPregenPacket {

        ResourceKey<Level> dim;
        long region;
        int index = 0;
        int maxIndex;
        /**
         * Passed to each chunk's write while encoding. It is not sent, so it stays null on the
         * receiving side.
         */
        EnumSet<MapPermission.MapAction> actions;
        List<MapChunk.TimedMapChunk> chunks = new ObjectArrayList<>();

        /**
         * Only sendToPlayer builds pieces, and it fills in maxIndex after it has counted them.
         */
        private SyncBulk(ResourceKey<Level> dim, long region, int index, EnumSet<MapPermission.MapAction> actions, List<MapChunk.TimedMapChunk> chunks) {
            this.dim = dim;
            this.region = region;
            this.index = index;
            this.actions = actions;
            this.chunks = chunks;
        }

        /**
         * Reads index and maxIndex as fixed four-byte ints, then the chunks through
         * TimedMapChunk's buffer constructor.
         */
        public SyncBulk(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            this.region = buffer.readLong();
            this.index = buffer.readInt();
            this.maxIndex = buffer.readInt();
            IPregenPacket.readCollection(buffer, this.chunks, MapChunk.TimedMapChunk::new);
        }

        /**
         * Splits the chunks into pieces of about one megabyte and sends them all. With
         * 300,000-byte chunks, c1 to c3 reach 900,000 and c4 pushes the count to 1,200,000. Piece
         * 0 then gets c1 to c3, and measuring restarts with c4. Seven such chunks give pieces of
         * 3, 3 and 1 chunks with maxIndex 3. If the first chunk alone reaches the limit, piece 0
         * carries no chunks.
         */
        public static void sendToPlayer(ResourceKey<Level> dim, long region, List<MapChunk.TimedMapChunk> chunks, ServerPlayer player) {
            EnumSet<MapPermission.MapAction> permission = EnumSet.noneOf(MapPermission.MapAction.class);
            permission.addAll(MapConfigs.Common.getPermissions(player));
            // A scratch buffer with an initial capacity of 1,048,576 bytes. It is only used for
            // measuring and is never sent, and Netty grows it if one encoding is larger.
            ByteBuf buf = Unpooled.buffer(1048576);
            // Chunk writes need a RegistryFriendlyByteBuf, so the scratch buffer is wrapped with
            // the player's registry access and the NEOFORGE connection type.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(buf, player.registryAccess(), ConnectionType.NEOFORGE);
            List<MapChunk.TimedMapChunk> toSend = new ObjectArrayList<>();
            List<SyncBulk> packets = new ObjectArrayList<>();
            int index = 0;
            MapChunk.TimedMapChunk chunk;
            // Measures the encoded size to split the region into packets of roughly one megabyte
            for (int m = chunks.size(), i = 0; i < m; ++i) {
                chunk = chunks.get(i);
                // Encoded with the same permission set the piece will carry, so the measured size
                // follows what write will produce.
                chunk.write(buffer, permission);
                // The size is checked after writing, so the chunk that crosses the limit is the
                // one that closes the previous piece.
                if (buffer.writerIndex() >= 1000000) {
                    // Resetting the writer index discards the measured bytes. The crossing chunk
                    // is then written again so its size counts toward the next piece.
                    buffer.resetWriterIndex();
                    // The new piece takes the list gathered so far, which does not include the
                    // current chunk. A fresh list is started, so later additions leave that piece
                    // unchanged.
                    packets.add(new SyncBulk(dim, region, index++, permission, toSend));
                    toSend = new ObjectArrayList<>();
                    chunk.write(buffer, permission);
                }
                // Every chunk lands in exactly one list, whether or not it crossed the limit.
                toSend.add(chunk);

            }
            // When the input is non-empty, the final list holds at least the last chunk. An empty
            // input still yields one piece with index 0 and no chunks, so the client can complete
            // the region anyway.
            if (toSend.size() > 0) {
                packets.add(new SyncBulk(dim, region, index++, permission, toSend));
            } else if (chunks.isEmpty())
                packets.add(new SyncBulk(dim, region, 0, permission, chunks));
            // maxIndex is only known here, so it is set on each piece just before sending. Pieces
            // go out from the highest index down, and the receiver counts distinct indices, so the
            // order does not affect completion.
            for (int i = packets.size() - 1; i >= 0; --i) {
                SyncBulk bulk = packets.get(i);
                bulk.maxIndex = packets.size();
                NetworkManager.INSTANCE.sendToPlayer(bulk, player);
            }
        }

        /**
         * Mirrors the buffer constructor, with index and maxIndex as fixed four-byte ints.
         */
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeLong(this.region);
            buffer.writeInt(this.index);
            buffer.writeInt(this.maxIndex);
            // Each chunk encodes itself with this piece's permission set, and TimedMapChunk's
            // buffer constructor must accept that output.
            IPregenPacket.writeCollection(buffer, this.chunks, (v, b) -> v.write(b, this.actions));
        }

        @Override
        public void process(Player player) {
            // Only the client collects pieces, through SyncCache.
            if (!player.level().isClientSide()) return;
            SyncCache.sync(this);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SYNC_BULK_TYPE;
        }
    }

    /**
     * Collects SyncBulk pieces on the client. There is one cache per dimension, keyed by region,
     * and each value gathers pieces until the region is complete.
     */
    public static class SyncCache {

        /**
         * Static and shared by all dimensions, wrapped with Object2ObjectMaps.synchronize. Entries
         * stay until onLoggedOut clears them.
         */
        private static final Map<ResourceKey<Level>, SyncCache> DIM_CACHE = Object2ObjectMaps.synchronize(new Object2ObjectLinkedOpenHashMap<>());
        /**
         * A region whose pieces stop arriving is dropped 60 seconds after its entry was last
         * accessed, and at most 512 regions are held per dimension. In either case the chunks
         * collected so far are lost, and that region is not delivered unless its pieces are sent
         * again.
         */
        Cache<Long, SyncEntry> cache = CacheBuilder.newBuilder().expireAfterAccess(Duration.ofSeconds(60)).maximumSize(512).build();

        /**
         * Adds a piece to its region's entry, creating the dimension cache and the region entry
         * the first time they are needed.
         */
        public static void sync(SyncBulk bulk) {
            SyncCache cache = DIM_CACHE.computeIfAbsent(bulk.dim, key -> new SyncCache());
            // Uses the cache's map view so lookup and insertion happen in one call. A true result
            // means append has already handed the region to ClientMapManger.
            if (cache.cache.asMap().computeIfAbsent(bulk.region, key -> new SyncEntry()).append(bulk)) {
                // Removing the finished entry means a later sync of the same region starts empty
                // instead of appending to the old chunks.
                cache.cache.invalidate(bulk.region);
            }

        }

        /**
         * Runs Guava's pending cache maintenance on each dimension and then drops every dimension,
         * which discards any regions still incomplete.
         */
        public static void onLoggedOut() {
            DIM_CACHE.values().forEach(entry -> entry.cache.cleanUp());
            DIM_CACHE.clear();
        }


    }

    /**
     * Gathers the pieces of one region until the count of distinct indices reaches maxIndex.
     */
    public static class SyncEntry {

        /**
         * Chunks from every piece, in arrival order rather than index order.
         */
        List<MapChunk.TimedMapChunk> timed = new ObjectArrayList<>();
        /**
         * The distinct piece indices seen so far.
         */
        IntSet packets = new IntOpenHashSet();


        /**
         * Returns true once the region is complete and delivered. With maxIndex 3 and pieces
         * arriving as 2, 1, 0, the set sizes go 1, 2, 3, and the third call delivers.
         */
        public boolean append(SyncBulk sync) {
            // Chunks are appended even when the same index arrives twice, while the index set
            // counts that index only once.
            this.timed.addAll(sync.chunks);
            this.packets.add(sync.index);
            // Compares against the maxIndex of the piece just received. Every piece from one
            // sendToPlayer call carries the same value.
            if (this.packets.size() >= sync.maxIndex) {
                ClientMapManger.INSTANCE.onRegionFileReceived(sync.dim, sync.region, this.timed);
                return true;
            }
            return false;
        }
    }

    /**
     * A single timed map chunk for one dimension, sent on its own outside the bulk path.
     */
    public static class SyncSingle implements IPregenPacket {

        ResourceKey<Level> dim;
        EnumSet<MapPermission.MapAction> actions;
        MapChunk.TimedMapChunk chunk;

        public SyncSingle(ResourceKey<Level> dim, EnumSet<MapPermission.MapAction> actions, MapChunk.TimedMapChunk chunk) {
            this.dim = dim;
            this.actions = actions;
            this.chunk = chunk;
        }

        /**
         * actions is not read, so it stays null on the receiver. Only write needs it.
         */
        public SyncSingle(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            this.chunk = new MapChunk.TimedMapChunk(buffer);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            this.chunk.write(buffer, this.actions);
        }

        @Override
        public void process(Player player) {
            // The client passes the chunk straight to ClientMapManger.onChunkReceived.
            if (!player.level().isClientSide()) return;
            ClientMapManger.INSTANCE.onChunkReceived(this.dim, this.chunk);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return SYNC_SINGLE_TYPE;
        }
    }

    /**
     * Chunk positions in one dimension, passed to ClientMapManger.onServerChunksDeleted on the
     * client.
     */
    public static class PregenChunksDeleted implements IPregenPacket {

        ResourceKey<Level> dim;
        LongList toDelete;

        public PregenChunksDeleted(ResourceKey<Level> dim, LongList toDelete) {
            this.dim = dim;
            this.toDelete = toDelete;
        }

        public PregenChunksDeleted(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            // The decoded array is wrapped without copying, as in LoadedChunkAnswer.
            this.toDelete = LongArrayList.wrap(buffer.readLongArray());
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeLongArray(this.toDelete.toLongArray());
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            ClientMapManger.INSTANCE.onServerChunksDeleted(this.dim, this.toDelete);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PREGEN_DELETE_TYPE;
        }
    }

    /**
     * Announces a pregeneration task to the client overlay with its id, its dimension and a BitSet
     * for each long key.
     */
    public static class PregenTaskStarted implements IPregenPacket {

        ResourceKey<Level> dim;
        UUID taskId;
        Long2ObjectMap<BitSet> tasks = new Long2ObjectLinkedOpenHashMap<>();

        public PregenTaskStarted(ResourceKey<Level> dim, UUID taskId, Long2ObjectMap<BitSet> tasks) {
            this.dim = dim;
            this.taskId = taskId;
            this.tasks = tasks;
        }

        public PregenTaskStarted(RegistryFriendlyByteBuf buffer) {
            this.dim = buffer.readResourceKey(Registries.DIMENSION);
            this.taskId = buffer.readUUID();
            // Keys travel as fixed longs and values as BitSets through FriendlyByteBuf. The linked
            // map keeps the sender's key order.
            IPregenPacket.readMap(buffer, this.tasks, FriendlyByteBuf::readLong, FriendlyByteBuf::readBitSet);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceKey(this.dim);
            buffer.writeUUID(this.taskId);
            IPregenPacket.writeMap(buffer, this.tasks, FriendlyByteBuf::writeLong, FriendlyByteBuf::writeBitSet);
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            PregenOverlay.onTaskStarted(this.taskId, this.dim, this.tasks);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PREGEN_START_TYPE;
        }
    }

    /**
     * Reports one chunk, packed as a long, as completed for the task with the given id.
     */
    public static class PregenChunkGenerated implements IPregenPacket {

        UUID id;
        long chunk;

        public PregenChunkGenerated(UUID id, long chunk) {
            this.id = id;
            this.chunk = chunk;
        }

        public PregenChunkGenerated(RegistryFriendlyByteBuf buffer) {
            this.id = buffer.readUUID();
            this.chunk = buffer.readLong();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(this.id);
            buffer.writeLong(this.chunk);
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            PregenOverlay.onChunkCompleted(this.id, this.chunk);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PREGEN_CHUNK_TYPE;
        }
    }

    /**
     * Reports one region, packed as a long, as completed for the task with the given id.
     */
    public static class PregenRegionCompleted implements IPregenPacket {

        UUID id;
        long region;

        public PregenRegionCompleted(UUID id, long region) {
            this.id = id;
            this.region = region;
        }

        public PregenRegionCompleted(RegistryFriendlyByteBuf buffer) {
            this.id = buffer.readUUID();
            this.region = buffer.readLong();

        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(this.id);
            buffer.writeLong(this.region);
        }

        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            PregenOverlay.onRegionCompleted(this.id, this.region);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PREGEN_REGION_TYPE;
        }
    }

    /**
     * Removes one pregeneration task from the client overlay, or all of them when the id is null.
     */
    public static class PregenTaskRemoved implements IPregenPacket {

        UUID id;

        public PregenTaskRemoved(UUID id) {
            this.id = id;
        }

        /**
         * A leading boolean says whether an id follows. This lets a null id travel, and that null
         * is what selects clearing every task.
         */
        public PregenTaskRemoved(RegistryFriendlyByteBuf buffer) {
            if (buffer.readBoolean()) {
                this.id = buffer.readUUID();
            }
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(this.id != null);
            if (this.id != null)
                buffer.writeUUID(this.id);
        }

        /**
         * A null id clears every task in PregenOverlay. Otherwise only the task with that id is
         * removed.
         */
        @Override
        public void process(Player player) {
            if (!player.level().isClientSide()) return;
            if (this.id != null)
                PregenOverlay.removeTask(this.id);
            else
                PregenOverlay.clearAllTasks();
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return PREGEN_REMOVE_TYPE;
        }
    }
}
