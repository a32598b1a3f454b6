/*
 * Coordinates chunk generation and chunk deletion work on the server, holding at most one running
 * process per dimension in a map that both task queues are built on. Command methods start, pause,
 * resume, stop, remove and continue tasks and report through a text consumer, while server tick
 * events drive each process's tick hooks, a free-memory guard, the status-line ETA and the mini
 * tasks. When a dimension's process finishes, the next queued tasks are pulled, deletion before
 * generation. The autoRestart config flag follows whether any process is running, so that
 * onServerStarted can resume work after a restart. init must run first, because it registers the
 * event handlers and fills both queues.
 */
package velrifen.common.manager;

import carbonconfiglib.config.ConfigEntry;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.ChunkVelrifen;
import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.base.mixins.common.server.MinecraftServerMixin;
import velrifen.base.mixins.common.storage.ChunkLoaderMixin;
import velrifen.base.mixins.common.storage.IOWorkerMixin;
import velrifen.base.mixins.common.storage.RegionFileCacheMixin;
import velrifen.common.base.IBaseTask;
import velrifen.common.base.IMiniTask;
import velrifen.common.base.ListenerStorage;
import velrifen.common.base.PregenTaskEvent;
import velrifen.common.base.ProcessListener;
import velrifen.common.base.TaskStorage;
import velrifen.common.deleter.ChunkDeleter;
import velrifen.common.deleter.DeletionProcessor;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.ChunkProcess;
import velrifen.common.generator.ChunkProcessor;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.CommandPacket;
import velrifen.common.networking.packets.TaskPacket;
import velrifen.common.utils.collections.SynchronizedLong2ObjectLinkedOpenHashMap;
import velrifen.common.utils.config.internal.SpeedEntry;
import velrifen.common.utils.misc.AverageCounter;

public class ServerManager {

    public static final ServerManager INSTANCE = new ServerManager();

    /**
     * Keyed by dimension, so a dimension holds at most one process. isRunning means this map is
     * non-empty. This field must stay declared above the two queues: field initializers run in
     * textual order, and moving it below them would pass null to their constructors.
     */
    public Object2ObjectMap<ResourceKey<Level>, IProcess<?, ?>> processor = new Object2ObjectLinkedOpenHashMap<>();
    public TaskQueue<ChunkProcess, ITask, ChunkProcessor> generation = new TaskQueue<>(true, ChunkProcessor.class, this.processor, TaskStorage::getGenStorage);
    public TaskQueue<ChunkDeleter, IDeletionTask, DeletionProcessor> deletion = new TaskQueue<>(false, DeletionProcessor.class, this.processor, TaskStorage::getDeletionStorage);

    /**
     * Mini tasks keyed by their task id. An entry is dropped in onTick once its update returns
     * false, or at once through interruptMiniTask.
     */
    Map<UUID, IMiniTask> miniTasks = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * Recipients of listen(). Lookups and removals build a fresh ProcessListener from the id, so
     * membership rests on ProcessListener equality rather than on the stored instance.
     */
    Set<ProcessListener> listeners = new ObjectLinkedOpenHashSet<>();
    /**
     * Collects free-memory samples in megabytes, one per post-tick while processes run unpaused,
     * and feeds the memory protector.
     */
    AverageCounter memoryAverage = new AverageCounter(600);
    /**
     * Number of processors put into each queue, computed once in init.
     */
    int size;
    /**
     * Records that the ETA status was set on an earlier tick, so the plain MOTD is restored only
     * once after work ends.
     */
    boolean wasActive = false;

    /**
     * Derives the processor count from the threading rule and core count: rule 0 gives 1,
     * otherwise cores divided by max(1, 10 - 2*rule), never below 1. With 8 cores, rule 2 gives
     * 8/6 = 1, rule 4 gives 8/2 = 4, and rule 5 or higher gives all 8.
     */
    public void init() {
        NeoForge.EVENT_BUS.register(this);
        int index = PregenConfig.INSTANCE.threadingRule.get();
        int cores = Runtime.getRuntime().availableProcessors();
        this.size = index == 0 ? 1 : Math.max(1, cores / Math.max(1, 10 - (index * 2)));

        this.generation.populate(this.size, ChunkProcessor::new);
        this.deletion.populate(this.size, DeletionProcessor::new);
    }

    public int getProcessors() {
        return this.size;
    }

