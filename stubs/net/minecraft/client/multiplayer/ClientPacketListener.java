// Stand-in for Minecraft's ClientPacketListener: the client's end of its link to the server (Minecraft.getConnection()).
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener {
	private final Connection connection;
	private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();

	public ClientPacketListener(Connection connection) {
		this.connection = connection;
		connection.setSystemChatHandler(this::handleSystemChat);
		connection.setPositionHandler(this::handleMovePlayer);
		connection.setRespawnHandler(this::handleRespawn);
	}

	/** The server set the player's position (a teleport): the local player moves there. */
	public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) {
		Minecraft.getInstance().player.moveTo(x, y, z, yRot, xRot);
	}

	/** The server moved the player into another dimension: the client switches to its level, with the player in it. */
	public void handleRespawn(ResourceKey<Level> dimension) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = new ClientLevel(minecraft.getSingleplayerServer().getLevel(dimension));
		level.addPlayer(minecraft.player);
		minecraft.player.setLevel(level);
		minecraft.level = level;
	}

	/** A system chat message from the server: shown to the player unless a ClientChatReceivedEvent listener cancels it; listeners may replace it. */
	public void handleSystemChat(Component message, boolean overlay) {
		ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message));
		if(!event.isCanceled())
			Minecraft.getInstance().player.displayClientMessage(event.getMessage(), overlay);
	}

	public void send(CustomPacketPayload payload) {
		this.connection.send(payload);
	}

	/** The dimensions of the server, as the login told them; filled when the player logs in. */
	public Set<ResourceKey<Level>> levels() {
		return this.levels;
	}

	public RegistryAccess registryAccess() {
		return this.connection.registryAccess();
	}

	/** Runs the command (without its "/") on the server as this client's player. */
	public void sendCommand(String command) {
		MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
		java.util.UUID id = Minecraft.getInstance().player.getUUID();
		if(server != null)
			server.execute(() -> {
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if(player != null)
					server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
			});
	}

	/** Sends a chat line; the server shows it to every player as the game's chat.type.text ("<name> message"). */
	public void sendChat(String message) {
		MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
		String name = Minecraft.getInstance().player.getScoreboardName();
		if(server != null)
			server.execute(() -> server.getPlayerList().getPlayers().forEach(player -> player.sendSystemMessage(Component.translatableWithFallback("chat.type.text", "<%s> %s", Component.literal(name), Component.literal(message)))));
	}

	public Connection getConnection() {
		return this.connection;
	}
}
