/*
 * Defines the packets a client screen uses to ask for the pregeneration task list and the
 * per-dimension chunk speeds, to receive those answers, and to pause, resume, stop, continue or
 * remove a task by name. Each request first runs a permission check in process; a denied player
 * gets a translated chat message and no answer packet. Answer packets hand their data to the
 * currently open screen only if it is of the matching kind, and otherwise drop it. An Action is
 * always followed by a fresh task list, so the screen sees the result of the action.
 */
package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.objects.Object2BooleanLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2FloatLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.gui.commands.TaskScreen;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.ServerManager;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.utils.misc.PregenAction;

public class TaskPacket {
    /**
     * The request payloads carry no data: their buffer constructors ignore the buffer, and writing
     * goes through the IRequestPacket interface's write.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTasks> REQUEST_TASKS_CODEC = CustomPacketPayload.codec((p,b)-> ((IPregenPacket.IRequestPacket)p).write(b), IPregenPacket.readPacket(RequestTasks::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSpeeds> REQUEST_SPEEDS_CODEC = CustomPacketPayload.codec((p,b)-> ((IPregenPacket.IRequestPacket)p).write(b), IPregenPacket.readPacket(RequestSpeeds::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, AnswerTasks> ANSWER_TASKS_CODEC = CustomPacketPayload.codec((p,b)-> p.write(b), IPregenPacket.readPacket(AnswerTasks::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, AnswerSpeeds> ANSWER_SPEEDS_CODEC = CustomPacketPayload.codec((p,b)-> p.write(b), IPregenPacket.readPacket(AnswerSpeeds::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Action> ACTIONS_CODEC = CustomPacketPayload.codec((p,b)-> p.write(b), IPregenPacket.readPacket(Action::new));

    /**
     * Each payload class is tied to one of these ids through its type() method, and to the codec
     * of the same name above.
     */
    public static final CustomPacketPayload.Type<RequestTasks> REQUEST_TASKS = IPregenPacket.createType("chunkpregen:task_request_tasks");
    public static final CustomPacketPayload.Type<RequestSpeeds> REQUEST_SPEEDS = IPregenPacket.createType("chunkpregen:task_request_speeds");
    public static final CustomPacketPayload.Type<AnswerTasks> ANSWER_TASKS = IPregenPacket.createType("chunkpregen:task_answer_tasks");
    public static final CustomPacketPayload.Type<AnswerSpeeds> ANSWER_SPEEDS = IPregenPacket.createType("chunkpregen:task_answer_speeds");
    public static final CustomPacketPayload.Type<Action> ACTIONS = IPregenPacket.createType("chunkpregen:task_actions");


    public static class RequestTasks implements IPregenPacket.IRequestPacket
    {
        public RequestTasks() {}
        public RequestTasks(RegistryFriendlyByteBuf buf) {}
        @Override
        public void process(Player player) {
            // Same permission gate as the other requests; on failure the player gets only the
            // message and no AnswerTasks.
            if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
            {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"),false);
                return;
            }
            // getTasks takes a TaskFunction; AnswerTasks::new fits it through the three-argument
            // constructor, so the answer is built from the manager's current task, deletion and
            // active-flag collections.
            NetworkManager.INSTANCE.sendToPlayer(ServerManager.INSTANCE.getTasks(AnswerTasks::new),player);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST_TASKS;
        }
    }

    public static class AnswerTasks implements IPregenPacket
    {
        /**
         * Initialised empty so the buffer constructor has collections to fill; the three-argument
         * constructor replaces them with the caller's own instances, not copies.
         */
        List<ITask> tasks = new ObjectArrayList<>();
        List<IDeletionTask> deletions = new ObjectArrayList<>();
        Object2BooleanMap<UUID> activeTasks = new Object2BooleanLinkedOpenHashMap<>();

        public AnswerTasks(List<ITask> tasks, List<IDeletionTask> deletions, Object2BooleanMap<UUID> activeTasks) {
            this.tasks = tasks;
            this.deletions = deletions;
            this.activeTasks = activeTasks;
        }

        public AnswerTasks(RegistryFriendlyByteBuf buffer) {
            // Reads must follow the write order exactly: tasks, then deletions, then the active
            // map. Each task travels as NBT and is rebuilt by its loader.
            IPregenPacket.readCollection(buffer,tasks,T-> ITask.loadTask(T.readNbt()));
            IPregenPacket.readCollection(buffer,deletions,T-> IDeletionTask.loadTask(T.readNbt()));
            IPregenPacket.readMap(buffer,activeTasks,(T)-> T.readUUID(),FriendlyByteBuf::readBoolean);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            IPregenPacket.writeCollection(buffer,tasks,(T,B)-> B.writeNbt(ITask.saveTask(T)));
            IPregenPacket.writeCollection(buffer,deletions,(T,B)-> B.writeNbt(IDeletionTask.saveTask(T)));
            // In writeMap's key writer the buffer comes first and the UUID second (T is the buffer
            // here). In writeCollection above, the element comes first.
            IPregenPacket.writeMap(buffer,activeTasks,(T,B)-> T.writeUUID(B),FriendlyByteBuf::writeBoolean);
        }

