// Stand-in for authlib's MinecraftSessionService (the sign-in service is not rebuilt; no start supplies one).
package com.mojang.authlib.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

public interface MinecraftSessionService {
	ProfileResult fetchProfile(UUID profileId, boolean requireSecure);

	MinecraftProfileTextures getTextures(GameProfile profile);
}
