// Stand-in for Minecraft's DedicatedServerProperties: the values of server.properties that the stand-in server uses.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.Properties;

public class DedicatedServerProperties extends Settings<DedicatedServerProperties> {
	/**
	 * Only five keys are read here; the game's class reads many more.
	 */
	public final String motd = this.get("motd", "A Minecraft Server");
	public final int maxPlayers = this.get("max-players", 20);
	public final String levelSeed = this.get("level-seed", "");
	public final long maxTickTime = this.get("max-tick-time", 60000L);
	public final boolean syncChunkWrites = this.get("sync-chunk-writes", true);

	public DedicatedServerProperties(Properties properties) {
		super(properties);
	}

	public static DedicatedServerProperties fromFile(Path path) {
		return new DedicatedServerProperties(loadFromFile(path));
	}
}
