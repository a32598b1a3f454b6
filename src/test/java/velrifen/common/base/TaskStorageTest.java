/*
 * Tests that task storage survives being saved to a tag and loaded back, covering deletion tasks,
 * generation memory, listener choices and commands already run. It also checks that a
 * deleted-chunks event turns a region bitset back into chunk positions.
 */
package velrifen.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import velrifen.common.deleter.tasks.DeletionSquare;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.utils.misc.PosMath;

class TaskStorageTest {

    /**
     * Stored tasks, their progress memory, listener choices and ran commands survive a save and
     * load; nothing is active after a load.
     */
    @Test
    void saveAndLoadRoundTrip() {
        // Called before any deletion task is made or loaded.
        IDeletionTask.init();
        UUID player = UUID.randomUUID();
        TaskStorage storage = new TaskStorage();
        assertTrue(storage.deletionTasks.addTask(new DeletionSquare("cut", Level.NETHER, new ChunkPos(3, -4), 20)));
        // Task names are unique: a second task named cut is refused, though its dimension, centre
        // and radius differ.
        assertFalse(storage.deletionTasks.addTask(new DeletionSquare("cut", Level.OVERWORLD, ChunkPos.ZERO, 1)));
        storage.deletionTasks.startTask("cut");
        // Progress memory holds one byte per chunk. (5, 6) is set to 2, and (6, 5), checked later,
        // stays 0, which shows x and z are not swapped.
        storage.genTasks.getMemory("gen").setState(ChunkPos.asLong(5, 6), (byte) 2);
        storage.listeners.add(player, false);
        // A null id is accepted as a listener key.
        storage.listeners.add(null, true);
        storage.runCommand("first");

        // Saving into a fresh tag and loading a new storage from it is the whole round trip; the
        // startTask above is not carried across.
        TaskStorage loaded = TaskStorage.load(storage.save(new CompoundTag(), null), null);
        IDeletionTask task = loaded.deletionTasks.getTask("cut");
        assertEquals(Level.NETHER, task.getDimension());
        assertEquals(new ChunkPos(3, -4), task.getCenter());
        assertEquals(20, task.getMaxRadius());
        assertFalse(loaded.deletionTasks.isTaskActive("cut"));
        // The set names dimensions to leave out: the nether task comes back when only the
        // overworld is excluded, and not when the nether is.
        assertEquals(task, loaded.deletionTasks.getNextTask(Set.of(Level.OVERWORLD)));
        assertEquals(null, loaded.deletionTasks.getNextTask(Set.of(Level.NETHER)));
        assertEquals(2, loaded.genTasks.getMemory("gen").getState(ChunkPos.asLong(5, 6)));
        assertEquals(0, loaded.genTasks.getMemory("gen").getState(ChunkPos.asLong(6, 5)));
        // An id added with false reads back 1, one added with true reads back 0, and an id never
        // added reads 2.
        assertEquals(1, loaded.listeners.getState(player));
        assertEquals(0, loaded.listeners.getState(null));
        assertEquals(2, loaded.listeners.getState(UUID.randomUUID()));
        // A command already run before the save is refused after the load.
        assertFalse(loaded.runCommand("first"));
    }

    /**
     * Deleted chunks reach the maps in the layout the shape builder writes.
     */
    @Test
    void deletedChunksAreDecodedInRegionLayout() {
        BitSet bits = new BitSet(1024);
        // A region is 32 by 32 chunks, hence 1024 bits; local chunk (1, 30) in the region starting
        // at (-32, 64) decodes to (-32 + 1, 64 + 30) = (-31, 94).
        bits.set(PosMath.chunkInRegion(1, 30));
        PregenEvent.ChunksDeleted event = new PregenEvent.ChunksDeleted(Level.OVERWORLD, new ChunkPos(-32, 64), bits);
        assertEquals(new LongArrayList(List.of(ChunkPos.asLong(-31, 94))), event.getChunks());
    }
}
