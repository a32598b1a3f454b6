/*
 * Draws the minimap HUD: a vertical stack of overlays chosen by id in the client config, centred
 * in one column and placed on screen by a widget aligner. Overlays are kept in a registry filled
 * once by `init`; the minimap entry among them first masks the map shape through the depth buffer.
 * It then runs the ordered map-layer callbacks (terrain, grid, entities, waypoints, players)
 * inside a world-space transform centred on the player. Vertex caches are shared fields: each
 * layer clears its cache at the start of a frame and fills it before drawing.
 */
package velrifen.client.map.hud;

import carbonconfiglib.api.ISuggestionProvider;
import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.gui.base.helpers.GuiUtils;
import carbonconfiglib.gui.screens.WidgetAlignerScreen;
import carbonconfiglib.impl.entries.WidgetAligner;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.VertexCache;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.chunk.MapRegion;
import velrifen.client.map.hud.helper.HudMapOverlay;
import velrifen.client.map.hud.helper.HudOverlay;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.texture.AllocatorTexture;
import velrifen.client.map.texture.IconAtlas;
import velrifen.client.utils.EntityIcons;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.data.MapChunk;
import velrifen.common.map.storage.PlayerCache;
import velrifen.common.utils.misc.MinimapUtils;

/**
 * Singleton-style renderer; the constructor calls `init`, so `INSTANCE` already has every built-in
 * overlay and map layer registered when the class is first used.
 */
public class HudRenderer {

    /**
     * Shared instance used by the GUI hook and by `MapOverlay`; overlays added through it become
     * selectable by id in the config.
     */
    public static final HudRenderer INSTANCE = new HudRenderer();

    /**
     * Overlay id to overlay; concurrent so ids can be registered while the render thread reads it.
     */
    Map<String, HudOverlay> overlayRegistry = new ConcurrentHashMap<>();
    Map<String, String> overlayNames = new ConcurrentHashMap<>();
    /**
     * Map layers run in insertion order by `MapRenderer.render`, so later entries draw on top of
     * earlier ones.
     */
    List<HudMapOverlay> mapOverlays = ObjectLists.synchronize(new ObjectArrayList<>());


    /**
     * Holds the tinted direction arrows from `drawEntities`; cleared at the start of each call.
     */
    VertexCache entityCache = new VertexCache(400, DefaultVertexFormat.POSITION_TEX_COLOR);
    /**
     * Three sub-caches for `drawWaypoints`: index 0 receives the circles, index 1 the icons, index
     * 2 the label backgrounds, matching the formats given here in that order.
     */
    VertexCache.CacheArray waypointCache = new VertexCache.CacheArray(100, DefaultVertexFormat.POSITION_COLOR, DefaultVertexFormat.POSITION_TEX_COLOR, DefaultVertexFormat.POSITION_COLOR);

    public HudRenderer(){
        init();
    }

    /**
     * Layer order here is drawing order: terrain first, then grid, entity icons, waypoints and
     * finally players on top.
     */
    public void init(){
        addMapOverlay(this::drawMap);
        addMapOverlay(this::drawMapGrid);
        addMapOverlay(this::drawEntities);
        addMapOverlay(this::drawWaypoints);
        addMapOverlay(this::drawPlayers);
        //Register the actual Map overlay to the Overlay System
        registerOverlay("map","Mini Map", new MapRenderer());
        //Add all standard overlays
        registerOverlay("gametime","Game Time", HudOverlay.text(HudTexts::getTime, Align.CENTER));
        registerOverlay("systemtime","System Time", HudOverlay.text(HudTexts::getSystemTime, Align.CENTER));
        registerOverlay("fps","FPS", HudOverlay.text(HudTexts::fps, Align.CENTER));
        registerOverlay("dimension","Dimension", HudOverlay.text(HudTexts::dimension, Align.CENTER));
        registerOverlay("biome","Biome", HudOverlay.text(HudTexts::biome, Align.CENTER));
        registerOverlay("position","Position", HudOverlay.text(HudTexts::position, Align.CENTER));
        registerOverlay("chunkxyz","Chunk Position XYZ", HudOverlay.text(HudTexts::chunkXYZ, Align.CENTER));
        registerOverlay("chunkxyzrelative","Chunk Position XYZ + Relative Position", HudOverlay.text(HudTexts::chunkXYZRelative, Align.CENTER));
        registerOverlay("chunkxz","Chunk Position XZ", HudOverlay.text(HudTexts::chunkXZ, Align.CENTER));
        registerOverlay("chunkxzrelative","Chunk Position XZ + Relative Position", HudOverlay.text(HudTexts::chunkXZRelative, Align.CENTER));
        registerOverlay("region","Region Position", HudOverlay.text(HudTexts::region, Align.CENTER));
        registerOverlay("regionrelative","Region Position + Relative Position", HudOverlay.text(HudTexts::regionRelative, Align.CENTER));
        registerOverlay("lightlevel","Light Level", HudOverlay.text(HudTexts::lightLevel, Align.CENTER));
        // Padding overlays only reserve vertical space of the given size, so users can add gaps
        // between entries in the config list.
        registerOverlay("smallpadding","Small Padding",HudOverlay.padding(5));
        registerOverlay("padding","Padding",HudOverlay.padding(10));
        registerOverlay("bigpadding","Big Padding",HudOverlay.padding(20));
    }


