// Stand-in for Minecraft's ServerGamePacketListenerImpl: a connected player's end of the link on the server (ServerPlayer.connection).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;
	private final Connection connection;

	public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
		this.connection = connection;
		this.player = player;
	}

	public void send(CustomPacketPayload payload) {
		this.connection.send(payload);
	}

	/** Moves the player and tells its client where it is now (the game's player position packet). */
	public void teleport(double x, double y, double z, float yRot, float xRot) {
		this.player.moveTo(x, y, z, yRot, xRot);
		this.connection.sendPlayerPosition(x, y, z, yRot, xRot);
	}

	public Connection getConnection() {
		return this.connection;
	}

	public ServerPlayer getPlayer() {
		return this.player;
	}
}
