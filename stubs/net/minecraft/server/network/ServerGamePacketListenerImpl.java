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

	public Connection getConnection() {
		return this.connection;
	}

	public ServerPlayer getPlayer() {
		return this.player;
	}
}
