/*
 * Draws semi-transparent highlights over map chunks that match the filters currently selected in
 * StatsOverlay, EntityOverlay and StructureOverlay. tick compares those filters with the last
 * snapshot and rebuilds only when one changed or dataChanged was signalled. A rebuild sends one
 * predicate per active filter to GlobalMap, feeds the matches into one greedy mesher per filter,
 * and writes the merged quads into a vertex cache. renderMapContents then only replays that cache.
 * init must run before tick, because tick reads the overlays that init looks up.
 */
package velrifen.client.map.overlays;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Matrix4fStack;

import velrifen.base.impl.VertexCache;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.ICacheHolder;
import velrifen.client.map.utils.greedy.GreedyMesher;

public class ChunkOverlay extends MapOverlay {

  VertexCache.BufferedVertexCache overlayCache = new VertexCache.BufferedVertexCache(10000, DefaultVertexFormat.POSITION_COLOR);

  StatsOverlay          overlay;
  EntityOverlay         entityOverlay;
  StructureOverlay      structureOverlays;

  /**
   * Set by dataChanged so the next tick rebuilds even when no filter changed.
   */
  boolean dataChanged = false;

  BlockEntityType<?> lastBlock = null;
  EntityType<?> lastEntity = null;
  ResourceLocation lastBiome = null;
  ResourceLocation last3DBiome = null;
  ResourceLocation lastStructure = null;
  TagKey<Block> lastTag = null;


  /**
   * These predicates read the last* fields when they are tested, not when they are created, so
   * they always use the snapshot taken in tick.
   */
  Predicate<ICacheHolder> biomeFilter = T->T.hasBiome(lastBiome);
  Predicate<ICacheHolder> biome3DFilter = T->T.has3DBiome(last3DBiome);
  Predicate<ICacheHolder> blockFilter = T->T.hasBlockEntity(lastBlock);
  Predicate<ICacheHolder> entityFilter = T->T.hasEntityType(lastEntity);
  Predicate<ICacheHolder> structureFilter = T->T.hasStructure(lastStructure);
  Predicate<ICacheHolder> tagsFilter = T->T.hasTag(lastTag);
  @Override
  public String getName() {
    return "ChunkOverlay";
  }

  @Override
  public void init() {
    overlay = (StatsOverlay) provider.getOverlay("StatsOverlay");
    entityOverlay = (EntityOverlay) provider.getOverlay("EntityOverlay");
    structureOverlays = (StructureOverlay) provider.getOverlay("StructureOverlay");
  }

  @Override
  public void tick() {
    // Skips the rebuild unless map data changed or any of the six filters differs from its
    // snapshot. Objects.equals also treats two nulls as equal.
    if (!dataChanged && Objects.equals(overlay.getBlockFilter(), lastBlock) && Objects.equals(overlay.getBiomeFilter(), lastBiome) &&
        Objects.equals(overlay.get3DBiomeFilter(), last3DBiome) && Objects.equals(entityOverlay.getEntityFilter(), lastEntity) &&
         Objects.equals(structureOverlays.getStructureFilter(), lastStructure) && Objects.equals(overlay.getBlockTagFilter(), lastTag)) {
      return;
    }
    dataChanged = false;
    lastBlock = overlay.getBlockFilter();
    lastEntity = entityOverlay.getEntityFilter();
    lastBiome = overlay.getBiomeFilter();
    last3DBiome = overlay.get3DBiomeFilter();
    lastStructure = structureOverlays.getStructureFilter();
    lastTag = overlay.getBlockTagFilter();
    // Clears the cache before deciding whether any filter is active, so clearing every filter
    // leaves nothing to draw.
    overlayCache.clear();


    List<Predicate<ICacheHolder>> filters = new ObjectArrayList<>(5);
    IntList colors = new IntArrayList(5);

    // Each active filter adds its predicate and colour at the same index. The index links the
    // GlobalMap callback to a mesher and that mesher to its colour. The colours are ARGB with
    // alpha 0x80, so the highlights stay about half transparent.
    addIfNeeded(lastBiome, biomeFilter, 0x80_FFFF00, filters, colors);
    addIfNeeded(last3DBiome, biome3DFilter, 0x80_AA5500, filters, colors);
    addIfNeeded(lastBlock, blockFilter, 0x80_FF00FF, filters, colors);
    addIfNeeded(lastEntity, entityFilter, 0x80_00FF00, filters, colors);
    addIfNeeded(lastStructure, structureFilter, 0x80_00FFFF, filters, colors);
    addIfNeeded(lastTag, tagsFilter, 0x80_0055AA, filters, colors);

    // With no active filter, the method returns before finish is called. renderMapContents never
    // draws in that state because all the last* fields are null.
    if (filters.size() <= 0)return;

    GreedyMesher[] mesher = new GreedyMesher[filters.size()];
    Arrays.setAll(mesher, T-> new GreedyMesher());
    // GlobalMap reports each matching holder together with the index of the predicate it matched,
    // and the holder is stored in the mesher at that index.
    GlobalMap.INSTANCE.collectChunkInfo(filters.toArray(Predicate[]::new), (G,I)->mesher[I].store(G));
    int m = colors.size();
    for(int i = 0; i < m; ++i) {
      int color = colors.getInt(i);
      // The mesher merges stored cells into rectangles, and each rectangle becomes one quad in the
      // cache with that filter's colour.
      mesher[i].mesh((x,y,z,w) -> FullMapScreen.drawQuadArea(null, x,y,z,w, overlayCache, color));
    }
    overlayCache.finish(VertexFormat.Mode.QUADS);
  }

  private void addIfNeeded(Object test, Predicate<ICacheHolder> filter, int color, List<Predicate<ICacheHolder>> filters, IntList colors) {
    // A null filter value means that filter is off, so nothing is added.
    if (test == null) return;
    filters.add(filter);
    colors.add(color);
  }


  @Override
  public void dataChanged() {
    dataChanged = true;
  }

  @Override
  public void cleanCaches() {
    // Frees the cache's buffers.
    overlayCache.delete();
  }

  @Override
  public void renderMapContents(GuiGraphics gfx, Matrix4fStack pose, GlobalMap.ViewedArea vArea, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
    if (layer == OverlayLayer.PRE_ELEMENTS) {
      // Draws only during the PRE_ELEMENTS pass, and only if at least one filter was active at the
      // last rebuild, which is when the cache was finished.
      if (lastBlock != null || lastEntity != null || last3DBiome != null || lastBiome != null || lastStructure != null || lastTag != null) {
        overlayCache.draw();
      }
    }
  }
}
