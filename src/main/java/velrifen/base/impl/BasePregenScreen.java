/*
 * Supplies the shared base of the mod's screens: anchored widget factories, navigation with a
 * return path, input routing to extra listeners, delayed tooltips and static drawing helpers on
 * immediate vertex buffers. init resets the widgets and the centre, and the factories resolve
 * their Align offsets against the current width and height, so a layout is rebuilt by calling init
 * again. Each static draw helper either fills a caller's VertexConsumer or begins its own
 * Tesselator buffer, sets blending and the shader, and draws at once. The scissor stack is static
 * and shared by every screen, so each pushScissors needs a matching popScissors.
 */
package velrifen.base.impl;

import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.gui.base.helpers.GuiUtils;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.CycleIconButton;
import velrifen.base.impl.comp.DropDownMenu;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenIconButton;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.base.impl.comp.PregenList;
import velrifen.base.impl.comp.PregenSlider;
import velrifen.base.impl.comp.PregenText;
import velrifen.base.impl.comp.PregenTreeList;
import velrifen.base.mixins.client.GraphicsMixin;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;

/**
 * Base of every screen of the mod. Widgets are placed by offsets from an aligned anchor of the
 * screen (START = left/top edge, CENTER = middle, END = right/bottom edge). A frame draws
 * renderBack, the widgets, renderFront and then the tooltips that hovered widgets provide once the
 * mouse has rested for the configured tooltip delay.
 */
public abstract class BasePregenScreen extends Screen {
	/**
	 * The same format instances as TextUtil's, reachable through this class.
	 */
	public static final DecimalFormat NUMBERS = TextUtil.NUMBERS;
	public static final DecimalFormat FLOATING_NUMBERS = TextUtil.FLOATING_NUMBERS;
	public static final DecimalFormat FLOATING_NUMBERS_EXTENDED = TextUtil.FLOATING_NUMBERS_EXTENDED;
	/**
	 * Never modified here; every helper that gets a null stack shares it.
	 */
	private static final Matrix4f IDENTITY = new Matrix4f();
	/** Open clip areas as {x, y, width, height} in GUI units, innermost last. */
	private static final Deque<int[]> SCISSORS = new ArrayDeque<>();
	
	/**
	 * Half the width and height, integer-divided in init; drawText offsets from these.
	 */
	protected int centerX;
	protected int centerY;
	/**
	 * Counts client ticks since construction; init does not reset it.
	 */
	protected int tick;
	/** Set when this screen was pushed over another; closing returns there. */
	protected Screen parentScreen;
	/**
	 * Extra receivers of unclaimed input. They are not children, so they are neither drawn nor
	 * asked for tooltips, and init clears them.
	 */
	List<GuiEventListener> inputListeners = new ObjectArrayList<>();
	/**
	 * -1 makes the first rendered frame count as a mouse move, which starts the hover timer.
	 */
	int lastMouseX = -1;
	int lastMouseY = -1;
	/**
	 * The System.currentTimeMillis() of the last mouse move; renderTooltips compares it with the
	 * tooltip delay.
	 */
	long hoverStart;
	
	public BasePregenScreen(Component title) {
		super(title);
	}
	
	/**
	 * Runs before the constructor of a subclass fills its fields; for screens that build state
	 * needing the client before init.
	 */
	protected void preInit() {
		// Screen.init normally fills these fields and they are null before it, so the shared
		// client and its font are taken here instead.
		if(this.minecraft == null)
			this.minecraft = Minecraft.getInstance();
		if(this.font == null && this.minecraft != null)
			this.font = this.minecraft.font;
	}
	
	@Override
	protected void init() {
		// Subclasses call init again when a setting changes their layout, so the old widgets go.
		this.clearWidgets();
		// Input listeners are not widgets, so clearWidgets leaves them; without this, a repeated
		// init would register them twice.
		this.inputListeners.clear();
		// Odd sizes round down: a width of 427 gives a centerX of 213.
		this.centerX = this.width / 2;
		this.centerY = this.height / 2;
	}
	
	@Override
	public void tick() {
		super.tick();
		this.tick++;
	}
	
	public int getTick() {
		return this.tick;
	}
	
	public int centerX() {
		return this.centerX;
	}
	
	public Font font() {
		return this.font;
	}
	
	@Override
	public void onClose() {
		// With no parent the default close runs. A screen pushed with pushExternalScreen while no
		// screen was open also has no parent.
		if(this.parentScreen != null) {
			this.setScreen(this.parentScreen);
			return;
		}
		super.onClose();
	}
	
	// ==================
	// Navigation and network
	// ==================
	
	public void setScreen(Screen screen) {
		(this.minecraft == null ? Minecraft.getInstance() : this.minecraft).setScreen(screen);
	}
	
