// Stand-in for Minecraft's ConfirmLinkScreen: asks before a web link is opened.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
	private final String url;

	public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
		super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url), Component.translatable("chat.link.open"), Component.translatable("gui.cancel"));
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
}
