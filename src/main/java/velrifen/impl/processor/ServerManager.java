/*
 * Server-wide singleton holding at most one active processor plus any number of mini tasks, all
 * driven by server tick events. At tick start only the processor's onTickStart runs. At tick end
 * the processor runs, then the status text is updated, then the mini tasks are updated and
 * finished ones removed. Once neither kind of work is left, global listeners are cleared. sendData
 * packs this state into bytes for clients.
 */
package velrifen.impl.processor;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.impl.config.SpeedEntry;
import velrifen.impl.network.TaskPacket;
import velrifen.impl.processor.generator.ChunkProcessor;
import velrifen.impl.processor.generator.tasks.ITask;
import velrifen.impl.processor.minitasks.IMiniTask;
import velrifen.impl.storage.GlobalListeners;
import velrifen.impl.storage.PregenTaskStorage;

public class ServerManager {

    public static final ServerManager INSTANCE = new ServerManager();

    /**
     * Insertion order keeps mini tasks in start order, which is also the order sendData writes
     * them.
     */
    Map<UUID, IMiniTask> miniTasks = new LinkedHashMap<>();
    IProcessor active;

    /**
     * Remembers that the ETA text was shown so the plain server text is restored once, on the
     * first tick after the processor is gone or the warning is off.
     */
    boolean wasActive = false;

    @SubscribeEvent
    public void onServerTickEvent(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            if (this.active != null) {
                this.active.onTickStart();
            }
            return;
        }
        // Captured before the processor's work so mini tasks get the time at which this tick's end
        // phase began.
        long startTime = System.currentTimeMillis();
        if (this.active != null) {
            this.active.onTickEnd();
        }
        if (this.active != null && PregenConfig.INSTANCE.enableLoginWarning.get()) {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            // Clamped to at least 1 ms; 3,725,000 ms formats as 01:02:05.
            long longest = Math.max(1L, this.active.getExpectedTime());
            ITextComponent time = TextUtil.applyTextStyle(TextUtil.literal("Pregeneration Active! ETA: ~" + DurationFormatUtils.formatDuration(longest, "HH:mm:ss")), TextFormatting.RED);
            // Replaces the server's status description with the red ETA line above the server's
            // own text.
            server.func_147134_at().func_151315_a(
                    TextUtil.empty()
                            .func_150257_a(time)
                            .func_150258_a("\n")
                            .func_150257_a(TextUtil.literal(server.func_71273_Y()))
            );
            this.wasActive = true;
        } else if (this.wasActive) {
            this.wasActive = false;
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            server.func_147134_at().func_151315_a(TextUtil.literal(server.func_71273_Y()));
        }

        boolean removed = false;
        Iterator<IMiniTask> iter = this.miniTasks.values().iterator();
        while (iter.hasNext()) {
            // A false return from update means the mini task is done; removing it through the
            // iterator avoids altering the map while walking it.
            if (!iter.next().update(startTime)) {
                iter.remove();
                removed = true;
            }
        }
        // Listeners are cleared only when something finished this tick and no processor or mini
        // task remains.
        if (removed && this.shouldFinishListening()) {
            GlobalListeners.INSTANCE.clearListeners();
        }
    }

    public byte[] sendData() {
        if (this.active == null && this.miniTasks.isEmpty()) {
            // An empty array means nothing is running.
            return new byte[0];
        }
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        IBaseTask baseTask = this.getActiveTask();
        // Layout: a flag, then dimension, data id and processor bytes if set; then the overlay
        // mini task count, then UUID, data id and bytes for each.
        buf.writeBoolean(this.active != null && baseTask != null);
        if (this.active != null && baseTask != null) {
            buf.writeInt(baseTask.getDimension());
            buf.writeByte(this.active.getClientDataId());
            // Each payload is written to its own buffer and copied out so it goes in as one
            // length-prefixed byte array.
            PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
            this.active.sendClientData(buffer);
            byte[] data = new byte[buffer.writerIndex()];
            buffer.readBytes(data);
            buf.func_179250_a(data);
        }
        int usableMiniTasks = 0;
        // Counted first so the count precedes the entries; this filter must match the one in the
        // loop below.
        for (IMiniTask task : this.miniTasks.values()) {
            if (task.hasClientOverlay()) {
                usableMiniTasks++;
            }
        }
        buf.writeInt(usableMiniTasks);
        for (Map.Entry<UUID, IMiniTask> entry : this.miniTasks.entrySet()) {
            IMiniTask task = entry.getValue();
            if (!task.hasClientOverlay()) {
                continue;
            }
            buf.func_179252_a(entry.getKey());
            buf.writeByte(task.getClientDataId());
            PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
            task.writeData(buffer);
            byte[] data = new byte[buffer.writerIndex()];
            buffer.readBytes(data);
            buf.func_179250_a(data);
        }
        byte[] data = new byte[buf.writerIndex()];
        buf.readBytes(data);
        return data;
    }

    public <T> T getTasks(TaskPacket.TaskFunction<T> task) {
        // Passes a copy of all stored tasks together with the active task's id and paused state.
        return task.apply(new ArrayList<>(PregenTaskStorage.getStorage().getAllTasks()), this.getActiveId(), this.getActivePaused());
    }

    public float getChunksPerTick(int dim) {
        if (this.active instanceof ChunkProcessor) {
            ChunkProcessor processor = (ChunkProcessor) this.active;
            ITask task = processor.getTask();
            if (task != null && task.getDimension() == dim) {
                // Uses the live average only while an active ChunkProcessor works this dimension;
                // otherwise it uses the configured speed, or 1 if none is set.
                return processor.getCounter().getAverage();
            }
        }
        SpeedEntry entry = PregenConfig.INSTANCE.mappedSpeedConfig.get(dim);
        return entry == null ? 1f : entry.getSpeed();
    }

    public long[] getData(int dimension) {
        // Holds [maximum, processed], left at 0 unless an active ChunkProcessor works this
        // dimension.
        long[] data = new long[2];
        if (this.active instanceof ChunkProcessor) {
            ChunkProcessor processor = (ChunkProcessor) this.active;
            ITask task = processor.getTask();
            if (task != null && task.getDimension() == dimension) {
                data[0] = processor.getMaxProcess();
                data[1] = processor.getCurrentProcessed();
            }
        }
        return data;
    }

    public void startMiniTask(UUID taskId, IMiniTask task) {
        this.miniTasks.put(taskId, task);
    }

    public void interruptMiniTask(UUID taskId) {
        // Removed before interrupting; an unknown id does nothing.
        IMiniTask task = this.miniTasks.remove(taskId);
        if (task != null) {
            task.interrupt();
        }
    }

    public boolean isRunning() {
        return this.active != null;
    }

    public IProcessor getActiveProcess() {
        return this.active;
    }

    public IBaseTask getActiveTask() {
        return this.active != null ? this.active.getTask() : null;
    }

    private UUID getActiveId() {
        IBaseTask task = this.getActiveTask();
        return task == null ? null : task.getTaskId();
    }

    private boolean getActivePaused() {
        return this.active != null && this.active.isPaused();
    }

    public void setActiveTask(IProcessor processor) {
        // Replaces the active processor without stopping the previous one.
        this.active = processor;
    }

    public void onTaskCompleted() {
        this.active = null;
        // Listeners stay active while any mini task is still running.
        if (this.shouldFinishListening()) {
            GlobalListeners.INSTANCE.clearListeners();
        }
    }

    public boolean shouldFinishListening() {
        return this.active == null && this.miniTasks.isEmpty();
    }
}