    /**
     * Checks only the id key; display names are never consulted.
     */
    public boolean hasOverlay(String name){
        return overlayRegistry.containsKey(name);
    }

    /**
     * Returns a snapshot of the registered ids in no defined order, since the registry is a hash
     * map.
     */
    public String[] getKnownTypes(){
        return overlayRegistry.keySet().toArray(String[]::new);
    }

    /**
     * Registering an id that already exists replaces both the overlay and its display name.
     */
    public void registerOverlay(String id, String name, HudOverlay overlay){
        overlayRegistry.put(id, overlay);
        overlayNames.put(id, name);
    }

    /**
     * Offers each registered id with its display name as a named suggestion, handing on only those
     * the filter accepts.
     */
    public void provideSuggestions(Consumer<ISuggestionProvider.Suggestion> consumer, Predicate<ISuggestionProvider.Suggestion> filter){
        overlayNames.forEach((id,name) -> {
            ISuggestionProvider.Suggestion suggestion = ISuggestionProvider.Suggestion.namedValue(name, id);
            if(filter.test(suggestion))
                consumer.accept(suggestion);
        });
    }
    /**
     * Appends a map layer; it draws above all layers added before it.
     */
    public void addMapOverlay(HudMapOverlay overlay){
        mapOverlays.add(overlay);
    }

