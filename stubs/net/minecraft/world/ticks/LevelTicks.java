// Stand-in for Minecraft's LevelTicks: scheduled ticks of one kind, run when their game time comes.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> implements LevelTickAccess<T> {
	private final List<Scheduled<T>> scheduled = new ArrayList<>();

	@Override
	public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
		for (Scheduled<T> tick : this.scheduled) {
			if (tick.pos().equals(pos) && tick.type() == type) return true;
		}
		return false;
	}

	@Override
	public synchronized void schedule(BlockPos pos, T type, long triggerTick) {
		this.scheduled.add(new Scheduled<>(pos.immutable(), type, triggerTick));
	}

	@Override
	public synchronized int count() {
		return this.scheduled.size();
	}

	/** Runs the ticks that are due at the given game time. */
	public void tick(long gameTime, BiConsumer<BlockPos, T> runner) {
		List<Scheduled<T>> due = new ArrayList<>();
		synchronized (this) {
			for (Iterator<Scheduled<T>> iter = this.scheduled.iterator(); iter.hasNext();) {
				Scheduled<T> tick = iter.next();
				if (tick.triggerTick() <= gameTime) {
					due.add(tick);
					iter.remove();
				}
			}
		}
		for (Scheduled<T> tick : due) runner.accept(tick.pos(), tick.type());
	}

	/** Drops the ticks inside an unloaded chunk. */
	public synchronized void removeChunk(int chunkX, int chunkZ) {
		this.scheduled.removeIf(tick -> tick.pos().getX() >> 4 == chunkX && tick.pos().getZ() >> 4 == chunkZ);
	}

	record Scheduled<T>(BlockPos pos, T type, long triggerTick) {
	}
}
