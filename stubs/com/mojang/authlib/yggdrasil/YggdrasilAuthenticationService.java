// Stand-in for authlib's YggdrasilAuthenticationService (the sign-in service is not rebuilt): its session service
// knows no profiles, as offline.
package com.mojang.authlib.yggdrasil;

import java.net.Proxy;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;

public class YggdrasilAuthenticationService {
	private final Proxy proxy;

	public YggdrasilAuthenticationService(Proxy proxy) {
		this.proxy = proxy;
	}

	public MinecraftSessionService createMinecraftSessionService() {
		return new MinecraftSessionService() {
			@Override
			public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
				return null;
			}

			@Override
			public MinecraftProfileTextures getTextures(GameProfile profile) {
				return MinecraftProfileTextures.EMPTY;
			}
		};
	}
}
