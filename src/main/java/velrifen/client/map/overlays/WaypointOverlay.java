/*
 * Draws each waypoint of the viewed dimension on the map as a circle with an icon and a name
 * label. It also opens a right-click menu for a waypoint and lets the user drag a waypoint to a
 * new position. tick refills the local list from storage when the storage version or the viewed
 * dimension changes, and redraw then rebuilds the three cached geometry slots. renderMapContents
 * replays those caches each frame and adds live shapes for the waypoint being moved. A move starts
 * from the menu, follows the cursor in renderGuiBackground, is committed by a left click and is
 * cancelled by a right click.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.WaypointCreateScreen;
import velrifen.client.map.menu.MenuEvent;
import velrifen.client.map.menu.MenuScreen;
import velrifen.client.map.menu.SubMenuItem;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.texture.IconAtlas;
import velrifen.client.map.utils.MapIcons;
import velrifen.common.map.storage.MapPermission;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;

public class WaypointOverlay extends MapOverlay implements GuiEventListener {
    /**
     * createMenu uses this key with provider.getOverlay so the menu's move entry can reach this
     * overlay instance.
     */
    public static final String OVERLAY_ID = "WaypointOverlay";

    // cache slots: 0 = icon circles, 1 = icon textures, 2 = name backgrounds
    VertexCache.CacheArray overlayCache =new VertexCache.CacheArray(10000, DefaultVertexFormat.POSITION_COLOR, DefaultVertexFormat.POSITION_TEX_COLOR, DefaultVertexFormat.POSITION_COLOR);
    WaypointStorage.Waypoint moving;
    /**
     * Holds the enabled waypoints of the current dimension, refilled by tick; both hit-testing and
     * redraw read it.
     */
    List<WaypointStorage.Waypoint> waypoints = new ObjectArrayList<>();
    /**
     * The dimension the list was built for; tick compares it with GlobalMap's dimension to detect
     * a switch.
     */
    ResourceKey<Level> dimension;
    int version = 0;
    boolean dataChanged = false;
    PregenIconCheckBox.IconCheckboxState showWaypoints = new PregenIconCheckBox.IconCheckboxState(true, MapIcons.WAYPOINTS);
    PregenIconCheckBox.IconCheckboxState showWaypointNames = new PregenIconCheckBox.IconCheckboxState(true, MapIcons.STATS);
    /**
     * Size changes every cached shape, so this listener rebuilds the caches at once instead of
     * waiting for the next data change.
     */
    PregenIconCheckBox.IconCheckboxState largeWaypoints = new PregenIconCheckBox.IconCheckboxState(true, MapIcons.ZOOM).withStateListener(p -> this.redraw());
    /**
     * Blocking area over the hidden name and size checkboxes; it is switched on only while that
     * panel is shown.
     */
    BasePregenScreen.ToggleRect rect = new BasePregenScreen.ToggleRect(0,0,0,0);
    /**
     * The waypoint being dragged, or null if no move is in progress; while it is set, redraw
     * leaves that waypoint out of the caches.
     */
    MovingWaypoint toMove;

    @Override
    public String getName() {
        return OVERLAY_ID;
    }

    @Override
    public void init() {
        map.iconCheckbox(69, 11,14, 14, Align.CENTER, Align.START, showWaypoints).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.waypointoverlay.button"));
        // This checkbox and the next one start hidden; renderGuiBackground shows them only while
        // the waypoint button group is hovered.
        map.iconCheckbox(69, 25, 14, 14, Align.CENTER, Align.START, showWaypointNames).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.waypointoverlay.names")).visible = false;
        map.iconCheckbox(69, 39, 14, 14, Align.CENTER, Align.START, largeWaypoints).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.waypointoverlay.large")).visible = false;
        this.map.addBlockingRect(this.rect);
        // This area matches the panel that renderGuiBackground draws from centerX+66 to
        // centerX+86, y 28 to 58.
        this.rect.setArea(map.centerX() + 66, 28, map.centerX() + 86, 58);
        this.rect.setActive(false);
    }

    @Override
    public void close() {
        // Drops any pending move so it cannot be committed after the overlay closes.
        if(toMove != null){
            this.toMove = null;
        }
        super.close();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click during a move commits it: export converts the cursor position back into the
        // origin dimension, and storage swaps the old waypoint for the moved copy. The click is
        // consumed so the map does not also handle it.
        if(button == 0 && toMove != null){
            ClientMapManger.INSTANCE.getWaypoints().replace(this.toMove.point(), this.toMove.export());
            this.toMove = null;
            return true;
        }
        if(button == 1){
            // A right click during a move cancels it, and redraw puts the waypoint back into the
            // caches at its stored position.
            if(toMove != null){
                this.toMove = null;
                redraw();
                return true;
            }
            // The hit radius is 14 times the clamped inverse map scale. A map scale of 2 gives 7
            // blocks, and 0.1 gives 10, clamped to 5, so 70 blocks. Unlike the hover check in
            // renderMapContents, this radius does not halve when large icons are off.
            WaypointStorage.Waypoint point = getPoint(provider.worldX((int) mouseX), provider.worldZ((int) mouseY), (int) (14*Mth.clamp(1/provider.mapScale(),1/16f,5)));
            if(point != null) {
                Minecraft mc = Minecraft.getInstance();
                // Opens the menu as a GUI layer, offset 5 pixels right of and above the cursor.
                ClientHooks.pushGuiLayer(mc, new MenuScreen(createMenu(provider, mc.player, point), (int) mouseX + 5, (int) mouseY - 5));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    public void setFocused(boolean b) {

    }

    /**
     * The teleport entries appear only with the teleport permission. A waypoint from the viewed
     * dimension gets one entry. A waypoint from another dimension gets two: one to its stored
     * position in its origin dimension, and one to that position scaled into the viewed dimension.
     * Edit, move, disable and remove are always added. The finished item is then posted on the
     * NeoForge bus so listeners can add entries.
     */
    public static SubMenuItem createMenu(IMapProvider provider, Player player, WaypointStorage.Waypoint waypoint){
        SubMenuItem item = new SubMenuItem(TextUtil.empty());
        if(ClientMapManger.INSTANCE.hasPermission(MapPermission.MapAction.ALLOW_TELEPORT)) {
            if(waypoint.origin().equals(GlobalMap.INSTANCE.dimension())) {
                item.addNode("gui.chunk_pregen.servermap.menu.waypoint.teleport", () -> NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.TeleportPlayer(waypoint.origin(), waypoint.position())));
            }else {
                item.addNode("gui.chunk_pregen.servermap.menu.waypoint.teleport_origin", () -> NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.TeleportPlayer(waypoint.origin(), waypoint.position())));
                // Uses the same position scaling as redraw, so the player lands where the icon is
                // drawn on this map.
                item.addNode("gui.chunk_pregen.servermap.menu.waypoint.teleport_same", () -> NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.TeleportPlayer(GlobalMap.INSTANCE.dimension(), waypoint.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(waypoint.origin(), GlobalMap.INSTANCE.dimension())))));
            }
        }
        item.addNode("gui.chunk_pregen.servermap.menu.waypoint.edit", () -> {
            // Closes every open menu before pushing the edit screen, so the screen is not stacked
            // over the menus.
            MenuScreen.popAllMenus();
            ClientHooks.pushGuiLayer(Minecraft.getInstance(), new WaypointCreateScreen(waypoint, false));
        }, false);
        item.addNode("gui.chunk_pregen.servermap.menu.waypoint.move", () -> {
            // Move coordinates are kept in viewed-dimension blocks, so the start point is the
            // scaled position; export divides that scale back out.
            long pos = waypoint.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(waypoint.origin(), GlobalMap.INSTANCE.dimension()));
            ((WaypointOverlay)provider.getOverlay(OVERLAY_ID)).startMove(BlockPos.getX(pos), BlockPos.getZ(pos), waypoint);
        });
        // Stores a disabled copy; the next tick drops it from the list, because only enabled
        // waypoints are kept.
        item.addNode("gui.chunk_pregen.servermap.menu.waypoint.disable", () -> ClientMapManger.INSTANCE.getWaypoints().replace(waypoint, waypoint.setEnabled(false)));
        item.addNode("gui.chunk_pregen.servermap.menu.waypoint.remove", () -> ClientMapManger.INSTANCE.getWaypoints().remove(waypoint));
        NeoForge.EVENT_BUS.post(new MenuEvent.WaypointMenuEvent(item, provider, player, waypoint));
        return item;
    }

    /**
     * redraw is needed so the caches stop showing the waypoint at its old spot while it follows
     * the cursor.
     */
    private void startMove(int blockX, int blockZ, WaypointStorage.Waypoint waypoint) {
        this.toMove = new MovingWaypoint(waypoint, blockX, blockZ);
        redraw();
    }

    /**
     * Returns the first enabled waypoint, in list order, whose position scaled into this dimension
     * is within d blocks of the point, or null if none is. When waypoints overlap, the earlier one
     * wins.
     */
    private WaypointStorage.Waypoint getPoint(int mouseX, int mouseZ, int d) {
        for(int i =0,m =this.waypoints.size();i<m;i++){
            WaypointStorage.Waypoint point = this.waypoints.get(i);
            if(point.enabled() && point.isPositionMatching(mouseX, mouseZ, d, GlobalMap.INSTANCE.calculatePositionScale(point.origin(), this.dimension))){
                return point;
            }
        }
        return null;
    }

    @Override
    public void tick() {
        WaypointStorage storage = ClientMapManger.INSTANCE.getWaypoints();
        if(storage != null) {
            // Objects.equals also covers the first tick, when dimension is still null, so a change
            // of dimension forces a rebuild even if the version is unchanged.
            if (storage.getVersion() != this.version || !Objects.equals(this.dimension, GlobalMap.INSTANCE.dimension())) {
                dimension = GlobalMap.INSTANCE.dimension();
                this.version = storage.getVersion();
                this.waypoints.clear();
                // Disabled waypoints are filtered out here, so hidden waypoints are neither drawn
                // nor hit-tested.
                this.waypoints.addAll(storage.getWaypointsForDimension(dimension).filter(WaypointStorage.Waypoint::enabled).toList());
                this.redraw();
                return;
            }
        }
    }

    private void redraw(){
        // All sizes scale with the clamped inverse map scale and are halved when large icons are
        // off. At scale 1, icons are 20 blocks wide with a circle radius of 13; small icons are 10
        // wide with a radius of 6.5.
        float scale = Mth.clamp(1/provider.mapScale(),1/16f,5);
        if(!largeWaypoints.isChecked()){
            scale *= 0.5f;
        }
        float base = scale * 20;
        float half = base * 0.5f;
        float overlayHalf = scale * 13f;
        float lineHeight = (this.map.font().lineHeight + 6) * scale;
        float lineOffset = lineHeight - 5 * scale;
        float zOffset = 25 * scale;
        // Clears all three slots first, because every shape depends on the current scale and
        // waypoint list.
        overlayCache.clear();
        for(int i =0,m =this.waypoints.size();i<m;i++){
            WaypointStorage.Waypoint point = this.waypoints.get(i);
            // The waypoint being moved is skipped here and drawn live at the cursor by
            // renderMapContents.
            if(point.enabled() && (this.toMove == null || !this.toMove.isPoint(point))) {
                long pos = point.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(point.origin(), dimension));
                // Adding 0.5 centres the shape on the block rather than on its corner.
                float x = BlockPos.getX(pos) + 0.5f;
                float z = BlockPos.getZ(pos) + 0.5f;
                // OR-ing in 0xFF000000 makes the icon colour fully opaque, whatever alpha the
                // stored colour has.
                map.renderColorTexture(null, x - half, z - half, base, base, IconAtlas.INSTANCE.getIcon(point.icon()), point.color() | 0xFF000000, overlayCache.get(1));
                BasePregenScreen.drawCircle(null, x, z, overlayHalf, -1819768696, 0xFF000000, 128, scale * 0.6f, overlayCache.get(0));
                // Names wrap at 85 text units. Moving the start up by lineOffset per extra line
                // keeps the last line at the same height, so longer names grow upward.
                List<FormattedCharSequence> list = map.font().split(TextUtil.literal(point.name()), 85);
                z -= lineOffset * (list.size() - 1);
                for (FormattedCharSequence entry : list) {
                    float width = (map.font().width(entry) + 3) * scale;
                    // Each line's background spans from z minus zOffset to z minus lineHeight, so
                    // it sits above the icon.
                    BasePregenScreen.drawQuadArea(null, x - width * 0.5f - 0.1f * scale, z - zOffset, x + width * 0.5f , z - lineHeight , overlayCache.get(2), 0x93000000);
                    z += lineOffset;
                }
            }
        }
    }

     @Override
     public void gridChanged(GlobalMap.ViewedArea area) {
         // The view or zoom changed; the cached shapes are sized by map scale, so they are
         // rebuilt.
         redraw();
     }

    @Override
    public void renderGuiBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
        FullMapScreen.IndexedBox box = map.getButtonBox();
        if(showWaypoints.isHovered(mouseX, mouseY) || showWaypointNames.isHovered(mouseX, mouseY)){
            // Hovering either of the first two checkboxes selects index 4. hovered reads the box's
            // current index, so the panel stays open while the index remains 4.
            box.setCurrentIndex(4);
        }
        boolean hovered = box.isCurrentIndex(4);
        // The owner widget may be null, so visibility is set only when it exists.
        if(showWaypointNames.getOwner() != null){
            showWaypointNames.getOwner().visible = hovered;
        }
        if(largeWaypoints.getOwner() != null){
            largeWaypoints.getOwner().visible = hovered;
        }
        this.rect.setActive(hovered);
        if(hovered){
            map.drawSimpleRect(gfx.pose(), map.centerX() + 66, 28, map.centerX() + 86, 58, 0xFFC6C6C6, 14,false, false);
        }
        if(this.toMove != null){
            // The moved waypoint tracks the cursor in world block coordinates every frame;
            // renderMapContents reads these.
            this.toMove.moveTo(this.provider.worldX(mouseX), this.provider.worldZ(mouseY));
        }
    }

    @Override
    public void renderMapContents(GuiGraphics gfx, Matrix4fStack matrix4fStack, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        // Draws in passes: circles, then name backgrounds, then icon textures, then name text.
        // Each pass replays its cache slot and adds live geometry for the moved waypoint.
        if (layer == OverlayLayer.POST_ELEMENTS && showWaypoints.isChecked()) {
            Tesselator tes = Tesselator.getInstance();
            BufferBuilder builder = tes.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            this.overlayCache.draw(0, builder);
            if(this.toMove != null){
                // Same scale rule as redraw, so the live circle matches the cached ones.
                float scale = Mth.clamp(1/provider.mapScale(),1/16f,5);
                if(!largeWaypoints.isChecked()){
                    scale *= 0.5f;
                }
                float overlayHalf = scale * 13f;
                float x = this.toMove.x() + 0.5f;
                float z = this.toMove.z() + 0.5f;
                BasePregenScreen.drawCircle(null, x, z, overlayHalf, -1819768696, 0xFF000000, 128, scale * 0.6f, builder);
            }
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            GlStateManager._enableBlend();
            // Colour uses standard alpha blending, while the destination alpha is replaced by the
            // source alpha.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            BasePregenScreen.drawWithShader(builder);
            float scale = Mth.clamp(1/provider.mapScale(),1/16f,5);
            if(!largeWaypoints.isChecked()){
                scale *= 0.5f;
            }
            if(showWaypointNames.isChecked()){
                PoseStack matrix = gfx.pose();
                builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                this.overlayCache.draw(2, builder);
                // The hover radius uses the halved scale, so with small icons the hover area
                // shrinks along with them.
                WaypointStorage.Waypoint point1 = getPoint(provider.worldX(mouseX), provider.worldZ(mouseY), (int) (14 * scale));
                // Draws a second, coloured background over the cached one for the hovered name;
                // the moved waypoint is skipped because its background is drawn just below.
                if (point1 != null && (this.toMove == null || !this.toMove.isPoint(point1))) {
                    // The line step here is the font line height plus 1, the same spacing later
                    // passed to drawUnalignedSplitText.
                    float lineHeight = (map.font().lineHeight + 1) * scale;
                    float zOffset = 25 * scale;
                    long pos = point1.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(point1.origin(), dimension));
                    float x = BlockPos.getX(pos) + 0.5f;
                    float z = BlockPos.getZ(pos) + 0.5f;
                    List<FormattedCharSequence> list = this.map.font().split(TextUtil.literal(point1.name()), 85);
                    z -= lineHeight * (list.size() - 1);
                    for (FormattedCharSequence entry : list) {
                        float width = (this.map.font().width(entry) + 3) * scale;
                        matrix.pushPose();
                        // Each quad is placed through a pose translation and drawn from the
                        // origin, so the pose carries the position.
                        matrix.translate(x - width * 0.5f - 0.1f * scale, z - zOffset, 0);
                        BasePregenScreen.drawQuadArea(matrix, 0.0f, 0.0f, width, lineHeight, builder, 0x930000FF);
                        matrix.popPose();
                        z += lineHeight;
                    }
                }
                if(this.toMove != null){
                    float x = this.toMove.x() + 0.5f;
                    float z = this.toMove.z() + 0.5f;
                    float lineHeight = (map.font().lineHeight + 1) * scale;
                    float zOffset = 25 * scale;
                    List<FormattedCharSequence> list = this.map.font().split(TextUtil.literal(this.toMove.point().name()), 85);
                    z -= lineHeight * (list.size() - 1);
                    for (FormattedCharSequence entry : list) {
                        float width = (this.map.font().width(entry) + 3) * scale;
                        matrix.pushPose();
                        matrix.translate( x - width * 0.5f - 0.1f * scale, z - zOffset , 0);
                        BasePregenScreen.drawQuadArea(matrix, 0.0f, 0.0f, width, lineHeight, builder, 0x93000000);
                        matrix.popPose();
                        z += lineHeight;
                    }
                }
                BasePregenScreen.drawWithShader(builder);
            }
            // Blending is turned off before the icon pass, so icons are drawn without blending.
            GlStateManager._disableBlend();
            builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            this.overlayCache.draw(1, builder);
            if(this.toMove != null){
                float base = scale * 20;
                float half = base * 0.5f;
                WaypointStorage.Waypoint point = this.toMove.point();
                this.map.renderColorTexture(
                        null, this.toMove.x() + 0.5f - half , this.toMove.z() + 0.5f - half, base, base,
                        IconAtlas.INSTANCE.getIcon(point.icon()), point.color() | 0xFF000000, builder
                );
            }
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            // Icons sample the icon atlas texture, bound to slot 0 before drawing.
            RenderSystem.setShaderTexture(0, IconAtlas.INSTANCE.getTexture());
            BasePregenScreen.drawWithShader(builder);
            if(!showWaypointNames.isChecked())
                return;
            PoseStack matrix = gfx.pose();
            float finalScale = scale;
            for(int i =0,m =this.waypoints.size();i<m;i++){
                WaypointStorage.Waypoint point = waypoints.get(i);
                if(point.enabled() && (this.toMove == null || !this.toMove.isPoint(point))) {
                    long pos = point.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(point.origin(), dimension));
                    // Labels are drawn only for waypoints inside the viewed area; the cached
                    // geometry is not culled this way.
                    if (area.isBlockInside(pos)) {
                        float x = BlockPos.getX(pos) + 0.5f;
                        float z = BlockPos.getZ(pos) + 0.5f;
                        matrix.pushPose();
                        // The label is anchored 24 scaled blocks above the centre, then scaled so
                        // text shrinks and grows with the icons.
                        matrix.translate(x, z - 24 * finalScale, 0);
                        matrix.scale(finalScale, finalScale, 1);
                        Component txt = TextUtil.literal(point.name());
                        // Moves up by the extra lines in unscaled text units, so the last line
                        // ends at the anchor.
                        matrix.translate(0, -(map.font().lineHeight + 1) * (this.map.font().split(txt, 85).size() - 1), 0);
                        this.map.drawUnalignedSplitText(gfx, txt, 0, 0, Align.CENTER, -1, 85, this.map.font().lineHeight + 1);
                        matrix.popPose();
                    }
                }
            }
            // The moved waypoint's label follows the cursor position.
            if(this.toMove != null){
                float x = this.toMove.x() + 0.5f;
                float z = this.toMove.z() + 0.5f;
                matrix.pushPose();
                matrix.translate(x, z - 24 * finalScale, 0);
                matrix.scale(finalScale, finalScale, 1);
                Component txt = TextUtil.literal(this.toMove.point().name());
                matrix.translate(0, -(map.font().lineHeight + 1) * (this.map.font().split(txt, 85).size() - 1), 0);
                this.map.drawUnalignedSplitText(gfx, txt, 0, 0, Align.CENTER, -1, 85, this.map.font().lineHeight + 1);
                matrix.popPose();
            }
        }
    }

    /**
     * Pairs the original waypoint with its current drag position in viewed-dimension block
     * coordinates.
     */
    public static class MovingWaypoint{
        WaypointStorage.Waypoint point;
        int x;
        int z;

        public MovingWaypoint(WaypointStorage.Waypoint point, int x, int z) {
            this.point = point;
            this.x = x;
            this.z = z;
        }

        public WaypointStorage.Waypoint export() {
            // Dividing by the dimension scale factor returns origin-dimension coordinates, and the
            // int cast truncates toward zero. With a factor of 8, x=800 becomes 100; with a factor
            // of 2, x=-7 becomes -3.
            double scale = 1.0/GlobalMap.INSTANCE.calculatePositionScale(point.origin(), GlobalMap.INSTANCE.dimension());
            int actualX = (int) (x*scale);
            int actualZ = (int) (z*scale);
            return this.point.withNewPos(actualX, actualZ);
        }

        public boolean isPoint(WaypointStorage.Waypoint point) {
            // Compares with equals rather than identity, so an equal waypoint instance also counts
            // as the moved one.
            return Objects.equals(this.point, point);
        }

        public void moveTo(int newX, int newZ) {
            this.x = newX;
            this.z = newZ;
        }

        public int x() {
            return this.x;
        }

        public int z() {
            return this.z;
        }

        public WaypointStorage.Waypoint point() {
            return this.point;
        }
    }
}
