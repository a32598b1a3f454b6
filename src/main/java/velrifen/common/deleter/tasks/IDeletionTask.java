/*
 * Maps each numeric task id to a constructor that rebuilds a deletion task from NBT. saveTask
 * stores the task's own tag plus its id byte. loadTask reads the id, looks up the constructor, and
 * returns the task only if it is valid. init must fill the registry before loading; otherwise
 * every load returns null.
 */
package velrifen.common.deleter.tasks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

import velrifen.common.base.IBaseTask;
import velrifen.common.deleter.ChunkDeleter;

public interface IDeletionTask extends IBaseTask<ChunkDeleter> {


    /**
     * Shared static map; each key must equal the getId() of the class it builds.
     */
    Int2ObjectMap<Function<CompoundTag, IDeletionTask>> TASK_REGISTRY = new Int2ObjectOpenHashMap<>();


    static void init()
    {
        TASK_REGISTRY.put(1, DeletionSquare::new);
        TASK_REGISTRY.put(2, DeletionCircle::new);
        TASK_REGISTRY.put(3, DeletionSquareExpansion::new);
        TASK_REGISTRY.put(4, DeletionCircleExpansion::new);
        TASK_REGISTRY.put(5, DeletionExcess::new);
        TASK_REGISTRY.put(6, DeletionTimeOut::new);
        TASK_REGISTRY.put(7, DeletionSquareArea::new);
        TASK_REGISTRY.put(8, DeletionCircleArea::new);
        TASK_REGISTRY.put(9, DeletionSpecific::new);
    }


    ChunkPos getCenter();
    int getMaxRadius();


    static IDeletionTask loadTask(CompoundTag nbt)
    {
        // Reads the byte written by saveTask back as an int.
        Function<CompoundTag, IDeletionTask> creator = TASK_REGISTRY.get(nbt.getInt("id"));
        if(creator == null)
            return null;
        IDeletionTask task = creator.apply(nbt);
        // Gives null for an unknown id, a null task or a task that fails isValid.
        return task != null && task.isValid() ? task : null;
    }

    static CompoundTag saveTask(IDeletionTask task)
    {
        if(task == null)
            return null;
        CompoundTag nbt = task.write();
        // Written after write(), so it overwrites any id key the task put in its own tag.
        nbt.putByte("id", task.getId());
        return nbt;
    }
}
