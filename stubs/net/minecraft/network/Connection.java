// Stand-in for Minecraft's network Connection: one end of an in-process link between the server and one client of the same process.
// A payload crosses the link as bytes (its type id, then its own codec) and is handled on the receiving side's main thread.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Connection {
	private final PacketFlow receiving;
	private final Executor mainThread;
	private final RegistryAccess registryAccess;
	private final Supplier<? extends Player> player;
	private volatile Connection peer;
	private BiConsumer<Component, Boolean> systemChat = (message, overlay) -> {};
	private PositionHandler position = (x, y, z, yRot, xRot) -> {};
	private Consumer<ResourceKey<Level>> respawn = dimension -> {};

	/**
	 * @param receiving    SERVERBOUND for the server's end, CLIENTBOUND for the client's end
	 * @param mainThread   the thread that handles what this end receives (the server, or the client)
	 * @param player       the player the received payloads are handled for (the connected player on
	 *                     the server's end, the local player on the client's end)
	 */
	public Connection(PacketFlow receiving, Executor mainThread, RegistryAccess registryAccess, Supplier<? extends Player> player) {
		this.receiving = receiving;
		this.mainThread = mainThread;
		this.registryAccess = registryAccess;
		this.player = player;
	}

	/**
	 * Links a client's end with the server's end.
	 */
	public static void connect(Connection client, Connection server) {
		client.peer = server;
		server.peer = client;
	}

	public RegistryAccess registryAccess() {
		return this.registryAccess;
	}

	public void disconnect() {
		Connection other = this.peer;
		this.peer = null;
		if (other != null) other.peer = null;
	}

	/**
	 * Encodes the payload now and hands the bytes to the other end's main thread. Nothing is sent
	 * over a closed link.
	 */
	public void send(CustomPacketPayload payload) {
		Connection target = this.peer;
		if (target == null) return;
		ByteBuf bytes = NetworkRegistry.encode(payload, target.receiving, this.registryAccess);
		target.mainThread.execute(() -> target.receive(bytes));
	}

	/** The client's handler of the system chat messages it receives (its ClientPacketListener). */
	public void setSystemChatHandler(BiConsumer<Component, Boolean> handler) {
		this.systemChat = handler;
	}

	/** Sends a system chat message to the other end, as the game's system chat packet does. */
	public void sendSystemMessage(Component message, boolean overlay) {
		Connection target = this.peer;
		if (target != null) target.mainThread.execute(() -> target.systemChat.accept(message, overlay));
	}

	/** The client's handler of the player positions the server sets (its ClientPacketListener). */
	public void setPositionHandler(PositionHandler handler) {
		this.position = handler;
	}

	/** Sends the player's new position to the other end, as the game's player position packet does. */
	public void sendPlayerPosition(double x, double y, double z, float yRot, float xRot) {
		Connection target = this.peer;
		if (target != null) target.mainThread.execute(() -> target.position.handle(x, y, z, yRot, xRot));
	}

	/** The client's handler of the dimension the server moves the player into (its ClientPacketListener). */
	public void setRespawnHandler(Consumer<ResourceKey<Level>> handler) {
		this.respawn = handler;
	}

	/** Tells the other end that its player is now in the dimension, as the game's respawn packet does. */
	public void sendRespawn(ResourceKey<Level> dimension) {
		Connection target = this.peer;
		if (target != null) target.mainThread.execute(() -> target.respawn.accept(dimension));
	}

	public interface PositionHandler {
		void handle(double x, double y, double z, float yRot, float xRot);
	}

	private void receive(ByteBuf bytes) {
		if (this.peer == null) return;
		try {
			NetworkRegistry.handle(bytes, this.receiving, this.registryAccess, this.player::get);
		} catch (RuntimeException e) {
			// As in the game, a payload that fails to decode or to be handled closes the link.
			e.printStackTrace();
			this.disconnect();
		}
	}
}
