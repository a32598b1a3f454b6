/*
 * Draws player heads on the map from a snapshot of player positions, with optional facing
 * indicators and name labels, and offers a right-click menu and a hover tooltip for players under
 * the cursor. tick requests player locations every tick, and OnPlayerUpdated swaps a received map
 * into PROFILES while keeping the prior one in LAST_PROFILES, so renderMapContents can interpolate
 * each head between the two snapshots by partialTicks. Four checkbox states are each wired to a
 * MapConfigs.Client value through save; init places them and renderGuiBackground shows the three
 * sub-options only while the main button slot is active. findPlayer, mouseClicked and
 * fetchTooltips all search the same PROFILES map.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fStack;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.CustomChat;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.menu.MenuEvent;
import velrifen.client.map.menu.MenuScreen;
import velrifen.client.map.menu.SubMenuItem;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.utils.MapIcons;
import velrifen.client.utils.EntityIcons;
import velrifen.common.map.storage.MapPermission;
import velrifen.common.map.storage.PlayerCache;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;

public class PlayerOverlay extends MapOverlay implements GuiEventListener {

    public static final String ID = "PlayerOverlay";
    /**
     * Latest snapshot, replaced wholesale by OnPlayerUpdated, so its iteration order (and
     * therefore which match findPlayer returns first) is that of the map passed in.
     */
    private static Map<GameProfile, PlayerCache.PlayerInfo> PROFILES = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * Previous snapshot, used only as the start point for interpolation; a player missing here is
     * drawn at its current position with no interpolation.
     */
    private static Map<GameProfile, PlayerCache.PlayerInfo> LAST_PROFILES = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * Master toggle: gates head rendering and tooltips, and hovering it selects slot 3 of the
     * button box, which reveals the sub-options.
     */
    PregenIconCheckBox.IconCheckboxState playerOverlay = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_PLAYERS.get(), MapIcons.PLAYER).withBounds(8, 8).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_PLAYERS));

    PregenIconCheckBox.IconCheckboxState showDirection = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_PLAYER_DIRECTIONS.get(), MapIcons.ENTITY_DIRECTIONS).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_PLAYER_DIRECTIONS));

    /**
     * When unchecked, rendering and tooltips keep only the entry whose profile id equals the local
     * player's UUID.
     */
    PregenIconCheckBox.IconCheckboxState showOthers = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_OTHER_PLAYERS.get(), MapIcons.PLAYER).withBounds(8, 8).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_OTHER_PLAYERS));

    PregenIconCheckBox.IconCheckboxState showPlayerNames = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_PLAYER_NAMES.get(), MapIcons.STATS).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_PLAYER_NAMES));


    @Override
    public String getName() {
        return ID;
    }

    @Override
    public void init() {
        // The four checkboxes stack 14 px apart (y 11, 25, 39, 53); the three sub-options start
        // hidden and renderGuiBackground switches their visibility.
        map.iconCheckbox(55, 11, 14, 14, Align.CENTER, Align.START, this.playerOverlay).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.button"));
        map.iconCheckbox(55, 25, 14, 14, Align.CENTER, Align.START, this.showDirection).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.direction")).visible = false;
        map.iconCheckbox(55, 39, 14, 14, Align.CENTER, Align.START, this.showOthers).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.other")).visible = false;
        map.iconCheckbox(55, 53, 14, 14, Align.CENTER, Align.START, this.showPlayerNames).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.playeroverlay.names")).visible = false;
    }

    public PregenIconCheckBox.IconCheckboxState getBox() {
        return playerOverlay;
    }

    @Override
    public void cleanCaches() {
        PROFILES.clear();
        LAST_PROFILES.clear();
    }

    /**
     * Stores the given map by reference, so the caller must pass a new map each time; after
     * updates A then B, PROFILES is B, LAST_PROFILES is A, and the older map is dropped.
     */
    public static void OnPlayerUpdated(Map<GameProfile, PlayerCache.PlayerInfo> values) {
        LAST_PROFILES = PROFILES;
        PROFILES = values;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the right button (1) inside the map is handled; returning false lets other
        // listeners receive the click.
        if (button != 1 || !provider.isInsideMap((int) mouseX, (int) mouseY)) return false;
        // The hit radius is 8/mapScale world blocks, at least 1 and truncated to int: mapScale 0.5
        // gives 16, mapScale 3 gives 2, mapScale 16 gives 1.
        Map.Entry<GameProfile, PlayerCache.PlayerInfo> player = findPlayer(provider.worldX((int) mouseX), provider.worldZ((int) mouseY), (int) Math.max(1, 8 * (1 / provider.mapScale())));
        if (player != null) {
            Minecraft mc = Minecraft.getInstance();
            // The menu opens 5 px right of and 5 px above the cursor.
            BasePregenScreen.pushExternalScreen(new MenuScreen(create(provider, mc.player, player.getKey(), player.getValue()), (int) mouseX + 5, (int) mouseY - 5));
            return true;
        }
        return false;
    }

    /**
     * Focus is never held: setFocused ignores its argument and isFocused always answers false.
     */
    @Override
    public void setFocused(boolean pFocused) {

    }

    @Override
    public boolean isFocused() {
        return false;
    }


    /**
     * Linear scan that returns the first entry whose position matches within radius, wrapped in a
     * SimpleEntry holding the same key and value, or null when none matches.
     */
    private static Map.Entry<GameProfile, PlayerCache.PlayerInfo> findPlayer(int x, int z, int radius) {
        for (Map.Entry<GameProfile, PlayerCache.PlayerInfo> entry : PROFILES.entrySet()) {
            PlayerCache.PlayerInfo info = entry.getValue();
            if (info.isMatchingPos(x, z, radius)) {
                return new AbstractMap.SimpleEntry<>(entry);
            }

        }
        return null;
    }

    /**
     * Each node's action runs later, when the menu entry is chosen; the event posted at the end
     * lets listeners on the NeoForge bus add their own nodes before the item is returned.
     */
    private static SubMenuItem create(MapOverlay.IMapProvider provider, Player player, GameProfile clickedPlayer, PlayerCache.PlayerInfo info) {
        SubMenuItem item = new SubMenuItem(TextUtil.empty());
        if (hasPerm(MapPermission.MapAction.ALLOW_TELEPORT)) {
            item.addNode("gui.chunk_pregen.servermap.menu.player.teleport", () -> {
                // Sends the player's dimension and position, rounded to the containing block and
                // packed into a long.
                NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.TeleportPlayer(info.dimension(), BlockPos.containing(info.pos()).asLong()));
            });
        }
        item.addNode("gui.chunk_pregen.servermap.menu.player.message", () -> {
            MenuScreen.popAllMenus();
            // Closes all open menus first, then opens chat prefilled with "/msg <name> " for the
            // clicked player.
            BasePregenScreen.pushExternalScreen(new CustomChat("/msg " + clickedPlayer.getName() + " ", false));
        });
        // Viewing one's own trail needs VIEW_PLAYER_TRAILS; viewing anyone else's needs
        // VIEW_OTHER_PLAYER_TRAILS.
        if (player.getUUID().equals(clickedPlayer.getId()) ? hasPerm(MapPermission.MapAction.VIEW_PLAYER_TRAILS) : hasPerm(MapPermission.MapAction.VIEW_OTHER_PLAYER_TRAILS)) {
            item.addNode("gui.chunk_pregen.servermap.menu.player.view_path", () -> {
                ((PlayerTrailOverlay) provider.getOverlay("PlayerTrailOverlay")).enableOverlay(clickedPlayer.getId());
            });
        }
        NeoForge.EVENT_BUS.post(new MenuEvent.PlayerMenuEvent(item, provider, player, clickedPlayer, info));
        return item;
    }

    private static boolean hasPerm(MapPermission.MapAction action) {
        return ClientMapManger.INSTANCE.hasPermission(action);
    }

    @Override
    public void tick() {
        // Asks the server for player locations in the dimension the map currently shows, once per
        // tick.
        NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.PlayerLocationRequest(GlobalMap.INSTANCE.dimension(), true));
    }

    @Override
    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        FullMapScreen.IndexedBox box = this.map.getButtonBox();
        // Hovering the master checkbox selects slot 3; the sub-options stay visible for as long as
        // slot 3 remains current, not only while the checkbox itself is hovered.
        if (playerOverlay.isHovered(mouseX, mouseY)) box.setCurrentIndex(3);
        boolean hovered = box.isCurrentIndex(3);
        // Owners are null-checked because a state may have no widget bound to it.
        if (showDirection.getOwner() != null) showDirection.getOwner().visible = hovered;
        if (showOthers.getOwner() != null) showOthers.getOwner().visible = hovered;
        if (showPlayerNames.getOwner() != null) showPlayerNames.getOwner().visible = hovered;
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        // Heads are drawn only in the POST_ELEMENTS pass, and only while the master toggle is on.
        if (layer != OverlayLayer.POST_ELEMENTS || !playerOverlay.isChecked()) return;
        // Head size in world units grows as the map zooms out, clamped: mapScale 2 gives scale
        // 0.5, base 8 and half 4; mapScale 0.1 gives 10, clamped to 5, so base 80.
        float scale = Mth.clamp(1 / provider.mapScale(), 0.0625F, 5);
        float base = 16F * scale;
        float half = base * 0.5F;

        // When other players are hidden, only the local player is drawn
        UUID id = showOthers.isChecked() ? null : Minecraft.getInstance().player.getUUID();
        TextureAtlasSprite rotation = EntityIcons.INSTANCE.getRotation();
        // A fresh PoseStack for the direction sprite, separate from the GUI pose used for names.
        PoseStack pos = new PoseStack();
        for (Map.Entry<GameProfile, PlayerCache.PlayerInfo> entry : PROFILES.entrySet()) {
            if (id != null && !id.equals(entry.getKey().getId())) continue;
            DynamicTexture texture = ClientMapManger.INSTANCE.getPlayerCache().getTexture(entry.getKey());
            // Players whose head texture is not yet available are skipped.
            if (texture == null) continue;
            PlayerCache.PlayerInfo info = entry.getValue();
            PlayerCache.PlayerInfo prevInfo = LAST_PROFILES.get(entry.getKey());
            // x and z are the top-left corner, so the head is centred on the player's position.
            double x = info.x() - half;
            double z = info.z() - half;
            if (prevInfo != null) {
                // Linear interpolation between snapshots: previous 100, current 110 and
                // partialTicks 0.25 give 102.5, minus half.
                x = prevInfo.x() + (info.x() - prevInfo.x()) * partialTicks - half;
                z = prevInfo.z() + (info.z() - prevInfo.z()) * partialTicks - half;
            }
            if (showDirection.isChecked()) {
                pos.pushPose();
                // Translates to the head centre (z + base/2 equals z + half) and rotates about the
                // screen Z axis by the player's rotation in degrees.
                pos.translate(x + half, z + base * 0.5F, 0);
                pos.mulPose(Axis.ZP.rotationDegrees(info.rotation()));
                float realScale = 4;
                // With scale 1 the sprite is drawn from (-16, -16), 32 wide and 64 tall, before
                // rotation, so it extends well past the 16-unit head.
                float baseOffset = -realScale * 4 * scale;
                BasePregenScreen.drawTextureRegion(pos, baseOffset, baseOffset, half * realScale, base * realScale, rotation);
                pos.popPose();
            }
            // The shader and texture id must be set before renderTexture, which is given no
            // sprite.
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, texture.getId());
            this.map.renderTexture(null, (float) x, (float) z, base, base);
            if (showPlayerNames.isChecked()) {
                PoseStack stack = graphics.pose();
                stack.pushPose();
                // The label is anchored at the top centre of the head and scaled with the head, so
                // the text shrinks and grows with zoom.
                stack.translate(x + half, z, 0);
                stack.scale(scale, scale, 1);
                int width = this.map.font().width(entry.getKey().getName());
                // Translucent black backing from -(width/2)-1 to width/2 horizontally and from -11
                // to lineHeight-10 vertically, behind text drawn at y -10.
                BasePregenScreen.drawColorRegion(stack, -(width >> 1) - 1, -11, width >> 1, -10 + this.map.font().lineHeight, 0x93000000);
                this.map.drawUnalignedText(graphics, TextUtil.literal(entry.getKey().getName()), 0, -10, Align.CENTER, 0xFFFFFFFF);
                stack.popPose();
            }
        }
    }

    @Override
    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<TooltipCollection> listener) {
        // Tooltips appear only with the cursor inside the map and the master toggle on.
        if (!provider.isInsideMap(mouseX, mouseY) || !playerOverlay.isChecked()) return;
        int worldX = provider.worldX(mouseX);
        int worldZ = provider.worldZ(mouseY);
        // The hover box spans ±2 world blocks around the cursor.
        int minX = worldX - 2;
        int minZ = worldZ - 2;
        int maxX = worldX + 2;
        int maxZ = worldZ + 2;

        UUID id = showOthers.isChecked() ? null : Minecraft.getInstance().player.getUUID();
        List<GameProfile> profiles = new ObjectArrayList<>();
        for (Map.Entry<GameProfile, PlayerCache.PlayerInfo> entry : PROFILES.entrySet()) {
            if (id != null && !id.equals(entry.getKey().getId())) continue;

            // The hit size uses the same unclamped 8/mapScale formula as mouseClicked, not the
            // clamped size used when drawing.
            float base = Math.max(1, 8 * (1 / provider.mapScale()));
            float half = base * 0.5F;
            PlayerCache.PlayerInfo info = entry.getValue();

            double x = info.x() - half;
            double z = info.z() - half;

            // Overlap test between the head square and the hover box: at mapScale 1 a player at x
            // 100 covers 96..104, and a cursor at 106 gives a minimum of 104, which still touches.
            if (!(x + base >= minX && x <= maxX && z + base >= minZ && z <= maxZ)) continue;
            profiles.add(entry.getKey());
        }
        if (profiles.isEmpty()) return;
        // All names found go under one bold header, in PROFILES order.
        TooltipCollection collection = new TooltipCollection(TextUtil.translateStyled("gui.chunk_pregen.servermap.overlays.playeroverlay.tooltip", ChatFormatting.BOLD));
        for (GameProfile profile : profiles) {
            collection.add(TextUtil.literal(profile.getName()));
        }
        collection.withPriority(50);
        listener.accept(collection);
    }


}
