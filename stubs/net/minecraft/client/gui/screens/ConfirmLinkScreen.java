// Stand-in for Minecraft's ConfirmLinkScreen: asks before a web link is opened.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
	private final String url;

	public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
		// Only Open and Cancel here; Minecraft also shows a Copy to Clipboard button.
		super(callback, trusted ? Component.translatableWithFallback("chat.link.confirmTrusted", "Do you want to open this link or copy it to your clipboard?")
				: Component.translatableWithFallback("chat.link.confirm", "Are you sure you want to open the following website?"), Component.literal(url),
				Component.translatableWithFallback("chat.link.open", "Open in Browser"), Component.translatableWithFallback("gui.cancel", "Cancel"));
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
}
