// Stand-in for the game client's main and its window: loads the mods on the client, starts the integrated server of the world folder
// named on the command line with this client's player in the overworld, and runs the client 20 ticks a second, a frame each tick.
// The window is text: each line of standard input is one command (COMMANDS), its output goes to standard output and ends with
// "ok <command>" or "error <reason>"; chat lines shown to the player are printed as "chat <text>" (line breaks as \n).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Main {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String COMMANDS = "key|keydown|keyup <mapping name or key>, click <x> <y> [button], drag <x1> <y1> <x2> <y2> [button], scroll <x> <y> <amount>, type <text>, /<command>, chat <text>, screen, hud, wait <ticks>, quit";
	/** Keys by name beside the printable ones (one character, whose code is the key's). */
	private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("enter", GLFW.GLFW_KEY_ENTER), Map.entry("tab", GLFW.GLFW_KEY_TAB),
			Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE), Map.entry("delete", GLFW.GLFW_KEY_DELETE), Map.entry("space", GLFW.GLFW_KEY_SPACE), Map.entry("left", GLFW.GLFW_KEY_LEFT),
			Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("up", GLFW.GLFW_KEY_UP), Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("home", GLFW.GLFW_KEY_HOME), Map.entry("end", GLFW.GLFW_KEY_END),
			Map.entry("left_shift", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("right_shift", GLFW.GLFW_KEY_RIGHT_SHIFT), Map.entry("left_control", GLFW.GLFW_KEY_LEFT_CONTROL),
			Map.entry("right_control", GLFW.GLFW_KEY_RIGHT_CONTROL), Map.entry("left_alt", GLFW.GLFW_KEY_LEFT_ALT), Map.entry("right_alt", GLFW.GLFW_KEY_RIGHT_ALT));
	private final Minecraft minecraft;
	private final IntegratedServer server;
	private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
	private int shownChat;
	private int waiting;
	private boolean running = true;

	private Main(Minecraft minecraft, IntegratedServer server) {
		this.minecraft = minecraft;
		this.server = server;
	}

	/**
	 * Arguments: the world folder (relative to the working directory, the game directory), then --no-cheats to play without commands,
	 * or --title to start at the title screen instead (the world is not opened).
	 */
	public static void main(String[] args) throws Exception {
		Path gameDir = Path.of("").toAbsolutePath();
		Path world = gameDir.resolve(args[0]).normalize();
		boolean allowCommands = !List.of(args).contains("--no-cheats");
		BuiltInRegistries.bootStrap();
		Minecraft minecraft = new Minecraft(gameDir.toFile(), 854, 480);
		ModLoader.load(Dist.CLIENT, gameDir, () -> {
			ModLoader.post(new RegisterKeyMappingsEvent(minecraft.options));
			ModLoader.post(new RegisterGuiLayersEvent(minecraft.gui.getLayers()));
			ModLoader.post(new RegisterClientTooltipComponentFactoriesEvent());
			ModLoader.post(new RegisterClientReloadListenersEvent(minecraft.getResourceManager()));
			minecraft.reloadResourcePacks().join();
		});
		if (List.of(args).contains("--title")) {
			// As the game starts without quick play: at the title screen, with no world open.
			minecraft.setScreen(new TitleScreen());
			System.exit(new Main(minecraft, null).run());
		}
		LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(world.getParent()).createAccess(world.getFileName().toString());
		PrimaryLevelData worldData = MinecraftServer.loadWorldData(access, "");
		GameProfile profile = new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName());
		IntegratedServer server = MinecraftServer.spin(thread -> new IntegratedServer(access, worldData, profile, allowCommands));
		minecraft.setSingleplayerServer(server);
		while (!server.isReady()) {
			if (server.isStopped()) System.exit(1);
			Thread.sleep(10);
		}
		Main window = new Main(minecraft, server);
		window.join(profile);
		System.exit(window.run());
	}

	/** The player joins the server (placed in the overworld, linked to this client) and the client logs in. */
	private void join(GameProfile profile) {
		Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND, this.minecraft, this.server.registryAccess(), () -> this.minecraft.player);
		CompletableFuture.runAsync(() -> {
			ServerPlayer player = new ServerPlayer(this.server, this.server.overworld(), profile);
			player.setPermissionLevel(this.server.getProfilePermissions(profile));
			Connection serverEnd = new Connection(PacketFlow.SERVERBOUND, this.server, this.server.registryAccess(), () -> player);
			Connection.connect(clientEnd, serverEnd);
			player.connection = new ServerGamePacketListenerImpl(serverEnd, player);
			this.server.getPlayerList().placeNewPlayer(player);
		}, this.server).join();
		ClientLevel level = new ClientLevel(this.server.overworld());
		LocalPlayer player = new LocalPlayer(this.minecraft, level, new ClientPacketListener(clientEnd), profile);
		level.addPlayer(player);
		this.minecraft.level = level;
		this.minecraft.player = player;
		player.connection.levels().addAll(this.server.levelKeys());
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
	}

	/** The client loop: a command (unless waiting), a tick, a frame, the new chat lines; returns the exit code. */
	private int run() {
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line = lines.readLine(); line != null; line = lines.readLine()) this.input.add(line);
			} catch (IOException e) {
				LOGGER.error("Exception reading the text window", e);
			}
			this.input.add("quit");
		}, "Text window");
		reader.setDaemon(true);
		reader.start();
		System.out.println("Text window ready, commands: " + COMMANDS);
		long nextTick = System.nanoTime();
		try {
			while (this.running) {
				String line = this.waiting == 0 ? this.input.poll() : null;
				if (line != null && !line.isBlank()) this.command(line.trim());
				if (!this.running) break;
				this.minecraft.tick();
				this.minecraft.renderFrame();
				List<Component> chat = this.minecraft.gui.getChat().getMessages();
				for (this.shownChat = Math.min(this.shownChat, chat.size()); this.shownChat < chat.size(); this.shownChat++) System.out.println("chat " + chat.get(this.shownChat).getString().replace("\n", "\\n"));
				if (this.waiting > 0 && --this.waiting == 0) System.out.println("ok wait");
				nextTick += TimeUnit.MILLISECONDS.toNanos(50);
				for (long delay = nextTick - System.nanoTime(); delay > 0; delay = nextTick - System.nanoTime()) LockSupport.parkNanos(delay);
			}
		} catch (RuntimeException e) {
			LOGGER.fatal("Unreported exception thrown!", e);
			this.quit();
			return 1;
		}
		return 0;
	}

	private void command(String line) {
		String[] words = line.split(" +");
		String rest = line.substring(words[0].length()).trim();
		try {
			switch (words[0]) {
				case "key" -> {
					this.key(rest, GLFW.GLFW_PRESS);
					this.key(rest, GLFW.GLFW_RELEASE);
				}
				case "keydown" -> this.key(rest, GLFW.GLFW_PRESS);
				case "keyup" -> this.key(rest, GLFW.GLFW_RELEASE);
				case "click" -> {
					this.moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
					this.mouseButton(words.length > 3 ? Integer.parseInt(words[3]) : 0);
				}
				case "drag" -> {
					int button = words.length > 5 ? Integer.parseInt(words[5]) : 0;
					this.moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
					this.minecraft.mouseHandler.onPress(0L, button, GLFW.GLFW_PRESS, 0);
					this.moveMouse(Double.parseDouble(words[3]), Double.parseDouble(words[4]));
					// A drag lasts at least a frame, as a hand's does: screens that follow the cursor while drawing see it move.
					this.minecraft.renderFrame();
					this.minecraft.mouseHandler.onPress(0L, button, GLFW.GLFW_RELEASE, 0);
				}
				case "scroll" -> {
					this.moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
					this.minecraft.mouseHandler.onScroll(0L, 0.0D, Double.parseDouble(words[3]));
				}
				case "type" -> rest.codePoints().forEach(codePoint -> this.minecraft.keyboardHandler.charTyped(0L, codePoint, 0));
				case "chat" -> this.minecraft.player.connection.sendChat(rest);
				case "screen" -> this.printScreen();
				case "hud" -> this.printHud();
				case "wait" -> this.waiting = Integer.parseInt(words[1]);
				case "quit" -> this.quit();
				default -> {
					if (!line.startsWith("/")) throw new IllegalArgumentException("unknown command, the commands are: " + COMMANDS);
					this.minecraft.player.connection.sendCommand(line.substring(1));
				}
			}
			if (this.waiting == 0) System.out.println("ok " + words[0]);
		} catch (IndexOutOfBoundsException e) {
			System.out.println("error missing arguments: " + line);
		} catch (IllegalArgumentException e) {
			System.out.println("error " + e.getMessage());
		} catch (RuntimeException e) {
			LOGGER.error("Command failed: " + line, e);
			System.out.println("error " + e);
		}
	}

	/** Presses or releases a key, named by a key mapping's name or as a key (see KEYS). */
	private void key(String name, int action) {
		KeyMapping mapping = KeyMapping.get(name);
		Integer key = mapping != null ? Integer.valueOf(mapping.getKey().getValue()) : KEYS.get(name.toLowerCase(Locale.ROOT));
		if (key == null && name.length() == 1) key = (int) Character.toUpperCase(name.charAt(0));
		if (key == null) throw new IllegalArgumentException("unknown key " + name);
		this.minecraft.keyboardHandler.keyPress(0L, key, 0, action, 0);
	}

	/** Moves the cursor to x y in GUI coordinates (those of screens and widgets). */
	private void moveMouse(double x, double y) {
		double scale = this.minecraft.getWindow().getGuiScale();
		this.minecraft.mouseHandler.onMove(0L, x * scale, y * scale);
	}

	private void mouseButton(int button) {
		this.minecraft.mouseHandler.onPress(0L, button, GLFW.GLFW_PRESS, 0);
		this.minecraft.mouseHandler.onPress(0L, button, GLFW.GLFW_RELEASE, 0);
	}

	/**
	 * Prints "screen none" or "screen <class> title=<title>", a "widget" line for each widget (nested ones indented), the text of a
	 * frame of the screen (and the screens layered below it) as "text" lines, then the HUD as the hud command does.
	 */
	private void printScreen() {
		Screen screen = this.minecraft.screen;
		if (screen == null) System.out.println("screen none");
		else {
			System.out.println("screen " + screen.getClass().getName() + " title=" + quote(screen.getTitle().getString()));
			this.printWidgets(screen.children(), "");
			GuiGraphics graphics = new GuiGraphics(this.minecraft, this.minecraft.renderBuffers().bufferSource());
			int mouseX = (int) (this.minecraft.mouseHandler.xpos() / this.minecraft.getWindow().getGuiScale());
			int mouseY = (int) (this.minecraft.mouseHandler.ypos() / this.minecraft.getWindow().getGuiScale());
			for (Screen layer : ClientHooks.getGuiLayers()) layer.render(graphics, mouseX, mouseY, 1.0F);
			screen.render(graphics, mouseX, mouseY, 1.0F);
			graphics.flush();
			for (String text : graphics.getDrawnText()) System.out.println("text " + quote(text));
		}
		this.printHud();
	}

	/** widget <class> "<message>" x= y= w= h= active= focused= [checked=] [value=], for each shown widget. */
	private void printWidgets(List<? extends GuiEventListener> children, String indent) {
		for (GuiEventListener child : children) {
			if (child instanceof AbstractWidget widget && !widget.visible) continue;
			StringBuilder line = new StringBuilder(indent).append("widget ").append(child.getClass().getName().substring(child.getClass().getName().lastIndexOf('.') + 1));
			if (child instanceof AbstractWidget widget) line.append(' ').append(quote(widget.getMessage().getString())).append(" x=").append(widget.getX()).append(" y=").append(widget.getY())
					.append(" w=").append(widget.getWidth()).append(" h=").append(widget.getHeight()).append(" active=").append(widget.active);
			line.append(" focused=").append(child.isFocused());
			state(child, "isChecked", " checked=", line);
			state(child, "getValue", " value=", line);
			System.out.println(line);
			if (child instanceof ContainerEventHandler container) this.printWidgets(container.children(), indent + "  ");
		}
	}

	private static void state(Object widget, String getter, String name, StringBuilder line) {
		try {
			Method method = widget.getClass().getMethod(getter);
			method.setAccessible(true);
			Object value = method.invoke(widget);
			line.append(name).append(value instanceof String text ? quote(text) : value);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// the widget has no such state
		}
	}

	/** Prints "hud <layer id> <text>" for each text each HUD layer draws, from the bottom layer up; nothing while the HUD is hidden. */
	private void printHud() {
		if (this.minecraft.level == null || this.minecraft.options.hideGui) return;
		for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : this.minecraft.gui.getLayers()) {
			GuiGraphics graphics = new GuiGraphics(this.minecraft, this.minecraft.renderBuffers().bufferSource());
			layer.getValue().render(graphics, DeltaTracker.ONE);
			graphics.flush();
			for (String text : graphics.getDrawnText()) System.out.println("hud " + layer.getKey() + " " + quote(text));
		}
	}

	private static String quote(String text) {
		return '"' + text.replace("\n", "\\n") + '"';
	}

	/** Leaves the world as the game's save and quit does: the screen closes, the player logs out, the server saves and stops. */
	private void quit() {
		this.running = false;
		this.minecraft.setScreen(null);
		if (this.server == null) return;
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(this.minecraft.player));
		this.minecraft.player.connection.getConnection().disconnect();
		this.server.halt(true);
	}
}
