/*
 * Implements a vertically scrolling widget whose rows may differ in height, so row positions are
 * found by summing the heights of the rows above. The list owns its entries and binds each to
 * itself when added, so an entry can read the default row height and do hit tests. Rendering,
 * hover lookup and clicks all start from the same top: the widget's y plus 4, plus headerHeight,
 * minus the scroll amount. Input goes to the scrollbar or to the entry under the cursor, then to
 * the focused entry, which routes it on to its own focused child.
 */
package velrifen.base.impl.comp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A scrolling list whose rows may each have their own height. Rows are centred in the widget,
 * getRowWidth wide; the content starts 4 px below the top plus the header height.
 */
public abstract class DynamicPregenList<T extends DynamicPregenList.DynamicEntry<T>> extends AbstractWidget implements ContainerEventHandler {
	protected final Minecraft minecraft;
	protected final int itemHeight;
	/**
	 * Owned list; the add and replace methods bind entries before storing them, so an entry added
	 * here directly would have no list.
	 */
	private final List<T> children = new ObjectArrayList<>();
	protected int headerHeight;
	protected boolean scrolling;
	protected T hovered;
	/**
	 * Pixels scrolled from the top, kept between 0 and getMaxScroll by setScrollAmount.
	 */
	private double scrollAmount;
	private T selected;
	private GuiEventListener focused;
	private boolean dragging;
	
	/** endY is the bottom of the screen the list sits in; the list itself ends at y + height. */
	public DynamicPregenList(Minecraft minecraft, int width, int height, int y, int endY, int itemHeight) {
		// x starts at 0; endY is not stored.
		super(0, y, width, height, Component.empty());
		this.minecraft = minecraft;
		this.itemHeight = itemHeight;
	}
	
	public int getRowWidth() {
		return 220;
	}
	
	public int getRowLeft() {
		// Centres the rows: with x 0 and width 300 this gives 150 - 110 + 2 = 42.
		return this.getX() + this.width / 2 - this.getRowWidth() / 2 + 2;
	}
	
	protected int getScrollbarPosition() {
		// 124 px right of the centre, past the right edge of a 220-wide row at centre + 110.
		return this.getX() + this.width / 2 + 124;
	}
	
	public T getSelected() {
		return this.selected;
	}
	
	public void setSelected(T entry) {
		this.selected = entry;
	}
	
	protected boolean isSelectedItem(int index) {
		// Compares with equals, so an entry equal to the selected one also counts; index must be
		// within the children.
		return Objects.equals(this.getSelected(), this.children().get(index));
	}
	
	public T getHovered() {
		return this.hovered;
	}
	
	public int getItemCount() {
		return this.children().size();
	}
	
	protected T getEntry(int index) {
		return this.children().get(index);
	}
	
	@Override
	public List<T> children() {
		return this.children;
	}
	
	protected void replaceEntries(Collection<T> entries) {
		this.children.clear();
		// Binds before storing so each entry knows its list before it is laid out or shown.
		for(T entry : entries)
			this.bindToSelf(entry);
		this.children.addAll(entries);
	}
	
	protected void addEntries(int index, List<T> entries) {
		for(T entry : entries)
			this.bindToSelf(entry);
		this.children.addAll(index, entries);
	}
	
	protected int addEntry(T entry) {
		this.bindToSelf(entry);
		this.children.add(entry);
		return this.children.size() - 1;
	}
	
	protected void bindToSelf(T entry) {
		entry.list = this;
	}
	
	public double getScrollAmount() {
		return this.scrollAmount;
	}
	
	public void setScrollAmount(double value) {
		// Clamped on each call, so a value below 0 or past the end is pulled back into range.
		this.scrollAmount = Mth.clamp(value, 0, this.getMaxScroll());
	}
	
	public int getMaxScroll() {
		// 4 px of the height go to the top padding: 100 px of content in a 60 px list gives 100 -
		// 56 = 44; content that fits gives 0.
		return Math.max(0, this.getMaxPosition() - (this.height - 4));
	}
	
	/** Height of all rows and the header. */
	public int getMaxPosition() {
		int total = this.headerHeight;
		for(T entry : this.children())
			total += entry.getItemHeight();
		return total;
	}
	
	public boolean isScrolling() {
		return this.scrolling;
	}
	
