// Stand-in for NeoForge's EntityJoinLevelEvent: an entity is added to a level (loaded or spawned).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityJoinLevelEvent extends EntityEvent {
	private final Level level;
	private final boolean loadedFromDisk;

	public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
		super(entity);
		this.level = level;
		this.loadedFromDisk = loadedFromDisk;
	}

	public Level getLevel() {
		return this.level;
	}

	public boolean loadedFromDisk() {
		return this.loadedFromDisk;
	}
}
