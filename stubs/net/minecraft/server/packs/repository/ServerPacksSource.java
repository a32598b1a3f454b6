// Stand-in for Minecraft's ServerPacksSource: builds the pack repository of a world.
package net.minecraft.server.packs.repository;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerPacksSource {
	public static PackRepository createPackRepository(LevelStorageSource.LevelStorageAccess access) {
		return new PackRepository(access.getLevelPath(LevelResource.DATAPACK_DIR));
	}
}
