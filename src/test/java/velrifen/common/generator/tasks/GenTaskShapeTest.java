/*
 * Builds one task of each of six shape kinds and checks each against its own figures. The set bits
 * of its shape must equal its task size, and the prepare progress after building must equal its
 * scan size. The square area formula must give the area task's size, every set bit must map back
 * to a chunk inside its area, and a saved task must reload to the same class, id, size, centre and
 * saved form. A shape maps a region key, packed like a ChunkPos, to a BitSet of that region's
 * chunks.
 */
package velrifen.common.generator.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.BitSet;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import velrifen.common.generator.GenerationType;
import velrifen.common.manager.IProcess;
import velrifen.common.utils.misc.GenShape;
import velrifen.common.utils.misc.PosMath;

class GenTaskShapeTest {
    /**
     * One generation type index shared by every task built here, so only the shapes differ.
     */
    static final int GEN = GenerationType.FAST_CHECK_GEN.getIndex();

    /**
     * Returns fresh tasks on each call, so the owner set in one test never reaches another. The
     * mix covers centre-and-radius shapes, rings with two radii and two-corner areas, with
     * negative and off-origin positions.
     */
    static List<BaseGenTask> tasks() {
        return List.of(
            new SquareTask("square", Level.OVERWORLD, GEN, new ChunkPos(7, -40), 13),
            new CircleTask("circle", Level.OVERWORLD, GEN, new ChunkPos(-3, 5), 21),
            new SquareExpansionTask("square_ring", Level.OVERWORLD, GEN, new ChunkPos(0, 0), 5, 17),
            new CircleExpansionTask("circle_ring", Level.OVERWORLD, GEN, new ChunkPos(100, 2), 9, 30),
            new SquareAreaTask("square_area", Level.OVERWORLD, GEN, new ChunkPos(-20, 3), new ChunkPos(11, 40)),
            new CircleAreaTask("circle_area", Level.OVERWORLD, GEN, new ChunkPos(-5, -9), new ChunkPos(44, 18)));
    }

    @Test
    void shapesYieldTheTaskSizeAndScanTheirWholeBox() {
        for (BaseGenTask task : tasks()) {
            IProcess.PrepareProgress progress = new IProcess.PrepareProgress();
            // Building the shape advances the progress it is given, which the scan-size check
            // below reads.
            Long2ObjectMap<BitSet> shape = task.createShape(progress);
            long chunks = 0;
            // Each set bit stands for one chunk of the task, so the summed cardinalities are the
            // chunk count.
            for (BitSet set : shape.values()) chunks += set.cardinality();
            assertEquals(task.getTaskSize(), chunks, task.getName());
            assertEquals(task.getScanSize(), progress.getValue(), task.getName());
        }
    }

    @Test
    void theAreaSizeTheGenCommandChecksTheDiskWithIsTheTasksSize() {
        ChunkPos from = new ChunkPos(-20, 3), to = new ChunkPos(11, 40);
        // The area size comes from the two corners alone, with no shape built, and must agree with
        // the task's own count.
        assertEquals(new SquareAreaTask("area", Level.OVERWORLD, GEN, from, to).getTaskSize(), GenShape.SQUARE.calculateRadius(from, to));
    }

    @Test
    void shapeBitsSitAtTheirChunksInRegionLayout() {
        // The area spans 31 by 37 chunks, so a transposed bit would land outside it.
        SquareAreaTask task = new SquareAreaTask("layout", Level.OVERWORLD, GEN, new ChunkPos(-20, 3), new ChunkPos(11, 40));
        Long2ObjectMap<BitSet> shape = task.createShape(new IProcess.PrepareProgress());
        for (Long2ObjectMap.Entry<BitSet> entry : shape.long2ObjectEntrySet()) {
            // A region key times 32 (shift by 5) is the region's first chunk, e.g. region -1
            // starts at chunk -32.
            int baseX = ChunkPos.getX(entry.getLongKey()) << 5;
            int baseZ = ChunkPos.getZ(entry.getLongKey()) << 5;
            BitSet set = entry.getValue();
            for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
                // The bit index gives the chunk's offset inside its region, so x ends in baseX to
                // baseX + 31.
                int x = baseX + PosMath.chunkX(i);
                int z = baseZ + PosMath.chunkZ(i);
                // The second corner is exclusive, so the allowed x run from -20 to 10 and z from 3
                // to 39.
                assertTrue(x >= -20 && x < 11 && z >= 3 && z < 40, x + "," + z);
            }
        }
    }

    @Test
    void tasksComeBackFromTheirSavedForm() {
        // Called before any loadTask, which rebuilds a task from its saved form.
        ITask.init();
        for (BaseGenTask task : tasks()) {
            task.setOwner(java.util.UUID.randomUUID());
            ITask loaded = ITask.loadTask(ITask.saveTask(task));
            assertEquals(task.getClass(), loaded.getClass());
            assertEquals(task.getTaskId(), loaded.getTaskId());
            assertEquals(task.getTaskSize(), loaded.getTaskSize());
            assertEquals(task.getCenter(), loaded.getCenter());
            // Saving the loaded task again must give an equal form, which also covers fields the
            // getters above don't compare.
            assertEquals(ITask.saveTask(task), ITask.saveTask(loaded));
        }
    }
}
