/*
 * A scrolling list widget whose shown entries come from a ListState. The state owns every entry,
 * the filter, the search text, the selection and the layout numbers, and the list reads them live
 * for widths, selection and grid geometry. The constructor sets the state's owner and calls
 * updateSearch, which pushes getVisibleNodes into the widget through replaceEntries. After that,
 * each add, remove, replace, sort or search on the state pushes the visible entries again. In grid
 * mode the list replaces row placement, content height, hit testing and item drawing; otherwise it
 * defers to its superclass. Entries learn their list through bindToSelf.
 */
package velrifen.base.impl.comp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import velrifen.base.impl.BasePregenScreen;

/**
 * A list whose entries come from a ListState that filters and sorts them. Without an item width
 * every entry is a full row of its own height; with one, entries are cells of the state's item
 * width and height, packed left to right into rows.
 */
public class PregenList<T extends PregenList.ListEntry<T>> extends DynamicPregenList<T> implements BasePregenScreen.ITooltipProvider {
	ListState<T> state;
	boolean renderBackground = true;
	boolean renderTopAndBottom = true;
	
	/**
	 * Takes the owner's full width and leaves the state's paddings above and below: a 400x300
	 * screen with top 50 and bottom 36 gives y 50 and height 214.
	 */
	public PregenList(Screen owner, ListState<T> state) {
		this(owner, 0, state.top, owner.width, owner.height - state.top - state.bottom, state);
	}
	
	public PregenList(Screen owner, int x, int y, int width, int height, ListState<T> state) {
		super(owner.getMinecraft(), width, height, y, y + height, state.itemHeight);
		this.setX(x);
		this.state = state;
		// The owner must be set before updateSearch, because updateSearch does nothing while the
		// owner is null.
		state.owner = this;
		this.visible = state.visible;
		this.active = state.enabled;
		state.updateSearch();
	}
	
	public void setRenderBackground(boolean value) {
		this.renderBackground = value;
	}
	
	public void setRenderTopAndBottom(boolean value) {
		this.renderTopAndBottom = value;
	}
	
	@Override
	public void provideTooltips(Consumer<Component> tooltips) {
		for(T entry : this.children())
			entry.provideTooltips(tooltips);
	}
	
	@Override
	public int getRowWidth() {
		// The dynamic supplier wins, then the parent width less 6, then the fixed rowWidth (220 by
		// default).
		if(this.state.dynamicRowWidth != null)
			return this.state.dynamicRowWidth.getAsInt();
		return this.state.parentRowWidth ? this.width - 6 : this.state.rowWidth;
	}
	
	@Override
	public int getRowLeft() {
		// Centres the rows: with x 0, width 400 and a row width of 220, rows start at 90.
		return this.getX() + this.width / 2 - this.getRowWidth() / 2;
	}
	
	@Override
	protected int getScrollbarPosition() {
		// With the numbers above and the default offset of 14, the scrollbar sits at 90 + 220 + 14
		// = 324.
		return this.getRowLeft() + this.getRowWidth() + this.state.scrollOffset;
	}
	
	@Override
	public T getSelected() {
		return this.state.selected;
	}
	
	@Override
	public void setSelected(T entry) {
		this.state.selected = entry;
	}
	
	@Override
	protected boolean isSelectedItem(int index) {
		T entry = this.getEntry(index);
		// Frame mode marks every entry as selected. Otherwise only the selected entry is marked,
		// and only if the list is selectable or the entry asks for its frame.
		return this.state.frame || (entry == this.state.selected && (this.state.selectable || entry.isRenderingSelection()));
	}
	
	boolean isGrid() {
		return this.state.itemWidth > 0;
	}
	
	int columns() {
		// A row width of 220 and an item width of 50 give 4 columns, leaving 20 px unused; at
		// least one column is kept even when items are wider than the row.
		return this.isGrid() ? Math.max(1, this.getRowWidth() / this.state.itemWidth) : 1;
	}
	
	int rowHeight(T entry) {
		return this.isGrid() ? this.state.itemHeight : entry.getItemHeight();
	}
	
