// Stand-in for Minecraft's GameProfileCache: profiles by name, kept in a file beside the game; offline it only
// remembers the profiles it is given.
package net.minecraft.server.players;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
	private static boolean usesAuthentication;
	private final File file;
	private final Map<String, GameProfile> profilesByName = new ConcurrentHashMap<>();
	private Executor executor;

	public GameProfileCache(File file) {
		this.file = file;
	}

	public static void setUsesAuthentication(boolean usesAuthentication) {
		GameProfileCache.usesAuthentication = usesAuthentication;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void add(GameProfile profile) {
		this.profilesByName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
	}

	public Optional<GameProfile> get(String name) {
		return Optional.ofNullable(this.profilesByName.get(name.toLowerCase(Locale.ROOT)));
	}
}
