/*
 * Keeps a centre chunk and one radius, and saves them next to the base NBT fields. The task size
 * comes from ChunkShapeBuilder's circle count, while the scan covers the circle's full bounding
 * square.
 */
package velrifen.common.generator.tasks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.BitSet;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.common.generator.ChunkShapeBuilder;
import velrifen.common.manager.IProcess;

/**
 * Generates the disc of chunks within the radius of a centre chunk; registered under id 2.
 */
public class CircleTask extends BaseGenTask {
    /**
     * Packed ChunkPos, unpacked again on every getCenter call.
     */
    long center;
    int radius;

    public CircleTask(String name, ResourceKey<Level> type, int genType, ChunkPos center, int radius) {
        super(name, type, genType);
        this.center = center.toLong();
        this.radius = radius;
    }

    public CircleTask(CompoundTag nbt) {
        super(nbt);
        this.center = nbt.getLong("center");
        // These keys match write; a missing key reads as 0.
        this.radius = nbt.getInt("radius");
    }

    @Override
    public CompoundTag write() {
        CompoundTag nbt = super.write();
        nbt.putLong("center", this.center);
        nbt.putInt("radius", this.radius);
        return nbt;
    }

    @Override
    public byte getId() {
        // Must equal this class's key in ITask.TASK_REGISTRY for saved tasks to rebuild as this
        // shape.
        return 2;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.circle");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(this.center);
    }

    @Override
    public int getMaxRadius() {
        return this.radius;
    }

    @Override
    public long getTaskSize() {
        // This is the count of chunks to generate, which is smaller than the bounding square
        // scanned below.
        return ChunkShapeBuilder.getCircleSize(this.radius);
    }

    @Override
    protected long getScanSize() {
        // Radius 64 gives 128 * 128 = 16,384 scanned cells, and the 2L widens to long before
        // squaring.
        long diameter = this.radius * 2L;
        return diameter * diameter;
    }

    @Override
    protected Long2ObjectMap<BitSet> createShape(IProcess.PrepareProgress progress) {
        ChunkPos center = this.getCenter();
        // The unpacked centre is handed over as separate x and z together with the radius.
        return ChunkShapeBuilder.getCircleShape(center.x, center.z, this.radius, progress);
    }

    @Override
    public void append(MutableComponent builder) {
        ChunkPos center = this.getCenter();
        ITask.insert("task.chunk_pregen.task_type", this.getShapeName(), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", center.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", center.z, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.radius", this.radius, builder, ChatFormatting.BLUE);
    }
}
