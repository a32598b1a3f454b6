// Stand-in for Minecraft's AbstractHorse: a mob a player can tame, remembered by owner id.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Mob {
	private UUID owner;

	protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
		super(type, level);
	}

	public UUID getOwnerUUID() {
		return this.owner;
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Only the owner is kept here; Minecraft also saves the tame flag, temper and saddle.
		if (this.owner != null) tag.putUUID("Owner", this.owner);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
	}
}
