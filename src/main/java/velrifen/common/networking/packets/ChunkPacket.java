package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.helpers.IChunkAcceptor;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.tracker.ChunkEntry;
import velrifen.common.tracker.ServerTracker;
import velrifen.common.tracker.WorldTracker;
import velrifen.common.tracker.types.IWorldEntry;
import velrifen.common.utils.misc.PregenAction;

/**
 * Handles the networking related to the chunk entries of tracked worlds:
 * fetching them, deleting parts of chunks and teleporting to chunks.
 *
 */
public class ChunkPacket {

    /**
     * Request packet. This requests a fresh set of chunk entries from the server
     *
     */
    public static class Request implements IPregenPacket {
        ResourceKey<Level> dimension;

        public Request(){}

        public Request(ResourceKey<Level> dimension) {

            this.dimension = dimension;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension.m_135782_());
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
        }

        @Override
        public void process(Player player) {
            if(!ChunkVelrifen.canDoAction(player,PregenAction.CHUNK_SCANNING)){
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_permissions"),false);
                NetworkManager.INSTANCE.sendToPlayer(new Answer(dimension),player);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(dimension);

            if(tracker==null) {
                NetworkManager.INSTANCE.sendToPlayer(new Answer(dimension), player);
                return;
            }
            NetworkManager.INSTANCE.sendToPlayer(new Answer(dimension,FetchTask.fetch(tracker)),player);
        }
    }

    /**
     * Answer packet. Contains the updated Chunkentries
     *
     */
    public static class Answer implements IPregenPacket {
        ResourceKey<Level> dimension;
        List<ChunkEntry> data= new ObjectArrayList<>();
        public Answer(){

        }

        public Answer(ResourceKey<Level> dimension) {

            this.dimension = dimension;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension.m_135782_());
            IPregenPacket.writeCollection(buffer,data, ChunkEntry::write);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
            IPregenPacket.readCollection(buffer,data,ChunkEntry::fromNetwork);
        }

        public Answer(ResourceKey<Level> dimension, List<ChunkEntry> data) {
            this.dimension = dimension;
            this.data = data;
        }