        @Override
        public void process(Player player) {
            this.processClient();
        }

        /**
         * Client-only half of process: only an open TaskScreen takes the data; with any other
         * screen or none, the answer is dropped.
         */
        @OnlyIn(Dist.CLIENT)
        public void processClient() {
            Screen screen = Minecraft.getInstance().screen;
            if(screen instanceof TaskScreen)
            {
                ((TaskScreen)screen).acceptTasks(this.tasks,this.deletions,this.activeTasks);
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ANSWER_TASKS;
        }
    }

    public static class RequestSpeeds implements IPregenPacket.IRequestPacket
    {
        public RequestSpeeds() {}
        public RequestSpeeds(RegistryFriendlyByteBuf buf) {}
        @Override
        public void process(Player player) {
            if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
            {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"),false);
                return;
            }
            // A linked map keeps the order of levelKeys(), so the receiver gets dimensions in the
            // server's iteration order.
            Object2FloatMap<ResourceKey<Level>> speeds = new Object2FloatLinkedOpenHashMap<>();
            for(ResourceKey<Level> dim : ServerLifecycleHooks.getCurrentServer().levelKeys())
            {
                speeds.put(dim,ServerManager.INSTANCE.getChunksPerTick(dim));
            }
            NetworkManager.INSTANCE.sendToPlayer(new AnswerSpeeds(speeds),player);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST_SPEEDS;
        }
    }

    public static class AnswerSpeeds implements IPregenPacket
    {
        Object2FloatMap<ResourceKey<Level>> speeds = new Object2FloatLinkedOpenHashMap<>();

        public AnswerSpeeds(Object2FloatMap<ResourceKey<Level>> speeds) {
            this.speeds = speeds;
        }

        public AnswerSpeeds(RegistryFriendlyByteBuf buffer) {
            // Only the location is sent, so the key is rebuilt under the dimension registry when
            // read.
            IPregenPacket.readMap(buffer,speeds,(T)-> ResourceKey.create(Registries.DIMENSION,T.readResourceLocation()), FriendlyByteBuf::readFloat);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            // As in AnswerTasks, K is the buffer and V the dimension key being written.
            IPregenPacket.writeMap(buffer,speeds,(K,V)-> K.writeResourceLocation(V.location()), FriendlyByteBuf::writeFloat);
        }

        @Override
        public void process(Player player) {
            this.processClient();
        }

        @OnlyIn(Dist.CLIENT)
        public void processClient() {
            Screen screen = Minecraft.getInstance().screen;
            if(screen instanceof ISpeedReceiver)
            {
                ((ISpeedReceiver)screen).acceptSpeedData(this.speeds);
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ANSWER_SPEEDS;
        }
    }

    /**
     * Any screen implementing this receives AnswerSpeeds data while it is open.
     */
    public interface ISpeedReceiver
    {
        void acceptSpeedData(Object2FloatMap<ResourceKey<Level>> speeds);
    }

    public static class Action implements IPregenPacket
    {
        /**
         * Action code, matched in process: 0 pause, 1 resume, 2 stop, 3 continue, 4 remove.
         */
        int action;
        String taskName;

        public Action(int action, String name) {
            this.action = action;
            this.taskName = name;
        }

        public Action(RegistryFriendlyByteBuf buffer) {
            this.action = buffer.readVarInt();
            this.taskName = buffer.readUtf();
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(this.action);
            buffer.writeUtf(this.taskName);
        }

        @Override
        public void process(Player player) {
            if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
            {
                player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"),false);
                return;
            }
            // Every branch reports back through the player's system messages. Stop passes false
            // for its extra flag, and continue also passes the requesting player's UUID. Any code
            // outside 0 to 4 matches no case and does nothing.
            switch(this.action)
            {
                case 0: ServerManager.INSTANCE.pauseTask(this.taskName,player::sendSystemMessage); break;
                case 1: ServerManager.INSTANCE.resumeTask(this.taskName,player::sendSystemMessage); break;
                case 2: ServerManager.INSTANCE.stopTask(this.taskName,player::sendSystemMessage,false); break;
                case 3: ServerManager.INSTANCE.continueTask(this.taskName,player.getUUID(),player::sendSystemMessage); break;
                case 4: ServerManager.INSTANCE.removeTask(this.taskName,player::sendSystemMessage); break;
            }
            // Sent after every permitted action, including an unknown code, so the screen always
            // gets a current list.
            NetworkManager.INSTANCE.sendToPlayer(ServerManager.INSTANCE.getTasks(AnswerTasks::new),player);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ACTIONS;
        }
    }

    /**
     * Lets ServerManager.getTasks build any result type from its three collections without knowing
     * the packet classes.
     */
    public interface TaskFunction<T>
    {
        T apply(List<ITask> tasks, List<IDeletionTask> deletions, Object2BooleanMap<UUID> activeTasks);
    }

}
