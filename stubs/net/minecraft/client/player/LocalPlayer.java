// Stand-in for Minecraft's LocalPlayer: the player of this client, with its link to the server; messages for it go to the chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
	public final ClientPacketListener connection;
	private final Minecraft minecraft;

	public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
		super(level, level.getSharedSpawnPos(), 0.0F, profile);
		this.minecraft = minecraft;
		this.connection = connection;
	}

	@Override
	public void displayClientMessage(Component message, boolean overlay) {
		this.minecraft.gui.getChat().addMessage(message);
	}
}
