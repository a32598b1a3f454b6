// Stand-in for Minecraft's LevelChunkTicks: the scheduled ticks saved with one chunk.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

public class LevelChunkTicks<T> {
	private final List<Object> ticks = new ArrayList<>();

	public int count() {
		return this.ticks.size();
	}
}
