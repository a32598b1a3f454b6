// Stand-in for Minecraft's LevelResource: a file or folder inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
	public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");
	public static final LevelResource PLAYER_STATS_DIR = new LevelResource("stats");
	public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
	public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
	public static final LevelResource ROOT = new LevelResource(".");
	public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
	private final String id;

	public LevelResource(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "/" + this.id;
	}
}
