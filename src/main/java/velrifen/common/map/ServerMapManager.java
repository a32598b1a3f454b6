/*
 * Keeps a server-side map of each loaded dimension. Block events, chunk saves and chunk generation
 * mark chunks dirty, and the server tick hands dirty chunks to a shared worker pool that builds
 * MapChunk data. Each dimension's LevelStorage then writes that data to region files on its own
 * single IO thread. Players who announce themselves through onIntendReceived become listeners and
 * get chunk packets filtered by their WatchingType and by the regions they still have to fetch.
 * Per-dimension LevelWatcher and LevelStorage objects share the dimension key and are created on
 * level load or setEnabled(true), and dropped on level unload or setEnabled(false).
 */
package velrifen.common.map;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.ObjLongConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.NamedThreadFactory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.CreateFluidSourceEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.ChunkVelrifen;
import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.common.map.base.ClassTracker;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.base.RegionTimes;
import velrifen.common.map.data.MapChunk;
import velrifen.common.map.data.MapRegion;
import velrifen.common.map.data.MapRegistry;
import velrifen.common.map.data.WatchingType;
import velrifen.common.map.storage.AccessStorage;
import velrifen.common.map.storage.EventTracker;
import velrifen.common.map.storage.MapPermission;
import velrifen.common.map.storage.PetTracker;
import velrifen.common.map.storage.PlayerCache;
import velrifen.common.map.storage.PlayerTracker;
import velrifen.common.map.storage.PregenTracker;
import velrifen.common.map.storage.RegionStorage;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.tracker.ServerTracker;
import velrifen.common.utils.collections.Long2ObjectAccessMap;
import velrifen.common.utils.collections.UsageTracker;
import velrifen.common.utils.misc.AverageCounter;
import velrifen.common.utils.misc.MinimapUtils;
import velrifen.common.utils.misc.PosMath;
import velrifen.common.utils.misc.ThreadUtil;

public class ServerMapManager {
    /**
     * Shared by every dimension. Core and maximum size both equal the CPU count and the queue is
     * an unbounded LinkedBlockingQueue, so surplus chunk-mapping jobs wait in line instead of
     * being rejected.
     */
    public static final ThreadPoolExecutor CHUNK_MAPPER_QUEUE = new ThreadPoolExecutor(ChunkVelrifen.CPU_COUNT, ChunkVelrifen.CPU_COUNT, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("Pregen Chunk Task Queue"));
    /**
     * Created after CHUNK_MAPPER_QUEUE during class initialisation; LevelStorage tasks call back
     * into this instance to reach the listeners.
     */
    public static final ServerMapManager INSTANCE = new ServerMapManager();
    /**
     * Read from the config once at construction; later config changes reach it through
     * onConfigsChanged and setEnabled.
     */
    boolean enabled = MapConfigs.Common.ENABLE_MAP.get();
    /**
     * Records how long each chunk-mapping job took, booked by game time from the worker threads
     * and processed once per server tick.
     */
    UsageTracker usage = new UsageTracker(200);
    Map<ResourceKey<Level>, LevelStorage> dimensionChunks = new Object2ObjectLinkedOpenHashMap<>();
    Map<ResourceKey<Level>, LevelWatcher> watchers = new Object2ObjectLinkedOpenHashMap<>();
    Map<UUID, ServerMapListener> listeningPlayers = new Object2ObjectOpenHashMap<>();
    /**
     * Maps a chunk key to the game time a neighbor-notify event last marked it, so onBlockEvent
     * can throttle those events; cleared on server stop and on disable.
     */
    Long2LongMap blackListedChunks = new Long2LongLinkedOpenHashMap();
    /**
     * Insertion-ordered, so getEventStats reports event classes in the order they were first seen.
     */
    Map<Class<?>, AverageCounter> eventStats = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Worker threads add to it after mapping a chunk, and onServerTick drains it on the server
     * thread, which is why a blocking deque is used.
     */
    Deque<Runnable> watchQueue = new LinkedBlockingDeque<>();
    PlayerCache cache;
    PlayerTracker tracker;
    /**
     * The callback saves a chunk cache with an empty player list, so no per-player dirty marks
     * follow; the tracker sits on the event bus only while the map is enabled.
     */
    PregenTracker events = new PregenTracker(this, chunkCache -> saveChunks(chunkCache, Collections.emptyList()));
    EventTracker forgeEvents = new EventTracker(this::onBlockEvent);

    public void init() {
        forgeEvents.init();
        NeoForge.EVENT_BUS.register(this);
    }


    /**
     * Both paths come from getBasePath, which needs a running server, so this must run after
     * startup; onPlayerLoggedIn uses the cache created here.
     */
    public void onServerStarted() {
        cache = new PlayerCache(getBasePath().resolve("playerdata").resolve("playercache.json"));
        tracker = new PlayerTracker(getBasePath().resolve("playerdata/locations"));
        if (enabled) {
            NeoForge.EVENT_BUS.register(events);
        }
    }


    /**
     * The tracker is saved before it is dropped; after this, handlers that check cache or tracker
     * for null skip their work. Dimension storages are left to onLevelUnload.
     */
    public void onServerStopped() {
        watchQueue.clear();
        blackListedChunks.clear();
        if (tracker != null) {
            tracker.save();
        }
        cache = null;
        tracker = null;
        if (enabled) {
            NeoForge.EVENT_BUS.unregister(events);
        }
    }

    public UsageTracker getUsage() {
        return usage;
    }

    /**
     * Returns null when the dimension has no storage, either because the map is disabled or
     * because the level has not loaded.
     */
    public UsageTracker getDimUsage(ResourceKey<Level> dimension) {
        LevelStorage storage = dimensionChunks.get(dimension);
        if (storage == null) {
            return null;
        }
        return storage.getUsage();
    }

    public PlayerTracker getTracker() {
        return tracker;
    }

    public PlayerCache getCache() {
        return cache;
    }

