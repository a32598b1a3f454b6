// Stand-in for Minecraft's Services: the sign-in session service and the profile cache a server uses.
package net.minecraft.server;

import java.io.File;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import net.minecraft.server.players.GameProfileCache;

public record Services(MinecraftSessionService sessionService, GameProfileCache profileCache) {
	public static Services create(YggdrasilAuthenticationService authenticationService, File profileRepository) {
		return new Services(authenticationService.createMinecraftSessionService(), new GameProfileCache(new File(profileRepository, "usercache.json")));
	}
}
