package velrifen.common.manager;

import java.text.DecimalFormat;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import velrifen.base.api.TextUtil;
import velrifen.common.base.IBaseTask;
import velrifen.common.base.IInteruptable;

/**
 * One worker that runs a task of type T on the server tick, with K as the prepared work object
 * that the task creates. ServerManager holds at most one per dimension.
 */
public interface IProcess<K extends IInteruptable, T extends IBaseTask<K>> {
    DecimalFormat NUMBERS = TextUtil.NUMBERS;
    DecimalFormat FLOATING_NUMBERS = TextUtil.FLOATING_NUMBERS;

    /**
     * Claims this process for a task whose work is still being prepared off-thread.
     */
    void prepaireTask(PrepareProgress progress, String taskName);

    /**
     * Returns false when the prepared work cannot be started, for example after an interrupt.
     */
    boolean startTask(T task, K prepared);

    boolean isMultithreaded();

    boolean isBlockingRetrogen();

    String getTaskName();

    UUID getTaskId();

    boolean isRunning();

    void pauseTask();

    void resumeTask();

    void stopTask();

    void onTickStart();

    void onTickStop(boolean paused);

    /**
     * Expected time left in milliseconds, 0 when unknown.
     */
    long getExpectedTime();

    byte getClientDataId();

    void sendClientData(FriendlyByteBuf buffer);

/**
 * Counter for shape preparation. interruptTask() is one-way: reset() clears the counts but never
 * revives it.
 */
public static class PrepareProgress {

    long current;
    long max;

    boolean alive = true;

    public void growValue(int add) {
        this.current += add;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void growMax(long max) {
        this.max += max;
    }

    public void interruptTask() {
        this.alive = false;
    }

    public void reset() {
        this.current = this.max = 0L;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public long getValue() {
        return this.current;
    }

    public long getMax() {
        return this.max;
    }
}
}
