package velrifen.impl.storage;

import io.netty.util.internal.shaded.org.jctools.queues.MessagePassingQueue;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.fml.common.FMLCommonHandler;

import velrifen.base.api.TextUtil;
import velrifen.impl.processor.IBaseTask;
import velrifen.impl.processor.generator.tasks.ITask;

public class PregenTaskStorage extends WorldSavedData {

    Map<String, IBaseTask> pregenTasks = new Object2ObjectLinkedOpenHashMap<>();
    Map<String, PregenMemory> memories = new Object2ObjectLinkedOpenHashMap<>();
    Map<ProcessListener, Boolean> listeners = new HashMap<>();
    Set<String> commands = new HashSet<>();

    /**
     * The id argument is ignored; the storage name is always "PregenTaskList".
     */
    public PregenTaskStorage(String id) {
        super("PregenTaskList");
    }

    public static PregenTaskStorage getStorage() {
        return getFromServer(FMLCommonHandler.instance().getMinecraftServerInstance());
    }

    public static PregenTaskStorage getFromServer(MinecraftServer server) {
        return getFromWorld(server.func_71218_a(0));
    }

    /**
     * The data lives on the world from dimension 0 under "PregenTaskList" and is created and
     * registered on first access, so every caller shares one instance.
     */
    private static PregenTaskStorage getFromWorld(World world) {
        PregenTaskStorage storage = (PregenTaskStorage) world.func_72943_a(PregenTaskStorage.class, "PregenTaskList");
        if (storage == null) {
            storage = new PregenTaskStorage("");
            world.func_72823_a("PregenTaskList", storage);
        }
        return storage;
    }

    @Override
    public void func_76184_a(NBTTagCompound nbt) {

        NBTTagList list = nbt.func_150295_c("tasks", 10);
        int m = list.func_74745_c();
        for (int i = 0; i < m; i++) {
            // Tasks that loadTask cannot restore come back as null and are dropped; a later task
            // with the same name replaces an earlier one.
            IBaseTask task = IBaseTask.loadTask(list.func_150305_b(i));
            if (task != null) {
                this.pregenTasks.put(task.getName(), task);
            }
        }

        list = nbt.func_150295_c("memories", 10);
        int m1 = list.func_74745_c();
        for (int i = 0; i < m1; i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            this.memories.put(tag.func_74779_i("taskId"), new PregenMemory(tag));
        }

        list = nbt.func_150295_c("listeners", 10);
        int m2 = list.func_74745_c();
        for (int i = 0; i < m2; i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            // The "id" string is either "server" or a UUID, matching ProcessListener.save.
            this.listeners.put(ProcessListener.create(tag.func_74779_i("id")), tag.func_74767_n("state"));
        }

        list = nbt.func_150295_c("commands", 8);
        int m3 = list.func_74745_c();
        for (int i = 0; i < m3; i++) {
            this.commands.add(list.func_150307_f(i));
        }
    }

    @Override
    public NBTTagCompound func_189551_b(NBTTagCompound nbt) {

        NBTTagList tasks = new NBTTagList();
        for (IBaseTask task : this.pregenTasks.values()) {
            tasks.func_74742_a(IBaseTask.saveTask(task));
        }
        nbt.func_74782_a("tasks", tasks);

        tasks = new NBTTagList();
        for (Map.Entry<String, PregenMemory> entry : this.memories.entrySet()) {
            NBTTagCompound data = entry.getValue().write();
            data.func_74778_a("taskId", entry.getKey());
            tasks.func_74742_a(data);
        }
        nbt.func_74782_a("memories", tasks);

        tasks = new NBTTagList();
        for (Map.Entry<ProcessListener, Boolean> entry : this.listeners.entrySet()) {
            NBTTagCompound data = new NBTTagCompound();
            data.func_74757_a("state", entry.getValue());
            data.func_74778_a("id", entry.getKey().save());
            tasks.func_74742_a(data);
        }
        nbt.func_74782_a("listeners", tasks);

        tasks = new NBTTagList();
        for (String entry : this.commands) {
            tasks.func_74742_a(new NBTTagString(entry));
        }
        nbt.func_74782_a("commands", tasks);

        return nbt;
    }

    //Returns whether the command should actually be ran
    public boolean runCommand(String id) {
        // Each id is recorded once and persisted; a second call with the same id returns false, so
        // the command runs at most once per world.
        if (this.commands.add(id)) {
            this.func_76185_a();
            return true;
        }
        return false;
    }

    public PregenMemory getOrCreateMemory(ITask task) {
        // The dirty mark happens inside the factory, so only a newly created memory triggers a
        // save.
        return this.memories.computeIfAbsent(task.getName(), key -> {
            this.func_76185_a();
            return new PregenMemory();
        });
    }

