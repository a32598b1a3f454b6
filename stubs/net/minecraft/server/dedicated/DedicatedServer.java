// Stand-in for Minecraft's DedicatedServer: server.properties, the console (each line of standard input is run as a
// command of the console, operator level 4), the vanilla stop, worldborder and save-all commands and the tick watchdog.
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

public class DedicatedServer extends MinecraftServer {
	private static final Logger LOGGER = LogManager.getLogger();
	private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();
	private final DedicatedServerSettings settings;

	public DedicatedServer(LevelStorageSource.LevelStorageAccess storageSource, DedicatedServerSettings settings, PrimaryLevelData worldData) {
		super(storageSource, worldData);
		this.settings = settings;
	}

	@Override
	protected boolean initServer() {
		LOGGER.info("Starting minecraft server version 1.21");
		Thread console = new Thread(() -> {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				for (String line = reader.readLine(); line != null && this.isRunning(); line = reader.readLine()) {
					this.handleConsoleInput(line, this.createCommandSourceStack());
				}
			} catch (IOException e) {
				LOGGER.error("Exception handling console input", e);
			}
		}, "Server console handler");
		console.setDaemon(true);
		console.start();
		this.settings.forceSave();
		this.setPlayerList(new PlayerList(this, this.settings.getProperties().maxPlayers));
		Thread watchdog = new Thread(this::watchTicks, "Server Watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
		return true;
	}

	/** Stops the process when one tick runs longer than max-tick-time (read again at every check). */
	private void watchTicks() {
		while (this.isRunning()) {
			long maxTickTime = this.settings.getProperties().maxTickTime;
			long late = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.getNextTickTime());
			if (maxTickTime > 0 && late > maxTickTime) {
				LOGGER.fatal("A single server tick took {} seconds (should be max 0.05)", String.format("%.2f", late / 1000.0F));
				LOGGER.fatal("Considering it to be crashed, server will forcibly shutdown.");
				// Halts without writing a crash report or thread dump, which Minecraft's watchdog
				// writes before stopping the process.
				Runtime.getRuntime().halt(1);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	protected void registerCommands() {
		super.registerCommands();
		this.getCommands().getDispatcher().register(Commands.literal("stop").requires(source -> source.hasPermission(4)).executes(context -> {
			context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
			context.getSource().getServer().halt(false);
			return 1;
		}));
		// The world border of the overworld: its width in blocks and its centre (x z). The other dimensions follow it, their centre
		// divided by their coordinate scale (the nether's centre lies at an eighth of the overworld's), their width the same.
		CommandNode<CommandSourceStack> border = Commands.literal("worldborder").requires(source -> source.hasPermission(2)).build();
		CommandNode<CommandSourceStack> set = Commands.literal("set").build();
		// Takes whole widths and applies them at once, while Minecraft's worldborder set takes a
		// decimal width and an optional number of seconds to change over.
		set.addChild(Commands.argument("distance", IntegerArgumentType.integer(1, 59999968)).executes(context -> {
			int size = context.getArgument("distance", Integer.class);
			for (ServerLevel level : context.getSource().getServer().getAllLevels()) level.getWorldBorder().setSize(size);
			context.getSource().sendSuccess(() -> Component.literal("Set the world border to " + size + " block(s) wide"), true);
			return 1;
		}).build());
		CommandNode<CommandSourceStack> center = Commands.literal("center").build();
		// Reads a block column, so fractions are dropped, while Minecraft's center takes decimal x
		// and z.
		center.addChild(Commands.argument("pos", ColumnPosArgument.columnPos()).executes(context -> {
			BlockPos pos = context.getArgument("pos", Coordinates.class).getBlockPos(context.getSource());
			for (ServerLevel level : context.getSource().getServer().getAllLevels())
				level.getWorldBorder().setCenter(pos.getX() / level.dimensionType().coordinateScale(), pos.getZ() / level.dimensionType().coordinateScale());
			context.getSource().sendSuccess(() -> Component.literal("Set the center of the world border to " + pos.getX() + ", " + pos.getZ()), true);
			return 1;
		}).build());
		// Only set and center are added here, while Minecraft's worldborder also has add, get,
		// damage and warning branches.
		border.addChild(set);
		border.addChild(center);
		this.getCommands().getDispatcher().getRoot().addChild(border);
		// Saves every level; with flush it waits until the chunks are written.
		CommandNode<CommandSourceStack> saveAll = Commands.literal("save-all").requires(source -> source.hasPermission(4)).executes(context -> this.saveAll(context.getSource(), false)).build();
		saveAll.addChild(Commands.literal("flush").executes(context -> this.saveAll(context.getSource(), true)).build());
		this.getCommands().getDispatcher().getRoot().addChild(saveAll);
	}

	private int saveAll(CommandSourceStack source, boolean flush) {
		source.sendSuccess(() -> Component.literal("Saving the game (this may take a moment!)"), false);
		this.saveAllChunks(true, flush, true);
		source.sendSuccess(() -> Component.literal("Saved the game"), true);
		return 1;
	}

	public void handleConsoleInput(String command, CommandSourceStack source) {
		this.consoleInput.add(new ConsoleInput(command, source));
	}

	@Override
	protected void tickChildren(BooleanSupplier hasTime) {
		for (ConsoleInput input = this.consoleInput.poll(); input != null; input = this.consoleInput.poll()) {
			this.getCommands().performPrefixedCommand(input.source(), input.command());
		}
		super.tickChildren(hasTime);
	}

	public DedicatedServerProperties getProperties() {
		return this.settings.getProperties();
	}

	@Override
	public boolean forceSynchronousWrites() {
		return this.settings.getProperties().syncChunkWrites;
	}

	@Override
	public boolean isDedicatedServer() {
		return true;
	}

	@Override
	public boolean isSingleplayer() {
		return false;
	}

	@Override
	public int getMaxPlayers() {
		return this.settings.getProperties().maxPlayers;
	}

	@Override
	public String getMotd() {
		return this.settings.getProperties().motd;
	}

	private record ConsoleInput(String command, CommandSourceStack source) {
	}
}
