// Stand-in for Minecraft's MinecraftServer: owns the three levels of one world folder, the player list and the
// commands; ticks 20 times a second on its own thread, posting NeoForge's tick, level and lifecycle events.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public abstract class MinecraftServer implements CommandSource, Executor {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
	private static final int AUTOSAVE_INTERVAL = 6000;
	protected final LevelStorageSource.LevelStorageAccess storageSource;
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
	private final RegistryAccess.Frozen registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
	private final Commands commands = new Commands();
	private final PrimaryLevelData worldData;
	private PlayerList playerList;
	private ServerStatus status;
	private long nextTickTimeNanos;
	private volatile boolean running = true;
	private volatile boolean ready;
	private volatile boolean stopped;
	private net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager;
	private int tickCount;
	private Thread serverThread;

	protected MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, PrimaryLevelData worldData) {
		this.storageSource = storageSource;
		this.worldData = worldData;
	}

	/** Sets up what the server kind needs before its levels load (the player list); false stops the start. */
	protected abstract boolean initServer() throws Exception;

	public abstract boolean isDedicatedServer();

	public abstract boolean isSingleplayer();

	public abstract int getMaxPlayers();

	public abstract String getMotd();

	protected void registerCommands() {
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(this.commands.getDispatcher(), Commands.CommandSelection.DEDICATED, null));
	}

	/** Makes the server with its own thread (not started yet) and starts that thread, which runs it. */
	public static <S extends MinecraftServer> S spin(java.util.function.Function<Thread, S> factory) {
		java.util.concurrent.atomic.AtomicReference<S> server = new java.util.concurrent.atomic.AtomicReference<>();
		Thread thread = new Thread(() -> server.get().runServer(), "Server thread");
		thread.setUncaughtExceptionHandler((t, e) -> LOGGER.error("Uncaught exception in server thread", e));
		server.set(factory.apply(thread));
		thread.start();
		return server.get();
	}

	/** Runs the server on the calling thread until it is stopped. */
	public void runServer() {
		this.serverThread = Thread.currentThread();
		long started = this.nextTickTimeNanos = System.nanoTime();
		try {
			this.registerCommands();
			ServerLifecycleHooks.handleServerAboutToStart(this);
			NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
			if (!this.initServer()) return;
			this.createLevels();
			this.status = this.buildServerStatus();
			NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
			this.nextTickTimeNanos = System.nanoTime();
			NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
			this.ready = true;
			LOGGER.info("Done ({})! For help, type \"help\"", String.format("%.3fs", (System.nanoTime() - started) / 1.0E9D));
			while (this.running) {
				long now = System.nanoTime();
				if (now - this.nextTickTimeNanos > TimeUnit.SECONDS.toNanos(2)) {
					LOGGER.warn("Can't keep up! Is the server overloaded? Running {}ms or {} ticks behind", (now - this.nextTickTimeNanos) / 1000000L, (now - this.nextTickTimeNanos) / TICK_NANOS);
					this.nextTickTimeNanos = now;
				}
				this.nextTickTimeNanos += TICK_NANOS;
				this.tickServer(() -> System.nanoTime() < this.nextTickTimeNanos);
				this.waitUntilNextTick();
			}
		} catch (Throwable e) {
			LOGGER.error("Encountered an unexpected exception", e);
		} finally {
			this.stopServer();
		}
	}

	private void createLevels() {
		for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
			ServerLevel level = new ServerLevel(this, this.storageSource, dimension);
			this.levels.put(dimension, level);
			NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
		}
	}

	private void waitUntilNextTick() {
		// The tasks queued during the tick run even when the tick ran late, so packets are not starved.
		for (int queued = this.pendingTasks.size(); queued > 0; queued--) this.pendingTasks.poll().run();
		while (System.nanoTime() < this.nextTickTimeNanos) {
			Runnable task = this.pendingTasks.poll();
			if (task != null) task.run();
			else LockSupport.parkNanos(Math.min(TimeUnit.MILLISECONDS.toNanos(1), this.nextTickTimeNanos - System.nanoTime()));
		}
	}

	public void tickServer(BooleanSupplier hasTime) {
		this.tickCount++;
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
		this.tickChildren(hasTime);
		if (this.tickCount % AUTOSAVE_INTERVAL == 0) {
			LOGGER.info("Autosave started");
			this.saveAllChunks(true, false, false);
			LOGGER.info("Autosave finished");
		}
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
	}

	protected void tickChildren(BooleanSupplier hasTime) {
		for (ServerLevel level : this.getAllLevels()) {
			NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
			level.tick(hasTime);
			NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
		}
	}

	/** Saves every level and level.dat; quiet leaves out the log lines, flush waits for the writes. */
	public boolean saveAllChunks(boolean quiet, boolean flush, boolean force) {
		for (ServerLevel level : this.getAllLevels()) {
			if (!quiet) LOGGER.info("Saving chunks for level '{}'/{}", level, level.dimension().location());
			level.save(null, flush, false);
			NeoForge.EVENT_BUS.post(new LevelEvent.Save(level));
		}
		try {
			CompoundTag data = new CompoundTag();
			data.putLong("Time", this.worldData.getGameTime());
			data.putLong("DayTime", this.worldData.getDayTime());
			data.put("WorldGenSettings", new CompoundTag());
			data.getCompound("WorldGenSettings").putLong("seed", this.worldData.worldGenOptions().seed());
			CompoundTag root = new CompoundTag();
			root.put("Data", data);
			NbtIo.writeCompressed(root, this.getWorldPath(LevelResource.LEVEL_DATA_FILE));
		} catch (IOException e) {
			LOGGER.error("Failed to save level.dat", e);
		}
		return true;
	}

	/**
	 * The world's settings and clock from its level.dat; a new world takes level-seed (a number,
	 * or any other text by its hash) or a random seed.
	 */
	public static PrimaryLevelData loadWorldData(LevelStorageSource.LevelStorageAccess storageSource, String levelSeed) throws IOException {
		Path file = storageSource.getLevelPath(LevelResource.LEVEL_DATA_FILE);
		CompoundTag data = Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("Data") : null;
		long seed;
		if (data != null) seed = data.getCompound("WorldGenSettings").getLong("seed");
		else if (levelSeed.isEmpty()) seed = new Random().nextLong();
		else {
			try {
				seed = Long.parseLong(levelSeed);
			} catch (NumberFormatException e) {
				seed = levelSeed.hashCode();
			}
		}
		PrimaryLevelData worldData = new PrimaryLevelData(new WorldOptions(seed), storageSource.getLevelId());
		if (data != null) {
			worldData.setGameTime(data.getLong("Time"));
			worldData.setDayTime(data.getLong("DayTime"));
		}
		return worldData;
	}

	public void stopServer() {
		LOGGER.info("Stopping server");
		NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
		if (this.playerList != null) {
			LOGGER.info("Saving players");
			this.playerList.removeAll();
		}
		LOGGER.info("Saving worlds");
		this.saveAllChunks(false, true, false);
		for (ServerLevel level : this.getAllLevels()) {
			NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
			try {
				level.close();
			} catch (Exception e) {
				LOGGER.error("Exception closing the level", e);
			}
		}
		NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
		ServerLifecycleHooks.handleServerStopped(this);
		this.stopped = true;
	}

	/** Asks the server to stop after the running tick; with wait, blocks until it has stopped. */
	public void halt(boolean wait) {
		this.running = false;
		if (wait && this.serverThread != null && Thread.currentThread() != this.serverThread) {
			try {
				this.serverThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	/** True once the levels are loaded and the server ticks. */
	public boolean isReady() {
		return this.ready;
	}

	/** True once the server has stopped and saved. */
	public boolean isStopped() {
		return this.stopped;
	}

	/** The structure templates of the world: its generated folder and data packs. */
	public synchronized net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
		if (this.structureTemplateManager == null) {
			java.util.List<Path> packs = net.minecraft.server.packs.repository.ServerPacksSource.createPackRepository(this.storageSource).getPackFolders();
			this.structureTemplateManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(new net.minecraft.server.packs.resources.MultiPackResourceManager(packs), this.storageSource, new com.mojang.datafixers.DataFixer() {}, net.minecraft.core.HolderLookup.RegistryLookup.of(BuiltInRegistries.BLOCK));
		}
		return this.structureTemplateManager;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.serverThread;
	}

	/** Runs the task on the server thread: now when called there, otherwise between ticks. */
	@Override
	public void execute(Runnable task) {
		if (this.isSameThread()) task.run();
		else this.pendingTasks.add(task);
	}

	public int getPendingTasksCount() {
		return this.pendingTasks.size();
	}

	/** When the running tick should have ended; the watchdog measures from it. */
	public long getNextTickTime() {
		return this.nextTickTimeNanos;
	}

	public ServerLevel getLevel(ResourceKey<Level> dimension) {
		return this.levels.get(dimension);
	}

	public ServerLevel overworld() {
		return this.levels.get(Level.OVERWORLD);
	}

	public Iterable<ServerLevel> getAllLevels() {
		return this.levels.values();
	}

	public Set<ResourceKey<Level>> levelKeys() {
		return this.levels.keySet();
	}

	/** The live map of loaded levels (NeoForge's name); removing a level takes it off the server. */
	public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
		return this.levels;
	}

	/** Called after forgeGetWorldMap was changed; the stand-in keeps no copy of the level list to rebuild. */
	public void markWorldsDirty() {
	}

	public Path getWorldPath(LevelResource resource) {
		return this.storageSource.getLevelPath(resource);
	}

	public WorldData getWorldData() {
		return this.worldData;
	}

	public RegistryAccess.Frozen registryAccess() {
		return this.registries;
	}

	public Commands getCommands() {
		return this.commands;
	}

	public PlayerList getPlayerList() {
		return this.playerList;
	}

	protected void setPlayerList(PlayerList playerList) {
		this.playerList = playerList;
	}

	public int getPlayerCount() {
		return this.playerList.getPlayerCount();
	}

	public boolean isSingleplayerOwner(GameProfile profile) {
		return false;
	}

	/** Whether chunk writes wait for the disk; only a dedicated server's settings turn it on. */
	public boolean forceSynchronousWrites() {
		return false;
	}

	public MinecraftSessionService getSessionService() {
		return null;
	}

	private ServerStatus buildServerStatus() {
		return new ServerStatus(Component.literal(this.getMotd()), Optional.of(new ServerStatus.Players(this.getMaxPlayers(), this.getPlayerCount())), Optional.of(new ServerStatus.Version("1.21", 767)), Optional.empty(), false);
	}

	public ServerStatus getStatus() {
		return this.status;
	}

	/** Replaces the status the server list is shown. */
	private void resetStatusCache(ServerStatus status) {
		this.status = status;
	}

	/** The console's command source: operator level 4 in the overworld at the spawn point (no level yet while the server starts). */
	public CommandSourceStack createCommandSourceStack() {
		ServerLevel level = this.overworld();
		return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
	}

	@Override
	public void sendSystemMessage(Component message) {
		LOGGER.info(message.getString());
	}

	@Override
	public boolean acceptsSuccess() {
		return true;
	}

	@Override
	public boolean acceptsFailure() {
		return true;
	}

	@Override
	public boolean shouldInformAdmins() {
		return true;
	}
}
