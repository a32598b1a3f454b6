/*
 * Draws per-region lists of block entity and entity counts as icon grids on the map, and supplies
 * hover tooltips for the same icons. Rebuilding is lazy: gridChanged and dataChanged only set a
 * flag, and the next tick clears regionInfos and refills it from GlobalMap counts for the
 * provider's area. It refills only when the grid overlay is enabled and bit 2 of gridMode is set,
 * then sorts each region's list by size. renderMapContents and fetchTooltips repeat the same
 * layout math (20 px cells, scale, top offset, cell cap), so tooltips line up with the drawn icons
 * only while both stay identical.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;
import velrifen.client.map.utils.types.IMapEntry;
import velrifen.client.utils.EntityIcons;
import velrifen.common.utils.misc.PosMath;

public class RegionOverlay extends MapOverlay {
    /**
     * Largest size first, so the biggest counts land in the first cells and survive the cell cap.
     */
    private static final Comparator<IMapEntry> SORTER = Comparator.comparingInt(IMapEntry::size).reversed();
    /**
     * Keyed by the packed region coordinate that ChunkPos.getX/getZ read back; the linked map
     * keeps insertion order for iteration.
     */
    Long2ObjectMap<List<IMapEntry>> regionInfos = new Long2ObjectLinkedOpenHashMap<>();
    GridOverlay overlay;
    EntityOverlay entityOverlay;
    StatsOverlay statOverlay;
    /**
     * Starts false, so nothing is built until the first grid or data change.
     */
    boolean dataChanged = false;
    PregenIconCheckBox.IconCheckboxState drawEntities = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.REGION_ENTITIES);
    PregenIconCheckBox.IconCheckboxState drawBlocks = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.REGION_TILES);

    @Override
    public String getName() {
        return "RegionOverlay";
    }

    @Override
    public void init() {
        map.iconCheckbox(-113, -26, 14, 14, Align.CENTER, Align.END, drawBlocks).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.regionoverlay.blocks"));
        map.iconCheckbox(-99, -26, 14, 14, Align.CENTER, Align.END, drawEntities).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.regionoverlay.entities"));
        // These casts assume the provider has registered overlays of exactly these types under
        // these names; tick and rendering use the results without null checks.
        overlay = (GridOverlay) provider.getOverlay("GridOverlay");
        entityOverlay = (EntityOverlay) provider.getOverlay("EntityOverlay");
        statOverlay = (StatsOverlay) provider.getOverlay("StatsOverlay");
    }

    @Override
    public void tick() {
        if(!dataChanged)
            return;
        // The flag is cleared first, and regionInfos is emptied even when the rebuild below is
        // skipped, so nothing stale is drawn.
        this.dataChanged = false;
        regionInfos.clear();
        if(overlay.isEnabled() && (provider.gridMode() & 2) != 0) {
            GlobalMap.INSTANCE.countBlockEntities(provider.getArea(), (e, p) -> {
                // computeIfAbsent lets the block pass and the entity pass append to one shared
                // list per region.
                List<IMapEntry> entries = regionInfos.computeIfAbsent(p, k -> new ObjectArrayList<>());
                for(Map.Entry<BlockEntityType<?>, GlobalMap.BlockEntityCount> entry : e.entrySet()) {
                    entries.add(new IMapEntry.BlockEntry(entry.getKey(), entry.getValue()));
                }
            });
            GlobalMap.INSTANCE.countEntities(provider.getArea(), (e, p) -> {
                List<IMapEntry> entries = regionInfos.computeIfAbsent(p, k -> new ObjectArrayList<>());
                for(Object2IntMap.Entry<EntityType<?>> entry : e.object2IntEntrySet()) {
                    // Hidden entity types are skipped, which can leave a region with an empty
                    // list; fetchTooltips checks for that.
                    if(EntityIcons.INSTANCE.isHidden(entry.getKey()))
                        continue;
                    entries.add(new IMapEntry.EntityEntry(entry.getKey(), entry.getIntValue()));
                }
            });
            // Sorting after both passes interleaves block and entity entries by size.
            regionInfos.values().forEach(v -> v.sort(SORTER));
        }
    }

    // Rebuild the list after changing state
    @Override
    public void gridChanged(GlobalMap.ViewedArea area) {
        this.dataChanged = true;
    }

    @Override
    public void dataChanged() {
        this.dataChanged = true;
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        // Draws only on the post-elements layer, at map scale 0.035 or above, with grid bit 2 set
        // and at least one of the two checkboxes on.
        if(layer == OverlayLayer.POST_ELEMENTS && provider.mapScale() >= 0.035F && (provider.gridMode() & 0x02) != 0 && (drawEntities.isChecked() || drawBlocks.isChecked())) {
            float extraScale = provider.regionScale();
            // ourScale never drops below 1. Example: regionScale 2 gives ourScale 1.5, invScale
            // about 0.667, and limit (int)(512/30) = 17 columns per row.
            float ourScale = Math.max(1F, extraScale * 0.75F);
            float invScale = 1 / ourScale;
            int limit = (int)(512F / (20F * ourScale));

            viewMatrix.pushMatrix();
            viewMatrix.scale(ourScale, ourScale, 1F);
            RenderSystem.applyModelViewMatrix();
            // Lifts the icons to z 200 so they draw above the map; undone after the loop, and the
            // depth clear afterwards keeps later drawing from being hidden behind them.
            graphics.pose().translate(0, 0, 200);
            boolean isDrawing = overlay.isDrawingPos();
            BlockEntityType<?> blockFilter = statOverlay.getBlockFilter();
            EntityType<?> entityFilter = entityOverlay.getEntityFilter();
            // Count text is drawn when a filter is active or when the view spans at most 10
            // regions.
            boolean drawText = blockFilter != null || entityFilter != null || area.regionWidth() <= 10;
            for(Long2ObjectMap.Entry<List<IMapEntry>> entry : Long2ObjectMaps.fastIterable(regionInfos)) {
                long pos = entry.getLongKey();
                float minX = ChunkPos.getX(pos) * 512F;
                float minZ = ChunkPos.getZ(pos) * 512F;
                int index = 0;

                // Only regions with even X and Z carry grid position text, and only while the grid
                // draws positions; there the icons start 40 px down instead of 10.
                boolean textPresent = (ChunkPos.getX(pos) & 0x01) == 0 && (ChunkPos.getZ(pos) & 0x01) == 0 && isDrawing;
                int offset = textPresent ? 40 : 10;
                // Rows that fit below the offset, minus one row when text is present. At ourScale
                // 1 with text: (472/20) = 23, minus 1 = 22 rows; times limit 25 gives 550 cells.
                // Without text: 25 rows times 25 gives 625.
                int max = (int)((512F - offset) / (20F * ourScale)) - (textPresent ? 1 : 0);
                int end = max * limit;
                for(IMapEntry entries : entry.getValue()) {
                    if(!entries.isAllowedToRender(blockFilter, entityFilter, drawEntities.isChecked(), drawBlocks.isChecked()))
                        continue;
                    // Region origins are multiplied by invScale because the view matrix is scaled
                    // by ourScale, which keeps positions in world units; columns are 20 px apart
                    // with a 10 px margin.
                    int x = (int)(minX * invScale + (index % limit) * 20F) + 10;
                    int z = (int)(minZ * invScale) + offset + (index / limit) * 20; // Offset the start by 40 pixels when the grid text is present
                    entries.draw(graphics, this.map, this.map.font(), x, z, drawText);
                    // index counts only entries that pass the filter, so filtered entries take no
                    // cell.
                    if(++index >= end)
                        break;
                }
            }
            graphics.pose().translate(0, 0, -200);
            viewMatrix.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        }
    }

    @Override
    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<TooltipCollection> listener) {
        if(!provider.isInsideMap(mouseX, mouseY))
            return;
        // Same conditions as rendering apart from the layer; !(scale < 0.035) matches the >= test
        // used there.
        if(!(provider.mapScale() < 0.035F) && (provider.gridMode() & 0x02) != 0 && (drawEntities.isChecked() || drawBlocks.isChecked())) {
            int minX = provider.worldX(mouseX);
            int minZ = provider.worldZ(mouseY);
            // The mouse is mapped to a world block and then to the region key that regionInfos
            // uses.
            long region = PosMath.blockToRegion(minX, minZ);
            List<IMapEntry> entries = regionInfos.get(region);
            if(entries == null || entries.isEmpty()) return;
            int regionX = PosMath.regionToBlockX(region);
            int regionZ = PosMath.regionToBlockZ(region);
            float extraScale = provider.regionScale();
            float ourScale = Math.max(1F, extraScale * 0.75F);
            float invScale = 1 / ourScale;
            int limit = (int)(512F / (20F * ourScale));
            BlockEntityType<?> blockFilter = statOverlay.getBlockFilter();
            EntityType<?> entityFilter = entityOverlay.getEntityFilter();
            List<Component> result = new ObjectArrayList<>();
            int index = 0;

            // Same offset rule as rendering; below, offset == 40 stands in for textPresent when
            // computing the cell cap.
            int offset = (ChunkPos.getX(region) & 0x01) == 0 && (ChunkPos.getZ(region) & 0x01) == 0 && overlay.isDrawingPos() ? 40 : 10;
            int end = ((int)((512F - offset) / (20F * ourScale)) - (offset == 40 ? 1 : 0)) * limit;
            for(IMapEntry entry : entries) {
                if(!entry.isAllowedToRender(blockFilter, entityFilter, drawEntities.isChecked(), drawBlocks.isChecked()))
                    continue;
                int x = (int)(regionX * invScale + (index % limit) * 20F) + 10;
                int z = (int)(regionZ * invScale) + offset + (index / limit) * 20; // Offset the start by 40 pixels when the grid text is present
                // Gives the entry its cell position and the hovered block position, both in the
                // scaled layout space and converted through provider.mouseX/mouseY, so it can test
                // whether the cursor is over its cell.
                entry.addTooltips(provider.mouseX(x), provider.mouseY(z), provider.mouseX((int)(minX * invScale)), provider.mouseY((int)(minZ * invScale)), invScale, result::add);
                if(++index >= end)
                    break;
            }
            if(result.isEmpty())
                return;
            TooltipCollection collection = new TooltipCollection(TextUtil.translateStyled("gui.chunk_pregen.servermap.overlays.regionoverlay.tooltip", ChatFormatting.BOLD));
            result.forEach(collection::add);
            // A fixed priority of 101 for this collection among the gathered tooltips.
            collection.withPriority(101);
            listener.accept(collection);
        }
    }
}
