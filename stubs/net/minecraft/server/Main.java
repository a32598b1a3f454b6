// Stand-in for the dedicated server's main: loads the mods, then runs a DedicatedServer on the world folder named
// on the command line (relative to the working directory, which holds server.properties and config/).
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

public class Main {
	public static void main(String[] args) throws Exception {
		Path gameDir = Path.of("").toAbsolutePath();
		Path world = gameDir.resolve(args[0]).normalize();
		BuiltInRegistries.bootStrap();
		ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
		DedicatedServerSettings settings = new DedicatedServerSettings(gameDir.resolve("server.properties"));
		LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(world.getParent()).createAccess(world.getFileName().toString());
		DedicatedServer server = new DedicatedServer(access, settings, MinecraftServer.loadWorldData(access, settings.getProperties().levelSeed));
		Thread thread = new Thread(server::runServer, "Server thread");
		thread.start();
		thread.join();
		System.exit(0);
	}
}
