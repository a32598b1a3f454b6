// Stand-in for Minecraft's Player: a player entity with its profile and permission level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final GameProfile gameProfile;

	public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
		super(EntityType.PLAYER, level);
		this.gameProfile = gameProfile;
		this.setUUID(gameProfile.getId());
		this.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0F);
	}

	public GameProfile getGameProfile() {
		return this.gameProfile;
	}

	@Override
	public Component getName() {
		return Component.literal(this.gameProfile.getName());
	}

	public String getScoreboardName() {
		return this.gameProfile.getName();
	}

	/** Operator level 0..4; the stand-in players are not operators unless their side says so. */
	protected int getPermissionLevel() {
		return 0;
	}

	public boolean hasPermissions(int level) {
		return this.getPermissionLevel() >= level;
	}

	public RegistryAccess registryAccess() {
		return this.level().registryAccess();
	}

	public boolean isSpectator() {
		return false;
	}

	/** Shows the message to this player (in the action bar when overlay is set). */
	public abstract void displayClientMessage(Component message, boolean overlay);

	public void sendSystemMessage(Component message) {
		this.displayClientMessage(message, false);
	}
}
