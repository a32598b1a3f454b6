/*
 * Lets a client view and control the server's task list. RequestTasks and Action both require the
 * command permission and reply with an AnswerTasks built by ServerManager.getTasks. That packet
 * carries every task, the active task id and its paused flag, and the client splits the tasks into
 * generation and deletion lists for an open TaskScreen. RequestSpeeds and AnswerSpeeds work the
 * same way for chunks-per-tick values keyed by static dimension id, which go to a screen
 * implementing ISpeedReceiver.
 */
package velrifen.impl.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.gui.commands.TaskScreen;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.processor.IBaseTask;
import velrifen.impl.processor.ServerManager;
import velrifen.impl.processor.TaskActions;
import velrifen.impl.processor.deleter.tasks.IDeletionTask;
import velrifen.impl.processor.generator.tasks.ITask;

public class TaskPacket {
    public static class RequestTasks implements IPregenPacket.IRequestPacket {
        @Override
        public void process(final EntityPlayer player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            // getTasks takes a TaskFunction, and AnswerTasks::new fits it because its
            // three-argument constructor takes the task list, a UUID and a boolean.
            ChunkVelrifen.NETWORKING.sendToPlayer(ServerManager.INSTANCE.getTasks(AnswerTasks::new), player);
        }
    }

    public static class Action implements IPregenPacket {
        /**
         * Action code: 0 pauses, 1 resumes, 2 stops, 3 continues the named task and 4 removes the
         * named task; any other value does nothing except trigger the reply.
         */
        int action;
        /**
         * Only codes 3 and 4 use the task name, yet it is written and read for every code.
         */
        String taskName;

        public Action() {

        }

        public Action(final int action, final String taskName) {
            this.action = action;
            this.taskName = taskName;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            buffer.func_150787_b(this.action);
            buffer.func_180714_a(this.taskName);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            this.action = buffer.func_150792_a();
            this.taskName = buffer.func_150789_c(32767);
        }

        @Override
        public void process(final EntityPlayer player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            switch (this.action) {
                case 0:
                    TaskActions.pauseTask(player::func_145747_a);
                    break;
                case 1:
                    TaskActions.resumeTask(player::func_145747_a);
                    break;
                case 2:
                    TaskActions.stopTask(player::func_145747_a);
                    break;
                case 3:
                    TaskActions.continueTask(this.taskName, player, player::func_145747_a);
                    break;
                case 4:
                    TaskActions.removeTask(this.taskName, player::func_145747_a);
                    break;
            }
            // The current task list is sent back after every action, including unknown codes, so
            // an open task screen shows the new state.
            ChunkVelrifen.NETWORKING.sendToPlayer(ServerManager.INSTANCE.getTasks(AnswerTasks::new), player);
        }
    }

    public static class AnswerTasks implements IPregenPacket {
        /**
         * Empty by default so read can fill it in place.
         */
        List<IBaseTask> tasks = new ArrayList<>();
        UUID activeTask;
        boolean activePaused;

        public AnswerTasks() {

        }

        public AnswerTasks(final List<IBaseTask> tasks, final UUID activeTask, final boolean activePaused) {
            this.tasks = tasks;
            this.activeTask = activeTask;
            this.activePaused = activePaused;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            // Each task is saved with IBaseTask.saveTask before it is written; read reverses this
            // with IPregenPacket.readNBT and IBaseTask.loadTask.
            IPregenPacket.writeCollection(buffer, this.tasks, (task, buf) -> buf.func_150786_a(IBaseTask.saveTask(task)));
            // activeTask may be null, so a presence flag comes before it; with no active task the
            // flag is false and the next value read is the paused flag.
            buffer.writeBoolean(this.activeTask != null);
            if (this.activeTask != null) {
                buffer.func_179252_a(this.activeTask);
            }
            buffer.writeBoolean(this.activePaused);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            IPregenPacket.readCollection(buffer, this.tasks, buf -> IBaseTask.loadTask(IPregenPacket.readNBT(buf)));
            if (buffer.readBoolean()) {
                this.activeTask = buffer.func_179253_g();
            }
            this.activePaused = buffer.readBoolean();
        }

        @Override
        public void process(final EntityPlayer player) {
            this.processClient();
        }

        @SideOnly(Side.CLIENT)
        public void processClient() {
            final GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            // Tasks are sorted by interface with the ITask check first, so a task implementing
            // both goes only to the generation list, and a task implementing neither is dropped.
            if (screen instanceof TaskScreen) {
                final List<ITask> gen = new ArrayList<>();
                final List<IDeletionTask> deletion = new ArrayList<>();
                for (final IBaseTask task : this.tasks) {
                    if (task instanceof ITask) {
                        gen.add((ITask) task);
                    } else if (task instanceof IDeletionTask) {
                        deletion.add((IDeletionTask) task);
                    }
                }
                ((TaskScreen) screen).acceptTasks(gen, deletion, this.activeTask, this.activePaused);
            }
        }
    }

    public static class RequestSpeeds implements IPregenPacket.IRequestPacket {
        @Override
        public void process(final EntityPlayer player) {
            if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            final Map<Integer, Float> speeds = new LinkedHashMap<>();
            // Only the static dimension ids are queried, and the LinkedHashMap keeps them in the
            // order the array lists them.
            final Integer[] staticDimensionIDs = DimensionManager.getStaticDimensionIDs();
            for (final Integer integer : staticDimensionIDs) {
                final int dim = integer;
                speeds.put(dim, ServerManager.INSTANCE.getChunksPerTick(dim));
            }
            ChunkVelrifen.NETWORKING.sendToPlayer(new AnswerSpeeds(speeds), player);
        }
    }

    public static class AnswerSpeeds implements IPregenPacket {
        Map<Integer, Float> speeds = new LinkedHashMap<>();

        public AnswerSpeeds() {

        }

        public AnswerSpeeds(final Map<Integer, Float> speeds) {
            this.speeds = speeds;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            // Each entry is written as an int key followed by a float value, and read in that
            // order below.
            IPregenPacket.writeMap(buffer, this.speeds, PacketBuffer::writeInt, PacketBuffer::writeFloat);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            IPregenPacket.readMap(buffer, this.speeds, PacketBuffer::readInt, PacketBuffer::readFloat);
        }

        @Override
        public void process(final EntityPlayer player) {
            this.processClient();
        }

        @SideOnly(Side.CLIENT)
        public void processClient() {
            final GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            // Speeds reach only a screen implementing ISpeedReceiver; any other screen leaves them
            // unused.
            if (screen instanceof ISpeedReceiver) {
                ((ISpeedReceiver) screen).acceptSpeedData(this.speeds);
            }
        }
    }

    /**
     * Describes a factory that builds a result from the task list, the active task id and the
     * paused flag; the AnswerTasks constructor matches it.
     */
    public interface TaskFunction<T> {
        T apply(final List<IBaseTask> p0, final UUID p1, final boolean p2);
    }

    /**
     * Implemented by screens that take the per-dimension speed map delivered by AnswerSpeeds.
     */
    public interface ISpeedReceiver {
        void acceptSpeedData(final Map<Integer, Float> p0);
    }
}
