/*
 * Keeps the client's copy of a server-provided map on disk and routes server map traffic to it.
 * The singleton reacts to client events (login, logout, tick, frame, chat). When the server
 * answers a handshake, it builds one ClientLevelStorage per reported dimension. It then runs a
 * two-phase sync: SyncTracker gathers the server's per-region timestamps, each storage compares
 * them with local files, the combined result goes back as TrackSync, and missing regions are
 * requested one at a time as earlier ones arrive. Each storage runs its disk work on its own task
 * pools and counts pending tasks and time spent. Per-region ProcessQueue objects hold freshly
 * encoded image bytes so that later updates read them before they reach disk.
 */
package velrifen.client.map.storage;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongPriorityQueue;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import velrifen.ChunkVelrifen;
import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.chunk.InstancingCache;
import velrifen.client.map.chunk.MapCache;
import velrifen.client.map.hud.HudMap;
import velrifen.client.map.storage.ImageCache.LodedImageCache;
import velrifen.client.map.storage.WaypointStorage.Waypoint;
import velrifen.client.map.storage.saver.IImageSaver;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.texture.NativeAllocator.NativeImageType;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.IMapIntegration;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.client.map.utils.queues.PriorityExecutorPool;
import velrifen.client.utils.NativeImageUtils;
import velrifen.common.map.base.RegionTimes;
import velrifen.common.map.data.MapChunk;
import velrifen.common.map.data.MapChunk.TimedMapChunk;
import velrifen.common.map.data.MapRegion;
import velrifen.common.map.data.MapRegistry;
import velrifen.common.map.storage.AccessStorage;
import velrifen.common.map.storage.MapPermission;
import velrifen.common.map.storage.MapPermission.MapAction;
import velrifen.common.map.storage.RegionStorage;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket.HandshakeRequest;
import velrifen.common.networking.packets.ServerMapPacket.KnownPlayersRequest;
import velrifen.common.networking.packets.ServerMapPacket.LastStateRequest;
import velrifen.common.networking.packets.ServerMapPacket.SyncCache;
import velrifen.common.networking.packets.ServerMapPacket.SyncRequest;
import velrifen.common.networking.packets.ServerMapPacket.TrackSync;
import velrifen.common.utils.collections.Long2ObjectAccessMap;
import velrifen.common.utils.collections.Long2ObjectConcurrentOpenHashMap;
import velrifen.common.utils.collections.UsageTracker;
import velrifen.common.utils.misc.PosMath;
import velrifen.common.utils.misc.ThreadUtil;

/**
 * All map state hangs off the single instance below; a null currentMap means nothing else here
 * holds live data.
 */
public class ClientMapManger {

    public static final ClientMapManger INSTANCE = new ClientMapManger();
    
    /**
     * Built when the class initialises, so it reads the game directory before any map exists; it
     * is saved on unload and every 128 loaded ticks while dirty.
     */
    PlayerSkinCache skinCache = new PlayerSkinCache(getSkinCache());    
    /**
     * Linked map, so iteration follows the order of the server's dimension map; filled in
     * onLoginPacket and closed and emptied in unloadMap. Every routing method below returns
     * quietly for a dimension missing here.
     */
    Map<ResourceKey<Level>, ClientLevelStorage> dimensions = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Searched linearly by getPlayerName and getPlayer; while it is empty, onTick asks the server
     * for players every 10 ticks instead of every 1200.
     */
    Set<GameProfile> knownProfiles = new ObjectLinkedOpenHashSet<>();
    /**
     * Replaced wholesale by the login packet and reset to empty on unload, so hasPermission
     * answers false while no map is loaded.
     */
    EnumSet<MapPermission.MapAction> permissions = EnumSet.noneOf(MapPermission.MapAction.class);
    /**
     * Null while no map is loaded; created from waypoints.json under the map's base path.
     */
    WaypointStorage waypoints;    
    /**
     * Non-null only from the login packet until every dimension has reported its prepared sync
     * set; late answers arriving after that are dropped.
     */
    SyncTracker tracker;
    
    /**
     * Map id sent by the server; a repeat login packet with the same id is ignored.
     */
    UUID currentMap;
    /**
     * Advances only while a map is loaded, because onTick returns before incrementing otherwise,
     * and it is not reset on unload.
     */
    long tick;
    /**
     * Set by a login packet and cleared when the server reports the map disabled; onConfigChanged
     * compares the config against it.
     */
    boolean enabled = false;

    @SubscribeEvent
    public void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // The handshake is sent only when the client config allows the map, while the global map
        // is told about the join either way.
        if(MapConfigs.Client.ENABLE_MAP.get())
            NetworkManager.INSTANCE.sendToServer(new HandshakeRequest());
        