	/** Opens a screen that returns to this one when it closes. */
	public void pushScreen(Screen screen) {
		// A mod screen replaces this one and records it as its parent, so the mod screen's onClose
		// comes back here.
		if(screen instanceof BasePregenScreen base)
			base.parentScreen = this;
		else {
			// Other screens return by closing their layer (NeoForge's Screen.onClose pops it).
			ClientHooks.pushGuiLayer(this.minecraft, screen);
			return;
		}
		// Only mod screens reach this point. Their parent is set before the switch, so it is in
		// place when the new screen initializes.
		this.setScreen(screen);
	}
	
	/** Opens a screen that returns to whatever screen is open now when it closes. */
	public static void pushExternalScreen(Screen screen) {
		Minecraft mc = Minecraft.getInstance();
		// mc.screen is null when nothing is open; the pushed screen then closes the default way.
		if(screen instanceof BasePregenScreen base)
			base.parentScreen = mc.screen;
		else {
			ClientHooks.pushGuiLayer(mc, screen);
			return;
		}
		mc.setScreen(screen);
	}
	
	public void sendToServer(IPregenPacket packet) {
		NetworkManager.INSTANCE.sendToServer(packet);
	}
	
	/** A yes/no question; the answer goes to the listener, which decides what opens next. */
	public Screen createChoice(Component header, Component body, BooleanConsumer result) {
		return new ConfirmScreen(result, header, body);
	}
	
	/** The dimensions the server told the client about, in the server's order. */
	public List<ResourceKey<Level>> dimensions() {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// Copied into a new list, so callers may change the result without touching the
		// connection's set.
		List<ResourceKey<Level>> result = new ObjectArrayList<>();
		if(connection != null)
			result.addAll(connection.levels());
		// With no connection or no known levels, the list holds only the player's dimension, or
		// the overworld, so it is never empty.
		if(result.isEmpty())
			result.add(this.defaultDimension());
		return result;
	}
	
	/** The dimension the player is in. */
	public ResourceKey<Level> defaultDimension() {
		Minecraft mc = Minecraft.getInstance();
		// Falls back to the overworld while no player exists.
		return mc.player == null ? Level.OVERWORLD : mc.player.level().dimension();
	}
	
	public BlockPos playerPos() {
		Minecraft mc = Minecraft.getInstance();
		// BlockPos.ZERO while no player exists.
		return mc.player == null ? BlockPos.ZERO : mc.player.blockPosition();
	}
	
	public static <T> EmptyAction<T> emptyAction() {
		// Returns a new instance on every call; its type parameter lets it fit any listener type.
		return new EmptyAction<>();
	}
	
	public int getSelectionBackgroundColor() {
		return 0xFF000000;
	}
	
	// ==================
	// Widget factories
	// ==================
	
	private int x(int x, Align align) {
		// The anchor is align's share of the width, plus the offset. If CENTER yields half the
		// width, as the class comment states, x = -50 on a width of 400 gives 150.
		return (int) align.align(this.width) + x;
	}
	
	private int y(int y, Align align) {
		return (int) align.align(this.height) + y;
	}
	
	public PregenButton button(int x, int y, int width, int height, Component text, Button.OnPress onPress) {
		// This overload takes absolute coordinates. addRenderableWidget also makes the button a
		// child, so it receives input and is asked for tooltips.
		return this.addRenderableWidget(new PregenButton(x, y, width, height, text, onPress));
	}
	
	public PregenButton button(int x, int y, int width, int height, Align horizontal, Align vertical, Component text, Button.OnPress onPress) {
		return this.button(this.x(x, horizontal), this.y(y, vertical), width, height, text, onPress);
	}
	
	public PregenIconButton iconButton(int x, int y, int width, int height, Align horizontal, Align vertical, ResourceLocation texture, Button.OnPress onPress) {
		return this.addRenderableWidget(new PregenIconButton(this.x(x, horizontal), this.y(y, vertical), width, height, texture, onPress));
	}
	
	public PregenCheckBox checkbox(int x, int y, int width, int height, PregenCheckBox.CheckboxState state) {
		return this.addRenderableWidget(new PregenCheckBox(x, y, width, height, state));
	}
	
	public PregenCheckBox checkbox(int x, int y, int width, int height, Align horizontal, Align vertical, PregenCheckBox.CheckboxState state) {
		return this.checkbox(this.x(x, horizontal), this.y(y, vertical), width, height, state);
	}
	
	public PregenIconCheckBox iconCheckbox(int x, int y, int width, int height, PregenIconCheckBox.IconCheckboxState state) {
		return this.addRenderableWidget(new PregenIconCheckBox(x, y, width, height, state));
	}
	
	public PregenIconCheckBox iconCheckbox(int x, int y, int width, int height, Align horizontal, Align vertical, PregenIconCheckBox.IconCheckboxState state) {
		return this.iconCheckbox(this.x(x, horizontal), this.y(y, vertical), width, height, state);
	}
	
	public <T> CycleButton<T> cycleButton(int x, int y, int width, int height, CycleButton.CycleState<T> state, Consumer<CycleButton<T>> onChange) {
		return this.addRenderableWidget(new CycleButton<>(x, y, width, height, state, onChange));
	}
	
