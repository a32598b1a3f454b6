// Stand-in for Minecraft's GameRules: a world's game rules; the stand-in world has only the defaults, so it holds none.
package net.minecraft.world.level;

public class GameRules {
	public GameRules() {
	}

	public GameRules copy() {
		return new GameRules();
	}
}
