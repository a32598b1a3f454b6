// Stand-in for Minecraft's DefaultPlayerSkin: the skin a player without a downloaded one gets.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
	private static final ResourceLocation DEFAULT = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

	public static ResourceLocation getDefaultTexture() {
		return DEFAULT;
	}
}
