/*
 * Drives a client progress screen for a server task. Start opens a ProgressScreen with a task id,
 * a total and a message. Update pushes the current and total counts, and Complete signals the end.
 * Cancel goes back to the server and interrupts a task by id after a permission check. Update and
 * Complete only reach a screen that implements IProgressListener, so they do nothing unless such a
 * screen is showing.
 */
package velrifen.impl.network;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.base.api.network.IPregenPacket;
import velrifen.impl.client.gui.ProgressScreen;
import velrifen.impl.client.helpers.IProgressListener;
import velrifen.impl.misc.PregenAction;
import velrifen.impl.processor.ServerManager;

public class ProgressPacket {
    /**
     * Fields are written as max, then task id, then message, and read back in that order; changing
     * one side without the other misreads everything after it.
     */
    public static class Start implements IPregenPacket {
        long max;
        UUID taskId;
        ITextComponent message;

        public Start() {

        }

        public Start(final long max, final UUID taskId, final ITextComponent message) {
            this.max = max;
            this.taskId = taskId;
            this.message = message;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            buffer.func_179254_b(this.max);
            buffer.func_179252_a(this.taskId);
            buffer.func_179256_a(this.message);
        }

        @Override
        public void read(final PacketBuffer buffer) throws IOException {
            this.max = buffer.func_179260_f();
            this.taskId = buffer.func_179253_g();
            this.message = buffer.func_179258_d();
        }

        @Override
        public void process(final EntityPlayer player) {
            this.processClient();
        }

        @SideOnly(Side.CLIENT)
        public void processClient() {
            final Minecraft mc = Minecraft.func_71410_x();
            mc.func_147108_a(new ProgressScreen(mc.field_71462_r, this.taskId, this.max, this.message));
        }
    }

    /**
     * Carries only counts and no task id, so the open listener applies them to whatever it is
     * showing.
     */
    public static class Update implements IPregenPacket {
        long current;
        long max;

        public Update() {

        }

        public Update(final long current, final long max) {
            this.current = current;
            this.max = max;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            buffer.func_179254_b(this.current);
            buffer.func_179254_b(this.max);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            this.current = buffer.func_179260_f();
            this.max = buffer.func_179260_f();
        }

        @Override
        public void process(final EntityPlayer player) {
            this.processClient();
        }

        @SideOnly(Side.CLIENT)
        public void processClient() {
            final GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            // With no IProgressListener open, the update is ignored.
            if (screen instanceof IProgressListener) {
                ((IProgressListener) screen).updateProgress(this.current, this.max);
            }
        }
    }

    /**
     * Sent to the server with a task id; the server interrupts the matching mini task.
     */
    public static class Cancel implements IPregenPacket {
        UUID taskId;

        public Cancel() {

        }

        public Cancel(final UUID taskId) {
            this.taskId = taskId;
        }

        @Override
        public void write(final PacketBuffer buffer) {
            buffer.func_179252_a(this.taskId);
        }

        @Override
        public void read(final PacketBuffer buffer) {
            this.taskId = buffer.func_179253_g();
        }

        @Override
        public void process(final EntityPlayer player) {
            // Requires the command permission; otherwise the sender only gets a chat message and
            // interruptMiniTask is not called.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS)) {
                player.func_146105_b(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            ServerManager.INSTANCE.interruptMiniTask(this.taskId);
        }
    }

    /**
     * Carries no fields; its arrival alone makes the open listener run onCompleted.
     */
    public static class Complete implements IPregenPacket.IRequestPacket {
        @Override
        public void process(final EntityPlayer player) {
            this.processClient();
        }

        @SideOnly(Side.CLIENT)
        public void processClient() {
            final GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof IProgressListener) {
                ((IProgressListener) screen).onCompleted();
            }
        }
    }
}
