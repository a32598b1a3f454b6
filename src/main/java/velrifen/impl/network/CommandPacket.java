/*
 * Lets a client screen show and control pregeneration tasks. Request makes the server gather the
 * player's storage state, listener status and task counts and reply with an Answer, which reaches
 * an open PregenMenu. Action carries a numeric code: 0 to 4 drive the active task through
 * TaskActions behind the command permission, and 5 to 9 change the player's own storage entry or
 * listener. Each accepted action ends by sending a fresh Answer through Request.processPlayer.
 * Task starts a new task sent as a compound tag, and RequestPerms with AnswerPerms delivers the
 * actions the player may perform.
 */
package velrifen.impl.network;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.gui.PregenMenu;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.processor.IBaseTask;
import velrifen.impl.processor.IProcessor;
import velrifen.impl.processor.ServerManager;
import velrifen.impl.processor.TaskActions;
import velrifen.impl.storage.GlobalListeners;
import velrifen.impl.storage.PregenTaskStorage;
import velrifen.impl.storage.ProcessListener;

public class CommandPacket
{
    public static class Request implements IPregenPacket.IRequestPacket
    {
        
        @Override
        public void process(EntityPlayer player) {
            processPlayer(player);
        }
        
        /**
         * Shared by Request and Action so both reply the same way. The three counts stay 0 when
         * the player lacks the command permission, while the storage state and listener flag are
         * always filled in.
         */
        public static void processPlayer(EntityPlayer player) {
            PregenTaskStorage storage = PregenTaskStorage.getStorage();
            
            // Slots: 0 is the number of stored tasks, 1 is 1 when a process is active, and 2 is 1
            // when it is active and paused. For example, two stored tasks with a paused processor
            // give 2, 1, 1.
            int[] result = new int[3];
            if (ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
            {
                IProcessor processor = ServerManager.INSTANCE.getActiveProcess();
                
                result[0] = storage.getAllTasks()
                        .size();
                result[1] = processor != null ? 1 : 0;
                result[2] = processor != null && processor.isPaused() ? 1 : 0;
            }
            
            // The listener check uses a ProcessListener newly created from the player's UUID as
            // the lookup key; the storage state is looked up by the same UUID.
            ChunkVelrifen.NETWORKING.sendToPlayer(
                    new Answer(storage.getState(player.func_110124_au()), GlobalListeners.INSTANCE.containsListener(ProcessListener.create(player.func_110124_au())),
                            result[0], result[1], result[2]),
                    player);
        }
    }
    
    public static class Answer implements IPregenPacket
    {
        /**
         * Value from PregenTaskStorage.getState for this player, passed through unchanged to the
         * menu.
         */
        int                                 listeningState;
        boolean                             listening;
        
        int                                 totalTasks;
        int                                 runningTasks;
        int                                 pausedTasks;
        
        public Answer() {
        
        }
        
        public Answer(int listeningState, boolean listening, int totalTasks, int runningTasks, int pausedTasks) {
            this.listeningState = listeningState;
            this.listening = listening;
            this.totalTasks = totalTasks;
            this.runningTasks = runningTasks;
            this.pausedTasks = pausedTasks;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            // Written as variable-length ints plus one boolean, and read takes them back in
            // exactly this order.
            buffer.func_150787_b(this.listeningState);
            buffer.writeBoolean(this.listening);
            buffer.func_150787_b(this.totalTasks);
            buffer.func_150787_b(this.runningTasks);
            buffer.func_150787_b(this.pausedTasks);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.listeningState = buffer.func_150792_a();
            this.listening = buffer.readBoolean();
            this.totalTasks = buffer.func_150792_a();
            this.runningTasks = buffer.func_150792_a();
            this.pausedTasks = buffer.func_150792_a();
        }
        
        @Override
        public void process(EntityPlayer player) {
            this.processClient();
        }
        
        @SideOnly(Side.CLIENT)
        private void processClient() {
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof PregenMenu)
                ((PregenMenu) screen).receiveData(this.listeningState, this.listening, this.totalTasks, this.runningTasks, this.pausedTasks);
        }
    }
    
