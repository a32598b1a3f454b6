/*
 * Holds the state that the deletion tasks below share: a display name, a target dimension, a task
 * id and accumulated active time, all written to and read back from an NBT compound. Subclasses
 * supply the shape through getCenter, getMaxRadius, append and the synchronous createTask. The
 * base wraps that createTask in a CompletableFuture run on a caller-given executor, and builds the
 * description text around append. It also offers helpers that find the running server's save
 * folder and list the dimension's region files, for tasks that scan the disk instead of building a
 * shape.
 */
package velrifen.common.deleter.tasks;

import it.unimi.dsi.fastutil.objects.ObjectIterators;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.TextUtil;
import velrifen.base.mixins.common.server.MinecraftServerMixin;
import velrifen.common.deleter.ChunkDeleter;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.IProcess;
import velrifen.common.utils.misc.Area;

public abstract class BaseDeletionTask implements IDeletionTask{
    String name;
    ResourceKey<Level> type;
    /**
     * A new instance gets a random id; the NBT constructor replaces it only when "taskId" is
     * stored, so a compound without one yields a fresh id on each load.
     */
    UUID task = UUID.randomUUID();
    long activeTime = 0;

    /**
     * Name and dimension go through the other constructor first. A missing "active_time" reads as
     * 0, so time counting starts over.
     */
    public BaseDeletionTask(CompoundTag nbt){
        this(nbt.getString("name"), ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(nbt.getString("dim"))));
        if(nbt.hasUUID("taskId")){
            task = nbt.getUUID("taskId");
        }
        this.activeTime = nbt.getLong("active_time");
    }

    public BaseDeletionTask(String name, ResourceKey<Level> type){
        this.name = name;
        this.type = type;
    }


    public abstract void append(MutableComponent builder);

    public abstract ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress);

    @Override
    public boolean isValid() {
        // Validity depends only on the dimension key being set; name and shape are not checked.
        return type != null;
    }

    @Override
    public String getName(){
        return name;
    }

    @Override
    public UUID getTaskId() {
        return task;
    }

    @Override
    public Area getArea(){
        // Built from the subclass's center and radius; DeletionCircleArea overrides this to use
        // its corners instead.
        return new Area(getCenter(), getMaxRadius());
    }
    @Override
    public ResourceKey<Level> getDimension(){
        return this.type;
    }

    @Override
    public void addActiveTime(long amount) {
        this.activeTime += amount;
    }

    @Override
    public long getActiveTime() {
        return this.activeTime;
    }

    @Override
    public MutableComponent getTaskDescription() {
        // The text starts as the literal name and then gets the name and dimension entries and the
        // subclass's entries. removeLast runs after append, so it acts on the sibling list
        // including whatever the subclass added last; the result is wrapped in the "wrap"
        // translation.
        MutableComponent text = TextUtil.literal(name);
        ITask.insert("task.chunk_pregen.name", getName(), text, ChatFormatting.AQUA);
        ITask.insert("task.chunk_pregen.dimension", TextUtil.dimension(getDimension()), text, ChatFormatting.GREEN);
        this.append(text);
        ITask.removeLast(text.getSiblings());
        return TextUtil.translate("task.chunk_pregen.wrap", text);
    }

    @Override
    public CompoundTag write(){
        CompoundTag nbt = new CompoundTag();
        nbt.putString("name", name);
        nbt.putString("dim", type.location().toString());
        nbt.putUUID("taskId", task);
        nbt.putLong("active_time", this.activeTime);
        return nbt;
    }

    @Override
    public CompletableFuture<ChunkDeleter> createTask(ServerLevel world, Executor exe, IProcess.PrepareProgress progress) {
        // Only moves the synchronous createTask onto exe; an exception thrown there completes the
        // returned future exceptionally instead of propagating.
        return CompletableFuture.supplyAsync(()-> this.createTask(world, progress), exe);
    }

    protected Path getSaveFile(){
        // The parent of the world root path is the base that DimensionType.getStorageFolder
        // resolves against. This needs a running server, since getCurrentServer is read on every
        // call.
        return ServerLifecycleHooks.getCurrentServer().getWorldPath(LevelResource.ROOT).getParent();
    }

    protected LevelStorageSource.LevelStorageAccess getAccess(){
        // The server is cast to the mixin interface to reach its current storage access, which
        // DeletionExcess uses for the level id.
        return ((MinecraftServerMixin)ServerLifecycleHooks.getCurrentServer()).getCurrentSave();
    }
    protected boolean isRegionFile(Path path){
        return path.getFileName().toString().endsWith(".mca");
    }
    protected List<Path> getRegionFiles(){
        // Lists only the ".mca" entries of the dimension's "region" folder. An IOException, such
        // as a missing folder, yields an empty list rather than an error, so a dimension with no
        // saved regions scans nothing.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(DimensionType.getStorageFolder(getDimension(), getSaveFile()).resolve("region"), this::isRegionFile)) {
            return ObjectIterators.pour(stream.iterator());
        } catch (IOException e) {
            return ObjectLists.emptyList();
        }
    }
}
