// Stand-in for Minecraft's ResolvableProfile: a player profile to complete (the stand-in has no profile service,
// so the profile resolves to itself).
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

public record ResolvableProfile(GameProfile gameProfile) {
	public CompletableFuture<ResolvableProfile> resolve() {
		return CompletableFuture.completedFuture(this);
	}
}
