/*
 * Carries chunk data for one dimension between the server and client screens. A client sends
 * Request, and the server checks the chunk-scanning permission and looks up the dimension's
 * WorldTracker. FetchTask then builds one ChunkEntry per tracked chunk in parallel, and the reply
 * goes back as an Answer, which the open screen receives if it implements IChunkAcceptor.
 * RemoveAction deletes chunk data on the server and replies with a SingleAnswer holding the
 * refreshed entry for that position. TPAction moves the player to the middle of a chosen chunk.
 * Each packet writes and reads its fields in the same order, starting with the dimension id.
 */
package velrifen.impl.network;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.helpers.IChunkAcceptor;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.tracking.ChunkEntry;
import velrifen.impl.tracking.ServerTracker;
import velrifen.impl.tracking.WorldTracker;
import velrifen.impl.tracking.types.IWorldEntry;

public class ChunkPacket
{
    public static class Request implements IPregenPacket
    {
        /**
         * Dimension id, echoed unchanged in every Answer so the client can match the reply to the
         * dimension it asked about.
         */
        int                                 dimension;

        public Request() {
        
        }

        public Request(int dimension) {
            this.dimension = dimension;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.writeInt(this.dimension);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.dimension = buffer.readInt();
        }
        
        @Override
        public void process(EntityPlayer player) {
            // Every failure path still replies: a missing permission or an unknown dimension sends
            // an Answer with an empty chunk list, so the client screen gets a reply in all cases.
            // Only the permission case also shows a message.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.CHUNK_SCANNING))
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.dimension), player);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorld(this.dimension);
            if (tracker == null)
            {
                ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.dimension), player);
                return;
            }
            // FetchTask.fetch blocks this thread until all chunk entries are built, and then the
            // whole list goes out in one packet.
            ChunkVelrifen.NETWORKING.sendToPlayer(new Answer(this.dimension, FetchTask.fetch(tracker)), player);
        }
    }

    public static class Answer implements IPregenPacket
    {
        int                                 dimension;
        /**
         * Starts as an empty list, so a default-constructed Answer can be filled by read and the
         * failure replies from Request carry zero entries.
         */
        List<ChunkEntry>                    data = new ObjectArrayList<>();
        
        public Answer() {
        
        }
        
        public Answer(int dimension) {
            this.dimension = dimension;
        }
        
        public Answer(int dimension, List<ChunkEntry> data) {
            this.dimension = dimension;
            this.data = data;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.writeInt(this.dimension);
            IPregenPacket.writeCollection(buffer, this.data, ChunkEntry::write);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.dimension = buffer.readInt();
            // Entries are appended to the existing list, so read expects a freshly constructed
            // Answer whose list is still empty.
            IPregenPacket.readCollection(buffer, this.data, ChunkEntry::fromNetwork);
        }
        
        @Override
        public void process(EntityPlayer player) {
            this.processClient();
        }
        
        @SideOnly(Side.CLIENT)
        public void processClient() {
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof IChunkAcceptor)
                ((IChunkAcceptor) screen).acceptChunkData(this.dimension, this.data);
        }
    }
    
    /**
     * Single-entry counterpart of Answer, sent after a deletion so the screen can update one chunk
     * without reloading the whole list.
     */
    public static class SingleAnswer implements IPregenPacket
    {
        int                                 dimension;
        ChunkEntry                          entry;
        
        public SingleAnswer() {
        
        }
        
        public SingleAnswer(int dimension, ChunkEntry entry) {
            this.dimension = dimension;
            this.entry = entry;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.writeInt(this.dimension);
            // write needs a non-null entry, which only the two-argument constructor or read
            // provide; the default constructor leaves it null.
            this.entry.write(buffer);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.dimension = buffer.readInt();
            this.entry = ChunkEntry.fromNetwork(buffer);
        }
        
        @Override
        public void process(EntityPlayer player) {
            this.processClient();
        }
        
        @SideOnly(Side.CLIENT)
        public void processClient() {
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof IChunkAcceptor)
                ((IChunkAcceptor) screen).acceptUpdateData(this.dimension, this.entry);
        }
    }
    
    /**
     * Asks the server to delete the data tracked for one chunk; entry is the world-entry kind that
     * performs the deletion.
     */
    public static class RemoveAction implements IPregenPacket
    {
        int                                 dimension;
        /**
         * Packed chunk position, handed as-is to deleteChunk and getChunk on the tracker.
         */
        long                                position;
        /**
         * Id written ahead of the entry's own data; read passes it to IWorldEntry.byId to pick the
         * decoder, so it has to match the entry's kind for the round trip to rebuild the same
         * kind.
         */
        int                                 type;
        IWorldEntry                         entry;
        
        public RemoveAction() {
        
        }
        
        public RemoveAction(int dimension, long position, int type, IWorldEntry entry) {
            this.dimension = dimension;
            this.position = position;
            this.type = type;
            this.entry = entry;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.writeInt(this.dimension);
            buffer.writeLong(this.position);
            buffer.func_150787_b(this.type);
            this.entry.write(buffer);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.dimension = buffer.readInt();
            this.position = buffer.readLong();
            // The id selects a decoder function, which is then applied to the rest of the buffer
            // to rebuild the entry.
            this.entry = IWorldEntry.byId(buffer.func_150792_a())
                    .apply(buffer);
        }
        
        @Override
        public void process(EntityPlayer player) {
            // Only server-side players go on, and an entry that refuses deletion is ignored
            // silently, before permissions are even checked.
            if (!(player instanceof EntityPlayerMP)) return;
            if (!this.entry.canDelete(true)) return;
            
            if (!ChunkVelrifen.canDoAction(player, PregenAction.CHUNK_DELETION))
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorld(this.dimension);
            if (tracker == null)
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            // deleteChunk returns a count, which is formatted with TextUtil.NUMBERS and reported
            // to the player together with the entry's name.
            player.func_145747_a(TextUtil.translate("gui.chunk_pregen.dimension_screen.deleted", TextUtil.NUMBERS.format(this.entry.deleteChunk(tracker, this.position)),
                    this.entry.getName()));
            // The chunk is looked up again after the deletion, so the SingleAnswer reflects its
            // new state.
            ChunkVelrifen.NETWORKING.sendToPlayer(new SingleAnswer(this.dimension, ChunkEntry.fromChunk(tracker.getChunk(this.position))), player);
        }
    }

    /**
     * Teleports the requesting player to a chunk of the given dimension.
     */
    public static class TPAction implements IPregenPacket
    {
        int                                 dimension;
        long                                position;
        
        public TPAction() {
        
        }
        
        public TPAction(int dimension, long position) {
            this.dimension = dimension;
            this.position = position;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.writeInt(this.dimension);
            buffer.writeLong(this.position);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.dimension = buffer.readInt();
            this.position = buffer.readLong();
        }
        
        @Override
        public void process(EntityPlayer player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.CHUNK_TP))
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorld(this.dimension);
            if (tracker == null)
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            // The packed position is split with FilePos into chunk x and z. The target is block
            // 8,8 inside that chunk at the player's current height, so chunk x 3 gives block x
            // 3*16+8 = 56.
            teleportEntity(player, tracker.world,
                    new ChunkPos(FilePos.getX(this.position), FilePos.getZ(this.position)).func_180331_a(8, (int) player.field_70163_u, 8), EnumFacing.UP);
        }
        
        /**
         * Places the entity one block past destination in direction dir, centred on the block in x
         * and z. For UP and destination (56, 70, 40): x is 56+0+.5 = 56.5, y is 70+1 = 71, and z
         * is 40+0+.5 = 40.5. For DOWN the extra -1 adds to the -1 offset, giving y two below the
         * destination.
         */
        public static void teleportEntity(Entity entity, WorldServer world, BlockPos destination, EnumFacing dir) {
            entity.func_184210_p();
            
            double x = destination.func_177958_n() + dir.func_82601_c() + .5F;
            double y = destination.func_177956_o() + dir.func_96559_d() + (dir.func_176740_k() == EnumFacing.Axis.Y && dir.func_176743_c() == EnumFacing.AxisDirection.NEGATIVE ? -1 : 0);
            double z = destination.func_177952_p() + dir.func_82599_e() + .5F;
            // An entity in another dimension is moved there first and positioned afterwards, so
            // the coordinates apply in the target world.
            if (entity.field_70170_p.field_73011_w.getDimension() != world.field_73011_w.getDimension())
            {
                // The cast assumes the entity currently sits in a server world.
                changeDimension(entity, (WorldServer) entity.field_70170_p, world);
                entity.func_70634_a(x, y, z);
            }
            else entity.func_70634_a(x, y, z);
        }
        
        /**
         * Moves the entity by the dimension id taken from newWorld's provider.
         */
        public static void changeDimension(Entity entity, WorldServer oldWorld, WorldServer newWorld) {
            entity.func_184204_a(newWorld.field_73011_w.getDimension());
        }
    }
    
    /**
     * Builds a ChunkEntry for every chunk of one tracker on the common ForkJoinPool.
     */
    private static class FetchTask extends RecursiveAction
    {
        private static final long           serialVersionUID = 7982665640808749376L;
        WorldTracker                        tracker;
        List<ChunkEntry>                    result           = new ObjectArrayList<>();
        
        private FetchTask(WorldTracker tracker) {
            this.tracker = tracker;
        }
        
        @Override
        protected void compute() {
            // One subtask per chunk. invokeAll returns once all of them are done, and the results
            // are then copied in the order the tracker listed the chunks, so the list order
            // matches getChunks. A tracker with no chunks gives an empty list.
            List<ForkJoinTask<ChunkEntry>> tasks = new ObjectArrayList<>();
            for (Chunk chunk : this.tracker.getChunks())
                tasks.add(ForkJoinTask.adapt(() -> ChunkEntry.fromChunk(chunk)));
            invokeAll(tasks);
            for (ForkJoinTask<ChunkEntry> entry : tasks)
                this.result.add(entry.getRawResult());
        }
        
        /**
         * Runs the task on the common pool and blocks the caller until it finishes; the returned
         * list is the task's own result list.
         */
        public static List<ChunkEntry> fetch(WorldTracker tracker) {
            FetchTask task = new FetchTask(tracker);
            ForkJoinPool.commonPool()
                    .invoke(task);
            task.quietlyJoin();
            return task.result;
        }
    }
}
