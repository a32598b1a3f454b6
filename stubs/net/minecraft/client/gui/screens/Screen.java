// Stand-in for Minecraft's Screen: a full-window view with its widgets, drawn over the HUD; Escape closes it.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
	protected final Component title;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<NarratableEntry> narratables = new ArrayList<>();
	public final List<Renderable> renderables = new ArrayList<>();
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return this.title;
	}

	public Minecraft getMinecraft() {
		return this.minecraft;
	}

	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		this.rebuildWidgets();
	}

	public void resize(Minecraft minecraft, int width, int height) {
		this.init(minecraft, width, height);
	}

	protected void rebuildWidgets() {
		this.clearWidgets();
		this.setFocused(null);
		this.init();
	}

	protected void init() {
	}

	protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
		this.renderables.add(widget);
		return this.addWidget(widget);
	}

	protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
		this.children.add(widget);
		this.narratables.add(widget);
		return widget;
	}

	protected void clearWidgets() {
		this.renderables.clear();
		this.children.clear();
		this.narratables.clear();
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return this.children;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.renderBackground(graphics, mouseX, mouseY, partialTick);
		for(Renderable renderable : List.copyOf(this.renderables))
			renderable.render(graphics, mouseX, mouseY, partialTick);
	}

	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.renderMenuBackground(graphics);
	}

	protected void renderMenuBackground(GuiGraphics graphics) {
		// One flat fill in every case here; Minecraft draws a textured menu background, and a
		// different background when a world is loaded.
		graphics.fill(0, 0, this.width, this.height, 0xC0101010);
	}

	public void tick() {
	}

	public void added() {
	}

	public void removed() {
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	public boolean isPauseScreen() {
		return true;
	}

	/** As NeoForge patches it: returns to the screen layered below, or to no screen when there is none. */
	public void onClose() {
		net.neoforged.neoforge.client.ClientHooks.popGuiLayer(this.minecraft);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if(keyCode == GLFW.GLFW_KEY_ESCAPE && this.shouldCloseOnEsc()) {
			this.onClose();
			return true;
		}
		// Unlike Minecraft's Screen, Tab and arrow keys don't move focus here; other keys go only
		// to the focused child.
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	public void insertText(String text, boolean overwrite) {
	}

	/** Runs the click action of a piece of text; true when it was handled. */
	public boolean handleComponentClicked(Style style) {
		if(style == null || style.getClickEvent() == null)
			return false;
		ClickEvent event = style.getClickEvent();
		if(event.getAction() == ClickEvent.Action.SUGGEST_COMMAND) {
			this.insertText(event.getValue(), true);
			return true;
		}
		if(event.getAction() == ClickEvent.Action.RUN_COMMAND) {
			String command = event.getValue();
			if(command.startsWith("/") && this.minecraft.player != null)
				this.minecraft.player.connection.sendCommand(command.substring(1));
			return true;
		}
		// Every URL is confirmed as trusted here, with no scheme or chat-settings check, unlike
		// Minecraft.
		if(event.getAction() == ClickEvent.Action.OPEN_URL) {
			Screen parent = this;
			this.minecraft.setScreen(new ConfirmLinkScreen(open -> {
				if(open)
					Util.getPlatform().openUri(event.getValue());
				this.minecraft.setScreen(parent);
			}, event.getValue(), true));
			return true;
		}
		// Copy-to-clipboard and open-file actions return false here; Minecraft handles both.
		return false;
	}

	private static boolean isDown(int left, int right) {
		long window = Minecraft.getInstance().getWindow().getWindow();
		return InputConstants.isKeyDown(window, left) || InputConstants.isKeyDown(window, right);
	}

	public static boolean hasControlDown() {
		// Checks Control on every platform here; Minecraft checks the Command keys on macOS
		// instead.
		return isDown(InputConstants.KEY_LCONTROL, InputConstants.KEY_RCONTROL);
	}

	public static boolean hasShiftDown() {
		return isDown(InputConstants.KEY_LSHIFT, InputConstants.KEY_RSHIFT);
	}
}
