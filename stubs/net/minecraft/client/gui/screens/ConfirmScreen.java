// Stand-in for Minecraft's ConfirmScreen: a question with a yes and a no button that report the answer.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
	private final Component message;
	protected final Component yesButton;
	protected final Component noButton;
	protected final BooleanConsumer callback;

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
		this(callback, title, message, Component.translatableWithFallback("gui.yes", "Yes"), Component.translatableWithFallback("gui.no", "No"));
	}

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
		super(title);
		this.callback = callback;
		this.message = message;
		this.yesButton = yesButton;
		this.noButton = noButton;
	}

	@Override
	protected void init() {
		this.addRenderableWidget(Button.builder(this.yesButton, button -> this.callback.accept(true)).bounds(this.width / 2 - 155, this.height / 6 + 96, 150, 20).build());
		this.addRenderableWidget(Button.builder(this.noButton, button -> this.callback.accept(false)).bounds(this.width / 2 + 5, this.height / 6 + 96, 150, 20).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(this.font, this.title, this.width / 2, 70, 0xFFFFFF);
		int y = 90;
		for(var line : this.font.split(this.message, this.width - 50)) {
			graphics.drawString(this.font, line, this.width / 2 - this.font.width(line) / 2, y, 0xFFFFFF);
			y += this.font.lineHeight;
		}
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}
}
