/*
 * Defines a deletion task over an axis-aligned rectangle between two corner positions. The
 * constructor packs both corners and a midpoint into longs. The shared task interface uses that
 * midpoint as the centre and half the wider side as the radius. write and the NBT constructor keep
 * all three values, and createTask sets the progress maximum and then builds a DeleteProcess from
 * ChunkCalculator's area chunk set.
 */
package velrifen.impl.processor.deleter.tasks;

import java.nio.file.Path;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.WorldServer;

import velrifen.base.api.TextUtil;
import velrifen.impl.misc.Area;
import velrifen.impl.misc.FilePos;
import velrifen.impl.processor.ChunkCalculator;
import velrifen.impl.processor.PrepareProgress;
import velrifen.impl.processor.deleter.DeleteProcess;
import velrifen.impl.processor.generator.tasks.ITask;

public class DeletionSquareArea extends BaseDeletionTask {

    /**
     * All three are FilePos-packed longs; center is derived once at construction, and the NBT
     * constructor reads it back instead of working it out again.
     */
    long min, max, center;

    public DeletionSquareArea(String task_name, int dimension, FilePos min, FilePos max) {
        super(task_name, dimension);
        this.min = min.asLong();
        this.max = max.asLong();
        // Each axis adds half the span to the minimum with integer division: min (0,0) and max
        // (10,5) give centre (5,2), and min x -5 with max x 0 gives -5 + (5/2) = -3.
        this.center = FilePos.asLong(min.x +(max.x-min.x)/2, min.z +(max.z-min.z)/2);
    }

    //Deserialize
    public DeletionSquareArea(NBTTagCompound tag) {
        super(tag);
        this.min = tag.func_74763_f("min");
        this.max = tag.func_74763_f("max");
        this.center = tag.func_74763_f("center");
    }

    public NBTTagCompound write(){
        NBTTagCompound tag = super.write();
        tag.func_74772_a("min", min);
        tag.func_74772_a("max", max);
        tag.func_74772_a("center", center);
        return tag;
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(FilePos.getX(center), FilePos.getZ(center));
    }

    @Override
    public int getMaxRadius() {
        // Half of the wider side; corners (0,0) and (10,4) give max(5, 2) = 5.
        return Math.max((FilePos.getX(max)-FilePos.getX(min))/2, (FilePos.getZ(max)-FilePos.getZ(min))/2);
    }

    @Override
    public Area getArea(){
        // Returns the two corners as chunk positions, so callers get the exact rectangle instead
        // of a centre and radius.
        return new Area(new ChunkPos(FilePos.getX(min), FilePos.getZ(min)), new ChunkPos(FilePos.getX(max), FilePos.getZ(max)));
    }

    @Override
    public byte getId(){
        return 12;
    }

    @Override
    public ITextComponent getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.square_area");
    }

    @Override
    public long getTaskSize() {
        long x = FilePos.getX(max)-FilePos.getX(min);
        long z = FilePos.getZ(max)-FilePos.getZ(min);
        // Multiplies the x and z spans and then by 4; spans of 10 and 5 give 10 × 5 × 4 = 200.
        return x*z*4L;
    }

    @Override
    public void append(ITextComponent builder){
        FilePos min = new FilePos(this.min);
        FilePos max = new FilePos(this.max);
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.square_area"), builder, TextFormatting.DARK_PURPLE);
        // From and to each pass a two-element array of x and z as the translation arguments.
        ITask.insert("task.chunk_pregen.from", new Object[]{min.x, min.z}, builder, TextFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.to", new Object[]{max.x, max.z}, builder, TextFormatting.YELLOW);
    }

    @Override
    public DeleteProcess createTask(WorldServer world, Path folder, PrepareProgress progress) {
        progress.setMax(getTaskSize());
        FilePos min = new FilePos(this.min);
        FilePos max = new FilePos(this.max);
        return new DeleteProcess(folder, ChunkCalculator.genSquareArea(min.x, min.z, max.x, max.z, progress));
    }
}
