/*
 * Shows located structures on the map: per-type counts in a selectable list, icons with shaded
 * backgrounds drawn over the map, and tooltips naming the structures under the cursor. Two
 * checkboxes, persisted to the client config, toggle structure display and the hiding of structure
 * types that appear too often. tick rebuilds the counts list after dataChanged, while redraw
 * rebuilds cached vertex data when the grid changes or the spam checkbox flips. renderMapContents
 * then draws that cache in two layers, passing the selected structure type along.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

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
import velrifen.client.map.utils.types.StructureStats;
import velrifen.client.utils.StructureIcons;
import velrifen.common.structures.StructureRef;

public class StructureOverlay extends MapOverlay {

	public static final String OVERLAY_ID = "StructureOverlay";
	/**
	 * Toggling spam hiding rebuilds the cached geometry right away, because the per-type limit is
	 * applied only while geometry is written; then it stores the new state.
	 */
	PregenIconCheckBox.IconCheckboxState drawSpamming = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.HIDE_STRUCTURE_SPAM.get(), MapIcons.STRUCTURE_SPAM).withBounds(32, 32).withStateListener(b -> {
		this.redraw();
		MapConfigs.Client.HIDE_STRUCTURE_SPAM.set(b);
		MapConfigs.Client.save();
	});
	/**
	 * Showing structures needs no redraw because rendering and tooltips check this box directly;
	 * it also shows or hides the spam checkbox once that box has an owner.
	 */
	PregenIconCheckBox.IconCheckboxState drawStructures = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_STRUCTURES.get(), MapIcons.STRUCTURES).withBounds(32, 32).withStateListener(b -> {
		if(drawSpamming.getOwner() != null)
			drawSpamming.getOwner().visible = b;
		MapConfigs.Client.SHOW_STRUCTURES.set(b);
		MapConfigs.Client.save();
	});
	/**
	 * Vertex data per structure id with two arrays each: index 0 holds position-color background
	 * quads and index 1 holds position-texture icon quads.
	 */
	VertexCache.TypedArrayCache<ResourceLocation> structures = new VertexCache.TypedArrayCache<>(1000, DefaultVertexFormat.POSITION_COLOR, DefaultVertexFormat.POSITION_TEX);
	PregenList.ListState<StructureStats> structureCounts = new PregenList.ListState<>(new StructureStats[0]).setItemHeight(11).setSelectable(true);
	boolean dataChanged = false;
	EntityOverlay neigboar;
	BasePregenScreen.ToggleRect rect = new BasePregenScreen.ToggleRect(0, 0, 0, 0);
	
	@Override
	public String getName() {
		return OVERLAY_ID;
	}

	@Override
	public void init() {
		map.iconCheckbox(41, 11, 14, 14, Align.CENTER, Align.START, drawStructures).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.structureoverlay.button"));
		// The spam checkbox starts visible only when the button box already has index 2 current;
		// renderGuiBackground keeps updating that afterwards.
		map.iconCheckbox(41, 25, 14, 14, Align.CENTER, Align.START, drawSpamming).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.structureoverlay.hide")).visible = map.getButtonBox().isCurrentIndex(2);
		this.map.addCounts(this.structureCounts, TextUtil.translate("gui.chunk_pregen.servermap.overlays.structureoverlay.stats"));
		this.neigboar = (EntityOverlay) map.getOverlay("EntityOverlay");
		// The blocking rect covers the same area as the panel drawn behind the spam checkbox and
		// is active only while that panel is shown.
		this.map.addBlockingRect(rect = BasePregenScreen.ToggleRect.ofArea(map.centerX()+38, 28, map.centerX()+58, 42));
	}
	
	public ResourceLocation getStructureFilter() {
		return this.structureCounts.getSelected() == null ? null : this.structureCounts.getSelected().getType();
	}
	
	@Override
	public void tick() {
		if(this.dataChanged && this.provider.shouldUpdateInfo(this.drawStructures)) {
			this.dataChanged = false;
			
			// The linked map keeps ids in first-seen order, and addTo sums sizes if an id is
			// reported more than once; hidden ids never enter it.
			Object2IntLinkedOpenHashMap<ResourceLocation> location = new Object2IntLinkedOpenHashMap<>();
			GlobalMap.INSTANCE.fetchStructures(found -> {
				for(Map.Entry<ResourceLocation, List<StructureRef>> entry : found.entrySet()) {
					ResourceLocation id = entry.getKey();
					if(StructureIcons.INSTANCE.isHidden(id))
						continue;
					List<StructureRef> refList = entry.getValue();
					location.addTo(id, refList.size());
				}
			});
			
			List<StructureStats> stats = new ObjectArrayList<>();
			location.forEach((structure, count) -> {
				StructureStats stat = new StructureStats(structure, count);
				// As in the other stats lists, a fresh stat takes over the selection when its type
				// matches the old selection.
				if(this.provider.isSelected(this.structureCounts.getSelected(), stat, StructureStats::getType))
					this.structureCounts.setSelected(stat);
				stats.add(stat);
			});
			
			// Sorted mode orders by structure id, otherwise by count, largest first.
			stats.sort(this.map.isSorted() ? Comparator.comparing(StructureStats::getType) : Comparator.comparingInt(StructureStats::getCount).reversed());
			
			this.structureCounts.replace(stats);
		}
	}
	
	@Override
	public void dataChanged() {
		this.dataChanged = true;
	}
	
	@Override
	public void gridChanged(GlobalMap.ViewedArea area) {
		redraw();
	}
	
	private void redraw() {
		GlobalMap.ViewedArea area = this.provider.getArea();
		// The cache is cleared first, so at region widths of 40 or more it stays empty.
		this.structures.clear();
		if (area.regionWidth() < 40) {
			// With spam hiding on, a type is skipped when it has more entries than twice the drawn
			// region count; with 5 drawn regions the limit is 10, so a type with 12 entries is
			// left out entirely. A limit of 0, from hiding being off or from no drawn regions,
			// draws every type.
			int count = !this.drawSpamming.isChecked() ? 0 : this.provider.getDrawnRegions() * 2;
			// Icon width in world units is 16 divided by the map scale, clamped between 2 and 128:
			// scale 1 gives 16, scale 4 gives 4, and scale 0.05 clamps to 128. innerWidth is half
			// of it, so icons are centred on the structure.
			float tempWidth = Mth.clamp(1f/this.provider.mapScale(), 0.125f, 8) * 16;
			float innerWidth = tempWidth * 0.5f;
			GlobalMap.INSTANCE.fetchStructures(area, found -> {
				for(Map.Entry<ResourceLocation, List<StructureRef>> entry : found.entrySet()) {
					ResourceLocation id = entry.getKey();
					List<StructureRef> entries = entry.getValue();
					if (!StructureIcons.INSTANCE.isHidden(id)) {
						if (count <= 0 || entries.size() <= count) {
							VertexCache.IVertexArray array = this.structures.write(id);
							for (StructureRef ref : entries) {
								// The background quad goes into array 0 in translucent grey and
								// the icon into array 1, matching the two formats the cache was
								// created with.
								FullMapScreen.drawQuadArea(null, (ref.centerX() - innerWidth), (ref.centerZ() - innerWidth), (ref.centerX() + innerWidth), (ref.centerZ() + innerWidth), array.get(0), 0xa05a5a5a);
								map.renderTexture(null, (ref.centerX() - innerWidth), (ref.centerZ() - innerWidth), tempWidth, tempWidth, StructureIcons.INSTANCE.getSprite(ref.getId()), array.get(1));
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	public void renderGuiBackground(GuiGraphics graphics, int xMouse, int yMouse, float partialTicks) {
		FullMapScreen.IndexedBox box = this.map.getButtonBox();
		// Hovering the structure checkbox makes index 2 current; the spam checkbox, its backing
		// panel and the blocking rect follow the current index, so they stay shown while index 2
		// remains current.
		if (this.drawStructures.isHovered(xMouse, yMouse))
			box.setCurrentIndex(2);
		boolean hovered = box.isCurrentIndex(2);
		if(this.drawSpamming.getOwner() != null)
			this.drawSpamming.getOwner().visible = hovered;
		if(hovered)
			map.drawSimpleRect(graphics.pose(), map.centerX()+38, 28, map.centerX()+58, 42, 0xffc6c6c6, 14, false);
		this.rect.setActive(hovered);
	}
	
	@Override
	public void renderMapContents(GuiGraphics graphics, Matrix4fStack mat, GlobalMap.ViewedArea area, OverlayLayer layer, int xMouse, int yMouse, float partialTicks) {
		if (this.drawStructures.isChecked() && area.regionWidth() <= 40) {
			// PRE_ELEMENTS draws background quads into the shared bulk builder; POST_ELEMENTS
			// builds its own texture buffer, binds the structure icon texture and draws the icons.
			// Both pass the selected type, or null when none is selected, to the cache's draw.
			if(layer == OverlayLayer.PRE_ELEMENTS) {
				StructureStats stat = this.structureCounts.getSelected();
				this.structures.draw(stat == null ? null : stat.getType(), array -> array.draw(DefaultVertexFormat.POSITION_COLOR, this.bulkBuilder));
			} else if(layer == OverlayLayer.POST_ELEMENTS) {
				Tesselator tes = Tesselator.getInstance();
				BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
				StructureStats stat = this.structureCounts.getSelected();
				this.structures.draw(stat == null ? null : stat.getType(), array -> array.draw(1, builder));
				RenderSystem.setShader(GameRenderer::getPositionTexShader);
				RenderSystem.setShaderTexture(0, StructureIcons.INSTANCE.getTexture());
				BasePregenScreen.drawWithShader(builder);
			}
		}
	}

	@Override
	public void fetchTooltips(GuiGraphics graphics, int xMouse, int yMouse, float partialTicks, Consumer<TooltipCollection> listener) {
		if (this.drawStructures.isChecked() && this.provider.getArea().regionWidth() < 40) {
			int x = this.provider.worldX(xMouse);
			int z = this.provider.worldZ(yMouse);
			// Half of the icon width used in redraw, so the hover square matches the drawn icon;
			// the bounds checks below are exclusive.
			float innerWidth = Mth.clamp(1f/this.provider.mapScale(), 0.125f, 8) * 8;
			List<Component> list = new ObjectArrayList<>();
			// Only the hidden-id check applies here, not the spam limit used in redraw.
			GlobalMap.INSTANCE.fetchStructures(this.provider.getArea(), found -> {
				for(Map.Entry<ResourceLocation, List<StructureRef>> entry : found.entrySet()) {
					ResourceLocation id = entry.getKey();
					if(StructureIcons.INSTANCE.isHidden(id))
						continue;
					// Counts how many structures of this type lie under the cursor; a type with
					// none adds no line, and more than one adds a count prefix, so three
					// overlapping entries of one type give a single line starting with 3x.
					int count = 0;
					for(StructureRef ref : entry.getValue()) {
						if (x > (ref.centerX() - innerWidth) && x < (ref.centerX() + innerWidth)
									   && z > (ref.centerZ() - innerWidth) && z < (ref.centerZ() + innerWidth)) {
							count++;
						}
					}
					if(count <= 0)
						continue;
					list.add(count > 1 ? TextUtil.literal(count+"x ").append(TextUtil.structure(id)) : TextUtil.structure(id));
				}
			});
			// No tooltip group is emitted when nothing is under the cursor.
			if(list.isEmpty())
				return;
			TooltipCollection col = new TooltipCollection(TextUtil.translateStyled("gui.chunk_pregen.servermap.overlays.structureoverlay.tooltips", ChatFormatting.BOLD));
			list.forEach(col::add);
			listener.accept(col);
		}
	}

}
