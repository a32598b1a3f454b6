// Stand-in for authlib's MinecraftProfileTexture: where a skin image is downloaded from.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
	private final String url;

	public MinecraftProfileTexture(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
}