	public <T> CycleButton<T> cycleButton(int x, int y, int width, int height, Align horizontal, Align vertical, CycleButton.CycleState<T> state, Consumer<CycleButton<T>> onChange) {
		return this.cycleButton(this.x(x, horizontal), this.y(y, vertical), width, height, state, onChange);
	}
	
	public <T> CycleIconButton<T> cycleIconButton(int x, int y, int width, int height, Align horizontal, Align vertical, CycleIconButton.IconCycleState<T> state, Consumer<CycleIconButton<T>> onChange) {
		CycleIconButton<T> button = this.addRenderableWidget(new CycleIconButton<>(this.x(x, horizontal), this.y(y, vertical), width, height, state, onChange));
		// The button itself sets its tooltip only on a press, so the starting value gets it here.
		state.updateText();
		return button;
	}
	
	public PregenText text(int x, int y, int width, int height, PregenText.TextState state) {
		// Uses this.font, which stays null until init or preInit has run.
		return this.addRenderableWidget(new PregenText(this.font, x, y, width, height, state));
	}
	
	public PregenText text(int x, int y, int width, int height, Align horizontal, Align vertical, PregenText.TextState state) {
		return this.text(this.x(x, horizontal), this.y(y, vertical), width, height, state);
	}
	
	public PregenSlider slider(int x, int y, int width, int height, PregenSlider.SliderState state) {
		return this.addRenderableWidget(new PregenSlider(x, y, width, height, state));
	}
	
	public PregenSlider slider(int x, int y, int width, int height, Align horizontal, Align vertical, PregenSlider.SliderState state) {
		return this.slider(this.x(x, horizontal), this.y(y, vertical), width, height, state);
	}
	
	public <T> DropDownMenu<T> dropDown(int x, int y, int width, int height, Align horizontal, Align vertical, DropDownMenu.DropDownState<T> state) {
		return this.addRenderableWidget(new DropDownMenu<>(this.x(x, horizontal), this.y(y, vertical), width, height, state));
	}
	
	/** A list over the whole width, between the state's top and bottom padding. */
	public <T extends PregenList.ListEntry<T>> PregenList<T> list(PregenList.ListState<T> state) {
		return this.addRenderableWidget(new PregenList<>(this, state));
	}
	
	public <T extends PregenList.ListEntry<T>> PregenList<T> listArea(int x, int y, int width, int height, PregenList.ListState<T> state) {
		return this.addRenderableWidget(new PregenList<>(this, x, y, width, height, state));
	}
	
	public <T extends PregenList.ListEntry<T>> PregenList<T> listArea(int x, int y, int width, int height, Align horizontal, Align vertical, PregenList.ListState<T> state) {
		return this.listArea(this.x(x, horizontal), this.y(y, vertical), width, height, state);
	}
	
	/** A tree over the whole width, between the state's top and bottom padding. */
	public <T extends PregenTreeList.TreeEntry<T>> PregenTreeList<T> tree(PregenTreeList.TreeState<T> state) {
		return this.addRenderableWidget(new PregenTreeList<>(this, state));
	}
	
	/** A listener that gets the input no widget took, without being drawn. */
	public <T extends GuiEventListener> T addInputListener(T listener) {
		// Listeners are asked in the order they were added, after all widgets. Add them again
		// after each init, because init clears this list.
		this.inputListeners.add(listener);
		return listener;
	}
	
