/*
 * Shows one block tag as a selectable list row. It carries two figures: a block count and a chunk
 * count. The percentage shown, and the value getCount returns, both come from the chunk count,
 * while the hover tooltip lists both figures. setTotal must run before the row renders, and left
 * clicks toggle it as the owning list's selection.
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
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenList;

public class TagStats extends PregenList.ListEntry<TagStats>{
	/**
	 * Groups thousands and keeps up to three decimals: 1234567 prints as "1,234,567" and 12.3456
	 * prints as "12.346".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("###,###.###");
	Component text;
	TagKey<Block> tag;
	long count, chunks, total;
	
	public TagStats(TagKey<Block> tag, long count, long chunk) {
		this.tag = tag;
		this.count = count;
		this.chunks = chunk;
	}
	
	public void setTotal(long total) {
		this.total = total;
		// The share is measured in chunks, not blocks. For example, 30 chunks out of a total of
		// 120 gives "25% (".
		double ratio = ((double)this.chunks/(double)total)*100;
		
		this.text = Component.literal(FORMAT.format(ratio) + "% (").append(TextUtil.tags(this.tag)).append(")");
	}
	
	/**
	 * Returns the chunk count rather than the count field, so anything that ranks entries by this
	 * value ranks them by chunks.
	 */
	public long getCount() {
		return this.chunks;
	}
	
	public TagKey<Block> getType() {
		return this.tag;
	}

	@Override
	protected boolean containsSearch(String searchString) {
		return false;
	}

	@Override
	public void provideTooltips(Consumer<Component> tooltips) {
		super.provideTooltips(tooltips);
		// Only the row the owning list reports as hovered adds a tooltip.
		if (this.owner.getHovered() != this)
			return;
		MutableComponent comp = TextUtil.empty();
		comp.append(TextUtil.translateStyled("gui.chunk_pregen.servermap.tootlip.tags", ChatFormatting.GOLD));
		comp.append(TextUtil.tags(this.tag).copy().withStyle(ChatFormatting.GRAY));
		comp.append("\n");
		comp.append(FORMAT.format(this.chunks) + " ");
		comp.append(TextUtil.translate("gui.chunk_pregen.servermap.tootlip.chunks").copy().withStyle(ChatFormatting.BLUE));
		comp.append("\n");
		comp.append(FORMAT.format(this.count) + " ");
		comp.append(TextUtil.translate("gui.chunk_pregen.servermap.tootlip.blocks").copy().withStyle(ChatFormatting.GREEN));
		tooltips.accept(comp);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if(button == 0) {
			// Clicking the already selected row clears the selection. Buttons other than the left
			// one return false.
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
	public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
		// text is null until setTotal runs, so such an entry draws nothing.
		if(this.text == null)
			return;
		if (!Screen.hasShiftDown()){
			graphics.drawString(font, this.text, left, top + (height >> 1) - 3, -1);
        }else{
        	// In Shift mode the scrolling string gets an area widened by 4 pixels above and below
        	// the row. Both modes draw at the left edge, without the 2-pixel inset that biome rows
        	// use.
        	BasePregenScreen.drawScrollingString(graphics, font, text, left, top - 4, width, height + 8, Align.START, -1, 0);
        } 
	}
}
