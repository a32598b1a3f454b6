package velrifen.common.networking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.common.networking.packets.SyncStatePacket;

class NetworkManagerTest {
	/**
	 * The client announces the mod on login; the server handles that for the sending player and
	 * answers, and the client then knows the server has the mod as well.
	 */
	@Test
	void theClientsSyncStateReachesTheServerWithItsPlayerAndIsAnswered(@TempDir Path dir) throws Exception {
		NetworkManager.INSTANCE.init(new RegisterPayloadHandlersEvent());
		BuiltInRegistries.bootStrap();
		LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(dir.resolve("saves")).createAccess("world");
		IntegratedServer server = new IntegratedServer(access, MinecraftServer.loadWorldData(access, "1"));
		ServerLevel level = new ServerLevel(server, access, Level.OVERWORLD);
		GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
		ServerPlayer player = new ServerPlayer(server, level, profile);
		Minecraft mc = new Minecraft(dir.toFile(), 854, 480);
		Connection serverEnd = new Connection(PacketFlow.SERVERBOUND, Runnable::run, server.registryAccess(), () -> player);
		Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND, mc, server.registryAccess(), () -> mc.player);
		Connection.connect(clientEnd, serverEnd);
		player.connection = new ServerGamePacketListenerImpl(serverEnd, player);
		mc.player = new LocalPlayer(mc, new ClientLevel(level), new ClientPacketListener(clientEnd), profile);
		assertFalse(NetworkManager.INSTANCE.isInstalledOnClient(player));
		assertFalse(NetworkManager.INSTANCE.isInstalledOnServer());

		NetworkManager.INSTANCE.sendToServer(new SyncStatePacket(Dist.CLIENT));

		assertTrue(NetworkManager.INSTANCE.isInstalledOnClient(player), "the server handled the packet for its sender");
		assertTrue(NetworkManager.INSTANCE.isInstalledOnServer(), "the client handled the server's answer");
	}
}