	@Override
	public int getMaxPosition() {
		if(!this.isGrid())
			return super.getMaxPosition();
		int columns = this.columns();
		// Rounds the row count up: 10 items in 4 columns make (10 + 3) / 4 = 3 rows, which is 72
		// px at a height of 24, plus the header.
		return this.headerHeight + (this.getItemCount() + columns - 1) / columns * this.state.itemHeight;
	}
	
	@Override
	protected int getRowTop(int index) {
		if(!this.isGrid())
			return super.getRowTop(index);
		// The row is index / columns; index 6 in 4 columns lands in row 1, 24 px below row 0. The
		// 4 px inset is also used by centerScrollOn and getEntryAtPos.
		return this.getY() + 4 - (int) this.getScrollAmount() + this.headerHeight + index / this.columns() * this.state.itemHeight;
	}
	
	int cellLeft(int index) {
		// The column is index % columns; index 6 gives column 2, which starts 100 px right of the
		// row's left edge.
		return this.getRowLeft() + (this.isGrid() ? index % this.columns() * this.state.itemWidth : 0);
	}
	
	@Override
	protected void centerScrollOn(T entry) {
		int index = this.children().indexOf(entry);
		// An entry that is not shown, for example one that is filtered out, leaves the scroll
		// unchanged.
		if(index < 0)
			return;
		// Undoes the list's y, the inset and the current scroll to get the entry's offset in the
		// content, so that its middle can be scrolled to the list's middle.
		int top = this.getRowTop(index) - this.getY() - 4 + (int) this.getScrollAmount();
		this.setScrollAmount(top + this.rowHeight(entry) / 2D - this.height / 2D);
	}
	
