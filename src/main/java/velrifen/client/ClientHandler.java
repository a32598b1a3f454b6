/*
 * Client-side coordinator that owns one processor overlay, one tracker overlay and one minimap,
 * and forwards each raw info packet to the matching renderer. addFunctions hooks key, GUI-layer
 * and tooltip registration onto the given bus and starts the minimap. The @SubscribeEvent methods
 * run only once the instance is registered on a bus that posts those events. They fit padding
 * tooltips to their neighbours, open the menu on a key press, route chat-screen clicks to the
 * overlays, and drive per-tick updates. onKeyPressed reads uiKey, so registerKeys must have run
 * before any key event arrives.
 */
package velrifen.client;

import com.mojang.blaze3d.platform.GlStateManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.gui.widget.ExtendedButton;

import org.lwjgl.glfw.GLFW;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.tooltips.components.PaddingComponent;
import velrifen.base.impl.tooltips.renderers.PaddingRenderer;
import velrifen.client.gui.PregenMenu;
import velrifen.client.helpers.AddTabEvent;
import velrifen.client.map.hud.HudRenderer;

public class ClientHandler {

	/**
	 * Single shared instance; ProcessorRenderer.OverlayInstance reaches the processor through it.
	 */
	public static final ClientHandler INSTANCE = new ClientHandler();
	public ProcessorRenderer processor = new ProcessorRenderer();
	public TrackerRenderer tracker = new TrackerRenderer();
	public MiniMapRenderer miniMap = new MiniMapRenderer();
	
	public void onInfoPacketReceived(byte[] data)
	{
		this.processor.onInfoPacketReceived(data);
	}
	
	public void onTrackerPacketReceived(byte[] data)
	{
		this.tracker.onTrackerInfoReceived(data);
	}
	
	@OnlyIn(Dist.CLIENT)
	KeyMapping uiKey;
	
	public void addFunctions(IEventBus bus)
	{
		bus.addListener(this::registerKeys);
		bus.addListener(this::registerOverlay);
		bus.addListener(this::addTooltips);
		this.miniMap.init();
	}

	@OnlyIn(Dist.CLIENT)
	public void registerKeys(RegisterKeyMappingsEvent event)
	{
		// The created mapping is kept in uiKey because onKeyPressed polls it later.
		uiKey = new KeyMapping("Options Gui", GLFW.GLFW_KEY_I, "Chunk-Velrifen");
		event.register(uiKey);
	}
	
	@OnlyIn(Dist.CLIENT)
	public void addTooltips(RegisterClientTooltipComponentFactoriesEvent event)
	{
		event.register(PaddingComponent.class, PaddingRenderer::new);
	}
	
	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public void handleTooltip(RenderTooltipEvent.Pre event)
	{
		// Collects padding entries and measures the widest other entry in one pass. For example,
		// text widths 40 and 90 plus one padding entry give that padding a draw width of 90.
		List<PaddingRenderer> found = new ObjectArrayList<>();
		int width = 0;
		for(ClientTooltipComponent entry : event.getComponents())
		{
			if(entry instanceof PaddingRenderer renderer)
			{
				found.add(renderer);
				continue;
			}
			width = Math.max(width, entry.getWidth(event.getFont()));
		}
		// With no padding entries there is nothing to resize, and the measured width is discarded.
		if(found.isEmpty())
		{
			return;
		}
		for(PaddingRenderer entry : found)
		{
			entry.setDrawWidth(width);
		}
	}
	
	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public void onDecorationAdded(AddTabEvent event)
	{
		// The button is not added when the pregen_expansion mod is present or the previewInfo
		// option is off.
		if(ModList.get().isLoaded("pregen_expansion") || !PregenConfig.INSTANCE.previewInfo.get())
		{
			return;
		}
		event.getHelper().addChild(new ExtendedButton(0, 0, 210, 18, TextUtil.translateStyled("gui.chunk_pregen.button.preview", ChatFormatting.GOLD), button -> openPreview(Minecraft.getInstance().screen)));
	}
	
