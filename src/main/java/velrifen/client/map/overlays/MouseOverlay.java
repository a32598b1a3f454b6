/*
 * Map overlay that reports what lies under the cursor in a panel at the bottom centre of the
 * screen: coordinates and mapped height, a slime-chunk marker, a biome colour swatch and name, and
 * the block's name and item icon. A right click inside the map stores that position in `selected`,
 * opens a context menu built by createMenu, and from then on renderMapContents frames the position
 * and renderGuiForeground reports it instead of the cursor. Closing the menu or a later left click
 * clears `selected`. The menu offers waypoint, teleport, redraw, rescan and delete actions, some
 * gated by server permissions, and block, entity and tile viewers that appear only when PROVIDER
 * is non-null.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.OptionalLong;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.WaypointCreateScreen;
import velrifen.client.map.menu.MenuEvent;
import velrifen.client.map.menu.MenuScreen;
import velrifen.client.map.menu.SubMenuItem;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.utils.types.IMapEntry;
import velrifen.client.utils.BiomeColors;
import velrifen.common.map.data.MapChunk;
import velrifen.common.map.storage.MapPermission;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.misc.PosMath;

public class MouseOverlay extends MapOverlay implements GuiEventListener {

    /**
     * One shared stack, reused on every frame that draws the slime-chunk marker.
     */
    private static final ItemStack SLIME_BALL = new ItemStack(Items.SLIME_BALL);

    /**
     * Factory for the block, entity and tile viewer screens; while it is null, createMenu leaves
     * those three entries out.
     */
    public static ScreenProvider PROVIDER = null;


    /**
     * World X/Z of the right-clicked position, packed with ChunkPos.asLong so that
     * ChunkPos.getX/getZ return the same two block values; empty when nothing is selected.
     */
    OptionalLong selected = OptionalLong.empty();

    @Override
    public String getName() {
        return "MouseOverlay";
    }

    @Override
    public void init() {
        // Hands the map a 110 by 30 pixel rectangle, centred horizontally and ending 5 pixels
        // above the bottom edge, inside the panel that renderGuiBackground draws.
        map.addBlockingRect(BasePregenScreen.Rect.ofArea(map.width / 2 - 55, map.height - 35, map.width / 2 + 55, map.height - 5));
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        if (layer == OverlayLayer.PRE_ELEMENTS) {
            // Draws nothing until mouseClicked has stored a position.
            if (selected.isPresent()) {
                long pos = selected.getAsLong();
                int chunkX = ChunkPos.getX(pos);
                int chunkZ = ChunkPos.getZ(pos);
                // Frames are thinner when mapScale exceeds 3: 0.1 instead of 0.2 map units.
                float gap = provider.mapScale() > 3 ? 0.1F : 0.2F;
                float frameThick = 0.1F;
                float outerGap = gap;

                // White corner brackets hug the one-unit square at the selected coordinates; a
                // black outline follows, pushed out by the white thickness, with arms 0.25 + gap
                // long. With gap 0.2 the white top-left L covers x-0.2 to x+0.25, and the black
                // one starts at x-0.2 and reaches x-0.2+0.45 = x+0.25, so both Ls end at the same
                // point.
                drawFrame(graphics.pose(), chunkX, chunkZ, chunkX + 1, chunkZ + 1, gap, 0.25F, bulkBuilder, 0xFFFFFFFF);
                drawFrame(graphics.pose(), chunkX - outerGap, chunkZ - outerGap, chunkX + 1 + outerGap, chunkZ + 1 + outerGap, frameThick, 0.25F + outerGap, bulkBuilder, 0xFF000000);
            }
        }
    }

    /**
     * Draws four L-shaped corner marks just outside the rectangle (x1,z1)-(x2,z2), eight quads in
     * all. Each arm is `max` long along an edge and `gap` thick outward. The vertical arms also
     * cover the `gap` corner squares, so each L closes at its outer corner.
     */
    private void drawFrame(PoseStack stack, float x1, float z1, float x2, float z2, float gap, float max, VertexConsumer consumer, int color) {
        BasePregenScreen.drawQuadArea(stack, x1, z1 - gap, x1 + max, z1, consumer, color);
        BasePregenScreen.drawQuadArea(stack, x2 - max, z1 - gap, x2, z1, consumer, color);

        BasePregenScreen.drawQuadArea(stack, x1, z2, x1 + max, z2 + gap, consumer, color);
        BasePregenScreen.drawQuadArea(stack, x2 - max, z2, x2, z2 + gap, consumer, color);

        BasePregenScreen.drawQuadArea(stack, x1 - gap, z1 - gap, x1, z1 + max, consumer, color);
        BasePregenScreen.drawQuadArea(stack, x1 - gap, z2 - max, x1, z2 + gap, consumer, color);

        BasePregenScreen.drawQuadArea(stack, x2, z1 - gap, x2 + gap, z1 + max, consumer, color);
        BasePregenScreen.drawQuadArea(stack, x2, z2 - max, x2 + gap, z2 + gap, consumer, color);
    }

    @Override
    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Panel background, 150 by 30 pixels, centred horizontally and 5 pixels above the bottom
        // edge.
        map.drawSimpleRect(graphics, map.width / 2 - 75, map.height - 35, map.width / 2 + 75, map.height - 5, 0xFFC6C6C6, false);
    }

    @Override
    public void renderGuiForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // A selection keeps the panel showing even when the cursor has left the map, so it still
        // describes the right-clicked spot while the menu is open.
        if (provider.isInsideMap(mouseX, mouseY) || selected.isPresent()) {

            int worldX = provider.worldX(mouseX);
            int worldY = provider.worldZ(mouseY);

            // The stored selection replaces the cursor position.
            if (selected.isPresent()) {
                long pos = selected.getAsLong();
                worldX = ChunkPos.getX(pos);
                worldY = ChunkPos.getZ(pos);
            }

            MapChunk chunk = GlobalMap.INSTANCE.fromPos(worldX, worldY);
            int blockIndex = PosMath.blockInChunk(worldX, worldY);
            int biomeIndex = PosMath.biomeInChunk(worldX, worldY);

            // Null when the position has no mapped chunk; the height then shows as "?" and the
            // biome and block rows are skipped.
            MapChunk.SectionAccessor section = chunk == null ? null : provider.selectedSection(chunk);

            PoseStack stack = graphics.pose();
            stack.pushPose();
            // Moves the origin to the panel's top-left corner, so x 75 below is the centre of the
            // 150-pixel panel.
            stack.translate(map.width / 2 - 75, map.height - 35, 0);
            map.drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.overlays.mouseoverlay.text", worldX, section == null ? "?" : section.height(blockIndex), worldY), 75, 1, Align.CENTER, 0x404040);


            if (chunk != null) {
                if (chunk.slimeChunk()) {
                    stack.pushPose();
                    // At 1/3 scale a 16-pixel item icon is about 5 pixels wide, a small marker in
                    // the panel's corner.
                    stack.scale(1 / 3F, 1 / 3F, 1);
                    IMapEntry.renderGuiItem(map.getMinecraft().getItemRenderer(), stack, SLIME_BALL, 0, 0);
                    stack.popPose();
                }

                if (section == null) {
                    // This early exit skips the pop at the end, so this pop must be here to
                    // balance the push made before the coordinate text.
                    stack.popPose();
                    return;
                }

                // A 10 by 10 swatch at (0,18). The name is drawn only when renderBiome returns
                // true, that is when it found both a biome key and a holder to colour.
                if (renderBiome(stack, 0, 18, 10, 28, chunk, biomeIndex, section::biome)) {
                    MutableComponent component = TextUtil.empty();
                    component.append(TextUtil.biome(section.biome(biomeIndex)));
                    if (BiomeColors.INSTANCE.isColorGuessed(section.biome(biomeIndex)))
                        component.append(TextUtil.translate("gui.chunk_pregen.servermap.overlays.mouseoverlay.colorguessed"));
                    map.drawUnalignedText(graphics, component, 12, 19, Align.START, 0x404040);
                }

                // Reached only with a non-null chunk and a non-null section taken from
                // provider.selectedSection.
                var blockState = section.block(blockIndex);
                // The block name sits at y 9 and the icon below is placed to line up with it on
                // the left.
                map.drawUnalignedText(graphics, blockState.getBlock().getName(), 12, 9, Align.START, 0x404040);

                // The two scales combine to 2/3, so a 16-pixel icon draws at about 10.7 pixels.
                // Its y of 11 lands near 7.3 in panel space, next to the block name.
                stack.scale(4 / 3F, 4 / 3F, 1);
                stack.scale(1 / 2F, 1 / 2F, 1);
                // Shifts the icon 500 units along z in the current pose.
                stack.translate(0, 0, 500);
                IMapEntry.renderGuiItem(map.getMinecraft().getItemRenderer(), stack, new ItemStack(blockState.getBlock()), 0, 11);
            }

            stack.popPose();

        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Button 1 is the right button. It selects the position and opens the menu 5 pixels right
        // of and 5 pixels above the cursor, and returns true so the click is consumed.
        if (button == 1 && provider.isInsideMap((int) x, (int) y)) {
            int worldX = provider.worldX((int) x);
            int worldY = provider.worldZ((int) y);

            selected = OptionalLong.of(ChunkPos.asLong(worldX, worldY));

            Minecraft mc = Minecraft.getInstance();

            ClientHooks.pushGuiLayer(mc, new MenuScreen(
                    createMenu(provider, mc.player, GlobalMap.INSTANCE.dimension(), worldX, worldY),
                    (int) x + 5,
                    (int) y - 5
            ).setCloseCallback(() -> selected = OptionalLong.empty()));
            return true;
        } else if (button == 0 && selected.isPresent()) {
            selected = OptionalLong.empty();
        }
        return false;
    }

    @Override
    public boolean isMouseOver(double pMouseX, double pMouseY) {
        // Claims every point, so the overlay receives mouse events anywhere on screen.
        return true;
    }

    @Override
    public void setFocused(boolean pFocused) {

    }

    @Override
    public boolean isFocused() {
        return false;
    }

    /**
     * Returns false and draws nothing when the key or the holder is null. The colour from
     * BiomeColors has its red and blue channels swapped before drawing: 0xFF112233 becomes
     * 0xFF332211.
     */
    private boolean renderBiome(PoseStack matrix, float x1, float y1, float x2, float y2, MapChunk chunk, int biomeIndex, IntFunction<ResourceLocation> biomeGetter) {
        ResourceLocation key = biomeGetter.apply(biomeIndex);
        if (key == null) return false;
        Holder<Biome> holder = chunk.biome(map.getMinecraft().getConnection().registryAccess(), biomeIndex, biomeGetter);
        if (holder == null) return false;
        int color = BiomeColors.INSTANCE.getBiomeColor(key, holder);
        BasePregenScreen.drawColorRegion(matrix, x1, y1, x2, y2, FastColor.ARGB32.color(FastColor.ARGB32.alpha(color), FastColor.ARGB32.blue(color), FastColor.ARGB32.green(color), FastColor.ARGB32.red(color)));
        return true;
    }

    /**
     * Builds the right-click menu as a tree of nodes and chunk/region submenus for one block
     * column. Each action captures worldX/worldY and runs only when its entry is chosen.
     */
    private static SubMenuItem createMenu(IMapProvider provider, Player player, ResourceKey<Level> dimension, int worldX, int worldY) {
        SubMenuItem item = new SubMenuItem(TextUtil.empty());

        item.addNode("gui.chunk_pregen.servermap.menu.mouse.add_waypoint", () -> {
            // join() waits for the chunk future to complete before the height is read.
            int height = findY(GlobalMap.INSTANCE.getChunk(worldX, worldY).join(), provider, player, worldX, worldY);

            MenuScreen.popAllMenus();
            ClientHooks.pushGuiLayer(Minecraft.getInstance(), new WaypointCreateScreen(dimension, new BlockPos(worldX, height, worldY), "New Waypoint", null, WaypointStorage.WaypointType.NORMAL));
        }, false);
        item.addNode("gui.chunk_pregen.servermap.menu.mouse.add_temp_waypoint", () -> {
            int height = findY(GlobalMap.INSTANCE.getChunk(worldX, worldY).join(), provider, player, worldX, worldY);

            MenuScreen.popAllMenus();
            ClientHooks.pushGuiLayer(Minecraft.getInstance(), new WaypointCreateScreen(dimension, new BlockPos(worldX, height, worldY), "New Waypoint", null, WaypointStorage.WaypointType.TEMP));
        }, false);
        // Entries gated by hasPerm are left out entirely when the client lacks the permission.
        if (hasPerm(MapPermission.MapAction.ALLOW_TELEPORT))
            item.addNode("gui.chunk_pregen.servermap.menu.mouse.teleport", () -> {
                int height = findY(GlobalMap.INSTANCE.getChunk(worldX, worldY).join(), provider, player, worldX, worldY);
                NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.TeleportPlayer(dimension, BlockPos.asLong(worldX, height, worldY)));
            });
        SubMenuItem chunk = new SubMenuItem("gui.chunk_pregen.servermap.menu.mouse.chunk");
        chunk.addNode("gui.chunk_pregen.servermap.menu.mouse.redraw_chunk", () -> GlobalMap.INSTANCE.redrawChunk(PosMath.blockToChunk(worldX, worldY)));
        if (hasPerm(MapPermission.MapAction.REQUEST_RESCANS))
            chunk.addNode("gui.chunk_pregen.servermap.menu.mouse.rescan_chunk", () -> {
                // The rescan request carries the region containing the position, the same value
                // the region submenu sends.
                NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.RescanRequest(dimension, PosMath.blockToRegion(worldX, worldY)));
            });
        // Deletes only the local map copy (no packet). The delete_data variant below also asks the
        // server via deleteMap's packet flag.
        chunk.addNode("gui.chunk_pregen.servermap.menu.mouse.delete_map", () -> deleteMap(dimension, PosMath.blockToChunk(worldX, worldY), false, false));
        if (hasPerm(MapPermission.MapAction.DELETE_MAP_DATA))
            chunk.addNode("gui.chunk_pregen.servermap.menu.mouse.delete_data", () -> deleteMap(dimension, PosMath.blockToChunk(worldX, worldY), false, true));
        // The viewers are offered only in the player's own dimension and only when the chunk is
        // already loaded to FULL status; with load set to false, getChunk returns null instead of
        // loading it. `>> 4` turns block coordinates into chunk coordinates, for example -17 >> 4
        // = -2.
        if (player.level().dimension().equals(dimension) && player.level().getChunk(worldX >> 4, worldY >> 4, ChunkStatus.FULL, false) != null) {
            if (PROVIDER != null) {
                // Viewer modes passed to PROVIDER: 3 for blocks, 1 for entities, 0 for tiles.
                chunk.addNode("gui.chunk_pregen.servermap.menu.mouse.show_blocks", () -> pushScreen(() -> PROVIDER.create(3, Minecraft.getInstance().screen, dimension, PosMath.blockToChunk(worldX, worldY))), false);
                chunk.addNode("gui.chunk_pregen.servermap.menu.mouse.show_entities", () -> pushScreen(() -> PROVIDER.create(1, Minecraft.getInstance().screen, dimension, PosMath.blockToChunk(worldX, worldY))), false);
                chunk.addNode("gui.chunk_pregen.servermap.menu.mouse.show_tiles", () -> pushScreen(() -> PROVIDER.create(0, Minecraft.getInstance().screen, dimension, PosMath.blockToChunk(worldX, worldY))), false);
            }
        }
        item.addSubMenu("chunk", chunk);
        SubMenuItem region = new SubMenuItem("gui.chunk_pregen.servermap.menu.mouse.region");
        region.addNode("gui.chunk_pregen.servermap.menu.mouse.redraw_region", () -> GlobalMap.INSTANCE.redrawRegion(PosMath.blockToRegion(worldX, worldY)));
        if (hasPerm(MapPermission.MapAction.REQUEST_RESCANS))
            region.addNode("gui.chunk_pregen.servermap.menu.mouse.rescan_region", () -> NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.RescanRequest(dimension, PosMath.blockToRegion(worldX, worldY))));
        region.addNode("gui.chunk_pregen.servermap.menu.mouse.delete_map", () -> deleteMap(dimension, PosMath.blockToChunk(worldX, worldY), true, false));
        if (hasPerm(MapPermission.MapAction.DELETE_MAP_DATA))
            region.addNode("gui.chunk_pregen.servermap.menu.mouse.delete_data", () -> deleteMap(dimension, PosMath.blockToChunk(worldX, worldY), true, true));
        item.addSubMenu("region", region);

        // Posted after the built-in entries so listeners receive the finished tree and can add to
        // it before it is returned.
        NeoForge.EVENT_BUS.post(new MenuEvent.LocationMenuEvent(item, provider, dimension, player, worldX, worldY));
        return item;
    }


    private static boolean hasPerm(MapPermission.MapAction action) {
        return ClientMapManger.INSTANCE.hasPermission(action);
    }

    /**
     * With packet true, the server request is sent before the local data is removed. Region mode
     * removes the whole region containing chunkPos from both GlobalMap and ClientMapManger. Chunk
     * mode removes one chunk and passes the client level's current game time.
     */
    private static void deleteMap(ResourceKey<Level> dimension, long chunkPos, boolean region, boolean packet) {
        if (packet) {
            NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.DeleteChunkRequest(dimension, chunkPos, region));
        }
        if (region) {
            GlobalMap.INSTANCE.deleteRegion(PosMath.chunkToRegion(chunkPos));
            ClientMapManger.INSTANCE.deleteRegion(dimension, PosMath.chunkToRegion(chunkPos));
        } else {
            GlobalMap.INSTANCE.deleteChunk(chunkPos);
            ClientMapManger.INSTANCE.deleteChunk(dimension, chunkPos, Minecraft.getInstance().level.getGameTime());
        }
    }

    private static void pushScreen(Supplier<Screen> screen) {
        MenuScreen.popAllMenus();
        // The supplier runs only after popAllMenus, so the screen it reads as current is taken at
        // this point rather than when the menu was built.
        BasePregenScreen.pushExternalScreen(screen.get());
    }

    /**
     * Returns the mapped surface height of the column. It falls back to the player's own Y when
     * the chunk or its selected section is missing.
     */
    private static int findY(MapChunk chunkD, IMapProvider provider, Player player, int x, int z) {
        if (chunkD == null) return player.blockPosition().getY();
        MapChunk.SectionAccessor section = provider.selectedSection(chunkD);
        return section == null ? player.blockPosition().getY() : section.height(PosMath.blockInChunk(x, z));
    }

    public interface ScreenProvider {

        /**
         * `mode` picks the viewer kind, using the values listed in createMenu. `oldScreen` is the
         * screen that is current when the entry is chosen.
         */
        Screen create(int mode, Screen oldScreen, ResourceKey<Level> dimension, long chunkPos);

    }
}
