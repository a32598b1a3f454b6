package velrifen.common.base;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import velrifen.common.manager.IProcess;
import velrifen.common.utils.misc.Area;

/**
 * Common contract for generation and deletion tasks. K is the work object that createTask
 * prepares off-thread and the matching IProcess runs.
 */
public interface IBaseTask<K extends IInteruptable> {

    /**
     * Stored in saved task NBT by the task type's own registry (ITask.init, IDeletionTask.init).
     */
    byte getId();

    String getName();

    Component getShapeName();

    MutableComponent getTaskDescription();

    UUID getTaskId();

    Area getArea();

    ResourceKey<Level> getDimension();

    /**
     * Number of chunks this task covers.
     */
    long getTaskSize();

    /**
     * False for a task whose saved data could not be read back; such tasks are dropped on load.
     */
    boolean isValid();

    CompoundTag write();

    long getActiveTime();

    void addActiveTime(long time);

    CompletableFuture<K> createTask(ServerLevel level, Executor executor, IProcess.PrepareProgress progress);
}