	// ==================
	// Input
	// ==================
	
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Widgets get the click first. A listener sees it only if no widget took it, and the first
		// listener that returns true ends the search.
		if(super.mouseClicked(mouseX, mouseY, button))
			return true;
		for(GuiEventListener listener : this.inputListeners)
			if(listener.mouseClicked(mouseX, mouseY, button))
				return true;
		return false;
	}
	
	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Unlike the other events, every listener gets the release whatever the widgets returned,
		// and the results are ORed, so a listener that started a drag still sees it end.
		boolean result = super.mouseReleased(mouseX, mouseY, button);
		for(GuiEventListener listener : this.inputListeners)
			result |= listener.mouseReleased(mouseX, mouseY, button);
		return result;
	}
	
	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Same order as mouseClicked: widgets first, then listeners until one returns true.
		if(super.mouseDragged(mouseX, mouseY, button, dragX, dragY))
			return true;
		for(GuiEventListener listener : this.inputListeners)
			if(listener.mouseDragged(mouseX, mouseY, button, dragX, dragY))
				return true;
		return false;
	}
	
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if(super.mouseScrolled(mouseX, mouseY, scrollX, scrollY))
			return true;
		for(GuiEventListener listener : this.inputListeners)
			if(listener.mouseScrolled(mouseX, mouseY, scrollX, scrollY))
				return true;
		return false;
	}
	
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Screen's own key handling runs first, so keys it consumes, such as the close key, never
		// reach the listeners.
		if(super.keyPressed(keyCode, scanCode, modifiers))
			return true;
		for(GuiEventListener listener : this.inputListeners)
			if(listener.keyPressed(keyCode, scanCode, modifiers))
				return true;
		return false;
	}
	
	// ==================
	// Rendering
	// ==================
	
	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		PoseStack pose = graphics.pose();
		// The push and pop keep any transform that renderBack applies from reaching the widgets.
		pose.pushPose();
		this.renderBack(graphics, mouseX, mouseY, partialTicks);
		pose.popPose();
		// Iterates a copy, so a widget that triggers init or adds widgets while drawing does not
		// break the loop with a ConcurrentModificationException.
		for(var renderable : List.copyOf(this.renderables))
			renderable.render(graphics, mouseX, mouseY, partialTicks);
		pose.pushPose();
		this.renderFront(graphics, mouseX, mouseY, partialTicks);
		pose.popPose();
		// Tooltips come last, so they are drawn over both the widgets and renderFront.
		this.renderTooltips(graphics, mouseX, mouseY, partialTicks);
	}
	
	/** Drawn below the widgets; the default is the screen background. */
	public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		this.renderBackground(graphics, mouseX, mouseY, partialTicks);
	}
	
	/** Drawn above the widgets. */
	public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
	}
	
	/** Text tooltips of the screen itself, after those of its widgets. */
	public void collectTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<Component> tooltips) {
	}
	
	/** Tooltips drawn as they are, after the text tooltips of the widgets. */
	public void collectAdvancedTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<ClientTooltipComponent> tooltips) {
	}
	
	protected void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		long now = System.currentTimeMillis();
		// Any move restarts the hover timer, so tooltips appear only after the mouse has stood
		// still for the whole delay.
		if(mouseX != this.lastMouseX || mouseY != this.lastMouseY) {
			this.lastMouseX = mouseX;
			this.lastMouseY = mouseY;
			this.hoverStart = now;
		}
		// The delay is in milliseconds. A delay of 500 hides tooltips until the mouse has rested
		// for half a second, and 0 shows them at once.
		if(now - this.hoverStart < PregenConfig.INSTANCE.tooltipDelay.get())
			return;
		List<Component> lines = new ObjectArrayList<>();
		// Only children that implement ITooltipProvider are asked; input listeners are not
		// children and are skipped.
		for(GuiEventListener child : this.children())
			if(child instanceof ITooltipProvider provider)
				provider.provideTooltips(lines::add);
		this.collectTooltips(graphics, mouseX, mouseY, partialTicks, lines::add);
		List<ClientTooltipComponent> components = new ObjectArrayList<>();
		for(Component line : lines)
			for(FormattedCharSequence part : this.font.split(line, Integer.MAX_VALUE))
				components.add(ClientTooltipComponent.create(part));
		// Advanced components are appended after the text lines and are not split.
		this.collectAdvancedTooltips(graphics, mouseX, mouseY, partialTicks, components::add);
		// With nothing to show, no tooltip box is drawn. The call after this check casts through
		// Object because the compiler does not know that GuiGraphics carries the GraphicsMixin
		// type; Mixin adds it when it transforms the class.
		if(components.isEmpty())
			return;
		((GraphicsMixin) (Object) graphics).renderCustomTooltips(this.font, components, mouseX, mouseY, DefaultTooltipPositioner.INSTANCE);
	}
	
	/** Text anchored at an offset from the screen centre. */
	public void drawText(GuiGraphics graphics, Component text, int x, int y, Align align, int color) {
		// Offsets are taken from centerX and centerY, not from an Align anchor as in the widget
		// factories.
		this.drawUnalignedText(graphics, text, this.centerX + x, this.centerY + y, align, color);
	}
	
	/** Text whose anchor sits at x, drawn to the right of it, around it or to the left of it. */
	public void drawUnalignedText(GuiGraphics graphics, Component text, float x, float y, Align align, int color) {
		GuiUtils.drawText(graphics, this.font, text, x, y, align, color);
	}
	
	/** Text clipped to the box, scrolling sideways when it is wider. */
	public void drawUnalignedScrollText(GuiGraphics graphics, Component text, float x, float y, float width, float height, Align align, int color, int hash) {
		drawScrollingString(graphics, this.font, text, x, y, width, height, align, color, hash);
	}
	
	public static void drawScrollingString(GuiGraphics graphics, Font font, Component text, float x, float y, float width, float height, Align align, int color, int hash) {
		GuiUtils.drawScrollingText(graphics, font, text, x, y, width, height, align, color, hash);
	}
	
	public void drawUnalignedSplitText(GuiGraphics graphics, Component text, float x, float y, Align align, int color, int maxWidth) {
		// Spaces the lines by the font's own line height.
		drawUnalignedSplitText(graphics, this.font, text, x, y, align, color, maxWidth, this.font.lineHeight);
	}
	
	public void drawUnalignedSplitText(GuiGraphics graphics, Component text, float x, float y, Align align, int color, int maxWidth, int lineHeight) {
		drawUnalignedSplitText(graphics, this.font, text, x, y, align, color, maxWidth, lineHeight);
	}
	
	/** Text wrapped at maxWidth, one line every lineHeight pixels, each line aligned at x. */
	public static void drawUnalignedSplitText(GuiGraphics graphics, Font font, Component text, float x, float y, Align align, int color, int maxWidth, int lineHeight) {
		// Each wrapped line is shifted left by align's share of its own width, so lines of
		// different widths are aligned one by one.
		for(FormattedCharSequence line : font.split(text, maxWidth)) {
			graphics.drawString(font, line, x - align.align(font.width(line)), y, color, false);
			// y advances by lineHeight, not by the text's height, so a smaller value makes the
			// lines overlap.
			y += lineHeight;
		}
	}
	
	/** Wrapped text at the mouse, moved by the offset. */
	public void drawSplitText(GuiGraphics graphics, Component text, int mouseX, int mouseY, Align align, int xOffset, int yOffset) {
		// The wrap width runs from the start of the text to the right edge of the screen, with 1
		// as the minimum. A width of 320, a mouse at 300 and an offset of 12 give 8, and a mouse
		// past the edge still gives 1. Colour -1 is opaque white in ARGB.
		drawUnalignedSplitText(graphics, this.font, text, mouseX + xOffset, mouseY + yOffset, align, -1, Math.max(1, this.width - mouseX - xOffset), this.font.lineHeight);
	}
	
	/**
	 * A filled box with a bevelled edge: raised (light top-left, dark bottom-right) or, when
	 * inset, sunk.
	 */
	public void drawSimpleRect(GuiGraphics graphics, int minX, int minY, int maxX, int maxY, int color, boolean inset) {
		this.drawSimpleRect(graphics.pose(), minX, minY, maxX, maxY, color, 0, inset);
	}
	
	/** As the plain form; a radius above 0 cuts the corners by that much. */
	public void drawSimpleRect(PoseStack stack, float minX, float minY, float maxX, float maxY, int color, int radius, boolean inset) {
		this.drawSimpleRect(stack, minX, minY, maxX, maxY, color, radius, inset, false);
	}
	
	/** flat draws the fill without the bevel. */
	public void drawSimpleRect(PoseStack stack, float minX, float minY, float maxX, float maxY, int color, int radius, boolean inset, boolean flat) {
		// The corners are sorted first, so the box may be given from any corner.
		float x1 = Math.min(minX, maxX);
		float x2 = Math.max(minX, maxX);
		float y1 = Math.min(minY, maxY);
		float y2 = Math.max(minY, maxY);
		// The cut never exceeds half the shorter side: radius 3 on a 10 x 4 box gives 2, which
		// leaves the middle quad 6 wide.
		float cut = Math.min(radius, Math.min(x2 - x1, y2 - y1) / 2F);
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		// The middle quad spans the full height between the cuts. The two side strips below fill
		// the rest except the corner squares, which stay empty.
		drawQuadArea(stack, x1 + cut, y1, x2 - cut, y2, builder, color);
		if(cut > 0) {
			drawQuadArea(stack, x1, y1 + cut, x1 + cut, y2 - cut, builder, color);
			drawQuadArea(stack, x2 - cut, y1 + cut, x2, y2 - cut, builder, color);
		}
		if(!flat) {
			int light = 0xFFFFFFFF;
			int dark = 0xFF555555;
			// Top and left edges take the first colour and bottom and right the second; inset
			// swaps them. Each edge is one unit thick and stops at the cut.
			drawQuadArea(stack, x1 + cut, y1, x2 - cut, y1 + 1, builder, inset ? dark : light);
			drawQuadArea(stack, x1, y1 + cut, x1 + 1, y2 - cut, builder, inset ? dark : light);
			drawQuadArea(stack, x1 + cut, y2 - 1, x2 - cut, y2, builder, inset ? light : dark);
			drawQuadArea(stack, x2 - 1, y1 + cut, x2, y2 - cut, builder, inset ? light : dark);
		}
		// Blending is enabled so that translucent colours mix with what is already drawn.
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		drawWithShader(builder);
	}
	
	public void renderEntityInGui(Entity entity, GuiGraphics graphics, int x, int y, float scale, float rotation) {
		PoseStack pose = graphics.pose();
		pose.pushPose();
		pose.translate(x + 9, y + 20, 50);
		pose.scale(scale, scale, -scale);
		pose.popPose();
	}
	
	/** The bound texture over the whole area. */
	public void renderTexture(PoseStack stack, float x, float y, float width, float height) {
		// Draws with whatever texture is already bound to shader slot 0; this method binds none.
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		this.renderTexture(stack, x, y, width, height, builder);
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		drawWithShader(builder);
	}
	
	public void renderTexture(PoseStack stack, float x, float y, float width, float height, VertexConsumer consumer) {
		// UVs from 0 to 1 cover the whole texture, and no colour is written, which matches the
		// POSITION_TEX builder.
		drawTexturedQuad(stack, x, y, width, height, 0, 0, 1, 1, -1, false, consumer);
	}
	
	public void renderTexture(PoseStack stack, float x, float y, float width, float height, TextureAtlasSprite sprite, VertexConsumer consumer) {
		// The sprite's UV corners select its region of the atlas; the caller must bind the atlas.
		drawTexturedQuad(stack, x, y, width, height, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), -1, false, consumer);
	}
	
	public void renderColorTexture(PoseStack stack, float x, float y, float width, float height, TextureAtlasSprite sprite, int color, VertexConsumer consumer) {
		// The colored flag makes each vertex carry a colour, so the consumer must have been begun
		// with a format that has one, such as POSITION_TEX_COLOR.
		drawTexturedQuad(stack, x, y, width, height, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), color, true, consumer);
	}
	
	// ==================
	// Static draw helpers
	// ==================
	
	private static Matrix4f matrix(PoseStack stack) {
		// A null stack means the identity matrix, so raw GUI coordinates pass through unchanged.
		return stack == null ? IDENTITY : stack.last().pose();
	}
	
	/** Hands the built vertices to the bound shader; a builder that got no vertices draws nothing. */
	public static void drawWithShader(BufferBuilder builder) {
		MeshData data = builder.build();
		if(data != null)
			BufferUploader.drawWithShader(data);
	}
	
	private static void drawTexturedQuad(PoseStack stack, float x, float y, float width, float height, float u0, float v0, float u1, float v1, int color, boolean colored, VertexConsumer consumer) {
		Matrix4f matrix = matrix(stack);
		// Vertices go bottom-left, bottom-right, top-right, top-left, with v1 on the bottom edge,
		// so the texture appears upright while GUI y grows downward.
		VertexConsumer a = consumer.addVertex(matrix, x, y + height, 0).setUv(u0, v1);
		// Colour is written only when colored is set, so builders whose format has no colour
		// element get none.
		if(colored)
			a.setColor(color);
		VertexConsumer b = consumer.addVertex(matrix, x + width, y + height, 0).setUv(u1, v1);
		if(colored)
			b.setColor(color);
		VertexConsumer c = consumer.addVertex(matrix, x + width, y, 0).setUv(u1, v0);
		if(colored)
			c.setColor(color);
		VertexConsumer d = consumer.addVertex(matrix, x, y, 0).setUv(u0, v0);
		if(colored)
			d.setColor(color);
	}
	
	/** A quad of one colour. */
	public static void drawQuadArea(PoseStack stack, float minX, float minY, float maxX, float maxY, VertexConsumer consumer, int color) {
		Matrix4f matrix = matrix(stack);
		// Same corner order as the textured quads; the QUADS builders here take the vertices four
		// at a time.
		consumer.addVertex(matrix, minX, maxY, 0).setColor(color);
		consumer.addVertex(matrix, maxX, maxY, 0).setColor(color);
		consumer.addVertex(matrix, maxX, minY, 0).setColor(color);
		consumer.addVertex(matrix, minX, minY, 0).setColor(color);
	}
	
	public static void drawColorRegion(PoseStack stack, float minX, float minY, float maxX, float maxY, int color) {
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		drawQuadArea(stack, minX, minY, maxX, maxY, builder, color);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		drawWithShader(builder);
	}
	
	/** A line of the given width from one point to the other, as two triangles. */
	public static void drawLine(PoseStack stack, float x1, float y1, float x2, float y2, float width, VertexConsumer consumer, int color) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// A zero-length line has no direction and is skipped, which also avoids dividing by zero
		// below.
		if(length == 0)
			return;
		// The offset is the unit normal times half the width. From (0,0) to (10,0) with width 2 it
		// is (0,1), giving a band from y = -1 to y = 1.
		float nx = -dy / length * width * 0.5F;
		float ny = dx / length * width * 0.5F;
		Matrix4f matrix = matrix(stack);
		// Six vertices make two triangles, so the consumer must be in TRIANGLES mode; a QUADS
		// builder would group them wrongly.
		consumer.addVertex(matrix, x1 + nx, y1 + ny, 0).setColor(color);
		consumer.addVertex(matrix, x1 - nx, y1 - ny, 0).setColor(color);
		consumer.addVertex(matrix, x2 + nx, y2 + ny, 0).setColor(color);
		consumer.addVertex(matrix, x2 + nx, y2 + ny, 0).setColor(color);
		consumer.addVertex(matrix, x1 - nx, y1 - ny, 0).setColor(color);
		consumer.addVertex(matrix, x2 - nx, y2 - ny, 0).setColor(color);
	}
	
	public static void drawCircle(PoseStack stack, float x, float y, float radius, int color, int borderColor, int segments, float borderWidth) {
		// TRIANGLES mode matches the three vertices per triangle that the overload below emits.
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
		drawCircle(stack, x, y, radius, color, borderColor, segments, borderWidth, builder);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		drawWithShader(builder);
	}
	
	/** A disc split into segments as triangles, ringed by a border of the given width. */
	public static void drawCircle(PoseStack stack, float x, float y, float radius, int color, int borderColor, int segments, float borderWidth, VertexConsumer consumer) {
		Matrix4f matrix = matrix(stack);
		// A segments value of 0 or less runs no iteration and draws nothing; with 4 segments, each
		// step is a quarter turn.
		double step = Math.PI * 2 / segments;
		for(int i = 0; i < segments; i++) {
			float cos1 = (float) Math.cos(step * i);
			float sin1 = (float) Math.sin(step * i);
			float cos2 = (float) Math.cos(step * (i + 1));
			float sin2 = (float) Math.sin(step * (i + 1));
			// The top byte is alpha in ARGB, so a fully transparent fill or border adds no
			// vertices at all.
			if((color >>> 24) != 0) {
				// A fan triangle from the centre to two neighbouring rim points.
				consumer.addVertex(matrix, x, y, 0).setColor(color);
				consumer.addVertex(matrix, x + cos2 * radius, y + sin2 * radius, 0).setColor(color);
				consumer.addVertex(matrix, x + cos1 * radius, y + sin1 * radius, 0).setColor(color);
			}
			if((borderColor >>> 24) != 0 && borderWidth > 0) {
				// The ring between radius and radius plus borderWidth is drawn per segment as two
				// triangles.
				float outer = radius + borderWidth;
				consumer.addVertex(matrix, x + cos1 * radius, y + sin1 * radius, 0).setColor(borderColor);
				consumer.addVertex(matrix, x + cos2 * outer, y + sin2 * outer, 0).setColor(borderColor);
				consumer.addVertex(matrix, x + cos1 * outer, y + sin1 * outer, 0).setColor(borderColor);
				consumer.addVertex(matrix, x + cos1 * radius, y + sin1 * radius, 0).setColor(borderColor);
				consumer.addVertex(matrix, x + cos2 * radius, y + sin2 * radius, 0).setColor(borderColor);
				consumer.addVertex(matrix, x + cos2 * outer, y + sin2 * outer, 0).setColor(borderColor);
			}
		}
	}
	
	public static void drawFrame(PoseStack stack, float minX, float minY, float maxX, float maxY, int color) {
		drawFrame(stack, minX, minY, maxX, maxY, color, 1F);
	}
	
	/** The outline of the box, thickness wide, inside its edges. */
	public static void drawFrame(PoseStack stack, float minX, float minY, float maxX, float maxY, int color, float thickness) {
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		// Top and bottom bars span the full width and the side bars fit between them, so no corner
		// is drawn twice and translucent colours do not darken there.
		drawQuadArea(stack, minX, minY, maxX, minY + thickness, builder, color);
		drawQuadArea(stack, minX, maxY - thickness, maxX, maxY, builder, color);
		drawQuadArea(stack, minX, minY + thickness, minX + thickness, maxY - thickness, builder, color);
		drawQuadArea(stack, maxX - thickness, minY + thickness, maxX, maxY - thickness, builder, color);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		drawWithShader(builder);
	}
	
	public static void drawTextureRegion(PoseStack stack, float x, float y, float width, float height, TextureAtlasSprite sprite) {
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		drawTextureRegion(stack, x, y, width, height, sprite, builder);
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		// Binds the sprite's atlas itself, unlike renderTexture.
		RenderSystem.setShaderTexture(0, sprite.atlasLocation());
		drawWithShader(builder);
	}
	
	public static void drawTextureRegion(PoseStack stack, float x, float y, float width, float height, TextureAtlasSprite sprite, VertexConsumer consumer) {
		drawTexturedQuad(stack, x, y, width, height, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), -1, false, consumer);
	}
	
	/** Part of the bound texture: the uWidth x vHeight pixels at u, v of a textureWidth x textureHeight texture, stretched over the area. */
	public static void drawTextureRegion(PoseStack stack, float x, float y, float u, float v, float width, float height, float uWidth, float vHeight, float textureWidth, float textureHeight) {
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		// Pixel coordinates become UVs by dividing by the texture size. u 16, v 0 and a 16 x 16
		// region of a 256 x 256 texture give u from 0.0625 to 0.125 and v from 0 to 0.0625.
		drawTexturedQuad(stack, x, y, width, height, u / textureWidth, v / textureHeight, (u + uWidth) / textureWidth, (v + vHeight) / textureHeight, -1, false, builder);
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		drawWithShader(builder);
	}
	
	public static void drawColorTexture(PoseStack stack, float x, float y, float width, float height, int color, TextureAtlasSprite sprite) {
		// Begins a POSITION_TEX_COLOR buffer so that the colour reaches the shader, and binds the
		// atlas before drawing.
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		drawColorTexture(stack, x, y, width, height, color, sprite, builder);
		RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
		RenderSystem.setShaderTexture(0, sprite.atlasLocation());
		drawWithShader(builder);
	}
	
	public static void drawColorTexture(PoseStack stack, float x, float y, float width, float height, int color, TextureAtlasSprite sprite, VertexConsumer consumer) {
		drawTexturedQuad(stack, x, y, width, height, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), color, true, consumer);
	}
	
	public static void pushScissors(float x, float y, float width, float height) {
		// The position truncates toward zero and the size rounds up: x 10.7 with width 5.2 becomes
		// 10 and 6.
		pushScissors((int) x, (int) y, (int) Math.ceil(width), (int) Math.ceil(height));
	}
	
	/** Clips drawing to the area, within any area already clipped to. */
	public static void pushScissors(int x, int y, int width, int height) {
		// A new area is intersected with the innermost one: with {10,10,100,50} on top, a push of
		// (0,20,50,100) stores {10,20,40,40}.
		int[] top = SCISSORS.peekLast();
		if(top != null) {
			int maxX = Math.min(x + width, top[0] + top[2]);
			int maxY = Math.min(y + height, top[1] + top[3]);
			x = Math.max(x, top[0]);
			y = Math.max(y, top[1]);
			// Sizes clamp to 0 when the areas do not overlap, so the clip removes all drawing
			// instead of taking a negative box.
			width = Math.max(0, maxX - x);
			height = Math.max(0, maxY - y);
		}
		SCISSORS.addLast(new int[] {x, y, width, height});
		applyScissors();
	}
	
	public static void popScissors() {
		// On an empty stack pollLast returns null rather than throwing, and clipping ends up
		// switched off.
		SCISSORS.pollLast();
		applyScissors();
	}
	
	private static void applyScissors() {
		int[] area = SCISSORS.peekLast();
		if(area == null) {
			RenderSystem.disableScissor();
			return;
		}
		// The window counts pixels from its bottom-left corner.
		Window window = Minecraft.getInstance().getWindow();
		// Window pixels are GUI units times the GUI scale: scale 2, a window height of 480 and
		// area {10,20,40,40} give x 20, y 480 - 60*2 = 360, and a width and height of 80.
		double scale = window.getGuiScale();
		RenderSystem.enableScissor((int) (area[0] * scale), (int) (window.getHeight() - (area[1] + area[3]) * scale), (int) (area[2] * scale), (int) (area[3] * scale));
	}
	
	/** Does nothing; serves as a change listener or as a button handler. */
	public static class EmptyAction<T> implements Consumer<T>, Button.OnPress {
		@Override
		public void accept(T value) {
		}
		
		@Override
		public void onPress(Button button) {
		}
	}
	
	/** A widget or list that has tooltips to show for where the mouse is. */
	public interface ITooltipProvider {
		/**
		 * Implemented by children of the screen. Once the hover delay has passed, renderTooltips
		 * asks each of them on every frame.
		 */
		void provideTooltips(Consumer<Component> tooltips);
	}
	
	/** An area of the screen; the corners may be given in any order. */
	public static class Rect {
		/**
		 * set keeps these ordered, so a min is never greater than its max.
		 */
		int minX;
		int minY;
		int maxX;
		int maxY;
		
		public Rect(int x1, int y1, int x2, int y2) {
			this.set(x1, y1, x2, y2);
		}
		
		public static Rect ofArea(int x1, int y1, int x2, int y2) {
			return new Rect(x1, y1, x2, y2);
		}
		
		public Rect set(int x1, int y1, int x2, int y2) {
			this.minX = Math.min(x1, x2);
			this.minY = Math.min(y1, y2);
			this.maxX = Math.max(x1, x2);
			this.maxY = Math.max(y1, y2);
			return this;
		}
		
		public Rect setArea(int x1, int y1, int x2, int y2) {
			return this.set(x1, y1, x2, y2);
		}
		
		public boolean isInside(int x, int y) {
			// Both edges count as inside: a Rect from (0,0) to (10,5) contains (10,5).
			return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
		}
		
		public boolean isInside(float x, float y) {
			return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
		}
	}
	
	/** A Rect that can be switched off; while off, nothing is inside it. */
	public static class ToggleRect extends Rect {
		/**
		 * Starts active, so a new ToggleRect behaves like a plain Rect.
		 */
		boolean active = true;
		
		public ToggleRect(int x1, int y1, int x2, int y2) {
			super(x1, y1, x2, y2);
		}
		
		public static ToggleRect ofArea(int x1, int y1, int x2, int y2) {
			return new ToggleRect(x1, y1, x2, y2);
		}
		
		public ToggleRect setActive(boolean active) {
			this.active = active;
			return this;
		}
		
		@Override
		public boolean isInside(int x, int y) {
			return this.active && super.isInside(x, y);
		}
		
		@Override
		public boolean isInside(float x, float y) {
			return this.active && super.isInside(x, y);
		}
	}
}
