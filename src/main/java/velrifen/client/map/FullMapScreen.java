/*
 * Renders a pannable, zoomable full-screen map of one dimension from GlobalMap data, with controls
 * around it for the draw mode, the dimension, the cave level and the stats panels. A list of
 * MapOverlay objects is built in the constructor and can be extended through
 * GatherMapOverlayEvent. Each overlay receives init, tick, dataChanged, gridChanged, four map
 * render layers per frame, GUI background and foreground passes, and tooltip requests, always in
 * list order. The view is stored as a scale plus x/y offsets. getArea caches the visible chunk
 * rectangle until redrawGrid clears it, and every pixel/world conversion is derived from those
 * same fields. init may change the GUI scale and return early, leaving the resize to lay the
 * screen out again.
 */
package velrifen.client.map;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.CycleIconButton;
import velrifen.base.impl.comp.PregenButtonGroup;
import velrifen.base.impl.comp.PregenIconButton;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.base.impl.comp.PregenList;
import velrifen.base.impl.comp.PregenSlider;
import velrifen.base.impl.tooltips.components.PaddingComponent;
import velrifen.base.impl.tooltips.renderers.PaddingRenderer;
import velrifen.base.mixins.client.MinecraftMixin;
import velrifen.client.map.chunk.MapRegion;
import velrifen.client.map.overlays.AgeOverlay;
import velrifen.client.map.overlays.ChunkOverlay;
import velrifen.client.map.overlays.CloudOverlay;
import velrifen.client.map.overlays.EntityOverlay;
import velrifen.client.map.overlays.GatherMapOverlayEvent;
import velrifen.client.map.overlays.GridOverlay;
import velrifen.client.map.overlays.LoadedChunksOverlay;
import velrifen.client.map.overlays.MapOverlay;
import velrifen.client.map.overlays.MouseOverlay;
import velrifen.client.map.overlays.PlayerOverlay;
import velrifen.client.map.overlays.PlayerTrailOverlay;
import velrifen.client.map.overlays.PregenOverlay;
import velrifen.client.map.overlays.ProfilerOverlay;
import velrifen.client.map.overlays.RegionOverlay;
import velrifen.client.map.overlays.SlimeChunkOverlay;
import velrifen.client.map.overlays.StatsOverlay;
import velrifen.client.map.overlays.StructureOverlay;
import velrifen.client.map.overlays.TemperatureOverlay;
import velrifen.client.map.overlays.WaypointOverlay;
import velrifen.client.map.overlays.WeatherOverlay;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.AllocatorTexture;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.DrawType;
import velrifen.client.map.utils.MapIcons;
import velrifen.common.map.data.MapChunk;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.collections.UsageTracker;

public class FullMapScreen extends BasePregenScreen implements MapOverlay.IMapProvider{

	/**
	 * Shared instance used by the static helpers. reload swaps in a fresh screen, so any
	 * references to the old instance keep that old instance's overlays and view state.
	 */
	public static FullMapScreen SCREEN = new FullMapScreen();
	
	/**
	 * Formats numbers with at most three decimals and drops trailing zeros, so 0.12345 prints as
	 * 0.123 and 2.0 prints as 2. Locale.ROOT keeps the decimal separator a dot whatever the
	 * player's locale.
	 */
	public static final DecimalFormat USAGE_FORMAT = Util.make(new DecimalFormat("#.###"), T -> {
		T.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
	});

	/**
	 * Holds the overlays in the order they are drawn and notified. Later entries draw on top of
	 * earlier ones in each render layer.
	 */
	List<MapOverlay> overlays = new ObjectArrayList<>();
	/**
	 * Looks overlays up by getName for getOverlay. If two overlays report the same name, the one
	 * added later replaces the earlier entry.
	 */
	Map<String, MapOverlay> namedOverlays = new Object2ObjectOpenHashMap<>();
	
	/**
	 * Stat tab buttons. Their indices match the states list, because both are filled in the order
	 * of stateNames.
	 */
	PregenButtonGroup group = new PregenButtonGroup(this::selectStat);
	/**
	 * Button indices 0 to 4 select block, map-block, biome, height and layered/cave rendering.
	 * Both updateMapMode and the mode-restoring code switch on these indices.
	 */
	PregenButtonGroup mainDrawMode = new PregenButtonGroup(this::updateMapMode);
	PregenButtonGroup dayNightMode = new PregenButtonGroup(this::updateMapMode);
	PregenButtonGroup caveMode = new PregenButtonGroup(this::updateMapMode);
	
	ToggleRect dayNightRect = new ToggleRect(0, 0, 0, 0);
	
	/**
	 * Cave level counted in 16-block sections. The label shows the block span, so a value of 4
	 * reads as 64 to 80. Any change rebuilds the draw mode through updateMapMode.
	 */
	PregenSlider.SliderState caveYLevel = new PregenSlider.SliderState(4, 0, 16, T -> {
		return TextUtil.translate("gui.chunk_pregen.servermap.full.cave_y_level", T * 16, T * 16 + 16);
	}).setListener(T -> updateMapMode(0));
	
	ToggleRect caveRect = new ToggleRect(0, 0, 0, 0);
	ToggleRect caveSliderRect = new ToggleRect(0, 0, 0, 0);
	
	ToggleRect statsRect = new ToggleRect(0, 0, 0, 0);
	
	/**
	 * Tracks a highlighted index inside a screen region next to the top controls. The render pass
	 * and clicks reset it.
	 */
	IndexedBox buttonBox = new IndexedBox();
	PregenIconButton[] zoomButton = new PregenIconButton[3];
	
	PregenButtonGroup lodLevel = new PregenButtonGroup(null);
	
