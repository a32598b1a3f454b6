/*
 * Stores two corner chunks as packed longs, saves them next to the base NBT fields, and derives
 * the centre, radius, area and sizes from their differences. ChunkShapeBuilder builds the circle
 * itself from the four corner coordinates.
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
import velrifen.common.utils.misc.Area;

/**
 * Generates the circle between two corner chunks (the far corner itself is outside); registered under id 6.
 */
public class CircleAreaTask extends BaseGenTask {
    /**
     * Packed ChunkPos of the first corner, unpacked with ChunkPos.getX and getZ wherever it is
     * used.
     */
    long min;
    long max;

    public CircleAreaTask(String name, ResourceKey<Level> type, int genType, ChunkPos min, ChunkPos max) {
        super(name, type, genType);
        this.min = min.toLong();
        this.max = max.toLong();
    }

    public CircleAreaTask(CompoundTag nbt) {
        super(nbt);
        this.min = nbt.getLong("min");
        // These keys must match the ones write uses, or a saved task reloads with different
        // corners.
        this.max = nbt.getLong("max");
    }

    @Override
    public CompoundTag write() {
        CompoundTag nbt = super.write();
        nbt.putLong("min", this.min);
        nbt.putLong("max", this.max);
        return nbt;
    }

    @Override
    public byte getId() {
        // Must equal this class's key in ITask.TASK_REGISTRY for saved tasks to rebuild as this
        // shape.
        return 6;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.circle_area");
    }

    @Override
    public ChunkPos getCenter() {
        // Midpoint from truncated half-widths: corners (0, 0) and (10, 7) give centre (5, 3).
        return new ChunkPos(ChunkPos.getX(this.min) + (ChunkPos.getX(this.max) - ChunkPos.getX(this.min)) / 2, ChunkPos.getZ(this.min) + (ChunkPos.getZ(this.max) - ChunkPos.getZ(this.min)) / 2);
    }

    @Override
    public int getMaxRadius() {
        // Half the longer side, so the same corners give max(5, 3) = 5.
        return Math.max((ChunkPos.getX(this.max) - ChunkPos.getX(this.min)) / 2, (ChunkPos.getZ(this.max) - ChunkPos.getZ(this.min)) / 2);
    }

    @Override
    public Area getArea() {
        // Built from the two corners directly, instead of the base class's centre-and-radius area.
        return new Area(new ChunkPos(this.min), new ChunkPos(this.max));
    }

    @Override
    public long getTaskSize() {
        // Passes the width and height of the box, not radii.
        return ChunkShapeBuilder.getEllipseSize(ChunkPos.getX(this.max) - ChunkPos.getX(this.min), ChunkPos.getZ(this.max) - ChunkPos.getZ(this.min));
    }

    @Override
    protected long getScanSize() {
        // Every cell of the bounding box is scanned. The cast on the first operand makes the
        // product long, so 10 by 7 gives 70 without int overflow on very large areas.
        return (long) (ChunkPos.getX(this.max) - ChunkPos.getX(this.min)) * (ChunkPos.getZ(this.max) - ChunkPos.getZ(this.min));
    }

    @Override
    protected Long2ObjectMap<BitSet> createShape(IProcess.PrepareProgress progress) {
        return ChunkShapeBuilder.genCircleArea(ChunkPos.getX(this.min), ChunkPos.getZ(this.min), ChunkPos.getX(this.max), ChunkPos.getZ(this.max), progress);
    }

    @Override
    public void append(MutableComponent builder) {
        ChunkPos min = new ChunkPos(this.min);
        ChunkPos max = new ChunkPos(this.max);
        ITask.insert("task.chunk_pregen.task_type", this.getShapeName(), builder, ChatFormatting.DARK_PURPLE);
        // An Object[] makes insert pass x and z as two separate translation arguments.
        ITask.insert("task.chunk_pregen.from", new Object[]{min.x, min.z}, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.to", new Object[]{max.x, max.z}, builder, ChatFormatting.YELLOW);
    }
}