        @Override
        public void process(Player player) {
            processClient();
        }
        @OnlyIn(Dist.CLIENT)
        public void processClient(){
            Screen screen = Minecraft.m_91087_().f_91080_;
            if(screen instanceof IChunkAcceptor)
                 ((IChunkAcceptor) screen).acceptChunkData(dimension,data);
        }
    }

    /**
     * Answer packet, updating a single chunk entry on the client
     *
     */
    public static class SingleAnswer implements IPregenPacket {
        ResourceKey<Level> dimension;
        ChunkEntry entry;

        public SingleAnswer(){}
        public SingleAnswer(ResourceKey<Level> dimension, ChunkEntry entry) {
            this.dimension = dimension;
            this.entry = entry;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension.m_135782_());
            entry.write(buffer);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
            entry = ChunkEntry.fromNetwork(buffer);
        }

        @Override
        public void process(Player player) {
            processClient();
        }

        @OnlyIn(value = Dist.CLIENT)
        public void processClient(){
            Screen screen = Minecraft.m_91087_().f_91080_;
            if(screen instanceof IChunkAcceptor)
                ((IChunkAcceptor) screen).acceptUpdateData(dimension,entry);
        }
    }

    public static class RemoveAction implements IPregenPacket {
        ResourceKey<Level> dimension;
        long position;
        int type;
        IWorldEntry entry;

        public RemoveAction(){}
        public RemoveAction(ResourceKey<Level> dimension,long position, int type,IWorldEntry entry){
            this.position = position;
            this.type= type;
            this.entry = entry;
            this.dimension= dimension;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension.m_135782_());
            buffer.writeLong(position);
            buffer.m_130130_(type);
            entry.write(buffer);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
            position= buffer.readLong();
            // the written type doubles as the id of the entry reader
            entry = IWorldEntry.byId(buffer.m_130242_()).apply(buffer);
        }

        @Override
        public void process(Player player) {
            if(!(player instanceof ServerPlayer))return;
            if(!entry.canDelete(true)) return;
            if(!ChunkVelrifen.canDoAction(player,PregenAction.CHUNK_DELETION)){
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_permissions"),false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(dimension);
           if(tracker==null){
               player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_dimension"),false);
               return;
           }
           int deleted = entry.deleteChunk(tracker,position);
			player.m_6352_(TextUtil.translate("gui.chunk_pregen.dimension_screen.deleted", NUMBERS.format(deleted),entry.getName(tracker.getWorld().m_5962_())),Util.f_137441_);
            NetworkManager.INSTANCE.sendToPlayer(new SingleAnswer(dimension,ChunkEntry.fromChunk(tracker.getChunk(position))),player);
        }
    }

    public static class TPAction implements IPregenPacket{
        ResourceKey<Level> dimension;
        long position;
        public TPAction(){}
        public TPAction(ResourceKey<Level> dimension, long position){
            this.dimension = dimension;
            this.position=position;
        }
        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension.m_135782_());
            buffer.writeLong(this.position);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
            position = buffer.readLong();
        }

        @Override
        public void process(Player player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.CHUNK_TP)) {
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(dimension);
            if (tracker == null) {
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            teleportEntity(player, tracker.getWorld(), new ChunkPos(position).m_45615_().m_142082_(8, (int) player.m_20186_(), 8), Direction.UP);
        }

        public static void teleportEntity(Entity entity, ServerLevel world, BlockPos destination, Direction dir){
            entity.m_19877_();
            double x = (double)destination.m_123341_() + (double)dir.m_122429_() + 0.5f;
            double y = (double)destination.m_123342_() + (double)dir.m_122430_() + (dir.m_122434_() == Direction.Axis.Y && dir.m_122421_() == Direction.AxisDirection.NEGATIVE ? -1 : 0);
            double z = (double)destination.m_123343_() + (double)dir.m_122431_() + 0.5f;
            if (!entity.f_19853_.m_46472_().m_135782_().equals(world.m_46472_().m_135782_())) {
               entity.changeDimension(world, new TeleportInfo(x, y, z));
            } else {
                entity.m_6021_(x,y,z);
            }
        }
        private final static class TeleportInfo implements ITeleporter {
            private final double x, y, z;

            public TeleportInfo(double x, double y, double z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }

            @Override
            public Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {

                return repositionEntity.apply(false);
            }

            @Override
            public PortalInfo getPortalInfo(Entity entity, ServerLevel destWorld, Function<ServerLevel, PortalInfo> defaultPortalInfo) {

                return new PortalInfo(new Vec3(x, y, z), Vec3.f_82478_, entity.m_146908_(), entity.m_146909_());
            }
        }
    }

    /**
     * Convenience task to fetch the chunk entries of a world in parallel.
     *
     */
    private static class FetchTask extends RecursiveAction{
        
		private static final long serialVersionUID = 7982665640808749376L;
		WorldTracker tracker;
        List<ChunkEntry> result = new ObjectArrayList<>();
        private FetchTask(WorldTracker tracker){
            this.tracker = tracker;
        }


        @Override
        protected void compute() {
            List<ForkJoinTask<ChunkEntry>> tasks = new ObjectArrayList<>();
            for (LevelChunk chunk : tracker.getChunks()) {
                tasks.add(ForkJoinTask.adapt(()->ChunkEntry.fromChunk(chunk)));
            }
            invokeAll(tasks);
            for(ForkJoinTask<ChunkEntry> entry:tasks)
                result.add(entry.getRawResult());
        }
        public static List<ChunkEntry> fetch(WorldTracker tracker){
            FetchTask task = new FetchTask(tracker);
            ForkJoinPool.commonPool().invoke(task);
            task.quietlyJoin();
            return task.result;
        }
    }



}
