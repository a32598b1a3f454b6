// Stand-in for Minecraft's ServerLevel: one dimension of the stand-in server. Flat terrain from FlatLevelSource,
// chunks through ServerChunkCache, entities loaded and saved with their chunks, time and scheduled ticks per tick.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.ProgressListener;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ServerLevel extends Level {
	/**
	 * Fixed here; Minecraft takes the view distance from the server's player list.
	 */
	private static final int VIEW_DISTANCE = 8;
	private static final int SPAWN_CHUNK_RADIUS = 2;
	private final MinecraftServer server;
	private final ServerChunkCache chunkSource;
	private final EntityStorage entityStorage;
	private final DimensionDataStorage dataStorage;
	private final long seed;
	private final LevelTicks<Block> blockTicks = new LevelTicks<>();
	private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
	private final Int2ObjectLinkedOpenHashMap<Entity> entitiesById = new Int2ObjectLinkedOpenHashMap<>();
	private final LongSet loadedEntityChunks = new LongOpenHashSet();
	private final Map<UUID, ChunkPos> playerTicketCenters = new HashMap<>();
	private final Map<UUID, Set<ChunkPos>> watchedChunks = new HashMap<>();
	private final Entities entityGetter = new Entities();
	public boolean noSave;

	public ServerLevel(MinecraftServer server, LevelStorageSource.LevelStorageAccess storage, ResourceKey<Level> dimension) {
		super(dimension, server.registryAccess(), dimensionTypeOf(server, dimension), false);
		this.server = server;
		this.seed = server.getWorldData().worldGenOptions().seed();
		if (server.getWorldData() instanceof ServerLevelData data && dimension == Level.OVERWORLD) {
			this.gameTime = data.getGameTime();
			this.dayTime = data.getDayTime();
		}
		boolean sync = server.forceSynchronousWrites();
		// Every dimension generates flat terrain here; Minecraft takes each dimension's generator
		// from its level stem.
		FlatLevelSource generator = FlatLevelSource.forDimension(dimension, server.registryAccess());
		this.chunkSource = new ServerChunkCache(this, storage, Util.backgroundExecutor(), generator, VIEW_DISTANCE, sync, new StoringChunkProgressListener(SPAWN_CHUNK_RADIUS));
		this.entityStorage = new EntityStorage(new SimpleRegionStorage(new RegionStorageInfo(storage.getLevelId(), dimension, "entities"), storage.getDimensionPath(dimension).resolve("entities"), sync), this);
		this.dataStorage = new DimensionDataStorage(storage.getDimensionPath(dimension).resolve("data"), server.registryAccess());
		// The spawn is computed at x and z of 0 on the generator's surface; Minecraft reads it
		// from the saved level data.
		this.spawnPos = new BlockPos(0, generator.getBaseHeight(0, 0, Heightmap.Types.MOTION_BLOCKING, this), 0);
		if (dimension == Level.OVERWORLD) this.chunkSource.addRegionTicket(TicketType.START, new ChunkPos(this.spawnPos), SPAWN_CHUNK_RADIUS, Unit.INSTANCE);
	}

	private static Holder<DimensionType> dimensionTypeOf(MinecraftServer server, ResourceKey<Level> dimension) {
		var registry = server.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE);
		ResourceKey<DimensionType> type = dimension == Level.NETHER ? BuiltinDimensionTypes.NETHER : dimension == Level.END ? BuiltinDimensionTypes.END : BuiltinDimensionTypes.OVERWORLD;
		return registry.getHolderOrThrow(type);
	}

	public MinecraftServer getServer() {
		return this.server;
	}

	@Override
	public ServerChunkCache getChunkSource() {
		return this.chunkSource;
	}

	public PoiManager getPoiManager() {
		return this.chunkSource.getPoiManager();
	}

	public DimensionDataStorage getDataStorage() {
		return this.dataStorage;
	}

	public long getSeed() {
		return this.seed;
	}

	/** Every dimension shares the world's level data here (vanilla's other dimensions read through to it). */
	public net.minecraft.world.level.storage.WritableLevelData getLevelData() {
		return (ServerLevelData) this.server.getWorldData();
	}

	@Override
	public LevelTicks<Block> getBlockTicks() {
		return this.blockTicks;
	}

	@Override
	public LevelTicks<Fluid> getFluidTicks() {
		return this.fluidTicks;
	}

	@Override
	public List<ServerPlayer> players() {
		return this.players;
	}

	/** One game tick: time, scheduled ticks, chunk work, the chunks players keep loaded and see, entities. */
	public void tick(BooleanSupplier hasTimeLeft) {
		this.gameTime++;
		// Day time advances without the daylight-cycle game rule check that Minecraft makes.
		if (!this.dimensionType().hasFixedTime()) this.dayTime++;
		if (this.dimension() == Level.OVERWORLD && this.server.getWorldData() instanceof net.minecraft.world.level.storage.PrimaryLevelData data) {
			data.setGameTime(this.gameTime);
			data.setDayTime(this.dayTime);
		}
		// Due ticks go to a consumer that does nothing, so no block or fluid tick logic runs;
		// Minecraft runs the block's or fluid's tick for each.
		this.blockTicks.tick(this.gameTime, (pos, block) -> {});
		this.fluidTicks.tick(this.gameTime, (pos, fluid) -> {});
		this.updatePlayerTickets();
		this.chunkSource.tick(hasTimeLeft, true);
		this.updateWatchedChunks();
		for (ChunkHolder holder : this.chunkSource.chunkMap.holders()) {
			if (!ChunkLevel.isEntityTicking(holder.getTicketLevel())) continue;
			LevelChunk chunk = holder.getFullChunk();
			if (chunk != null) chunk.incrementInhabitedTime(1L);
		}
		for (Entity entity : new ArrayList<>(this.entitiesById.values())) {
			if (entity.isRemoved()) continue;
			ChunkHolder holder = this.chunkSource.chunkMap.getVisibleChunkIfPresent(entity.chunkPosition().toLong());
			// Every entity, passengers included, gets tick() here once its chunk is
			// entity-ticking; Minecraft skips passengers in this loop and ticks them through their
			// vehicle.
			if (holder != null && ChunkLevel.isEntityTicking(holder.getTicketLevel())) entity.tick();
		}
	}

	/** Each player keeps the chunks within the view distance loaded. */
	private void updatePlayerTickets() {
		Set<UUID> present = new HashSet<>();
		for (ServerPlayer player : this.players) {
			present.add(player.getUUID());
			ChunkPos pos = player.chunkPosition();
			ChunkPos old = this.playerTicketCenters.put(player.getUUID(), pos);
			if (pos.equals(old)) continue;
			// Each player holds one region ticket centred on its chunk, added at once; Minecraft
			// instead gives every chunk within view distance its own entity-ticking PLAYER ticket
			// through the throttled player ticket tracker.
			this.chunkSource.addRegionTicket(TicketType.PLAYER, pos, this.chunkSource.getViewDistance(), pos);
			if (old != null) this.chunkSource.removeRegionTicket(TicketType.PLAYER, old, this.chunkSource.getViewDistance(), old);
		}
		for (var iter = this.playerTicketCenters.entrySet().iterator(); iter.hasNext();) {
			var entry = iter.next();
			if (present.contains(entry.getKey())) continue;
			this.chunkSource.removeRegionTicket(TicketType.PLAYER, entry.getValue(), this.chunkSource.getViewDistance(), entry.getValue());
			iter.remove();
		}
	}

	/** Posts watch events as loaded chunks come into and leave a player's view. */
	private void updateWatchedChunks() {
		for (ServerPlayer player : this.players) {
			Set<ChunkPos> watched = this.watchedChunks.computeIfAbsent(player.getUUID(), key -> new HashSet<>());
			Set<ChunkPos> now = new HashSet<>();
			player.getChunkTrackingView().forEach(pos -> {
				LevelChunk chunk = this.chunkSource.getChunkNow(pos.x, pos.z);
				if (chunk == null) return;
				now.add(pos);
				if (!watched.contains(pos)) NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, chunk, this));
			});
			for (ChunkPos pos : watched) {
				if (!now.contains(pos)) NeoForge.EVENT_BUS.post(new ChunkWatchEvent.UnWatch(player, pos, this));
			}
			this.watchedChunks.put(player.getUUID(), now);
		}
		this.watchedChunks.keySet().removeIf(id -> this.players.stream().noneMatch(player -> player.getUUID().equals(id)));
	}

	@Override
	protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState state) {
		NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, state, EnumSet.allOf(Direction.class), false));
	}

	public void addNewPlayer(ServerPlayer player) {
		this.players.add(player);
		this.addEntity(player, false);
	}

	public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
		this.players.remove(player);
		this.removeEntity(player);
	}

	public boolean addFreshEntity(Entity entity) {
		if (entity instanceof ServerPlayer player) {
			this.addNewPlayer(player);
			return true;
		}
		return this.addEntity(entity, false);
	}

	private boolean addEntity(Entity entity, boolean loadedFromDisk) {
		synchronized (this.entitiesById) {
			if (this.entitiesByUuid.containsKey(entity.getUUID())) return false;
			this.entitiesByUuid.put(entity.getUUID(), entity);
			this.entitiesById.put(entity.getId(), entity);
		}
		entity.setLevel(this);
		// The join event is posted after the entity is stored, and its cancellation is ignored;
		// NeoForge posts it before adding and does not add a cancelled entity.
		NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk));
		return true;
	}

	public void removeEntity(Entity entity) {
		boolean removed;
		synchronized (this.entitiesById) {
			removed = this.entitiesById.remove(entity.getId()) != null;
			this.entitiesByUuid.remove(entity.getUUID());
		}
		if (removed) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
		if (entity instanceof ServerPlayer player) this.players.remove(player);
	}

	/** Adds the entities a generated proto chunk carried. */
	public void addLegacyChunkEntities(List<CompoundTag> tags) {
		EntityType.loadEntitiesRecursive(tags, this).forEach(entity -> this.addEntity(entity, true));
	}

	/** A chunk became a finished, loaded chunk: its saved entities are read and the load event posted. */
	void onChunkLoaded(LevelChunk chunk, boolean newChunk) {
		ChunkPos pos = chunk.getPos();
		NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, newChunk));
		this.entityStorage.loadEntities(pos).thenAcceptAsync(entities -> {
			if (this.chunkSource.getChunkNow(pos.x, pos.z) != chunk) return;
			synchronized (this.loadedEntityChunks) {
				if (!this.loadedEntityChunks.add(pos.toLong())) return;
			}
			for (Entity entity : entities) this.addEntity(entity, true);
		}, this.chunkSource.mainThreadExecutor());
	}

	/** A chunk is unloaded: its entities are saved and removed. */
	void unload(LevelChunk chunk) {
		ChunkPos pos = chunk.getPos();
		for (var entity : chunk.getBlockEntities().values()) entity.setRemoved();
		NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
		boolean loaded;
		synchronized (this.loadedEntityChunks) {
			loaded = this.loadedEntityChunks.remove(pos.toLong());
		}
		if (!loaded) return;
		List<Entity> entities = this.entitiesIn(pos);
		this.entityStorage.storeEntities(pos, entities);
		for (Entity entity : entities) this.removeEntity(entity);
	}

	private List<Entity> entitiesIn(ChunkPos pos) {
		List<Entity> result = new ArrayList<>();
		synchronized (this.entitiesById) {
			for (Entity entity : this.entitiesById.values()) {
				if (!(entity instanceof ServerPlayer) && !entity.isPassenger() && entity.chunkPosition().equals(pos)) result.add(entity);
			}
		}
		return result;
	}

	void saveEntities(ChunkPos pos) {
		synchronized (this.loadedEntityChunks) {
			if (!this.loadedEntityChunks.contains(pos.toLong())) return;
		}
		this.entityStorage.storeEntities(pos, this.entitiesIn(pos));
	}

	void flushEntities() {
		this.entityStorage.flush(true);
	}

	public LevelEntityGetter<Entity> getEntities() {
		return this.entityGetter;
	}

	public Iterable<Entity> getAllEntities() {
		synchronized (this.entitiesById) {
			return new ArrayList<>(this.entitiesById.values());
		}
	}

	@Override
	protected Iterable<Entity> getAllEntitiesInternal() {
		return this.getAllEntities();
	}

	public Entity getEntity(UUID uuid) {
		synchronized (this.entitiesById) {
			return this.entitiesByUuid.get(uuid);
		}
	}

	/** Saves the chunks (unless skipSave) and the level's saved data. */
	public void save(ProgressListener progress, boolean flush, boolean skipSave) {
		// The progress listener is ignored and no level save event is posted, unlike Minecraft
		// with NeoForge.
		if (skipSave) return;
		this.dataStorage.save();
		this.chunkSource.save(flush);
	}

	@Override
	public void close() throws IOException {
		try {
			this.chunkSource.close();
		} finally {
			this.entityStorage.close();
		}
	}

	private final class Entities implements LevelEntityGetter<Entity> {
		@Override
		public Entity get(int id) {
			synchronized (ServerLevel.this.entitiesById) {
				return ServerLevel.this.entitiesById.get(id);
			}
		}

		@Override
		public Entity get(UUID uuid) {
			return ServerLevel.this.getEntity(uuid);
		}

		@Override
		public Iterable<Entity> getAll() {
			return ServerLevel.this.getAllEntities();
		}

		@Override
		public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AbortableIterationConsumer<U> consumer) {
			for (Entity entity : this.getAll()) {
				U value = test.tryCast(entity);
				if (value != null && consumer.accept(value).shouldAbort()) return;
			}
		}

		@Override
		public void get(AABB box, Consumer<Entity> consumer) {
			for (Entity entity : this.getAll()) {
				// Matches by position inside the box; Minecraft matches entities whose bounding
				// box intersects it.
				if (box.contains(entity.position())) consumer.accept(entity);
			}
		}

		@Override
		public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB box, AbortableIterationConsumer<U> consumer) {
			for (Entity entity : this.getAll()) {
				U value = test.tryCast(entity);
				if (value != null && box.contains(entity.position()) && consumer.accept(value).shouldAbort()) return;
			}
		}
	}
}
