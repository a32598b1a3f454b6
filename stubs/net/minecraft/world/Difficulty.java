// Stand-in for Minecraft's Difficulty: the difficulty levels.
package net.minecraft.world;

public enum Difficulty {
	PEACEFUL,
	EASY,
	NORMAL,
	HARD
}
