/*
 * Drives the minimap HUD: it keeps the 3x3 block of map regions around the player's region, queues
 * texture loads for them and moves the loaded images to GPU layers. Position, dimension and draw
 * mode changes arrive through setPosition, setDimension and setDrawMode. onRegionChanged drops
 * regions that leave the block, allocates new ones and queues a load for each of the dimension's
 * draw modes. Loads run one at a time: fetchNextTexture takes the nearest queued entry, and its
 * callback hands the images to the region on the single hudProcessor thread before starting the
 * next fetch. Regions whose images are ready go on toUpload, which tick drains, and nothing is
 * fetched before onSetupCompleted.
 */
package velrifen.client.map.hud;

import com.google.common.base.Objects;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongComparator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

import velrifen.MapConfigs;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.chunk.MapRegion;
import velrifen.client.map.chunk.MapUpload;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.AllocatorTexture;
import velrifen.client.map.texture.LayerAllocator;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.common.map.storage.PlayerCache;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.collections.Long2ObjectConcurrentOpenHashMap;
import velrifen.common.utils.misc.PosMath;

public class HudMap {
    public static final HudMap INSTANCE = new HudMap();

    /**
     * This is the number of regions kept on each side of the player's region, so 1 gives a 3x3
     * block.
     */
    private static final int RANGE = 1;

    private Map<GameProfile, PlayerCache.PlayerInfo> profiles = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * OnPlayerUpdated moves the current map here, so this field holds the previous update.
     */
    private Map<GameProfile, PlayerCache.PlayerInfo> lastProfiles = new Object2ObjectLinkedOpenHashMap<>();
    LayerAllocator allocator = new LayerAllocator();
    /**
     * The pool has one thread, so region texture processing from fetch callbacks runs one job
     * after another.
     */
    Executor hudProcessor = Executors.newFixedThreadPool(1);
    /**
     * Keys are region coordinates packed with ChunkPos.asLong, the same packing that lastRegion
     * uses.
     */
    Long2ObjectMap<HudRegion> regions = new Long2ObjectConcurrentOpenHashMap<>();
    TextureLoader loader = new TextureLoader();
    /**
     * Holds regions whose images are ready for the GPU. The processor thread and uploadImages add
     * to it, and tick drains it.
     */
    BlockingDeque<HudRegion> toUpload = new LinkedBlockingDeque<>();
    ResourceKey<Level> currentDimension = Level.OVERWORLD;
    DimensionType currentType = get(BuiltinDimensionTypes.OVERWORLD);
    DrawMode lastMode = DrawMode.BLOCK_DAY;
    /**
     * True while a fetch chain is running. ensureFetching starts a chain only when this is false,
     * and fetchNextTexture clears it once the queue runs dry.
     */
    boolean fetching = false;
    boolean setupFinished = false;
    long lastPosition;
    /**
     * Holds the region of lastPosition. It is set to Long.MIN_VALUE after a dimension change so
     * that the next setPosition sees a new region.
     */
    long lastRegion;

    /**
     * Looks up the dimension type through the built-in registry of registries and gives null when
     * that registry is absent.
     */
    private static DimensionType get(ResourceKey<DimensionType> key) {
        Registry<DimensionType> types = (Registry) BuiltInRegistries.REGISTRY.get(Registries.DIMENSION_TYPE.location());
        return types == null ? null : types.get(key);
    }

    /**
     * Resets all region state for the player's level and builds the 3x3 block at once. No load
     * starts until onSetupCompleted sets setupFinished.
     */
    public void onJoined(Player player) {
        this.currentDimension = player.level().dimension();
        this.currentType = player.level().dimensionType();
        this.lastPosition = player.blockPosition().asLong();
        this.lastRegion = PosMath.blockToRegion(this.lastPosition);
        this.regions.values().forEach(this::release);
        this.regions.clear();
        this.loader.clear();
        this.fetching = false;
        this.setupFinished = false;
        this.onRegionChanged();
    }

    public void onSetupCompleted() {
        this.setupFinished = true;
        ensureFetching(this.hudProcessor);
    }

    /**
     * Equal modes do nothing. On a real change, every region is queued for upload and has its
     * full-resolution images cleared, and one load per region is queued for the new mode only.
     */
    public void setDrawMode(DrawMode mode) {
        if (!Objects.equal(this.lastMode, mode)) {
            this.lastMode = mode;
            this.toUpload.addAll(this.regions.values());
            List<DrawMode> modes = ObjectLists.singleton(mode);
            for (HudRegion region : this.regions.values()) {
                region.clearFullRes();
                this.loader.add(this.currentDimension, region.region, modes);
            }
            ensureFetching(this.hudProcessor);
        }
    }

    public void setPosition(BlockPos pos) {
        long newPos = pos.asLong();
        if (this.lastPosition != newPos) {
            this.lastPosition = newPos;
        }
        // The mode is recomputed on every call, so going below ground or moving between day and
        // night switches it here.
        setDrawMode(findMode());
        long newRegion = PosMath.blockToRegion(pos);
        if (newRegion != this.lastRegion) {
            this.lastRegion = newRegion;
            this.onRegionChanged();
        }
    }