	/** Top of the row on screen, with the scroll applied. */
	protected int getRowTop(int index) {
		// Sums the heights of the rows above, so the cost grows with index; padding and header
		// come first, and the scroll moves everything up.
		int top = this.getY() + 4 - (int) this.getScrollAmount() + this.headerHeight;
		for(int i = 0; i < index; i++)
			top += this.getEntry(i).getItemHeight();
		return top;
	}
	
	protected void centerScrollOn(T entry) {
		int index = this.children().indexOf(entry);
		if(index < 0)
			return;
		int top = this.headerHeight;
		for(int i = 0; i < index; i++)
			top += this.getEntry(i).getItemHeight();
		// Puts the row's middle at the list's middle: a row 200 px in, 20 px tall, in a 100 px
		// list gives 200 + 10 - 50 = 160, then clamped.
		this.setScrollAmount(top + entry.getItemHeight() / 2D - this.height / 2D);
	}
	
	public T getEntryAtPos(double mouseX, double mouseY) {
		int half = this.getRowWidth() / 2;
		int center = this.getX() + this.width / 2;
		// Only the row column counts, and the scrollbar column is excluded.
		if(mouseX < center - half || mouseX > center + half || mouseX >= this.getScrollbarPosition())
			return null;
		// Turns mouse y into an offset from the first row in content space, undoing the padding,
		// header and scroll that getRowTop applies; negative means header or padding.
		int y = Mth.floor(mouseY - this.getY()) - this.headerHeight + (int) this.getScrollAmount() - 4;
		if(y < 0)
			return null;
		// Subtracts each row's height until the offset falls inside one; an offset past the last
		// row gives null.
		for(T entry : this.children()) {
			if(y < entry.getItemHeight())
				return entry;
			y -= entry.getItemHeight();
		}
		return null;
	}
	
	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return mouseY >= this.getY() && mouseY <= this.getBottom() && mouseX >= this.getX() && mouseX <= this.getRight();
	}
	
	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		// Hover is refreshed each frame before the rows render, so entries see the current row.
		this.hovered = this.isMouseOver(mouseX, mouseY) ? this.getEntryAtPos(mouseX, mouseY) : null;
		this.renderListItems(graphics, mouseX, mouseY, partialTicks);
		int maxScroll = this.getMaxScroll();
		if(maxScroll > 0) {
			int x = this.getScrollbarPosition();
			// Bar length is height squared over content height, kept between 32 and height - 8: a
			// 100 px list with 400 px of content gives 25, raised to 32.
			int barHeight = Mth.clamp((int) ((float) (this.height * this.height) / this.getMaxPosition()), 32, this.height - 8);
			// The bar moves over height - barHeight pixels as the scroll goes from 0 to maxScroll.
			int barTop = Math.max(this.getY(), (int) this.getScrollAmount() * (this.height - barHeight) / maxScroll + this.getY());
			graphics.fill(x, this.getY(), x + 6, this.getBottom(), 0xFF000000);
			graphics.fill(x, barTop, x + 6, barTop + barHeight, 0xFF808080);
		}
	}
	
	protected void renderListItems(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		int left = this.getRowLeft();
		int width = this.getRowWidth();
		int top = this.getRowTop(0);
		for(int i = 0, m = this.getItemCount(); i < m; i++) {
			int height = this.getEntry(i).getItemHeight();
			// Skips rows fully above or below the widget; rows partly inside are still drawn.
			if(top + height >= this.getY() && top <= this.getBottom())
				this.renderItem(graphics, mouseX, mouseY, partialTicks, i, left, top, width, height - 4);
			top += height;
		}
	}
	
	protected void renderItem(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, int index, int left, int top, int width, int height) {
		T entry = this.getEntry(index);
		if(this.isSelectedItem(index))
			this.renderSelection(graphics, left, top, width, height, this.isFocused() ? -1 : 0xFF808080, 0xFF000000);
		entry.render(graphics, index, top, left, width, height, mouseX, mouseY, Objects.equals(this.hovered, entry), partialTicks);
	}
	
	/** A frame around the row: the outer colour with the inner colour 1 px inside it. */
	public void renderSelection(GuiGraphics graphics, int left, int top, int width, int height, int outerColor, int innerColor) {
		// The outer fill starts 2 px left of the row; the inner one is 1 px inset on each side, so
		// a 1 px outer border shows.
		graphics.fill(left - 2, top - 2, left + width - 2, top + height + 2, outerColor);
		graphics.fill(left - 1, top - 1, left + width - 3, top + height + 1, innerColor);
	}
	
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Set before the visibility check so a press on the bar starts the drag that mouseDragged
		// acts on.
		this.scrolling = button == 0 && mouseX >= this.getScrollbarPosition() && mouseX < this.getScrollbarPosition() + 6 && this.isMouseOver(mouseX, mouseY);
		if(!this.visible || !this.isMouseOver(mouseX, mouseY))
			return false;
		T entry = this.getEntryAtPos(mouseX, mouseY);
		// Only an entry that takes the click becomes focused and gets drags; otherwise the click
		// counts only if it hit the scrollbar.
		if(entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
			this.setFocused(entry);
			this.setDragging(true);
			return true;
		}
		return this.scrolling;
	}
	
	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Ends a scrollbar or entry drag; the release still goes to the focused entry wherever the
		// mouse is.
		this.scrolling = false;
		this.setDragging(false);
		return this.getFocused() != null && this.getFocused().mouseReleased(mouseX, mouseY, button);
	}
	
	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if(button == 0 && this.scrolling) {
			// Keeps the divisions from hitting zero when nothing scrolls or the list is empty.
			int maxScroll = Math.max(1, this.getMaxScroll());
			int barHeight = Mth.clamp((int) ((float) (this.height * this.height) / Math.max(1, this.getMaxPosition())), 32, this.height - 8);
			// Maps bar movement to content movement, at least 1:1: maxScroll 300 over a 100 px
			// track moves 3 px of content per pixel dragged.
			double ratio = Math.max(1D, (double) maxScroll / Math.max(1, this.height - barHeight));
			this.setScrollAmount(this.getScrollAmount() + dragY * ratio);
			return true;
		}
		return this.getFocused() != null && this.isDragging() && this.getFocused().mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}
	
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if(!this.visible || !this.isMouseOver(mouseX, mouseY))
			return false;
		// One wheel step moves half the default row height, whatever the rows' own heights.
		this.setScrollAmount(this.getScrollAmount() - scrollY * this.itemHeight / 2.0D);
		return true;
	}
	
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Keys and typed chars go only to the focused entry, which is set by a click the entry
		// accepted.
		return this.getFocused() != null && this.getFocused().keyPressed(keyCode, scanCode, modifiers);
	}
	
	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		return this.getFocused() != null && this.getFocused().charTyped(codePoint, modifiers);
	}
	
	@Override
	public boolean isDragging() {
		return this.dragging;
	}
	
	@Override
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
	
	@Override
	public GuiEventListener getFocused() {
		return this.focused;
	}
	
	@Override
	public void setFocused(GuiEventListener listener) {
		this.focused = listener;
	}
	
	@Override
	public void setFocused(boolean focused) {
		super.setFocused(focused);
	}
	
	@Override
	public boolean isFocused() {
		return super.isFocused();
	}
	
	/**
	 * A row of the list. It routes input to its own child widgets; getItemHeight is the list's
	 * row height unless the entry says otherwise.
	 */
	public abstract static class DynamicEntry<T extends DynamicEntry<T>> implements ContainerEventHandler {
		/**
		 * Set by the list's add and replace methods; while null the entry reports height 0 and is
		 * never under the mouse.
		 */
		DynamicPregenList<T> list;
		private GuiEventListener focused;
		private boolean dragging;
		
		public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTicks);
		
		public abstract List<? extends NarratableEntry> narratables();
		
		public int getItemHeight() {
			// Subclasses may return another height; every position in the list is summed from
			// these values.
			return this.list == null ? 0 : this.list.itemHeight;
		}
		
		/** True while the mouse is inside the list's visible area, so clipped rows do not count as hovered. */
		public boolean isVisible(int mouseX, int mouseY) {
			return this.list != null && this.list.isMouseOver(mouseX, mouseY);
		}
		
		@Override
		public boolean isMouseOver(double mouseX, double mouseY) {
			// Asks the list which row is under the mouse, so the answer follows the same column,
			// header and scroll rules as clicks.
			return this.list != null && Objects.equals(this.list.getEntryAtPos(mouseX, mouseY), this);
		}
		
		@Override
		public boolean isDragging() {
			return this.dragging;
		}
		
		@Override
		public void setDragging(boolean dragging) {
			this.dragging = dragging;
		}
		
		@Override
		public GuiEventListener getFocused() {
			return this.focused;
		}
		
		@Override
		public void setFocused(GuiEventListener listener) {
			this.focused = listener;
		}
	}
}