    /**
     * Resolves the configured id list in its own order, dropping repeated ids and any id with no
     * registered overlay, so a mistyped entry is skipped instead of failing.
     */
    private List<HudOverlay> getOverlays(){
        return Arrays.stream(MapConfigs.MiniMapClient.OVERLAYS.get())
                .distinct()
                .map(overlayRegistry::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Per-frame HUD hook; does nothing while the minimap is disabled or no map data is loaded, so
     * no overlay is measured or drawn in that state.
     */
    @OnlyIn(Dist.CLIENT)
    public void onUIRenderer(GuiGraphics graphics, DeltaTracker partialTick) {
        if (!MapConfigs.MiniMapClient.ENABLED.get() || !ClientMapManger.INSTANCE.isMapLoaded()) return;
        Window window = Minecraft.getInstance().getWindow();
        // Uses the GUI-scaled window size so the aligner positions the stack in the same units the
        // GUI draws in.
        render(graphics, MapConfigs.MiniMapClient.ALIGNER.get(), window.getGuiScaledWidth(), window.getGuiScaledHeight(), partialTick.getGameTimeDeltaPartialTick(false));
    }

    /**
     * Measures all overlays first, because the aligner needs the total size before anything is
     * drawn. Height is 5 plus each overlay's height plus 5, so there is a 5-pixel gap above,
     * between and below. For example, a 200-high map and a 9-high text line give 5 + 205 + 14 =
     * 224.
     */
    protected void render(GuiGraphics graphics, WidgetAligner aligner, double screenWidth, double screenHeight, float partialTime) {
        List<HudOverlay> overlays = getOverlays();
        //Calculate width and height of the overlays
        int width = 0;
        int height = 5;
        int overlayCount = overlays.size();
        for (int i = 0; i < overlayCount; i++) {
            HudOverlay overlay = overlays.get(i);
            // `init` runs before `width`/`height` so overlays that read their size from config
            // (the map) report current values.
            overlay.init();
            width = Math.max(width, overlay.width());
            height+= overlay.height()+5;
        }

        PoseStack stack = graphics.pose();
        stack.pushPose();
        //Align pose in the screen
        aligner.applyToPose(graphics, screenWidth, screenHeight, width, height);

        int yOffset = 5;
        for (int i = 0; i < overlayCount; i++) {
            HudOverlay overlay = overlays.get(i);

            // Each overlay is placed horizontally inside the shared column using its own
            // alignment, with the column as wide as the widest overlay.
            float xOff = overlay.alignment().alignStart(0, width, overlay.width());

            stack.pushPose();
            stack.translate(xOff, yOffset, 0);
            // The push/pop around each overlay keeps one overlay's transforms from leaking into
            // the next.
            overlay.render(graphics, partialTime);
            stack.popPose();

            // Advances by the same height + 5 used in the measuring pass, so drawing stays inside
            // the size given to the aligner.
            yOffset+=overlay.height()+5;
        }

        // Undoes the aligner transform pushed before the loop.
        stack.popPose();

    }

    /**
     * Terrain layer: `HudMap` fills the map with draw objects grouped by texture, and each group
     * is batched into one quad buffer and drawn with that texture. The linked map keeps groups in
     * the order they were added.
     */
    private void drawMap(HudMapOverlay.OverlayContainer container){
        Tesselator tes = Tesselator.getInstance();

        Map<AllocatorTexture, List<MapRegion.DrawObject>> layers = new Object2ObjectLinkedOpenHashMap<>();
        HudMap.INSTANCE.render(layers);

        // The container's current matrix already holds the player-centred, zoomed and rotated map
        // transform set up by `MapRenderer.render`.
        Matrix4f transform = container.current();
        layers.forEach((atlas,drawObjects) -> {
            //Prepare buffer for allocator texture
            BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            //Draw all regions with the same texture
            int size = drawObjects.size();
            for (int i = 0; i < size; i++) {
                drawObjects.get(i).draw(transform, 0,0, builder);
            }
            //Draw and bind
            atlas.draw();
            // Texture binding from `atlas.draw()` must happen before the draw call, so each batch
            // samples its own texture.
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            BasePregenScreen.drawWithShader(builder);
        });
    }

    /**
     * Chunk and region grids share one colour buffer and a single draw call; each grid is added
     * only when its flag is set.
     */
    private void drawMapGrid(HudMapOverlay.OverlayContainer container){
        // Returning when both grids are off avoids beginning a buffer that would never be filled.
        if (!MapConfigs.MiniMapClient.DRAW_GRID.get() && !MapConfigs.MiniMapClient.DRAW_REGION_GRID.get()) return;
        Tesselator tes = Tesselator.getInstance();
        //Draw grid
        BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        //Chunk grid
        if (MapConfigs.MiniMapClient.DRAW_GRID.get()) {
            // The grid scale is passed as a float; the boolean marks the region grid in the second
            // call.
            int color = MapConfigs.MiniMapClient.GRID_COLOR.getRGBA();//Color of the grid
            HudMap.INSTANCE.getArea().iterateGrid((float)MapConfigs.MiniMapClient.GRID_SCALE.get(), false, (minX, minZ, maxX, maxZ) -> FullMapScreen.drawQuadArea(container.pose(), minX, minZ, maxX, maxZ, builder, color));
        }
        //Region grid
        if (MapConfigs.MiniMapClient.DRAW_REGION_GRID.get()) {
            int color = MapConfigs.MiniMapClient.REGION_GRID_COLOR.getRGBA();//Color of the grid
            HudMap.INSTANCE.getArea().iterateGrid((float)MapConfigs.MiniMapClient.REGION_GRID_SCALE.get(), true, (minX, minZ, maxX, maxZ) -> FullMapScreen.drawQuadArea(container.pose(), minX, minZ, maxX, maxZ, builder, color));
        }
        // Blend is enabled only for this draw so translucent grid colours mix with the terrain,
        // then disabled again for the next layer.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        GlStateManager._enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        BasePregenScreen.drawWithShader(builder);
        GlStateManager._disableBlend();
    }

    /**
     * Waypoint layer drawn in batches. The first pass adds circles, icons and label backgrounds
     * into `waypointCache`. The cache is then drawn as circles, backgrounds and icons, and a
     * second pass draws the names as text on top.
     */
    private void drawWaypoints(HudMapOverlay.OverlayContainer container){
        // Clearing happens before the enabled checks, so vertices from an earlier frame are never
        // drawn again after waypoints are turned off.
        waypointCache.clear();
        if (!MapConfigs.MiniMapClient.DRAW_WAYPOINTS.get()) return;
        WaypointStorage storage = ClientMapManger.INSTANCE.getWaypoints();
        if (storage == null) return;

        float scale = (float)MapConfigs.MiniMapClient.WAYPOINT_SCALE.get();
        // With scale 1 the icon is 20 units wide (half 10), the ring radius is 13 and a label line
        // is font.lineHeight + 6 high. Lines step by that minus 5, and label backgrounds begin 25
        // units above the waypoint.
        float base = scale*20;
        float half = base*0.5f;
        float overlayHalf = scale*13;
        Font font = Minecraft.getInstance().font;
        ResourceKey<Level> dimension = HudMap.INSTANCE.dimension();
        float lineHeight = (font.lineHeight+6)*scale;
        float lineOffset = lineHeight-5*scale;
        float zOffset = 25*scale;
        //Cache waypoints
        GlobalMap.ViewedArea area = HudMap.INSTANCE.getArea();
        // Only waypoints whose dimension-scaled block position lies inside the currently viewed
        // area are kept; the same scaled position is recomputed when drawing.
        List<WaypointStorage.Waypoint> waypoints = storage.getWaypointsForDimension(dimension)
                .filter(e -> area.isBlockInside(e.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(e.origin(), dimension))))
                .toList();
        // Returns before pushing a pose, so the pose stack stays balanced when nothing is visible.
        if (waypoints.isEmpty()) return;
        //Start drawing
        GuiGraphics graphics = container.graphics();
        PoseStack stack = graphics.pose();
        stack.pushPose();

        Tesselator tes = Tesselator.getInstance();

        int waypointCount = waypoints.size();

        for (int i = 0; i < waypointCount; i++) {
            WaypointStorage.Waypoint point = waypoints.get(i);
            // Disabled waypoints are filtered here, not in the stream above, and the name pass
            // skips them the same way.
            if (!point.enabled()) continue;

            long pos = point.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(point.origin(), dimension));
            float x = BlockPos.getX(pos)+0.5f;
            float z = BlockPos.getZ(pos)+0.5f;
            stack.pushPose();

            // When the map is rotated, each marker is rotated back around its own centre by the
            // opposite angle so icons and labels stay upright.
            if (container.hasRotation()) {
                stack.translate(x, z, 0F);
                stack.mulPose(Axis.ZP.rotationDegrees(-container.rotation()));
                stack.translate(-x, -z, 0F);
            }

            // OR-ing in 0xff000000 forces the icon tint fully opaque whatever alpha the stored
            // colour has.
            BasePregenScreen.drawColorTexture(stack, x-half, z-half, base, base, point.color() | 0xff000000, IconAtlas.INSTANCE.getIcon(point.icon()), waypointCache.get(1));
            BasePregenScreen.drawCircle(stack, x, z, overlayHalf, 0x93888888, 0xFF000000, 128, scale*0.6f, waypointCache.get(0));

            // Names wrap at 85 units, the same width the text pass uses, so the backgrounds line
            // up with the wrapped lines.
            List<FormattedCharSequence> list = font.split(TextUtil.literal(point.name()), 85);
            // Moves the start up by one step per extra line, so longer names grow upward and the
            // last line keeps the position of a single-line label.
            z-=lineOffset*(list.size()-1);
            for (FormattedCharSequence entry : list) {
                float width = (font.width(entry)+3)*scale;
                // Background width is the scaled line width plus 3 scaled units, centred on the
                // waypoint x.
                BasePregenScreen.drawQuadArea(stack, x-width*0.5f-0.1f*scale, z-zOffset, x+width*0.5f, z-lineHeight, waypointCache.get(2), 0x93000000);
                z+=lineOffset;
            }
            stack.popPose();
        }

        // Circles are drawn as triangles with blending for their translucent fill, before the
        // backgrounds and icons that sit above them.
        BufferBuilder builder = tes.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        waypointCache.draw(0, builder);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        GlStateManager._enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        BasePregenScreen.drawWithShader(builder);

        builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        waypointCache.draw(2, builder);
        BasePregenScreen.drawWithShader(builder);
        GlStateManager._disableBlend();
        //Draw waypoints
        builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Icons use a separate textured pass with the icon atlas bound, drawn after the
        // translucent shapes so they cover them.
        waypointCache.draw(1, builder);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, IconAtlas.INSTANCE.getTexture());
        BasePregenScreen.drawWithShader(builder);
        //Draw waypoint names
        for (int i = 0; i < waypointCount; i++) {
            // Second pass draws names as real text, since font glyphs cannot go into the colour
            // and icon caches.
            WaypointStorage.Waypoint point = waypoints.get(i);
            if (!point.enabled()) continue;

            long pos = point.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(point.origin(), dimension));
            if (!area.isBlockInside(pos)) continue;

