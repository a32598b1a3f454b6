// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level, and where its output goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
	private final CommandSource source;
	private final Vec3 worldPosition;
	private final Vec2 rotation;
	private final ServerLevel level;
	private final int permissionLevel;
	private final String textName;
	private final Component displayName;
	private final MinecraftServer server;
	private final Entity entity;

	public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
		this.source = source;
		this.worldPosition = worldPosition;
		this.rotation = rotation;
		this.level = level;
		this.permissionLevel = permissionLevel;
		this.textName = textName;
		this.displayName = displayName;
		this.server = server;
		this.entity = entity;
	}

	public boolean hasPermission(int level) {
		return this.permissionLevel >= level;
	}

	public Vec3 getPosition() {
		return this.worldPosition;
	}

	public ServerLevel getLevel() {
		return this.level;
	}

	public String getTextName() {
		return this.textName;
	}

	public Component getDisplayName() {
		return this.displayName;
	}

	public MinecraftServer getServer() {
		return this.server;
	}

	/**
	 * The entity running the command, null for the console.
	 */
	public Entity getEntity() {
		return this.entity;
	}

	/**
	 * allowLogging is ignored; Minecraft's version also passes the message on to operators when it
	 * is set, which this stub never does.
	 */
	public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
		if (this.source.acceptsSuccess()) {
			this.source.sendSystemMessage(message.get());
		}
	}

	public void sendFailure(Component message) {
		if (this.source.acceptsFailure()) {
			this.source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
		}
	}
}
