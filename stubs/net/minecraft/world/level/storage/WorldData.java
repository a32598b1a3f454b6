// Stand-in for Minecraft's WorldData: the saved settings of a world.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
	WorldOptions worldGenOptions();

	String getLevelName();

	ServerLevelData overworldData();
}
