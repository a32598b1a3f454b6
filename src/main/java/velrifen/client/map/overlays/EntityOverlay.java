/*
 * Draws entity icons and facing markers on the full map, and builds hover tooltips and a per-type
 * count list for it. Stored entity positions from GlobalMap are baked into cached vertex slots 0
 * and 1 whenever the viewed grid changes. Entities the client currently has loaded are rebuilt
 * into slots 2 and 3 every frame and take the place of the stored ones for those chunks.
 * renderMapContents draws markers and icons in two passes, limited to the type selected in the
 * count list. tick refreshes that list after dataChanged and periodically asks the server for pet
 * positions, which onPositionsReceived keeps in a set shared by all instances.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.google.common.base.Objects;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fStack;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.base.impl.comp.PregenList;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;
import velrifen.client.map.utils.types.EntityCount;
import velrifen.client.utils.EntityIcons;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.data.MapChunk;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;

public class EntityOverlay extends MapOverlay {
    public static final String OVERLAY_ID = "EntityOverlay";

    /**
     * Orders type/count entries by count, highest first, for the tooltip list.
     */
    private static final Comparator<Object2IntMap.Entry<EntityType<?>>> SORTER = createSorter();
    /**
     * Vertical distance in blocks from the player within which entities are shown unless the far-Y
     * checkbox is on; the checks treat exactly 16 as inside.
     */
    private static final int RANGE = 16;
    /**
     * Packed block positions of the player's pets as last sent by the server; static, so every
     * overlay instance reads the same set, and it is matched against EntityData.position() in
     * gridChanged.
     */
    private static final LongSet PET_POSITIONS = new LongOpenHashSet();
    PoseStack localPose = new PoseStack();
    /**
     * Per-entity-type vertex cache with four slots: 0 stored direction markers (with color), 1
     * stored icons, 2 live direction markers (with color), 3 live icons; the slot formats must
     * match the builders used in renderMapContents.
     */
    VertexCache.TypedArrayCache<EntityType<?>> entities = new VertexCache.TypedArrayCache<>(10000, DefaultVertexFormat.POSITION_TEX_COLOR, DefaultVertexFormat.POSITION_TEX, DefaultVertexFormat.POSITION_TEX_COLOR, DefaultVertexFormat.POSITION_TEX);

    /**
     * Direction and pet toggles also rebuild the grid, because gridChanged bakes markers only when
     * one of them is set.
     */
    PregenIconCheckBox.IconCheckboxState drawEntityDirections = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_ENTITY_DIRECTIONS.get(), MapIcons.ENTITY_DIRECTIONS).withStateListener(this.updateGrid(MapConfigs.Client.save(MapConfigs.Client.SHOW_ENTITY_DIRECTIONS)));
    PregenIconCheckBox.IconCheckboxState drawUnloaded = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_UNLOADED_ENTITIES.get(), MapIcons.UNLOADED_ENTITIES).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_UNLOADED_ENTITIES));
    PregenIconCheckBox.IconCheckboxState drawFarY = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_SIMILAR_Y.get(), MapIcons.ENTITY).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_SIMILAR_Y));
    PregenIconCheckBox.IconCheckboxState drawEntities = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_ENTITIES.get(), MapIcons.ENTITY).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_ENTITIES));
    PregenIconCheckBox.IconCheckboxState drawPets = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_PETS.get(), MapIcons.PETS).withStateListener(this.updateGrid(MapConfigs.Client.save(MapConfigs.Client.SHOW_PETS)));
    /**
     * Entity-type counts shown in the side list; the selected row becomes the type filter for
     * drawing.
     */
    PregenList.ListState<EntityCount> entityCounts = new PregenList.ListState<EntityCount>(new EntityCount[0]).setItemHeight(11).setSelectable(true);

    /**
     * Screen area of the sub-option panel, registered in init as blocking and switched on only
     * while the panel is shown.
     */
    BasePregenScreen.ToggleRect rect = new BasePregenScreen.ToggleRect(0, 0, 0, 0);
    /**
     * dataChanged defers the count rebuild to tick; wasDrawn records that live slots were filled
     * so they are cleared once after live drawing stops.
     */
    boolean dataChanged = false, wasDrawn = false;
    ResourceKey<Level> lastDim;

    @Override
    public String getName() {
        return OVERLAY_ID;
    }

    /**
     * Null when no row is selected, which the draw calls treat as showing every type.
     */
    public EntityType<?> getEntityFilter() {
        return entityCounts.getSelected() == null ? null : entityCounts.getSelected().getType();
    }

    public boolean isDrawingEntities() {
        return this.drawEntities.isChecked();
    }

    public boolean isDrawingEntityDirections() {
        return this.drawEntityDirections.isChecked();
    }

    private static Comparator<Object2IntMap.Entry<EntityType<?>>> createSorter() {
        Comparator<Object2IntMap.Entry<EntityType<?>>> result = Comparator.comparingInt(o -> o.getIntValue());
        return result.reversed();
    }

    @Override
    public void init() {
        //Registering checkboxes
        boolean myMode = map.getButtonBox().isCurrentIndex(1);
        // Sub-options start visible only when the button box is already on index 1; they are
        // stacked 14 pixels apart below the main toggle.
        map.iconCheckbox(27, 11, 14, 14, Align.CENTER, Align.START, this.drawEntities).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.entityoverlay.button"));
        map.iconCheckbox(27, 25, 14, 14, Align.CENTER, Align.START, this.drawEntityDirections).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.entityoverlay.direction")).visible = myMode;
        map.iconCheckbox(27, 39, 14, 14, Align.CENTER, Align.START, this.drawUnloaded).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.entityoverlay.unloaded")).visible = myMode;
        map.iconCheckbox(27, 53, 14, 14, Align.CENTER, Align.START, this.drawFarY).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.entityoverlay.far_y")).visible = myMode;
        map.iconCheckbox(27, 67, 14, 14, Align.CENTER, Align.START, this.drawPets).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.entityoverlay.pets")).visible = myMode;
        map.addCounts(entityCounts, TextUtil.translate("gui.chunk_pregen.servermap.overlays.entityoverlay.stats"));
        // Blocks the same rectangle that renderGuiBackground paints as the panel background.
        map.addBlockingRect(this.rect = BasePregenScreen.ToggleRect.ofArea(map.centerX() + 24, 28, map.centerX() + 44, 84));
    }

    @Override
    public void tick() {
        // Recounts only after a data change and when the provider allows an update; the flag is
        // reset first so a later change during the fetch is not lost.
        if (this.dataChanged && this.provider.shouldUpdateInfo(this.drawEntities)) {
            dataChanged = false;
            List<EntityCount> counts = new ArrayList<>();
            GlobalMap.INSTANCE.fetchEntities((type, list) -> {
                if (EntityIcons.INSTANCE.isHidden(type)) return;
                EntityCount count = new EntityCount(type, list.size());
                counts.add(count);
                // Carries the previous selection over to the new entry for the same type, since
                // the list is replaced with fresh objects below.
                if (this.provider.isSelected(this.entityCounts.getSelected(), count, EntityCount::getType))
                    this.entityCounts.setSelected(count);
            });
            // Largest counts first; hidden types were skipped above and never appear.
            counts.sort(Comparator.comparingInt(EntityCount::getCount).reversed());
            this.entityCounts.replace(counts);
        }

        // Requests pet positions every 1200 provider ticks and immediately after the map's
        // dimension differs from the last one requested.
        if (this.provider.getTick() % 1200 == 0 || this.lastDim != GlobalMap.INSTANCE.dimension()) {
            this.lastDim = GlobalMap.INSTANCE.dimension();
            NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.PetsRequest(this.lastDim));
        }
    }

    @Override
    public void dataChanged() {
        this.dataChanged = true;
    }

    /**
     * Replaces the whole set rather than merging, so pets missing from the latest reply disappear.
     */
    public static void onPositionsReceived(long[] data) {
        PET_POSITIONS.clear();
        PET_POSITIONS.addAll(LongArrayList.wrap(data));
    }

    /**
     * Wraps a config-saving listener so the cached grid is rebuilt right after the new state is
     * saved.
     */
    private Consumer<Boolean> updateGrid(Consumer<Boolean> stateChanged) {
        return checked -> {
            stateChanged.accept(checked);
            this.gridChanged(this.map.getArea());
        };
    }

    @Override
    public void gridChanged(GlobalMap.ViewedArea area) {
        // Stored slots are always emptied; when zoomed out to 20 or more regions wide nothing is
        // rebuilt, so no stored entities draw.
        entities.clear();
        if (area.regionWidth() >= 20) return;

        Level level = Minecraft.getInstance().level;
        // Returns true for positions whose chunk the client has loaded, but only when live
        // entities are enabled and the map shows the player's own dimension; those entities are
        // drawn from live data instead. Example: block x 37, z -5 maps to chunk (2, -1).
        LongPredicate liveDraw = (level == null || !GlobalMap.INSTANCE.dimension().equals(level.dimension()) || !MapConfigs.Client.LIVE_ENTITIES.get()) ? pos -> false : pos -> level.getChunkSource().hasChunk(BlockPos.getX(pos) >> 4, BlockPos.getZ(pos) >> 4);

        // Icon scale follows the inverse of the map scale, clamped: mapScale 0.25 gives 4, clamped
        // to 2, so icons are 16 units wide; mapScale 2 gives 0.5, so 4 units.
        float scale = Mth.clamp(1 / provider.mapScale(), 0.125F, 2);
        float base = scale * 8;
        float half = base * 0.5F;
        double playerY = Minecraft.getInstance().player.getY();
        boolean draw = drawEntityDirections.isChecked();
        TextureAtlasSprite rotation = EntityIcons.INSTANCE.getRotation();
        GlobalMap.INSTANCE.fetchEntities(area, (type, list) -> {
            if (EntityIcons.INSTANCE.isHidden(type))
                return;
            VertexCache.IVertexArray writer = entities.write(type);
            TextureAtlasSprite sprite = EntityIcons.INSTANCE.getSprite(type);
            EntityData data;
            float xOff;
            float zOff;
            boolean isPet;
            int m = list.size();
            for (int i = 0; i < m; i++) {
                data = list.get(i);
                // Keeps an entity only if its chunk is not live-drawn and it is within RANGE of
                // the player's Y or far-Y display is on.
                if (!liveDraw.test(data.position()) && !(Math.abs(playerY - data.y()) > RANGE && !this.drawFarY.isChecked())) {
                    isPet = PET_POSITIONS.contains(data.position()) && this.drawPets.isChecked();
                    // A pet still gets a marker when directions are off, so it stays
                    // distinguishable.
                    if (draw || isPet) {
                        this.localPose.pushPose();
                        xOff = data.x();
                        zOff = data.z();
                        this.localPose.translate(xOff, zOff, 0);
                        // Rotates the marker around the entity's own position: translate there,
                        // rotate by the stored rotation plus 180 degrees, translate back.
                        this.localPose.mulPose(Axis.ZP.rotationDegrees((float) data.rotation() + 180.0F));
                        this.localPose.translate(-xOff, -zOff, 0);
                        // Marker is 2×base wide and 4×base tall, starting one base left and above
                        // the entity; with scale 1 that is 16 by 32 spanning x-8..x+8 and
                        // z-8..z+24 before rotation.
                        map.renderColorTexture(this.localPose, xOff - base, zOff - base, 16.0F * scale, 32.0F * scale, rotation, data.getColor(isPet, type), writer.get(0));
                        this.localPose.popPose();
                    }

                    // Icon is a base-sized square centred on the entity, written to the
                    // stored-icon slot.
                    map.renderTexture(null, data.x() - half, data.z() - half, base, base, sprite, writer.get(1));
                }
            }
        });
    }

    @Override
    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        FullMapScreen.IndexedBox box = map.getButtonBox();
        // Hovering the main toggle switches the button box to this overlay's index, which reveals
        // the sub-options and panel.
        if (this.drawEntities.isHovered(mouseX, mouseY))
            box.setCurrentIndex(1);
        boolean hovered = box.isCurrentIndex(1);
        if (drawEntityDirections.getOwner() != null) drawEntityDirections.getOwner().visible = hovered;
        if (drawFarY.getOwner() != null) drawFarY.getOwner().visible = hovered;
        if (drawUnloaded.getOwner() != null) drawUnloaded.getOwner().visible = hovered;
        if (drawPets.getOwner() != null) drawPets.getOwner().visible = hovered;
        // Panel background and blocking rect follow the same hovered state so clicks are only
        // blocked while the panel is visible.
        if (hovered) map.drawSimpleRect(graphics.pose(), map.centerX() + 24, 28, map.centerX() + 44, 84, 0xFFC6C6C6, 14, false);
        this.rect.setActive(hovered);
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        // Everything is drawn in the post-elements layer and only while the main entity toggle is
        // on.
        if (layer == OverlayLayer.POST_ELEMENTS) {
            if (this.drawEntities.isChecked()) {
                Tesselator tes = Tesselator.getInstance();
                BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);


                ClientLevel level = Minecraft.getInstance().level;
                // Live slots are rebuilt each frame from the client world and merged into the
                // drawable cache.
                if (GlobalMap.INSTANCE.dimension().equals(level.dimension()) && MapConfigs.Client.LIVE_ENTITIES.get()) {
                    this.wasDrawn = true;
                    this.renderLiveEntities(level, area);
                    this.entities.mergeLocals();
                }
                else if (this.wasDrawn) {
                    this.entities.drawLocal(null, cache -> cache.clear(2, 3));
                    this.entities.mergeLocals();
                    this.wasDrawn = false;
                }

                //Direction markers
                EntityCount count = entityCounts.getSelected();
                // Marker pass: stored markers (slot 0) only when unloaded entities are shown, live
                // markers (slot 2) always; both use the colored format.
                if (this.drawEntityDirections.isChecked() || this.drawPets.isChecked()) {
                    entities.draw(count == null ? null : count.getType(), cache -> {
                        if (this.drawUnloaded.isChecked())
                            cache.draw(0, builder);
                        cache.draw(2, builder);
                    });
                }

                // Both passes bind the same entity texture; they differ only in shader and vertex
                // format.
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                RenderSystem.setShaderTexture(0, EntityIcons.INSTANCE.getTexture());
                BasePregenScreen.drawWithShader(builder);

                //Entity icons
                BufferBuilder entityBuilder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
                // Icon pass mirrors the marker pass with slots 1 and 3 and the uncolored format.
                entities.draw(count == null ? null : count.getType(), cache -> {
                    if (this.drawUnloaded.isChecked())
                        cache.draw(1, entityBuilder);
                    cache.draw(3, entityBuilder);
                });

                RenderSystem.setShader(GameRenderer::getPositionTexShader);
                RenderSystem.setShaderTexture(0, EntityIcons.INSTANCE.getTexture());
                BasePregenScreen.drawWithShader(entityBuilder);
            }
        }
    }

    @Override
    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<MapOverlay.TooltipCollection> listener) {
        // No tooltips outside the map, when zoomed out to 20 or more regions wide, or when
        // entities are hidden.
        if (!this.provider.isInsideMap(mouseX, mouseY) || this.provider.getArea().regionWidth() >= 20 || !this.drawEntities.isChecked()) return;

        int worldX = this.provider.worldX(mouseX);
        int worldZ = this.provider.worldZ(mouseY);
        // Half-width of the hover box in blocks: mapScale 1 gives zoom 4 and 8 blocks; mapScale 8
        // gives 1/8, raised to 0.25, so zoom 1 and 2 blocks.
        float zoom = Math.max(0.25F, 1 / this.provider.mapScale()) * 4;
        int scale = (int) (2 * zoom);
        int minX = worldX - scale;
        int minZ = worldZ - scale;
        int maxX = worldX + scale;
        int maxZ = worldZ + scale;
        Object2IntLinkedOpenHashMap<EntityType<?>> entities = new Object2IntLinkedOpenHashMap<>();
        ClientLevel level = Minecraft.getInstance().level;
        double playerY = Minecraft.getInstance().player.getY();

        // In live mode, counts loaded non-player entities inside the hover box over the full build
        // height, filtered by the same Y range as drawing.
        if (GlobalMap.INSTANCE.dimension().equals(level.dimension()) && MapConfigs.Client.LIVE_ENTITIES.get()) {
            double yOff;
            for (Entity entity : level.getEntities((Entity) null, new AABB(minX, level.getMinBuildHeight(), minZ, maxX, level.getMaxBuildHeight(), maxZ), MapChunk.NON_PLAYER)) {
                yOff = playerY - entity.getY();
                if (!(yOff < -RANGE) && !(yOff > RANGE) || this.drawFarY.isChecked())
                    entities.addTo(entity.getType(), 1);
            }

            // If the cursor's chunk is loaded, only the live counts are used (even when empty);
            // otherwise they are discarded and stored data is searched instead.
            if (level.getChunkSource().hasChunk(worldX >> 4, worldZ >> 4)) {
                if (entities.size() > 0) {
                    TooltipCollection text = new TooltipCollection(TextUtil.translateStyled("gui.chunk_pregen.servermap.overlays.entityoverlay.tooltip", ChatFormatting.BOLD));
                    List<Object2IntMap.Entry<EntityType<?>>> result = new ObjectArrayList<>(entities.object2IntEntrySet());
                    result.sort(SORTER);
                    for (Object2IntMap.Entry<EntityType<?>> entry : result)
                        text.add(TextUtil.empty().append(entry.getKey().getDescription()).append(" x" + entry.getIntValue()));
                    listener.accept(text);
                }
                return;
            }
            else entities.clear();
        }

        // Fetches stored entities around the cursor's chunk coordinates, offset by 16 chunks with
        // size 32 in both axes, then keeps only those inside the hover box.
        GlobalMap.INSTANCE.fetchEntities(new GlobalMap.ViewedArea((worldX >> 4) - 16, (worldZ >> 4) - 16, 32, 32), (type, list) -> {
            if (EntityIcons.INSTANCE.isHidden(type))
                return;
            int m = list.size();
            EntityData data;
            double yOff;
            for (int i = 0; i < m; i++) {
                data = list.get(i);
                yOff = playerY - data.y();
                // Same inclusive ±RANGE test as the live path, so both sources agree on which
                // entities count.
                if (!(yOff < -RANGE) && !(yOff > RANGE) || this.drawFarY.isChecked()) {
                    int x = data.x();
                    int z = data.z();
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        entities.addTo(type, 1);
                    }
                }
            }
        });

        // An empty result produces no tooltip at all.
        if (entities.size() <= 0) return;

        TooltipCollection text = new TooltipCollection(TextUtil.translateStyled("gui.chunk_pregen.servermap.overlays.entityoverlay.tooltip", ChatFormatting.BOLD));
        List<Object2IntMap.Entry<EntityType<?>>> result = new ObjectArrayList<>(entities.object2IntEntrySet());
        result.sort(SORTER);
        for (Object2IntMap.Entry<EntityType<?>> entry : result)
            text.add(TextUtil.empty().append(entry.getKey().getDescription()).append(" x" + entry.getIntValue()));
        listener.accept(text);
    }

    /**
     * Rebuilds the live slots from all entities the client renders, grouped by type in encounter
     * order; only non-player entities inside the viewed area and within the Y range are kept.
     */
    private void renderLiveEntities(ClientLevel level, GlobalMap.ViewedArea area) {
        double playerY = Minecraft.getInstance().player.getY();
        Map<EntityType<?>, List<Entity>> mappedEntities = new Object2ObjectLinkedOpenHashMap<>();
        double yOff;
        for (Entity entity : level.entitiesForRendering()) {
            // Skips entities outside the viewed area and those failing MapChunk.NON_PLAYER.
            if (!area.isBlockInside(entity.blockPosition()) || !MapChunk.NON_PLAYER.test(entity))
                continue;
            yOff = playerY - entity.getY();
            if ((yOff < -RANGE || yOff > RANGE) && !this.drawFarY.isChecked())
                continue;
            mappedEntities.computeIfAbsent(entity.getType(), key -> new ObjectArrayList<>()).add(entity);
        }

        float scale = Mth.clamp(1 / this.provider.mapScale(), 0.125F, 2);
        float base = scale * 8;
        float half = base * 0.5F;
        boolean draw = drawEntityDirections.isChecked();
        TextureAtlasSprite rotation = EntityIcons.INSTANCE.getRotation();
        UUID playerId = Minecraft.getInstance().player.getUUID();

        // Clears live slots of every type first, so types with no entity this frame leave nothing
        // behind.
        this.entities.drawLocal(null, cache -> cache.clear(2, 3));
        mappedEntities.forEach((type, list) -> {
            if (EntityIcons.INSTANCE.isHidden(type))
                return;
            VertexCache.CacheArray writer = this.entities.writeLocal(type);
            // Clears only this type's live slots. Types with no live entities this frame were
            // already cleared by drawLocal above.
            writer.clear(2, 3);
            TextureAtlasSprite sprite = EntityIcons.INSTANCE.getSprite(type);
            int m = list.size();
            Entity entity;
            Vec3 pos;
            boolean isPet;
            int color;
            for (int i = 0; i < m; i++) {
                entity = list.get(i);
                pos = entity.position();

                // A live entity counts as a pet when its owner matches the local player's UUID and
                // pet display is on; the server-sent position set is not used here.
                isPet = Objects.equal(playerId, EntityData.getOwner(entity)) && this.drawPets.isChecked();
                if (draw || isPet) {
                    color = EntityData.getColor(isPet, EntityData.isHostile(entity), entity instanceof Npc, (entity instanceof LivingEntity living && living.isBaby()), type);
                    entity.getType().getCategory().describeConstable();
                    this.localPose.pushPose();
                    this.localPose.translate(pos.x(), pos.z(), 0);
                    // Live markers rotate by the entity's current yaw, without the 180-degree
                    // offset used for stored data.
                    this.localPose.mulPose(Axis.ZP.rotationDegrees(entity.getYRot()));
                    this.localPose.translate(-pos.x(), -pos.z(), 0);
                    map.renderColorTexture(this.localPose, (float) pos.x() - base, (float) pos.z() - base, 16.0F * scale, 32.0F * scale, rotation, color, writer.get(2));
                    this.localPose.popPose();
                }

                // Live icon drawn the same way as stored ones but into slot 3.
                map.renderTexture(null, (float) pos.x() - half, (float) pos.z() - half, base, base, sprite, writer.get(3));
            }
        });
    }
}