    public static class Action implements IPregenPacket
    {
        int                                 action;
        
        public Action() {
        
        }
        
        public Action(int action) {
            this.action = action;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            buffer.func_150787_b(this.action);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            this.action = buffer.func_150792_a();
        }
        
        @Override
        public void process(EntityPlayer player) {
            // Codes below 5, negative ones included, need the command permission; a refusal
            // returns with a message and sends no refreshed state.
            if (this.action < 5)
            {
                // Task control actions need command permissions
                if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
                {
                    player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                    return;
                }
                // Each control action reports its outcome to the player through the message
                // callback; continueTask also receives the player itself.
                switch (this.action)
                {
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
                    TaskActions.continueTask(player, player::func_145747_a);
                    break;
                case 4:
                    TaskActions.removeTask(player::func_145747_a);
                    break;
                }
            }
            else
                switch (this.action)
                {
                // Codes 5 and 6 both add the player to task storage, differing only in the boolean
                // flag; code 7 removes the player again.
                case 5:
                    PregenTaskStorage.getStorage()
                            .add(player.func_110124_au(), true);
                    break;
                case 6:
                    PregenTaskStorage.getStorage()
                            .add(player.func_110124_au(), false);
                    break;
                case 7:
                    PregenTaskStorage.getStorage()
                            .remove(player.func_110124_au());
                    break;
                case 8:
                    GlobalListeners.INSTANCE.addListener(ProcessListener.create(player.func_110124_au()));
                    break;
                case 9:
                    GlobalListeners.INSTANCE.removeListener(ProcessListener.create(player.func_110124_au()));
                    break;
                }
            // Runs after every code that got past the permission check, so the menu receives the
            // updated counts and flags.
            Request.processPlayer(player);
        }
    }
    
    public static class Task implements IPregenPacket
    {
        /**
         * Task to start on the server; it may be null after read, which process checks before
         * anything else.
         */
        IBaseTask                           task;
        
        public Task() {
        
        }
        
        public Task(IBaseTask task) {
            this.task = task;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            // The task is stored through IBaseTask.saveTask as a compound tag and rebuilt with
            // IBaseTask.loadTask on read.
            buffer.func_150786_a(IBaseTask.saveTask(this.task));
        }
        
        @Override
        public void read(PacketBuffer buffer) throws IOException {
            this.task = IBaseTask.loadTask(buffer.func_150793_b());
        }
        
        @Override
        public void process(EntityPlayer player) {
            // A null task is reported with TextUtil.impossibleScenario, and this happens before
            // the permission test.
            if (this.task == null)
            {
                player.func_145747_a(TextUtil.impossibleScenario());
                return;
            }
            if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
            {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            TaskActions.startTask(this.task, player, player::func_145747_a);
        }
    }
    
    public static class RequestPerms implements IPregenPacket.IRequestPacket
    {
        
        @Override
        public void process(EntityPlayer player) {
            // Sends the list from ChunkVelrifen.getValidActions; asking needs no permission.
            ChunkVelrifen.NETWORKING.sendToPlayer(new AnswerPerms(ChunkVelrifen.getValidActions(player)), player);
        }
    }
    
    public static class AnswerPerms implements IPregenPacket
    {
        List<PregenAction>                  perms            = new ObjectArrayList<>();
        
        public AnswerPerms() {
        
        }
        
        public AnswerPerms(List<PregenAction> perms) {
            this.perms = perms;
        }
        
        @Override
        public void write(PacketBuffer buffer) {
            // Each action goes out as an enum value and is read back against PregenAction,
            // appended to the default empty list.
            IPregenPacket.writeCollectionReverse(buffer, this.perms, PacketBuffer::func_179249_a);
        }
        
        @Override
        public void read(PacketBuffer buffer) {
            IPregenPacket.readCollection(buffer, this.perms, T -> T.func_179257_a(PregenAction.class));
        }
        
        @Override
        public void process(EntityPlayer player) {
            this.processClient();
        }
        
        @SideOnly(Side.CLIENT)
        private void processClient() {
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof PregenMenu)
                ((PregenMenu) screen).receivePermissions(this.perms);
        }
    }
    
}