	@Override
	public T getEntryAtPos(double mouseX, double mouseY) {
		if(!this.isGrid())
			return super.getEntryAtPos(mouseX, mouseY);
		int x = Mth.floor(mouseX) - this.getRowLeft();
		int y = Mth.floor(mouseY - this.getY()) - this.headerHeight + (int) this.getScrollAmount() - 4;
		// Rejects points left of the rows, above the content, or at or past the scrollbar.
		if(x < 0 || y < 0 || mouseX >= this.getScrollbarPosition())
			return null;
		int column = x / this.state.itemWidth;
		// Rejects the spare strip after the last whole column, for example x from 200 to 219 with
		// 4 columns of 50.
		if(column >= this.columns())
			return null;
		// With 4 columns of 50x24, a point at x 120 and y 30 gives column 2 and row 1, so index 6;
		// an empty cell in the last row returns null.
		int index = y / this.state.itemHeight * this.columns() + column;
		return index < this.getItemCount() ? this.getEntry(index) : null;
	}
	
	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		if(this.renderBackground)
			graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), 0x80000000);
		// Clips drawing to the list's bounds so entries that are partly scrolled out are cut at
		// the edges; each push is paired with the pop below.
		BasePregenScreen.pushScissors(this.getX(), this.getY(), this.width, this.height);
		super.renderWidget(graphics, mouseX, mouseY, partialTicks);
		BasePregenScreen.popScissors();
	}
	
	@Override
	protected void renderListItems(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		if(!this.isGrid()) {
			super.renderListItems(graphics, mouseX, mouseY, partialTicks);
			return;
		}
		for(int i = 0, m = this.getItemCount(); i < m; i++) {
			int top = this.getRowTop(i);
			// Draws only the cells that overlap the list vertically, each at the state's item
			// size.
			if(top + this.state.itemHeight >= this.getY() && top <= this.getBottom())
				this.renderItem(graphics, mouseX, mouseY, partialTicks, i, this.cellLeft(i), top, this.state.itemWidth, this.state.itemHeight);
		}
	}
	
	@Override
	protected void renderItem(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, int index, int left, int top, int width, int height) {
		T entry = this.getEntry(index);
		if(this.isSelectedItem(index))
			this.renderSelection(graphics, left, top, width, height, entry.getSelectionColor(entry == this.state.selected), entry.getSelectionBackgroundColor());
		entry.render(graphics, index, top, left, width, height, mouseX, mouseY, Objects.equals(this.hovered, entry), partialTicks);
	}
	
	/**
	 * Holds the entries of a list, which of them pass the search and the filter, the selection and
	 * the layout. Setters return the state so they can be chained.
	 */
	public static class ListState<T extends ListEntry<T>> {
		/**
		 * The full entry list; the shown entries are always derived from it.
		 */
		List<T> nodes = new ObjectArrayList<>();
		Predicate<T> filter;
		/**
		 * An empty search lets every entry that passes the filter through.
		 */
		String search = "";
		int top = 50;
		int bottom = 36;
		int itemHeight = 24;
		/**
		 * A value of -1, or any value of 0 or less, means one entry per row instead of a grid.
		 */
		int itemWidth = -1;
		int rowWidth = 220;
		int scrollOffset = 14;
		IntSupplier dynamicRowWidth;
		boolean parentRowWidth;
		boolean frame;
		boolean selectable;
		boolean visible = true;
		boolean enabled = true;
		T selected;
		/**
		 * Null until a PregenList is built on this state; until then, changes only update the
		 * state.
		 */
		PregenList<T> owner;
		
		public ListState() {
		}
		
		public ListState(T[] nodes) {
			// The elements are copied into the state's own list, so later changes never reach the
			// array.
			this(Arrays.asList(nodes));
		}
		
		public ListState(int itemHeight, T[] nodes) {
			this(nodes);
			this.itemHeight = itemHeight;
		}
		
		public ListState(List<T> nodes) {
			this.nodes.addAll(nodes);
		}
		
		public ListState<T> setTopPadding(int value) {
			this.top = value;
			return this;
		}
		
		public ListState<T> setBottomPadding(int value) {
			this.bottom = value;
			return this;
		}
		
		public ListState<T> setItemHeight(int value) {
			this.itemHeight = value;
			return this;
		}
		
		public ListState<T> setItemWidth(int value) {
			this.itemWidth = value;
			return this;
		}
		
		public ListState<T> setRowWidth(int value) {
			this.rowWidth = value;
			return this;
		}
		
		public ListState<T> setDynamicRowWidth(IntSupplier value) {
			this.dynamicRowWidth = value;
			return this;
		}
		
		/** The rows take the whole width of the list, less the scrollbar. */
		public ListState<T> setParentRowWidth() {
			this.parentRowWidth = true;
			return this;
		}
		
		/** Distance of the scrollbar from the right edge of the rows. */
		public ListState<T> setScrollOffset(int value) {
			this.scrollOffset = value;
			return this;
		}
		
		public ListState<T> setFrame(boolean value) {
			this.frame = value;
			return this;
		}
		
		public ListState<T> setSelectable(boolean value) {
			this.selectable = value;
			return this;
		}
		
		public ListState<T> selectRandomElement() {
			// Picks from all entries, whatever the filter or search. An empty list leaves the
			// selection as it is.
			if(!this.nodes.isEmpty())
				this.selected = this.nodes.get(new Random().nextInt(this.nodes.size()));
			return this;
		}
		
		/** Entries the filter rejects are hidden, whatever the search. */
		public ListState<T> withFilter(Predicate<T> filter) {
			this.filter = filter;
			return this;
		}
		
		public ListState<T> setVisible(boolean value) {
			this.visible = value;
			// Once the widget exists it is kept in step here; before that, the constructor copies
			// the flag.
			if(this.owner != null)
				this.owner.visible = value;
			return this;
		}
		
		public ListState<T> setEnabled(boolean value) {
			this.enabled = value;
			if(this.owner != null)
				this.owner.active = value;
			return this;
		}
		
		public PregenList<T> getOwner() {
			return this.owner;
		}
		
		public List<T> getNodes() {
			return this.nodes;
		}
		
		public T getSelected() {
			return this.selected;
		}
		
		public void setSelected(T entry) {
			this.selected = entry;
		}
		
		public T findEntry(Predicate<T> predicate) {
			// Checks every entry, shown or hidden, in order; returns null when nothing matches.
			for(T entry : this.nodes)
				if(predicate.test(entry))
					return entry;
			return null;
		}
		
		/** Selects the first entry that matches, if one does. */
		public T findDefault(Predicate<T> predicate) {
			T entry = this.findEntry(predicate);
			if(entry != null)
				this.selected = entry;
			return entry;
		}
		
		public void forEach(Consumer<T> action) {
			this.nodes.forEach(action);
		}
		
		public ListState<T> add(T entry) {
			this.nodes.add(entry);
			return this.updateSearch();
		}
		
		public ListState<T> add(List<T> entries) {
			this.nodes.addAll(entries);
			return this.updateSearch();
		}
		
		public ListState<T> remove(T entry) {
			this.nodes.remove(entry);
			// Drops the selection if it pointed at the removed entry.
			if(this.selected == entry)
				this.selected = null;
			return this.updateSearch();
		}
		
		/** Replaces the entries; the selection stays only if it is among the new ones. */
		public ListState<T> replace(List<T> entries) {
			this.nodes.clear();
			this.nodes.addAll(entries);
			if(this.selected != null && !this.nodes.contains(this.selected))
				this.selected = null;
			return this.updateSearch();
		}
		
		public ListState<T> sort(Comparator<T> sorter) {
			// Sorts the full list, so the shown entries keep the new order.
			this.nodes.sort(sorter);
			return this.updateSearch();
		}
		
		public ListState<T> search(String search) {
			this.search = search;
			return this.updateSearch();
		}
		
		public String getSearch() {
			return this.search;
		}
		
		/** The entries that pass the filter and contain the search, in entry order. */
		public List<T> getVisibleNodes() {
			// The search is lowercased once with Locale.ROOT, so entries always receive lowercase
			// text; for example, "Oak" becomes "oak".
			String lower = this.search.toLowerCase(Locale.ROOT);
			List<T> result = new ObjectArrayList<>();
			for(T entry : this.nodes)
				if((this.filter == null || this.filter.test(entry)) && (lower.isEmpty() || entry.containsSearch(lower)))
					result.add(entry);
			return result;
		}
		
		/** Shows the entries that pass the search and filter now. */
		public ListState<T> updateSearch() {
			if(this.owner != null) {
				this.owner.replaceEntries(this.getVisibleNodes());
				// Sets the current scroll amount again, so the widget's own setScrollAmount
				// handling runs against the new entry count.
				this.owner.setScrollAmount(this.owner.getScrollAmount());
			}
			return this;
		}
	}
	
	/** An entry of a PregenList; it routes input and tooltips to the widgets added with addChild. */
	public abstract static class ListEntry<T extends ListEntry<T>> extends DynamicPregenList.DynamicEntry<T> implements BasePregenScreen.ITooltipProvider {
		/**
		 * Set by bindToSelf when the entry is added to a list.
		 */
		protected PregenList<T> owner;
		protected Font font = Minecraft.getInstance().font;
		/**
		 * Only widgets added through addChild receive input and give tooltips.
		 */
		List<GuiEventListener> children = new ObjectArrayList<>();
		
		protected <E extends GuiEventListener> E addChild(E child) {
			this.children.add(child);
			return child;
		}
		
		/**
		 * Receives the lowercase search text; it is not called while the search is empty.
		 */
		protected abstract boolean containsSearch(String search);
		
		@Override
		public int getItemHeight() {
			// Uses 24, the state's default, until the entry belongs to a list.
			return this.owner == null ? 24 : this.owner.state.itemHeight;
		}
		
		@Override
		public void provideTooltips(Consumer<Component> tooltips) {
			// Skips children that do not provide tooltips.
			for(GuiEventListener child : this.children)
				if(child instanceof BasePregenScreen.ITooltipProvider provider)
					provider.provideTooltips(tooltips);
		}
		
		/** Frame colour: white around the selected entry, grey otherwise. */
		public int getSelectionColor(boolean isSelected) {
			return isSelected ? 0xFFFFFFFF : 0xFF808080;
		}
		
		public int getSelectionBackgroundColor() {
			return 0xFF000000;
		}
		
		/** Whether the selection frame is drawn around this entry while it is selected, even in a list that is not selectable. */
		protected boolean isRenderingSelection() {
			return false;
		}
		
		@Override
		public List<? extends GuiEventListener> children() {
			return this.children;
		}
		
		@Override
		public List<? extends NarratableEntry> narratables() {
			return ObjectLists.emptyList();
		}
	}
	
	@Override
	protected void bindToSelf(T entry) {
		super.bindToSelf(entry);
		// The owner is set after the superclass binding.
		entry.owner = this;
	}
}
