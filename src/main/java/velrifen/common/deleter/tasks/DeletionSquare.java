/*
 * Describes a square chunk-deletion job: a center chunk and a radius, saved to and restored from
 * NBT. createTask sets the progress maximum from getTaskSize, asks ChunkShapeBuilder for the
 * square of positions around the center, and passes them to a new ChunkDeleter bound to the task's
 * dimension and save file.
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

public class DeletionSquare extends BaseDeletionTask{
    /**
     * Center packed with ChunkPos.toLong; each use unpacks it again with new ChunkPos(long).
     */
    long center;
    int radius;

    public DeletionSquare(CompoundTag nbt)
    {
        super(nbt);
        // Keys must match those in write(); an absent key reads back as 0.
        center = nbt.getLong("center");
        radius = nbt.getInt("radius");
    }

    public DeletionSquare(String name, ResourceKey<Level> type, ChunkPos center, int radius) {
        super(name, type);
        this.center = center.toLong();
        this.radius = radius;
    }

    @Override
    public CompoundTag write() {
        CompoundTag nbt = super.write();
        nbt.putLong("center", center);
        nbt.putInt("radius", radius);
        return nbt;
    }

    @Override
    public byte getId() {
        // Must equal the key this class has in IDeletionTask.TASK_REGISTRY, or a saved task
        // reloads as the wrong type.
        return 1;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.square");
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
    public void append(MutableComponent builder) {
        ChunkPos center = new ChunkPos(this.center);
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.square"), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", center.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", center.z, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.radius", radius, builder, ChatFormatting.BLUE);
    }

    @Override
    public long getTaskSize() {
        // Multiplying by 2L widens to long before squaring, e.g. radius 100 gives diameter 200 and
        // size 40,000, and large radii cannot overflow int.
        long diameter = radius *2L;

        return diameter*diameter;
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        // The maximum is set before the shape is built because the shape builder reports into the
        // same progress object.
        progress.setMax(getTaskSize());
        ChunkDeleter deleter = new ChunkDeleter(type, getSaveFile(), world);
        ChunkPos center = new ChunkPos(this.center);
        return deleter.init(ChunkShapeBuilder.getSquareShape(center.x, center.z, radius, progress), center, progress);
    }
}
