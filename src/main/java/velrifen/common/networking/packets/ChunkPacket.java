/*
 * Carries chunk-list traffic between a client screen and the server's world trackers, one
 * dimension at a time. A client sends Request, RemoveAction or TPAction with a dimension key. The
 * server checks the player's permission for that action, looks up the WorldTracker for the
 * dimension, and acts. Request gets back an Answer with one ChunkEntry per tracked chunk, built in
 * parallel by FetchTask. RemoveAction deletes through a world entry and gets back a SingleAnswer
 * for the changed chunk, and TPAction moves the player to the chunk. Answers reach the client only
 * if the open screen implements IChunkAcceptor.
 */
package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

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
     * Each codec encodes by calling the packet's own write method and decodes through the matching
     * buffer constructor, so write and the buffer constructor of a packet must handle fields in
     * the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> REQUEST_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Request::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Answer> ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Answer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, SingleAnswer> SINGLE_ANSWER_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(SingleAnswer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveAction> REMOVE_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(RemoveAction::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, TPAction> TELEPORT_CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(TPAction::new));

    /**
     * Channel ids paired with the codecs above; each payload's type() returns its own id from
     * here.
     */
    public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:chunk_request");
    public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:chunk_answer");
    public static final Type<SingleAnswer> SINGLE_ANSWER = IPregenPacket.createType("chunkpregen:chunk_single_answer");
    public static final Type<RemoveAction> REMOVE = IPregenPacket.createType("chunkpregen:chunk_remove");
    public static final Type<TPAction> TELEPORT = IPregenPacket.createType("chunkpregen:chunk_teleport");

    /**
     * Request packet. This requests a fresh set of chunk entries from the server
     *
     */
    public static class Request implements IPregenPacket {
        /**
         * Only the dimension key travels: it is written as its location and rebuilt under the
         * dimension registry when read.
         */
        ResourceKey<Level> dimension;

        public Request(){}

        public Request(ResourceKey<Level> dimension) {

            this.dimension = dimension;
        }
        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(dimension.location());
        }

        public Request(RegistryFriendlyByteBuf buffer) {
            dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST;
        }

        @Override
        public void process(Player player) {
            // A refused request still gets an empty Answer, so the client screen receives a reply
            // for the dimension, and the player also sees the permission message.
            if(!ChunkVelrifen.canDoAction(player,PregenAction.CHUNK_SCANNING)){
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"),false);
                NetworkManager.INSTANCE.sendToPlayer(new Answer(dimension),player);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(dimension);

            // A dimension with no tracker gets the same empty Answer, but without a message.
            if(tracker==null) {
                NetworkManager.INSTANCE.sendToPlayer(new Answer(dimension), player);
                return;
            }
            // Builds every entry on the common fork-join pool and blocks this thread until all are
            // done.
            NetworkManager.INSTANCE.sendToPlayer(new Answer(dimension,FetchTask.fetch(tracker)),player);
        }
    }

    /**
     * Answer packet. Contains the updated Chunkentries
     *
     */
    public static class Answer implements IPregenPacket {
        ResourceKey<Level> dimension;
        /**
         * Starts empty so the no-argument and buffer constructors both have a list to fill; the
         * two-argument constructor replaces it with the caller's list.
         */
        List<ChunkEntry> data= new ObjectArrayList<>();
        public Answer(){

        }

        public Answer(ResourceKey<Level> dimension) {

            this.dimension = dimension;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(dimension.location());
            // Entries follow the dimension, written by the shared collection helper with
            // ChunkEntry.write for each item.
            IPregenPacket.writeCollection(buffer,data, ChunkEntry::write);
        }

        public Answer(RegistryFriendlyByteBuf buffer) {
            dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            // Fills the pre-made list in place rather than replacing it.
            IPregenPacket.readCollection(buffer,data,ChunkEntry::fromNetwork);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ANSWER;
        }

        public Answer(ResourceKey<Level> dimension, List<ChunkEntry> data) {
            this.dimension = dimension;
            this.data = data;
        }

        @Override
        public void process(Player player) {
            // Runs on the receiving client; the Player argument is not used.
            processClient();
        }
        @OnlyIn(Dist.CLIENT)
        public void processClient(){
            // If there is no screen, or the open screen cannot accept chunk data, the answer is
            // dropped.
            Screen screen = Minecraft.getInstance().screen;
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
        /**
         * One chunk's entry, sent after a change so the client can replace that single row instead
         * of reloading the whole list.
         */
        ChunkEntry entry;

        public SingleAnswer(){}
        public SingleAnswer(ResourceKey<Level> dimension, ChunkEntry entry) {
            this.dimension = dimension;
            this.entry = entry;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(dimension.location());
            entry.write(buffer);
        }

        public SingleAnswer(RegistryFriendlyByteBuf buffer) {
            dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            entry = ChunkEntry.fromNetwork(buffer);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SINGLE_ANSWER;
        }

        @Override
        public void process(Player player) {
            processClient();
        }

        @OnlyIn(value = Dist.CLIENT)
        public void processClient(){
            // Same rule as Answer: only an open IChunkAcceptor receives the entry, through
            // acceptUpdateData.
            Screen screen = Minecraft.getInstance().screen;
            if(screen instanceof IChunkAcceptor)
                ((IChunkAcceptor) screen).acceptUpdateData(dimension,entry);
        }
    }

    /**
     * Asks the server to delete data of one chunk through a world entry. The packed position picks
     * the chunk, and type is written ahead of the entry so the reader can choose which IWorldEntry
     * reader decodes it.
     */
    public static class RemoveAction implements IPregenPacket {
        ResourceKey<Level> dimension;
        long position;
        /**
         * Must equal the id that IWorldEntry.byId maps to this entry's reader, because the
         * receiving side picks the decoder by this value.
         */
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
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(dimension.location());
            buffer.writeLong(position);
            buffer.writeVarInt(type);
            // The entry writes itself last, so its bytes must match what the reader chosen by type
            // expects.
            entry.write(buffer);
        }

        public RemoveAction(RegistryFriendlyByteBuf buffer) {
            dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            position= buffer.readLong();
            // the written type doubles as the id of the entry reader
            entry = IWorldEntry.byId(buffer.readVarInt()).apply(buffer);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REMOVE;
        }

        @Override
        public void process(Player player) {
            // Only a server-side player is served; on any other side the packet does nothing.
            if(!(player instanceof ServerPlayer))return;
            // Entries that refuse deletion are ignored before the permission check, so no message
            // is shown for them.
            if(!entry.canDelete(true)) return;
            if(!ChunkVelrifen.canDoAction(player,PregenAction.CHUNK_DELETION)){
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"),false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(dimension);
           if(tracker==null){
               player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_dimension"),false);
               return;
           }
           // deleteChunk returns the number removed, which is formatted into the chat message
           // together with the entry's display name taken from the world's registries.
           int deleted = entry.deleteChunk(tracker,position);
			player.sendSystemMessage(TextUtil.translate("gui.chunk_pregen.dimension_screen.deleted", NUMBERS.format(deleted),entry.getName(tracker.getWorld().registryAccess())));
            // Rebuilds the entry for the same position after deletion and sends it back, so the
            // client's row shows the new state.
            NetworkManager.INSTANCE.sendToPlayer(new SingleAnswer(dimension,ChunkEntry.fromChunk(tracker.getChunk(position))),player);
        }
    }

    /**
     * Teleports the sending player to the middle of a chunk in a tracked dimension, keeping the
     * player's current height.
     */
    public static class TPAction implements IPregenPacket{
        ResourceKey<Level> dimension;
        long position;
        public TPAction(){}
        public TPAction(ResourceKey<Level> dimension, long position){
            this.dimension = dimension;
            this.position=position;
        }
        @Override
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(dimension.location());
            buffer.writeLong(this.position);
        }

        public TPAction(RegistryFriendlyByteBuf buffer) {
            dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
            position = buffer.readLong();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TELEPORT;
        }

        @Override
        public void process(Player player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.CHUNK_TP)) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(dimension);
            if (tracker == null) {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            // ChunkPos(position) unpacks the long, and its world position has y 0, so offsetting
            // by 8, the player's Y and 8 gives the chunk's middle column at the player's height.
            // With UP, teleportEntity then adds 0.5 on x and z and 1 on y: chunk (2,-3) at Y 70
            // lands at 40.5, 71, -39.5.
            teleportEntity(player, tracker.getWorld(), new ChunkPos(position).getWorldPosition().offset(8, (int) player.getY(), 8), Direction.UP);
        }

        /**
         * Dismounts the entity, then places it one step from destination in direction dir, centred
         * on the block in x and z.
         */
        public static void teleportEntity(Entity entity, ServerLevel world, BlockPos destination, Direction dir){
            entity.unRide();
            double x = (double)destination.getX() + (double)dir.getStepX() + 0.5f;
            // For DOWN an extra -1 is added to the step of -1, so the target is two blocks below
            // destination; every other direction adds only its own step, so UP gives destination Y
            // plus 1.
            double y = (double)destination.getY() + (double)dir.getStepY() + (dir.getAxis() == Direction.Axis.Y && dir.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? -1 : 0);
            double z = (double)destination.getZ() + (double)dir.getStepZ() + 0.5f;
            // Dimensions are compared by location. A different one needs a full dimension change
            // with zero velocity and the current yaw and pitch, while the same one only moves the
            // entity.
            if (!entity.level().dimension().location().equals(world.dimension().location())) {
               entity.changeDimension(new DimensionTransition(world, new Vec3(x, y, z), Vec3.ZERO, entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING));
            } else {
                entity.teleportTo(x,y,z);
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
        /**
         * Filled by compute in the order the tracker returns its chunks, one entry per chunk.
         */
        List<ChunkEntry> result = new ObjectArrayList<>();
        private FetchTask(WorldTracker tracker){
            this.tracker = tracker;
        }


        @Override
        protected void compute() {
            // Each chunk becomes its own subtask so ChunkEntry.fromChunk runs in parallel on the
            // pool.
            List<ForkJoinTask<ChunkEntry>> tasks = new ObjectArrayList<>();
            for (LevelChunk chunk : tracker.getChunks()) {
                tasks.add(ForkJoinTask.adapt(()->ChunkEntry.fromChunk(chunk)));
            }
            // invokeAll forks the subtasks and returns only when all have completed, so every raw
            // result is set before the loop below reads it; an exception thrown by a subtask is
            // rethrown here.
            invokeAll(tasks);
            for(ForkJoinTask<ChunkEntry> entry:tasks)
                result.add(entry.getRawResult());
        }
        /**
         * Runs the task on the common pool and returns its list; a tracker with no chunks gives an
         * empty list.
         */
        public static List<ChunkEntry> fetch(WorldTracker tracker){
            FetchTask task = new FetchTask(tracker);
            ForkJoinPool.commonPool().invoke(task);
            task.quietlyJoin();
            return task.result;
        }
    }



}
