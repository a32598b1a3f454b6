// Stand-in for authlib's MinecraftProfileTextures: the skin, cape and elytra textures of a profile.
package com.mojang.authlib.minecraft;

public record MinecraftProfileTextures(MinecraftProfileTexture skin, MinecraftProfileTexture cape, MinecraftProfileTexture elytra) {
	public static final MinecraftProfileTextures EMPTY = new MinecraftProfileTextures(null, null, null);
}
