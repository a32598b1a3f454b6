// Stand-in for Minecraft's LevelData: what every level knows of its world's settings (here only the spawn).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
	BlockPos getSpawnPos();
}
