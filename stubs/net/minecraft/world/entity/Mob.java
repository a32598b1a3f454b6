// Stand-in for Minecraft's Mob: a living entity that may despawn unless it is persistent.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
	private boolean persistenceRequired;

	public Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
	}

	public boolean isPersistenceRequired() {
		return this.persistenceRequired;
	}

	public boolean requiresCustomPersistence() {
		return this.isPassenger();
	}

	/** Monsters despawn when far away; creatures stay. */
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return this.getType().getCategory() == MobCategory.MONSTER;
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putBoolean("PersistenceRequired", this.persistenceRequired);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.persistenceRequired = tag.getBoolean("PersistenceRequired");
	}
}
