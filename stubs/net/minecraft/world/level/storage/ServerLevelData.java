// Stand-in for Minecraft's ServerLevelData: the time and weather of the levels of a world.
package net.minecraft.world.level.storage;

import java.util.UUID;

public interface ServerLevelData extends WritableLevelData {
	long getGameTime();

	long getDayTime();

	void setGameTime(long gameTime);

	void setDayTime(long dayTime);

	void setRaining(boolean raining);

	void setRainTime(int time);

	void setThundering(boolean thundering);

	void setThunderTime(int time);

	void setWanderingTraderId(UUID id);

	void setWanderingTraderSpawnDelay(int delay);

	void setWanderingTraderSpawnChance(int chance);
}
