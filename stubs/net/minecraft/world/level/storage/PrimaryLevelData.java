// Stand-in for Minecraft's PrimaryLevelData: a world's settings (its seed) and the overworld's clock.
package net.minecraft.world.level.storage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements WorldData, ServerLevelData {
	private final WorldOptions options;
	private final String levelName;
	private long gameTime;
	private long dayTime;
	private BlockPos spawnPos = BlockPos.ZERO;
	private boolean raining;
	private int rainTime;
	private boolean thundering;
	private int thunderTime;
	private UUID wanderingTraderId;
	private int wanderingTraderSpawnDelay;
	private int wanderingTraderSpawnChance;

	public PrimaryLevelData(WorldOptions options) {
		this(options, "world");
	}

	public PrimaryLevelData(WorldOptions options, String levelName) {
		this.options = options;
		this.levelName = levelName;
	}

	/** A new world's data from the settings it is created with. */
	public PrimaryLevelData(net.minecraft.world.level.LevelSettings settings, WorldOptions options, SpecialWorldProperty specialWorldProperty, com.mojang.serialization.Lifecycle lifecycle) {
		// Only the level name is taken from the settings; the special property and the lifecycle
		// are ignored here.
		this(options, settings.levelName());
	}

	public enum SpecialWorldProperty {
		NONE,
		FLAT,
		DEBUG
	}

	@Override
	public WorldOptions worldGenOptions() {
		return this.options;
	}

	@Override
	public String getLevelName() {
		return this.levelName;
	}

	@Override
	public long getGameTime() {
		return this.gameTime;
	}

	@Override
	public long getDayTime() {
		return this.dayTime;
	}

	@Override
	public void setGameTime(long gameTime) {
		this.gameTime = gameTime;
	}

	@Override
	public void setDayTime(long dayTime) {
		this.dayTime = dayTime;
	}

	@Override
	public ServerLevelData overworldData() {
		return this;
	}

	@Override
	public BlockPos getSpawnPos() {
		return this.spawnPos;
	}

	@Override
	public void setSpawn(BlockPos pos, float angle) {
		// The angle is dropped here, whereas Minecraft stores it as the spawn angle.
		this.spawnPos = pos;
	}

	@Override
	public void setRaining(boolean raining) {
		this.raining = raining;
	}

	@Override
	public void setRainTime(int time) {
		this.rainTime = time;
	}

	@Override
	public void setThundering(boolean thundering) {
		this.thundering = thundering;
	}

	@Override
	public void setThunderTime(int time) {
		this.thunderTime = time;
	}

	@Override
	public void setWanderingTraderId(UUID id) {
		this.wanderingTraderId = id;
	}

	@Override
	public void setWanderingTraderSpawnDelay(int delay) {
		this.wanderingTraderSpawnDelay = delay;
	}

	@Override
	public void setWanderingTraderSpawnChance(int chance) {
		this.wanderingTraderSpawnChance = chance;
	}
}
