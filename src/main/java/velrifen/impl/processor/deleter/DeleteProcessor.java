/*
 * Runs one chunk-deletion task at a time as the server's active processor, driven by per-tick
 * callbacks. startTask asks the task to build its work list asynchronously into a Future while
 * PrepareProgress is updated. Until that Future finishes, onTickEnd reports preparation progress
 * once per second and then takes the resulting DeleteProcess. Each later tick deletes entries
 * until the per-tick time budget from PregenConfig is used up, updates counters and sends a status
 * line each second. When no work is left, onFinished records completion and either starts the next
 * stored task or hands control back to ServerManager.
 */
package velrifen.impl.processor.deleter;

import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Future;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraft.world.storage.ThreadedFileIOBase;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.impl.misc.DeltaTimer;
import velrifen.impl.misc.FileCounter;
import velrifen.impl.processor.IBaseTask;
import velrifen.impl.processor.IProcessor;
import velrifen.impl.processor.PrepareProgress;
import velrifen.impl.processor.ServerManager;
import velrifen.impl.processor.deleter.tasks.IDeletionTask;
import velrifen.impl.storage.GlobalListeners;
import velrifen.impl.storage.PregenTaskStorage;

public class DeleteProcessor implements IProcessor {
    public static final DecimalFormat format = new DecimalFormat("#.#");

    /**
     * Shared singleton; all state below belongs to whichever task it is running, so only one
     * deletion can be in progress.
     */
    public static final DeleteProcessor INSTANCE = new DeleteProcessor();

    PrepareProgress progress = new PrepareProgress();

    /**
     * A non-null task is what isRunning and isStopped test; future is set while preparing, and
     * process is set once preparation has produced a result.
     */
    IDeletionTask task;
    Future<DeleteProcess> future;
    DeleteProcess process;

    DeltaTimer timer = new DeltaTimer();
    FileCounter counter = new FileCounter();

    /**
     * Reset on resume, so it marks the start of the current unpaused stretch rather than of the
     * whole task.
     */
    Instant start;
    int deleted = 0;
    int failed = 0;

    /**
     * Whole seconds since start as last seen; a change triggers the once-per-second messages.
     */
    int ticker = 0;

    boolean paused;

    @Override
    public void onTickStart() {
        // No timing starts while process is null, so preparation ticks are never measured.
        if (task == null || isStopped() || isPaused() || process == null) return;

        timer.start();
    }