    /**
     * A null or unchanged dimension is ignored. On a change, all regions and queued loads are
     * dropped and the allocator is freed, and the MIN_VALUE region makes the next setPosition
     * rebuild the block.
     */
    public void setDimension(ResourceKey<Level> dimension, DimensionType type) {
        if (dimension != null && !this.currentDimension.equals(dimension)) {
            this.currentDimension = dimension;
            this.currentType = type;
            this.regions.values().forEach(this::release);
            this.regions.clear();
            this.loader.clear();
            this.allocator.free();
            this.lastRegion = Long.MIN_VALUE;
        }
    }

    public void OnPlayerUpdated(final Map<GameProfile, PlayerCache.PlayerInfo> values) {
        this.lastProfiles = this.profiles;
        this.profiles = values;
    }

    public Map<GameProfile, PlayerCache.PlayerInfo> getPlayers() {
        return Collections.unmodifiableMap(this.profiles);
    }

    public Map<GameProfile, PlayerCache.PlayerInfo> getLastPlayers() {
        return Collections.unmodifiableMap(this.lastProfiles);
    }

    public ResourceKey<Level> dimension() {
        return this.currentDimension;
    }

    public BlockPos position() {
        return BlockPos.of(this.lastPosition);
    }

    /**
     * Falls back to BLOCK_DAY when no level is loaded. A dimension with a ceiling, an unknown type
     * or a position below ground gets a cave mode. pos is one block above the player, so
     * pos.getY() - 1 is the player's own height; for example, y 70 gives cave section 4.
     */
    protected DrawMode findMode() {
        Level level = Minecraft.getInstance().level;
        if (level == null) return DrawMode.BLOCK_DAY;
        BlockPos pos = position().above();
        if (currentType == null || currentType.hasCeiling() || !isAboveGround(level, pos.getX(), pos.getY(), pos.getZ())) {
            return DrawMode.cave(MapConfigs.MiniMapClient.CAVE_TYPE.get(), SectionPos.blockToSectionCoord(pos.getY() - 1));
        }
        return DrawMode.ofType(MapConfigs.MiniMapClient.DRAW_TYPE.get(), MapConfigs.MiniMapClient.TIME_MODE.get().isDay(level));
    }

    /**
     * The position counts as above ground if any of the nine columns centred on (x, z) has its
     * ground at or below y.
     */
    private boolean isAboveGround(Level chunk, int x, int y, int z) {
        for (int xOff = -1; xOff <= 1; xOff++)
            for (int zOff = -1; zOff <= 1; zOff++)
                if (findLowestBlock(chunk, x + xOff, z + zOff) <= y) return true;

        return false;
    }