	@OnlyIn(Dist.CLIENT)
	private void openPreview(Screen parent)
	{
		Minecraft mc = Minecraft.getInstance();
		mc.setScreen(new ConfirmScreen(res -> {
			// Either answer turns previewInfo off and saves it, so onDecorationAdded stops
			// offering the button afterwards.
			PregenConfig.INSTANCE.previewInfo.set(false);
			PregenConfig.INSTANCE.save();
			
			if(res)
			{
				String s= "https://tracker.example/issues";
				// Opening the link goes through a second confirmation; both outcomes return to the
				// screen the preview was opened from.
				mc.setScreen(new ConfirmLinkScreen(res1 -> {
					if(res1)
					{
						Util.getPlatform().openUri(s);
					}
					mc.setScreen(parent);
				}, s, true));
			}
			else
			{
				mc.setScreen(parent);
			}
		},
				TextUtil.translate("gui.chunk_pregen.missing_screen.header"),
				TextUtil.translateStyled("gui.chunk_pregen.missing_screen.body", ChatFormatting.GRAY),
				TextUtil.translate("gui.chunk_pregen.missing_screen.wiki"),
				TextUtil.translate("gui.chunk_pregen.missing_screen.back")));
	}
	
	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public void onKeyPressed(InputEvent.Key event)
	{
		Minecraft mc = Minecraft.getInstance();
		// Only opens the menu when no other screen is showing, so the key does not replace an open
		// screen.
		if(this.uiKey.isDown() && mc.screen == null)
		{
			mc.setScreen(PregenMenu.MENU.get());
		}
	}
	
	@OnlyIn(Dist.CLIENT)
	public void registerOverlay(RegisterGuiLayersEvent event)  {
		event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("chunkpregen", "pregen_overlays"), (gui, partialTick) -> {
			this.processor.onUIRenderer(gui);
			// Depth testing is switched back on after each overlay draw, for the layers drawn
			// after it.
			GlStateManager._enableDepthTest();
		});
		// The tracker overlay is drawn like the pregen overlay, on top of everything.
		event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("chunkpregen", "tracker_overlay"), (gui, partialTick) -> {
			this.tracker.onUIRenderer(gui);
			GlStateManager._enableDepthTest();
		});
		// The map layer sits below the debug overlay instead of above everything like the other
		// two.
		event.registerBelow(VanillaGuiLayers.DEBUG_OVERLAY, ResourceLocation.fromNamespaceAndPath("chunkpregen", "pregen_map"), (gui, partialTick) -> HudRenderer.INSTANCE.onUIRenderer(gui, partialTick));
	}

	
	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public void onInput(InputEvent.MouseButton.Pre event)
	{
		Minecraft mc = Minecraft.getInstance();
		if(event.getButton() == GLFW.GLFW_MOUSE_BUTTON_1 && event.getAction() == GLFW.GLFW_PRESS)
		{
			if(mc.screen instanceof ChatScreen)
			{
				// Converts window pixels to GUI-scaled units: a cursor at 960 on a 1920-wide
				// window with a scaled width of 480 gives 240.
				int mouseX = (int) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth());
				int mouseY = (int) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight());
				// The processor gets the click first; the tracker is asked only if the processor
				// did not take it, and the click is cancelled if either did.
				if(processor.onClick(mouseX, mouseY) || tracker.onClick(mouseX, mouseY))
				{
					event.setCanceled(true);
				}
			}
		}
	}
	
	
	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public void onUIUpdate(ClientTickEvent.Post event)
	{
		// Without a loaded world the overlays are not updated and the minimap is told the world is
		// gone.
		if(Minecraft.getInstance().level == null)
		{
			this.miniMap.onWorldDisabled();
			return;
		}
		this.processor.update();
		this.tracker.update();
		this.miniMap.update();
	}
	
}