    @Override
    public void onTickEnd() {
        if (task == null || isStopped() || isPaused()) return;

        if (future != null) {
            int newTime = getTicker();
            if (ticker != newTime) {
                ticker = newTime;
                // Example: current 250 of max 1000 gives 25.0 percent.
                double prog = ((double) progress.getCurrent() / progress.getMax()) * 100.0;
                sendMessage(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.prepare", progress.getCurrent(), progress.getMax(), TextUtil.FLOATING_NUMBERS.format(prog)), TextFormatting.AQUA));
            }
            if (future.isDone()) {
                try {
                    // Exceptions are printed and swallowed, leaving process null, which the check
                    // below turns into a notified interrupt.
                    process = future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                future = null;
                if (process == null) interruptTask(true);
            }
            // Preparation ticks never delete anything; deletion begins on the tick after the
            // Future is collected.
            return;
        }

        if (process == null) return;

        try {
            // Any exception from these two world-storage calls is printed and ignored so the tick
            // still goes on to delete.
            ThreadedFileIOBase.func_178779_a().func_75734_a();
            RegionFileCache.func_76551_a();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        int max = PregenConfig.INSTANCE.timePerTick.get();
        long deltaTime = timer.averageDelta();
        // If the average tick delta already meets the budget, this tick does no deletion and only
        // closes its timing; e.g. a budget of 40 against an average of 45 skips.
        if (deltaTime >= max) {
            timer.finishDeltaTime();
            return;
        }

        // Example: with a budget of 40 and an average of 10, entries are processed while the
        // timer's current delta stays below 30 and work remains.
        while (deltaTime + timer.getDeltaTime() < max && process.hasWork()) {
            DeleteProcess.DeleteFile file = process.getEntry();
            file.update();
            // deleted grows by each entry's count, and the same count feeds the counter that
            // getExpectedTime averages.
            this.deleted += file.getCount();
            counter.add(file.getCount());
        }

        int newTime = getTicker();
        if (ticker != newTime) {
            ticker = newTime;
            ITextComponent text = TextUtil.translate("process.chunk_pregen.stuck.split").func_150259_f();
            text.func_150257_a(TextUtil.wrap(TextUtil.applyTextStyle(TextUtil.translate("task.chunk_pregen.name", task.getName()), TextFormatting.RED)))
                    .func_150257_a(TextUtil.translate("process.chunk_pregen.stuck.split"));
            text.func_150257_a(TextUtil.wrap(TextUtil.applyTextStyle(TextUtil.translate("task.chunk_pregen.dimension", TextUtil.dimension(process.server.field_73011_w.getDimension())), TextFormatting.GREEN)))
                    .func_150257_a(TextUtil.translate("process.chunk_pregen.stuck.split"));
            text.func_150257_a(TextUtil.wrap(TextUtil.applyTextStyle(TextUtil.translate("deleter.chunk_pregen.progress",
                    TextUtil.NUMBERS.format(this.deleted), TextUtil.NUMBERS.format(failed), TextUtil.NUMBERS.format(process.getTotalWork())
            ), TextFormatting.BLUE))).func_150257_a(TextUtil.translate("process.chunk_pregen.stuck.split"));
            text.func_150257_a(TextUtil.wrap(TextUtil.applyTextStyle(TextUtil.ram(), TextFormatting.LIGHT_PURPLE)));
            sendMessage(text);
        }

        // Called once per deletion tick, so the counter's average is per tick, which
        // getExpectedTime converts at 50 ms each.
        counter.onChunkProcessed();
        // Finishing is checked after the status message, so the last tick still reports; reset
        // replaces finishDeltaTime so the timing average does not carry over.
        if (!process.hasWork()) {
            onFinished();
            timer.reset();
            return;
        }

        timer.finishDeltaTime();
    }

    public void startTask(IDeletionTask task) {
        // Ignored while any task is set; the Future exists before registration with ServerManager,
        // so the first tick already sees preparation under way.
        if (this.task != null) return;

        start = Instant.now();
        this.task = task;
        this.progress.reset();
        this.future = task.createTask(this.progress);

        ServerManager.INSTANCE.setActiveTask(this);
    }

    @Override
    public void stop(boolean notify) {
        interruptTask(notify);
    }

    public void interruptTask(boolean notify) {
        process = null;
        task = null;
        // The pause flag is cleared so a later task does not start out paused.
        paused = false;
        if (notify) {
            sendMessage(TextUtil.translate("process.chunk_pregen.interrupt"));
            sendMessage(TextUtil.translate("process.chunk_pregen.finish.cleanup"));
        }
        cleanup();
        ServerManager.INSTANCE.onTaskCompleted();
    }

    public void onFinished() {
        // Task and process are read for the message and the storage update before being nulled.
        sendMessage(TextUtil.translate("deleter.chunk_pregen.finish", getTime(), process.getTotalWork()));
        PregenTaskStorage storage = PregenTaskStorage.getStorage();
        storage.onTaskFinished(task);
        task = null;
        process = null;

        sendMessage(TextUtil.translate("process.chunk_pregen.finish.cleanup"));
        cleanup();
        // The next task starts only after cleanup, so its counters begin at zero; ServerManager is
        // told of completion only when no task follows.
        IBaseTask task = storage.getNextTask();
        if (task != null) {
            sendMessage(TextUtil.translate("process.chunk_pregen.start_next", task.getName()));
            task.start();
            return;
        }
        sendMessage(TextUtil.translate("process.chunk_pregen.finished"));
        ServerManager.INSTANCE.onTaskCompleted();
    }

    @Override
    public void pauseTask() {
        if (process == null || paused) return;

        paused = true;
        // Elapsed unpaused time is banked in the task, and resume resets start, so getWorkTime
        // adds only the current stretch to the banked total.
        task.addActiveTime(Duration.between(start, Instant.now()).toMillis());
    }

    @Override
    public void resumeTask() {
        if (process == null || !paused) return;

        paused = false;
        start = Instant.now();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    private void cleanup() {
        System.gc();
        // Counters reset here so a following task reports from zero.
        this.deleted = 0;
        this.failed = 0;
        counter.reset();
    }

    public void sendMessage(ITextComponent component) {
        GlobalListeners.INSTANCE.sendMessage(component);
    }

    public boolean isStopped() {
        return task == null;
    }

    public boolean isRunning() {
        return task != null;
    }

    protected String getTime() {
        return DurationFormatUtils.formatDuration(getWorkTime().toMillis(), "HH:mm:ss");
    }

    protected Duration getWorkTime() {
        // While paused, the current stretch counts as zero because it was banked on pause; e.g. 90
        // s banked plus 30 s since resume gives 120 s.
        Duration duration = paused ? Duration.ZERO : Duration.between(Instant.now(), start).abs();
        return task == null ? duration : duration.plusMillis(task.getActiveTime());
    }

    private int getTicker() {
        return (int) (Duration.between(start, Instant.now()).toMillis() / 1000);
    }

    @Override
    public IDeletionTask getTask() {
        return task;
    }

    @Override
    public String getTaskName() {
        return task == null ? "" : task.getName();
    }

    @Override
    public long getExpectedTime() {
        if (process == null) return 0;

        float value = counter.getAverage();
        if (value <= 0) return 0;

        // Remaining units divided by the per-tick average gives ticks left, times 50 ms; e.g.
        // 10,000 total, 4,000 done and an average of 200 give 30 ticks, or 1,500 ms.
        return (long) ((process.getTotalWork() - (deleted + failed)) / value) * 50;
    }

    @Override
    public byte getClientDataId() {
        // Identifies this processor's layout to the client; sendClientData writes the matching
        // fields.
        return 2;
    }

    @Override
    public void sendClientData(PacketBuffer buffer) {
        buffer.func_180714_a(getTaskName());
        // This flag tells the reader which layout follows: preparation progress when true, status
        // fields when false; it uses the same condition as the branch below.
        buffer.writeBoolean(future != null || task == null || process == null);

        Runtime runtime = Runtime.getRuntime();
        buffer.writeLong(runtime.totalMemory());
        buffer.writeLong(runtime.maxMemory());
        buffer.writeLong(runtime.freeMemory());

        if (future != null || task == null || process == null) {
            // prepare
            buffer.writeLong(progress == null ? 0 : progress.getCurrent());
            buffer.writeLong(progress == null ? 0 : progress.getMax());
            return;
        }

        // Status layout order: paused flag, work time in milliseconds, total work, deleted,
        // failed.
        buffer.writeBoolean(paused);
        // status
        buffer.writeLong(getWorkTime().toMillis());
        buffer.writeLong(process.getTotalWork());
        buffer.writeLong(this.deleted);
        buffer.writeLong(this.failed);
    }
}
