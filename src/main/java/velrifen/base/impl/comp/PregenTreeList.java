/*
 * Shows a scrollable, indented tree of GUI entries that the user can expand, collapse and filter
 * by a search string, and that can lay out runs of sibling leaves as a grid of cells. TreeState
 * holds the root nodes, the open sets, the search filter, the layout sizes and the smoothed scroll
 * value, and the list registers itself as the state's owner so the state's search and expand calls
 * reach it. The visible rows are the parent list's flat children(): expanding inserts a node's
 * filtered children right after it, and collapsing removes its descendants. Rendering, hit
 * testing, centering and the total height all walk that flat list the same way, drawing a grid
 * parent's run of children as one packed block. The total height is cached in heightCache, which
 * bindToSelf and shrinkChildren reset to -1.
 */
package velrifen.base.impl.comp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.common.utils.misc.SmoothDouble;

public class PregenTreeList<T extends PregenTreeList.TreeEntry<T>> extends DynamicPregenList<T> implements BasePregenScreen.ITooltipProvider {
    /**
     * Holds everything that outlives a single layout pass: open sets, search, scroll target and
     * sizes.
     */
    TreeState<T> state;
    /**
     * -1 marks the cached content height as stale so getMaxPosition recomputes it.
     */
    int heightCache = -1;

    /**
     * A advanced tree list with extra features:<br>
     * * Updating without flicker<br>
     * * Grids<br>
     * * Tooltips<br>
     * * Smooth scrolling<br>
     * * Filtering
     */
    public PregenTreeList(Screen owner, int width, int height, int startY, int endY, TreeState<T> state) {
        super(owner.getMinecraft(), width, height, startY, endY, state.getItemHeight());
        this.state = state;
        // The owner is set before binding and searching so the state's getScrollAmount and its
        // expand or search calls route back to this list.
        state.setOwner(this);
        // Every node of every tree is bound, including nodes that are not yet visible, so each
        // entry's owner is set before its toggle button can fire.
        for (var node : state.getNodes())
            node.iterateEach(this::bindToSelf);
        // Forced so the flat list is built from the stored search even when it is unchanged; a
        // forced run keeps the existing search-open set.
        applySearch(state.getSearch(), true);
    }

    public PregenTreeList(Screen owner, TreeState<T> state) {
        // Spans the whole screen width, starting below the top padding and leaving the bottom
        // padding free.
        this(owner, owner.width, owner.height - state.getBottomPadding() - state.getTopPadding(), state.getTopPadding(), owner.height, state);
    }

    /**
     * Requests the list to search for interactables<br>
     * See: {@linkplain TreeEntry#provideTooltips(Consumer)}
     */
    @Override
    public void provideTooltips(Consumer<Component> tooltips) {
        // Each entry in the flat list forwards the request to its own child widgets.
        for (var entry : children())
            if ((Object) entry instanceof BasePregenScreen.ITooltipProvider tooltip)
                tooltip.provideTooltips(tooltips);
    }

    @Override
    public int getRowWidth() {
        return state.getRowWidth();
    }

    @Override
    protected boolean isSelectedItem(int p_94019_) {
        // Framing comes from one state flag and applies to every row, whatever the index.
        return state.isFramed();
    }

    @Override
    protected int getScrollbarPosition() {
        // The rows are centred, so this puts the bar 14 px right of the row's right edge; for
        // example, width 400 and row width 220 give 200 + 110 + 14 = 324.
        return width / 2 + state.getRowWidth() / 2 + 14;
    }

    @Override
    public void setScrollAmount(double value) {
        // Clamps to [0, max scroll] and stores only the target; for example, -5 becomes 0. The
        // value shown eases toward the target in renderWidget.
        this.state.setScrollAmount(Math.max(0, Math.min(value, getMaxScroll())));
    }

