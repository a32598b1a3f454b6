/*
 * Draws each player's recorded movement as coloured lines on the map, along with markers where a
 * player changed dimension, inside a time window set by two sliders and a unit cycle button.
 * Server replies land in OnPlayerLocationsReceived, which keeps time-ordered segments per player
 * in static maps. Every 100 ticks, tick asks for newer data and calls processChanges, which copies
 * the vertex ranges that fall in the window into per-dimension caches and rebuilds the dimension
 * switch markers. renderMapContents and fetchTooltips then read those caches for the dimension
 * being viewed. The trail shows only while its own checkbox and the player overlay box are both
 * checked.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.AbstractObject2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.DragManager;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.DropDownMenu;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.base.impl.comp.PregenSlider;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.utils.MapIcons;
import velrifen.common.map.storage.PlayerTracker;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.misc.PosMath;

public class PlayerTrailOverlay extends MapOverlay implements GuiEventListener
{
    public static final String ID = "PlayerTrailOverlay";
	/**
	 * Static, so every instance shares it: per player, the received segments, sorted by start time
	 * ascending once OnPlayerLocationsReceived finishes; tick relies on the last element being the
	 * newest.
	 */
	private static Map<UUID, List<PlayerCache>> PLAYER_LOCATIONS = new Object2ObjectLinkedOpenHashMap<>();
	/**
	 * Players whose segments changed since the last tick; tick empties it after rebuilding.
	 */
	private static Set<UUID> CHANGED_PLAYERS = new ObjectOpenHashSet<>();
	PlayerOverlay overlay;
	DropDownMenu.DropDownState<UUID> selectedPlayers = new DropDownMenu.DropDownState<UUID>(this::getName, new ObjectArrayList<>()).setMultiSelection(true).withEmpty(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.all")).withPrefix(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.players"));
	/**
	 * Index into TIME_MULTIPLIER and the unit names, starting at 2 of the choices 0 to 4; it
	 * scales both sliders.
	 */
	CycleButton.CycleState<Integer> multiplier = new CycleButton.CycleState<>(2, MapOverlay::prefix, 0, 1, 2, 3, 4);
	/**
	 * How far back the window starts, in the chosen unit; its minimum of 1 leaves room for to to
	 * stay below it.
	 */
	PregenSlider.SliderState from = new PregenSlider.SliderState(30, 1, 10000, v -> TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.min", v, MapOverlay.names(multiplier.getValue()))).setListener(this::onMinSet);
	/**
	 * How far back the window ends; 0 selects the live label and puts the window end at the
	 * current game time.
	 */
	PregenSlider.SliderState to = new PregenSlider.SliderState(0, 0, 10000, v -> TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay." + (v == 0 ? "maxlive" : "max"), v, MapOverlay.names(multiplier.getValue()))).setListener(this::onMaxSet);
    PregenIconCheckBox.IconCheckboxState showTrail = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.PLAYER).withBounds(8, 8);
    /**
     * Per dimension, the trail vertices of every player, stored under the player id so one
     * player's trail can be cleared and rewritten on its own.
     */
    Map<ResourceKey<Level>, VertexCache.TypedArrayCache<UUID>> trails = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Per dimension, then per player, the markers where a trail leaves or enters that dimension;
     * each processChanges call rebuilds it from scratch.
     */
    Map<ResourceKey<Level>, Map<UUID, List<DimensionSwitch>>> dimensionSwitches = new Object2ObjectLinkedOpenHashMap<>();
    long lastId;
    
    BasePregenScreen.ToggleRect buttonRect = new BasePregenScreen.ToggleRect(0,0,0,0);
    BasePregenScreen.ToggleRect subMenu = new BasePregenScreen.ToggleRect(0,0,0,0);
    /**
     * Holds the drag offset of the settings panel; every widget and rect of the panel adds its
     * xOffset and yOffset.
     */
    DragManager menu = new DragManager();
    
    @Override
    public String getName()
    {
        return ID;
    }
    
    /**
     * Dropdown label: the display name the map manager holds for this player id.
     */
    private MutableComponent getName(UUID input)
    {
    	return Component.literal(ClientMapManger.INSTANCE.getPlayerName(input));
    }
    
	/**
	 * Looks up the player overlay by id and casts it, so whatever is registered as "PlayerOverlay"
	 * must be a PlayerOverlay. The trail checkbox starts hidden and renderGuiBackground shows it
	 * on hover. The dropdown, sliders and cycle button are placed from the drag offsets and are
	 * visible only while both checkboxes are on. subMenu covers the same area the panel background
	 * is drawn over, so map input there is blocked.
	 */
	@Override
	public void init()
	{
		this.overlay = (PlayerOverlay) this.map.getOverlay("PlayerOverlay");
        this.map.iconCheckbox(55, 67, 14, 14, Align.CENTER, Align.START, showTrail).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.trail")).visible = false;
        
        boolean visible = this.showTrail.isChecked() && this.overlay.playerOverlay.isChecked();
        
        this.map.addBlockingRect(this.buttonRect = BasePregenScreen.ToggleRect.ofArea(this.map.centerX() + 52, 28, this.map.centerX() + 72, 84));
        
        this.map.dropDown(105 + this.menu.xOffset(), 38 + this.menu.yOffset(), 135, 14, Align.CENTER, Align.START, this.selectedPlayers).visible = visible;
        this.map.slider(105 + this.menu.xOffset(), 53 + this.menu.yOffset(), 120, 14, Align.CENTER, Align.START, this.from).visible = visible;
        this.map.slider(105 + this.menu.xOffset(), 68 + this.menu.yOffset(), 120, 14, Align.CENTER, Align.START, this.to).visible = visible;
        this.map.cycleButton(226 + this.menu.xOffset(), 53 + this.menu.yOffset(), 14, 14, Align.CENTER, Align.START, multiplier, null).visible = visible;
        
        this.map.addBlockingRect(this.subMenu = BasePregenScreen.ToggleRect.ofArea(this.map.centerX() + 102 + this.menu.xOffset(), 27 + this.menu.yOffset(), this.map.centerX() + 243 + this.menu.xOffset(), 85 + this.menu.yOffset()));
        this.subMenu.setActive(visible);
	}

	/**
	 * Syncs widget visibility with the checkbox state on every frame, because either checkbox may
	 * change after init; getOwner is null until the matching widget has been built.
	 */
	@Override
	public void renderGuiForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
	{
        boolean draw = this.showTrail.isChecked() && this.overlay != null && this.overlay.playerOverlay.isChecked();
        
        this.subMenu.setActive(draw);

        if(this.selectedPlayers.getOwner() != null)
        	this.selectedPlayers.getOwner().visible = draw;

        if(this.from.getOwner() != null)
        	this.from.getOwner().visible = draw;

        if(this.to.getOwner() != null)
        	this.to.getOwner().visible = draw;

        if(this.multiplier.getOwner() != null)
        	this.multiplier.getOwner().visible = draw;
        
        if(draw)
            map.drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.manager"), map.centerX() + 175 + this.menu.xOffset(), 28 + this.menu.yOffset(), Align.CENTER, 0x404040);
	}

	/**
	 * Turns on the player overlay and notifies its listener, enables the trail and narrows the
	 * dropdown to this one player, so the map shows a single trail.
	 */
	public void enableOverlay(UUID player)
	{
        this.overlay.getBox().setChecked(true).notifyListener();
        this.showTrail.setChecked(true);
        this.selectedPlayers.reset();
        this.selectedPlayers.setSelected(player, true);
	}
	
	/**
	 * Drops all received segments and built trails; the next tick then sends an empty request map,
	 * as no player has a stored segment.
	 */
	@Override
	public void cleanCaches()
	{
		PLAYER_LOCATIONS.clear();
		CHANGED_PLAYERS.clear();
		trails.clear();
	}
	
    /**
     * Keeps to at least one unit below from. Example: from is lowered to 10 while to is 12, so to
     * becomes 9 and this call returns without rebuilding.
     */
    private void onMinSet(PregenSlider slider)
    {
    	if(to.get() > from.get() - 1)
    	{
    		this.to.set(from.get() - 1);
    		return;
    	}

    	this.processChanges(true);
    }
    
    /**
     * Mirror of onMinSet: if to is raised to 12 while from is 10, from becomes 13 and this call
     * returns without rebuilding.
     */
    private void onMaxSet(PregenSlider slider)
    {    	
    	if(to.get() > from.get() - 1)
    	{
    		this.from.set(to.get() + 1);
    		return;
    	}

    	this.processChanges(true);
    }
    
    /**
     * Runs only while both checkboxes are on, and then only on ticks divisible by 100. The request
     * is answered later, so processChanges here works on what has been received so far. The
     * dropdown list is refreshed from the players known at this point.
     */
    @Override
    public void tick()
    {
        if(!this.showTrail.isChecked() || this.overlay == null || !this.overlay.getBox().isChecked())
            return;
        
        if (provider.getTick() % 100 != 0)
            return;
        Object2LongMap<UUID> data = new Object2LongLinkedOpenHashMap<>();
        
        // Ask the server only for movement newer than what is already known per player
        for(Map.Entry<UUID, List<PlayerCache>> entry : PLAYER_LOCATIONS.entrySet())
        {
        	List<PlayerCache> list = entry.getValue();
        	if(list.isEmpty())
        		continue;
            // The newest segment's start time; if that segment is sent again with the same start
            // time, OnPlayerLocationsReceived replaces the stored copy.
            data.put(entry.getKey(), list.get(list.size() - 1).startTime());
		}
        
        NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.PlayerMovementRequest(data));
        this.processChanges(true);
        this.selectedPlayers.setValues(new ObjectArrayList<>(PLAYER_LOCATIONS.keySet()));
        CHANGED_PLAYERS.clear();
    }
    
    /**
     * Turns the slider values into an absolute game-time window and rebuilds trails and switch
     * markers. Example: game time 10000, from 30, to 0 and a multiplier M give start = 10000 - 30M
     * and end = 10000. Needs a loaded client level.
     */
    private void processChanges(boolean force)
    {
    	long tick = Minecraft.getInstance().level.getGameTime();
    	long start = tick - (this.from.get() * TIME_MULTIPLIER[this.multiplier.getValue()]);
    	long end = tick -  (this.to.get() * TIME_MULTIPLIER[this.multiplier.getValue()]);
    	this.dimensionSwitches.clear();
    	// Every call in this class passes true, so all known players are rebuilt.
    	for(UUID id : (CHANGED_PLAYERS.isEmpty() || lastId == 0 || force) ? PLAYER_LOCATIONS.keySet() : CHANGED_PLAYERS)
        {
    		// Clears this player's old vertices in every dimension before writing, since segments
    		// may now fall in other dimensions or drop out of the window.
    		trails.values().forEach(t -> t.clearLocal(id));
    		PlayerCache previous = null;
    		
    		List<PlayerCache> list = PLAYER_LOCATIONS.get(id);
    		// Walks the segments newest first and appends each in-window segment's vertices to the
    		// trail of its dimension.
    		for(int i = list.size() - 1; i >= 0; i--)
    		{
    			PlayerCache li = list.get(i);
    			
        		// A segment overlaps the window when it ends after start and begins before end;
        		// touching at a single tick does not count.
        		if(li.endTime() > start && li.startTime() < end)
        		{
        			int startIndex = 0;
        			int endIndex = li.entry.size();
        			// findStart takes an offset from the segment's start time; when the window
        			// opens inside the segment, the entries before that point are cut off.
        			if(start > li.startTime())
        			{
        				startIndex = li.findStart(start - li.startTime());
        			}
        			
        			// When the window ends partway through a segment, only the part before end is
        			// kept, using the same time offset inside the segment.
        			if(end < li.endTime())
        			{
        				endIndex = li.findStart(end - li.startTime());
        			}
        			
        			// A range shorter than the whole segment copies only part of its vertices;
        			// otherwise the full vertex cache is copied. In the partial case, a -1 from
        			// findStart on either side leaves the segment out.
        			if((endIndex - startIndex) < li.entry.size())
        			{
        				if(startIndex != -1 && endIndex != -1)
        				{        			    	
        					li.mergeInto(startIndex, endIndex, this.trails.computeIfAbsent(li.dimension(), dim -> new VertexCache.TypedArrayCache<>(1000, DefaultVertexFormat.POSITION_COLOR)).writeLocal(id).get(0));
        				}
        			}
        			else
        			{	
    					li.mergeInto(this.trails.computeIfAbsent(li.dimension(), dim -> new VertexCache.TypedArrayCache<>(1000, DefaultVertexFormat.POSITION_COLOR)).writeLocal(id).get(0));
        			}
        		}

    		}
    		
    		// Record dimension changes on both sides so each dimension shows where the player left or arrived
    		for(int i = 0, m = list.size(); i < m; i++)
    		{
    			PlayerCache li = list.get(i);
    			if(li.endTime() > start && li.startTime() < end)
        		{
        			if(previous != null && !previous.dimension().equals(li.dimension()))
        			{
        				// In the dimension being left, a marker at the exit point that targets the
        				// new dimension and its entry point; left is false, which the tooltip
        				// reads as "entered".
        				dimensionSwitches.computeIfAbsent(previous.dimension(), k -> new Object2ObjectLinkedOpenHashMap<>()).computeIfAbsent(id, k -> new ObjectArrayList<>()).add(new DimensionSwitch(li.dimension(), previous.endPosition(), false, li.startPosition()));
        				// In the dimension being entered, a marker at the arrival point that
        				// points back to the exit point; left is true, which the tooltip reads as
        				// "came".
        				dimensionSwitches.computeIfAbsent(li.dimension(), k -> new Object2ObjectLinkedOpenHashMap<>()).computeIfAbsent(id, k -> new ObjectArrayList<>()).add(new DimensionSwitch(previous.dimension(), li.startPosition(), true, previous.endPosition()));
        			}
        			
        			previous = li;
        		}
    		}
        }
    }
    
    /**
     * While the panel is dragged, moves its blocking rect and reloads the GUI so the widgets
     * placed from the drag offsets can follow. The trail checkbox is shown only while button slot
     * 3 of the map's button box is hovered, with a light grey backdrop behind that column.
     */
    @Override
    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
    {   	
        if(this.menu.onDrag(mouseX, mouseY))
        {
        	this.subMenu.setArea(this.map.centerX() + 102 + this.menu.xOffset(), 27 + this.menu.yOffset(), this.map.centerX() + 243 + this.menu.xOffset(), 85 + this.menu.yOffset());
        	map.reloadGui();
        }
        
        boolean visible = this.showTrail.isChecked() && this.overlay != null && this.overlay.playerOverlay.isChecked();
        
        boolean hovered = map.getButtonBox().isCurrentIndex(3);
        
        if(this.showTrail.getOwner() != null)
        	this.showTrail.getOwner().visible = hovered;
        
        if(hovered)
        {
        	map.drawSimpleRect(graphics.pose(), map.centerX() + 52, 28, map.centerX() + 72, 86, 0xFFC6C6C6, 14, false, false);
        }
        
        this.buttonRect.setActive(hovered);
        
        if(visible)
        {
        	map.drawSimpleRect(graphics, map.centerX() + 102 + this.menu.xOffset(), 27 + this.menu.yOffset(), map.centerX() + 243 + this.menu.xOffset(), 85 + this.menu.yOffset(), 0xFFC6C6C6, false);
        	this.subMenu.setActive(visible);
        }
    }
    
    /**
     * Claims every point, so clicks anywhere on the map reach mouseClicked, which returns false
     * when it has nothing to handle.
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY)
    {
        return true;
    }
    
    /**
     * A left click inside the panel starts dragging it. A left click elsewhere on a dimension
     * switch marker switches the full map screen to the marker's target dimension and sets its
     * location to the matching point there. Other buttons and misses return false.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
    	if(button == 0)
    	{
    		if(this.subMenu.isInside((float) mouseX, (float) mouseY))
    		{
    			this.menu.startDragging(mouseX, mouseY);
    			return true;
    		}
    		
			DimensionSwitch entry = findEntry(this.provider.worldX((int) mouseX), this.provider.worldZ((int) mouseY));
			if(entry != null)
			{
				FullMapScreen.SCREEN.setDimension(entry.dimension());
				FullMapScreen.SCREEN.setLocation(BlockPos.of(entry.otherDimPos()));
			}
			else
				return false;

			return true;
    	}
    	
        return false;
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
    {
    	return false;
    }
    
    /**
     * Ends a panel drag started in mouseClicked and returns the result of releaseDrag.
     */
    @Override
    public boolean mouseReleased(double p_94753_, double p_94754_, int p_94755_)
    {
    	return this.menu.releaseDrag();
    }
    
    @Override
    public boolean isFocused()
    {
        return false;
    }
    
    @Override
    public void setFocused(boolean p_265728_)
    {
    }
    
    /**
     * Draws only in the POST_ELEMENTS layer and only for the dimension currently shown. All trail
     * vertices go into one triangle buffer, drawn with the position-colour shader under alpha
     * blending; an empty dropdown selection passes null to drawLocal instead of making one call
     * per selected player. The switch markers follow as 16 by 16 textured quads, one buffer per
     * target dimension, so each batch binds that dimension's icon.
     */
    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks)
    {
    	if(layer != OverlayLayer.POST_ELEMENTS)
    		return;
        
        if(!this.showTrail.isChecked() || this.overlay == null || !this.overlay.getBox().isChecked())
            return;
        
        VertexCache.TypedArrayCache<UUID> ids = this.trails.get(GlobalMap.INSTANCE.dimension());
        
        if(ids == null)
        	return;
        

        Tesselator tes = Tesselator.getInstance();
        final BufferBuilder builder = tes.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        
        if(selectedPlayers.isEmpty())
        	ids.drawLocal(null, v -> v.draw(0, builder));
        else
        {
	        for(UUID player : selectedPlayers.getSelected())
	        {
	        	ids.drawLocal(player, v -> v.draw(0, builder));
	        }
        }
        
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        GlStateManager._enableBlend();
        // Colour uses standard source-alpha blending, while the alpha written is the source alpha
        // itself.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        BasePregenScreen.drawWithShader(builder);
        GlStateManager._disableBlend();
        

        Map<UUID, List<DimensionSwitch>> switches = this.dimensionSwitches.get(GlobalMap.INSTANCE.dimension());
        
        if(switches == null)
        	return;

        Map<ResourceKey<Level>, VertexCache> caches = new Object2ObjectLinkedOpenHashMap<>();
        
        for(Map.Entry<UUID, List<DimensionSwitch>> entry : switches.entrySet())
        {
        	for(DimensionSwitch dimEntry : entry.getValue())
        	{
        		VertexCache cache = caches.computeIfAbsent(dimEntry.dimension, key -> new VertexCache(100, DefaultVertexFormat.POSITION_TEX));
        		long pos = dimEntry.position();
       			// Offsets by 8 so the 16-block icon is centred on the marker; isInRange accepts up
       			// to 8 blocks either way.
       			this.map.renderTexture(null, BlockPos.getX(pos) - 8, BlockPos.getZ(pos) - 8, 16, 16, cache);
        	}
        }
        
        for(Map.Entry<ResourceKey<Level>, VertexCache> entry : caches.entrySet())
        {
        	final BufferBuilder pathBuilder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        	entry.getValue().putIntoBuffer(pathBuilder);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, this.map.dimensionIcon(entry.getKey()));
            BasePregenScreen.drawWithShader(pathBuilder);
        }
    }
    
    /**
     * Lists, under a bold header, each player whose in-window trail passes the hovered block, plus
     * any switch markers there. For each player only the newest matching segment counts, because
     * the scan runs newest first and stops at the first hit.
     */
    @Override
    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<TooltipCollection> listener)
    {
    	super.fetchTooltips(graphics, mouseX, mouseY, partialTicks, listener);
        if(!this.showTrail.isChecked())
            return;
        
        final int x = this.provider.worldX(mouseX);
        final int z = this.provider.worldZ(mouseY);
        long tick = Minecraft.getInstance().level.getGameTime();
        long start = tick - (this.from.get() * TIME_MULTIPLIER[this.multiplier.getValue()]);
        long end = tick -  (this.to.get() * TIME_MULTIPLIER[this.multiplier.getValue()]);
        List<Object2LongMap.Entry<UUID>> playersFound = new ObjectArrayList<>();
        for(Map.Entry<UUID, List<PlayerCache>> entry : PLAYER_LOCATIONS.entrySet())
        {
        	List<PlayerCache> cache = entry.getValue();
        	for(int i = cache.size() - 1; i >= 0; i--)
        	{
        		PlayerCache c = cache.get(i);
        		if(c.endTime() > start && c.startTime() < end)
        		{
	                {
	                    final int index;
	                    if((index = c.indexOf(x, z)) != -1)
	                    {
	                        playersFound.add(new AbstractObject2LongMap.BasicEntry<>(entry.getKey(), c.entry.getTime(index)));
	                        break;
	                    }
	                }
        		}
        	}
        }   
        
        TooltipCollection collection = new TooltipCollection(TextUtil.translateStyled("gui.chunk_pregen.servermap.overlays.playeroverlay.tooltiptrail", ChatFormatting.BOLD));
        if(playersFound.size() > 0)
        {
            final long time = Minecraft.getInstance().level.getGameTime();
            
            for(Object2LongMap.Entry<UUID> entry : playersFound)
            {
                // Age of the hit in ticks; at 50 ms per tick it becomes a duration, so 1200 ticks
                // give 60000 ms, printed as 00:01:00. Entries stamped after the current time are
                // skipped.
                final long ticks = time - entry.getLongValue();
                if(ticks < 0)
                    continue;

                collection.add(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.player.past", this.getName(entry.getKey()), ticks, DurationFormatUtils.formatDuration(ticks * 50L, "HH:mm:ss")));
            }
        }
        
        Map<UUID, List<DimensionSwitch>> switches = this.dimensionSwitches.get(GlobalMap.INSTANCE.dimension());
        if(switches != null)
        {
        	for(Map.Entry<UUID, List<DimensionSwitch>> entry : switches.entrySet())
        	{
        		Component name = this.getName(entry.getKey());
        		for(DimensionSwitch dim : entry.getValue())
        		{
        			if(!dim.isInRange(x, z))
        				continue;

                    collection.add(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.player." + (dim.left() ? "came" : "entered"), name, TextUtil.dimension(dim.dimension())));
        		}
        	}
        }
        
        if(!collection.isEmpty())        
        {
        	listener.accept(collection);
        }

    }
    
	/**
	 * Returns the first switch marker in the viewed dimension whose range holds the position,
	 * following the insertion order of players and their markers, or null if none does.
	 */
	private DimensionSwitch findEntry(int posX, int posZ)
	{
    	Map<UUID, List<DimensionSwitch>> switches = this.dimensionSwitches.get(GlobalMap.INSTANCE.dimension());
    	if(switches != null)
    	{
	    	Iterable<DimensionSwitch> iter = () -> switches.values().stream().flatMap(List::stream).iterator();
	        for(DimensionSwitch entry : iter)
	        {
				if(entry.isInRange(posX, posZ))
				{
					return entry;
				}
			}
    	}
        
        return null;
	}
    
    /**
     * Merges a server reply for one player: segments starting before oldest are dropped, incoming
     * segments replace stored ones with the same start time, and the list is re-sorted by start
     * time before the player is marked changed.
     */
    public static void OnPlayerLocationsReceived(UUID owner, long oldest, List<PlayerTracker.PlayerEntry> data)
    {
    	List<PlayerCache> stored = PLAYER_LOCATIONS.computeIfAbsent(owner, k -> new ObjectArrayList<>());
    	
    	// Drop entries that are older than what the server still keeps
    	for(int i = 0; i < stored.size(); i++)
    	{
    		// Removing shifts later items left, so the index steps back to check the item that
    		// moved into this slot.
    		if(stored.get(i).startTime() < oldest)
    			stored.remove(i--);
    	}
    	
    	for(int i = 0, m = data.size(); i < m; i++)
    	{
    		PlayerTracker.PlayerEntry entry = data.get(i);
    		// Scans from the newest stored segment and stops at the first one that starts earlier
    		// than the incoming entry, so only later or equal start times are compared.
    		for(int j = stored.size() - 1; j >= 0; j--)
    		{
    			PlayerCache storedEntry = stored.get(j);
    			if(entry.startTime() == storedEntry.startTime())
    			{
    				stored.remove(j);
    				break;
    			}
    			else if(entry.startTime() > storedEntry.startTime())
    				break;
    		}
    		// New segments are appended, so the list may be out of order until the sort below.
    		stored.add(new PlayerCache(entry, owner));
    	}
    	
    	stored.sort(Comparator.comparingLong(PlayerCache::startTime));
    	CHANGED_PLAYERS.add(owner);
    }
    
    /**
     * One received movement segment, with its line vertices built once in the player's colour,
     * plus the set of chunks its points fall in for quick hit tests.
     */
    private static class PlayerCache
    {
    	PlayerTracker.PlayerEntry entry;
    	VertexCache cache;
    	LongSet chunkCache = new LongOpenHashSet();
    	
    	public PlayerCache(PlayerTracker.PlayerEntry entry, UUID owner)
    	{
			this.entry = entry;
	    	// Room for six vertices per point plus five spare points, matching the six vertices
	    	// per entry that mergeInto copies.
	    	this.cache = new VertexCache((this.entry.size() + 5) * 6, DefaultVertexFormat.POSITION_COLOR);
	    	// Colour is derived from the player id so it stays the same across updates
	    	RandomSource source = RandomSource.create(owner.hashCode());
    		final int red = source.nextInt(256);
		 	final int green = source.nextInt(256);
		    final int blue = source.nextInt(256);
		    // Opaque ARGB: alpha FF in the top byte, then red, green and blue.
		    draw(0xFF000000 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
		}
    	
    	public ResourceKey<Level> dimension()
    	{
    		return this.entry.dimension();
    	}
    	
    	public long startTime()
    	{
    		return this.entry.startTime();
    	}
    	
    	public long endTime()
    	{
    		return this.entry.lastTime();
    	}
    	
    	public long startPosition()
    	{
    		return this.entry.startPosition();
    	}
    	
    	public long endPosition()
    	{
    		return this.entry.lastPosition();
    	}
    	
    	@Override
    	public String toString()
    	{
    		int sX = BlockPos.getX(this.entry.startPosition());
    		int sY = BlockPos.getY(this.entry.startPosition());
    		int sZ = BlockPos.getZ(this.entry.startPosition());
    		int eX = BlockPos.getX(this.entry.lastPosition());
    		int eY = BlockPos.getY(this.entry.lastPosition());
    		int eZ = BlockPos.getZ(this.entry.lastPosition());
	    	return "PlayerEntry: " + 
	    			"Start[" +
	    			"Pos=(X=" + sX + ", Y=" + sY + ", Z=" + sZ + ")" + 
	    			", Ticks=" + this.entry.startTime() + 
	    			"], " +
	    			"End[" + 
	    			"[Pos=(X=" + eX + ", Y=" + eY + ", Z=" + eZ +")"+ 
	    			", Ticks=" + this.entry.lastTime() +
	    			"]";
    	}
    	
    	/**
    	 * Maps a tick offset from the segment's start to an entry index through the entry's
    	 * findTime; callers treat -1 as not found.
    	 */
    	public int findStart(long timeLeft)
    	{
    		return this.entry.findTime(timeLeft);
    	}
    	
    	/**
    	 * Copies the vertex block for entries start to end, with indices mirrored against the
    	 * entry count. Example: with 10 entries, start 2 and end 7 give min 3 and max 8, so 30
    	 * vertices are copied starting at vertex 18.
    	 */
    	public void mergeInto(int start, int end, VertexCache cache)
    	{
    		int min = entry.size() - end;
    		int max = entry.size() - start;
    		cache.copyFrom(this.cache, min * 6, (max - min) * 6);
    	}
    	
    	public void mergeInto(VertexCache cache)
    	{
    		cache.copyFrom(this.cache);
    	}
    	
    	/**
    	 * Checks the chunk set first, so findPosition runs only when the block's chunk lies on
    	 * this segment; -1 means no hit.
    	 */
    	public int indexOf(int x, int z)
    	{
    		return this.chunkCache.contains(PosMath.blockToChunk(x, z)) ? this.entry.findPosition(x, z) : -1;
    	}
    	
    	/**
    	 * Builds one line for each pair of consecutive points, so n points give n - 1 lines; a
    	 * single point gives no line, but its chunk is still recorded. Coordinates get +0.5 to sit
    	 * on block centres, and only X and Z are used.
    	 */
    	private void draw(int color)
    	{
    		boolean first = true;
    		long lastPosition = 0;
    		float minX;
    		float minZ;
    		float maxX;
    		float maxZ;
    		
    		
    		LongIterator iter = this.entry.iterator();
    		while(iter.hasNext())
    		{
    			long pos = iter.nextLong();
    			if(first)
    			{
    				first = false;
    				lastPosition = pos;
    				continue;
    			}
    			
    			minX = BlockPos.getX(lastPosition) + 0.5F;
    			minZ = BlockPos.getZ(lastPosition) + 0.5F;
    			maxX = BlockPos.getX(pos) + 0.5F;
    			maxZ = BlockPos.getZ(pos) + 0.5F;
    	    	// Each point's chunk is recorded when that point starts a line; the last point
    	    	// starts none, hence the extra add after the loop.
    	    	this.chunkCache.add(PosMath.blockToChunk(lastPosition));
        		lastPosition = pos;
    			FullMapScreen.drawLine(null, minX, minZ, maxX, maxZ, 1, this.cache, color);
    		}

        	if(!first)
    	    	this.chunkCache.add(PosMath.blockToChunk(lastPosition));
    	}
    }
    
    /**
     * A marker at position in the viewed dimension; dimension and otherDimPos give the place on
     * the other side, and left tells which way the player went.
     */
    private static record DimensionSwitch(ResourceKey<Level> dimension, long position, boolean left, long otherDimPos)
    {
    	public boolean isInRange(int x, int z)
    	{
    		// Inclusive distance of 8 blocks on each axis, a 17 by 17 square around the marker.
    		return Math.abs(x - BlockPos.getX(this.position)) <= 8 && Math.abs(z - BlockPos.getZ(this.position)) <= 8;
    	}
    }
}
