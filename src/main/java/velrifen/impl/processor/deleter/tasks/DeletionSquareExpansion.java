/*
 * Defines a deletion task over a square ring around a centre: the chunks inside the outer radius
 * max but outside the inner radius min. The constructors and write keep the packed centre and both
 * radii under "center", "min_radius" and "max_radius". The getters report the outer radius as the
 * task's extent. createTask sets the progress maximum and passes both radii to ChunkCalculator's
 * expansion shape for the DeleteProcess.
 */
package velrifen.impl.processor.deleter.tasks;

import java.nio.file.Path;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.WorldServer;

import velrifen.base.api.TextUtil;
import velrifen.impl.misc.FilePos;
import velrifen.impl.processor.ChunkCalculator;
import velrifen.impl.processor.PrepareProgress;
import velrifen.impl.processor.deleter.DeleteProcess;
import velrifen.impl.processor.generator.tasks.ITask;

public class DeletionSquareExpansion extends BaseDeletionTask {

    long center;
    /**
     * min is the inner radius and max the outer one; getMaxRadius and the progress bar use only
     * max.
     */
    int min, max;

    public DeletionSquareExpansion(String task_name, int dimension, FilePos center, int minRadius, int maxRadius) {
        super(task_name, dimension);
        this.center = center.asLong();
        this.min = minRadius;
        this.max = maxRadius;
    }

    /**
     * Key names must match those in write, where the radii are stored as "min_radius" and
     * "max_radius".
     */
    public DeletionSquareExpansion(NBTTagCompound tag){
        super(tag);
        this.center = tag.func_74763_f("center");
        this.min = tag.func_74762_e("min_radius");
        this.max = tag.func_74762_e("max_radius");
    }

    public NBTTagCompound write(){
        NBTTagCompound nbt = super.write();
        nbt.func_74772_a("center", center);
        nbt.func_74768_a("min_radius", min);
        nbt.func_74768_a("max_radius", max);
        return nbt;
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public ITextComponent getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.square_expansion");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(FilePos.getX(center), FilePos.getZ(center));
    }

    @Override
    public int getMaxRadius() {
        return max;
    }

    @Override
    public long getTaskSize() {
        // Outer square area minus inner square area: max 10 and min 4 give 400 − 64 = 336.
        return max*max*4L - min*min*4L;
    }

    @Override
    protected void append(ITextComponent text) {
        ChunkPos center = new ChunkPos(FilePos.getX(this.center), FilePos.getZ(this.center));
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.square_expansion"), text, TextFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", center.field_77276_a, text, TextFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", center.field_77275_b, text, TextFormatting.YELLOW);
        // Both radii are listed so the ring's inner and outer bounds appear in the task
        // description.
        ITask.insert("task.chunk_pregen.min_radius", min, text, TextFormatting.BLUE);
        ITask.insert("task.chunk_pregen.max_radius", max, text, TextFormatting.BLUE);
    }

    @Override
    protected DeleteProcess createTask(WorldServer world, Path folder, PrepareProgress progress) {
        // The progress maximum covers the whole outer square, inner part included: max 10 gives a
        // diameter of 20 and a maximum of 400, while getTaskSize reports 336 for min 4.
        long diameter = max*2L;
        progress.setMax(diameter*diameter);
        FilePos center = new FilePos(this.center);
        return new DeleteProcess(folder, ChunkCalculator.getSquareExspansionShape(center.x, center.z, min, max, progress));
    }
}