    private MinecraftServer getServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /**
     * Needs a running server with the overworld loaded, since it calls through the current server
     * without a null check.
     */
    public long getSeed() {
        return this.getServer().getLevel(Level.OVERWORLD).getSeed();
    }

    /**
     * Returns the live speed when a generation processor holds the dimension. Otherwise, including
     * when a deletion process holds it, it falls back to the configured speed for that dimension,
     * or 1 when none is configured.
     */
    public float getChunksPerTick(ResourceKey<Level> dimension) {
        IProcess<?, ?> process = this.processor.get(dimension);

        if(process instanceof ChunkProcessor) {
            ChunkProcessor processor = (ChunkProcessor) process;
            return processor.getActiveSpeed();
        }

        SpeedEntry entry = PregenConfig.INSTANCE.mappedSpeedConfig.get(dimension);
        return entry == null ? 1 : entry.getSpeed();
    }

    /**
     * Collects task id to running-state pairs from the active processes, skipping processes
     * without an id. If two processes share an id, the later one in map order wins. The map is
     * then handed to the creator together with both queues' task lists.
     */
    public <T> T getTasks(TaskPacket.TaskFunction<T> creator) {
        Object2BooleanMap<UUID> map = new Object2BooleanLinkedOpenHashMap<>();
        for(IProcess<?, ?> value : this.processor.values()) {
            UUID id = value.getTaskId();
            if(id == null) continue;
            map.put(id, value.isRunning());
        }

        return creator.apply(this.generation.getTasks(), this.deletion.getTasks(), map);
    }

    /**
     * Reusing an id replaces the earlier mini task without interrupting it.
     */
    public void startMiniTask(UUID taskId, IMiniTask task) {
        this.miniTasks.put(taskId, task);
    }

    /**
     * An unknown id is ignored. A known task is removed before being interrupted, so the next tick
     * no longer updates it.
     */
    public void interruptMiniTask(UUID taskId) {
        IMiniTask task = this.miniTasks.remove(taskId);
        if(task != null) task.interrupt();
    }

    public boolean hasRetroBlockingTask() {
        for(IProcess<?, ?> process : this.processor.values()) {
            if(process.isBlockingRetrogen()) return true;
        }
        return false;
    }

    /**
     * Always returns 0. It is refused while a benchmark runs, and on a dedicated server with at
     * most one core it only warns. Listeners are updated only when a queue accepts the task. A
     * task of any other type is ignored, but the autoRestart flag is still synchronized.
     */
    public int startTask(IBaseTask<?> task, UUID id, Consumer<Component> listener) {
        if(BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            listener.accept(TextUtil.translate("command.chunk_pregen.benchmark.active_queue"));
            return 0;
        }

        if(ServerLifecycleHooks.getCurrentServer() instanceof DedicatedServer) {
            int cores = Runtime.getRuntime().availableProcessors();

            if(cores <= 1 && PregenConfig.INSTANCE.showDockerWarning.get()) {
                listener.accept(TextUtil.translate("command.chunk_pregen.misc.docker").plainCopy().withStyle(ChatFormatting.DARK_RED));
            }
        }

        if(task instanceof ITask) {
            ITask gen = (ITask) task;
            // Tasks started under the preview listener's id keep whatever owner they already
            // carry.
            if(!ProcessListener.PREVIEW.getOwner().equals(id)) gen.setOwner(id);
            if(this.generation.startTask(gen, listener, this.getServer())) {
                this.updateListeners(id, true);
            }
        }
        else if(task instanceof IDeletionTask) {
            if(this.deletion.startTask((IDeletionTask) task, listener, this.getServer())) {
                this.updateListeners(id, true);
            }
        }

        this.updateAutoRestart();

        return 0;
    }

    /**
     * A null name matches every process, and names compare ignoring case. Only running processes
     * are paused, each one reported separately.
     */
    public int pauseTask(String taskName, Consumer<Component> listener) {
        if(BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            listener.accept(Component.literal("Benchmark Running. Pause is disabled"));
            return 0;
        }

        boolean found = false;
        for(IProcess<?, ?> entry : this.processor.values()) {
            if(taskName != null && !taskName.equalsIgnoreCase(entry.getTaskName())) continue;
            if(!entry.isRunning()) continue;
            entry.pauseTask();
            found = true;

            listener.accept(Component.literal("Pausing [" + entry.getTaskName() + "] Task"));
        }

        if(!found) {
            listener.accept(Component.literal("No Tasks Paused"));
        }
        return 0;
    }

