// Stand-in for Minecraft's User: the signed-in player's name and id (offline here).
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

public class User {
	private final String name;
	private final UUID uuid;
	/**
	 * Stored but never read here, while Minecraft's User returns it from getAccessToken.
	 */
	private final String accessToken;
	private final Optional<String> xuid;
	private final Optional<String> clientId;
	private final Type type;

	public User(String name, UUID uuid, String accessToken, Optional<String> xuid, Optional<String> clientId, Type type) {
		this.name = name;
		this.uuid = uuid;
		this.accessToken = accessToken;
		this.xuid = xuid;
		this.clientId = clientId;
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public UUID getProfileId() {
		return this.uuid;
	}

	public enum Type {
		LEGACY,
		MOJANG,
		MSA
	}
}
