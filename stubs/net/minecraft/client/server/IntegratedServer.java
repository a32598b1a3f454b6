// Stand-in for Minecraft's IntegratedServer: the server a client runs in its own process for its own world.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

public class IntegratedServer extends MinecraftServer {
	private GameProfile owner;
	private boolean allowCommands;

	/** The world a client plays: its player is the owner, who may use every command (level 4) when cheats are allowed. */
	public IntegratedServer(LevelStorageSource.LevelStorageAccess storageSource, PrimaryLevelData worldData, GameProfile owner, boolean allowCommands) {
		super(storageSource, worldData);
		this.owner = owner;
		this.allowCommands = allowCommands;
	}

	/** A client's own world: the stand-in takes the world data of the stem; no player joins before it starts. */
	public IntegratedServer(Thread serverThread, net.minecraft.client.Minecraft minecraft, LevelStorageSource.LevelStorageAccess storageSource, net.minecraft.server.packs.repository.PackRepository packRepository, net.minecraft.server.WorldStem worldStem, net.minecraft.server.Services services, net.minecraft.server.level.progress.ChunkProgressListenerFactory progressListenerFactory) {
		super(storageSource, (PrimaryLevelData) worldStem.worldData());
	}

	@Override
	protected boolean initServer() {
		this.setPlayerList(new PlayerList(this, this.getMaxPlayers()));
		return true;
	}

	@Override
	public boolean isSingleplayerOwner(GameProfile profile) {
		return this.owner != null && this.owner.getName().equals(profile.getName());
	}

	/** The operator level a player joins with: the owner's is 4 with cheats on, any other 0. */
	public int getProfilePermissions(GameProfile profile) {
		return this.allowCommands && this.isSingleplayerOwner(profile) ? 4 : 0;
	}

	@Override
	public boolean isDedicatedServer() {
		return false;
	}

	@Override
	public boolean isSingleplayer() {
		return true;
	}

	@Override
	public int getMaxPlayers() {
		return 8;
	}

	@Override
	public String getMotd() {
		return this.storageSource.getLevelId();
	}
}
