// Stand-in for Minecraft's PlayerList: the players on the server; posts NeoForge's login and logout events.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
	private static final Logger LOGGER = LogManager.getLogger();
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	private final int maxPlayers;

	public PlayerList(MinecraftServer server, int maxPlayers) {
		this.server = server;
		this.maxPlayers = maxPlayers;
	}

	/**
	 * Takes no connection and loads no saved data, unlike Minecraft, which sets up the player's
	 * connection and stored data here.
	 */
	public void placeNewPlayer(ServerPlayer player) {
		this.players.add(player);
		player.serverLevel().addNewPlayer(player);
		LOGGER.info("{} joined the game", player.getGameProfile().getName());
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
	}

	/**
	 * Saves no player data, unlike Minecraft, which writes it before removing the player.
	 */
	public void remove(ServerPlayer player) {
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
		this.players.remove(player);
		player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
		LOGGER.info("{} left the game", player.getGameProfile().getName());
	}

	public void removeAll() {
		for (ServerPlayer player : this.players) {
			this.remove(player);
		}
	}

	public List<ServerPlayer> getPlayers() {
		return this.players;
	}

	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer player : this.players) {
			if (player.getUUID().equals(id)) return player;
		}
		return null;
	}

	public int getPlayerCount() {
		return this.players.size();
	}

	public int getMaxPlayers() {
		return this.maxPlayers;
	}

	public MinecraftServer getServer() {
		return this.server;
	}
}
