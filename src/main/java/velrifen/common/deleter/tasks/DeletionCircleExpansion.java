/*
 * Deletes the ring of chunks between minRadius and maxRadius around a center chunk, saved under
 * type id 4. The center is a packed ChunkPos long, as in DeletionCircle. createTask sets the
 * progress maximum from getTaskSize, builds the ring with
 * ChunkShapeBuilder.getCircleExpansionShape and passes it with the center to a new ChunkDeleter.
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

public class DeletionCircleExpansion extends BaseDeletionTask{
    long center;
    int minRadius;
    int maxRadius;

    /**
     * The ring bounds are stored as "minRadius" and "maxRadius"; missing keys read as 0.
     */
    public DeletionCircleExpansion(CompoundTag nbt){
        super(nbt);
        this.center = nbt.getLong("center");
        this.minRadius = nbt.getInt("minRadius");
        this.maxRadius = nbt.getInt("maxRadius");
    }

    public DeletionCircleExpansion(String name, ResourceKey<Level> type, ChunkPos center, int minRadius, int maxRadius) {
        super(name, type);
        this.center = center.toLong();
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
    }

    @Override
    public CompoundTag write(){
        CompoundTag nbt = super.write();
        nbt.putLong("center", this.center);
        nbt.putInt("minRadius", this.minRadius);
        nbt.putInt("maxRadius", this.maxRadius);
        return nbt;
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.circle_expansion");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(this.center);
    }

    /**
     * Only the outer radius is reported, so the base getArea covers the whole disc, including the
     * inner part that is kept.
     */
    @Override
    public int getMaxRadius() {
        return maxRadius;
    }

    @Override
    public void append(MutableComponent builder){
        var pos = new ChunkPos(this.center);
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.circle_expansion"), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", pos.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", pos.z, builder, ChatFormatting.YELLOW);
        // Both bounds are listed, so the description shows the inner radius that is spared as well
        // as the outer one.
        ITask.insert("task.chunk_pregen.min_radius", minRadius, builder, ChatFormatting.BLUE);
        ITask.insert("task.chunk_pregen.max_radius", maxRadius, builder, ChatFormatting.BLUE);
    }

    @Override
    public long getTaskSize() {
        // Each circumference estimate is truncated before subtracting: minRadius 5 and maxRadius
        // 10 give 62 - 31 = 31.
        return (long)(maxRadius*2L*Math.PI)-(long)(minRadius*2L*Math.PI);
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        // The maximum is set before the shape is built, because the builder receives the same
        // progress object.
        progress.setMax(getTaskSize());
        var deleter = new ChunkDeleter(this.type, this.getSaveFile(),world);
        ChunkPos center = new ChunkPos(this.center);
        // Both radii go to the builder, which decides which chunks lie inside the ring.
        return deleter.init( ChunkShapeBuilder.getCircleExpansionShape(center.x, center.z, minRadius, maxRadius, progress), center, progress);
    }
}
