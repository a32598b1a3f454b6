/*
 * Describes a square ring of chunks around a centre. The task keeps the centre, packed into a
 * long, and two radii; it saves and restores them through NBT next to the base task fields. When
 * the shape is built, ChunkShapeBuilder turns them into per-region bitsets of chunks to generate.
 * The size counts only the ring, while the scan size counts the whole outer square.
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
 * Generates the square ring between two radii around a centre chunk; registered under id 3.
 */
public class SquareExpansionTask extends BaseGenTask {
    /**
     * Packed with ChunkPos.toLong; getCenter unpacks a fresh ChunkPos on every call.
     */
    long center;
    int minRadius;
    int maxRadius;

    public SquareExpansionTask(String name, ResourceKey<Level> type, int genType, ChunkPos center, int minRadius, int maxRadius) {
        super(name, type, genType);
        this.center = center.toLong();
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
    }

    /**
     * Reads back exactly the keys that write() stores, so the two methods must change together; an
     * absent key reads as 0.
     */
    public SquareExpansionTask(CompoundTag nbt) {
        super(nbt);
        this.center = nbt.getLong("center");
        this.minRadius = nbt.getInt("minRadius");
        this.maxRadius = nbt.getInt("maxRadius");
    }

    @Override
    public CompoundTag write() {
        // The base fields are written first, and these three keys are added beside them.
        CompoundTag nbt = super.write();
        nbt.putLong("center", this.center);
        nbt.putInt("minRadius", this.minRadius);
        nbt.putInt("maxRadius", this.maxRadius);
        return nbt;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.square_expansion");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(this.center);
    }

    @Override
    public int getMaxRadius() {
        return this.maxRadius;
    }

    @Override
    public long getTaskSize() {
        // Multiplying by 2L widens to long before squaring, so large radii cannot overflow int.
        // For example, maxRadius 10 and minRadius 4 give 20*20 - 8*8 = 400 - 64 = 336.
        long max = this.maxRadius * 2L;
        long min = this.minRadius * 2L;
        return max * max - min * min;
    }

    @Override
    protected long getScanSize() {
        // Counts the whole outer square with the inner hole included: maxRadius 10 gives 400,
        // against 336 for getTaskSize.
        long diameter = this.maxRadius * 2L;
        return diameter * diameter;
    }

    @Override
    protected Long2ObjectMap<BitSet> createShape(IProcess.PrepareProgress progress) {
        ChunkPos center = this.getCenter();
        // The method name is spelled as the builder declares it; both radii are passed so the
        // inner square can be left out.
        return ChunkShapeBuilder.getSquareExspansionShape(center.x, center.z, this.minRadius, this.maxRadius, progress);
    }

    @Override
    public void append(MutableComponent builder) {
        ChunkPos center = this.getCenter();
        // Adds the type, the centre coordinates and both radii to the chat summary, in this order
        // and with these colours.
        ITask.insert("task.chunk_pregen.task_type", this.getShapeName(), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", center.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", center.z, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.min_radius", this.minRadius, builder, ChatFormatting.BLUE);
        ITask.insert("task.chunk_pregen.max_radius", this.maxRadius, builder, ChatFormatting.BLUE);
    }
}
