// Stand-in for Minecraft's ServerPlayer: a connected player on the server; it keeps chunks around it loaded.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.DimensionTransition;

public class ServerPlayer extends Player implements CommandSource {
	private static final Logger LOGGER = LogManager.getLogger();
	public final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;
	private int permissionLevel;

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, level.getSharedSpawnPos(), 0F, profile);
		this.server = server;
	}

	/** The command source of this player (its position, level and operator level). */
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, this.position(), this.getRotationVector(), this.serverLevel(), this.permissionLevel, this.getScoreboardName(), this.getDisplayName(), this.server, this);
	}

	public ServerLevel serverLevel() {
		return (ServerLevel) this.level();
	}

	public void setPermissionLevel(int level) {
		this.permissionLevel = level;
	}

	@Override
	protected int getPermissionLevel() {
		return this.permissionLevel;
	}

	/** A teleport within the level goes through the player's link, so its client moves too. */
	@Override
	public void teleportTo(double x, double y, double z) {
		if (this.connection != null) this.connection.teleport(x, y, z, this.getYRot(), this.getXRot());
		else super.teleportTo(x, y, z);
	}

	/** A move into another dimension goes through the player's link too: its client switches to that level and takes the position. */
	@Override
	public Entity changeDimension(DimensionTransition transition) {
		super.changeDimension(transition);
		if (this.connection != null) {
			this.connection.getConnection().sendRespawn(transition.newLevel().dimension());
			this.connection.teleport(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
		}
		return this;
	}

	/** The chunks around the player within the level's view distance. */
	public ChunkTrackingView getChunkTrackingView() {
		return ChunkTrackingView.of(new ChunkPos(this.blockPosition()), this.serverLevel().getChunkSource().getViewDistance());
	}

	/** The message is printed with the player's name and goes to the player's client when one is linked. */
	@Override
	public void displayClientMessage(Component message, boolean overlay) {
		LOGGER.info("[{}{}] {}", this.getScoreboardName(), overlay ? " actionbar" : "", message.getString());
		if (this.connection != null) this.connection.getConnection().sendSystemMessage(message, overlay);
	}

	@Override
	public void sendSystemMessage(Component message) {
		this.displayClientMessage(message, false);
	}

	@Override
	public boolean acceptsSuccess() {
		return true;
	}

	@Override
	public boolean acceptsFailure() {
		return true;
	}

	@Override
	public boolean shouldInformAdmins() {
		return true;
	}
}
