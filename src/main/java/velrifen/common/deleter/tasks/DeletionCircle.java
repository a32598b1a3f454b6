/*
 * Deletes chunks within a circle of a given radius around a center chunk, saved under type id 2.
 * The center is kept as a packed ChunkPos long and unpacked wherever a position is needed.
 * createTask sets the progress maximum, has ChunkShapeBuilder.getCircleShape produce the chunks,
 * and hands them to a new ChunkDeleter together with the center.
 */
package velrifen.common.deleter.tasks;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.common.deleter.ChunkDeleter;
import velrifen.common.generator.ChunkShapeBuilder;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.IProcess;

public class DeletionCircle extends BaseDeletionTask{
    /**
     * Packed ChunkPos long; new ChunkPos(center) unpacks it.
     */
    long center;
    int radius;
    /**
     * Read after the base keys; a missing "center" or "radius" reads as 0, giving a zero-radius
     * circle at chunk (0,0).
     */
    public DeletionCircle(CompoundTag nbt){
        super(nbt);
        this.center = nbt.getLong("center");
        this.radius = nbt.getInt("radius");
    }

    public DeletionCircle(String name, ResourceKey<Level> type, ChunkPos center, int radius) {
        super(name, type);
        this.center = center.toLong();
        this.radius = radius;
    }

    @Override
    public CompoundTag write(){
        CompoundTag nbt = super.write();
        nbt.putLong("center", center);
        nbt.putInt("radius",radius);
        return nbt;
    }

    @Override
    public byte getId() {
        // Type id of this task; the tasks here each return a different value (2, 4, 5, 8, 9).
        return 2;
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(center);
    }

    @Override
    public int getMaxRadius() {
        return radius;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.circle");
    }

    @Override
    public void append(MutableComponent builder){
        var pos = new ChunkPos(this.center);
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.circle"), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", pos.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", pos.z, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.radius", radius, builder, ChatFormatting.BLUE);
    }

    @Override
    public long getTaskSize() {
        // Estimate only, truncated to a long: radius 10 gives 10 * 2 * pi = 62.83, so 62.
        return (long)(radius*2L*Math.PI);
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        // The maximum is set before the shape is built, because getCircleShape receives the same
        // progress object and can report to it.
        progress.setMax(getTaskSize());
        var deleter = new ChunkDeleter(this.type, this.getSaveFile(),world);
        ChunkPos center = new ChunkPos(this.center);
        return deleter.init( ChunkShapeBuilder.getCircleShape(center.x, center.z, radius, progress), center, progress);
    }
}
