package velrifen.common.base;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The stored tasks of one kind, by name in the order they were added, with the names of the ones
 * that run right now. Lives inside TaskStorage, which it marks dirty on every change.
 */
public class SimpleTaskStorage<T extends IBaseTask<?>> {
    Map<String, T> tasks = new Object2ObjectLinkedOpenHashMap<>();
    Set<String> active = new ObjectLinkedOpenHashSet<>();
    Runnable dirty;
    Function<CompoundTag, T> loader;
    Function<T, CompoundTag> saver;

    public SimpleTaskStorage(Runnable dirty, Function<CompoundTag, T> loader, Function<T, CompoundTag> saver) {
        this.dirty = dirty;
        this.loader = loader;
        this.saver = saver;
    }

    /**
     * Returns false when a task of that name is already stored.
     */
    public boolean addTask(T task) {
        if (this.tasks.putIfAbsent(task.getName(), task) != null) {
            return false;
        }
        this.dirty.run();
        return true;
    }

    public boolean removeTask(String name) {
        T task = this.tasks.remove(name);
        if (task == null) {
            return false;
        }
        this.active.remove(name);
        this.onRemoved(name);
        this.dirty.run();
        NeoForge.EVENT_BUS.post(new PregenTaskEvent.Removed(task));
        return true;
    }

    protected void onRemoved(String name) {
    }

    public void clear() {
        this.tasks.clear();
        this.active.clear();
        this.onRemoved(null);
        this.dirty.run();
        NeoForge.EVENT_BUS.post(new PregenTaskEvent.Cleared());
    }

    public T getTask(String name) {
        return this.tasks.get(name);
    }

    public List<T> getTaskEntries() {
        return new ObjectArrayList<>(this.tasks.values());
    }

    public Iterable<String> getTasks() {
        return Collections.unmodifiableCollection(this.tasks.keySet());
    }

    public Iterable<String> getActiveTasks() {
        return Collections.unmodifiableCollection(this.active);
    }

    public int size() {
        return this.tasks.size();
    }

    public void startTask(String name) {
        if (this.tasks.containsKey(name)) {
            this.active.add(name);
        }
    }

    /**
     * The task stays stored and can be continued later.
     */
    public void stopTask(String name) {
        this.active.remove(name);
    }

    public boolean isTaskActive(String name) {
        return this.active.contains(name);
    }

    /**
     * The oldest stored task that is not running and whose dimension is not busy, or null.
     */
    public T getNextTask(Set<ResourceKey<Level>> busy) {
        for (T task : this.tasks.values()) {
            if (!this.active.contains(task.getName()) && !busy.contains(task.getDimension())) {
                return task;
            }
        }
        return null;
    }

    ListTag save() {
        ListTag list = new ListTag();
        for (T task : this.tasks.values()) {
            list.add(this.saver.apply(task));
        }
        return list;
    }

    /**
     * Tasks that cannot be restored come back as null and are dropped. Nothing runs after a load,
     * so no task is active.
     */
    void load(ListTag list) {
        for (int i = 0, m = list.size(); i < m; i++) {
            T task = this.loader.apply(list.getCompound(i));
            if (task != null) {
                this.tasks.put(task.getName(), task);
            }
        }
    }
}
