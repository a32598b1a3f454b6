// Stand-in for Minecraft's UpgradeData: fixes pending for chunks saved by older versions (the stand-in has none).
package net.minecraft.world.level.chunk;

public class UpgradeData {
	public static final UpgradeData EMPTY = new UpgradeData();

	public boolean isEmpty() {
		return true;
	}
}
