// Stand-in for Minecraft's client main class: the open screen, the HUD, input, ticks and frames; a frame draws nothing but records its text.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.net.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.Util;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
	/** True on macOS, where the game clears with an error check. */
	public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
	private static Minecraft instance;
	private static int fps;
	public final File gameDirectory;
	public final Options options = new Options();
	public final Font font = new Font();
	public final MouseHandler mouseHandler = new MouseHandler(this);
	public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
	public final GameRenderer gameRenderer = new GameRenderer();
	public final Gui gui = new Gui(this);
	public Screen screen;
	public ClientLevel level;
	public LocalPlayer player;
	public String fpsString = "";
	private IntegratedServer singleplayerServer;
	private final Window window;
	private final TextureManager textureManager = new TextureManager();
	private final ModelManager modelManager = new ModelManager();
	private final ItemRenderer itemRenderer = new ItemRenderer(this.modelManager);
	private final RenderBuffers renderBuffers = new RenderBuffers();
	private final BlockColors blockColors = new BlockColors();
	private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(Minecraft.class.getClassLoader());
	private final RenderTarget mainRenderTarget;
	/** Nobody signs in here, so no profile and no skin are known. */
	private final MinecraftSessionService sessionService = new MinecraftSessionService() {
		@Override
		public com.mojang.authlib.yggdrasil.ProfileResult fetchProfile(java.util.UUID profileId, boolean requireSecure) {
			return null;
		}

		@Override
		public MinecraftProfileTextures getTextures(com.mojang.authlib.GameProfile profile) {
			return MinecraftProfileTextures.EMPTY;
		}
	};
	/** An offline player: the id is derived from the name as offline servers do. */
	private final User user = new User("Player", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)), "", java.util.Optional.empty(), java.util.Optional.empty(), User.Type.LEGACY);
	private final com.mojang.datafixers.DataFixer fixerUpper = new com.mojang.datafixers.DataFixer() {};
	private final Thread clientThread = Thread.currentThread();
	private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
	private int frames;
	private long lastFpsTime = System.currentTimeMillis();

	/** Creates the client with a window of the given size in pixels. */
	public Minecraft(File gameDirectory, int width, int height) {
		instance = this;
		this.gameDirectory = gameDirectory;
		this.window = new Window(1L, width, height);
		this.mainRenderTarget = new RenderTarget(width, height);
		this.resizeDisplay();
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public Window getWindow() {
		return this.window;
	}

	/** Picks the GUI scale from the option (0 = as large as fits 320x240) and lays the open screen out again. */
	public void resizeDisplay() {
		int scale = 1;
		while(scale != this.options.guiScale().get() && scale < this.window.getWidth() && this.window.getWidth() / (scale + 1) >= 320 && this.window.getHeight() / (scale + 1) >= 240)
			scale++;
		this.window.setGuiScale(scale);
		if(this.screen != null)
			this.screen.resize(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
	}

	public void setScreen(Screen screen) {
		ClientHooks.clearGuiLayers(this);
		Screen old = this.screen;
		if(old != null && screen != old) {
			NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
			old.removed();
		}
		this.screen = screen;
		if(screen != null) {
			KeyMapping.releaseAll();
			screen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
		}
	}

	/** Runs the task on the client thread: now when called there, otherwise at the start of the next tick. */
	@Override
	public void execute(Runnable task) {
		if(Thread.currentThread() == this.clientThread)
			task.run();
		else
			this.pendingTasks.add(task);
	}

	/** Runs the task on the client thread and waits until it has run. */
	public void executeBlocking(Runnable task) {
		if(Thread.currentThread() == this.clientThread)
			task.run();
		else
			CompletableFuture.runAsync(task, this).join();
	}

	/** One client tick: queued tasks run, the chat key opens the chat, then the open screen ticks between ClientTickEvent.Pre and Post. */
	public void tick() {
		for(Runnable task = this.pendingTasks.poll(); task != null; task = this.pendingTasks.poll())
			task.run();
		while(this.options.keyChat.consumeClick())
			this.setScreen(new ChatScreen(""));
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
		if(this.screen != null)
			this.screen.tick();
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
	}

	/** Draws one frame (the world, the HUD layers, then the open screen) and returns its graphics, which hold the text drawn. */
	public GuiGraphics renderFrame() {
		DeltaTracker delta = DeltaTracker.ONE;
		NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
		GuiGraphics graphics = new GuiGraphics(this, this.renderBuffers.bufferSource());
		int mouseX = (int) (this.mouseHandler.xpos() * this.window.getGuiScaledWidth() / this.window.getScreenWidth());
		int mouseY = (int) (this.mouseHandler.ypos() * this.window.getGuiScaledHeight() / this.window.getScreenHeight());
		if(this.level != null) {
			// The world comes first: the camera is placed at the player and the stage the mod draws in is posted (no blocks are drawn).
			this.gameRenderer.getMainCamera().setup(this.player.getPosition(delta.getGameTimeDeltaPartialTick(false)), this.player.getYRot(), this.player.getXRot());
			NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, new PoseStack(), delta, (int) this.level.getGameTime(), this.gameRenderer.getMainCamera()));
			this.gui.render(graphics, delta);
		}
		for(Screen layer : ClientHooks.getGuiLayers())
			layer.render(graphics, mouseX, mouseY, delta.getGameTimeDeltaPartialTick(false));
		if(this.screen != null)
			this.screen.render(graphics, mouseX, mouseY, delta.getGameTimeDeltaPartialTick(false));
		graphics.flush();
		NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
		this.frames++;
		long now = System.currentTimeMillis();
		if(now - this.lastFpsTime >= 1000L) {
			fps = this.frames;
			this.fpsString = fps + " fps";
			this.frames = 0;
			this.lastFpsTime = now;
		}
		return graphics;
	}

	public ClientPacketListener getConnection() {
		return this.player == null ? null : this.player.connection;
	}

	public IntegratedServer getSingleplayerServer() {
		return this.singleplayerServer;
	}

	/** The integrated server of the world this client plays, set when the world loads. */
	public void setSingleplayerServer(IntegratedServer server) {
		this.singleplayerServer = server;
	}

	public boolean hasSingleplayerServer() {
		return this.singleplayerServer != null;
	}

	public TextureManager getTextureManager() {
		return this.textureManager;
	}

	public ModelManager getModelManager() {
		return this.modelManager;
	}

	public ItemRenderer getItemRenderer() {
		return this.itemRenderer;
	}

	public RenderBuffers renderBuffers() {
		return this.renderBuffers;
	}

	public BlockColors getBlockColors() {
		return this.blockColors;
	}

	public ReloadableResourceManager getResourceManager() {
		return this.resourceManager;
	}

	/** Runs the registered reload listeners over the resources; their game-thread steps run right away. */
	public CompletableFuture<Void> reloadResourcePacks() {
		return this.resourceManager.createReload(Util.backgroundExecutor(), Runnable::run);
	}

	public ProfilerFiller getProfiler() {
		return InactiveProfiler.INSTANCE;
	}

	public RenderTarget getMainRenderTarget() {
		return this.mainRenderTarget;
	}

	public MinecraftSessionService getMinecraftSessionService() {
		return this.sessionService;
	}

	/** The saves folder of the game directory. */
	public net.minecraft.world.level.storage.LevelStorageSource getLevelSource() {
		return net.minecraft.world.level.storage.LevelStorageSource.createDefault(this.gameDirectory.toPath().resolve("saves"));
	}

	/** Nothing saved here needs upgrading, so the fixer has no work. */
	public com.mojang.datafixers.DataFixer getFixerUpper() {
		return this.fixerUpper;
	}

	public User getUser() {
		return this.user;
	}

	public Proxy getProxy() {
		return Proxy.NO_PROXY;
	}
}
