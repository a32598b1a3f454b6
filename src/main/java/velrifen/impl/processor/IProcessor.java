/*
 * Runs one IBaseTask across server ticks, with pause, stop, time estimate and client sync data;
 * getTaskName returns "Unknown" when there is no task.
 */
package velrifen.impl.processor;

import net.minecraft.network.PacketBuffer;

public interface IProcessor {

    IBaseTask getTask();

    default String getTaskName() {
        IBaseTask task = this.getTask();
        return task == null ? "Unknown" : task.getName();
    }

    void pauseTask();

    void resumeTask();

    boolean isPaused();

    void stop(boolean force);

    void onTickStart();

    void onTickEnd();

    long getExpectedTime();

    byte getClientDataId();

    void sendClientData(PacketBuffer buffer);

}