    @Override
    public double getScrollAmount() {
        return state.getScrollAmount();
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Advances the eased scroll value once per frame, before the parent draws with it.
        state.scrollAmount.update(partialTicks);
        super.renderWidget(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean mouseReleased(double x, double y, int key) {
        // While dragging, getScrollAmount reads the target, so smoothing is ended when the drag
        // stops and it switches back to the eased value.
        if (scrolling)
            state.scrollAmount.forceFinish();
        return super.mouseReleased(x, y, key);
    }

    @Override
    protected void renderListItems(GuiGraphics graphics, int mouseX, int mouseY, float particalTicks) {
        hovered = this.isMouseOver((double) mouseX, (double) mouseY) ? this.getEntryAtPos((double) mouseX, (double) mouseY) : null;

        int minX = this.getRowLeft();
        int width = this.getRowWidth();
        int size = this.getItemCount();
        // Screen y of the first row: list top plus a 4 px inset, minus the scroll, plus the
        // header.
        int yOff = this.getY() + 4 - (int) this.getScrollAmount() + headerHeight;
        int yOffset = 0;
        boolean hasRendered = false;

        // Holds the run of grid children collected after a grid parent, which the next iteration
        // draws as one block.
        List<T> childNodes = new ObjectArrayList<>();
        // True when childNodes holds a complete run to be drawn as a grid; collectGrids returns
        // false when the run must fall back to normal rows.
        boolean valid = true;
        // Clips drawing to the row column between the header and the list bottom.
        BasePregenScreen.pushScissors(minX, this.getY() + this.headerHeight, width, this.getBottom() - this.getY());

        for (int i = 0; i < size; i++) {
            T entry = this.getEntry(i);
            int height = entry.getItemHeight();

            int minY = yOffset + yOff;
            int maxY = minY + height;
            int xOff = getXOff(entry);

            // Renders grids
            if (valid && childNodes.size() > 0) {
                boolean[] rendered = new boolean[1];
                // renderGrid returns the height of the whole block, which replaces the per-row
                // heights of its k entries.
                yOffset += renderGrid(graphics, mouseX, mouseY, particalTicks, i - 1, minX + xOff, minY, width - xOff, rendered, childNodes);
                hasRendered |= rendered[0];
                i += childNodes.size() - 1;
                childNodes.clear();
                valid = false;
            } else {
                // Only rows that overlap the viewport are drawn; their heights still count.
                if (maxY >= this.getY() && minY <= this.getBottom()) {
                    hasRendered = true;
                    this.renderItem(graphics, mouseX, mouseY, particalTicks, i, minX + xOff, minY, width - xOff, height - 4);
                }
                // Half-way optimization, check if the last index has rendered, if nothing has ended, then we stop rendering
                else if (hasRendered)
                    break;

                // Asks if entry is a grid segment
                if (entry.areGridChildren())
                    valid = collectGrids(i + 1, size, entry, childNodes);
                // The parent's own row height is added even when it was not drawn, to keep later
                // rows placed correctly.
                yOffset += height;
            }
        }

        BasePregenScreen.popScissors();
    }

    /**
     * Collects all entries of the segment<br>
     */
    protected boolean collectGrids(int startindex, int size, T entry, List<T> childNodes){
        // Scans the entries after a grid parent. It returns true (grid usable) at the first entry
        // with a different parent, or at the end of the list, and false after clearing the buffer
        // if any child has child nodes of its own, so that the run renders as ordinary rows.
        // Parents are compared by identity.
        for (int j = startindex; j < size; j++) {
            T child = this.getEntry(j);
            if (child.parent() != entry)
                return true;
            // Adds grid child
            if (child.childNodes.size() > 0) {
                childNodes.clear();
                return false;
            }
            childNodes.add(child);
        }
        return true;
    }

    /**
     * Segment rendering<br>
     * All sizes of the grid are based on that of the first <br>
     * The {@linkplain PregenTreeList.TreeEntry#getGridWidth()} is used to determine the width of the entry
     */
    protected int renderGrid(GuiGraphics graphics, int mouseX, int mouseY, float particalTicks, int startIndex, int left, int top, int width, boolean[] stopped, List<T> children) {
        // The cell width comes from the grid parent at startIndex, and the cell height from the
        // tallest child.
        T entry = this.getEntry(startIndex);
        int entryWidth = entry.getGridWidth();

        int entryHeight = calculateMostY(children);
        int xOffset = 0;
        int yOffset = 0;

        boolean hasRendered = false;
        for (int i = 0, m = children.size(); i < m; i++) {
            // Wraps when the next cell would pass the right edge; with width 200 and cells 60
            // wide, cells sit at x 0, 60 and 120, and the fourth would end at 240, so it starts a
            // new row.
            if ((xOffset + entryWidth) > width) {
                yOffset += entryHeight;
                xOffset = 0;
            }
            int minY = yOffset + top;
            int maxY = minY + entryHeight;
            if (maxY >= this.getY() && minY <= this.getBottom()) {
                hasRendered = true;
                // Child i of the run sits at flat index startIndex + 1 + i, just after its parent.
                this.renderItem(graphics, mouseX, mouseY, particalTicks, i + startIndex + 1, left + xOffset, minY, entryWidth, entryHeight - 4);
            }
            xOffset += entryWidth;
        }
        // Written through a one-element array so the caller's hasRendered sees that a cell was
        // drawn.
        if (hasRendered)
            stopped[0] = true;
        // Block height is the row count times the cell height; for example, 5 cells at 3 per row
        // and height 20 give 20 + 20 = 40.
        return entryHeight + yOffset;
    }

    /**
     * Returns the tallest item height in the run, or 0 for an empty run.
     */
    protected int calculateMostY(List<T> children) {
        int max = 0;
        for (var entry : children)
            max = Math.max(max, entry.getItemHeight());
        return max;
    }

    /**
     * Repeats renderGrid's layout without drawing, to get a grid block's height for scrolling and
     * total-height sums.
     */
    protected int countGrid(List<T> children, T entry, int width) {
        int entryWidth = entry.getGridWidth();

        int entryHeight = calculateMostY(children);
        int xOffset = 0;
        int yOffset = 0;

        for (int i = 0, m = children.size(); i < m; i++) {
            if ((xOffset + entryWidth) > width) {
                yOffset += entryHeight;
                xOffset = 0;
            }
            xOffset += entryWidth;
        }
        return entryHeight + yOffset;
    }

    /**
     * Hit test inside a grid, in grid-relative coordinates. It walks the cells in layout order and
     * returns, as the value, the first cell whose bottom is at or below yLeft and whose right edge
     * is at or past xLeft. Otherwise it returns, as the key, the block height with a null value.
     * Example: cells 60×20, width 200, point (70, 25): cells 0–2 end at y 20 < 25, cell 3 ends at
     * x 60 < 70, and cell 4 matches.
     */
    protected Map.Entry<Integer, Integer> findGrid(List<T> children, T entry, int width, int xLeft, int yLeft) {
        int entryWidth = entry.getGridWidth();

        int entryHeight = calculateMostY(children);
        int xOffset = 0;
        int yOffset = 0;

        for (int i = 0, m = children.size(); i < m; i++) {
            if ((xOffset + entryWidth) > width) {
                yOffset += entryHeight;
                xOffset = 0;
            }
            if (entryHeight + yOffset >= yLeft && entryWidth + xOffset >= xLeft)
                return new AbstractMap.SimpleEntry<>(null, i);
            xOffset += entryWidth;
        }
        return new AbstractMap.SimpleEntry<>(entryHeight + yOffset, null);
    }

    /**
     * Indents 14 px per ancestor, so a root gets 0 and a grandchild 28.
     */
    protected int getXOff(T node) {
        int count = 0;
        while ((node = node.parent()) != null)
            count++;
        return count * 14;
    }

    @Override
    protected void centerScrollOn(T element) {
        // Missing (-1) or first-row elements just scroll to the top.
        int index = this.children().indexOf(element);
        if (index <= 0 ) {
            setScrollAmount(0);
            return;
        }
        double total = 0;
        // Sums row heights up to and including the target, counting a grid run as one block; the
        // grid width subtracts the children's indent, as renderGrid does.
        for (int i = 0; i <= index; i++) {
            T entry = this.getEntry(i);
            if (entry.areGridChildren()) {
                List<T> childNodes = new ObjectArrayList<>();
                if (collectGrids(i + 1, index, entry, childNodes) && childNodes.size() > 0) {
                    total += entry.getItemHeight();
                    total += countGrid(childNodes, entry, getRowWidth() - (getXOff(entry) + 14));
                    // Skips the children just counted; the loop's increment moves past the last of
                    // them.
                    i += childNodes.size();
                    continue;
                }
            }
            total += entry.getItemHeight();
        }
        // Subtracts half the viewport from the target row's bottom edge to place it around the
        // middle of the list.
        setScrollAmount(total  - (this.getBottom() - this.getY()) / 2);
    }

    @Override
    public T getEntryAtPos(double mouseX, double mouseY) {
        int centetWidth = getRowWidth() / 2;
        int centerX = this.getX() + this.width / 2;
        int minX = centerX - centetWidth;
        int maxX = centerX + centetWidth;

        // Pointer x relative to the left edge of the row column.
        int xPosition = (int) (mouseX - minX);
        // Pointer y in content coordinates, matching the offsets used in renderListItems: header,
        // scroll and the 4 px inset.
        int yPosition = Mth.floor(mouseY - (double) this.getY()) - this.headerHeight + (int) this.getScrollAmount() - 4;
        int index = 0;
        // Consumes whole rows from yPosition until the pointer falls inside one; index counts the
        // rows consumed and ends as the hovered row's index.
        for (int i = 0, m = this.getItemCount(); i < m; i++) {
            T entry = this.getEntry(i);
            int height = entry.getItemHeight();
            if (height > yPosition)
                break;
            index++;
            yPosition -= height;

            // Offsets the position
            if (entry.areGridChildren()) {
                List<T> childNodes = new ObjectArrayList<>();
                if (collectGrids(i + 1, m, entry, childNodes) && childNodes.size() > 0) {
                    int offset = getXOff(entry) + 14;
                    var result = findGrid(childNodes, entry, getRowWidth() - offset, xPosition - offset, yPosition);
                    if (result.getValue() != null) {
                        index += result.getValue();
                        break;
                    }
                    i += childNodes.size();
                    index += childNodes.size();
                    yPosition -= result.getKey();
                }
            }
        }

        // Rejects pointers right of the scrollbar or outside the row column, above the first row
        // (negative yPosition) or past the last row (index equals the count).
        return mouseX < (double) this.getScrollbarPosition() && mouseX >= minX && mouseX <= maxX && index >= 0 && yPosition >= 0 && index < this.getItemCount() ? children().get(index) : null;
    }

    @Override
    public int getMaxPosition() {
        // Recomputed only when stale, with the same walk as renderListItems. Example: a root of
        // height 24 with 4 grid children 60 wide and 24 tall, and row width 220, gives a grid
        // width of 206, so 3 per row and 48 px, for a total of 72.
        if (heightCache == -1) {
            int total = 0;
            boolean valid = false;
            List<T> childNodes = new ObjectArrayList<>();
            for (int i = 0, m = getItemCount(); i < m; i++) {
                if (valid) {
                    T parent = this.getEntry(i - 1);
                    total += countGrid(childNodes, parent, getRowWidth() - (getXOff(parent) + 14));
                    // i sits on the first child here, so adding size-1 lets the loop's increment
                    // skip the whole run.
                    i += childNodes.size() - 1;
                    valid = false;
                    childNodes.clear();
                    continue;
                }
                T entry = this.getEntry(i);
                total += entry.getItemHeight();

                if (entry.areGridChildren())
                    valid = collectGrids(i + 1, m, entry, childNodes);
            }
            heightCache = total;
            // The cache is filled first, so clamping the scroll to the new range reads the cached
            // height rather than recomputing.
            setScrollAmount(getScrollAmount()); // Recalculates the scroll range
        }
        return heightCache;
    }

    /**
     * User searching through the tree
     *
     * @param force - If it forcefully recalculates or if it checks for search and ignores it
     */
    public void applySearch(String search, boolean force) {
        // A non-forced call with the same string does nothing.
        if (!force && state.getSearch().equals(search))
            return;
        // An empty filter set means filterNodes passes every child through, which is what the
        // empty-search branch relies on.
        state.filterNodes.clear();
        state.updateSearch(search);
        // updateSearch("") has run, so isOpen now reads openNodes, and the tree is rebuilt from
        // the roots with its normal open state.
        if (search.isEmpty()) {
            state.openSearch.clear();
            replaceEntries(state.getNodes());
            state.nodes.forEach(this::expandChildren);
            return;
        }
        // Matching is case-insensitive only through this lowercased query, so containsSearch
        // implementations receive lowercase text.
        String actualSearch = search.toLowerCase(Locale.ROOT);
        Set<T> filter = new ObjectOpenHashSet<>();
        // filter collects the ancestors of matches, to be opened, and potentialNodes the roots
        // that lead to a match, in the order they are found.
        Set<T> potentialNodes = new ObjectLinkedOpenHashSet<>();
        for (T node : state.getNodes())
            node.iterateEach((candidate) -> {
                if (candidate.containsSearch(actualSearch))
                    findParent(candidate, potentialNodes, filter);
            });

        // If we should add on to the filter
        if (!force) {
            state.openSearch.clear();
            state.openSearch.addAll(filter);
        }

        // Only roots leading to a match are shown, and expansion then passes only filterNodes
        // members, so children that neither match nor lead to a match stay hidden.
        replaceEntries(potentialNodes);
        potentialNodes.forEach(this::expandChildren);
        setScrollAmount(getScrollAmount());
    }

    /**
     * Example: for root R > A > M with M matching, filterNodes gains M and A, filter gains A and
     * R, and set gains R. A matching root only adds itself to set.
     */
    private void findParent(T node, Set<T> set, Set<T> filter) {
        T current = node;
        while (current.parent() != null) {
            state.filterNodes.add(current);
            filter.add(current = current.parent());
        }
        set.add(current);
    }

    /**
     * Acts only on a visible node that was not already open, since open returns false for a node
     * already in the set. It then re-expands children left open, so their subtrees reappear.
     */
    public void expand(T node) {
        int index = this.children().indexOf(node);
        if (index != -1 && state.open(node)) {
            addEntries(index + 1, state.filterNodes(node.childNodes));
            for (T child : node.childNodes) {
                if (state.isOpen(child))
                    expandChildren(child);
            }
        }
    }

    /**
     * Descendants keep their open state, so expanding the node again restores them.
     */
    public void shrink(T node) {
        if (state.close(node))
            shrinkChildren(node);
    }

    /**
     * Unlike expand, this changes no open state; it only rebuilds the rows of nodes that are
     * already open, recursing depth first.
     */
    protected void expandChildren(T node) {
        int index = this.children().indexOf(node);
        if (index != -1 && state.isOpen(node)) {
            addEntries(index + 1, state.filterNodes(node.childNodes));
            for (T child : node.childNodes) {
                if (state.isOpen(child))
                    expandChildren(child);
            }
        }
    }

    /**
     * Removes all nodes and reset their size
     */
    protected void shrinkChildren(T node) {
        // Removes the whole subtree from the flat list; removing children that are not present
        // changes nothing. The height cache is reset because removal does not pass through
        // bindToSelf.
        children().removeAll(node.childNodes);
        node.childNodes.forEach(this::shrinkChildren);
        heightCache = -1;
    }

    /**
     * Helper to bind entries to self
     */
    @Override
    protected void bindToSelf(T element) {
        super.bindToSelf(element);
        // Gives the entry its owner for toggle, expand and render, and marks the total height
        // stale.
        element.owner = this;
        heightCache = -1;
    }

    /**
     * A entry in the tree<br>
     * Inherit this instead of DynamicEntry<br>
     * This adds tree navigation to the list<br>
     * T - Type of the entry
     */
    public static abstract class TreeEntry<T extends TreeEntry<T>> extends DynamicPregenList.DynamicEntry<T> implements BasePregenScreen.ITooltipProvider {
        /**
         * Null until the entry is bound to a list.
         */
        PregenTreeList<T> owner;
        /**
         * Set by addChildNode and null for roots; getXOff and collectGrids walk it.
         */
        TreeEntry<T> parent;
        /**
         * Full child list, independent of what is visible; children below holds this entry's
         * widgets instead.
         */
        List<T> childNodes = new ObjectArrayList<>();
        List<GuiEventListener> children = new ObjectArrayList<>();
        /**
         * The expand button is the first widget; pressing it calls toggle.
         */
        PregenButton openNode = addChild(new PregenButton(0, 0, 14, 14, TextUtil.literal("+"), this::toggle));
        /**
         * Last open state shown on the button, so its label is only rebuilt when the state
         * changes.
         */
        boolean wasOpen = false;

        /**
         * Returns this entry for chaining; it only links the nodes and does not touch any list.
         */
        public T addChildNode(T child) {
            childNodes.add(child);
            child.parent = this;
            return (T) this;
        }

        /**
         * Adds stuff like elements into the entry
         */
        protected <E extends GuiEventListener> E addChild(E child) {
            children.add(child);
            return child;
        }

        /**
         * Requests the entry to find all interactables
         */
        @Override
        public void provideTooltips(Consumer<Component> tooltips) {
            for (var listener : children)
                if (listener instanceof BasePregenScreen.ITooltipProvider tooltip)
                    tooltip.provideTooltips(tooltips);
        }

        public boolean isLeaf() {
            return childNodes.isEmpty();
        }

        /**
         * Moves off to the next layer
         */
        protected List<T> childNodes(){
            return childNodes;
        }

        /**
         * Return the parent of the entry
         */
        protected T parent() {
            return (T) parent;
        }

        /**
         * Used to determine if the following entries are meant to be grid entries
         */
        protected boolean areGridChildren() {
            return false;
        }

        /**
         * Determines the grid size, return the size of the entry<br>
         * Only used if grid is enabled
         */
        protected int getGridWidth() {
            return 0;
        }

        //=========================================================
        // Searching features
        //=========================================================

        /**
         * Used to determine if the search given matches with the object
         */
        protected abstract boolean containsSearch(String search);

        /**
         * Alternative search query that only looks at the resource location input
         */
        protected boolean searchResourceLocation(String searchString, ResourceLocation id) {
            // Splits the id path on spaces, underscores and hyphens and prefix-matches each word;
            // "oak_log" matches "lo" but not "ak". The namespace is ignored.
            for (var v : id.getPath().split("[ _-]"))
                if (v.startsWith(searchString))
                    return true;
            return false;
        }

        /**
         * Reads open state through the state, so during a search it toggles the search-open set.
         */
        public void toggle(Button thisButton) {
            if(owner.state.isOpen(this))
                shrink();
            else
                expand();
        }

        public void expand(){
            owner.expand((T) this);
        }

        public void shrink(){
            owner.shrink((T) this);
        }

        /**
         * Pre-order depth-first walk: this node, then each child's subtree in order.
         */
        void iterateEach(Consumer<T> node) {
            node.accept((T) this);
            for (var entry : childNodes)
                entry.iterateEach(node);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return children;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return ObjectLists.emptyList();
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            // Only nodes with children show the button; its "+"/"-" label follows the open state
            // each frame.
            openNode.visible = childNodes.size() > 0;
            if (openNode.visible) {
                boolean newState = owner.state.isOpen(this);
                if (wasOpen != newState) {
                    wasOpen = newState;
                    openNode.setMessage(TextUtil.literal(newState ? "-" : "+"));
                }
            }
            openNode.setX(left + 1);
            // Centres the button vertically; with top 100, height 20 and a 14 px button, y = 100 +
            // 10 - 7 = 103.
            openNode.setY(top + height / 2 - openNode.getHeight() / 2);
            openNode.render(graphics, mouseX, mouseY, partialTicks);
        }

        /**
         * Detects if we are currently searching for objects, by proxy
         */
        protected boolean isSearching() {
            return owner.state.isSearching();
        }
    }

    /**
     * A tree states "Class" this defines how it looks and its taste.<bR>
     * It also caches which nodes are open and closed in the system.
     */
    public static class TreeState<T extends TreeEntry<T>> {
        /**
         * Root nodes only; children hang off each entry.
         */
        List<T> nodes = new ObjectArrayList<>();
        /**
         * Nodes the user opened outside a search; openSearch holds those opened while searching,
         * so the two views keep separate states.
         */
        Set<T> openNodes = new ObjectOpenHashSet<>();
        Set<T> openSearch = new ObjectOpenHashSet<>();
        /**
         * Non-root nodes on a path to a search match; empty when not searching.
         */
        Set<T> filterNodes = new ObjectOpenHashSet<>();
        String search = "";
        int top = 50;
        int bottom = 36;
        int height = 24;
        int rowWidth = 220;
        /**
         * Scroll target plus eased value; clamping happens in the list's setScrollAmount.
         */
        SmoothDouble scrollAmount = new SmoothDouble(.25);
        boolean frame;
        PregenTreeList<T> owner;

        public TreeState() {
        }

        public TreeState(int height) {
            this.height = height;
        }

        @SafeVarargs
        public TreeState(T... nodes) {
            this.nodes.addAll(Arrays.asList(nodes));
        }

        public TreeState(List<T> nodes) {
            this.nodes.addAll(nodes);
        }

        @SafeVarargs
        public TreeState(int height, T... nodes) {
            this.height = height;
            this.nodes.addAll(Arrays.asList(nodes));
        }

        public TreeState(int height, List<T> nodes) {
            this.nodes.addAll(nodes);
            this.height = height;
        }

        public TreeState<T> add(T... nodes) {
            this.nodes.addAll(Arrays.asList(nodes));
            return this;
        }

        public TreeState<T> add(List<T> nodes) {
            this.nodes.addAll(nodes);
            return this;
        }

        /**
         * Replaces all nodes and forces recalcuation of the nodes, avoid using this often<br>
         */
        public TreeState<T> replaceNodes(List<T> nodes){
            // Drops normal open state with the old nodes, then rebuilds the flat list if a list is
            // attached.
            this.nodes.clear();
            this.nodes.addAll(nodes);
            openNodes.clear();
            if(owner != null)
                owner.applySearch(search,true);
            return this;
        }

        public TreeState<T> sort(Comparator<T> sorter) {
            // Sorts roots only; child order is left as is.
            nodes.sort(sorter);
            if (owner != null)
                owner.applySearch(search, true);
            return this;
        }

        public TreeState<T> setItemHeight(int newHeight) {
            height = newHeight;
            return this;
        }

        public TreeState<T> setRowWidth(int rowWidth) {
            this.rowWidth = rowWidth;
            return this;
        }

        public TreeState<T> setTopPadding(int value) {
            top = value;
            return this;
        }

        public TreeState<T> setBottomPadding(int value) {
            bottom = value;
            return this;
        }

        public TreeState<T> setFrame(boolean frame) {
            this.frame = frame;
            return this;
        }

        public double getScrollAmount() {
            // While the scrollbar is dragged, the target is returned so the list follows the
            // pointer without easing.
            return owner != null && owner.isScrolling() ? scrollAmount.getTarget() : scrollAmount.getValue();
        }

        public TreeState<T> setScrollAmount(double value) {
            scrollAmount.setTarget(value);
            return this;
        }

        public int getTopPadding() {
            return top;
        }

        public int getBottomPadding() {
            return bottom;
        }

        public int getRowWidth() {
            return rowWidth;
        }

        public int getItemHeight() {
            return height;
        }

        public boolean isFramed() {
            return frame;
        }

        /**
         * Meant to be used internally by {@link PregenTreeList}<br>
         * Calling it from elsewhere may cause mismatching owners
         */
        void setOwner(PregenTreeList<T> owner) {
            this.owner = owner;
        }

        public PregenTreeList<T> getOwner() {
            return owner;
        }

        // ==================
        // Searches
        // ==================

        public boolean isSearching() {
            // Null or empty counts as not searching.
            return this.search != null && !this.search.isEmpty();
        }

        /**
         * Searches the tree and filters out nodes
         */
        public TreeState<T> search(String search) {
            // Without a list, the string is only stored and is applied when the list's constructor
            // runs its forced search.
            if (owner != null)
                owner.applySearch(search, false);
            else
                this.search = search;
            return this;
        }

        /**
         * Forces recalculations of search nodes
         */
        public TreeState<T> updateSearch() {
            // Stores a different fixed value first so applySearch's equality check doesn't skip
            // the call; applySearch then stores the real search again and reopens every match
            // path.
            if (owner != null) {
                var newSearch = this.search;
                this.search = "928239023290\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b893\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b82131023\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b810391283128903810298310283128310\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b82832\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b8032\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b809";
                owner.applySearch(newSearch, false);
            }
            return this;
        }

        /**
         * Package-private setter used by applySearch before it checks open state.
         */
        void updateSearch(String search) {
            this.search = search;
        }

        public String getSearch() {
            return search;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<T> getNodes() {
            return nodes;
        }

        // ==================
        // Utility
        // ==================

        public void expandNode(T node) {
            if (owner == null)
                return;
            owner.expand(node);
        }

        public void shrinkNode(T node) {
            if (owner == null)
                return;
            owner.shrink(node);
        }

        /**
         * Returns the same list when no filter is active; otherwise a new list keeping the input
         * order.
         */
        public List<T> filterNodes(List<T> nodes) {
            if (filterNodes.isEmpty())
                return nodes;
            List<T> result = new ObjectArrayList<>();
            for (var entry : nodes)
                if (filterNodes.contains(entry))
                    result.add(entry);
            return result;
        }

        /**
         * Tells if a node is open
         */
        public boolean isOpen(TreeEntry<T> node) {
            // Picks the open set for the current mode, so search toggles never change normal open
            // state.
            return isSearching() ? openSearch.contains(node) : openNodes.contains(node);
        }

        /**
         * Opens the node
         */
        public boolean open(TreeEntry<T> node) {
            // The raw casts let a TreeEntry<T> go into Set<T>; the result is true only when the
            // node was newly added, which expand relies on.
            return isSearching() ? ((Set) openSearch).add(node) : ((Set) openNodes).add(node);
        }

        /**
         * Closes the node
         */
        public boolean close(TreeEntry<T> node) {
            // True only when the node was open, so shrink skips nodes already closed.
            return isSearching() ? openSearch.remove(node) : openNodes.remove(node);
        }
    }
}
