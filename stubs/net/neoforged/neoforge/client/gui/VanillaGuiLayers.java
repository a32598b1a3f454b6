// Stand-in for NeoForge's VanillaGuiLayers: the ids of the game's own HUD layers, in drawing order.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
	public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
	public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
	public static final ResourceLocation DEBUG_OVERLAY = ResourceLocation.withDefaultNamespace("debug_overlay");
	public static final ResourceLocation TAB_LIST = ResourceLocation.withDefaultNamespace("tab_list");
	/** The game's layers from bottom to top; their drawing is not stood in for, so they draw nothing. */
	public static final List<ResourceLocation> ORDER = List.of(HOTBAR, CHAT, DEBUG_OVERLAY, TAB_LIST);

	private VanillaGuiLayers() {
	}
}
