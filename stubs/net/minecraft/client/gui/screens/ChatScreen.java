// Stand-in for Minecraft's ChatScreen: a text line that sends a chat message, or a command when it starts with "/"; the chat shows above it
// and a click on its text runs that text's click event.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
	protected EditBox input;
	private final String initial;

	public ChatScreen(String initial) {
		super(Component.translatable("chat_screen.title"));
		this.initial = initial;
	}

	@Override
	protected void init() {
		this.input = new EditBox(this.minecraft.font, 4, this.height - 12, this.width - 4, 12, Component.translatable("chat.editBox"));
		this.input.setMaxLength(256);
		this.input.setBordered(false);
		this.input.setValue(this.initial);
		this.addWidget(this.input);
		this.setFocused(this.input);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if(super.keyPressed(keyCode, scanCode, modifiers))
			return true;
		if(keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
			this.handleChatInput(this.input.getValue(), true);
			this.minecraft.setScreen(null);
			return true;
		}
		return false;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.minecraft.gui.getChat().render(graphics, 0, mouseX, mouseY, true);
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	/** A click on a piece of chat text runs its click event. */
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if(button == 0 && this.handleComponentClicked(this.minecraft.gui.getChat().getClickedComponentStyleAt(mouseX, mouseY)))
			return true;
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public void insertText(String text, boolean overwrite) {
		if(overwrite)
			this.input.setValue(text);
		else
			this.input.insertText(text);
	}

	public void handleChatInput(String message, boolean addToRecentChat) {
		message = message.trim();
		if(message.isEmpty() || this.minecraft.player == null)
			return;
		if(message.startsWith("/"))
			this.minecraft.player.connection.sendCommand(message.substring(1));
		else
			this.minecraft.player.connection.sendChat(message);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
