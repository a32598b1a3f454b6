// Stand-in for NeoForge's PacketDistributor: sends payloads to the server, to one player or to every player.
package net.neoforged.neoforge.network;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
	private PacketDistributor() {
	}

	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		ClientPacketListener listener = Objects.requireNonNull(Minecraft.getInstance().getConnection(), "Cannot send payloads to the server while not in-game");
		listener.send(payload);
		for (CustomPacketPayload next : payloads) listener.send(next);
	}

	/**
	 * A player without a link to a client receives nothing.
	 */
	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
		// NeoForge does not check the connection here; this stub skips a player whose connection
		// is null.
		if (player.connection == null) return;
		// NeoForge sends extra payloads together as one bundle packet; this stub sends each alone.
		player.connection.send(payload);
		for (CustomPacketPayload next : payloads) player.connection.send(next);
	}

	public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		MinecraftServer server = Objects.requireNonNull(ServerLifecycleHooks.getCurrentServer(), "Cannot send payloads to players without a server");
		for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
	}
}
