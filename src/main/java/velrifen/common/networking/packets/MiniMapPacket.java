/*
 * Syncs minimap data for generation tasks between the server's MiniMapStorage and the client's
 * minimap. The client sends InfoRequest for the map seed and active tasks, UpdateRequest for the
 * chunks of one task at one position, and RevalidationRequest to check which task ids it knows
 * still exist. Each answer goes to an onInfoReceived overload on the client minimap. Update and
 * sync replies are sent from callbacks given to MiniMapStorage rather than directly by the
 * handler. MapTask describes one task and picks the map's detail level from its radius.
 */
package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

import velrifen.PregenConfig;
import velrifen.client.ClientHandler;
import velrifen.common.base.GenTaskStorage;
import velrifen.common.base.TaskStorage;
import velrifen.common.manager.MiniMapStorage;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.utils.misc.Lod;

public class MiniMapPacket {
    public static final StreamCodec<RegistryFriendlyByteBuf, InfoRequest> INFO_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(InfoRequest::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, InfoAnswer> INFO_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(InfoAnswer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateRequest> UPDATE_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(UpdateRequest::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateAnswer> UPDATE_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(UpdateAnswer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, RevalidationRequest> REVALIDATION_REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(RevalidationRequest::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, RevalidationAnswer> REVALIDATION_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(RevalidationAnswer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, RevalidationSync> REVALIDATION_SYNC_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(RevalidationSync::new));

    public static final Type<InfoRequest> INFO_REQUEST = IPregenPacket.createType("chunkpregen:minimap_info_request");
    public static final Type<InfoAnswer> INFO_ANSWER = IPregenPacket.createType("chunkpregen:minimap_info_answer");
    public static final Type<UpdateRequest> UPDATE_REQUEST = IPregenPacket.createType("chunkpregen:minimap_update_request");
    public static final Type<UpdateAnswer> UPDATE_ANSWER = IPregenPacket.createType("chunkpregen:minimap_update_answer");
    public static final Type<RevalidationRequest> REVALIDATION_REQUEST = IPregenPacket.createType("chunkpregen:minimap_revalidation_request");
    public static final Type<RevalidationAnswer> REVALIDATION_ANSWER = IPregenPacket.createType("chunkpregen:minimap_revalidation_answer");
    public static final Type<RevalidationSync> REVALIDATION_SYNC = IPregenPacket.createType("chunkpregen:minimap_revalidation_sync");

    public static class InfoRequest implements IPregenPacket.IRequestPacket {
        public InfoRequest() {}

        public InfoRequest(RegistryFriendlyByteBuf buffer) {}

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return INFO_REQUEST;
        }

        @Override
        public void process(Player player) {
         MiniMapStorage storage = MiniMapStorage.INSTANCE;
         // Players the storage does not accept as listeners get no reply at all.
         if(storage.canListen(player))
            NetworkManager.INSTANCE.sendToPlayer(new InfoAnswer(storage.getMapSeed(), storage.getActiveTasks()),player);
        }
    }

    public static class InfoAnswer implements IPregenPacket {
        /**
         * Holds the map seed from MiniMapStorage, sent as a plain int.
         */
        int hash;
        List<MapTask> ids = new ObjectArrayList<>();


        public InfoAnswer(){

        }

        public InfoAnswer(int hash, List<MapTask> ids) {

            this.hash= hash;
            this.ids=ids;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeInt(hash);
            IPregenPacket.writeCollection(buffer,ids,MapTask::write);
        }

        public InfoAnswer(RegistryFriendlyByteBuf buffer) {
            hash = buffer.readInt();
            IPregenPacket.readCollection(buffer,ids,MapTask::new);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return INFO_ANSWER;
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.miniMap.onInfoReceived(hash,ids);
        }

    }

    public static class UpdateRequest implements IPregenPacket {
        UUID id;
        /**
         * A packed ChunkPos long; the server splits it with ChunkPos.getX and getZ.
         */
        long pos;

        public UpdateRequest() {
        }

        public UpdateRequest(UUID id, long pos) {
            this.id = id;
            this.pos = pos;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(id);
            buffer.writeLong(pos);
        }

        public UpdateRequest(RegistryFriendlyByteBuf buffer) {
            id = buffer.readUUID();
            pos = buffer.readLong();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return UPDATE_REQUEST;
        }

        @Override
        public void process(Player player) {
            // The callback supplies the chunks and a time value, which are sent back tagged with
            // the same task id so the client can match them to the request.
            MiniMapStorage.INSTANCE.loadInfo(id, ChunkPos.getX(pos), ChunkPos.getZ(pos), (chunks,time)->{
                NetworkManager.INSTANCE.sendToPlayer(new UpdateAnswer(id,time,chunks),player);
            });
        }
    }

    public static class UpdateAnswer implements IPregenPacket {
        UUID id;
        long time;
        List<MiniMapStorage.CompressedChunk> chunks = new ObjectArrayList<>();

        public UpdateAnswer(){

        }
        public UpdateAnswer(UUID id,long time,List<MiniMapStorage.CompressedChunk>chunks){
            this.id = id;
            this.time= time;
            this.chunks = chunks;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(id);
            buffer.writeLong(time);
            // All chunks go as one length-prefixed byte array built by CompressedChunk.writeAll;
            // the reader hands that array to readAll, which adds the chunks into the empty list.
            buffer.writeByteArray(MiniMapStorage.CompressedChunk.writeAll(chunks));
        }

        public UpdateAnswer(RegistryFriendlyByteBuf buffer) {
            id = buffer.readUUID();
            time = buffer.readLong();
            MiniMapStorage.CompressedChunk.readAll(chunks,buffer.readByteArray());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return UPDATE_ANSWER;
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.miniMap.onInfoReceived(id,time,chunks);
        }
    }

    public static class RevalidationRequest implements IPregenPacket{
        /**
         * Task ids the client currently knows about; the server answers with the ones it does not
         * hold.
         */
        Set<UUID> ids = new ObjectLinkedOpenHashSet<>();
        /**
         * A long for each task id, passed unchanged to MiniMapStorage.fetchInfo.
         */
        Object2LongMap<UUID> info = new Object2LongLinkedOpenHashMap<>();

        public RevalidationRequest(){

        }
        public RevalidationRequest(Set<UUID> ids, Object2LongMap<UUID> info){
            this.ids= ids;
            this.info=info;
        }
        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.writeCollectionReverse(buffer,ids,FriendlyByteBuf::writeUUID);
            IPregenPacket.writeMap(buffer,info,FriendlyByteBuf::writeUUID,FriendlyByteBuf::writeLong);
        }

        public RevalidationRequest(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.readCollection(buffer,ids,FriendlyByteBuf::readUUID);
            IPregenPacket.readMap(buffer,info,FriendlyByteBuf::readUUID, FriendlyByteBuf::readLong);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REVALIDATION_REQUEST;
        }

        @Override
        public void process(Player player) {
            GenTaskStorage storage = TaskStorage.getGenStorage();
            // Removes from this packet's own set every id the generation storage still holds, so
            // what remains are ids gone from the server, returned to the client as removed.
            ids.removeIf(storage::contains);
            NetworkManager.INSTANCE.sendToPlayer(new RevalidationAnswer(ids),player);
            // fetchInfo may call back once for each task, and each call sends its own
            // RevalidationSync with that task's region set.
            MiniMapStorage.INSTANCE.fetchInfo(player, info,(id,regions)->{
                NetworkManager.INSTANCE.sendToPlayer(new RevalidationSync(id,regions),player);
            });
        }
    }

    public static class RevalidationAnswer implements IPregenPacket{
        /**
         * Ids the server no longer stores, for the client to drop.
         */
        Set<UUID> removed = new ObjectLinkedOpenHashSet<>();

        public RevalidationAnswer(){

        }
        public RevalidationAnswer(Set<UUID> removed){
            this.removed= removed;
        }
        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.writeCollectionReverse(buffer,removed,FriendlyByteBuf::writeUUID);
        }

        public RevalidationAnswer(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.readCollection(buffer,removed,FriendlyByteBuf::readUUID);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REVALIDATION_ANSWER;
        }

        @Override
        public void process(Player player) {
           ClientHandler.INSTANCE.miniMap.onInfoReceived(removed);
        }
    }

    public static class RevalidationSync implements IPregenPacket{
        UUID id;
        /**
         * Packed region positions belonging to the task id.
         */
        LongSet regions = new LongLinkedOpenHashSet();

        public RevalidationSync(){

        }
        public RevalidationSync(UUID id, LongSet regions){
            this.id=id;
            this.regions = regions;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(id);
            IPregenPacket.writeCollectionReverse(buffer,regions,FriendlyByteBuf::writeLong);
        }

        public RevalidationSync(RegistryFriendlyByteBuf buffer) {
            id=buffer.readUUID();
            IPregenPacket.readCollection(buffer,regions,FriendlyByteBuf::readLong);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REVALIDATION_SYNC;
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.miniMap.onInfoReceived(id,regions);
        }


    }



    /**
     * Describes one task to the client: its id, a packed chunk position and a maximum radius.
     */
    public static class MapTask {
        UUID id;
        long chunkPos;
        int maxRadius;

        /**
         * Reads id, position and radius in the order the private write method puts them.
         */
        public MapTask(FriendlyByteBuf buffer) {
            id = buffer.readUUID();
            chunkPos = buffer.readLong();
            maxRadius = buffer.readVarInt();
        }

        public MapTask(UUID id, long chunkPos, int maxRadius) {
            this.id=id;
            this.chunkPos= chunkPos;
            this.maxRadius=maxRadius;
        }



        public UUID getId() {
         return id;
        }

        public long getChunkPos() {
         return chunkPos;
        }

        public int getMaxRadius() {
         return maxRadius;
        }

        /**
         * A fixed level from the config wins. AUTO picks the lowest level from 0 to 2 whose
         * estimate is at most 300, and falls back to 2 if none fits.
         */
        public int calculateScale(){
            Lod lod = PregenConfig.INSTANCE.miniMapLod.get();
            if(lod!=Lod.AUTO) return lod.getScale();
            // pick the finest level whose map stays within the memory budget
            for(int i=0;i<3;i++){
                if(calculateRam(i)<=300)return i;
            }
            return 2;
        }

        /**
         * Estimates MiB for a square map with a side of 2 times radius times (16 shifted right by
         * lod), at 4 bytes per cell. For radius 500, lod 0 gives side 16000 and 1,024,000,000
         * bytes, which shifts to 976, too large; lod 1 gives side 8000 and 244, so scale 1 is
         * chosen.
         */
        private int calculateRam(int lod){
            // The 2L makes the product long, so squaring a large side cannot overflow int.
            long value = maxRadius*2L*(16>>lod);
            return (int)((value*value*4)>>20);
        }

        private void write(FriendlyByteBuf buffer){
            buffer.writeUUID(id);
            buffer.writeLong(chunkPos);
            buffer.writeVarInt(maxRadius);
        }
    }
}
