/*
 * Defines a deletion task over a square of chunks around one centre with a fixed radius, which is
 * saved to and restored from NBT. The constructors pack the centre into a single long, and write
 * stores it again with the radius. The getters unpack the centre for display and progress.
 * createTask sets the progress maximum and gives the square's chunk set from ChunkCalculator to a
 * DeleteProcess on the given folder.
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

public class DeletionSquare extends BaseDeletionTask{

    /**
     * Centre packed by FilePos into one long; FilePos.getX and getZ unpack it wherever coordinates
     * are needed.
     */
    long center;
    int radius;

    public DeletionSquare(String task_name, int dimension, FilePos center, int radius) {
        super(task_name, dimension);
        this.center = center.asLong();
        this.radius = radius;
    }

    /**
     * Reads the "center" and "radius" keys that write stores, so the key names in both places must
     * stay in step.
     */
    public DeletionSquare(NBTTagCompound tag){
        super(tag);
        this.center = tag.func_74763_f("center");
        this.radius = tag.func_74762_e("radius");
    }

    public NBTTagCompound write(){
        NBTTagCompound nbt = super.write();
        nbt.func_74772_a("center", center);
        nbt.func_74768_a("radius", radius);
        return nbt;
    }

    @Override
    public byte getId() {
        // Id 8 marks this shape; the other deletion tasks in this package use 10, 12 and 15.
        return 8;
    }

    @Override
    public ITextComponent getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.square");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(FilePos.getX(center), FilePos.getZ(center));
    }

    @Override
    public int getMaxRadius() {
        return radius;
    }

    @Override
    public long getTaskSize() {
        // The square's side is twice the radius, so its area is (2r)² = 4r²; a radius of 10 gives
        // 400.
        return radius * radius * 4L;
    }

    @Override
    protected void append(ITextComponent text) {
        ChunkPos center = new ChunkPos(FilePos.getX(this.center), FilePos.getZ(this.center));
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.square"), text, TextFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", center.field_77276_a, text, TextFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", center.field_77275_b, text, TextFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.radius", radius, text, TextFormatting.BLUE);
    }

    @Override
    protected DeleteProcess createTask(WorldServer world, Path folder, PrepareProgress progress) {
        // The maximum is set before ChunkCalculator builds the chunk set, because that call is
        // given the same progress object.
        progress.setMax(getTaskSize());
        FilePos center = new FilePos(this.center);
        return new DeleteProcess(folder, ChunkCalculator.getSquareShape(center.x, center.z, radius, progress));
    }
}
