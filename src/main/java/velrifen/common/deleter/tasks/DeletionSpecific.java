/*
 * Deletes an explicit list of chunk positions held as packed longs, saved under type id 9. There
 * is no geometric shape, so the center is always chunk (0,0) and the radius 0, and the task size
 * is the number of list entries. createTask hands the list to ChunkShapeBuilder.genSpecific and
 * passes the result, with center (0,0), to a new ChunkDeleter.
 */
package velrifen.common.deleter.tasks;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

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

public class DeletionSpecific extends BaseDeletionTask {

    /**
     * The NBT constructor fills this default list. The other constructor replaces it with the
     * caller's list object itself, so the caller's later changes to that list show up here.
     */
    LongList positions = new LongArrayList();

    public DeletionSpecific(CompoundTag nbt){
        super(nbt);
        // A missing "positions" key reads as an empty array, leaving an empty task of size 0.
        this.positions.addAll(LongArrayList.wrap(nbt.getLongArray("positions")));
    }

    public DeletionSpecific(String name, ResourceKey<Level> type, LongList positions) {
        super(name, type);
        this.positions = positions;
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(0,0);
    }

    @Override
    public int getMaxRadius() {
        return 0;
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.specifc");
    }

    @Override
    public long getTaskSize() {
        // Counts list entries, so a position listed twice counts twice.
        return positions.size();
    }

    @Override
    public CompoundTag write() {
        var nbt = super.write();
        // Written as a plain long array, the same form the NBT constructor reads back.
        nbt.putLongArray("positions", positions.toLongArray());
        return nbt;
    }

    @Override
    public void append(MutableComponent builder) {
        ITask.insert("task.chunk_pregen.amount", positions.size(), builder, ChatFormatting.YELLOW);
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        // The maximum is set before genSpecific runs, because it receives the same progress
        // object.
        progress.setMax(getTaskSize());
        var deleter = new ChunkDeleter(this.type, this.getSaveFile(),world);
        // The deleter gets (0,0) as its center, matching getCenter.
        return deleter.init( ChunkShapeBuilder.genSpecific(this.positions,progress), new ChunkPos(0,0), progress);
    }
}
