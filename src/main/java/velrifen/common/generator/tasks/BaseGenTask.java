package velrifen.common.generator.tasks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.time.Duration;
import java.util.BitSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.base.api.TextUtil;
import velrifen.common.base.ProcessListener;
import velrifen.common.generator.ChunkProcess;
import velrifen.common.generator.GenerationType;
import velrifen.common.manager.IProcess;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.Area;

/**
 * Base for generation tasks: name, dimension, generation type, owner, task id and active time,
 * written to and read from NBT. Subclasses give the shape.
 */
public abstract class BaseGenTask implements ITask {
    String name;
    ResourceKey<Level> type;
    byte genType;
    UUID owner;
    UUID task = UUID.randomUUID();
    long activeTime = 0;

    public BaseGenTask(String name, ResourceKey<Level> type, int genType) {
        this.name = name;
        this.type = type;
        this.genType = (byte) genType;
    }

    public BaseGenTask(CompoundTag nbt) {
        this(nbt.getString("name"), ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(nbt.getString("dim"))), nbt.getByte("gen_type"));
        if (nbt.hasUUID("taskId")) this.task = nbt.getUUID("taskId");
        if (nbt.hasUUID("owner")) this.owner = nbt.getUUID("owner");
        this.activeTime = nbt.getLong("active_time");
    }

    /**
     * The chunks of the shape, keyed by region; the progress grows by one per scanned cell.
     */
    protected abstract Long2ObjectMap<BitSet> createShape(IProcess.PrepareProgress progress);

    /**
     * How many cells the shape builder scans, the preparation maximum.
     */
    protected abstract long getScanSize();

    public abstract void append(MutableComponent builder);

    /**
     * Whether the process posts the per-chunk and per-region events for maps and plugins.
     */
    protected boolean throwsEvents() {
        return true;
    }

    @Override
    public CompletableFuture<ChunkProcess> createTask(ServerLevel level, Executor executor, IProcess.PrepareProgress progress) {
        // The process is made on the server thread, which owns the POI storage it copies; the shape is built on executor.
        return CompletableFuture.supplyAsync(() -> new ChunkProcess(level, GenerationType.values()[this.genType]), level.getServer()).thenApplyAsync(process -> {
            progress.setMax(this.getScanSize());
            Long2ObjectMap<BitSet> shape = this.createShape(progress);
            process.init(shape, this.getCenter(), this.name, this.task, this.throwsEvents(), progress);
            return process;
        }, executor);
    }

    @Override
    public boolean isValid() {
        return this.type != null && this.genType >= 0 && this.genType < GenerationType.values().length;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public UUID getTaskId() {
        return this.task;
    }

    @Override
    public ResourceKey<Level> getDimension() {
        return this.type;
    }

    @Override
    public Area getArea() {
        return new Area(this.getCenter(), this.getMaxRadius());
    }

    @Override
    public byte getGenType() {
        return this.genType;
    }

    @Override
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    @Override
    public void addActiveTime(long amount) {
        this.activeTime += amount;
    }

    @Override
    public long getActiveTime() {
        return this.activeTime;
    }

    /**
     * Tells the player who started the task that it is done, unless they follow the progress anyway.
     */
    @Override
    public void onCompletion(Duration terrain, Duration total, long chunks) {
        if (this.owner == null || ServerManager.INSTANCE.isListening(this.owner)) return;
        ProcessListener.create(this.owner).sendMessage(TextUtil.translate("process.chunk_pregen.finish", DurationFormatUtils.formatDuration(total.toMillis(), "HH:mm:ss"), chunks));
    }

    @Override
    public MutableComponent getTaskDescription() {
        MutableComponent text = TextUtil.literal(this.name);
        ITask.insert("task.chunk_pregen.name", this.getName(), text, ChatFormatting.AQUA);
        ITask.insert("task.chunk_pregen.dimension", TextUtil.dimension(this.getDimension()), text, ChatFormatting.GREEN);
        ITask.insert("process.chunk_pregen.task_type", GenerationType.values()[this.genType].createText(), text, ChatFormatting.DARK_AQUA);
        this.append(text);
        ITask.removeLast(text.getSiblings());
        return TextUtil.translate("task.chunk_pregen.wrap", text);
    }

    @Override
    public CompoundTag write() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("name", this.name);
        nbt.putString("dim", this.type.location().toString());
        nbt.putByte("gen_type", this.genType);
        nbt.putUUID("taskId", this.task);
        if (this.owner != null) nbt.putUUID("owner", this.owner);
        nbt.putLong("active_time", this.activeTime);
        return nbt;
    }
}
