/*
 * Describes a deletion job shaped as a square ring around a center chunk: chunks beyond minRadius
 * up to maxRadius. The ring is persisted in NBT under center, minRadius and maxRadius. It is sized
 * as the outer square's area minus the inner square's area. createTask sets the progress maximum
 * to that size, then passes the ring from ChunkShapeBuilder.getSquareExspansionShape to a new
 * ChunkDeleter.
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

public class DeletionSquareExpansion extends BaseDeletionTask {
    /**
     * Center stored as a packed ChunkPos long.
     */
    long center;
    /**
     * Inner radius, whose square is left out of the ring.
     */
    int minRadius;
    int maxRadius;

    public DeletionSquareExpansion(CompoundTag nbt)
    {
        super(nbt);
        center = nbt.getLong("center");
        minRadius = nbt.getInt("minRadius");
        // Keys match write(); absent keys read as 0.
        maxRadius = nbt.getInt("maxRadius");
    }

    public DeletionSquareExpansion(String name, ResourceKey<Level> type, ChunkPos center, int minRadius, int maxRadius) {
        super(name, type);
        this.center = center.toLong();
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
    }

    @Override
    public CompoundTag write() {
        CompoundTag nbt = super.write();
        nbt.putLong("center", center);
        nbt.putInt("minRadius", minRadius);
        nbt.putInt("maxRadius", maxRadius);
        return nbt;
    }

    @Override
    public byte getId() {
        // Must match key 3 in IDeletionTask.TASK_REGISTRY.
        return 3;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.square_expansion");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(center);
    }

    @Override
    public int getMaxRadius() {
        // The outer radius is the extent of the job.
        return maxRadius;
    }

    @Override
    public void append(MutableComponent builder) {
        ChunkPos center = new ChunkPos(this.center);
        // Display order: shape, center x, center z, then both radii.
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.square_expansion"), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", center.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", center.z, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.min_radius", minRadius, builder, ChatFormatting.BLUE);
        ITask.insert("task.chunk_pregen.max_radius", maxRadius, builder, ChatFormatting.BLUE);
    }

    @Override
    public long getTaskSize() {
        long minDiameter = minRadius *2L;
        long maxDiameter = maxRadius *2L;

        // Outer square area minus inner square area with long arithmetic, e.g. minRadius 10 and
        // maxRadius 20 give 40*40 - 20*20 = 1,200.
        return (maxDiameter*maxDiameter) - (minDiameter*minDiameter);
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        // Set before building the shape, which reports into the same progress.
        progress.setMax(getTaskSize());
        ChunkDeleter deleter = new ChunkDeleter(type, getSaveFile(), world);
        ChunkPos center = new ChunkPos(this.center);
        return deleter.init(ChunkShapeBuilder.getSquareExspansionShape(center.x, center.z, minRadius, maxRadius, progress), center, progress);
    }
}