    /**
     * Mirrors pauseTask, acting only on processes that are not running.
     */
    public int resumeTask(String taskName, Consumer<Component> listener) {
        if(BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            listener.accept(Component.literal("Benchmark Running. Resume is disabled"));
            return 0;
        }

        boolean found = false;
        for(IProcess<?, ?> entry : this.processor.values()) {
            if(taskName != null && !taskName.equalsIgnoreCase(entry.getTaskName())) continue;
            if(entry.isRunning()) continue;
            entry.resumeTask();
            found = true;

            listener.accept(Component.literal("Resuming [" + entry.getTaskName() + "] Task"));
        }

        if(!found) {
            listener.accept(Component.literal("No Tasks Resuming"));
        }
        return 0;
    }

    /**
     * Stops every process matching the name, whatever its state. Only processes that are not
     * multithreaded leave the map here; multithreaded ones stay in it. With interrupt true (server
     * stop, memory protector) autoRestart is left unchanged, so the work resumes on the next
     * start. A running benchmark is interrupted in every case.
     */
    public int stopTask(String taskName, Consumer<Component> listener, boolean interrupt) {
        boolean found = false;
        Iterator<IProcess<?, ?>> iter = this.processor.values().iterator();
        while(iter.hasNext()) {
            IProcess<?, ?> entry = iter.next();
            if(taskName != null && !taskName.equalsIgnoreCase(entry.getTaskName())) continue;

            listener.accept(Component.literal("Stopping [" + entry.getTaskName() + "] Task"));
            entry.stopTask();
            found = true;

            if(!entry.isMultithreaded()) {
                // A process may come from either queue, so both are told to consume it before the
                // iterator removes it from the map.
                this.generation.consume(entry);
                this.deletion.consume(entry);
                iter.remove();
            }
        }

        if(!found) {
            listener.accept(Component.literal("No Tasks Paused"));
        }
        else {
            // Clears every listener once anything was stopped, then posts the stopped-all event.
            this.listeners.clear();
            NeoForge.EVENT_BUS.post(new PregenTaskEvent.StoppedAll());
        }

        if(!this.isRunning() && !interrupt) {
            PregenConfig.INSTANCE.autoRestart.set(false);
            PregenConfig.INSTANCE.save();
        }

        if(BenchmarkManager.INSTANCE.isBenchmarkRunning()) {
            BenchmarkManager.INSTANCE.interruptBenchmark();
        }

        return 0;
    }

    /**
     * Stops matching processes first, without interrupt, so autoRestart can be cleared. It then
     * deletes matching queued tasks from both queues and reports their combined count.
     */
    public int removeTask(String taskName, Consumer<Component> listener) {
        this.stopTask(taskName, listener, false);
        int total = this.generation.removeTasks(taskName) + this.deletion.removeTasks(taskName);

        listener.accept(Component.literal(total > 0 ? "Deleted [" + total + "] Tasks" : "No Tasks Deleted"));

        return 0;
    }

    /**
     * The deletion queue is tried first. The generation queue is asked only when no deletion task
     * with that name was continued.
     */
    public int continueTask(String name, UUID id, Consumer<Component> listener) {
        if(this.deletion.continueTask(name, listener, this.getServer())) {
            this.updateListeners(id, true);
            this.updateAutoRestart();
        }
        else if(this.generation.continueTask(name, listener, this.getServer())) {
            this.updateListeners(id, true);
            this.updateAutoRestart();
        }
        return 0;
    }

    /**
     * found starts true and turns false as soon as the deletion queue starts a task, and each
     * queue is polled until it returns false. Generation tasks are pulled only when no deletion
     * task started, which keeps deletion ahead of generation.
     */
    public int continueTask(Consumer<Component> listener) {
        this.updateListeners(null, true);
        MinecraftServer server = this.getServer();
        boolean found = true;
        while(this.deletion.findNextTask(listener, server, true)) found = false;
        if(found) while(this.generation.findNextTask(listener, server, true)) found = false;

        this.updateAutoRestart();

        return 0;
    }