        GlobalMap.INSTANCE.onJoined(event.getPlayer());
    }

    @SubscribeEvent
    public void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out tears down every dimension storage, and each close waits for its queued work
        // before saving.
        unloadMap();
    }

    /**
     * Does nothing when the wanted state already matches enabled; switching on sends a fresh
     * handshake, switching off unloads at once.
     */
    public void onConfigChanged() {
        var newMap = MapConfigs.Client.ENABLE_MAP.get();
        
        if(enabled == newMap)
            return;
        
        if(newMap)
            NetworkManager.INSTANCE.sendToServer(new HandshakeRequest());
        else
            unloadMap();        
    }

    public boolean isMapLoaded() {
        return this.currentMap != null;
    }

    /**
     * Closing each storage first lets it drain its pools and save regions before the map is
     * dropped. The screen caches are unloaded only if a map was loaded, so a repeated call mostly
     * finds an empty dimension map and null fields.
     */
    private void unloadMap() {
        this.dimensions.values().forEach(ClientLevelStorage::close);
        this.dimensions.clear();
        if(this.currentMap != null)
            FullMapScreen.unloadCaches();
        this.currentMap = null;
        this.tracker = null;
        this.waypoints = null;
        GlobalMap.INSTANCE.unload();
        SyncCache.onLoggedOut();
        skinCache.save();
        this.permissions = EnumSet.noneOf(MapPermission.MapAction.class);
    }
       
    @SubscribeEvent
    public void onServerReloaded(TagsUpdatedEvent event) {
        if(event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED)
            GlobalMap.INSTANCE.onCacheInvalidated();
    }
    
    @SuppressWarnings("deprecation")
    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        // Nothing is ticked, flushed or requested while no map is loaded.
        if(this.currentMap == null)
            return;

        Minecraft.getInstance().getProfiler().push("Pregen Map");
        // With the pre-increment, flushes happen at ticks 128, 256, 384 and so on; each storage
        // flush only queues tasks, so the client thread does not wait on disk here.
        if((++this.tick) % 128 == 0) {
            this.dimensions.values().forEach(ClientLevelStorage::flush);
            if(this.skinCache.isDirty())
                this.skinCache.save();
        }
        // Sends the ids already known. At tick 1200 this always fires; with no profiles known, it
        // also fires at ticks 10, 20, 30 and so on until an answer adds some.
        if(this.tick % 1200 == 0 || (this.knownProfiles.isEmpty() && this.tick % 10 == 0))
            NetworkManager.INSTANCE.sendToServer(new KnownPlayersRequest(this.knownProfiles.stream()
                .map(GameProfile::getId)
                .collect(ObjectLinkedOpenHashSet.toSet())));

        // The global map receives the same loaded-tick counter used for the flush schedule above.
        GlobalMap.INSTANCE.tick(this.tick);
        
        Player player = Minecraft.getInstance().player;
        // The HUD map is fed the player's current dimension, type and block position on every
        // loaded tick before it runs its own tick.
        HudMap.INSTANCE.setDimension(player.level().dimension(), player.level().dimensionType());
        HudMap.INSTANCE.setPosition(player.blockPosition());
        HudMap.INSTANCE.tick();
        // Each storage tick advances that storage's own counter, which buckets its task timing
        // samples.
        this.dimensions.values().forEach(ClientLevelStorage::tick);
        Minecraft.getInstance().getProfiler().pop();
    }
    
    @SubscribeEvent
    public void onFrameStart(RenderFrameEvent.Pre event) {
        // Runs on every frame, map loaded or not; the null check covers frames drawn without a
        // player, such as menus.
        LocalPlayer player = Minecraft.getInstance().player;
        if(player != null) {
            FullMapScreen.SCREEN.followDimension(player.level().dimension());
            FullMapScreen.SCREEN.onPlayerMoved(player.getPosition(event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        }
    }
    
    /**
     * Lowest priority makes this handler run after the others, so it sees the message as they left
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onMessageReceived(ClientChatReceivedEvent event) {
        
        // Waypoint rewriting only happens while a map is loaded.
        if(this.currentMap == null)
            return;
        
        // If the text matches the integration's waypoint format and the integration rewrote it
        // using generateComponent, the native parsing below is skipped.
        if(IMapIntegration.MapSupport.INSTANCE.isJourneyMapWaypoint(event.getMessage().getString()) && IMapIntegration.MapSupport.INSTANCE.integrateIntoJourneyMapMessage(event.getMessage(), this::generateComponent, event::setMessage))
            return;
        
        try {
            // parseChat returns null for ordinary chat, which is left untouched; any parse
            // exception is printed and the message is also left as it was.
            var way = Waypoint.parseChat(event.getMessage().getString());
            if(way == null)
                return;
            event.setMessage(generateComponent(true, way));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * With value true, builds the coordinate text with hover help and a click event carrying the
     * waypoint's chat form; with value false, it returns a fixed translated line and ignores
     * result.
     */
    private Component generateComponent(boolean value, Waypoint result) {
        if(value) {
            MutableComponent text = Component.empty();
            text.append(TextUtil.translateStyled("gui.chunk_pregen.servermap.waypoint.header", ChatFormatting.GOLD, ChatFormatting.UNDERLINE)).append("\n");
            text.append(TextUtil.translateStyled("gui.chunk_pregen.servermap.waypoint.body", ChatFormatting.AQUA));
            
            // The extra hover line is added only when a real map integration is present, not the
            // dummy one.
            if(!IMapIntegration.MapSupport.INSTANCE.isDummy())
                text.append("\n").append(TextUtil.translateStyled("gui.chunk_pregen.servermap.waypoint.journey", ChatFormatting.AQUA));
            
            var style = Style.EMPTY.applyFormat(ChatFormatting.AQUA)
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, text))
                .withClickEvent(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, result.toChat()));
            return TextUtil.translate("gui.chunk_pregen.servermap.waypoint.text", result.x(), result.y(), result.z()).withStyle(style);
        } else {
            return TextUtil.translateStyled("gui.chunk_pregen.servermap.waypoint.journeyHack", ChatFormatting.AQUA);
        }
    }

    /**
     * Logs the numeric reason and clears enabled even when nothing was loaded; the unload only
     * runs if a map is loaded.
     */
    public void onMapDisabled(int reason) {
        ChunkVelrifen.LOGGER.info("Map didn't load: Reason: " + reason);
        this.enabled = false;
        if(this.currentMap == null)
            return;
        unloadMap();
    }

    public void onLoginPacket(UUID id, Map<ResourceKey<Level>, ResourceKey<DimensionType>> knownDims, EnumSet<MapPermission.MapAction> permissions) {
        // The same id means this map is already loaded, and a disabled config refuses the map, so
        // either case leaves all state as it is.
        if(Objects.equals(id, this.currentMap) || !MapConfigs.Client.ENABLE_MAP.get())
            return;
        this.currentMap = id;
        this.permissions = permissions;
        this.enabled = true;
        
        // Resolves to the game directory's pregen/server_map_cache/<id with '-' replaced by '_'>,
        // with separate data and images trees below it.
        var basePath = getBasePath(id);
        // Dimension types are looked up in the live connection's registry, so this needs an active
        // connection.
        var registry = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.DIMENSION_TYPE);
        
        Map<ResourceKey<Level>, DimensionType> conDims = new Object2ObjectLinkedOpenHashMap<>();
        for(var entry : knownDims.entrySet()) {
            var dimension = entry.getKey();
            var dimType = registry.get(entry.getValue());
            conDims.put(dimension, dimType);
            var location = dimension.location();
            // Each dimension gets folders like data/<namespace>/<path> and
            // images/<namespace>/<path>, built by appendDimension.
            this.dimensions.put(dimension, new ClientLevelStorage(appendDimension(basePath.resolve("data"), location), appendDimension(basePath.resolve("images"), location), dimension, dimType));
        }
        this.waypoints = new WaypointStorage(basePath.resolve("waypoints.json"));
        // The tracker starts out waiting on every reported dimension, so no storage compares state
        // until all have answered.
        this.tracker = new SyncTracker(knownDims.keySet());
        // One request lists every dimension; the answers come back per dimension through
        // onLastStateReceived.
        NetworkManager.INSTANCE.sendToServer(new LastStateRequest(new ObjectArrayList<>(knownDims.keySet())));
        
        ChunkVelrifen.LOGGER.info("Started Loading Map");
        
        HudMap.INSTANCE.onJoined(Minecraft.getInstance().player);
        HudMap.INSTANCE.onSetupCompleted();
        // The global map gets the dimension-to-type mapping resolved from the registry above.
        GlobalMap.INSTANCE.loadStoredMap(conDims);
    }

    public void OnProfilesReceived(List<GameProfile> profiles) {
        // Profiles are merged by set equality; earlier entries stay in place and keep the linked
        // iteration order.
        this.knownProfiles.addAll(profiles);
    }
    
    public WaypointStorage getWaypoints() {
        return this.waypoints;
    }
    
    public PlayerSkinCache getPlayerCache() {
        return this.skinCache;
    }

    public boolean hasPermission(MapAction action) {
        return this.permissions.contains(action);
    }
       
    /**
     * Returns "<Unknown>" for null and the first profile with the same id and a non-null name;
     * otherwise it falls back to the UUID string.
     */
    public String getPlayerName(UUID id) {
        if(id == null)
            return "<Unknown>";
        
        for(var profile : this.knownProfiles) {
            if(id.equals(profile.getId()) && profile.getName() != null)
                return profile.getName();
        }
        
        return id.toString();
    }
    
    /**
     * Unlike getPlayerName, this returns the first profile with the same id even if that profile
     * has no name.
     */
    public GameProfile getPlayer(UUID id) {
        if(id == null)
            return null;
        
        for(var profile : this.knownProfiles) {
            if(id.equals(profile.getId()))
                return profile;
        }
        
        return null;
    }
    
    /**
     * Makes folder-safe names: for example, namespace "my-mod" with path "sub/dim.v2" becomes
     * my_mod/sub_dim_v2, since '.' and '-' are replaced in the namespace and '/', '.' and '-' in
     * the path.
     */
    private Path appendDimension(Path path, ResourceLocation dimension) {
        return path.resolve(dimension.getNamespace().replaceAll("[.-]", "_")).resolve(dimension.getPath().replaceAll("[/.-]", "_"));
    }

    /**
     * Synchronized with onPrepped because storage pool threads call back into the tracker. Phase
     * one removes each answering dimension from awaiting, and failed answers keep no data. When
     * all have answered, prepWaiting puts back only those with data. For example, with two
     * dimensions where the second fails, phase two waits on the first alone until its storage
     * reports through onPrepped.
     */
    public synchronized void onLastStateReceived(ResourceKey<Level> dim, Long2LongMap knownRegions, boolean success) {
        if(this.tracker == null)
            return;
        
        this.tracker.onReceived(dim, knownRegions, success);
        
        if(this.tracker.isReady()) {
            this.tracker.prepWaiting();
            // No dimension answered with data, so no storage reports back: the sync ends here.
            if(this.tracker.isReady()) {
                // With awaiting empty, onPrepped's remove(null) changes nothing and isReady is
                // true, so an empty TrackSync is sent and downloads are started.
                onPrepped(null, LongSets.EMPTY_SET);
                return;
            }
            this.tracker.getData().forEach((dimension, regionTimes) -> {
                var storage = this.dimensions.get(dimension);
                if(storage == null)
                    return;
                // Each storage compares the timestamps on its own data pool and reports back
                // through onPrepped from that pool's thread.
                storage.processLastState(regionTimes, this::onPrepped);
            });
            // Only the received maps are dropped; awaiting still lists the dimensions whose
            // prepared sets are outstanding.
            this.tracker.clear();
        }
    }
    
    private synchronized void onPrepped(ResourceKey<Level> dimension, LongSet data) {
        // A null tracker means the sync already finished or the map was unloaded, so late reports
        // are ignored.
        if(this.tracker == null)
            return;
        
        this.tracker.onPrepped(dimension, data);
        if(this.tracker.isReady()) {
            // The packet carries only dimensions with non-empty sets, because
            // SyncTracker.onPrepped discards empty ones.
            NetworkManager.INSTANCE.sendToServer(new TrackSync(this.tracker.getFinishedData()));
            this.tracker = null;
            
            // Starts the download chain: each call sends at most one region request, and every
            // received region file queues the next. For example, three pending regions are
            // requested now, after the first arrives, and after the second arrives.
            this.dimensions.values().forEach(ClientLevelStorage::queueNextTask);
        }
    }

    public void onRegionFileReceived(ResourceKey<Level> dim, long region, List<TimedMapChunk> chunks) {
        var storage = this.dimensions.get(dim);
        if(storage == null)
            return;
        // Chunks are saved before the next request is queued; both go on the same storage's data
        // pool at high priority.
        storage.saveChunks(region, chunks);
        storage.queueNextTask();
    }
    
    public void onChunkReceived(ResourceKey<Level> dim, TimedMapChunk chunk) {
        var storage = this.dimensions.get(dim);
        if(storage == null)
            return;
        // A single pushed chunk is only saved; unlike a region file, it does not advance the
        // download queue.
        storage.saveChunk(chunk);
    }

    public void storeChunkImage(ResourceKey<Level> dim, long regionPos, long gameTick, Map<DrawMode, NativeImage[]> images, LongList toUpload) {
        var storage = this.dimensions.get(dim);
        if(storage == null)
            return;
        // The storage re-encodes and writes each LOD image asynchronously; a dimension missing
        // from the map drops the images here untouched.
        storage.saveChunkImage(regionPos, images, toUpload, gameTick);
    }

    /**
     * Image loading runs in parallel for every dimension, but region data is held back until all
     * images are in, and each dimension's data then waits for the previous dimension's whole load.
     * For example, with two dimensions, both load images; once both are done, the first processes
     * regions, and the second starts after the first completes.
     */
    public void loadInitialMaps(Collection<ResourceKey<Level>> toLoad, ChunkPos center, BiConsumer<ResourceKey<Level>, LoadingRegion> result) {
        int cores = Runtime.getRuntime().availableProcessors();
        // One image thread per core, with a 1 ms keep-alive and core-thread timeout, so the
        // threads exit as soon as loading goes idle.
        var imageLoaders = new ThreadPoolExecutor(cores, cores, 1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        imageLoaders.allowCoreThreadTimeOut(true);
        var mainProcesses = Executors.newFixedThreadPool(4);
        // A single thread serialises the bookkeeping on the set of pending dimensions and runs the
        // final step below.
        var subTasks = Executors.newFixedThreadPool(1);
        Set<ResourceKey<Level>> queue = Collections.newSetFromMap(new ConcurrentHashMap<>());
        CompletableFuture<Void> syncFuture = new CompletableFuture<>();
        CompletableFuture<Void> chainedTask = CompletableFuture.completedFuture(null);
        List<CompletableFuture<Void>> tasks = new ObjectArrayList<>();
        long time = System.nanoTime();
        
        for(var dim : toLoad) {
            var storage = this.dimensions.get(dim);
            if(storage == null)
                continue;
            queue.add(dim);
            var current = chainedTask;
            
            // The syncher runs when this dimension's images are loaded: it removes the dimension
            // from the pending set, completes syncFuture when the set is empty, and returns the
            // images once both syncFuture and the previous dimension's chain have finished.
            chainedTask = storage.loadInitialMap(center, result, loaded -> {
                subTasks.execute(() -> {
                    queue.remove(dim);
                    if(queue.isEmpty())
                        syncFuture.complete(null);
                });
                
                return syncFuture.thenCombine(current, (ignored, v) -> loaded);
            }, mainProcesses, imageLoaders);
            tasks.add(chainedTask);
        }
        
        // After every dimension finishes, the timing is logged and the pools are shut down.
        // Maintenance checks are queued, downloads are started and the loading flag is cleared,
        // all on the single bookkeeping thread.
        CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).thenRunAsync(() -> {
            ChunkVelrifen.LOGGER.info("Loading all dimensions took: " + ((System.nanoTime() - time) / 1000000) + "ms");
            mainProcesses.shutdown();
            subTasks.shutdown();
            imageLoaders.shutdown();
            this.dimensions.values().forEach(ClientLevelStorage::runMaintanceChecks);
            this.dimensions.values().forEach(ClientLevelStorage::queueNextTask);
            FullMapScreen.SCREEN.setMapLoadingState(false);
        }, subTasks);
        // The flag is raised on the calling thread right after the work is scheduled; the
        // completion step above lowers it.
        FullMapScreen.SCREEN.setMapLoadingState(true);
    }

    public void fetchRegion(ResourceKey<Level> dim, long region, boolean priority, CompletableFuture<List<MapChunk>> result) {
        var storage = this.dimensions.get(dim);
        if(storage == null) {
            // An unknown dimension answers at once with an empty list, so the caller's future
            // never stays pending.
            result.complete(ObjectLists.emptyList());
            return;
        }
        storage.fetchRegion(region, priority, result);
    }

    public void fetchTexture(ResourceKey<Level> dim, long position, int total, int lodLimit, boolean hud, DrawMode focused, ITextureRecevier result) {
        var storage = this.dimensions.get(dim);
        if(storage == null) {
            // An unknown dimension gets an immediate callback with an empty map and the requested
            // LOD limit.
            result.receiveTextures(lodLimit, position, new Object2ObjectLinkedOpenHashMap<>());
            return;
        }
        storage.fetchTextures(position, total, lodLimit, focused, hud, result);
    }

    public void deleteChunk(ResourceKey<Level> dim, long chunkPos, long currentTick) {
        var storage = this.dimensions.get(dim);
        if(storage == null)
            return;
        storage.deleteChunk(chunkPos, currentTick);
    }

    public void deleteRegion(ResourceKey<Level> dim, long regionPos) {
        var storage = this.dimensions.get(dim);
        if(storage == null)
            return;
        storage.deleteRegion(regionPos);
    }

    @SuppressWarnings("resource")
    public void onServerChunksDeleted(ResourceKey<Level> dim, LongList chunks) {
        var storage = this.dimensions.get(dim);
        if(storage == null)
            return;
        // Rewritten images are stamped with the current level game time, and each chunk is also
        // removed from the global map.
        long currentTick = Minecraft.getInstance().level.getGameTime();
        for(int i = 0, count = chunks.size(); i < count; i++) {
            var chunk = chunks.getLong(i);
            storage.deleteChunk(chunk, currentTick);
            GlobalMap.INSTANCE.deleteChunk(chunk);
        }
    }
    
    public int taskQueue(ResourceKey<Level> dim) {
        var storage = this.dimensions.get(dim);
        // Unknown dimensions report zero pending tasks.
        return storage == null ? 0 : storage.taskQueue();
    }
    
    public int[] countDownloads(ResourceKey<Level> dim) {
        var storage = this.dimensions.get(dim);
        // Returns {remaining, total} downloads, or {0, 0} for an unknown dimension.
        return storage == null ? new int[2] : new int[] {
            storage.leftDownload(),
            storage.maxDownload()
        };
    }
    
    public UsageTracker.LongSummary getUsage(ResourceKey<Level> dim) {
        var storage = this.dimensions.get(dim);
        // Unknown dimensions yield a fresh, empty summary instead of null.
        return storage == null ? new UsageTracker.LongSummary() : storage.getUsage().summary();
    }
    
    private static Path getSkinCache() {
        // Resolves to pregen/image_cache under the game directory; it is shared by all servers.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("pregen/image_cache");
    }
    
    private Path getBasePath(UUID id) {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("pregen/server_map_cache").resolve(id.toString().replace("-", "_"));
    }

    /**
     * Carries the image age used by LoadingRegion.shouldRedraw, plus per-mode arrays indexed by
     * LOD 0 to 4; the initial load fills only slot 4.
     */
    public static record LoadingImage(long gameTime, Map<DrawMode, NativeImage[]> images) {}

    /**
     * Collects one region's chunks and images during the initial map load and passes them on
     * through the result callback of loadInitialMaps.
     */
    public static class LoadingRegion {
        long region;
        int lodLimit;
        long newestChunk;
        long newestImage;
        InstancingCache cache = new InstancingCache();
        Map<DrawMode, NativeImage[]> images = Object2ObjectMaps.emptyMap();
        List<MapCache> chunks = ObjectLists.emptyList();
        
        public LoadingRegion(long region) {
            this.region = region;
        }
        
        /**
         * loadInitialMap calls this with lodLimit 4 and only after chunks were found for the
         * region.
         */
        public void with(int lodLimit, LoadingImage images) {
            this.lodLimit = lodLimit;
            this.images = images.images();
            this.newestImage = images.gameTime();
        }
        
        public void with(List<MapCache> chunks, long newestChunk) {
            this.chunks = chunks;
            this.newestChunk = newestChunk;
        }
        
        public boolean hasData() {
            return this.chunks.size() > 0;
        }
        
        /**
         * True when some chunk is newer than the stored images. For example, a chunk at tick 5000
         * against images from 4800 redraws, and images with age 0 from a failed lookup lose to any
         * chunk with a positive tick.
         */
        public boolean shouldRedraw() {
            return this.newestChunk > this.newestImage;
        }
        
        public long newestChunk() {
            return this.newestChunk;
        }
        
        public long getRegion() {
            return this.region;
        }
        
        public List<MapCache> chunks() {
            return this.chunks;
        }
        
        public InstancingCache cache() {
            return this.cache;
        }
        
        public int getLodLimit() {
            return this.lodLimit;
        }
        
        public Map<DrawMode, NativeImage[]> images() {
            return this.images;
        }
        
        /**
         * Drops the chunk list but keeps the images and the instancing cache.
         */
        public void releaseChunks() {
            this.chunks = ObjectLists.emptyList();
        }
        
        public void cleanup() {
            // Frees this region's images as save-file allocations; they must not be used
            // afterwards.
            cleanup(this.images, NativeImageType.SAVE_FILE);
        }
        
        @SuppressWarnings("resource")
        public static void cleanup(Map<DrawMode, NativeImage[]> images, NativeImageType type) {
            for(var image : images.values()) {
                for(int i = 0, count = image.length; i < count; i++) {
                    if(image[i] != null)
                        NativeAllocator.deallocate(image[i], type);
                }
            }
        }
    }

    /**
     * Holds one dimension's map: region data files, per-mode LOD image caches, the download queue
     * and three task pools. Every public operation is queued on a pool, not done on the caller's
     * thread.
     */
    public static class ClientLevelStorage {
        
        /**
         * Cleared first in close; every submit wrapper and long loop checks it, so work arriving
         * later takes its dropped path.
         */
        boolean alive = true;
        Path dataFolder;
        Path imageFolder;
        AccessStorage access;
        /**
         * Created lazily by computeIfAbsent, so whichever factory creates a mode's cache first
         * (prefetch or normal) decides the cache used from then on.
         */
        Map<DrawMode, LodedImageCache> cache = new ConcurrentHashMap<>();
        ResourceKey<Level> dimension;
        DimensionType dimType;
        MapRegistry registry;
        /**
         * Open region files by position; flush closes them in removeFirst order once more than 64
         * are open.
         */
        Long2ObjectAccessMap<MapRegion> regions = new Long2ObjectAccessMap<>();
        /**
         * Pending encoded image bytes per region; a queued texture task removes an entry once no
         * thread holds or waits on its lock.
         */
        Long2ObjectMap<ProcessQueue> savingQueue = new Long2ObjectConcurrentOpenHashMap<>();
        PriorityExecutorPool tasks;
        PriorityExecutorPool imageTasks;
        PriorityExecutorPool maintanceTasks;
        /**
         * FIFO of region positions still to request; processLastState fills it sorted by distance,
         * and close empties it.
         */
        LongPriorityQueue toDownload = new LongArrayFIFOQueue();
        /**
         * Counts tasks queued or running on any of the data and image pools, plus region files
         * still to process in the initial load; each path decrements it once.
         */
        AtomicInteger started = new AtomicInteger();
        /**
         * Size of the last download list, kept for progress display and reset to 0 once the queue
         * drains.
         */
        int maxDownload = 0;
        
        /**
         * Overwritten, not added to, by fetchTextures with the caller's current total for map
         * textures; hudQueue does the same for HUD requests.
         */
        AtomicInteger textureQueue = new AtomicInteger();
        AtomicInteger hudQueue = new AtomicInteger();

        /**
         * Samples task durations in nanoseconds, keyed by the storage tick at which each task was
         * submitted.
         */
        UsageTracker usage = new UsageTracker(1200);
        long tick = 0;
        /**
         * Level game time when the storage was built, passed to every image cache created later.
         */
        final long bootTick;
        
        @SuppressWarnings("resource")
        public ClientLevelStorage(Path dataFolder, Path imageFolder, ResourceKey<Level> dimension, DimensionType dimType) {
            this.dataFolder = dataFolder;
            this.imageFolder = imageFolder;
            this.dimension = dimension;
            this.dimType = dimType;
            tasks = new PriorityExecutorPool(1, "Pregen Client Map IO [" + dimension.location() + "] Queue", false);
            imageTasks = new PriorityExecutorPool(1, "Pregen Client Texture IO [" + dimension.location() + "] Queue", false);
            maintanceTasks = new PriorityExecutorPool(4, "Pregen Client Maintance IO [" + dimension.location() + "] Queue", true);
            
            // Failure to create the folders is only printed; construction continues and later file
            // access fails on its own.
            if(Files.notExists(dataFolder))
                try {
                    Files.createDirectories(dataFolder);                
                } catch(IOException e) {
                    e.printStackTrace();
                }
            
            if(Files.notExists(imageFolder)) {
                try {
                    Files.createDirectories(imageFolder);                
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            // Both files live in the dimension's data folder and are created per dimension.
            this.registry = new MapRegistry(dataFolder.resolve("registry.nbt"));
            this.access = new AccessStorage(dataFolder.resolve("access.bin"));
            // Reads the current client level, so a storage can only be built while a level is
            // present.
            bootTick = Minecraft.getInstance().level.getGameTime();
        }
        
        protected void runMaintanceChecks() {
            ChunkVelrifen.LOGGER.info("Starting Migration [" + this.dimension + "] Checks");
            // Each cache that already exists queues its own migration work on the maintenance
            // pool.
            this.cache.values().forEach(imageCache -> imageCache.checkForMaintance(this.maintanceTasks));
            // The completion log is queued with priority 100000 after the caches' checks.
            this.maintanceTasks.executePriority(100000, "Migration Completed", () -> ChunkVelrifen.LOGGER.info("Finished Migration [" + this.dimension + "] Checks"));
        }
        
        @SuppressWarnings("resource")
        private LodedImageCache ofType(DrawMode type) {
            // Five LOD levels, indices 0 to 4, without prefetching; every loader here indexes LODs
            // in that range.
            return new LodedImageCache(this.imageFolder.resolve(type.folder()), 5, false, type, this.bootTick);
        }
        
        @SuppressWarnings("resource")
        private LodedImageCache ofPrefetchType(DrawMode type) {
            return new LodedImageCache(this.imageFolder.resolve(type.folder()), 5, true, type, this.bootTick);
        }
        
        public UsageTracker getUsage() {
            return this.usage;
        }
        
        public void tick() {
            this.tick++;
            // The usage tracker gets the new tick so it can age out samples.
            this.usage.process(this.tick);
        }
        
        public int taskQueue() {
            // Sums all counted work: data and image tasks plus the last reported texture and HUD
            // totals.
            return this.started.get() + this.textureQueue.get() + this.hudQueue.get();
        }
        
        public int maxDownload() {
            return this.maxDownload;
        }
        
        public int leftDownload() {
            // Remaining region requests; maxDownload gives the total for a progress fraction.
            return this.toDownload.size();
        }
        
        private void executePriority(String name, Runnable run) {
            executePriority(name, run, () -> {});
        }
        
        /**
         * A task that is dropped because the storage closed runs dropped instead, so a waiting
         * caller is still answered.
         */
        private void executePriority(String name, Runnable run, Runnable dropped) {
            if(!this.alive) {
                dropped.run();
                return;
            }
            this.started.incrementAndGet();
            long tick = this.tick;
            this.tasks.executeHighPriority(name, () -> {
                if(!this.alive) {
                    this.started.decrementAndGet();
                    dropped.run();
                    return;
                }
                long time = System.nanoTime();
                
                run.run();
                this.started.decrementAndGet();
                this.usage.add(tick, System.nanoTime() - time);
            });
        }
        
        private void execute(String name, Runnable run) {
            execute(name, run, () -> {});
        }
        
        /**
         * Same accounting as executePriority, but queued at low priority on the data pool, so
         * high-priority saves and downloads overtake it.
         */
        private void execute(String name, Runnable run, Runnable dropped) {
            if(!this.alive) {
                dropped.run();
                return;
            }
            this.started.incrementAndGet();
            long tick = this.tick;
            this.tasks.executeLowPriority(name, () -> {
                if(!this.alive) {
                    this.started.decrementAndGet();
                    dropped.run();
                    return;
                }
                long time = System.nanoTime();
                
                run.run();
                this.started.decrementAndGet();
                this.usage.add(tick, System.nanoTime() - time);
            });
        }
        
        private void executeTexture(String name, Runnable run) {
            executeTexture(name, run, () -> {});
        }
        
        /**
         * Goes to the separate image pool, yet still counts into started, so taskQueue covers
         * image I/O too.
         */
        private void executeTexture(String name, Runnable run, Runnable dropped) {
            if(!this.alive) {
                dropped.run();
                return;
            }
            
            this.started.incrementAndGet();
            long tick = this.tick;
            this.imageTasks.executeLowPriority(name, () -> {
                if(!this.alive) {
                    this.started.decrementAndGet();
                    dropped.run();
                    return;
                }
                long time = System.nanoTime();
                
                run.run();
                this.started.decrementAndGet();
                this.usage.add(tick, System.nanoTime() - time);
            });
        }
                
        @SuppressWarnings("resource")
        public void saveChunkImage(long regionPos, Map<DrawMode, NativeImage[]> images, LongList toUpload, long gameTick) {
            if(!this.alive)
                return;
            // A full render replaces whole images, while a partial one copies only the rectangles
            // in toUpload into the stored image.
            boolean fullRender = GreedyMesher.isFullRender(toUpload); 
            
            var queue = this.savingQueue.computeIfAbsent(regionPos, key -> new ProcessQueue());
            // Also records whether every mode in this update was touched before, which decides
            // what get returns for cleared slots.
            queue.enqueue(images.keySet());
            for(var entry : images.entrySet()) {
                if(!this.alive)
                    break;
                var mode = entry.getKey();
                var data = entry.getValue();
                var imageCache = this.cache.computeIfAbsent(mode, this::ofType);
                for(int i = 0, count = data.length; i < count; i++) {
                    if(!this.alive)
                        break;
                    // Copied into a final local so the queued lambdas see this LOD, not the loop
                    // counter.
                    int lod = i;
                    var drawn = data[i];
                    
                    if(fullRender) {
                        if(NativeImageUtils.isEmpty(drawn)) {
                            // An empty result removes any pending bytes and deletes the file,
                            // leaving no blank image on disk.
                            queue.remove(mode, lod);                            
                            executeTexture("Deleting Image", () -> imageCache.remove(regionPos, lod));
                        } else {
                            try {
                                var imageData = IImageSaver.DEFAULT.write(drawn, mode);
                                queue.store(mode, lod, imageData);
                                executeTexture("Saving Image", () -> imageCache.store(regionPos, gameTick, lod, imageData));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Pending bytes from an earlier update win over the file on disk, so
                        // back-to-back partial updates build on each other.
                        NativeImage stored = imageCache.loadImage(regionPos, lod, queue.get(mode, lod));
                        if(!this.alive) {
                            // Once closed, a loaded image is freed without being merged or
                            // written.
                            if(stored != null)
                                NativeAllocator.deallocate(stored, NativeImageType.SAVE_FILE);
                            continue;
                        }
                        // With nothing stored yet, a partial update saves the drawn image as is,
                        // unless it is empty.
                        if(stored == null) {
                            if(!NativeImageUtils.isEmpty(drawn)) {
                                try {
                                    var imageData = IImageSaver.DEFAULT.write(drawn, mode);
                                    queue.store(mode, lod, imageData);
                                    executeTexture("Saving Image", () -> imageCache.store(regionPos, gameTick, lod, imageData));
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            continue;
                        }
                        for(int j = 0, size = toUpload.size(); j < size; j++) {
                            long region = toUpload.getLong(j);
                            // Each packed rectangle is shifted down by the LOD. For example, x 32,
                            // y 48, width 16, height 16 becomes 8, 12, 4, 4 at LOD 2.
                            NativeImageUtils.copyArea(GreedyMesher.decodeX(region) >> lod, GreedyMesher.decodeY(region) >> lod, GreedyMesher.decodeWidth(region) >> lod, GreedyMesher.decodeHeight(region) >> lod, drawn, stored);
                        }
                        if(NativeImageUtils.isEmpty(stored)) {
                            queue.remove(mode, lod);                            
                            executeTexture("Deleting Image", () -> imageCache.remove(regionPos, lod));
                            // The merged image was allocated by loadImage and is freed here in
                            // both branches after encoding.
                            NativeAllocator.deallocate(stored, NativeImageType.SAVE_FILE);
                        } else {
                            try {
                                var imageData = IImageSaver.DEFAULT.write(stored, mode);
                                queue.store(mode, lod, imageData);
                                executeTexture("Saving Image", () -> imageCache.store(regionPos, gameTick, lod, imageData));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            NativeAllocator.deallocate(stored, NativeImageType.SAVE_FILE);
                        }
                    }
                }
            }
            // Unlocking before the queue is discarded lets the next waiting update proceed with
            // the bytes stashed above.
            queue.dequeue();
            
            // Queued after this call's writes on the image pool; the entry is removed only if no
            // thread holds or waits on the lock by then.
            executeTexture("Dequeue", () -> {
                if(queue.canUnload())
                    this.savingQueue.remove(regionPos);
            });
        }
        
        /**
         * For each region file, fetches its chunks into a LoadingRegion. Regions without chunks
         * have their images freed and are skipped; the others get the images with LOD limit 4 and
         * go to the result callback.
         */
        public CompletableFuture<Void> loadInitialMap(ChunkPos center, BiConsumer<ResourceKey<Level>, LoadingRegion> result, LoadingSyncher syncStep, Executor resourceLoader, Executor imageLoader) {
            return iterateRegions(center, (mapRegion, loading) -> {
                var region = new LoadingRegion(mapRegion.pos());
                mapRegion.fetchChunks(region::with, region.cache);
                
                if(!region.hasData()) {
                    LoadingRegion.cleanup(loading.images(), NativeImageType.SAVE_FILE);
                    return;
                }
                
                region.with(4, loading);
                result.accept(this.dimension, region);
            }, syncStep, resourceLoader, imageLoader);
        }
        
        public void fetchRegion(long position, boolean priority, CompletableFuture<List<MapChunk>> result) {
            // Runs on the data pool; a region with no file on disk answers with an empty list, not
            // null.
            Runnable run = () -> {
                var region = loadIfPresent(position);
                if(region != null) {
                    result.complete(region.getChunks());
                    return;
                }
                result.complete(ObjectLists.emptyList());
            };
            // Completing on drop means callers waiting on the future are answered even after
            // close.
            Runnable dropped = () -> result.complete(ObjectLists.emptyList());
            if(priority) {
                executePriority("Fetch Region Priority", run, dropped);
            } else {
                execute("Fetch Region", run, dropped);
            }
        }

        public void fetchTextures(long region, int total, int lodLimit, DrawMode focused, boolean hud, ITextureRecevier result) {
            (hud ? this.hudQueue : this.textureQueue).getAndSet(total);
            // Loads LODs 4 down to lodLimit for the focused mode only. A dropped request still
            // calls back, with an empty map.
            executeTexture("Fetch Textures", () -> result.receiveTextures(lodLimit, region, loadImages(ChunkPos.getX(region), ChunkPos.getZ(region), lodLimit, focused)), () -> result.receiveTextures(lodLimit, region, new Object2ObjectLinkedOpenHashMap<>()));
        }

        @SuppressWarnings("resource")
        public void deleteChunk(long chunkPos, long currentTick) {
            execute("Delete Chunk", () -> {
                var region = this.regions.get(PosMath.chunkToRegion(chunkPos));
                if(region == null)
                    return;
                // A false return means nothing was removed, so the images are left untouched.
                if(!region.deleteChunk(new ChunkPos(chunkPos)))
                    return;
                var queue = this.savingQueue.computeIfAbsent(PosMath.chunkToRegion(chunkPos), key -> new ProcessQueue());
                // Passing null takes the lock without changing wasUsed, because this update is not
                // tied to a mode set.
                queue.enqueue(null);
                for(var mode : DrawMode.dimensionModes(this.dimType)) {
                    var imageCache = this.cache.get(mode);
                    if(imageCache == null)
                        continue;
                    for(int i = 0, count = 5; i < count; i++) {
                        NativeImage image = imageCache.loadImage(PosMath.chunkToRegion(chunkPos), i, queue.get(mode, i));
                        if(image == null)
                            continue;
                        // Offsets are block coordinates inside the region, shifted per LOD. For
                        // example, a chunk 48 blocks into its region gives x 48 and size 16 at LOD
                        // 0, then 24 and 8 at LOD 1, down to 3 and 1 at LOD 4.
                        NativeImageUtils.deleteArea(
                                (PosMath.chunkToBlockX(chunkPos) - PosMath.regionToBlockX(region.regionPos())) >> i,
                                (PosMath.chunkToBlockZ(chunkPos) - PosMath.regionToBlockZ(region.regionPos())) >> i,
                                16 >> i,
                                16 >> i, image);
                        if(NativeImageUtils.isEmpty(image)) {
                            int index = i;
                            queue.remove(mode, i);
                            executeTexture("Deleting Images", () -> imageCache.remove(PosMath.chunkToRegion(chunkPos), index));
                            NativeAllocator.deallocate(image, NativeImageType.SAVE_FILE);
                            
                        } else {
                            try {
                                int index = i;
                                var imageData = IImageSaver.DEFAULT.write(image, mode);
                                queue.store(mode, i, imageData);
                                executeTexture("Saving Image", () -> imageCache.store(PosMath.chunkToRegion(chunkPos), currentTick, index, imageData));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            NativeAllocator.deallocate(image, NativeImageType.SAVE_FILE);
                        }
                    }
                }
                queue.dequeue();
                
                executeTexture("Dequeue", () -> {
                    if(queue.canUnload())
                        this.savingQueue.remove(PosMath.chunkToRegion(chunkPos));
                });
            });
        }
        
        @SuppressWarnings("resource")
        public void deleteRegion(long regionPos) {
            executePriority("Deleting Region", () -> {
                var region = this.regions.get(regionPos);
                if(region == null)
                    return;
                region.deleteAll();
                var queue = this.savingQueue.computeIfAbsent(regionPos, key -> new ProcessQueue());
                queue.enqueue(null);
                for(var mode : DrawMode.dimensionModes(this.dimType)) {
                    var imageCache = this.cache.get(mode);
                    if(imageCache == null)
                        continue;
                    for(int i = 0, count = 5; i < count; i++) {
                        int index = i;
                        queue.remove(mode, i);
                        executeTexture("Deleting Images", () -> imageCache.remove(regionPos, index));
                    }
                }
                queue.dequeue();
                
                executeTexture("Dequeue", () -> {
                    if(queue.canUnload())
                        this.savingQueue.remove(regionPos);
                });
            });
        }
        
        public void saveChunk(TimedMapChunk chunk) {
            // Opens or creates the region, stores the chunk with its game tick and records that
            // tick as the region's latest access. The global map gets the same chunk.
            executePriority("Save Chunk", () -> {
                var region = this.regions.computeIfAbsent(chunk.regionFile(), this::create);
                region.saveChunk(chunk.chunk().pos(), chunk.gameTick(), chunk.chunk(), region.isToDirty());
                this.access.add(chunk.regionFile(), chunk.gameTick());
                GlobalMap.INSTANCE.storeChunk(this.dimension, chunk);
            });
        }
        
        public void saveChunks(long regionPos, List<TimedMapChunk> chunks) {
            // An empty region file queues nothing and leaves the access record alone.
            if(chunks.isEmpty())
                return;
            executePriority("Save Region", () -> {
                var region = this.regions.computeIfAbsent(regionPos, this::create);        
                region.saveBulk(chunks);
                GlobalMap.INSTANCE.storeChunksHalf(this.dimension, chunks, regionPos);
                // After the bulk save, the access record takes the region's newest chunk tick.
                this.access.add(regionPos, region.getNewestChunk());
            });
        }
        
        /**
         * Decides which regions to download. A region is requested when there is no local file or
         * when the server's newest tick is greater than the local one. For example, server 12000
         * against local 11500 syncs, while equal ticks are skipped. The local tick comes from the
         * access record, or else from a scan of the file that is then cached. A missing value
         * stays -1, so any server tick of 0 or more syncs.
         */
        public void processLastState(Long2LongMap knownRegions, BiConsumer<ResourceKey<Level>, LongSet> receiver) {
            executePriority("Sync Task", () -> {
                LongSet toSync = new LongLinkedOpenHashSet();
                for(var entry : Long2LongMaps.fastIterable(knownRegions)) {
                    if(!this.alive)
                        return;
                    var pos = entry.getLongKey();
                    var file = this.dataFolder.resolve("r." + ChunkPos.getX(pos) + "." + ChunkPos.getZ(pos) + ".dat");
                    if(Files.notExists(file)) {
                        toSync.add(pos);
                        continue;
                    }
                    var received = entry.getLongValue();
                    long stored = this.access.get(pos);
                    if(stored == -1L) {
                        stored = RegionStorage.fetchNewestChunk(file);
                        if(stored != -1L)
                            this.access.add(pos, stored);
                    }
                    if(received > stored) {
                        toSync.add(pos);
                    }
                }
                var list = LongArrayList.wrap(toSync.toLongArray());
                var pos = new ChunkPos(GlobalMap.INSTANCE.chunkPos());
                // Requests are sorted by distance() from the global map's current chunk position
                // before being queued.
                list.sort((left, right) -> Long.compare(distance(pos, left), distance(pos, right)));
                list.forEach(this.toDownload::enqueue);
                // The total is set after the new entries are queued, so leftDownload and
                // maxDownload start out equal.
                this.maxDownload = list.size();
                // The set is reported even when empty, so the tracker counts this dimension as
                // prepared.
                receiver.accept(this.dimension, toSync);
            });
        }
        
        public void queueNextTask() {
            // An empty queue only resets the progress total; nothing is sent.
            if(this.toDownload.isEmpty()) {
                if(this.maxDownload > 0)
                    this.maxDownload = 0;
                return;
            }
            executePriority("Download", () -> {
                // Checked again inside because close clears the queue, and several calls can queue
                // more tasks than there are entries.
                if(this.toDownload.isEmpty())
                    return;
                long chunk = this.toDownload.dequeueLong();
                // Each request carries the local chunk times for that region, so the server can
                // compare them.
                NetworkManager.INSTANCE.sendToServer(new SyncRequest(this.dimension, chunk, getTimes(chunk)));
            });
        }
        
        private RegionTimes getTimes(long position) {
            int x = ChunkPos.getX(position);
            int z = ChunkPos.getZ(position);
            var file = this.dataFolder.resolve("r." + x + "." + z + ".dat");
            // Without a file the times are empty. Otherwise the region is opened and kept in
            // regions, not just read.
            if(Files.notExists(file))
                return RegionTimes.EMPTY;
            return this.regions.computeIfAbsent(position, this::create).getTimes();
        }
        
        @SuppressWarnings("resource")
        private MapRegion loadIfPresent(long position) {
            var region = this.regions.get(position);
            if(region != null)
                return region;
            int x = ChunkPos.getX(position);
            int z = ChunkPos.getZ(position);
            var file = this.dataFolder.resolve("r." + x + "." + z + ".dat");
            if(Files.notExists(file))
                return null;
            return this.regions.computeIfAbsent(position, this::create);
        }
        
        @SuppressWarnings("resource")
        private MapRegion create(long position) {
            int x = ChunkPos.getX(position);
            int z = ChunkPos.getZ(position);
            // An I/O failure is printed and logged, and null is returned to the computeIfAbsent
            // callers.
            try {
                return new MapRegion(this.dataFolder.resolve("r." + x + "." + z + ".dat"), x, z, this.registry, false);
            } catch(IOException e) {
                e.printStackTrace();
                ChunkVelrifen.LOGGER.info("Couldn't create MapData", e);
                return null;
            }
        }
        
        /**
         * Lists the region files, raises started by their count and sorts them nearest to center.
         * It loads LOD 4 images for all of them, waits for the syncher, then processes each file
         * on resourceLoader. Images no receiver took are freed at the end. Any exception, such as
         * an unparsable file name, yields an already completed future.
         */
        private CompletableFuture<Void> iterateRegions(ChunkPos center, BiConsumer<MapRegion, LoadingImage> receiver, LoadingSyncher syncStep, Executor resourceLoader, Executor imageLoader) {
            try (var walker = Files.newDirectoryStream(this.dataFolder, this::matches)) {
                List<Path> files = new ObjectArrayList<>(walker.iterator());
                this.started.addAndGet(files.size());
                
                files.sort(Comparator.comparingLong(path -> distance(center, path)));
                LongList positions = new LongArrayList();
                
                for(var file : files) {
                    // File names are expected as r.<x>.<z>.dat, so parts 1 and 2 are the region
                    // coordinates.
                    String[] name = file.getFileName().toString().split("\\.");
                    positions.add(ChunkPos.asLong(
                            Integer.parseInt(name[1]),
                            Integer.parseInt(name[2])));
                }
                                
                CompletableFuture<Long2ObjectMap<LoadingImage>> result = loadImages(positions, imageLoader).thenCompose(syncStep::awaitSync);
                List<CompletableFuture<Void>> dataLoading = new ObjectArrayList<>();
                for(var file : files) {
                    dataLoading.add(result.thenAcceptAsync(loadedImages -> processRegion(file, region -> {
                        // Removing the entry hands ownership to the receiver; whatever is still in
                        // the map afterwards is freed in the cleanup step.
                        var img = loadedImages.remove(region.regionPos());
                        receiver.accept(region, img != null ? img : new LoadingImage(0L, new Object2ObjectLinkedOpenHashMap<>()));
                    }), resourceLoader));
                }
                CompletableFuture<Void> taskCompleted = result.thenAcceptBothAsync(
                        CompletableFuture.allOf(dataLoading.toArray(CompletableFuture[]::new)),
                        (loadedImages, ignored) -> loadedImages.values().forEach(loading -> LoadingRegion.cleanup(loading.images(), NativeImageType.SAVE_FILE)),
                        resourceLoader);
                // A data-pool task waits on the whole load, so the load shows up in the pool's
                // accounting and low-priority work queued behind it waits too.
                this.execute("Loading Data New", taskCompleted::join);
                return taskCompleted;
            } catch(Exception e) {
                e.printStackTrace();
                return CompletableFuture.completedFuture(null);
            }
        }
        
        @SuppressWarnings("resource")
        private CompletableFuture<Long2ObjectMap<LoadingImage>> loadImages(LongList positions, Executor runner) {
            Map<DrawMode, Long2ObjectMap<NativeImage>> images = new Object2ObjectLinkedOpenHashMap<>();
            List<CompletableFuture<Void>> tasks = new ObjectArrayList<>();
            long time = System.nanoTime();
            
            for(var mode : MapConfigs.Client.REDUCED_TEXTURE_STORAGE.get() ? ObjectLists.singleton(DrawMode.BLOCK_DAY) : DrawMode.dimensionModes(this.dimType)) {
                var data = new Long2ObjectLinkedOpenHashMap<NativeImage>();
                images.put(mode, data);
                
                tasks.add(CompletableFuture.runAsync(ThreadUtil.createNamed("Pregen Map Loading [" + mode.toString() + "]", () -> {
                    if(!this.alive)
                        return;
                    var imageCache = this.cache.computeIfAbsent(mode, this::ofPrefetchType);
                    for(int i = 0, count = positions.size(); i < count; i++) {
                        long pos = positions.getLong(i);
                        data.put(pos, imageCache.loadImage(pos, 4));
                    }
                    // Once this mode's prefetch pass is done, the LOD 4 level cache is unloaded.
                    imageCache.images[4].unloadCache();
                }), runner));
            }
            
            return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).thenApplyAsync(ignored -> {
                Long2ObjectMap<LoadingImage> result = new Long2ObjectConcurrentOpenHashMap<>();
                for(var entry : images.entrySet()) {
                    var imageMode = entry.getKey();
                    // Returns the prefetch cache created above if there is one, since
                    // computeIfAbsent keeps the first cache created for a mode.
                    var imageCache = this.cache.computeIfAbsent(imageMode, this::ofType);
                    
                    for(var subEntry : entry.getValue().long2ObjectEntrySet()) {
                        NativeImage[] pics = new NativeImage[5];
                        pics[4] = subEntry.getValue();
                        result.computeIfAbsent(subEntry.getLongKey(), position -> new LoadingImage(imageCache.getImageAge(position), new Object2ObjectLinkedOpenHashMap<>()))
                            .images()
                            .put(imageMode, pics);
                    }
                }
                long newTime = System.nanoTime() - time;
                // For example, 1200 ms for 300 regions logs 4 ms per region; with no results, the
                // per-region part is left out.
                String extra = result.isEmpty() ? "" : ", (" + ((newTime / result.size()) / 1000000) + "ms per region)";
                ChunkVelrifen.LOGGER.info("Loading " + this.dimension.location() + " Images: " + (newTime / 1000000) + "ms" + extra);
                return result;
            }, runner);
        }
        
        /**
         * Every path decrements started exactly once, matching the increment in iterateRegions.
         * Regions already open in regions are skipped. The others are opened only for the
         * receiver's callback and closed when it returns, so the receiver must not keep the
         * MapRegion.
         */
        private void processRegion(Path file, Consumer<MapRegion> receiver) {
            if(!this.alive) {
                this.started.decrementAndGet();
                return;
            }
            String[] name = file.getFileName().toString().split("\\.");
            long position = ChunkPos.asLong(
                    Integer.parseInt(name[1]),
                    Integer.parseInt(name[2]));
            var region = this.regions.get(position);
            if(region != null) {
                this.started.decrementAndGet();
                return;
            }
            try (
                    MapRegion data = new MapRegion(file, ChunkPos.getX(position), ChunkPos.getZ(position), this.registry, false)) {
                receiver.accept(data);
            } catch(Exception e) {
                e.printStackTrace();
            }
            this.started.decrementAndGet();
        }

        /**
         * Loads one mode from LOD 4 down to lodLimit. For example, a limit of 2 loads LODs 4, 3
         * and 2 and leaves 0 and 1 null. Returns an empty map when none exist, and the caller owns
         * the images.
         */
        private Map<DrawMode, NativeImage[]> loadImages(int x, int z, int lodLimit, DrawMode mode) {
            LodedImageCache cache = this.cache.computeIfAbsent(mode, this::ofType);
            if(cache == null)
                return new Object2ObjectLinkedOpenHashMap<>();
            Map<DrawMode, NativeImage[]> images = new Object2ObjectLinkedOpenHashMap<>();
            
            NativeImage[] data = new NativeImage[5];
            boolean found = false;
            for(int i = 4; i >= lodLimit; i--) {
                var image = cache.loadImage(ChunkPos.asLong(x, z), i);
                if(image != null) {
                    data[i] = image;
                    found |= true;
                }
            }
            if(found)
                images.put(mode, data);
            return images;
        }
        
        /**
         * Measures to the region's chunk at offset 15 on each axis. For example, r.2.-1 maps to
         * chunk (79, -17), since 2<<5 is 64 and -1<<5 is -32.
         */
        private long distance(ChunkPos pos, Path file) {
            String[] name = file.getFileName().toString().split("\\.");
            int x = (Integer.parseInt(name[1]) << 5) + 15;
            int z = (Integer.parseInt(name[2]) << 5) + 15;
            
            return distance(pos, ChunkPos.asLong(x, z));
        }
        
        /**
         * Squared Euclidean distance with the squares taken in long. For example, offsets 3 and 4
         * give 25, which is enough for ordering.
         */
        private long distance(ChunkPos pos, long chunkPosition) {
            int x = ChunkPos.getX(chunkPosition);
            int z = ChunkPos.getZ(chunkPosition);
            
            long xDiff = Math.abs(pos.x - x);
            long zDiff = Math.abs(pos.z - z);
        
            return xDiff * xDiff + zDiff * zDiff;
        }
        
        private boolean matches(Path path) {
            // Matches on the path suffix only; other files ending in .dat in the folder are also
            // treated as regions.
            return path.toString().endsWith(".dat");
        }
        
        /**
         * The data task saves every dirty region. If more than 64 are open, it closes regions in
         * removeFirst order until 16 remain; they were saved just before. The registry and access
         * record are then written. The image caches flush on their own pool.
         */
        public void flush() {
            execute("Flush", () -> {
                this.regions.values().forEach(this::save);
                if(this.regions.size() > 64)
                    while(this.regions.size() > 16)
                        close(this.regions.removeFirst());
                this.registry.save();
                this.access.flush();
            });
            executeTexture("Flush", () -> this.cache.values().forEach(LodedImageCache::flush));
        }
        
        public void close() {
            // Cleared first so that anything still queued or submitted later takes its dropped
            // path instead of touching closing storage.
            this.alive = false;
            ChunkVelrifen.LOGGER.info("Saving [" +this.dimension + "] Client Map Storage");
            // Emptying the queue stops further region requests; a download task still queued finds
            // it empty.
            this.toDownload.clear();
            
            this.tasks.shutdown();
            // Each pool gets up to 10 seconds to drain before the files are saved.
            this.tasks.awaitTermination(10, TimeUnit.SECONDS);
            this.imageTasks.shutdown();
            this.imageTasks.awaitTermination(10, TimeUnit.SECONDS);
            
            this.maintanceTasks.shutdown();
            boolean hasWork = this.maintanceTasks.isWorking();
            if(hasWork)
                ChunkVelrifen.LOGGER.info("Maintance Queue for [" + this.dimension + "] is running. Awaiting Completion for 10 seconds.");
            // Maintenance work gets 10 seconds. After that the waiting queue is purged, and up to
            // an hour is allowed for running tasks, because regions and caches are closed right
            // after.
            if(!this.maintanceTasks.awaitTermination(10, TimeUnit.SECONDS)) {
                ChunkVelrifen.LOGGER.info("Maintance Queue [" + this.dimension + "] hasn't completed within 10 seconds. Purging Queue and awaiting running tasks");
                this.maintanceTasks.clearQueue();
                this.maintanceTasks.awaitTermination(1, TimeUnit.HOURS);
            }
            if(hasWork)
                ChunkVelrifen.LOGGER.info("Maintance Queue [" + this.dimension + "] completed");
            
            // Regions are saved and closed before the image caches, and the registry and access
            // record are written last.
            this.regions.values().forEach(this::saveAndClose);
            this.regions.clear();
            this.cache.values().forEach(LodedImageCache::close);
            this.cache.clear();
            this.access.flush();
            this.registry.save();
            this.registry = null;
            ChunkVelrifen.LOGGER.info("Saved [" +this.dimension + "] Client Map Storage");
        }
        
        private void saveAndClose(MapRegion region) {
            save(region);
            close(region);
        }
        
        private void close(MapRegion region) {
            try {
                region.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        @SuppressWarnings("resource")
        private void save(MapRegion toSave) {
            if(!toSave.dirty()) {
                return;
            }
            
            toSave.flush(true);
        }
    }
    
    /**
     * Per-region staging between an update and its queued disk write. Encoded bytes sit here until
     * written, and the lock keeps updates to one region in order.
     */
    public static class ProcessQueue {
        
        /**
         * Fair lock, so waiting updates get the region in the order they asked.
         */
        ReentrantLock queue = new ReentrantLock(true);
        Map<DrawMode, byte[][]> cachedImages = new Object2ObjectOpenHashMap<>();
        Set<DrawMode> used = new ObjectOpenHashSet<>();
        /**
         * Set on entry by enqueue: true only when every mode of the current update was touched by
         * an earlier one.
         */
        boolean wasUsed = false;
        
        /**
         * Marks the mode as touched even when no bytes were stored for it.
         */
        public void remove(DrawMode mode, int lod) {
            var data = this.cachedImages.get(mode);
            this.used.add(mode);
            if(data == null)
                return;
            data[lod] = null;
        }
        
        public void store(DrawMode mode, int lod, byte[] data) {
            // Five slots per mode, one per LOD from 0 to 4.
            this.cachedImages.computeIfAbsent(mode, key -> new byte[5][])[lod] = data;
            this.used.add(mode);
        }
        
        public boolean has(DrawMode mode, int lod) {
            var data = this.cachedImages.get(mode);
            return data == null ? false : data[lod] != null;
        }
        
        /**
         * Returns the pending bytes if any. Otherwise, when the current update's modes were all
         * touched before and this mode was too, it returns a zero-length array instead of null.
         * That lets the caller tell a touched slot from one never handled here.
         */
        public byte[] get(DrawMode mode, int lod) {
            var data = this.cachedImages.get(mode);
            var result = data == null ? null : data[lod];
            if(result == null) {
                return this.wasUsed && this.used.contains(mode) ? new byte[0] : null;
            }
            return result;
        }
        
        /**
         * Blocks until the region is free and holds the lock until dequeue. For example, after an
         * update touched mode A, a new update with {A} sets wasUsed true, while {A, B} sets it
         * false; null leaves it unchanged.
         */
        public void enqueue(Set<DrawMode> modes) {
            this.queue.lock();
            if(modes != null)
                this.wasUsed = this.used.containsAll(modes);
        }
        
        public void dequeue() {
            this.queue.unlock();
        }
        
        /**
         * True only when nobody holds the lock and nobody waits for it.
         */
        public boolean canUnload() {
            return !this.queue.hasQueuedThreads() && !this.queue.isLocked();
        }
    }
    
    /**
     * Counts the dimensions still owed in the current sync phase and keeps what they returned.
     * Both phases share awaiting: phase one is filled at construction, phase two by prepWaiting.
     */
    public static class SyncTracker{
        
        Set<ResourceKey<Level>> awaiting;
        Map<ResourceKey<Level>, Long2LongMap> received = new Object2ObjectLinkedOpenHashMap<>();
        Map<ResourceKey<Level>, LongSet> toSend = new Object2ObjectLinkedOpenHashMap<>();
        
        public SyncTracker(Set<ResourceKey<Level>> awaiting) {
            this.awaiting = new ObjectOpenHashSet<>(awaiting);
        }
        
        public void onReceived(ResourceKey<Level> dimension, Long2LongMap data, boolean success) {
            // Unknown or repeated dimensions are ignored. A failed answer still counts as answered
            // but keeps no data, so it is not waited on again.
            if(this.awaiting.remove(dimension)) {
                if(!success)
                    return;
                this.received.put(dimension, data);
            }
        }
        
        public void onPrepped(ResourceKey<Level> dimension, LongSet data) {
            // A null or unknown dimension removes nothing. An empty set counts the dimension as
            // done but is not sent.
            if(this.awaiting.remove(dimension)) {
                if(data.isEmpty())
                    return;
                this.toSend.put(dimension, data);
            }
        }
        
        public boolean isReady() {
            return this.awaiting.isEmpty();
        }
        
        public int left() {
            return this.awaiting.size();
        }
        
        public void prepWaiting() {
            // Waits again only on dimensions whose phase-one answer carried data.
            this.awaiting.addAll(this.received.keySet());
        }
        
        public void clear() {
            // Only the received maps are dropped; awaiting and toSend are kept.
            this.received.clear();
        }
        
        public Map<ResourceKey<Level>, Long2LongMap> getData() {
            return this.received;
        }
        
        public Map<ResourceKey<Level>, LongSet> getFinishedData() {
            return this.toSend;
        }
    }
    
    /**
     * Takes the loaded images and returns a future with the same images, completing only when data
     * processing may start; in loadInitialMaps that is after every dimension's images and the
     * previous dimension's load.
     */
    public static interface LoadingSyncher {
        CompletableFuture<Long2ObjectMap<LoadingImage>> awaitSync(Long2ObjectMap<LoadingImage> images);
    }
}
