/*
 * Deletes a circle fitted inside a rectangle given by min and max chunk corners, saved under type
 * id 8. The center is computed once, as the midpoint, when the task is created, and is stored in
 * NBT from then on. getArea reports the rectangle itself rather than a center and radius.
 * createTask passes the corners to ChunkShapeBuilder.genCircleArea and gives the stored center to
 * the ChunkDeleter.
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
import velrifen.common.utils.misc.Area;

public class DeletionCircleArea extends BaseDeletionTask {

    /**
     * All three are packed ChunkPos longs.
     */
    long min, max, center;

    public DeletionCircleArea(String name, ResourceKey<Level> type, ChunkPos min, ChunkPos max) {
        super(name, type);
        this.min = min.toLong();
        this.max = max.toLong();
        // The midpoint uses integer division, which truncates toward zero: x from 0 to 9 gives 0 +
        // 9/2 = 4, and x from -5 to 0 gives -5 + 5/2 = -3.
        this.center = ChunkPos.asLong(min.x+(max.x-min.x)/2,min.z+(max.z-min.z)/2);
    }

    public DeletionCircleArea(CompoundTag nbt) {
        super(nbt);
        this.min = nbt.getLong("min");
        this.max = nbt.getLong("max");
        // The center is taken as stored, not recomputed from the corners.
        this.center = nbt.getLong("center");
    }

    @Override
    public CompoundTag write() {
        CompoundTag tag = super.write();
        tag.putLong("min", this.min);
        tag.putLong("max", this.max);
        tag.putLong("center", this.center);
        return tag;
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.circle_area");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(this.center);
    }

    @Override
    public int getMaxRadius() {
        // The larger half-span: a rectangle 10 chunks wide on x and 4 on z gives max(5, 2) = 5.
        return Math.max((ChunkPos.getX(this.max)-ChunkPos.getX(this.min))/2, (ChunkPos.getZ(this.max)-ChunkPos.getZ(this.min))/2);
    }

    @Override
    public Area getArea() {
        // The corners are used directly, so the area matches the rectangle even when its sides
        // differ.
        return new Area(new ChunkPos(min), new ChunkPos(max));
    }

    @Override
    public long getTaskSize() {
        long x = ChunkPos.getX(this.max)-ChunkPos.getX(this.min);
        long z = ChunkPos.getZ(this.max)-ChunkPos.getZ(this.min);
        // Uses the corner differences, not the differences plus one: spans of 10 and 4 give 40 *
        // pi = 125.66, so 125.
        return (long)(x*z*Math.PI);
    }

    @Override
    public void append(MutableComponent builder) {
        var min = new ChunkPos(this.min);
        var max = new ChunkPos(this.max);
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.circle_area"), builder, ChatFormatting.DARK_PURPLE);
        // Each corner is passed as a two-element {x, z} array under a single label.
        ITask.insert("task.chunk_pregen.from", new Object[]{min.x, min.z}, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.to", new Object[]{max.x, max.z}, builder, ChatFormatting.YELLOW);
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        progress.setMax(getTaskSize());
        var deleter = new ChunkDeleter(this.type, this.getSaveFile(),world);
        var min=new ChunkPos(this.min);
        var max=new ChunkPos(this.max);
        // The deleter gets the stored center, which the corners do not change after construction.
        return deleter.init( ChunkShapeBuilder.genCircleArea(min.x, min.z, max.x, max.z, progress), new ChunkPos(this.center), progress);
    }
}