    /**
     * Only players registered through onIntendReceived receive the packet.
     */
    public void sendPortalPacket(ServerPlayer player, ServerMapPacket.InitialTravel travel) {
        if (!enabled || !listeningPlayers.containsKey(player.getUUID())) {
            return;
        }
        NetworkManager.INSTANCE.sendToPlayer(travel, player);
    }

    public void sendToListeners(IPregenPacket packets) {
        if (!enabled) {
            return;
        }
        for (ServerMapListener value : this.listeningPlayers.values()) {
            NetworkManager.INSTANCE.sendToPlayer(packets, value.player);
        }
    }

    /**
     * Each entry's int array holds average, total, last and a 1 or 0 blacklist flag. The blacklist
     * is checked by canonical name while the entry is named by getName, and for nested classes
     * these differ, for example Outer.Inner versus Outer$Inner.
     */
    public List<ClassTracker> getEventStats() {
        List<ClassTracker> list = new ObjectArrayList<>();
        for (Map.Entry<Class<?>, AverageCounter> entry : eventStats.entrySet()) {
            String key = entry.getKey().getCanonicalName();
            AverageCounter counter = entry.getValue();
            boolean blacklisted = MapConfigs.Common.INVALID_BLOCK_EVENTS.contains(key);
            list.add(new ClassTracker(entry.getKey().getName(), new int[]{counter.getAverage(), counter.getTotal(), counter.getLast(), blacklisted ? 1 : 0}));
        }
        return list;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public PetTracker getPets(ResourceKey<Level> dimension) {
        LevelStorage storage = dimensionChunks.get(dimension);
        return storage == null ? null : storage.getPets();
    }

    /**
     * Ignored until the server has started and the tracker exists; setEnabled only acts when the
     * value actually changes.
     */
    public void onConfigsChanged() {
        if (tracker == null) {
            return;
        }
        setEnabled(MapConfigs.Common.ENABLE_MAP.get());
        tracker.setEnabled(MapConfigs.Common.TRACK_PLAYER_MOVEMENT.get());
    }

    /**
     * Shown only while the map is disabled and notifications are on, and only to players with
     * permission level 4. The message carries two clickable parts that run the enable or ignore
     * command.
     */
    public void sendNotification(Player player) {
        if (enabled || !MapConfigs.Common.NOTIFY_USER.get()) {
            return;
        }
        if (!player.hasPermissions(4)) {
            return;
        }
        Style enableStyle = Style.EMPTY.withColor(ChatFormatting.GREEN).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pregen map enable")).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextUtil.translate("gui.chunk_pregen.servermap.notification.enable.tooltip")));
        Component enable = TextUtil.translate("gui.chunk_pregen.servermap.notification.enable").withStyle(enableStyle);
        Style ignoreStyle = Style.EMPTY.withColor(ChatFormatting.RED).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pregen map ignore")).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextUtil.translate("gui.chunk_pregen.servermap.notification.ignore.tooltip")));
        Component ignore = TextUtil.translate("gui.chunk_pregen.servermap.notification.ignore").withStyle(ignoreStyle);

        player.sendSystemMessage(TextUtil.translate("gui.chunk_pregen.servermap.notification.text", enable, ignore));
    }

    /**
     * Before a server exists this only flips the flag, and onLevelLoad creates storages later.
     * Enabling creates a storage and watcher for every level key. Disabling flushes and closes
     * each storage, which blocks until pending mapping jobs finish and for up to a minute on IO,
     * then tells listeners the map is off and clears all state.
     */
    public void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }
        if (value) {
            for (ResourceKey<Level> dimension : ServerLifecycleHooks.getCurrentServer().levelKeys()) {
                dimensionChunks.computeIfAbsent(dimension, this::create);
                watchers.computeIfAbsent(dimension, LevelWatcher::new);
            }
            NeoForge.EVENT_BUS.register(events);
        } else {
            dimensionChunks.values().forEach(storage -> {
                storage.flush();
                storage.close();
            });
            dimensionChunks.clear();
            watchers.clear();
            // Listeners must be told before the map is cleared, because clearing it loses the
            // player references.
            listeningPlayers.values().forEach(ServerMapListener::sendDisableMapPacket);
            listeningPlayers.clear();
            watchQueue.clear();
            blackListedChunks.clear();
            NeoForge.EVENT_BUS.unregister(events);
        }
    }

    @SubscribeEvent
    public void onChunkSave(ChunkDataEvent.Save event) {
        if (!enabled) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        saveChunks(MinimapUtils.ChunkCache.of(chunk.getLevel(), chunk), Collections.emptyList());
    }

    /**
     * Block entities and entities are captured on the calling thread, and the MapChunk build runs
     * on CHUNK_MAPPER_QUEUE. The future is recorded in the storage so that close() waits for it.
     * The player list is non-empty only for watcher-driven saves; in that case a follow-up task
     * marks those players dirty on the next server tick.
     */
    private void saveChunks(MinimapUtils.ChunkCache cache, List<UUID> players) {
        if (cache == null) {
            return;
        }
        LevelStorage storage = this.dimensionChunks.get(cache.dimension());
        if (storage == null) {
            return;
        }
        // Each entry is copied into a new SimpleEntry, so the worker reads a list that does not
        // hold the chunk's own map entries.
        List<Map.Entry<BlockPos, BlockEntity>> blocks = cache.chunk().getBlockEntities().entrySet().stream().map(AbstractMap.SimpleEntry::new).collect(ObjectArrayList.toList());

        List<Entity> entities = MapChunk.MAPPER.apply(cache.chunk());

        storage.markScanningChunk(CHUNK_MAPPER_QUEUE.submit(() -> {
            long time = System.nanoTime();
            // storage.save only queues the region write on the dimension's IO thread, so the
            // measured time covers building the MapChunk plus queuing.
            storage.save(new MapChunk(cache.chunk(), entities, blocks, new MinimapUtils.WorldHeightAccessor(cache.level(), cache), cache.level().getLightEngine().getLayerListener(LightLayer.BLOCK)), cache.gameTime());
            usage.add(cache.gameTime(), System.nanoTime() - time);
            if (players.isEmpty()) {
                return;
            }
            // Runs on the server thread when onServerTick drains watchQueue. The watcher is looked
            // up at that point because the level may have unloaded in the meantime.
            watchQueue.add(() -> {
                LevelWatcher watcher = watchers.get(cache.dimension());
                if (watcher == null) {
                    return;
                }
                watcher.markPlayerDirty(cache.chunk().getPos().toLong(), players);
            });
        }));

    }


    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (!enabled) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        dimensionChunks.computeIfAbsent(level.dimension(), this::create);
        watchers.computeIfAbsent(level.dimension(), LevelWatcher::new);
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (!enabled) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelStorage storage = dimensionChunks.remove(level.dimension());
        if (storage != null) {
            storage.flush();
            storage.close();
        }

        watchers.remove(level.dimension());
    }

    @SubscribeEvent
    public void onLevelSaved(LevelEvent.Save event) {
        if (!enabled) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelStorage storage = dimensionChunks.get(level.dimension());
        if (storage != null) {
            storage.flush();
        }
    }

    /**
     * Every event class is counted before filtering, so blacklisted classes still show up in
     * getEventStats. Only chunks some player watches get marked, because LevelWatcher.markDirty
     * checks its watched set.
     */
    public void onBlockEvent(BlockEvent event) {
        if (!enabled) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        eventStats.computeIfAbsent(event.getClass(), type -> new AverageCounter(1200)).addOne();

        if (MapConfigs.Common.INVALID_BLOCK_EVENTS.contains(event.getClass().getCanonicalName())) {
            return;
        }
        if (event instanceof CreateFluidSourceEvent source && !source.canConvert()) {
            return;
        }
        if (event instanceof BlockEvent.NeighborNotifyEvent) {
            // Neighbor notifications only mark a chunk once every 100 ticks
            long time = this.blackListedChunks.get(PosMath.blockToChunk(event.getPos()));
            // A chunk with no entry reads as the map's default of 0. For example, after a mark at
            // game time 5000, an event at 5060 gives 60, which is below 100, so it is skipped; at
            // 5100 it passes and 5100 is stored.
            if (level.getGameTime() - time < 100) {
                return;
            }

            this.blackListedChunks.put(PosMath.blockToChunk(event.getPos()), level.getGameTime());
        }

        LevelWatcher watcher = watchers.get(level.dimension());
        if (watcher == null) {
            return;
        }
        watcher.markDirty(event.getPos());
    }

    /**
     * Has no enabled check; while disabled the watchers map is empty, so this does nothing. Unlike
     * markDirty, it marks the chunk whether or not anyone watches it.
     */
    public void onChunkGenerated(ResourceKey<Level> dimension, ChunkPos chunk) {
        LevelWatcher watcher = watchers.get(dimension);
        if (watcher == null) {
            return;
        }
        watcher.markChunkDirty(chunk);
    }

    /**
     * Only owned entities whose removal reason is an unload, to a chunk or with a player, are
     * reported; deaths and other removals are ignored.
     */
    @SubscribeEvent
    public void onPetUnloaded(EntityLeaveLevelEvent event) {
        if (!enabled) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }

        UUID owner = EntityData.getOwner(event.getEntity());
        if (owner == null) {
            return;
        }
        Entity.RemovalReason reason = event.getEntity().getRemovalReason();
        if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            return;
        }
        LevelStorage storage = this.dimensionChunks.get(event.getLevel().dimension());
        if (storage == null) {
            return;
        }
        storage.getPets().onEntityUnloaded(owner, new PetTracker.PetEntry(event.getEntity()));
    }

    /**
     * Unlike unloading, every join of an owned entity is reported, whatever the cause.
     */
    @SubscribeEvent
    public void onPetLoaded(EntityJoinLevelEvent event) {
        if (!enabled) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        UUID owner = EntityData.getOwner(event.getEntity());
        if (owner == null) {
            return;
        }

        LevelStorage storage = this.dimensionChunks.get(event.getLevel().dimension());
        if (storage == null) {
            return;
        }
        storage.getPets().onEntityLoaded(owner, new PetTracker.PetEntry(event.getEntity()));
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!enabled) {
            return;
        }
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        tracker.onPlayerTick(event.getEntity());
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!enabled) {
            return;
        }
        eventStats.values().forEach(AverageCounter::onFinished);
        long time = event.getServer().overworld().getGameTime();
        if (time % 1200 == 0) {
            for (LevelStorage storage : this.dimensionChunks.values()) {
                storage.sendData();
                storage.flush();
            }
            tracker.save();
        }
        this.usage.process(time);
        for (LevelStorage storage : this.dimensionChunks.values()) {
            storage.tick(time);
        }
        Runnable run = null;
        // Drains until empty, including tasks that workers add while the loop is running.
        while ((run = watchQueue.poll()) != null) {
            run.run();
        }
        if (time % 20 == 0) {
            for (Map.Entry<ResourceKey<Level>, LevelWatcher> entry : watchers.entrySet()) {
                ResourceKey<Level> dim = entry.getKey();
                LevelWatcher watcher = entry.getValue();
                ServerLevel level = event.getServer().getLevel(dim);
                if (level != null) {
                    // Mapping happens on workers. Player marks from those saves come back through
                    // watchQueue on a later tick and are sent on a later 20-tick pass.
                    watcher.saveChunks(level, this::saveChunks);
                }
                LevelStorage storage = this.dimensionChunks.get(dim);
                if (storage == null) {
                    continue;
                }
                watcher.sendData(storage);
            }
        }
    }


    @SubscribeEvent
    public void onChunkWatchStart(ChunkWatchEvent.Watch event) {
        if (!enabled) {
            return;
        }
        ServerMapListener listener = this.listeningPlayers.get(event.getPlayer().getUUID());
        if (listener != null) {
            listener.setWatched(event.getLevel().dimension(), event.getPos().toLong(), true);
        }
        LevelWatcher watcher = watchers.get(event.getLevel().dimension());
        if (watcher != null) {
            watcher.setWatched(event.getPos().toLong(), event.getPlayer(), true);
        }
    }


    @SubscribeEvent
    public void onChunkWatchStop(ChunkWatchEvent.UnWatch event) {
        if (!enabled) {
            return;
        }
        ServerMapListener listener = this.listeningPlayers.get(event.getPlayer().getUUID());
        if (listener != null) {
            listener.setWatched(event.getLevel().dimension(), event.getPos().toLong(), false);
        }
        LevelWatcher watcher = watchers.get(event.getLevel().dimension());
        if (watcher != null) {
            watcher.setWatched(event.getPos().toLong(), event.getPlayer(), false);
        }

    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        sendNotification(event.getEntity());
        cache.onPlayerLoggedIn(event.getEntity());
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The offline cache is kept while the map is off too. It is gone once the server stops,
        // before the remaining players are logged out.
        if (cache != null) {
            cache.onPlayerLoggedOut(event.getEntity());
        }
        if (!enabled) {
            return;
        }
        // A player who reconnects must send an intent again to receive map data.
        listeningPlayers.remove(event.getEntity().getUUID());
    }

    /**
     * Returns an already completed future when the dimension has no storage; otherwise the future
     * completes when the bulk write has run on the IO thread.
     */
    public CompletableFuture<Void> bulkSaveChunks(ResourceKey<Level> dimension, Long2ObjectMap<List<MapChunk.TimedMapChunk>> chunks) {
        LevelStorage storage = dimensionChunks.get(dimension);
        if (storage == null) {
            return CompletableFuture.completedFuture(null);
        }
        return storage.bulkSave(chunks);
    }

    public void deleteChunk(ResourceKey<Level> dimension, long chunk) {
        LevelStorage storage = dimensionChunks.get(dimension);
        if (storage == null) {
            return;
        }
        storage.deleteChunk(chunk);
    }

    public void deleteRegion(ResourceKey<Level> dimension, long region) {
        LevelStorage storage = dimensionChunks.get(dimension);
        if (storage == null) {
            return;
        }
        storage.deleteRegion(region);
    }

    /**
     * Deletes are queued on the IO thread but the packet is sent right away, so listeners may be
     * told before the deletes have run.
     */
    public void onChunksDeleted(ResourceKey<Level> dimension, LongList chunks) {
        LevelStorage storage = dimensionChunks.get(dimension);
        if (storage == null) {
            return;
        }
        for (int i = 0, m = chunks.size(); i < m; i++) {
            storage.deleteChunk(chunks.getLong(i));
        }
        sendToListeners(new ServerMapPacket.PregenChunksDeleted(dimension, chunks));
    }

    /**
     * Called from LevelStorage IO tasks; listeners drop empty filtered lists here, unlike
     * sendChunks.
     */
    private void sendWatchedChunks(ResourceKey<Level> dimension, long region, List<MapChunk.TimedMapChunk> chunks) {
        for (ServerMapListener entry : this.listeningPlayers.values()) {
            entry.sendBulkWatchingChunk(dimension, region, chunks);
        }
    }

    public void sendChunk(ResourceKey<Level> dimension, MapChunk.TimedMapChunk chunk) {
        for (ServerMapListener entry : this.listeningPlayers.values()) {
            entry.sendChunk(dimension, chunk);
        }
    }

    /**
     * Called from IO tasks; each listener sends its filtered list even when it is empty.
     */
    private void sendChunks(ResourceKey<Level> dimension, long region, List<MapChunk.TimedMapChunk> chunks) {
        for (ServerMapListener entry : this.listeningPlayers.values()) {
            entry.sendBulkChunk(dimension, region, chunks);
        }
    }

    /**
     * Only players whose type is EVERYTHING get the region list, and in that case the callback
     * runs later on the IO thread. Everyone else gets an empty map right away, with the flag
     * telling whether the dimension has storage.
     */
    public void fetchRegionKnowledge(Player player, ResourceKey<Level> dimension, BiConsumer<Long2LongMap, Boolean> result) {
        LevelStorage storage = this.dimensionChunks.get(dimension);
        if (storage != null && MapConfigs.Common.getType(player) == WatchingType.EVERYTHING) {
            storage.fetchPresentRegions(result);
        } else {
            result.accept(Long2LongMaps.EMPTY_MAP, storage != null);
        }
    }

    /**
     * Replaces any earlier listener for the same player. While a region is in the given
     * per-dimension sets, live sends for it are skipped, and fetchRegion removes it once fetched.
     */
    public void onIntendReceived(Player player, Map<ResourceKey<Level>, LongSet> data) {
        if (!enabled) {
            return;
        }
        if (player instanceof ServerPlayer server) {
            this.listeningPlayers.put(player.getUUID(), new ServerMapListener(server, data));
        }

    }

    /**
     * The callback runs on the IO thread and only if the region file exists. The region is removed
     * from the listener's pending set before results go out, so later live updates for it reach
     * the player.
     */
    public void fetchRegion(Player player, ResourceKey<Level> dimension, long region, RegionTimes lastKnownGameTick, ObjLongConsumer<List<MapChunk.TimedMapChunk>> result) {
        LevelStorage storage = this.dimensionChunks.get(dimension);
        if (storage == null) {
            return;
        }
        storage.fetchChunks(region, lastKnownGameTick, (chunks, regionKey) -> {
            ServerMapListener listener = this.listeningPlayers.get(player.getUUID());
            if (listener != null) {
                listener.onSync(dimension, region);
            }
            result.accept(chunks, region);
        });
    }


    private LevelStorage create(ResourceKey<Level> dimension) {
        return new LevelStorage(getBasePath(dimension), dimension);
    }

    /**
     * Resolves pregen/server_map next to the world root's parent and needs a running server.
     */
    private Path getBasePath() {
        return ServerLifecycleHooks.getCurrentServer().getWorldPath(LevelResource.ROOT).getParent().resolve("pregen/server_map");
    }

    /**
     * For example, minecraft:the_nether becomes minecraft/the_nether, and a namespace my-mod.x
     * with path a/b.c becomes my_mod_x/a_b_c.
     */
    private Path getBasePath(ResourceKey<Level> dimension) {
        ResourceLocation location = dimension.location();
        return getBasePath().resolve(location.getNamespace().replaceAll("[.-]", "_")).resolve(location.getPath().replaceAll("[/.-]", "_"));
    }


    /**
     * Per-player state. regionsToSync holds regions still being fetched, and watchingChunks starts
     * with the chunks ServerTracker reports for the player's current dimension and is then kept
     * current by watch events.
     */
    public static class ServerMapListener {
        ServerPlayer player;
        Map<ResourceKey<Level>, LongSet> regionsToSync;
        Map<ResourceKey<Level>, LongSet> watchingChunks = new Object2ObjectLinkedOpenHashMap<>();

        public ServerMapListener(ServerPlayer player, Map<ResourceKey<Level>, LongSet> regionsToSync) {
            this.player = player;
            this.regionsToSync = regionsToSync;
            watchingChunks.put(player.level().dimension(), ServerTracker.getWatchedChunks(player, false));
        }

        public void sendDisableMapPacket() {
            // Sends a HandshakeAnswer with no permissions and an empty map; setEnabled(false)
            // calls this for every listener.
            NetworkManager.INSTANCE.sendToPlayer(new ServerMapPacket.HandshakeAnswer(null, false, 1, EnumSet.noneOf(MapPermission.MapAction.class), Object2ObjectMaps.emptyMap()), player);
        }

        /**
         * A dimension is removed once its set empties, so the send methods fall back to an empty
         * set through getOrDefault.
         */
        public void setWatched(ResourceKey<Level> level, long pos, boolean watching) {
            if (watching) {
                watchingChunks.computeIfAbsent(level, key -> new LongOpenHashSet()).add(pos);
            } else {
                LongSet watched = watchingChunks.get(level);
                if (watched == null) {
                    return;
                }
                watched.remove(pos);
                if (watched.isEmpty()) {
                    watchingChunks.remove(level);
                }
            }
        }

        /**
         * The dimension is removed only when the region was present and its removal left the set
         * empty.
         */
        public void onSync(ResourceKey<Level> dimension, long region) {
            LongSet set = regionsToSync.get(dimension);
            if (set == null) {
                return;
            }
            if (set.remove(region) && set.isEmpty()) {
                regionsToSync.remove(dimension);
            }
        }

        /**
         * Chunks in a region still pending sync are skipped because the fetch delivers them;
         * otherwise the player's WatchingType decides. The permissions are copied into the packet
         * each time.
         */
        public void sendChunk(ResourceKey<Level> dimension, MapChunk.TimedMapChunk chunk) {
            LongSet set = this.regionsToSync.get(dimension);
            if (set != null && set.contains(chunk.regionFile())) {
                return;
            }
            if (!MapConfigs.Common.getType(player).canSend(player, this.watchingChunks.getOrDefault(dimension, LongSets.emptySet()), chunk)) {
                return;
            }
            NetworkManager.INSTANCE.sendToPlayer(new ServerMapPacket.SyncSingle(dimension, EnumSet.copyOf(MapConfigs.Common.getPermissions(player)), chunk), player);
        }

        /**
         * Skips regions still pending; the filtered list is sent even when it is empty.
         */
        public void sendBulkChunk(ResourceKey<Level> dimension, long region, List<MapChunk.TimedMapChunk> chunks) {
            LongSet set = regionsToSync.get(dimension);
            if (set != null && set.contains(region)) {
                return;
            }
            ServerMapPacket.SyncBulk.sendToPlayer(dimension, region, MapConfigs.Common.getType(this.player).canSend(this.player, this.watchingChunks.getOrDefault(dimension, LongSets.emptySet()), chunks), player);
        }

        /**
         * Same as sendBulkChunk, but nothing is sent when filtering leaves no chunks.
         */
        public void sendBulkWatchingChunk(ResourceKey<Level> dimension, long region, List<MapChunk.TimedMapChunk> chunks) {
            LongSet set = regionsToSync.get(dimension);
            if (set != null && set.contains(region)) {
                return;
            }
            chunks = MapConfigs.Common.getType(this.player).canSend(this.player, this.watchingChunks.getOrDefault(dimension, LongSets.emptySet()), chunks);
            if (chunks.isEmpty()) {
                return;
            }
            ServerMapPacket.SyncBulk.sendToPlayer(dimension, region, chunks, player);
        }

    }

    /**
     * Tracks two kinds of dirt per dimension. dirtyChunks holds chunks whose world state changed
     * and need remapping. playerDirtyChunks holds, per player and region, a bitset of chunks whose
     * mapped data should be pushed. watchedChunks maps chunk keys to watching player IDs.
     */
    public static class LevelWatcher {
        ResourceKey<Level> dimension;
        Long2ObjectMap<Set<UUID>> watchedChunks = new Long2ObjectLinkedOpenHashMap<>();
        Map<UUID, Long2ObjectMap<BitSet>> playerDirtyChunks = new Object2ObjectLinkedOpenHashMap<>();
        LongSet dirtyChunks = new LongLinkedOpenHashSet();

        public LevelWatcher(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }

        /**
         * EVERYTHING and NOTHING types get no per-chunk mark. ONLY_SELF marks the chunk the player
         * stands in instead of the watched one, and other types mark the watched chunk. Unwatching
         * also clears that chunk's pending bit, pruning empty region and player entries, except
         * for EVERYTHING.
         */
        public void setWatched(long pos, Player player, boolean watching) {
            UUID watcher = player.getUUID();
            if (watching) {
                this.watchedChunks.computeIfAbsent(pos, key -> new ObjectOpenHashSet<>()).add(watcher);
                WatchingType type = MapConfigs.Common.getType(player);
                if (type == WatchingType.EVERYTHING || type == WatchingType.NOTHING) {
                    return;
                }
                if (type == WatchingType.ONLY_SELF) {
                    this.markChunkDirty(player.chunkPosition().toLong(), watcher);
                    return;
                }
                this.markChunkDirty(pos, watcher);
            } else {
                Set<UUID> watchers = this.watchedChunks.get(pos);
                if (watchers == null) {
                    return;
                }
                if (watchers.remove(watcher) && watchers.isEmpty()) {
                    this.watchedChunks.remove(pos);
                }
                if (MapConfigs.Common.getType(player) == WatchingType.EVERYTHING) {
                    return;
                }
                Long2ObjectMap<BitSet> chunks = this.playerDirtyChunks.get(watcher);
                if (chunks == null) {
                    return;
                }
                BitSet set = chunks.get(PosMath.chunkToRegion(pos));
                if (set == null) {
                    return;
                }
                set.clear(PosMath.chunkInRegion(pos));
                if (set.isEmpty()) {
                    chunks.remove(PosMath.chunkToRegion(pos));
                    if (chunks.isEmpty()) {
                        this.playerDirtyChunks.remove(watcher);
                    }
                }
            }
        }

        /**
         * Ignores chunks nobody watches, unlike markChunkDirty(ChunkPos).
         */
        public void markDirty(BlockPos pos) {
            long chunk = PosMath.blockToChunk(pos);
            if (!watchedChunks.containsKey(chunk)) {
                return;
            }
            dirtyChunks.add(chunk);
        }

        public void markChunkDirty(ChunkPos pos) {
            dirtyChunks.add(pos.toLong());
        }

        public void markPlayerDirty(long chunk, List<UUID> watchers) {
            for (int i = 0, m = watchers.size(); i < m; i++) {
                this.markChunkDirty(chunk, watchers.get(i));
            }
        }

        private void markChunkDirty(long chunk, UUID id) {
            // The outer key is the region from chunkToRegion and the bit is chunkInRegion, within
            // a BitSet sized for 32 * 32 = 1024 indexes.
            this.playerDirtyChunks.computeIfAbsent(id, key -> new Long2ObjectLinkedOpenHashMap<>()).computeIfAbsent(PosMath.chunkToRegion(chunk), key -> new BitSet(32 * 32)).set(PosMath.chunkInRegion(chunk));
        }

        /**
         * One IO task is queued per player map and then all marks are cleared. The player's
         * identity is not passed on: storage sends the chunks to every listener, each filtered by
         * its own rules.
         */
        public void sendData(LevelStorage storage) {
            for (Long2ObjectMap<BitSet> entry : this.playerDirtyChunks.values()) {
                storage.sendWatchedChunks(entry);
            }
            this.playerDirtyChunks.clear();
        }

        /**
         * getChunk is called with load false, so chunks not loaded at FULL return null; they are
         * skipped and, because the set is cleared afterwards, dropped. Watchers are copied so the
         * worker later sees a fixed list.
         */
        public void saveChunks(Level level, BiConsumer<MinimapUtils.ChunkCache, List<UUID>> listener) {
            LongIterator iter = this.dirtyChunks.iterator();
            while (iter.hasNext()) {
                long pos = iter.nextLong();
                ChunkAccess access = level.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos), ChunkStatus.FULL, false);
                if (access == null) {
                    continue;
                }
                Set<UUID> watchers = this.watchedChunks.get(pos);
                listener.accept(MinimapUtils.ChunkCache.of(level, access), watchers == null ? Collections.emptyList() : new ObjectArrayList<>(watchers));
            }
            dirtyChunks.clear();
        }
    }

    /**
     * Owns one dimension's folder: registry.nbt, access_cache.bin, pet_cache.bin and r.X.Z.dat
     * region files. Region reads and writes are queued on a single-thread executor, so they run
     * one at a time in submission order.
     */
    public static class LevelStorage {
        Path folder;
        ResourceKey<Level> dimension;
        MapRegistry registry;
        AccessStorage access;
        PetTracker pets;
        /**
         * Open regions by region key; flush evicts them from the front through removeFirst.
         */
        Long2ObjectAccessMap<MapRegion> regions = new Long2ObjectAccessMap<>();
        UsageTracker usage = new UsageTracker(1200);
        ExecutorService tasks;
        /**
         * Set false by close; tasks queued through execute or executeTracked check it again when
         * they run and return without doing anything.
         */
        boolean alive = true;
        /**
         * Region key to bits of chunks saved since the last send; dirtyChunkCount counts the set
         * bits across all regions.
         */
        Long2ObjectMap<BitSet> dirtyChunks = new Long2ObjectLinkedOpenHashMap<>();
        int dirtyChunkCount = 0;
        /**
         * Latest server tick from tick(); each queued task captures it so its time is booked
         * against the tick it was queued in.
         */
        long tick = 0;
        /**
         * Futures of mapping jobs from CHUNK_MAPPER_QUEUE; tick() prunes finished ones and close()
         * waits until none remain.
         */
        Queue<Future<?>> savingFutures = new LinkedBlockingQueue<>();

        public LevelStorage(Path folder, ResourceKey<Level> dimension) {
            this.folder = folder;
            this.dimension = dimension;
            this.tasks = Executors.newFixedThreadPool(1, new NamedThreadFactory("Pregen Server Map IO [" + dimension.location() + "] Queue"));
            // A failure to create the folder is printed and construction carries on.
            if (Files.notExists(folder)) {
                try {
                    Files.createDirectories(folder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.registry = new MapRegistry(folder.resolve("registry.nbt"));
            this.access = new AccessStorage(folder.resolve("access_cache.bin"));
            this.pets = new PetTracker(folder.resolve("pet_cache.bin"));

        }


        public UsageTracker getUsage() {
            return usage;
        }

        public PetTracker getPets() {
            return pets;
        }

        private void markScanningChunk(Future<?> future) {
            this.savingFutures.add(future);
        }

        /**
         * Returns a completed future if the storage is closed. Because the task checks alive
         * again, the future can also complete without the work having run.
         */
        private CompletableFuture<Void> executeTracked(String name, Runnable run) {
            if (!alive) {
                return CompletableFuture.completedFuture(null);
            }
            long tick = this.tick;
            return CompletableFuture.runAsync(() -> {
                if (!alive) {
                    return;
                }
                long start = System.nanoTime();
                ThreadUtil.runNamed(name, run);
                this.usage.add(tick, System.nanoTime() - start);
            }, this.tasks);
        }

        private void execute(String name, Runnable run) {
            if (!alive) {
                return;
            }
            long tick = this.tick;
            this.tasks.execute(() -> {
                if (!alive) {
                    return;
                }
                long start = System.nanoTime();
                ThreadUtil.runNamed(name, run);
                this.usage.add(tick, System.nanoTime() - start);
            });
        }

        /**
         * The count in the task name is read when the task is queued, not when it runs.
         */
        public void sendData() {

            this.execute("Send Dirty Chunks [" + this.dirtyChunkCount + "]", this::sendInternally);

        }

        public void sendWatchedChunks(Long2ObjectMap<BitSet> toSend) {
            this.execute("Send Watched Chuks", () -> fetchChunks(toSend, (chunks, regionPos) -> ServerMapManager.INSTANCE.sendWatchedChunks(this.dimension, regionPos, chunks)));

        }

        /**
         * Runs on the IO thread; the dirty set and count are reset only after every region has
         * been passed to the listeners.
         */
        private void sendInternally() {
            fetchChunks(this.dirtyChunks, (chunks, regionPos) -> ServerMapManager.INSTANCE.sendChunks(this.dimension, regionPos, chunks));
            this.dirtyChunks.clear();
            this.dirtyChunkCount = 0;
        }


        /**
         * Regions are opened on demand with create; a region that fails to open maps to null and
         * is skipped.
         */
        public void fetchChunks(Long2ObjectMap<BitSet> toFetch, ObjLongConsumer<List<MapChunk.TimedMapChunk>> result) {
            for (Long2ObjectMap.Entry<BitSet> entry : Long2ObjectMaps.fastIterable(toFetch)) {
                MapRegion region = regions.computeIfAbsent(entry.getLongKey(), this::create);
                if (region != null) {
                    result.accept(region.getChunks(entry.getValue()), entry.getLongKey());
                }
            }
        }

        /**
         * Opens regions with skipCreate, which differs from create only in the last MapRegion
         * constructor argument. The access cache is flushed once after all regions are written.
         * The flush queued afterwards runs after this task on the same thread, and listeners get a
         * copy of each list.
         */
        protected CompletableFuture<Void> bulkSave(Long2ObjectMap<List<MapChunk.TimedMapChunk>> chunks) {
            CompletableFuture<Void> future = executeTracked("Bulk Save Regions [" + chunks.size() + "]", () -> {
                for (Long2ObjectMap.Entry<List<MapChunk.TimedMapChunk>> entry : chunks.long2ObjectEntrySet()) {
                    long regionPos = entry.getLongKey();
                    MapRegion region = this.regions.computeIfAbsent(regionPos, this::skipCreate);
                    if (region == null) {
                        continue;
                    }
                    region.saveRewriting(entry.getValue());
                    access.add(regionPos, region.getNewestChunk());
                    ServerMapManager.INSTANCE.sendChunks(this.dimension, regionPos, new ObjectArrayList<>(entry.getValue()));
                }
                this.access.flush();
            });
            flush();
            return future;
        }

        /**
         * Runs on the IO thread. A bit is counted only the first time it is set, so
         * dirtyChunkCount is the number of distinct chunks. Past 32 * 32 * 10 = 10240 of them, the
         * chunks are sent and reset at once instead of waiting for the once-a-minute send.
         */
        public void save(MapChunk chunk, long gameTick) {
            this.execute("Save Chunk [" + chunk.x() + ", " + chunk.z() + "]", () -> {
                long regionPos = PosMath.chunkToRegion(chunk.chunkPos());
                MapRegion region = this.regions.computeIfAbsent(regionPos, this::create);
                if (region == null) {
                    return;
                }
                region.saveChunk(chunk.pos(), gameTick, chunk, region.isToDirty());
                this.access.add(regionPos, gameTick);
                BitSet set = this.dirtyChunks.computeIfAbsent(regionPos, key -> new BitSet(32 * 32));
                int index = chunk.regionIndex();
                if (!set.get(index)) {
                    set.set(index);
                    this.dirtyChunkCount++;
                }

                if (this.dirtyChunkCount > 32 * 32 * 10) {
                    ChunkVelrifen.LOGGER.info("Dirty Queue Overflowed");
                    this.sendInternally();
                }
            });

        }

        /**
         * Runs on the IO thread and scans only .dat files. A name like r.3.-2.dat splits into r,
         * 3, -2 and dat, giving region (3, -2). The time comes from the access cache, then from an
         * open region, then from the file itself; -1 means none, so the region is left out. Found
         * times are added to the access cache.
         */
        public void fetchPresentRegions(BiConsumer<Long2LongMap, Boolean> result) {
            this.execute("Fetch Present Regions", () -> {
                try (DirectoryStream<Path> walker = Files.newDirectoryStream(folder, this::matches)) {
                    Long2LongMap data = new Long2LongLinkedOpenHashMap();
                    for (Path file : walker) {
                        if (!alive) {
                            // If the storage closes mid-scan, the method returns without calling
                            // result at all.
                            return;
                        }
                        String[] name = file.getFileName().toString().split("\\.");
                        long position = ChunkPos.asLong(Integer.parseInt(name[1]), Integer.parseInt(name[2]));
                        long time = access.get(position);
                        if (time != -1) {
                            data.put(position, time);
                        } else {
                            MapRegion region = this.regions.get(position);
                            if (region != null) {
                                long newest = region.getNewestChunk();
                                access.add(position, newest);
                                data.put(position, newest);
                            } else {
                                time = RegionStorage.fetchNewestChunk(file);
                                if (time == -1) {
                                    continue;
                                }
                                data.put(position, time);
                                access.add(position, time);
                            }
                        }
                    }
                    result.accept(data, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an IO error the caller gets an empty map with a false flag.
                    result.accept(Long2LongMaps.EMPTY_MAP, false);
                }
            });

        }

        /**
         * When the region file does not exist, nothing happens and result is never called.
         */
        public void fetchChunks(long region, RegionTimes gameTick, ObjLongConsumer<List<MapChunk.TimedMapChunk>> result) {
            this.execute("Fetch Region [" + ChunkPos.getX(region) + ", " + ChunkPos.getZ(region) + "]", () -> {
                if (!exists(region)) {
                    return;
                }
                MapRegion opened = this.regions.computeIfAbsent(region, this::create);
                if (opened != null) {
                    result.accept(opened.fetchChunks(gameTick), region);
                }
            });

        }

        /**
         * Acts only on regions already open in the cache; regions not currently open are left
         * untouched.
         */
        public void deleteChunk(long chunk) {
            this.execute("Delete Chunk [" + ChunkPos.getX(chunk) + ", " + ChunkPos.getZ(chunk) + "]", () -> {
                MapRegion region = regions.get(PosMath.chunkToRegion(chunk));
                if (region == null) {
                    return;
                }
                region.deleteChunk(new ChunkPos(chunk));
            });


        }

        /**
         * Like deleteChunk, this only reaches regions already open in the cache.
         */
        public void deleteRegion(long regionPos) {
            this.execute("Delete Region [" + ChunkPos.getX(regionPos) + ", " + ChunkPos.getZ(regionPos) + "]", () -> {
                MapRegion region = regions.get(regionPos);
                if (region == null) {
                    return;
                }
                region.deleteAll();
            });
        }

        private boolean matches(Path path) {
            return path.toString().endsWith(".dat");
        }

        /**
         * Called every server tick; finished mapping futures are pruned here so the queue stays
         * small.
         */
        public void tick(long tick) {
            this.tick = tick;
            this.usage.process(tick);
            this.savingFutures.removeIf(Future::isDone);
        }

        public void flush() {
            // Pets change on the server thread, so they are saved here before the IO task is queued.
            this.pets.save();
            this.tasks.execute(() -> {
                // Only dirty regions are written, through save(MapRegion).
                regions.values().forEach(this::save);
                // Trim the cached regions down once too many are open
                if (regions.size() > 64) {
                    // For example, with 70 regions open, 54 are closed from the front until 16
                    // remain.
                    while (regions.size() > 16) {
                        close(this.regions.removeFirst());
                    }
                }

                // Registry and access cache are saved after the regions, on the same IO thread.
                this.registry.save();
                this.access.flush();
            });

        }

        /**
         * First waits for mapping jobs, polling every 5 ms, since they queue IO tasks. Then it
         * marks the storage dead, so queued execute tasks that have not started skip their work,
         * while flush tasks submitted directly still run. It stops the executor and waits up to a
         * minute, then saves and closes remaining regions on the calling thread. Interrupts are
         * swallowed.
         */
        public void close() {
            while (!this.savingFutures.isEmpty()) {
                this.savingFutures.removeIf(Future::isDone);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
            alive = false;
            this.tasks.shutdown();
            ChunkVelrifen.LOGGER.info("Saving " + this.dimension.location() + " Map Data");
            try {
                this.tasks.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
            }
            ChunkVelrifen.LOGGER.info("Saved " + this.dimension.location() + " Map Data");
            regions.values().forEach(this::saveAndClose);
            regions.clear();
            registry = null;
        }

        private void saveAndClose(MapRegion region) {
            save(region);
            close(region);
        }

        private void close(MapRegion region) {
            try {
                region.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Regions that are not dirty are not written.
         */
        private void save(MapRegion toSave) {
            if (!toSave.dirty()) {
                return;
            }
            toSave.flush(true);
        }

        /**
         * Checks for the r.X.Z.dat file that create and skipCreate open, using the region key's x
         * and z.
         */
        private boolean exists(long position) {
            int x = ChunkPos.getX(position), z = ChunkPos.getZ(position);
            return Files.exists(this.folder.resolve("r." + x + "." + z + ".dat"));
        }

        /**
         * Returns null after logging if the region file cannot be opened; callers skip null
         * regions.
         */
        private MapRegion skipCreate(long position) {
            int x = ChunkPos.getX(position), z = ChunkPos.getZ(position);
            try {
                return new MapRegion(this.folder.resolve("r." + x + "." + z + ".dat"), x, z, this.registry, true);
            } catch (IOException e) {
                e.printStackTrace();
                ChunkVelrifen.LOGGER.info("Couldn't create MapData", e);
            }
            return null;
        }

        /**
         * Like skipCreate but passes false as the last argument; computeIfAbsent does not store a
         * null result, so a failed open is retried next time.
         */
        private MapRegion create(long position) {
            int x = ChunkPos.getX(position), z = ChunkPos.getZ(position);
            try {
                return new MapRegion(this.folder.resolve("r." + x + "." + z + ".dat"), x, z, this.registry, false);
            } catch (IOException e) {
                e.printStackTrace();
                ChunkVelrifen.LOGGER.info("Couldn't create MapData", e);
            }
            return null;
        }

    }
}