    /**
     * Starts at the topmost block (WORLD_SURFACE height minus one), always steps below it, then
     * keeps going down until a block passes the MOTION_BLOCKING_NO_LEAVES opacity test, and
     * returns the height just above that block. For example, with grass at 64 under open sky it
     * starts at 64, steps to dirt at 63 and returns 64. At the build floor it stops and returns
     * the floor height plus one.
     */
    private int findLowestBlock(Level chunk, int x, int z) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
        while (mutable.getY() >= chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1
                || !Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.isOpaque().test(chunk.getBlockState(mutable))) {
            if (mutable.getY() <= chunk.getMinBuildHeight())
                return mutable.getY() + 1;
            mutable.move(Direction.DOWN);
        }
        return mutable.getY() + 1;
    }

    /**
     * Drops regions more than RANGE away on either axis, releasing their layers and removing their
     * queued loads. It then makes sure every position of the 3x3 block has a HudRegion. allocate
     * returns true only for a region that had no layer 0 yet, so only new regions get loads
     * queued, one per draw mode of the dimension.
     */
    private void onRegionChanged() {
        int x = ChunkPos.getX(this.lastRegion);
        int z = ChunkPos.getZ(this.lastRegion);
        Iterator<Long2ObjectMap.Entry<HudRegion>> iter = this.regions.long2ObjectEntrySet().iterator();
        while (iter.hasNext()) {
            Long2ObjectMap.Entry<HudRegion> entry = iter.next();
            long pos = entry.getLongKey();
            if (Math.abs(ChunkPos.getX(pos) - x) <= RANGE && Math.abs(ChunkPos.getZ(pos) - z) <= RANGE)
                continue;
            release(entry.getValue());
            loader.remove(pos);
            iter.remove();
        }
        List<DrawMode> modes = getDrawModes();
        // This local flag only decides whether ensureFetching is called and leaves the field
        // untouched.
        boolean fetching = false;
        for (int xOff = -1; xOff <= RANGE; xOff++) {
            for (int zOff = -1; zOff <= RANGE; zOff++) {
                long position = ChunkPos.asLong(x + xOff, z + zOff);
                if (this.regions.computeIfAbsent(position, HudRegion::new).allocate(this.allocator, this.currentDimension)) {
                    loader.add(this.currentDimension, position, modes);
                    fetching = true;
                }
            }
        }
        if (fetching) ensureFetching(this.hudProcessor);
    }

    private void release(HudRegion region) {
        region.release();
    }

    /**
     * Asks the server for player locations on every call and restarts fetching if work is queued.
     * It then uploads every waiting region in the current mode.
     */
    public void tick() {
        NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.PlayerLocationRequest(GlobalMap.INSTANCE.dimension(), false));
        ensureFetching(this.hudProcessor);
        while (!toUpload.isEmpty())
            toUpload.poll().uploadImages(lastMode);
    }

    public GlobalMap.ViewedArea getArea() {
        // Region coordinates are shifted by 5, giving 32 units per region. With RANGE 1 the area
        // spans 96 by 96, starting one region before the player's; for example, region x 2 gives a
        // start of 32.
        int x = (ChunkPos.getX(this.lastRegion) - RANGE) << 5;
        int z = (ChunkPos.getZ(this.lastRegion) - RANGE) << 5;
        return new GlobalMap.ViewedArea(x, z, (32 * (RANGE * 2 + 1)), (32 * (RANGE * 2 + 1)));
    }

    /**
     * Applies changed images in the current mode at lod limit 0. Regions outside the block are
     * ignored.
     */
    public void uploadImages(MapUpload upload, LongList changes) {
        HudRegion region = this.regions.get(upload.region().regionPos());
        if (region == null) return;
        region.updateTextures(0, upload.limitUpload(lastMode, true), changes, toUpload::add);
    }

    public void render(Map<AllocatorTexture, List<MapRegion.DrawObject>> target) {
        regions.values().forEach(region -> region.render(target));
    }

    /**
     * No fetch starts before setup finishes, while a chain is running, or when the queue is empty.
     */
    private void ensureFetching(Executor exe) {
        if (setupFinished && !fetching && loader.size() > 0) {
            sortAndRequestWork(exe);
        }
    }

    private void sortAndRequestWork(Executor executor) {
        // Farthest first, so the nearest region is popped from the end of the queue next
        loader.sort((first, second) -> Long.signum(distance(this.lastRegion, second) - distance(this.lastRegion, first)));
        if (!fetching) fetchNextTexture(executor);
    }

    /**
     * Each call takes one entry, and the callback calls this method again, so fetches run one at a
     * time. When the queue is empty, fetching is cleared.
     */
    private void fetchNextTexture(Executor exector) {
        PositionedType type = loader.poll();
        if (type != null) {
            this.fetching = true;
            // The argument before the mode is 0 when the queued mode is the current one and 4
            // otherwise.
            ClientMapManger.INSTANCE.fetchTexture(this.currentDimension, type.position, loader.size(), type.mode == this.lastMode ? 0 : 4, true, type.mode,
                    (lodLimit, position, textures) -> {
                        HudRegion map = regions.get(position);
                        // Images that arrive after their region was dropped or the dimension
                        // changed are cleaned up instead of stored.
                        if (map == null || !Objects.equal(type.dimension, this.currentDimension)) {
                            ClientMapManger.LoadingRegion.cleanup(textures, NativeAllocator.NativeImageType.SAVE_FILE);
                        } else map.receiveTextures(lodLimit, textures, exector, toUpload::add);
                        fetchNextTexture(exector);
                    });
            return;
        }
        this.fetching = false;
    }

    /**
     * Returns the squared distance in region units, multiplied as long; for example, offsets 3 and
     * 4 give 25. Only ordering needs it, so no square root is taken.
     */
    private long distance(long pos, long chunkPosition) {
        long xDiff = Math.abs(ChunkPos.getX(pos) - ChunkPos.getX(chunkPosition));
        long zDiff = Math.abs(ChunkPos.getZ(pos) - ChunkPos.getZ(chunkPosition));
        return xDiff * xDiff + zDiff * zDiff;
    }

    private List<DrawMode> getDrawModes() {
        return DrawMode.dimensionModes(this.currentType);
    }

    private record PositionedType(ResourceKey<Level> dimension, long position, DrawMode mode) {

    }

    /**
     * Holds pending loads, one entry per region and mode. Every method except size locks the list.
     */
    private static class TextureLoader {

        ObjectArrayList<PositionedType> queue = new ObjectArrayList<>();

        public void add(ResourceKey<Level> dim, long position, List<DrawMode> modes) {
            synchronized (queue) {
                for (DrawMode mode : modes)
                    queue.add(new PositionedType(dim, position, mode));
            }
        }

        /**
         * Removes every mode queued for that position.
         */
        public void remove(long position) {
            synchronized (queue) {
                queue.removeIf(type -> type.position == position);
            }
        }

        public PositionedType poll() {
            PositionedType type;
            synchronized (queue) {
                // pop takes the last element, so the nearest region after sorting comes first. An
                // empty list gives null.
                type = queue.isEmpty() ? null : queue.pop();
            }
            return type;
        }

        public void sort(LongComparator sorter) {
            synchronized (queue) {
                queue.sort(Comparator.comparing(PositionedType::position, sorter));
            }
        }

        public void clear() {
            synchronized (queue) {
                queue.clear();
            }
        }

        public int size() {
            return queue.size();
        }
    }
}
