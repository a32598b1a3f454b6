/*
 * Declares what a deletion task exposes, namely a centre, a radius and a factory that produces a
 * DeleteProcess asynchronously; starting a task passes it to the shared DeleteProcessor instance.
 */
package velrifen.impl.processor.deleter.tasks;

import java.util.concurrent.Future;

import net.minecraft.util.math.ChunkPos;

import velrifen.impl.processor.IBaseTask;
import velrifen.impl.processor.PrepareProgress;
import velrifen.impl.processor.deleter.DeleteProcess;
import velrifen.impl.processor.deleter.DeleteProcessor;

public interface IDeletionTask extends IBaseTask {

    ChunkPos getCenter();

    int getMaxRadius();

    Future<DeleteProcess> createTask(PrepareProgress progress);

    @Override
    default void start(){
        DeleteProcessor.INSTANCE.startTask(this);
    }

}
