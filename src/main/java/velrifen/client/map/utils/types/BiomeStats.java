/*
 * Shows one biome's share of a sampled area as a selectable list row. The caller builds it with a
 * count and must call setTotal before the row can render; after that it draws "percent% (biome)"
 * and, while hovered, a tooltip. Left clicks toggle it as the owning list's selection.
 */
package velrifen.client.map.utils.types;

import carbonconfiglib.gui.base.helpers.Align;

import java.text.DecimalFormat;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenList;

public class BiomeStats extends PregenList.ListEntry<BiomeStats>{
	private static final DecimalFormat FORMAT = new DecimalFormat("#.###");
	ResourceLocation biome;
	Component text;
	long total, count;
	public BiomeStats(ResourceLocation biome, long count) {
		this.biome = biome;
		this.count = count;
	}
	
	public void setTotal(long total) {
		this.total = total;
		// Example: a count of 25 out of a total of 200 gives 12.5, shown as "12.5% (" followed by
		// the biome name. A total of zero gives a non-finite ratio.
		double ratio = ((double)this.count/(double)total)*100;
		this.text = Component.literal(FORMAT.format(ratio) + "% (").append(TextUtil.biome(this.biome)).append(")");
	}
	
	public long getCount() {
		return this.count;
	}
	
	public ResourceLocation getType() {
		return this.biome;
	}

	@Override
	protected boolean containsSearch(String searchString) {
		// Search filtering never matches this row.
		return false;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if(button == 0) {
			// Clicking the row that is already selected clears the selection, so a left click
			// toggles. Other buttons return false and are left to the list.
			if(this.owner.getSelected() == this) {
				this.owner.setSelected(null);
				return true;
			}
			this.owner.setSelected(this);
			return true;
		}
		return false;
	}
	
	@Override
	public void provideTooltips(Consumer<Component> tooltips) {
		super.provideTooltips(tooltips);
		// The tooltip is built only for the row that the owning list reports as hovered.
		if (this.owner.getHovered() != this)
			return;
		MutableComponent comp = TextUtil.empty();
		comp.append(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.biome", TextUtil.biome(this.biome).copy().withStyle(ChatFormatting.GRAY)).copy().withStyle(ChatFormatting.GOLD));
		comp.append("\n");
		// The block figure is the stored count multiplied by 16.
		comp.append(FORMAT.format((this.count*16)) + " ");
		comp.append(TextUtil.translate("gui.chunk_pregen.servermap.tootlip.blocks").copy().withStyle(ChatFormatting.BLUE));
		tooltips.accept(comp);
	}

	@Override
	public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
		// text stays null until setTotal runs, so an entry without a total draws nothing.
		if(this.text == null)
			return;
		// Holding Shift replaces the fixed, roughly centred label with a scrolling string bounded
		// by the row width.
		if (!Screen.hasShiftDown()) {
			graphics.drawString(font, text, left + 2, top + (height >> 1) - 3, -1);
		} else {
			BasePregenScreen.drawScrollingString(graphics, font, text, left + 2, top + 1, width, height, Align.START, -1, 0);
		}
		
	}
}