    /**
     * Called with null from onServerStarted, where nothing is removed and only scheduling runs.
     * Messages go through listen. When nothing new started and no process remains, the
     * benchmark-finished hook runs, and listeners are cleared if no mini tasks remain either.
     */
    public void onTaskFinished(ResourceKey<Level> type) {
        IProcess<?, ?> entry = this.processor.remove(type);
        if(entry != null) {
            this.generation.consume(entry);
            this.deletion.consume(entry);
        }

        this.updateListeners(null, true);
        Consumer<Component> listener = this::listen;
        MinecraftServer server = this.getServer();
        boolean found = true;
        while(this.deletion.findNextTask(listener, server, true)) found = false;
        if(found) while(this.generation.findNextTask(listener, server, true)) found = false;

        if(found && !this.isRunning()) {
            BenchmarkManager.INSTANCE.onBenchmarksFinished(this::listen);

            if(this.shouldFinishListening()) {
                this.listeners.clear();
            }
        }

        this.updateAutoRestart();
    }

    /**
     * The whole loop sits inside the catch, so a throwing listener is logged instead of breaking
     * task scheduling, but the listeners after it miss this message.
     */
    public void listen(Component text) {
        try {
            for(ProcessListener listener : this.listeners) {
                listener.sendMessage(text);
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @SubscribeEvent
    public void onTickStart(ServerTickEvent.Pre event) {
        this.onTick(event);
    }

    @SubscribeEvent
    public void onTickEnd(ServerTickEvent.Post event) {
        this.onTick(event);
    }

    /**
     * Both tick phases loop over a copy of the processes, so the map can change inside the
     * callbacks without breaking the iteration.
     */
    public void onTick(ServerTickEvent event) {
        if(event instanceof ServerTickEvent.Pre) {
            for(IProcess<?, ?> process : new ObjectArrayList<>(this.processor.values())) {
                process.onTickStart();
            }
            return;
        }

        int limit = PregenConfig.INSTANCE.playerLimit.get();
        // Pauses when the limit is zero or more and the player count reaches it. Limit -1 never
        // pauses, limit 0 always pauses, and limit 2 pauses with two or more players online.
        boolean paused = limit >= 0 && limit <= ServerLifecycleHooks.getCurrentServer().getPlayerCount();

        // Taken before the processes run and passed to every mini task update on this tick.
        long startTime = System.currentTimeMillis();

        for(IProcess<?, ?> process : new ObjectArrayList<>(this.processor.values())) {
            process.onTickStop(paused);
        }

        // Samples memory only while processes run unpaused. If the required value (say 1024 MB)
        // exceeds the running average (say 900 MB), all tasks are stopped with interrupt true so
        // autoRestart stays set. Every level is then saved and the JVM exits, leaving the restart
        // to resume the work.
        if(!paused && this.processor.size() > 0 && PregenConfig.INSTANCE.enableMemoryProtector.get()) {
            this.memoryAverage.addMore(this.freeMemory());
            this.memoryAverage.onFinished();

            if(PregenConfig.INSTANCE.requiredFreeMemory.get() > this.memoryAverage.getAverage()) {
                this.stopTask(null, T -> {}, true);

                for(ServerLevel level : event.getServer().getAllLevels()) {
                    // The noSave flag is cleared just for this save, so levels that have saving
                    // disabled are written too, and then it is restored.
                    boolean save = level.noSave;
                    level.noSave = false;
                    level.save(null, true, false);
                    level.noSave = save;
                }

                ChunkVelrifen.LOGGER.info("Chunk Pregenerators Memory Protector is enabled. (Can be disabled in the config)");
                ChunkVelrifen.LOGGER.info("Free Memory [" + this.memoryAverage.getAverage() + "MB] is below the suggested safe value [" + PregenConfig.INSTANCE.requiredFreeMemory.get() + "MB]");
                ChunkVelrifen.LOGGER.info("This risks World Corruption due to running out of ram.");
                ChunkVelrifen.LOGGER.info("To prevent this a forceful restart is being done!");
                ChunkVelrifen.LOGGER.info("The Worlds and Pregen Progress have been saved!");

                ChunkVelrifen.LOGGER.info("Restarting now!");

                System.exit(0);
            }
        }

        if(this.processor.size() > 0 && PregenConfig.INSTANCE.enableLoginWarning.get()) {
            MinecraftServer server = event.getServer();
            long longest = 0;
            for(IProcess<?, ?> process : this.processor.values()) {
                // The longest expected time among the processes is shown. formatDuration reads it
                // as milliseconds, so 3723000 prints as 01:02:03.
                longest = Math.max(longest, process.getExpectedTime());
            }

            Component time = TextUtil.literal("Pregeneration Active! ETA: ~" + DurationFormatUtils.formatDuration(longest, "HH:mm:ss")).withStyle(ChatFormatting.RED);
            // The ETA goes on its own line above the server's MOTD in the status description.
            this.setStatus(server, TextUtil.empty().append(time).append("\n").append(TextUtil.literal(server.getMotd())));
            this.wasActive = true;
        }
        else if(this.wasActive) {
            this.wasActive = false;
            MinecraftServer server = event.getServer();
            this.setStatus(server, TextUtil.literal(server.getMotd()));
        }

        boolean removed = false;
        Iterator<IMiniTask> iter = this.miniTasks.values().iterator();
        while(iter.hasNext()) {
            if(!iter.next().update(startTime)) {
                iter.remove();
                removed = true;
            }
        }
        if(removed && this.shouldFinishListening()) {
            this.listeners.clear();
        }
    }

    private void setStatus(MinecraftServer server, Component message) {
        MinecraftServerMixin mixin = ((MinecraftServerMixin)server);
        ServerStatus status = server.getStatus();
        // A copy of the current status with only the description replaced, so the player list,
        // version and favicon are kept.
        mixin.setPregenStatus(new ServerStatus(message, status.players(), status.version(), status.favicon(), status.enforcesSecureChat()));
        // The status is rebuilt from the server's status after the replacement has been set.
        mixin.rebuildPregenStatus(server.getStatus());
    }

    /**
     * Returns an empty array when there are no processes and no mini tasks. Otherwise it writes a
     * process count, then for each process its dimension id, a data id byte and a length-prefixed
     * payload. After that comes a count of mini tasks that have an overlay, then each such task's
     * UUID, data id byte and payload.
     */
    public byte[] sendData() {
        if(this.processor.isEmpty() && this.miniTasks.isEmpty()) return new byte[0];

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(this.processor.size());
        for(Object2ObjectMap.Entry<ResourceKey<Level>, IProcess<?, ?>> entry : this.processor.object2ObjectEntrySet()) {
            buf.writeResourceLocation(entry.getKey().location());
            buf.writeByte(entry.getValue().getClientDataId());

            // Each payload is first written into its own buffer, so it can be written as a byte
            // array carrying its own length.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            entry.getValue().sendClientData(buffer);
            // The reader index starts at 0, so writerIndex equals the number of readable bytes and
            // readBytes copies the whole payload.
            byte[] data = new byte[buffer.writerIndex()];
            buffer.readBytes(data);

            buf.writeByteArray(data);
        }

        // Counted in advance because tasks without an overlay are skipped below, and the written
        // count must match the entries that follow.
        int usableMiniTasks = 0;
        for(IMiniTask task : this.miniTasks.values()) {
            if(task.hasClientOverlay()) usableMiniTasks++;
        }

        buf.writeInt(usableMiniTasks);
        for(Map.Entry<UUID, IMiniTask> entry : this.miniTasks.entrySet()) {
            IMiniTask task = entry.getValue();
            if(!task.hasClientOverlay()) continue;
            buf.writeUUID(entry.getKey());
            buf.writeByte(task.getClientDataId());

            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            task.writeData(buffer);
            byte[] data = new byte[buffer.writerIndex()];
            buffer.readBytes(data);

            buf.writeByteArray(data);
        }

        byte[] data = new byte[buf.writerIndex()];
        buf.readBytes(data);

        return data;
    }

    /**
     * Adds the listener even when the listener storage would ignore this id, unlike
     * updateListeners.
     */
    public void addListener(UUID id) {
        this.listeners.add(ProcessListener.create(id));
    }

    /**
     * The id may be null, as continueTask and onTaskFinished pass. It is added unless the storage
     * ignores it. With triggerAuto set, the storage then receives the whole listener set.
     */
    public void updateListeners(UUID id, boolean triggerAuto) {
        ListenerStorage storage = TaskStorage.getListeners();
        if(!storage.isIgnoring(id)) this.listeners.add(ProcessListener.create(id));

        if(triggerAuto) TaskStorage.getListeners().updateListeners(this.listeners);
    }

    public void removeListener(UUID id) {
        this.listeners.remove(ProcessListener.create(id));
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        this.removeListener(event.getEntity().getUUID());
    }

    /**
     * In singleplayer a player unknown to the listener storage is registered with a flag that is
     * the inverse of the overlay setting. Players marked as auto-listening then start receiving
     * messages.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        UUID id = event.getEntity().getUUID();
        if(this.getServer().isSingleplayer() && !TaskStorage.getListeners().contains(id)) {
            TaskStorage.getListeners().add(id, !PregenConfig.INSTANCE.pregenOverlay.enabled());
        }

        if(TaskStorage.getListeners().isAutoListening(id)) this.listeners.add(ProcessListener.create(id));
    }

    /**
     * Client side only: on joining a server while the overlay is enabled, sends the command action
     * with code 6.
     */
    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onPlayerServerJoinEvent(ClientPlayerNetworkEvent.LoggingIn event) {
        if(PregenConfig.INSTANCE.pregenOverlay.enabled()) {
            NetworkManager.INSTANCE.sendToServer(new CommandPacket.Action(6));
        }
    }

    /**
     * interrupt is true, so autoRestart keeps its value and onServerStarted can resume the tasks
     * on the next start.
     */
    @SubscribeEvent
    public void onServerStopped(ServerStoppingEvent event) {
        this.stopTask(null, T -> {}, true);
    }

    /**
     * Makes sure the storage holds an entry for the null id. When autoRestart is set, scheduling
     * runs as if a task had just finished, which pulls queued tasks again.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartingEvent event) {
        if(!TaskStorage.getListeners().contains(null)) {
            TaskStorage.getListeners().add(null, true);
        }

        if(PregenConfig.INSTANCE.autoRestart.get()) {
            this.onTaskFinished(null);
        }
    }

    @SubscribeEvent
    public void onWorldLoad(LevelEvent.Load event) {
        LevelAccessor world = event.getLevel();
        if(world instanceof ServerLevel) {
            try {
                // Replace the level's region file cache with a thread-safe copy
                RegionFileCacheMixin mixin = (RegionFileCacheMixin) ((IOWorkerMixin)((ChunkLoaderMixin)((ServerLevel)world).getChunkSource().chunkMap).getWorker()).getStorage();
                Long2ObjectLinkedOpenHashMap<RegionFile> cache = mixin.getRegionCache();
                mixin.setRegionCache(new SynchronizedLong2ObjectLinkedOpenHashMap<>(cache));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the config only when the flag differs from the running state, which avoids a save on
     * every call.
     */
    private void updateAutoRestart() {
        ConfigEntry.BoolValue value = PregenConfig.INSTANCE.autoRestart;
        if(value.get() != this.isRunning()) {
            value.set(this.isRunning());
            PregenConfig.INSTANCE.save();
        }
    }

    /**
     * Only the generation queue is checked; queued deletion tasks do not count.
     */
    public boolean hasProcessorsLeft() {
        return !this.generation.isEmpty();
    }

    public boolean isRunning() {
        return this.processor.size() > 0;
    }

    public boolean isRunning(ResourceKey<Level> type) {
        return this.processor.get(type) != null;
    }

    public boolean shouldFinishListening() {
        return this.processor.isEmpty() && this.miniTasks.isEmpty();
    }

    /**
     * Slots 0 to 2 sum total, generated and lit chunk counts over every generation processor.
     * Slots 3 to 5 hold the same counts for the target dimension only. Deletion processes add
     * nothing, and the target slots stay 0 when that dimension is not generating.
     */
    public long[] getData(ResourceKey<Level> target) {
        long[] data = new long[6];

        for(IProcess<?, ?> entry : this.processor.values()) {
            if(entry instanceof ChunkProcessor) {
                ChunkProcessor process = (ChunkProcessor) entry;
                data[0] += process.getTotal();
                data[1] += process.getGenDone();
                data[2] += process.getLightDone();
            }
        }

        IProcess<?, ?> entry = this.processor.get(target);
        if(entry instanceof ChunkProcessor) {
            ChunkProcessor process = (ChunkProcessor) entry;
            data[3] += process.getTotal();
            data[4] += process.getGenDone();
            data[5] += process.getLightDone();
        }


        return data;
    }

    public boolean isListening(UUID id) {
        return this.listeners.contains(ProcessListener.create(id));
    }

    // Available heap in megabytes
    int freeMemory() {
        // max minus total plus free is the heap the JVM can still hand out, and shifting right by
        // 20 converts bytes to megabytes. With a 4096 MB max, 3072 MB allocated and 512 MB free
        // inside it, the result is 1536.
        Runtime rn = Runtime.getRuntime();

        return (int) ((rn.maxMemory() - rn.totalMemory() + rn.freeMemory()) >> 20);
    }
}