            float x = BlockPos.getX(pos)+0.5f;
            float z = BlockPos.getZ(pos)+0.5f;
            stack.pushPose();

            if (container.hasRotation()) {
                stack.translate(x, z, 0F);
                stack.mulPose(Axis.ZP.rotationDegrees(-container.rotation()));
                stack.translate(-x, -z, 0F);
            }

            // Text is placed 24 scaled units above the waypoint and then scaled, so the 85-unit
            // wrap width is measured before scaling.
            stack.translate(x, z-24*scale, 0f);
            stack.scale(scale, scale, 1f);
            Component text = TextUtil.literal(point.name());
            // Shifts up by one line height + 1 per extra wrapped line, matching the upward growth
            // of the backgrounds.
            stack.translate(0, -(font.lineHeight+1)*(font.split(text, 85).size()-1), 0);
            BasePregenScreen.drawUnalignedSplitText(graphics, font, text, 0, 0, Align.CENTER, 0xFFFFFFFF, 85, font.lineHeight+1);


            stack.popPose();
        }
        stack.popPose();
    }

    /**
     * Player layer: draws each known player's rotation arrow, head texture and name tag, with
     * positions interpolated between the previous and current `HudMap` snapshot.
     */
    private void drawPlayers(HudMapOverlay.OverlayContainer container) {
        if (!MapConfigs.MiniMapClient.DRAW_PLAYERS.get()) return;
        //Draw on current pos
        float scale = (float)MapConfigs.MiniMapClient.PLAYER_SCALE.get();
        float base = 16*scale;
        float half = base*0.5f;
        Font font = Minecraft.getInstance().font;
        //Draw players
        UUID id = MapConfigs.MiniMapClient.DRAW_OTHER_PLAYERS.get() ? null : Minecraft.getInstance().player.getUUID();
        // Rotation arrow sprite shared by all players.
        TextureAtlasSprite rotationTex = EntityIcons.INSTANCE.getRotation();

        // Re-applies the same depth state `setup` leaves active, so heads and names are clipped to
        // the map shape like the other layers.
        GlStateManager._enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.depthFunc(516);
        GuiGraphics graphics = container.graphics();
        PoseStack stack = graphics.pose();
        float partialTime = container.partialTime();
        Map<GameProfile, PlayerCache.PlayerInfo> lastInfos = HudMap.INSTANCE.getLastPlayers();
        // Players without a loaded skin texture are skipped entirely, including their arrow and
        // name.
        for (Map.Entry<GameProfile, PlayerCache.PlayerInfo> entry : HudMap.INSTANCE.getPlayers().entrySet()) {
            if (id!= null && !id.equals(entry.getKey().getId())) continue;
            DynamicTexture texture = ClientMapManger.INSTANCE.getPlayerCache().getTexture(entry.getKey());
            if (texture==null) continue;
            PlayerCache.PlayerInfo info = entry.getValue();
            PlayerCache.PlayerInfo prevInfo = lastInfos.get(entry.getKey());

            // Without a previous snapshot the current position is used directly; x and z are the
            // top-left corner of the head, half a head left and above the player.
            double x = info.x()-half;
            double z = info.z()-half;
            //Partial ticks
            if (prevInfo != null){
                // Linear interpolation by partial tick, for example prev x 10, current 12, partial
                // 0.5 and scale 1 (half 8) give 10 + 1 - 8 = 3.
                x = (prevInfo.x() + (info.x()-prevInfo.x())*partialTime-half);
                z = (prevInfo.z() + (info.z()-prevInfo.z())*partialTime-half);
            }
            stack.pushPose();
            // Pivot is the head centre, since `base*0.5` equals `half`.
            stack.translate(x+half,z+base*0.5,0);
            stack.mulPose(Axis.ZP.rotationDegrees(info.rotation()));

            // The arrow quad is drawn four times the head's scaled size around the head centre.
            float realScale = 4;
            float baseOffset = -4*realScale*scale;
            BasePregenScreen.drawTextureRegion(stack, baseOffset, baseOffset, half*realScale, base*realScale, rotationTex);
            stack.popPose();

            // Shader and texture are set per player because each head has its own dynamic texture.
            RenderSystem.setShader(GameRenderer::getPositionTexShader);

            RenderSystem.setShaderTexture(0,texture.getId());
            //Draw player head on map
            if (container.hasRotation()) {
                // Counter-rotates the head around its centre so it stays upright on a rotated map.
                stack.pushPose();
                stack.translate(x+half,z+base*0.5,0);
                stack.mulPose(Axis.ZP.rotationDegrees(-container.rotation()));
                stack.translate(-(x+half),-(z+base*0.5),0);
                BasePregenScreen.drawTextureRegion(stack, (float) x, (float) z, 0, 0, base, base, 1, 1, 1, 1);
                stack.popPose();
            } else {
                BasePregenScreen.drawTextureRegion(stack, (float) x, (float) z, 0, 0, base, base, 1, 1, 1, 1);
            }

            // The name tag gets the same counter-rotation about the head centre, then is anchored
            // at the top middle of the head.
            stack.pushPose();
            if (container.hasRotation()) {
                stack.translate(x+half, z+base*0.5, 0);
                stack.mulPose(Axis.ZP.rotationDegrees(-container.rotation()));
                stack.translate(-(x+half), -(z+base*0.5), 0);
            }
            stack.translate(x+half, z, 0);
            stack.scale(scale,scale,1);
            int width = font.width(entry.getKey().getName());
            // Backdrop spans half the text width on each side, one extra unit on the left, from 11
            // to about one line above the anchor.
            BasePregenScreen.drawColorRegion(stack, -(width>>1)-1, -11, width>>1, -10+font.lineHeight, 0x93000000);
            // Passing the largest int as wrap width keeps the name on a single line, drawn 10
            // units above the head.
            BasePregenScreen.drawUnalignedSplitText(graphics, font, TextUtil.literal(entry.getKey().getName()), 0, -10, Align.CENTER, 0xFFFFFFFF, Integer.MAX_VALUE, 0);
            stack.popPose();
        }
    }

    /**
     * Entity layer: collects nearby non-player entities grouped by type, draws their type icons in
     * one textured batch and their coloured direction arrows from `entityCache` in a second batch.
     */
    private void drawEntities(HudMapOverlay.OverlayContainer container){
        // Cleared before the enabled check, so stale arrows are never drawn after the option is
        // turned off.
        entityCache.clear();
        if (!MapConfigs.MiniMapClient.DRAW_ENTITIES.get()) return;

        // Vertical cut-off in blocks: entities more than 16 blocks above or below the player are
        // not shown.
        int range = 16;

        GuiGraphics graphics = container.graphics();
        PoseStack stack = graphics.pose();
        //Detect entities
        LocalPlayer player = Minecraft.getInstance().player;
        ClientLevel level = Minecraft.getInstance().level;
        double playerY = player.getY();
        Map<EntityType<?>, List<Entity>> mappedEntities = new Object2ObjectLinkedOpenHashMap<>();


        // Entities the local player cannot see are skipped, in addition to those rejected by the
        // non-player filter.
        for (Entity entity : level.entitiesForRendering()) {
            if (!MapChunk.NON_PLAYER.test(entity)) continue;
            if (!entity.isInvisibleTo(player)) {
                double yOff = playerY - entity.getY();
                // For example, player at y 64: an entity at y 85 gives -21 and is skipped, one at
                // y 50 gives 14 and is kept.
                if (yOff < -range || yOff > range) continue;
                // Grouping by type lets the hidden check and sprite lookup run once per type; the
                // linked map keeps first-seen order.
                mappedEntities.computeIfAbsent(entity.getType(), key -> new ObjectArrayList<>()).add(entity);
            }
        }

        // Icons are 8 units times the entity size setting; `half` centres them on the entity.
        float scale = (float)MapConfigs.MiniMapClient.ENTITY_SIZE.get();
        float base = 8*scale;
        float half = base*0.5f;
        boolean draw = MapConfigs.MiniMapClient.DRAW_ROTATION.get();
        TextureAtlasSprite rotationTex = EntityIcons.INSTANCE.getRotation();
        UUID playerId = Minecraft.getInstance().player.getUUID();

        Tesselator tes = Tesselator.getInstance();
        // All icons go into this one POSITION_TEX buffer and are drawn once after the loop.
        BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        // Hidden types are dropped here, after collection, so they never reach either buffer.
        mappedEntities.forEach((type,entities) -> {
            if (EntityIcons.INSTANCE.isHidden(type)) return;
            //Fill entity cache
            TextureAtlasSprite sprite = EntityIcons.INSTANCE.getSprite(type);

            int count = entities.size();

            for (int i = 0; i < count; i++) {
                Entity entity = entities.get(i);
                //Draw entity on map
                Vec3 pos = entity.position();

                // An entity counts as a pet only when its owner id equals the local player's and
                // pet drawing is enabled.
                boolean isPet = Objects.equals(playerId, EntityData.getOwner(entity)) && MapConfigs.MiniMapClient.DRAW_PETS.get();

                //Draw direction arrow
                if (draw||isPet) {

                    // Pets get an arrow even with rotation drawing off; the colour depends on pet,
                    // hostile, villager-like, baby and type.
                    int color = EntityData.getColor(isPet, EntityData.isHostile(entity), entity instanceof Npc, entity instanceof LivingEntity living && living.isBaby(), type);
                    stack.pushPose();
                    stack.translate(pos.x(), pos.z(), 0);
                    stack.mulPose(Axis.ZP.rotationDegrees(entity.getYRot()));
                    stack.translate(-pos.x(), -pos.z(), 0);
                    // The arrow rotates with the entity's yaw around its position and is not
                    // counter-rotated; its quad is 2*base wide, starting base to the left of and
                    // above the entity.
                    BasePregenScreen.drawColorTexture(stack, (float) pos.x() - base, (float) pos.z() - base, 16*scale, 32*scale, color, rotationTex, entityCache);
                    stack.popPose();
                }
                //Draw Icon
                if (MapConfigs.MiniMapClient.DRAW_ICONS.get()){
                    // With a rotated map, icons are turned back around the entity position so they
                    // stay upright.
                    if (container.hasRotation()) {
                        stack.pushPose();
                        stack.translate(pos.x(), pos.z(), 0);
                        stack.mulPose(Axis.ZP.rotationDegrees(-container.rotation()));
                        stack.translate(-pos.x(), -pos.z(), 0);
                        BasePregenScreen.drawTextureRegion(stack, (float) pos.x() - half, (float) pos.z() - half, base, base, sprite, builder);
                        stack.popPose();
                    } else {
                        //Draw icon
                        BasePregenScreen.drawTextureRegion(stack, (float) pos.x() - half, (float) pos.z() - half, base, base, sprite, builder);
                    }
                }
            }
        });

        // Icons are drawn first, so the arrows drawn afterwards lie on top of them.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);

        RenderSystem.setShaderTexture(0, EntityIcons.INSTANCE.getTexture());
        BasePregenScreen.drawWithShader(builder);

        // No texture is bound again here, so the arrows sample the entity icon texture set above.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        BufferBuilder other = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        entityCache.putIntoBuffer(other);

        BasePregenScreen.drawWithShader(other);
    }

    /**
     * Builds the clipping mask for the map. It starts from a cleared depth buffer, then draws the
     * shape with colour writes off at z 1000 so it writes only depth. Later draws then use a
     * non-writing greater-than test (516), which the cleared depth outside the shape rejects.
     */
    private static void setup(PoseStack stack, int width, int height, MapConfigs.MapShape shape) {
        cleanup();
        //Draw mask
        RenderSystem.colorMask(false, false, false, false);
        //Overlay to stencil
        stack.pushPose();
        // Lifting the mask to z 1000 puts its depth in front of the map, which is drawn at z 0, so
        // inside the shape map fragments pass the greater-than test.
        stack.translate(0, 0F,1000F);
        if (shape== MapConfigs.MapShape.CIRCLE)
            BasePregenScreen.drawCircle(stack, 0, width, height, 0xffFFFFFF, 0xFF000000, 128, 1F);
        else if (shape== MapConfigs.MapShape.SQUARE)
            BasePregenScreen.drawColorRegion(stack, -width, 0, width, height*2, 0xffFFFFFF);
        stack.popPose();
        //Enable rendering with stencil
        RenderSystem.colorMask(true, true, true, true);
        //Enable depth to make the stencil work in the correct order.
        RenderSystem.depthMask(false);
        // From here until `cleanup`, drawing is confined to the mask shape and does not change the
        // mask.
        RenderSystem.depthFunc(516);

        //Draw outlines
        if (shape== MapConfigs.MapShape.CIRCLE)
            BasePregenScreen.drawCircle(stack, 0, width, height, MinimapUtils.darker(MapConfigs.MiniMapClient.MAP_BORDER_COLOR.getRGB() | 0xee000000, 0.75f), 0x0, 128, 1F);
        else if (shape== MapConfigs.MapShape.SQUARE)
            BasePregenScreen.drawColorRegion(stack, -width, 0, width, height*2, MinimapUtils.darker(MapConfigs.MiniMapClient.MAP_BORDER_COLOR.getRGB() | 0xee000000, 0.75f));
    }

    /**
     * Turns the clipping off by re-enabling depth writes, clearing the depth buffer (256 is the
     * depth bit) and restoring the less-or-equal test (515). `setup` calls it first so each frame
     * starts from an empty mask.
     */
    private static void cleanup() {
        RenderSystem.depthMask(true);
        // The second argument is the client's macOS flag, forwarded to the clear call.
        RenderSystem.clear(256, Minecraft.ON_OSX);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
    }



    /**
     * Adapts the HUD stack to the aligner screen's overlay-renderer interface, computing the stack
     * size on demand.
     */
    public static class MapOverlay implements WidgetAlignerScreen.OverlayRenderer{

        /**
         * Cached {width, height} of the stack; null means it must be measured again.
         */
        double[] bounds = null;

        /**
         * Drops the cached size every frame so the next size query reflects config changes.
         */
        public void render(GuiGraphics graphics, int width, int height, float partialTick, WidgetAligner aligner) {
            bounds = null;
            HudRenderer.INSTANCE.render(graphics, aligner, width, height, partialTick);
        }

        /**
         * Both size getters measure lazily through `update` when the cache is empty.
         */
        @Override
        public double unscaledHeight() {
            if (bounds == null)
                update();
            return bounds[1];
        }

        @Override
        public double unscaledWidth() {
            if (bounds == null)
                update();
            return bounds[0];
        }

        /**
         * Repeats the measuring rule of `HudRenderer.render`, 5 plus each height + 5 and the
         * widest width, so the reported size matches what is drawn.
         */
        private void update(){
            List<HudOverlay> overlays = HudRenderer.INSTANCE.getOverlays();
            //Calculate width and height of the overlays
            int width = 0;
            int height = 5;
            int overlayCount = overlays.size();
            for (int i = 0; i < overlayCount; i++) {
                HudOverlay overlay = overlays.get(i);
                overlay.init();
                width = Math.max(width, overlay.width());
                height+= overlay.height()+5;
            }
            bounds = new double[]{width,height};
        }
    }

    /**
     * The minimap itself as one entry in the overlay stack; its size comes from config and it
     * draws through the registered map layers.
     */
    private class MapRenderer implements HudOverlay{

        /**
         * Defaults apply only until `init` first reads the configured size.
         */
        int width = 200;
        int height = 200;

        @Override
        public void init() {
            // Read on every `init`, so changed config sizes take effect on the next frame.
            this.width = MapConfigs.MiniMapClient.MAP_WIDTH.get();
            this.height = MapConfigs.MiniMapClient.MAP_HEIGHT.get();
        }

        @Override
        public int width() {
            return width;
        }

        @Override
        public int height() {
            return height;
        }

        @Override
        public Align alignment() {
            return Align.CENTER;
        }

        @Override
        public void render(GuiGraphics graphics, float partialTime) {
            // Half sizes; after the translate below, x runs from -width to width and y from 0 to
            // 2*height.
            int width = this.width>>1;
            int height = this.height>>1;
            MapConfigs.MapShape shape = MapConfigs.MiniMapClient.MAP_SHAPE.get();
            Font font = Minecraft.getInstance().font;

            PoseStack stack = graphics.pose();
            stack.pushPose();
            // Moves the origin to the top middle of the overlay, so shapes are drawn symmetrically
            // around x = 0.
            stack.translate(width,0,0);
            setup(stack, width, height, shape);
            //Draw stencil
            LocalPlayer player = Minecraft.getInstance().player;
            // Without a player the map is centred on the origin, and no layers are drawn further
            // down.
            Vec3 pos = player==null ? Vec3.ZERO : player.position();
            stack.pushPose();
            float scale = (float)MapConfigs.MiniMapClient.MAP_ZOOM.get();
            float invScale = 1F/scale;
            double xOff = -pos.x();
            // With zoom 2 and half width 100, the player's z becomes 50 map units, which the scale
            // turns into 100 pixels below the top edge.
            double yOff = -pos.z()+width*invScale;
            // Rotation follows the view only for round maps with rotation enabled; 180 minus yaw,
            // so the player's facing points up.
            float rotation = shape==MapConfigs.MapShape.CIRCLE && MapConfigs.MiniMapClient.ROTATE_MAP.get() && player != null ? 180-player.getYRot() : 0;
            // Order matters: rotation about the map centre is applied outside the zoom and player
            // offset, so it turns the finished map.
            setupRotation(stack, rotation);
            stack.scale(scale,scale,1f);
            stack.translate(xOff,yOff,0D);
            //Draw map
            boolean hasPlayer = player!=null;
            // The container carries this frame's partial tick and rotation so each layer can
            // interpolate and counter-rotate.
            HudMapOverlay.OverlayContainer container = new HudMapOverlay.OverlayContainer(graphics, partialTime, rotation);
            if (hasPlayer)
                mapOverlays.forEach(e->e.render(container));
            stack.popPose();

            if (shape== MapConfigs.MapShape.CIRCLE)
                BasePregenScreen.drawCircle(stack, 0, height, width, 0x0, MapConfigs.MiniMapClient.MAP_BORDER_COLOR.getRGB() | 0xff000000, 128, 2F);
            else if (shape== MapConfigs.MapShape.SQUARE)
                BasePregenScreen.drawFrame(stack, -width, 0, width-2, height*2-2, MapConfigs.MiniMapClient.MAP_BORDER_COLOR.getRGB() | 0xff000000, 2F);
            //Disable stencil
            cleanup();
            //Rotation middle fixing
            setupRotation(stack, rotation);

            // Compass markers draw after `cleanup`, outside the clip, using a darker shade of the
            // direction colour as fill and the full colour as border.
            int circleColor = MapConfigs.MiniMapClient.MAP_DIRECTION_COLOR.getRGB();
            int circleBackground = MinimapUtils.darker(circleColor, 0.7F) | 0xff000000;
            int circleBorder = circleColor | 0xff000000;
            // Four markers 7.5 units in from the top, left, right and bottom edges, rotated with
            // the map by the `setupRotation` just before.
            BasePregenScreen.drawCircle(stack, 0, 7.5F, 4, circleBackground,  circleBorder, 128, 1);
            BasePregenScreen.drawCircle(stack, -width+7.5F, height, 4, circleBackground,  circleBorder, 128, 1);
            BasePregenScreen.drawCircle(stack, width-7.5F, height, 4, circleBackground,  circleBorder, 128, 1);
            BasePregenScreen.drawCircle(stack, 0, this.height-7.5F, 4, circleBackground,  circleBorder, 128, 1);

            // Half-scale for the letters, so coordinates below use doubled values: the full
            // width/height fields instead of the halves.
            stack.pushPose();
            stack.scale(0.5F,0.5F,1);
            
            stack.pushPose();
            // Pivot (0, 15) at half scale is (0, 7.5) on screen, the centre of the top marker, so
            // the letter turns upright around it.
            stack.translate(0, 15, 0);
            stack.mulPose(Axis.ZP.rotationDegrees(-rotation));
            stack.translate(0, -15, 0);
            GuiUtils.drawText(graphics, font, TextUtil.translate("gui.chunk_pregen.servermap.hud.direction.north"), -2.5F, 11, Align.START, 0xFFFFFFFF);
            stack.popPose();

            stack.pushPose();
            // Pivot (-this.width + 15, this.height) halves to (-width + 7.5, height), the left
            // marker's centre.
            stack.translate(-this.width+15, this.height, 0);
            stack.mulPose(Axis.ZP.rotationDegrees(-rotation));
            stack.translate(-(-this.width+15), -this.height, 0);
            GuiUtils.drawText(graphics, font, TextUtil.translate("gui.chunk_pregen.servermap.hud.direction.west"), 2.5F-this.width+10, -4+this.height, Align.START, 0xFFFFFFFF);
            stack.popPose();

            stack.pushPose();
            stack.translate(this.width-15, this.height, 0);
            stack.mulPose(Axis.ZP.rotationDegrees(-rotation));
            stack.translate(-(this.width-15), -this.height, 0);
            GuiUtils.drawText(graphics, font, TextUtil.translate("gui.chunk_pregen.servermap.hud.direction.east"), -18F + this.width, -4+this.height, Align.START, 0xFFFFFFFF);
            stack.popPose();

            stack.pushPose();
            // `this.height << 1` minus 15 halves to this.height - 7.5, the bottom marker's centre.
            stack.translate(0, (this.height<<1)-15, 0);
            stack.mulPose(Axis.ZP.rotationDegrees(-rotation));
            stack.translate(0, -((this.height<<1)-15), 0);
            GuiUtils.drawText(graphics, font, TextUtil.translate("gui.chunk_pregen.servermap.hud.direction.south"), -2.5F, -18F+(this.height<<1), Align.START, 0xFFFFFFFF);
            stack.popPose();

            stack.popPose();
            stack.popPose();
        }

        /**
         * Rotates around (0, this.height >> 1), the vertical middle of the map in the top-centre
         * frame, so both the map and the compass turn about the map centre.
         */
        private void setupRotation(PoseStack stack, float rotation){
            // Uses the full-height field, so the pivot is half the configured height whichever
            // local variables shadow it.
            stack.translate(0, height>>1, 0);
            stack.mulPose(Axis.ZP.rotationDegrees(rotation));
            stack.translate(0, -height>>1, 0);
        }
    }
}