    public boolean storeTask(IBaseTask task, MessagePassingQueue.Consumer<ITextComponent> listener) {
        if (task == null) {
            listener.accept(TextUtil.impossibleScenario());
            return false;
        }

        if (this.pregenTasks.containsKey(task.getName())) {
            listener.accept(TextUtil.applyTextStyle(TextUtil.translate("queue.chunk_pregen.errors.already_exists", task.getName()), TextFormatting.GOLD));
            return false;
        }

        // storeTask does not mark the storage dirty, unlike removeTask and onTaskFinished.
        this.pregenTasks.put(task.getName(), task);
        return true;
    }

    public Collection<String> getTaskNames() {
        return Collections.unmodifiableCollection(this.pregenTasks.keySet());
    }

    public Collection<IBaseTask> getAllTasks() {
        return Collections.unmodifiableCollection(this.pregenTasks.values());
    }

    public boolean removeTask(String taskName) {
        if (this.pregenTasks.remove(taskName) != null) {
            this.memories.remove(taskName);
            this.func_76185_a();
            return true;
        }
        return false;
    }

    /**
     * Listeners and commands are left untouched, and the storage is not marked dirty.
     */
    public void clearAll() {
        this.pregenTasks.clear();
        this.memories.clear();
    }

    public void onTaskFinished(IBaseTask task) {
        this.pregenTasks.remove(task.getName());
        this.memories.remove(task.getName());
        this.func_76185_a();
    }

    public IBaseTask getNextTask() {
        Iterator<IBaseTask> iter = this.pregenTasks.values().iterator();
        // Tasks are kept in insertion order, so the oldest stored task comes next; null when the
        // queue is empty.
        return iter.hasNext() ? iter.next() : null;
    }

    public IBaseTask findTask(String name) {
        return this.pregenTasks.get(name);
    }

    public boolean add(UUID id, boolean state) {
        ProcessListener listener = ProcessListener.create(id);

        if (this.listeners.containsKey(listener)) {
            // put returns the previous Boolean, so this is true only when the stored state
            // actually flipped; re-adding the same state reports no change.
            return this.listeners.put(listener, state) != state;
        } else {
            this.listeners.put(listener, state);
            return true;
        }
    }

    public void remove(UUID id) {
        this.listeners.remove(ProcessListener.create(id));
    }

    public boolean contains(UUID id) {
        return this.listeners.containsKey(ProcessListener.create(id));
    }

    public boolean isAutoListening(UUID id) {
        ProcessListener listener = ProcessListener.create(id);
        return this.listeners.containsKey(listener) && this.listeners.get(listener);
    }

    public boolean isIgnoring(UUID id) {
        ProcessListener listener = ProcessListener.create(id);
        return this.listeners.containsKey(listener) && !this.listeners.get(listener);
    }

    public int getState(UUID id) {
        ProcessListener listener = ProcessListener.create(id);

        // 0 means auto-listening (stored true), 1 means ignoring (stored false), 2 means no entry
        // for this id.
        return this.listeners.containsKey(listener) ? this.listeners.get(listener) ? 0 : 1 : 2;
    }

    public void collectListeners(UUID id) {
        GlobalListeners global = GlobalListeners.INSTANCE;

        // The given id is added unless it is explicitly ignoring, so an id with no entry still
        // receives messages.
        if (!this.isIgnoring(id)) {
            global.addListener(ProcessListener.create(id));
        }

        // Only entries stored as true are added to the global set; false entries serve only to
        // block the id above.
        this.listeners.forEach((listener, state) -> {
            if (state) {
                global.addListener(listener);
            }
        });
    }

    public class PregenMemory {
        Map<Long, Byte> chunkState = new LinkedHashMap<>();

        public PregenMemory() {

        }

        /**
         * Reads back what write() produced; "size" must match the entry count in "data" or
         * getLong/get run past the buffer.
         */
        public PregenMemory(NBTTagCompound nbt) {
            int size = nbt.func_74762_e("size");
            ByteBuffer buffer = ByteBuffer.wrap(nbt.func_74770_j("data"));
            for (int i = 0; i < size; i++) {
                this.chunkState.put(buffer.getLong(), buffer.get());
            }
        }

        public void setState(long key, byte value) {
            // A state of 0 is not stored, since getState already returns 0 for absent keys; this
            // keeps the map and the saved array small.
            if (value == 0) {
                this.chunkState.remove(key);
            } else {
                this.chunkState.put(key, value);
            }
            // Every change marks the owning storage dirty so the memory is written on the next
            // save.
            PregenTaskStorage.this.func_76185_a();
        }

        public int getState(long key) {
            Byte value = this.chunkState.get(key);
            return value == null ? 0 : value;
        }

        public NBTTagCompound write() {
            // Each entry takes 9 bytes, an 8-byte key then a 1-byte state; 3 entries give a
            // 27-byte array.
            ByteBuffer buffer = ByteBuffer.allocate(this.chunkState.size() * 9);

            for (Map.Entry<Long, Byte> state : this.chunkState.entrySet()) {
                buffer.putLong(state.getKey());
                buffer.put(state.getValue());
            }

            NBTTagCompound nbt = new NBTTagCompound();
            nbt.func_74773_a("data", buffer.array());
            nbt.func_74768_a("size", this.chunkState.size());
            return nbt;
        }
    }
}