	/**
	 * Toggles the stats panel. Its listener shows or hides the tab buttons, the blocking rectangle
	 * and the lists.
	 */
	PregenIconCheckBox.IconCheckboxState drawStats = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.STATS).withStateListener(this::drawStats);
	PregenIconCheckBox.IconCheckboxState expandStats = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.PROFILER).withStateListener(this::expandStats);
	PregenIconCheckBox.IconCheckboxState sortStats = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.ZOOM).withStateListener(this::sortStats);
	
	/**
	 * Cycles through the known dimensions. Each entry is labelled by TextUtil.dimension and given
	 * an icon through dimensionIcon, and the cycle starts at whatever dimension GlobalMap is
	 * showing.
	 */
	CycleIconButton.IconCycleState<ResourceKey<Level>> dimension = new CycleIconButton.IconCycleState<ResourceKey<Level>>(GlobalMap.INSTANCE.dimension(), TextUtil::dimension, this::dimensionIcon, dimensions());
	
	List<Component> stateNames = new ObjectArrayList<>();
	/**
	 * Stat lists registered through addCounts, kept parallel to stateNames. They are cleared and
	 * rebuilt on every init.
	 */
	List<PregenList.ListState<?>> states = new ObjectArrayList<>();
	/**
	 * Screen areas where mouse input must not reach the map, such as panels and button strips.
	 * isInsideMap checks the cursor against them.
	 */
	List<Rect> invalidSpots = new ObjectArrayList<>();
	
	/**
	 * Y coordinate where the stat lists start, just under the last row of tab buttons. Both init
	 * and recalculateButtons set it.
	 */
	int listEndY;
	
	/**
	 * Zoom factor, in GUI pixels per map unit. The zoom handlers clamp it to the range 0.01 to 60.
	 */
	float scale = 1.273F;
	/**
	 * Pan offsets applied after scaling. setLocation and the conversion methods all include
	 * centerX/centerY in the same way, so these values are only meaningful together with them.
	 */
	float x;
	float y;
	/**
	 * While true, tick picks the draw mode from the player's surroundings and player movement
	 * recentres the map. Manual panning, mode changes and dimension cycling set it to false.
	 */
	boolean followPlayer = true;
	
	public UsageTracker.LongSummary worker = new UsageTracker.LongSummary();
	public UsageTracker.LongSummary dimWorker = new UsageTracker.LongSummary();
	
	/**
	 * Builds the overlay list, then posts GatherMapOverlayEvent so listeners can add to it. Only
	 * after that is each overlay linked to this provider and indexed by name, so overlays added by
	 * the event get the same treatment.
	 */
	public FullMapScreen() {
		super(TextUtil.empty());
		preInit();
		this.namedOverlays.clear();
		this.overlays.clear();
		this.overlays.add(new ProfilerOverlay());
		this.overlays.add(new SlimeChunkOverlay());
		this.overlays.add(new EntityOverlay());
		this.overlays.add(new StatsOverlay());
		this.overlays.add(new GridOverlay());
		this.overlays.add(new StructureOverlay());
		this.overlays.add(new RegionOverlay());
		this.overlays.add(new CloudOverlay());
		this.overlays.add(new AgeOverlay());
		this.overlays.add(new ChunkOverlay());
		this.overlays.add(new WeatherOverlay());
		this.overlays.add(new TemperatureOverlay());
		this.overlays.add(new LoadedChunksOverlay());
		this.overlays.add(new PlayerOverlay());
		this.overlays.add(new PlayerTrailOverlay());
		this.overlays.add(new WaypointOverlay());
		this.overlays.add(new MouseOverlay());
		this.overlays.add(new PregenOverlay());
		NeoForge.EVENT_BUS.post(new GatherMapOverlayEvent(this, overlays));
		int m = this.overlays.size();
		for(int i = 0; i < m; ++i)
		{
			MapOverlay overlay = overlays.get(i);
			overlay.set(this);
			this.namedOverlays.put(overlay.getName(), overlay);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends MapOverlay> T getOverlay(String name) { return (T)this.namedOverlays.get(name); }
	
	/**
	 * Registers a stat list under a tab label. The list starts hidden and disabled, and only
	 * drawStats or selectStat make it visible again.
	 */
	public void addCounts(PregenList.ListState<?> state, Component name)
	{
		this.states.add(state);
		this.stateNames.add(name);
		state.setVisible(false).setEnabled(false).setScrollOffset(-1);
	}
	
	public void addBlockingRect(Rect rect) { this.invalidSpots.add(rect); }
	
	/**
	 * Replaces the shared screen with a fresh instance, which rebuilds the whole overlay list.
	 */
	public static void reload()
	{
		SCREEN = new FullMapScreen();
	}

	public static void unloadCaches()
	{
		SCREEN.overlays.forEach(MapOverlay::cleanCaches);
	}
	
	/**
	 * Chooses a GUI scale based on a 320x240 base size. With scale 3 the targets are 960x720. On a
	 * 1920x1080 window, dWidth = 3 and dHeight = 1, giving min(3, 1) + 1 = 2. It returns 0 only
	 * when the window is smaller than the target in both directions. When only one side is
	 * smaller, integer division often truncates that side's term to 0, and the result stays at
	 * least 1.
	 */
	private int calculateScale(int scale)
	{
		int height = this.getMinecraft().getWindow().getHeight();
		int width = this.getMinecraft().getWindow().getWidth();
		int desiredHeight = scale * 240;
		int desiredWidth = scale * 320;
		if(height < desiredHeight && width < desiredWidth)
			return 0;
		int dHeight = (height - desiredHeight) / 240;
		int dWidth = (width - desiredWidth) / 320;
		return Math.max(1, Math.min(dWidth, dHeight) + 1);
	}
	
	int lastScale = -1;
	
	boolean closing = false;
	
	@Override
	protected void init() {
		// onClose and openWaypoints set closing while they restore the player's GUI scale. This
		// guard stops the resulting re-layout from switching the scale back again.
		if(this.closing)
			return;
		// Only adjusts the scale while this is the active screen. The first original scale is kept
		// in lastScale so it can be restored later. After resizeDisplay the screen is laid out
		// again with a matching scale, so this pass stops here.
		if(this.minecraft.screen == this) {
			OptionInstance<Integer> scale = this.getMinecraft().options.guiScale();
			int originalScale = scale.get();
			int desiredScale = this.calculateScale(3);
			if(originalScale != desiredScale) {
				if(this.lastScale == -1)
					this.lastScale = originalScale;
				scale.set(desiredScale);
				this.getMinecraft().resizeDisplay();
				return;
			}
		}
		super.init();
		// Registers markDirty so that GlobalMap changes invalidate overlay data. removed clears
		// this listener again.
		GlobalMap.INSTANCE.setListener(this::markDirty);
		//Setup buttons
		this.iconCheckbox(12, 12, 14, 14, this.drawStats);
		this.cycleIconButton(-10, 11, 20, 20, Align.CENTER, Align.START, dimension, this::cycleDimension).withSelectScreen();
		this.setDimensionSlider();
		this.slider(-83, 26, 70, 14, Align.CENTER, Align.START, this.caveYLevel);
		int buttonSize = 14;
		int padding = 3;
		// Anchor of the top-centre button strip, measured back from the centre. It works out to 13
		// + 3 + 8 * 14 = 128 pixels left of centre, and the mode buttons sit at 3 to 7 button
		// widths right of that anchor.
		int startOffset = 13 + padding + 8 * buttonSize;
		this.mainDrawMode.clear();
		this.mainDrawMode.addButton(this.iconButton(-startOffset + buttonSize * 3 + padding, 11, buttonSize, buttonSize, Align.CENTER, Align.START, DrawType.BLOCK.getIcon(), null).setTooltip(DrawType.BLOCK.getName()));
		this.mainDrawMode.addButton(this.iconButton(-startOffset + buttonSize * 4 + padding, 11, buttonSize, buttonSize, Align.CENTER, Align.START, DrawType.MAP_BLOCK.getIcon(), null).setTooltip(DrawType.MAP_BLOCK.getName()));
		this.mainDrawMode.addButton(this.iconButton(-startOffset + buttonSize * 5 + padding, 11, buttonSize, buttonSize, Align.CENTER, Align.START, DrawType.BIOME.getIcon(), null).setTooltip(DrawType.BIOME.getName()));
		this.mainDrawMode.addButton(this.iconButton(-startOffset + buttonSize * 6 + padding, 11, buttonSize, buttonSize, Align.CENTER, Align.START, DrawType.HEIGHT.getIcon(), null).setTooltip(DrawType.HEIGHT.getName()));
		this.mainDrawMode.addButton(this.iconButton(-startOffset + buttonSize * 7 + padding, 11, buttonSize, buttonSize, Align.CENTER, Align.START, MapIcons.LAYER_ICON, null).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.type.layered")));
		// The day/night buttons only apply to the block and map-block modes (indices 0 and 1). The
		// cave buttons and the slider only apply to mode 4.
		boolean dayVisible = this.mainDrawMode.getActiveIndex() >= 0 && this.mainDrawMode.getActiveIndex() < 2;
		boolean caveVisible = this.mainDrawMode.getActiveIndex() == 4;
		this.caveYLevel.getOwner().visible = caveVisible;
		//Add cave buttons
		this.caveMode.clear();
		this.caveMode.addButton(this.iconButton(-startOffset, 11, buttonSize, buttonSize, Align.CENTER, Align.START, DrawType.BLOCK.getIcon(), null));
		this.caveMode.addButton(this.iconButton(-startOffset + buttonSize, 11, buttonSize, buttonSize, Align.CENTER, Align.START, DrawType.MAP_BLOCK.getIcon(), null));
		this.caveMode.addButton(this.iconButton(-startOffset + buttonSize * 2, 11, buttonSize, buttonSize, Align.CENTER, Align.START, DrawType.BIOME.getIcon(), null));
		this.caveMode.iterateButtons(T -> T.visible = caveVisible);
		//Add day/night mode
		this.dayNightMode.clear();
		this.dayNightMode.addButton(this.iconButton(-startOffset + buttonSize, 11, buttonSize, buttonSize, Align.CENTER, Align.START, ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/day.png"), null).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.type.day")));
		this.dayNightMode.addButton(this.iconButton(-startOffset + buttonSize * 2, 11, buttonSize, buttonSize, Align.CENTER, Align.START, ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/night.png"), null).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.type.night")));
		this.dayNightMode.iterateButtons(T -> T.visible = dayVisible);
		//Add zoom buttons
		this.zoomButton[0] = this.iconButton(-32, -31, 20, 20, Align.END, Align.CENTER, ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/zoom_in.png"), this::zoomIn);
		this.zoomButton[1] = this.iconButton(-32, -10, 20, 20, Align.END, Align.CENTER, ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/follow.png"), this::followPlayer);
		this.zoomButton[2] = this.iconButton(-32, 11, 20, 20, Align.END, Align.CENTER, ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/zoom_out.png"), this::zoomOut);
		this.iconButton(-32, 32, 20, 20, Align.END, Align.CENTER, ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/waypoints.png"), this::openWaypoints);
		this.zoomButton[0].active = this.scale < 60;
		this.zoomButton[1].active = !this.followPlayer;
		this.zoomButton[2].active = this.scale > 0.01f;
		//Clear lists for repopulation
		this.states.clear();
		this.stateNames.clear();
		//Clear elements
		this.invalidSpots.clear();
		//Init overlays
		this.overlays.forEach(MapOverlay::init);
		//Stats buttons
		int yOffset = 35;
		int totalWidth = this.expandStats.isChecked() ? 280 : 120;
		int accumulated = 0;
		this.group.clear();
		// Lays the tab buttons out in rows that wrap on width. With a width budget of 120 and
		// labels 50, 50 and 30 wide, the third label would reach 130, so it starts a new row 12
		// pixels lower.
		for(Component comp : this.stateNames)
		{
			int width = Mth.ceil(this.font.width(comp)) + 5;
			if(accumulated + width > totalWidth)
			{
				accumulated = 0;
				yOffset += 12;
			}
			this.group.addButton(this.button(accumulated + 14, yOffset, width, 12, comp, null));
			accumulated += width;
		}
		yOffset += this.expandStats.isChecked() ? 19 : 14;
		this.listEndY = yOffset;
		int width = 160 * (this.expandStats.isChecked() ? 2 : 1);
		for(PregenList.ListState<?> state : this.states)
		{
			// Each list fills the space from the end of the tabs down to 50 pixels above the
			// bottom edge. All lists share one spot, and only the selected one is made visible.
			PregenList<?> list = this.listArea(15, yOffset, width, this.height - 50 - yOffset, state);
			state.setScrollOffset(-1);
			state.setParentRowWidth();
			list.setRenderBackground(false);
			list.setRenderTopAndBottom(false);
		}
		this.iconCheckbox(width + 4, 35, 16, 16, this.expandStats);
		this.iconCheckbox(width - 13, 35, 16, 16, this.sortStats);
		//Prevent map interaction on stats screen + pregen info
		this.addBlockingRect(this.statsRect = ToggleRect.ofArea(14, 35, 185 + (this.expandStats.isChecked() ? 160 : 0), this.height - 44));
		this.addBlockingRect(Rect.ofArea(this.centerX - 86, 14, this.centerX - 15, 28));
		this.addBlockingRect(this.dayNightRect = ToggleRect.ofArea(this.centerX - 116, 14, this.centerX - 15, 28));
		this.addBlockingRect(this.caveRect = ToggleRect.ofArea(this.centerX - 131, 14, this.centerX - 86, 28));
		this.addBlockingRect(this.caveSliderRect = ToggleRect.ofArea(this.centerX - 86, 14, this.centerX - 9, 43));
		this.addBlockingRect(Rect.ofArea(this.centerX - 115, height - 14, this.centerX - 82, height - 29));
		this.addBlockingRect(Rect.ofArea(this.centerX + 83, height - 14, this.centerX + 172, height - 29));
		
		this.addBlockingRect(Rect.ofArea(this.centerX - 15, 14, this.centerX + 15, 35));
		this.addBlockingRect(Rect.ofArea(this.centerX + 15, 14, this.centerX + 86, 28));
		this.buttonBox.setRect(Rect.ofArea(this.centerX, 8, this.centerX + 96, 80));
		//Zoom buttons
		this.addBlockingRect(Rect.ofArea(this.width - 35, this.centerY - 34, this.width - 14, this.centerY + 35));
		
		//Add input listeners
		int m = this.overlays.size();
		// Overlays that also handle input are registered as listeners, so they receive mouse and
		// key events through the base screen.
		for(int i = 0; i < m; ++i)
			if(this.overlays.get(i) instanceof GuiEventListener listener)
				this.addInputListener(listener);
		//Init button states
		this.drawStats(this.drawStats.isChecked());
		this.selectStat(this.group.getActiveIndex());
		this.markDirty();
		this.redrawGrid();
	}
	
	/**
	 * Repositions the existing tab buttons with the same wrapping rule init uses, without
	 * rebuilding them. This is used when the expand toggle changes the width budget.
	 * Single-element arrays let the lambda update the running position.
	 */
	private void recalculateButtons(boolean value)
	{
		int[] yOffset = { 35 };
		int totalWidth = value ? 280 : 120;
		int[] accumulated = new int[] { 0 };
		this.group.iterateButtons(T -> {
			int width = Mth.ceil(this.font.width(T.getMessage())) + 5;
			if(accumulated[0] + width > totalWidth)
			{
				accumulated[0] = 0;
				yOffset[0] += 12;
			}
			T.setX(accumulated[0] + 14);
			T.setY(yOffset[0]);
			accumulated[0] += width;
		});
		this.listEndY = yOffset[0] + (value ? 19 : 14);
	}
	
	@Override
	public void onClose() {
		// Restores the player's own GUI scale before the screen closes. The closing flag keeps the
		// init triggered by the resize from changing the scale again.
		if(this.lastScale != -1)
		{
			this.closing = true;
			this.getMinecraft().options.guiScale().set(this.lastScale);
			this.getMinecraft().resizeDisplay();
			this.lastScale = -1;
			this.closing = false;
		}
		super.onClose();
	}

	@Override
	public void removed() {
		// Lets each overlay release its resources, and detaches the GlobalMap listener so no dirty
		// marks arrive while the screen is hidden.
		this.overlays.forEach(MapOverlay::close);
		GlobalMap.INSTANCE.setListener(null);
		super.removed();
	}

	public void reloadGui() {
		this.init();
	}
	
	public void onCacheInvalidated()
	{
		this.markDirty();
	}
	
	int dirtyState = 0;
	
	/**
	 * The -1 flag lets tick know that data changed. While loading, the overlays are not told at
	 * once; tick forwards the change at most once every 20 ticks.
	 */
	private void markDirty()
	{
		this.dirtyState = -1;
		if(this.loading)
			return;
		this.overlays.forEach(MapOverlay::dataChanged);
	}
	
	GlobalMap.ViewedArea area;
	
	@Override
	public void redrawGrid() {
		this.area = null;
		this.gridDiffX = 0;
		this.gridDiffY = 0;
	}
	
	boolean loading = true;
	
	public void setMapLoadingState(boolean loading)
	{
		this.loading = loading;
	}
	
	/**
	 * Applies the expanded or narrow stats layout in place. The offset is 320 or 160 wide; it
	 * moves the two checkboxes, resizes the blocking rectangle, rewraps the tabs and stretches
	 * every list to start at the new listEndY.
	 */
	private void expandStats(boolean value)
	{
		int offset = 160 * (value ? 2 : 1);
		if(this.expandStats.getOwner() != null)
			this.expandStats.getOwner().setX(offset + 4);
		if(this.sortStats.getOwner() != null)
			this.sortStats.getOwner().setX(offset - 13);
		this.statsRect.set(14, 35, 171 + (this.expandStats.isChecked() ? 160 : 0), this.height - 79);
		this.recalculateButtons(value);
		this.states.forEach(T -> {
			PregenList<?> list = T.getOwner();
			int ySize = this.height - 50 - this.listEndY;
			list.setWidth(offset);
			list.setY(this.listEndY);
			list.setHeight(ySize);
		});
	}
	
	private void sortStats(boolean value) { this.markDirty(); }
	
	/**
	 * Shows only the list at the chosen tab index, and does nothing while the stats panel is off.
	 * An index of -1 leaves every list hidden.
	 */
	private void selectStat(int index)
	{
		if(!this.drawStats.isChecked())
			return;
		for(PregenList.ListState<?> state : this.states)
		{
			state.setVisible(false);
			state.setEnabled(false);
		}
		if(index == -1)
			return;
		this.states.get(index).setVisible(true);
		this.states.get(index).setEnabled(true);
	}
	
	/**
	 * Turning the stats panel off hides and disables the tabs, the toggles and all lists. Turning
	 * it on re-applies the group's selection and shows the list of the active tab.
	 */
	private void drawStats(boolean value)
	{
		//Show stats buttons
		this.group.iterateButtons(T -> T.visible = T.active = value);
		if(value)
			this.group.reapply();
		this.statsRect.setActive(value);
		if(this.expandStats.getOwner() != null)
			this.expandStats.getOwner().visible = value;
		if(this.sortStats.getOwner() != null)
			this.sortStats.getOwner().visible = value;
		//Disable rows
		for(PregenList.ListState<?> state : this.states)
		{
			state.setVisible(false);
			state.setEnabled(false);
		}
		if(!value)
			return;
		int index = this.group.getActiveIndex();
		if(index == -1)
			return;
		PregenList.ListState<?> state = this.states.get(index);
		state.setVisible(true);
		state.setEnabled(true);
	}
	
	/**
	 * Looks for an icon at <namespace>:textures/server_map/icons/<path>.png, for example
	 * minecraft:textures/server_map/icons/the_nether.png. If no such resource exists, it falls
	 * back to the overworld's icon.
	 */
	public ResourceLocation dimensionIcon(ResourceKey<Level> dimension)
	{
		ResourceLocation dim = dimension.location();
		ResourceLocation icon = ResourceLocation.fromNamespaceAndPath(dim.getNamespace(), "textures/server_map/icons/" + dim.getPath() + ".png");
		return Minecraft.getInstance().getResourceManager().getResource(icon).isPresent() ? icon : this.dimensionIcon(Level.OVERWORLD);
	}
	
	private void openWaypoints(Button button) {
		//Only open the waypoint list if waypoints are available
		if(ClientMapManger.INSTANCE.getWaypoints() == null)
			return;
		// Restores the player's GUI scale before pushing the waypoint screen, so that screen is
		// laid out at the normal scale rather than the map's.
		if(this.lastScale != -1)
		{
			this.closing = true;
			this.getMinecraft().options.guiScale().set(this.lastScale);
			this.getMinecraft().resizeDisplay();
			this.lastScale = -1;
			this.closing = false;
		}
		this.pushScreen(new WaypointListScreen());
	}

	/**
	 * Shows the sub-controls that belong to the active main mode and builds the matching DrawMode.
	 * For example, main index 1 with the night button selected gives MAP_NIGHT. Following is
	 * switched off so tick does not overwrite the mode the player chose.
	 */
	private void updateMapMode(int value) {
		int modeIndex = this.mainDrawMode.getActiveIndex();
		boolean visible = modeIndex >= 0 && modeIndex < 2;
		boolean caveVisible = modeIndex == 4;
		this.dayNightMode.iterateButtons(T -> T.visible = visible);
		this.caveMode.iterateButtons(T -> T.visible = caveVisible);
		this.caveYLevel.getOwner().visible = caveVisible;
		//Apply the proper draw mode
		DrawMode mode = switch(modeIndex)
		{
			case 0 -> this.dayNightMode.getActiveIndex() == 1 ? DrawMode.BLOCK_NIGHT : DrawMode.BLOCK_DAY;
			case 1 -> this.dayNightMode.getActiveIndex() == 1 ? DrawMode.MAP_NIGHT : DrawMode.MAP_DAY;
			case 2 -> DrawMode.BIOME;
			case 3 -> DrawMode.HEIGHT;
			case 4 -> DrawMode.cave(this.caveMode.getActiveIndex(), this.caveYLevel.get());
			default -> DrawMode.BLOCK_DAY;
		};
		GlobalMap.INSTANCE.setMode(mode);
		this.followPlayer = false;
	}
	
	/**
	 * Uses a cave view when the dimension type is unknown, has a ceiling, or the player is under
	 * cover. The cave level is the section of the player's block, so y = 70 gives section 4.
	 * Otherwise it uses the minimap's configured draw type and its day/night setting.
	 */
	private DrawMode findDrawMode()
	{
		Level level = Minecraft.getInstance().level;
		BlockPos pos = this.playerPos().above();
		DimensionType type = GlobalMap.INSTANCE.getType();
		if(type == null || type.hasCeiling() || !this.isAboveGround(level, pos.getX(), pos.getY(), pos.getZ()))
			return DrawMode.cave(MapConfigs.Client.CAVE_TYPE.get(), SectionPos.blockToSectionCoord(pos.getY() - 1));
		return DrawMode.ofType(MapConfigs.MiniMapClient.DRAW_TYPE.get(), MapConfigs.MiniMapClient.TIME_MODE.get().isDay(level));
	}
	
	/**
	 * Counts the player as above ground if any of the 3x3 columns around them has its ground at or
	 * below the given y.
	 */
	private boolean isAboveGround(Level chunk, int x, int y, int z) {
		for (int xOff = -1; xOff <= 1; ++xOff) {
			for (int zOff = -1; zOff <= 1; ++zOff) {
				if (this.findLowestBlock(chunk, x + xOff, z + zOff) <= y) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts one block below the WORLD_SURFACE height and always steps down at least once. It
	 * keeps going while blocks are not opaque under the MOTION_BLOCKING_NO_LEAVES test, and stops
	 * at the minimum build height. The result is the y just above the block it stops on.
	 */
	private int findLowestBlock(Level chunk, int x, int z) {
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
		while (mutable.getY() >= chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1 || !Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.isOpaque().test(chunk.getBlockState(mutable))) {
			if (mutable.getY() <= chunk.getMinBuildHeight())
				break;
			mutable.move(Direction.DOWN);
		}
		return mutable.getY() + 1;
	}
	
	/**
	 * Syncs the buttons to a mode chosen automatically. The main group is set quietly, but the
	 * other calls can still reach updateMapMode, which clears followPlayer. That is why
	 * followPlayer is set back to true at the end.
	 */
	private void applyMode(DrawMode mode)
	{
		if(mode == DrawMode.BLOCK_DAY || mode == DrawMode.BLOCK_NIGHT)
		{
			this.mainDrawMode.setQuietActive(0);
			this.dayNightMode.setActive(mode == DrawMode.BLOCK_DAY ? 0 : 1);
		}
		else if(mode == DrawMode.MAP_DAY || mode == DrawMode.MAP_NIGHT)
		{
			this.mainDrawMode.setQuietActive(1);
			this.dayNightMode.setActive(mode == DrawMode.MAP_DAY ? 0 : 1);
		}
		else if(mode == DrawMode.BIOME)
			this.mainDrawMode.setQuietActive(2);
		else if(mode == DrawMode.HEIGHT)
			this.mainDrawMode.setQuietActive(3);
		else if(DrawMode.isCaveType(mode))
		{
			DrawMode.CaveDrawMode cave = (DrawMode.CaveDrawMode)mode;
			this.mainDrawMode.setQuietActive(4);
			this.caveMode.setQuietActive(cave.get().ordinal());
			this.caveYLevel.setQuietly(cave.yLevel());
		}
		this.updateMapMode(0);
		this.followPlayer = true;
	}
	
	/**
	 * Switches dimension only while the map is following the player.
	 */
	public void followDimension(ResourceKey<Level> level)
	{
		if(!this.followPlayer)
			return;
		this.setDimension(level);
	}
	
	public void setDimension(ResourceKey<Level> level)
	{
		// Nothing changes unless GlobalMap accepts the dimension. When it does, the cycle button,
		// the cave slider range and the cached view are all updated.
		if(!GlobalMap.INSTANCE.setDimension(level))
			return;
		this.dimension.setValue(level);
		this.setDimensionSlider();
		this.markDirty();
		this.redrawGrid();
	}
	
	private void cycleDimension(CycleIconButton<ResourceKey<Level>> button)
	{
		this.followPlayer = false;
		GlobalMap.INSTANCE.setDimension(button.getValue());
		this.setDimensionSlider();
		this.markDirty();
		this.redrawGrid();
	}
	
	/**
	 * Sets the cave slider's range from the dimension height, in sections. For minY -64 and height
	 * 384, that gives start -4 and length 24, so the range is -4 to 19.
	 */
	private void setDimensionSlider()
	{
		DimensionType type = GlobalMap.INSTANCE.getType();
		if(type == null)
			return;
		int start = type.minY() >> 4;
		int length = type.height() >> 4;
		this.caveYLevel.setMinValue(start);
		this.caveYLevel.setMaxValue(start + length - 1);
	}
	
	/**
	 * Computes the visible chunk rectangle with a margin of about three chunks and caches it. For
	 * example, width 480 at scale 1.273 gives ceil(377.06) = 378, then 378 >> 4 = 23, plus 3 = 26
	 * chunks. Building the area also sends gridChanged to the overlays.
	 */
	@Override
	public GlobalMap.ViewedArea getArea() { 
		if(this.area == null)
		{
			int chunkWidth = (Mth.ceil((float)this.width / this.scale) >> 4) + 3;
			int chunkHeight = (Mth.ceil((float)this.height / this.scale) >> 4) + 3;
			int xPos = -((int)(this.x + (this.width >> 1)) >> 4);
			int zPos = -((int)(this.y + (this.height >> 1)) >> 4);
			this.area = new GlobalMap.ViewedArea(xPos - (chunkWidth >> 1) - 1, zPos - (chunkHeight >> 1) - 1, chunkWidth, chunkHeight);
			this.updateGrid();
		}
		return this.area;
	}
	
	@Override
	public int getDrawnRegions() { return GlobalMap.INSTANCE.countDrawnArea(this.getArea()); }
	
	/**
	 * Sends a performance request for the shown dimension on every tick. Data changes that were
	 * held back during loading are passed to the overlays once every 20 ticks.
	 */
	@Override
	public void tick() {
		//Setup active draw type if not manually specified
		if(this.followPlayer)
		{
			DrawMode mode = this.findDrawMode();
			if(GlobalMap.INSTANCE.setMode(mode))
				this.applyMode(mode);
		}
		this.overlays.forEach(MapOverlay::tick);
		NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.PerformanceRequest(GlobalMap.INSTANCE.dimension()));
		super.tick();
		if(this.loading && this.dirtyState == -1 && this.tick % 20 == 0)
		{
			this.overlays.forEach(MapOverlay::dataChanged);
			this.dirtyState = 0;
		}
	}
	
	public IndexedBox getButtonBox()
	{
		return this.buttonBox;
	}
	
	public boolean isSorted() { return this.sortStats.isChecked(); }
	
	/**
	 * Chooses the grid mode from the area width in chunks: 2 for 60 to 3499 chunks, 1 below 60,
	 * and 0 from 3500 up.
	 */
	@Override
	public int gridMode() { return this.getArea().width() < 3500 ? (this.area.width() >= 60 ? 2 : 1) : 0; }
	
	@Override
	public float mapScale() { return this.scale; }
	
	/**
	 * Grid lines are drawn at the inverse of the zoom, but never thinner than 0.5. So scale 4
	 * gives 0.5 and scale 0.5 gives 2.
	 */
	@Override
	public float gridScale() { return Math.max(0.5f, 1 / this.scale); }
	
	/**
	 * Scales region labels with the inverse of the zoom and the screen width relative to 480,
	 * times 0.7, capped at 8. At scale 1 on a 480-wide screen this is 0.7.
	 */
	@Override
	public float regionScale()
	{
		float extraScale = 1 / this.scale;
		extraScale *= this.width / 480f;
		return Math.min(extraScale * 0.7f, 8);
		
	}
	
	public Font font() { return this.font; }
	
	protected void updateGrid()
	{
		int m = this.overlays.size();
		for(int i = 0; i < m; ++i)
			this.overlays.get(i).gridChanged(this.area);
	}
	
	//Utility
	@Override
	public <T,E> boolean isSelected(T key, T value, Function<T,E> mapper) {
		if(key == null || value == null)
			return false;
		return Objects.equals(mapper.apply(key),  mapper.apply(value));
	}
	
	@Override
	public boolean shouldUpdateInfo(PregenIconCheckBox.IconCheckboxState myState) { return this.drawStats.isChecked() || (myState != null && myState.isChecked()); }
	
	private int getColor(int lod)
	{
		return switch(lod)
		{
			case 0 -> -2143066919;
			case 1 -> -2144026051;
			case 2 -> -2133541584;
			case 3 -> -2133186777;
			default -> -2130706433;
		};
	}
	
	@Override
	public boolean hasSky() { return !this.getMinecraft().getConnection().registryAccess().registry(Registries.DIMENSION_TYPE).map(T -> T.get(this.dimension.getValue().location())).map(DimensionType::hasCeiling).orElse(false); }
	
	@Override
	public MapChunk.SectionAccessor selectedSection(MapChunk chunk) { return chunk == null ? null : (this.mainDrawMode.getActiveIndex() == 4 ? chunk.section(this.caveYLevel.get() - this.caveYLevel.getMin()) : chunk.top()); }
	
	@Override
	public boolean isInsideMap(int mouseX, int mouseY) {
		//Invalid columns
		if(mouseX < 15 || mouseX > this.width - 15)
			return false;
		if(mouseY < 15 || mouseY > this.height - 15)
			return false;
		int m = this.invalidSpots.size();
		for(int i = 0; i < m; ++i)
			if(this.invalidSpots.get(i).isInside(mouseX, mouseY))
				return false;
		return true;
	}
	
	//Pixel -> World
	@Override
	public int worldX(int mouseX) { return (int)Math.floor((mouseX - this.centerX)/this.scale - (this.x + this.centerX)); }
	
	@Override
	public int worldZ(int mouseY) { return (int)Math.floor((mouseY - this.centerY)/this.scale - (this.y + this.centerY)); }
	
	public float worldX(double mouseX) { return (float)(mouseX - this.centerX)/this.scale - (this.x + this.centerX); }
	
	public float worldZ(double mouseY) { return (float)(mouseY - this.centerY)/this.scale - (this.y + this.centerY); }
	
	//World -> Pixel
	@Override
	public int mouseX(int worldX) { return (int)Math.ceil((worldX + (this.x + this.centerX)) * this.scale + this.centerX); }
	
	@Override
	public int mouseY(int worldZ) { return (int)Math.ceil((worldZ + (this.y + this.centerY)) * this.scale + this.centerY); }
	
	/**
	 * Recentres on the player's x/z only while following.
	 */
	public void onPlayerMoved(Vec3 position) {
		if(!this.followPlayer)
			return;
		this.setLocation((float)position.x(), (float)position.z());
	}
	
	public void setLocation(BlockPos pos) { this.setLocation(pos.getX(), pos.getZ()); }
	
	/**
	 * Moves the offsets so that worldX(centerX) equals x. After the move, this.x = -x - centerX,
	 * so (centerX - centerX) / scale - (this.x + centerX) = x.
	 */
	public void setLocation(float x, float y) { this.moveMap(-x - this.centerX - this.x, -y - this.centerY - this.y); }
	
	float gridDiffX, gridDiffY;
	
	/**
	 * Zero moves are ignored so the drift counters and GlobalMap are not touched. The cached area
	 * is rebuilt only once the drift since the last rebuild reaches 8 units, or 256 units when the
	 * area is at least 150 chunks wide, which avoids rebuilding on every small pan.
	 */
	public void moveMap(float xDiff, float yDiff)
	{
		if(Float.compare(0, xDiff) == 0 && Float.compare(0, yDiff) == 0)
			return;
		this.x += xDiff;
		this.y += yDiff;
		this.gridDiffX += xDiff;
		this.gridDiffY += yDiff;
		int xPos = -(int)(this.x + this.centerX);
		int zPos = -(int)(this.y + this.centerY);
		GlobalMap.INSTANCE.onMoved(xPos, zPos);
		int show = this.getArea().width() >= 150 ? 256 : 8;
		if(Math.abs(this.gridDiffX) >= show || Math.abs(this.gridDiffY) >= show)
			this.redrawGrid();
	}
	
	private boolean isKeyDown(long windowId, int mainKey, int subKey)
	{
		// A value of 1 is GLFW_PRESS, so either binding of the pair counts.
		return GLFW.glfwGetKey(windowId, mainKey) == 1 || GLFW.glfwGetKey(windowId, subKey) == 1;
	}
	
    @Override
    public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    	
    	// The area is fetched before any panning in this frame. The whole frame then uses this one
    	// rectangle, even if moveMap clears the cache below.
    	final GlobalMap.ViewedArea area = this.getArea();
    	//Handle drag
    	if(this.pos != null && (this.pos.x != mouseX || this.pos.z != mouseY))
    	{
    		float xScale = (float)this.width / (float)this.width;
    		float yScale = (float)this.height / (float)this.height;
    		this.moveMap(-((float)(this.pos.x - mouseX) / this.scale) * xScale, -((float)(this.pos.z - mouseY) / this.scale) * yScale);
    	    this.pos = new ChunkPos(mouseX, mouseY);
    	    this.followPlayer = false;
    	}
    	else
    	{
    		if(this.minecraft.screen == this)
    		{
    			long input = this.getMinecraft().getWindow().getWindow();
    			if(input != 0)
    			{
    				// A/Left minus D/Right, and W/Up minus S/Down, give -1, 0 or 1 on each axis.
    				// The step is 1/scale per frame, tripled with Shift, so at scale 2 one frame
    				// moves 0.5 units.
    				int x = (this.isKeyDown(input, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT) ? 1 : 0) - (this.isKeyDown(input, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT) ? 1 : 0);
    				int y = (this.isKeyDown(input, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP) ? 1 : 0) - (this.isKeyDown(input, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN) ? 1 : 0);
    				if(x != 0 || y != 0)
    				{
    					float speed = 1 * (1 / this.scale) * (Screen.hasShiftDown() ? 3 : 1);
    					this.moveMap(x * speed, y * speed);
    					this.followPlayer = false;
    				}
    			}
    		}
    	}
		//Set zoom active states
		this.zoomButton[0].active = this.scale < 60;
		this.zoomButton[1].active = !this.followPlayer;
		this.zoomButton[2].active = this.scale > 0.01f;
		
		PoseStack stack = graphics.pose();
		//Main area
		this.renderBackground(graphics, mouseX, mouseY, partialTicks);
		this.drawSimpleRect(graphics, 10, 10, this.width - 10, this.height - 10, -3750202, false);
		this.drawSimpleRect(graphics, 15, 15, this.width - 15, this.height - 15, -7631989, true);
		// Clips map drawing to the inner frame. The pose then applies centre, scale and pan
		// offset, in the same order the conversion methods assume.
		this.pushScissors(15, 15, this.width - 30, this.height - 30);
		stack.translate(this.centerX, this.centerY, 0);
		stack.scale(this.scale, this.scale, 1);
		stack.translate(this.x, this.y, 0);
		Tesselator tes = Tesselator.getInstance();
		//Draw map
		Map<AllocatorTexture, List<MapRegion.DrawObject>> layers = new Object2ObjectLinkedOpenHashMap<>();
		GlobalMap.INSTANCE.draw(area, 0, layers);
		final Matrix4f transform = stack.last().pose();
		layers.forEach((K,V) -> {
			BufferBuilder builder1 = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
			//Buffer draws
			int m1 = V.size();
			for(int i = 0; i < m1; ++i)
				V.get(i).draw(transform, this.centerX, this.centerY, builder1);
			K.draw();
			RenderSystem.setShader(GameRenderer::getPositionTexShader);
			drawWithShader(builder1);
		});
		stack.translate(this.centerX, this.centerY, 0);
		
		// Copies the map transform, with an extra centre translation, and hands it to the
		// model-view stack. The overlays then draw in map units through RenderSystem rather than
		// through the GUI pose.
		final Matrix4f model = new Matrix4f(stack.last().pose());
		stack.popPose();
		stack.pushPose();
		
		Matrix4fStack pose = RenderSystem.getModelViewStack();
        pose.pushMatrix();
        pose.mul(model);
		RenderSystem.applyModelViewMatrix();
		int m = this.overlays.size();
		for(int i = 0; i < m; ++i)
			this.overlays.get(i).renderMapContents(graphics, pose, area, MapOverlay.OverlayLayer.BACKGROUND, mouseX, mouseY, partialTicks);
		// Begin quad-based rendering
		BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
	    RenderSystem.setShader(GameRenderer::getPositionColorShader);
	    GlStateManager._enableBlend();
	    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
		
		int m1 = this.overlays.size();
		for(int i = 0; i < m1; ++i)
		{
			MapOverlay overlay = this.overlays.get(i);
			overlay.setBuffer(builder);
			overlay.renderMapContents(graphics, pose, area, MapOverlay.OverlayLayer.PRE_ELEMENTS, mouseX, mouseY, partialTicks);
			overlay.setBuffer(null);
		}
		this.drawWithShader(builder);
		GlStateManager._disableBlend();
		
		int m2 = this.overlays.size();
		for(int i = 0; i < m2; ++i)
			this.overlays.get(i).renderMapContents(graphics, pose, area, MapOverlay.OverlayLayer.POST_ELEMENTS, mouseX, mouseY, partialTicks);

		int m3 = this.overlays.size();
		for(int i = 0; i < m3; ++i)
			this.overlays.get(i).renderMapContents(graphics, pose, area, MapOverlay.OverlayLayer.LAST_ELEMENTS, mouseX, mouseY, partialTicks);
		
		boolean renderLod = area.regionWidth() > 8;
		renderLod = false;
		if(renderLod)
		{
			//Render the LOD level
			LongList list = area.iterateRegions();
			builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
			int m4 = list.size();
			for(int i = 0; i < m4; ++i)
			{
				long pos = list.getLong(i);
				float minX = ChunkPos.getX(pos) * 512f;
				float minZ = ChunkPos.getZ(pos) * 512f;
				
				int level = this.lodLevel.getActiveIndex() == 1 ? GlobalMap.INSTANCE.getRealLodLevel(pos) : GlobalMap.INSTANCE.getLodLevel(pos);
				if(level >= -1)
					drawQuadArea(stack, minX, minZ, minX + 512, minZ + 512, builder, this.getColor(level));
			}
			RenderSystem.setShader(GameRenderer::getPositionColorShader);
			GlStateManager._enableBlend();
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
			this.drawWithShader(builder);
		}
		
		// Ends clipping and pops the model-view matrix in the reverse order they were pushed.
		// applyModelViewMatrix has to follow the pop so the GUI elements below render without the
		// map transform.
		this.popScissors();
		
		pose.popMatrix();
		RenderSystem.applyModelViewMatrix();
		
		int mainMode = this.mainDrawMode.getActiveIndex();
		// The blocking rectangles follow what is drawn this frame, so hidden controls no longer
		// block map clicks.
		this.dayNightRect.setActive(mainMode >= 0 && mainMode < 2);
		
		//Main drawtype
		this.drawSimpleRect(stack, this.centerX - 15, 14, this.centerX + 15, 35, -3750202, 14, false);
		//Extra types
		this.drawSimpleRect(stack, this.centerX - (mainMode >= 0 && mainMode < 2 ? 116 : 86), 14, this.centerX - 15, 28, -3750202, 6, false);
		//Zoom types
		this.drawSimpleRect(stack, this.centerX + 15, 14, this.centerX + 86, 28, -3750202, 10, false);
		this.drawSimpleRect(stack, 14, 14, 29, 29, -3750202, 10, false);
		//Cave modes
		if(this.caveYLevel.getOwner().visible)
		{
			this.drawSimpleRect(stack, this.centerX - 86, 14, this.centerX - 9, 43, -3750202, 6, false);
			this.drawColorRegion(stack, this.centerX - 10, 36.0f, this.centerX - 9, 44.0f, -13158601);
			
			this.drawSimpleRect(stack, this.centerX - 131, 14, this.centerX - 86, 28, -3750202, 6, false);
			
			this.caveRect.setActive(true);
			this.caveSliderRect.setActive(true);
		}
		else
		{
			this.caveRect.setActive(false);
			this.caveSliderRect.setActive(false);
		}
		
		//Extra buttons
		this.drawSimpleRect(stack, this.centerX - 115, this.height - 14, this.centerX - 82, this.height - 29, -3750202, 13, false);
		this.drawSimpleRect(stack, this.centerX + 83, this.height - 14, this.centerX + 172, this.height - 29, -3750202, 13, false);
		//Zoom buttons
		this.drawSimpleRect(stack, this.width - 35, this.centerY - 34, this.width - 14, this.centerY + 56, -3750202, 7, false);
		
		//Draw stat selectors
		if(this.drawStats.isChecked())
		{
			int minY = 33;
			int maxY = this.listEndY;
			this.drawSimpleRect(stack, 14, minY, 185 + (this.expandStats.isChecked() ? 160 : 0), this.height - 44, -3750202, 11, false);
			this.drawSimpleRect(graphics, 15, maxY, 180 + (this.expandStats.isChecked() ? 160 : 0), this.height - 50, -7631989, true);

		}
		
		{
			//Background render
			int m4 = this.overlays.size();
			for(int i = 0; i < m4; ++i)
				this.overlays.get(i).renderGuiBackground(graphics, mouseX, mouseY, partialTicks);
			//Foreground render
			int m5 = this.overlays.size();
			for(int i = 0; i < m5; ++i)
				this.overlays.get(i).renderGuiForeground(graphics, mouseX, mouseY, partialTicks);
		}
		
		//FPS display
		int minY = this.height - 23;
		graphics.drawString(this.font, "FPS: " + MinecraftMixin.getFramesPerSecond(), 15, minY, -1);
		this.buttonBox.handleMouse(mouseX, mouseY);
	}
	
	/**
	 * Draws one fill per colour, each covering min(1, progress - i) of the width. Progress 2.5
	 * with three colours gives full, full and half fills drawn on top of each other. Whole units
	 * beyond the number of colours are ignored.
	 */
	public void renderLayeredProgressBar(GuiGraphics graphics, int x, int y, int width, int height, float progress, int... colors) {
		//Render the box base
        this.drawSimpleRect(graphics, x, y, x + width, y + height, -7631989, true);
        //Render color fill
        //Start the builder and renderer
        Tesselator tes = Tesselator.getInstance();
		BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
	    int iterations = Mth.ceil(progress);
	    for(int i = 0; i < iterations; ++i)
	    {
	    	float left = Math.min(1f, progress - i);
	    	if(i == colors.length)
	    		break;
	    	this.drawQuadArea(graphics.pose(), x, y, x + width * left, y + height, builder, colors[i]);
	    }
	    RenderSystem.setShader(GameRenderer::getPositionColorShader);
	    GlStateManager._enableBlend();
	    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
		this.drawWithShader(builder);
		GlStateManager._disableBlend();
    }
	
	@Override
	public void collectAdvancedTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<ClientTooltipComponent> tooltips) {
		List<MapOverlay.TooltipCollection> elements = new ObjectArrayList<>();
		if(this.isInsideMap(mouseX, mouseY))
		{
			int m = this.overlays.size();
			for(int i = 0; i < m; ++i)
				this.overlays.get(i).fetchTooltips(graphics, mouseX, mouseY, partialTicks, elements::add);
		}
		if(elements.isEmpty())
			return;
		//Render the tooltip box
		tooltips.accept(new PaddingRenderer(new PaddingComponent(-2)));
		// Groups are sorted by their reversed natural order. The first one is always shown. Each
		// later one is added, with a separator line, only if it fits into the height left below
		// the cursor.
		elements.sort(Comparator.reverseOrder());
		boolean firstDone = false;
		int heightLeft = this.height - mouseY;
		int m = elements.size();
		for(int i = 0; i < m; ++i) {
			MapOverlay.TooltipCollection entry = elements.get(i);
			int height = entry.height();
			if(firstDone && heightLeft < height)
				break;
			if(firstDone)
				tooltips.accept(new PaddingRenderer(new PaddingComponent(5).withLine(true)));
			firstDone = true;
			heightLeft -= height;
			entry.fetchTooltips(tooltips);
		}
	}
	
	//Input handling
	
	ChunkPos pos = null;
	
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Widgets get the click first. Only an unclaimed left click starts a drag, by recording
		// the cursor position that renderBack compares against.
		if(super.mouseClicked(mouseX, mouseY, button))
			return true;
		this.buttonBox.setCurrentIndex(-1);
		if (button == InputConstants.MOUSE_BUTTON_LEFT)
		{
			this.pos = new ChunkPos((int)mouseX, (int)mouseY);
		    return true;
		}
		return false;
	}
	
	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Ends a drag and consumes the release, so widgets do not see it.
		if(this.pos != null)
		{
			this.pos = null;
			return true;
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}
	
	/**
	 * With Shift held, the button jumps to the default dimension and the player's position without
	 * re-enabling follow. Otherwise it turns following back on, and tick and player movement take
	 * over.
	 */
	private void followPlayer(Button button) {
		
		if(Screen.hasShiftDown())
		{
			this.setDimension(this.defaultDimension());
			this.setLocation(this.playerPos());
		}
		else
			this.followPlayer = true;
	}
	
	private void zoomIn(Button button) {
		// The zoom-in button doubles the scale, or multiplies it by 21 with Control. The result is
		// clamped to 0.01 to 60.
		float data = 1 + (this.hasControlDown() ? 2f : 0.1f) * 10;
		this.scale = Mth.clamp(this.scale * data, 0.01f, 60f);
		this.redrawGrid();
	}
	
	private void zoomOut(Button button) {
		// The zoom-out button multiplies the scale by 0.6. With Control the factor is 1 + 2 * -4 =
		// -7, so the clamp sets the scale to 0.01.
		float data = 1 + (this.hasControlDown() ? 2f : 0.1f) * -4;
		this.scale = Mth.clamp(this.scale * data, 0.01f, 60f);
		this.redrawGrid();
	}
	
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		
		if(super.mouseScrolled(mouseX, mouseY, scrollX, scrollY))
			return true;
		
		if (scrollY != 0)
	    {
	    	// One notch up gives 1.1 and one notch down divides by 1.1.
	    	double step = (this.hasControlDown() ? 2f : 0.1f);
	    	// Scrolling up multiplies by 1 + step * scrollY, and scrolling down divides by 1 +
	    	// step * |scrollY|. With Control the step is 2, so one notch zooms by 3x or 1/3.
	    	double data = scrollY >= 0 ? 1 + step * scrollY : 1 / (1 - step * scrollY);
	    	float cache = this.scale;
	    	float oldMousePosX = this.worldX(mouseX);
	    	float oldMousePosY = this.worldZ(mouseY);
	    	this.scale = (float)(Mth.clamp(this.scale * data, 0.01f, 60f));
	    	// When the clamp leaves the scale unchanged, the scroll is consumed without redrawing.
	    	if(Float.compare(this.scale, cache) == 0)
	    		return true;
	    	float newMousePosX = this.worldX(mouseX);
	    	float newMousePosY = this.worldZ(mouseY);
	    	//Don't pan the screen when following the player
	    	if(!this.followPlayer)
	    		this.moveMap(newMousePosX - oldMousePosX, newMousePosY - oldMousePosY);
	    	this.redrawGrid();
	    	return true;
	    }
		return false;
	}
	
	/**
	 * Holds a selected index for a screen region. The index goes back to -1 when the mouse leaves
	 * the region, or when a click is not claimed by a widget.
	 */
	public static class IndexedBox {
		int currentIndex = -1;
		Rect area;
		public void setRect(Rect area) { this.area = area; }
		public void setCurrentIndex(int index) { this.currentIndex = index; }
		public boolean isCurrentIndex(int index) { return this.currentIndex == index; }
		public Rect getRect() { return this.area; }
		public void handleMouse(int mouseX, int mouseY) {
			if(this.area == null)
				return;
			if(!this.area.isInside(mouseX, mouseY))
				this.currentIndex = -1;
		}
	}
	
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// T opens a chat screen on top of the map instead of passing the key on.
		if(keyCode == GLFW.GLFW_KEY_T)
		{
			this.pushScreen(new CustomChat(""));
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}
	
}
