/*
 * Stores generation tasks through SimpleTaskStorage and keeps, for each task name, a map from
 * chunk position to a state byte. Memories are created on first request and dropped through
 * onRemoved when their task is removed or all tasks are cleared. Every state change runs the
 * shared dirty callback. A memory saves to NBT as 9-byte records, each a long key followed by a
 * byte, with the record count stored beside them.
 */
package velrifen.common.base;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import velrifen.common.generator.tasks.ITask;

/**
 * The stored generation tasks, each with the memory of how far its chunks got.
 */
public class GenTaskStorage extends SimpleTaskStorage<ITask> {
    /**
     * Keyed by task name, like the stored tasks, so removing a task by name can drop its memory.
     */
    Map<String, ExecutionMemory> memories = new Object2ObjectLinkedOpenHashMap<>();

    public GenTaskStorage(Runnable dirty) {
        super(dirty, ITask::loadTask, ITask::saveTask);
    }

    /**
     * A newly created memory marks the storage dirty, so it is saved with its task.
     */
    public ExecutionMemory getMemory(String taskName) {
        return this.memories.computeIfAbsent(taskName, key -> {
            this.dirty.run();
            return new ExecutionMemory();
        });
    }

    /**
     * Tasks are keyed by name, not id, so this walks every stored task and compares ids.
     */
    public boolean contains(UUID taskId) {
        for (ITask task : this.tasks.values()) {
            if (task.getTaskId().equals(taskId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRemoved(String name) {
        // SimpleTaskStorage.clear passes null, meaning every task is gone, so every memory goes
        // too.
        if (name == null) {
            this.memories.clear();
        } else {
            this.memories.remove(name);
        }
    }

    /**
     * A state byte per chunk position; chunks never set read as 0.
     */
    public class ExecutionMemory {
        Map<Long, Byte> chunkState = new LinkedHashMap<>();

        public ExecutionMemory() {

        }

        /**
         * Reads "size" records in the layout write produces; for example, 3 entries take 27 bytes.
         */
        public ExecutionMemory(CompoundTag nbt) {
            int size = nbt.getInt("size");
            ByteBuffer buffer = ByteBuffer.wrap(nbt.getByteArray("data"));
            for (int i = 0; i < size; i++) {
                this.chunkState.put(buffer.getLong(), buffer.get());
            }
        }

        public synchronized void setState(long key, byte value) {
            // A value of 0 equals the default getState returns, so the entry is removed instead of
            // stored, which keeps the saved array small.
            if (value == 0) {
                this.chunkState.remove(key);
            } else {
                this.chunkState.put(key, value);
            }
            GenTaskStorage.this.dirty.run();
        }

        public synchronized int getState(long key) {
            Byte value = this.chunkState.get(key);
            return value == null ? 0 : value;
        }

        public synchronized CompoundTag write() {
            // 9 bytes per entry: 8 for the long key and 1 for the state byte.
            ByteBuffer buffer = ByteBuffer.allocate(this.chunkState.size() * 9);

            for (Map.Entry<Long, Byte> state : this.chunkState.entrySet()) {
                buffer.putLong(state.getKey());
                buffer.put(state.getValue());
            }

            CompoundTag nbt = new CompoundTag();
            nbt.putByteArray("data", buffer.array());
            nbt.putInt("size", this.chunkState.size());
            return nbt;
        }
    }
}
