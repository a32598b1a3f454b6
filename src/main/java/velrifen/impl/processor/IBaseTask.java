/*
 * Common contract for generation and deletion tasks, plus a numeric registry to rebuild them from
 * NBT. init maps ids 1 to 7 to generator tasks and ids 8 to 16 to deletion tasks, each built from
 * a compound. saveTask stores a task's own data and then stamps its id. loadTask reads that id
 * back and calls the matching constructor. init must run before loadTask, or every load returns
 * null, and each task's getId must equal its registry key.
 */
package velrifen.impl.processor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.DimensionType;
import net.minecraftforge.common.DimensionManager;

import velrifen.impl.misc.Area;
import velrifen.impl.processor.deleter.tasks.DeletionCircle;
import velrifen.impl.processor.deleter.tasks.DeletionCircleArea;
import velrifen.impl.processor.deleter.tasks.DeletionCircleExpansion;
import velrifen.impl.processor.deleter.tasks.DeletionExcess;
import velrifen.impl.processor.deleter.tasks.DeletionSpecific;
import velrifen.impl.processor.deleter.tasks.DeletionSquare;
import velrifen.impl.processor.deleter.tasks.DeletionSquareArea;
import velrifen.impl.processor.deleter.tasks.DeletionSquareExpansion;
import velrifen.impl.processor.deleter.tasks.DeletionTimeout;
import velrifen.impl.processor.generator.tasks.BenchmarkTask;
import velrifen.impl.processor.generator.tasks.CircleAreaTask;
import velrifen.impl.processor.generator.tasks.CircleExpansionTask;
import velrifen.impl.processor.generator.tasks.CircleTask;
import velrifen.impl.processor.generator.tasks.SquareAreaTask;
import velrifen.impl.processor.generator.tasks.SquareExpansionTask;
import velrifen.impl.processor.generator.tasks.SquareTask;

public interface IBaseTask {

    /**
     * Shared static map filled only by init; a key that is not registered makes loadTask return
     * null.
     */
    Int2ObjectMap<Function<NBTTagCompound, IBaseTask>> TASK_REGISTRY = new Int2ObjectOpenHashMap<>();

    static void init() {
        TASK_REGISTRY.put(1, SquareTask::new);
        TASK_REGISTRY.put(2, CircleTask::new);
        TASK_REGISTRY.put(3, SquareExpansionTask::new);
        TASK_REGISTRY.put(4, CircleExpansionTask::new);
        TASK_REGISTRY.put(5, SquareAreaTask::new);
        TASK_REGISTRY.put(6, CircleAreaTask::new);
        TASK_REGISTRY.put(7, BenchmarkTask::new);

        TASK_REGISTRY.put(8, DeletionSquare::new);
        TASK_REGISTRY.put(9, DeletionCircle::new);
        TASK_REGISTRY.put(10, DeletionSquareExpansion::new);
        TASK_REGISTRY.put(11, DeletionCircleExpansion::new);
        TASK_REGISTRY.put(12, DeletionSquareArea::new);
        TASK_REGISTRY.put(13, DeletionCircleArea::new);
        TASK_REGISTRY.put(14, DeletionExcess::new);
        TASK_REGISTRY.put(15, DeletionTimeout::new);
        TASK_REGISTRY.put(16, DeletionSpecific::new);
    }

    static IBaseTask loadTask(NBTTagCompound nbt) {
        // An unregistered id, including an absent one read as 0, gives null instead of an
        // exception.
        Function<NBTTagCompound, IBaseTask> creator = TASK_REGISTRY.get(nbt.func_74762_e("id"));
        return creator == null ? null : creator.apply(nbt);
    }

    static NBTTagCompound saveTask(IBaseTask task) {
        if (task == null) return null;
        NBTTagCompound nbt = task.write();
        // The id is put after write so the task's own data cannot replace it.
        nbt.func_74774_a("id", task.getId());
        return nbt;
    }

    byte getId();

    String getName();

    ITextComponent getShapeName();

    ITextComponent getDescription();

    UUID getTaskId();

    Area getArea();

    int getDimension();

    long getTaskSize();

    NBTTagCompound write();

    void start();

    long getActiveTime();

    void addActiveTime(long time);

    static DimensionType getType(int type) {
        // Any exception from the lookup, for example for a dimension id that is not registered, is
        // turned into a null result.
        try {
            return DimensionManager.getProviderType(type);
        } catch (Exception e) {
            return null;
        }
    }

}
