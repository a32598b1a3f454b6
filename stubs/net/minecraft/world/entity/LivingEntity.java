// Stand-in for Minecraft's LivingEntity: an entity with health and an age.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
	private float health = 20F;
	private boolean baby;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	public boolean isBaby() {
		return this.baby;
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.putFloat("Health", this.health);
		if (this.baby) tag.putInt("Age", -24000);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		if (tag.contains("Health", 99)) this.health = tag.getFloat("Health");
		// Minecraft keeps Age only on ageable mobs; here any living entity with a negative Age
		// loads as a baby.
		this.baby = tag.getInt("Age") < 0;
	}
}
