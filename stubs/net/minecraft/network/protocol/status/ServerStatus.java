// Stand-in for Minecraft's ServerStatus: what the server list ping shows (message of the day, players, version, icon).
package net.minecraft.network.protocol.status;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record ServerStatus(Component description, Optional<Players> players, Optional<Version> version, Optional<Favicon> favicon, boolean enforcesSecureChat) {
	public record Players(int max, int online) {
	}

	public record Version(String name, int protocol) {
	}

	public record Favicon(byte[] iconBytes) {
	}
}
