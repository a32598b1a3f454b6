/*
 * Keeps one world's persistent task state in the overworld's saved data under a single key. That
 * state is the generation tasks and their execution memories, the deletion tasks, the on/off state
 * of each listener and the ids of commands that have already run. Each sub-store is handed
 * setDirty, so any change it makes marks the whole record for saving. load and save read and write
 * the same NBT keys. The static accessors look up the current server's instance on every call, so
 * they need a running server.
 */
package velrifen.common.base;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.common.deleter.tasks.IDeletionTask;

/**
 * The world's saved generation and deletion tasks, the generation memories, the listener
 * preferences and the commands that already ran.
 */
public class TaskStorage extends SavedData {

    public static final SavedData.Factory<TaskStorage> FACTORY = new SavedData.Factory<>(TaskStorage::new, TaskStorage::load, null);

    /**
     * Passing setDirty lets the sub-store flag the record itself when it changes, without going
     * through this class.
     */
    GenTaskStorage genTasks = new GenTaskStorage(this::setDirty);
    SimpleTaskStorage<IDeletionTask> deletionTasks = new SimpleTaskStorage<>(this::setDirty, IDeletionTask::loadTask, IDeletionTask::saveTask);
    ListenerStorage listeners = new ListenerStorage(this::setDirty);
    /**
     * Ids of commands already run in this world, filled through runCommand and persisted under
     * "commands".
     */
    Set<String> commands = new HashSet<>();

    public static TaskStorage getStorage() {
        return getFromServer(ServerLifecycleHooks.getCurrentServer());
    }

    public static TaskStorage getFromServer(MinecraftServer server) {
        // Storage always lives on the overworld, so every dimension shares one instance.
        return getFromWorld(server.overworld());
    }

    private static TaskStorage getFromWorld(ServerLevel world) {
        // On first access this builds an empty storage through FACTORY's constructor; otherwise it
        // loads the saved record.
        return world.getDataStorage().computeIfAbsent(FACTORY, "PregenTaskList");
    }

    public static TaskStorage load(CompoundTag nbt, HolderLookup.Provider provider) {
        TaskStorage storage = new TaskStorage();
        // 10 is the NBT compound type id; getList gives an empty list when the key is absent or of
        // another type, so a save lacking a section loads with that store empty.
        storage.genTasks.load(nbt.getList("tasks", 10));
        storage.deletionTasks.load(nbt.getList("deletion_tasks", 10));

        ListTag list = nbt.getList("memories", 10);
        int m1 = list.size();
        for (int i = 0; i < m1; i++) {
            CompoundTag tag = list.getCompound(i);
            // Each memory is an inner instance bound to this storage's generation store, keyed by
            // the taskId written into its own compound.
            storage.genTasks.memories.put(tag.getString("taskId"), storage.genTasks.new ExecutionMemory(tag));
        }

        list = nbt.getList("listeners", 10);
        int m2 = list.size();
        for (int i = 0; i < m2; i++) {
            CompoundTag tag = list.getCompound(i);
            storage.listeners.listeners.put(ProcessListener.create(tag.getString("id")), tag.getBoolean("state"));
        }

        // 8 is the NBT string type id.
        list = nbt.getList("commands", 8);
        int m3 = list.size();
        for (int i = 0; i < m3; i++) {
            storage.commands.add(list.getString(i));
        }
        return storage;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider provider) {

        ListTag tasks = this.genTasks.save();
        nbt.put("tasks", tasks);
        nbt.put("deletion_tasks", this.deletionTasks.save());

        // The same local is reused to build each following list.
        tasks = new ListTag();
        for (Map.Entry<String, GenTaskStorage.ExecutionMemory> entry : this.genTasks.memories.entrySet()) {
            CompoundTag data = entry.getValue().write();
            // The key goes inside the memory's compound because load reads taskId back from there.
            data.putString("taskId", entry.getKey());
            tasks.add(data);
        }
        nbt.put("memories", tasks);

        tasks = new ListTag();
        for (Map.Entry<ProcessListener, Boolean> entry : this.listeners.listeners.entrySet()) {
            CompoundTag data = new CompoundTag();
            data.putBoolean("state", entry.getValue());
            data.putString("id", entry.getKey().save());
            tasks.add(data);
        }
        nbt.put("listeners", tasks);

        tasks = new ListTag();
        for (String entry : this.commands) {
            tasks.add(StringTag.valueOf(entry));
        }
        nbt.put("commands", tasks);

        return nbt;
    }

    //Returns whether the command should actually be ran
    public boolean runCommand(String id) {
        // Set.add is false for an id already present, so each id runs once per world. Only the
        // first add marks the data dirty so the id gets saved. For example, runCommand("x")
        // returns true and a second runCommand("x") returns false.
        if (this.commands.add(id)) {
            this.setDirty();
            return true;
        }
        return false;
    }

    public static GenTaskStorage getGenStorage() {
        return getStorage().genTasks;
    }

    public static SimpleTaskStorage<IDeletionTask> getDeletionStorage() {
        return getStorage().deletionTasks;
    }

    public static ListenerStorage getListeners() {
        return getStorage().listeners;
    }

    /**
     * The names of every stored generation and deletion task.
     */
    public static Collection<String> getTasks() {
        TaskStorage storage = getStorage();
        // A linked set keeps generation names before deletion names, and a name used by both
        // appears once.
        Set<String> names = new ObjectLinkedOpenHashSet<>();
        storage.genTasks.getTasks().forEach(names::add);
        storage.deletionTasks.getTasks().forEach(names::add);
        return names;
    }

    /**
     * The names of the stored tasks that run right now.
     */
    public static Collection<String> getActiveTasks() {
        TaskStorage storage = getStorage();
        Set<String> names = new ObjectLinkedOpenHashSet<>();
        storage.genTasks.getActiveTasks().forEach(names::add);
        storage.deletionTasks.getActiveTasks().forEach(names::add);
        return names;
    }
}
