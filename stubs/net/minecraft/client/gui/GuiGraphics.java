// Stand-in for Minecraft's GuiGraphics: draws nothing; it records the text drawn in a frame and keeps a scissor stack.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector2ic;

public class GuiGraphics {
	/** The graphics of the frame being drawn; Font records into it. */
	private static GuiGraphics current;
	private final Minecraft minecraft;
	private final PoseStack pose = new PoseStack();
	private final MultiBufferSource.BufferSource bufferSource;
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final List<String> drawnText = new ObjectArrayList<>();

	public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
		this.minecraft = minecraft;
		this.bufferSource = bufferSource;
		current = this;
	}

	static void record(String text) {
		if(current != null && !text.isEmpty())
			current.drawnText.add(text);
	}

	/** The texts drawn into this frame, in drawing order. */
	public List<String> getDrawnText() {
		return this.drawnText;
	}

	public int guiWidth() {
		return this.minecraft.getWindow().getGuiScaledWidth();
	}

	public int guiHeight() {
		return this.minecraft.getWindow().getGuiScaledHeight();
	}

	public PoseStack pose() {
		return this.pose;
	}

	public MultiBufferSource.BufferSource bufferSource() {
		return this.bufferSource;
	}

	public void flush() {
		this.bufferSource.endBatch();
	}

	/**
	 * Keeps only the intersected area and clips nothing. Areas that do not overlap give a min
	 * above the max, where Minecraft's scissor stack stores an empty rectangle instead.
	 */
	public void enableScissor(int minX, int minY, int maxX, int maxY) {
		int[] area = {minX, minY, maxX, maxY};
		int[] top = this.scissors.peekLast();
		if(top != null)
			area = new int[] {Math.max(minX, top[0]), Math.max(minY, top[1]), Math.min(maxX, top[2]), Math.min(maxY, top[3])};
		this.scissors.addLast(area);
	}

	public void disableScissor() {
		if(this.scissors.isEmpty())
			throw new IllegalStateException("Scissor stack underflow");
		this.scissors.removeLast();
	}

	public void fill(int minX, int minY, int maxX, int maxY, int color) {
	}

	public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
	}

	public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
	}

	public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
	}

	public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
	}

	public void renderItem(ItemStack stack, int x, int y) {
	}

	public void renderFakeItem(ItemStack stack, int x, int y) {
	}

	public int drawString(Font font, String text, int x, int y, int color) {
		return this.drawString(font, text, x, y, color, true);
	}

	public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
		if(text == null)
			return 0;
		return font.drawInBatch(text, x, y, color, dropShadow, this.pose.last().pose(), this.bufferSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
	}

	public int drawString(Font font, Component text, int x, int y, int color) {
		return this.drawString(font, text, x, y, color, true);
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
		// Passes the component on as its plain string, so its styles never reach Font. Minecraft
		// draws it from getVisualOrderText.
		return this.drawString(font, text.getString(), x, y, color, dropShadow);
	}

	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
		return this.drawString(font, text, x, y, color, true);
	}

	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
		return this.drawString(font, Font.plain(text), x, y, color, dropShadow);
	}

	public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
		if(text == null)
			return 0;
		return font.drawInBatch(text, x, y, color, dropShadow, this.pose.last().pose(), this.bufferSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
	}

	public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
		return this.drawString(font, Font.plain(text), x, y, color, dropShadow);
	}

	public void drawCenteredString(Font font, Component text, int x, int y, int color) {
		this.drawString(font, text, x - font.width(text) / 2, y, color);
	}

	public void drawCenteredString(Font font, String text, int x, int y, int color) {
		this.drawString(font, text, x - font.width(text) / 2, y, color);
	}

	public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
		this.renderTooltip(font, List.of(text), Optional.empty(), mouseX, mouseY);
	}

	public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
		List<ClientTooltipComponent> components = new ObjectArrayList<>();
		for(Component line : lines)
			for(FormattedCharSequence part : font.split(line, Integer.MAX_VALUE))
				components.add(ClientTooltipComponent.create(part));
		image.ifPresent(component -> components.add(ClientTooltipComponent.create(component)));
		this.renderTooltipInternal(font, components, mouseX, mouseY, DefaultTooltipPositioner.INSTANCE);
	}

	private void renderTooltipInternal(Font font, List<ClientTooltipComponent> components, int mouseX, int mouseY, ClientTooltipPositioner positioner) {
		if(components.isEmpty())
			return;
		RenderTooltipEvent.Pre event = new RenderTooltipEvent.Pre(this, font, mouseX, mouseY, components);
		if(NeoForge.EVENT_BUS.post(event).isCanceled())
			return;
		int width = 0;
		int height = components.size() == 1 ? -2 : 0;
		for(ClientTooltipComponent component : components) {
			width = Math.max(width, component.getWidth(font));
			height += component.getHeight();
		}
		Vector2ic pos = positioner.positionTooltip(this.guiWidth(), this.guiHeight(), event.getX(), event.getY(), width, height);
		int y = pos.y();
		// Stacks each component straight under the last and draws no background. Minecraft draws
		// the tooltip background first and leaves 2 extra pixels under the first component.
		for(ClientTooltipComponent component : components) {
			component.renderText(font, pos.x(), y, this.pose.last().pose(), this.bufferSource);
			component.renderImage(font, pos.x(), y, this);
			y += component.getHeight();
		}
	}
}
