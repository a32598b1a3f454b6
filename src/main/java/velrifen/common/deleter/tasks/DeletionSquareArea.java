/*
 * Describes a chunk-deletion job over a rectangle given by two corner chunks, saved as packed
 * longs together with a midpoint center. The constructor derives the center once, and the NBT
 * constructor restores it instead of recomputing it. getTaskSize and getMaxRadius are computed
 * from the corner spans. createTask hands the rectangle from ChunkShapeBuilder.genSquareArea to a
 * new ChunkDeleter, with the stored center as the reference point.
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

public class DeletionSquareArea extends BaseDeletionTask{

    long min;
    long max;
    long center;

    public DeletionSquareArea(String name, ResourceKey<Level> type, ChunkPos min, ChunkPos max) {
        super(name, type);
        this.min = min.toLong();
        this.max = max.toLong();
        // Midpoint with integer division, which truncates, e.g. min x -10 and max x 5 give -10 +
        // 15/2 = -3.
        this.center = ChunkPos.asLong(min.x+((max.x - min.x)/2), min.z + ((max.z - min.z)/2));
    }

    public DeletionSquareArea(CompoundTag nbt)
    {
        super(nbt);
        min = nbt.getLong("min");
        max = nbt.getLong("max");
        // The center comes from the tag, so it must have been written by write() alongside the
        // corners.
        center = nbt.getLong("center");
    }

    @Override
    public CompoundTag write() {
        CompoundTag tag = super.write();
        tag.putLong("min", min);
        tag.putLong("max", max);
        tag.putLong("center", center);
        return tag;
    }

    @Override
    public byte getId() {
        // Must match key 7 in IDeletionTask.TASK_REGISTRY.
        return 7;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.square_area");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(center);
    }

    @Override
    public int getMaxRadius() {
        // Half of the larger span, e.g. x span 10 and z span 6 give max(5, 3) = 5.
        return Math.max((ChunkPos.getX(max) - ChunkPos.getX(min)) / 2, (ChunkPos.getZ(max) - ChunkPos.getZ(min)) / 2);
    }

    @Override
    public Area getArea() {
        // Bounds rebuilt from both stored corners.
        return new Area(new ChunkPos(min), new ChunkPos(max));
    }

    /**
     * Product of the x and z spans, e.g. spans of 10 and 6 give 60; uses longs so large
     * areas do not overflow int.
     */
    @Override
    public long getTaskSize() {
        long x = (ChunkPos.getX(max) - ChunkPos.getX(min));
        long z = (ChunkPos.getZ(max) - ChunkPos.getZ(min));

        return x*z;
    }

    @Override
    public void append(MutableComponent builder) {

        ChunkPos min = new ChunkPos(this.min);
        ChunkPos max = new ChunkPos(this.max);

        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.square_area"), builder, ChatFormatting.DARK_PURPLE);
        // Each corner is shown as an x, z pair with one color.
        ITask.insert("task.chunk_pregen.from", new Object[]{min.x, min.z}, builder, new ChatFormatting[]{ChatFormatting.YELLOW});
        ITask.insert("task.chunk_pregen.to", new Object[]{max.x, max.z}, builder, new ChatFormatting[]{ChatFormatting.YELLOW});
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        progress.setMax(getTaskSize());
        ChunkDeleter deleter = new ChunkDeleter(type, getSaveFile(), world);
        ChunkPos min = new ChunkPos(this.min);
        ChunkPos max = new ChunkPos(this.max);
        // The deleter receives the stored center, not a value recomputed from the corners.
        return deleter.init(ChunkShapeBuilder.genSquareArea(min.x, min.z, max.x, max.z, progress), new ChunkPos(center), progress);
    }
}
