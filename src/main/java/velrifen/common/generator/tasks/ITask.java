package velrifen.common.generator.tasks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.ChunkPos;

import velrifen.base.api.TextUtil;
import velrifen.common.base.IBaseTask;
import velrifen.common.generator.ChunkProcess;

/**
 * Generation tasks, persisted to NBT and rebuilt through an id registry.
 */
public interface ITask extends IBaseTask<ChunkProcess> {

    /**
     * Maps the saved "id" to the NBT constructor; ids must match each task's getId and stay stable
     * for saved tasks to load.
     */
    Int2ObjectMap<Function<CompoundTag, ITask>> TASK_REGISTRY = new Int2ObjectOpenHashMap<>();

    static void init() {
        TASK_REGISTRY.put(1, SquareTask::new);
        TASK_REGISTRY.put(2, CircleTask::new);
        TASK_REGISTRY.put(3, SquareExpansionTask::new);
        TASK_REGISTRY.put(4, CircleExpansionTask::new);
        TASK_REGISTRY.put(5, SquareAreaTask::new);
        TASK_REGISTRY.put(6, CircleAreaTask::new);
        TASK_REGISTRY.put(7, BenchmarkTask::new);
    }

    /**
     * Null for unknown ids or tasks that report themselves invalid.
     */
    static ITask loadTask(CompoundTag nbt) {
        if (nbt == null) return null;
        Function<CompoundTag, ITask> creator = TASK_REGISTRY.get(nbt.getInt("id"));
        if (creator == null) return null;
        ITask task = creator.apply(nbt);
        return task != null && task.isValid() ? task : null;
    }

    static CompoundTag saveTask(ITask task) {
        if (task == null) return null;
        CompoundTag nbt = task.write();
        nbt.putByte("id", task.getId());
        return nbt;
    }

    /**
     * Appends one line of a task description: the translated key with the value (an Object[]
     * supplies several arguments) in the given style, followed by a line break. The first line
     * also starts a new line, so the description's own text stays a header.
     */
    static void insert(String key, Object value, MutableComponent builder, ChatFormatting... formatting) {
        Object[] args = value instanceof Object[] array ? array : new Object[]{value};
        if (builder.getSiblings().isEmpty()) builder.append(TextUtil.literal("\n"));
        builder.append(TextUtil.translate(key, args).withStyle(formatting));
        builder.append(TextUtil.literal("\n"));
    }

    /**
     * Drops the line break that the last insert left at the end.
     */
    static void removeLast(List<Component> siblings) {
        if (!siblings.isEmpty()) siblings.remove(siblings.size() - 1);
    }

    /**
     * The player the task was started by; null for the console.
     */
    void setOwner(UUID owner);

    /**
     * The GenerationType index.
     */
    byte getGenType();

    void onCompletion(Duration terrain, Duration total, long chunks);

    ChunkPos getCenter();

    int getMaxRadius();
}
