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

    public static class InfoRequest implements IPregenPacket.IRequestPacket {

        @Override
        public void process(Player player) {
         MiniMapStorage storage = MiniMapStorage.INSTANCE;
         if(storage.canListen(player))
            NetworkManager.INSTANCE.sendToPlayer(new InfoAnswer(storage.getMapSeed(), storage.getActiveTasks()),player);
        }
    }

    public static class InfoAnswer implements IPregenPacket {
        int hash;
        List<MapTask> ids = new ObjectArrayList<>();


        public InfoAnswer(){

        }

        public InfoAnswer(int hash, List<MapTask> ids) {

            this.hash= hash;
            this.ids=ids;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.writeInt(hash);
            IPregenPacket.writeCollection(buffer,ids,MapTask::write);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            hash = buffer.readInt();
            IPregenPacket.readCollection(buffer,ids,MapTask::new);
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.miniMap.onInfoReceived(hash,ids);
        }

    }

    public static class UpdateRequest implements IPregenPacket {
        UUID id;
        long pos;

        public UpdateRequest() {
        }

        public UpdateRequest(UUID id, long pos) {
            this.id = id;
            this.pos = pos;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(id);
            buffer.writeLong(pos);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            id = buffer.m_130259_();
            pos = buffer.readLong();
        }

        @Override
        public void process(Player player) {
            MiniMapStorage.INSTANCE.loadInfo(id, ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos), (chunks,time)->{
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
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(id);
            buffer.writeLong(time);
            buffer.m_130087_(MiniMapStorage.CompressedChunk.writeAll(chunks));
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            id = buffer.m_130259_();
            time = buffer.readLong();
            MiniMapStorage.CompressedChunk.readAll(chunks,buffer.m_130052_());
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.miniMap.onInfoReceived(id,time,chunks);
        }
    }

    public static class RevalidationRequest implements IPregenPacket{
        Set<UUID> ids = new ObjectLinkedOpenHashSet<>();
        Object2LongMap<UUID> info = new Object2LongLinkedOpenHashMap<>();

        public RevalidationRequest(){

        }
        public RevalidationRequest(Set<UUID> ids, Object2LongMap<UUID> info){
            this.ids= ids;
            this.info=info;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            IPregenPacket.writeCollectionReverse(buffer,ids,FriendlyByteBuf::m_130077_);
            IPregenPacket.writeMap(buffer,info,FriendlyByteBuf::m_130077_,FriendlyByteBuf::writeLong);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            IPregenPacket.readCollection(buffer,ids,FriendlyByteBuf::m_130259_);
            IPregenPacket.readMap(buffer,info,FriendlyByteBuf::m_130259_, FriendlyByteBuf::readLong);
        }

        @Override
        public void process(Player player) {
            GenTaskStorage storage = TaskStorage.getGenStorage();
            ids.removeIf(storage::contains);
            NetworkManager.INSTANCE.sendToPlayer(new RevalidationAnswer(ids),player);
            MiniMapStorage.INSTANCE.fetchInfo(player, info,(id,regions)->{
                NetworkManager.INSTANCE.sendToPlayer(new RevalidationSync(id,regions),player);
            });
        }
    }

    public static class RevalidationAnswer implements IPregenPacket{
        Set<UUID> removed = new ObjectLinkedOpenHashSet<>();

        public RevalidationAnswer(){

        }
        public RevalidationAnswer(Set<UUID> removed){
            this.removed= removed;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            IPregenPacket.writeCollectionReverse(buffer,removed,FriendlyByteBuf::m_130077_);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            IPregenPacket.readCollection(buffer,removed,FriendlyByteBuf::m_130259_);
        }

        @Override
        public void process(Player player) {
           ClientHandler.INSTANCE.miniMap.onInfoReceived(removed);
        }
    }

    public static class RevalidationSync implements IPregenPacket{
        UUID id;
        LongSet regions = new LongLinkedOpenHashSet();

        public RevalidationSync(){

        }
        public RevalidationSync(UUID id, LongSet regions){
            this.id=id;
            this.regions = regions;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(id);
            IPregenPacket.writeCollectionReverse(buffer,regions,FriendlyByteBuf::writeLong);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            id=buffer.m_130259_();
            IPregenPacket.readCollection(buffer,regions,FriendlyByteBuf::readLong);
        }

        @Override
        public void process(Player player) {
            ClientHandler.INSTANCE.miniMap.onInfoReceived(id,regions);
        }


    }



    public static class MapTask {
        UUID id;
        long chunkPos;
        int maxRadius;

        public MapTask(FriendlyByteBuf buffer) {
            id = buffer.m_130259_();
            chunkPos = buffer.readLong();
            maxRadius = buffer.m_130242_();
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

        public int calculateScale(){
            Lod lod = PregenConfig.INSTANCE.miniMapLod.get();
            if(lod!=Lod.AUTO) return lod.getScale();
            // pick the finest level whose map stays within the memory budget
            for(int i=0;i<3;i++){
                if(calculateRam(i)<=300)return i;
            }
            return 2;
        }

        private int calculateRam(int lod){
            long value = maxRadius*2L*(16>>lod);
            return (int)((value*value*4)>>20);
        }

        private void write(FriendlyByteBuf buffer){
            buffer.m_130077_(id);
            buffer.writeLong(chunkPos);
            buffer.m_130130_(maxRadius);
        }
    }
}
