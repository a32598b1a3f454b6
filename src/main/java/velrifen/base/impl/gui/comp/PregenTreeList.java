/*
 * Shows a scrollable, collapsible tree as a flat list in which an open node's visible children sit
 * right after it. A shared TreeState holds the root nodes, the open sets and the scroll target;
 * the list reads and writes it, so a state can outlive a list and seed the next one. applySearch
 * and expand/shrink rebuild the flat entry list, and heightCache memoises the total height until
 * binding or shrinking resets it. Nodes that report areGridChildren lay their leaf children out in
 * wrapped cells instead of rows. Rendering, hit testing, centring and height all walk the list
 * with this same row-or-grid rule.
 */
package velrifen.base.impl.gui.comp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.ITextComponent;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.base.IInteractable;
import velrifen.base.impl.gui.base.SmoothFloat;

/**
 * Each entry type is its own node type, so parent and child links stay typed as T.
 */
public class PregenTreeList<T extends PregenTreeList.TreeEntry<T>> extends DynamicPregenList<T> implements BasePregenScreen.ITooltipProvider {

    /**
     * Shared with the caller, and the list registers itself as the state's owner in the
     * constructor.
     */
    TreeState<T> state;
    /**
     * -1 means stale; getMaxPosition recomputes and stores it.
     */
    int heightCache = -1;

    /**
     * Binds every node of every tree before the first applySearch, so entries know their owner
     * when toggle or isSearching is called on them.
     */
    public PregenTreeList(int width, int height, int startY, int endY, TreeState<T> state) {
        super(width, height, startY, endY, state.getItemHeight());
        this.state = state;
        state.setOwner(this);
        for (T node : state.getNodes()) {
            node.iterateEach(this::bindToSelf);
        }
        // Forced so the list is built even when the stored search equals the current one; a forced
        // call leaves openSearch untouched, so open search nodes carry over.
        applySearch(state.getSearch(), true);
        if (state.isFramed())
            setRenderSelection(true);
    }

    /**
     * Spans the owner screen's size, starting at the top padding and ending the bottom padding
     * above the screen's bottom edge.
     */
    public PregenTreeList(GuiScreen owner, TreeState<T> state) {
        this(owner.field_146294_l, owner.field_146295_m, state.getTopPadding(), owner.field_146295_m - state.getBottomPadding(), state);
    }

    /**
     * Gathers tooltips only from entries currently in the flat list, so nodes inside closed
     * branches contribute none.
     */
    public void provideTooltips(Consumer<ITextComponent> tooltips) {
        for (T entry : children()) {
            if (entry instanceof BasePregenScreen.ITooltipProvider) {
                entry.provideTooltips(tooltips);
            }
        }
    }

    @Override
    public int getRowWidth() {
        return state.getRowWidth();
    }

    /**
     * Every row counts as selected when the state is framed, whatever the index.
     */
    @Override
    protected boolean isSelectedItem(int index) {
        return state.isFramed();
    }

    /**
     * Places the bar 14 pixels right of the row area, e.g. width 320 and row width 220 give 160 +
     * 110 + 14 = 284.
     */
    @Override
    protected int getScrollbarPosition() {
        return width / 2 + state.getRowWidth() / 2 + 14;
    }

    /**
     * Clamps to 0..getMaxScroll and stores only the smoothing target; the shown offset eases
     * toward it during render.
     */
    @Override
    public void setScrollAmount(double value) {
        this.state.setScrollAmount(Math.max(0.0D, Math.min(value, getMaxScroll())));
    }


    @Override
    public double getScrollAmount() {
        return state.getScrollAmount();
    }

    @Override
    public void render(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        // Advances the eased scroll value before drawing, so this frame's rows use it.
        state.scrollAmount.update(partialTicks);
        super.render(mc, mouseX, mouseY, partialTicks);
    }


    @Override
    public boolean mouseRelease(double mouseX, double mouseY, int button) {
        // Ending a drag snaps the eased value to its target, so the view does not keep gliding
        // after release.
        if (scrolling) {
            state.scrollAmount.forceFinish();
        }
        return super.mouseRelease(mouseX, mouseY, button);
    }

    @Override
    protected void renderList(int mouseX, int mouseY, float partialTicks) {
        hovered = this.isMouseOver(mouseX, mouseY) ? getEntryAtPos((double) mouseX, (double) mouseY) : null;
        int minX = getRowLeft();
        int width = getRowWidth();
        int size = getItemCount();
        // Screen y of the first row: top edge plus a 4 pixel margin and the header, moved up by
        // the scroll offset.
        int yOff = y0 + 4 - (int) getScrollAmount() + headerHeight;
        int yOffset = 0;
        boolean hasRendered = false;
        List<T> childNodes = new ObjectArrayList<>();
        boolean valid = true;
        // Clips drawing to the row column so rows scrolled partly past the edges are cut off.
        BasePregenScreen.pushScissors(new BasePregenScreen.Rect(minX, y0 + headerHeight, width, y1 - y0));
        for (int i = 0; i < size; i++) {
            T entry = getEntry(i);
            int height = entry.getItemHeight();
            int minY = yOffset + yOff;
            int maxY = minY + height;
            int xOff = getXOff(entry);
            // A grid parent on the previous pass left its children in childNodes; they are drawn
            // here as one block, and the parent sits at i - 1.
            if (valid && childNodes.size() > 0) {
                boolean[] rendered = new boolean[1];
                yOffset += renderGrid(mouseX, mouseY, partialTicks, i - 1, minX + xOff, minY, width - xOff, rendered, childNodes);
                hasRendered |= rendered[0];
                // Together with the loop's i++ this skips past all the children just drawn in the
                // grid.
                i += childNodes.size() - 1;
                childNodes.clear();
                valid = false;
            } else {
                if (maxY >= y0 && minY <= y1) {
                    hasRendered = true;
                    renderItem(mouseX, mouseY, partialTicks, i, minX + xOff, minY, width - xOff, height - 4);
                } else if (hasRendered) {
                    break;
                }
                if (entry.areGridChildren()) {
                    // Returns false, leaving the list empty, when any grid child has children of
                    // its own, so those children are then drawn as ordinary rows.
                    valid = collectGrids(i + 1, size, entry, childNodes);
                }

                yOffset += height;
            }
        }
        BasePregenScreen.popScissors();
    }

    /**
     * Collects the entries from startindex on that share entry as parent, stopping at the first
     * entry with another parent. Returns false, and clears the list, as soon as one of them has
     * child nodes.
     */
    protected boolean collectGrids(int startindex, int size, T entry, List<T> childNodes) {
        for (int j = startindex; j < size; j++) {
            T child = getEntry(j);
            if (child.parent() != entry)
                return true;
            if (child.childNodes.size() > 0) {
                childNodes.clear();
                return false;
            }
            childNodes.add(child);
        }
        return true;
    }

    /**
     * Lays children out left to right in cells of the parent's grid width and the tallest child's
     * height, wrapping when the next cell would pass width. Returns the block's total height and
     * sets stop[0] when any cell was visible.
     */
    protected int renderGrid(int mouseX, int mouseY, float particalTicks, int startIndex, int left, int top, int width, boolean[] stop, List<T> children) {
        T entry = getEntry(startIndex);
        int entryWidth = entry.getGridWidth();
        int entryHeight = calculateMostY(children);
        int xOffset = 0;
        int yOffset = 0;
        boolean hasRendered = false;
        for (int i = 0, m = children.size(); i < m; i++) {
            if (xOffset + entryWidth > width) {
                yOffset += entryHeight;
                xOffset = 0;
            }
            int minY = yOffset + top;
            int maxY = minY + entryHeight;
            if (maxY >= y0 && minY <= y1) {
                hasRendered = true;
                // Child i of the grid sits at list index startIndex + 1 + i, since the children
                // directly follow their parent.
                renderItem(mouseX, mouseY, particalTicks, i + startIndex + 1, left + xOffset, minY, entryWidth, entryHeight - 4);
            }
            xOffset += entryWidth;
        }
        if (hasRendered)
            stop[0] = true;
        return entryHeight + yOffset;
    }

    /**
     * Tallest child height, used as the height of every grid cell; 0 for an empty list.
     */
    protected int calculateMostY(List<T> children) {
        int max = 0;
        for (T entry : children) {
            max = Math.max(max, entry.getItemHeight());
        }
        return max;
    }

    /**
     * Same wrapping as renderGrid without drawing: with width 100, cell width 30, height 20 and
     * five children, the cells go 0, 30, 60, then 90 + 30 exceeds 100 and wraps, so the result is
     * 20 + 20 = 40.
     */
    protected int countGrid(List<T> children, T entry, int width) {
        int entryWidth = entry.getGridWidth();
        int entryHeight = calculateMostY(children);
        int xOffset = 0;
        int yOffset = 0;
        for (int i = 0, m = children.size(); i < m; i++) {
            if (xOffset + entryWidth > width) {
                yOffset += entryHeight;
                xOffset = 0;
            }
            xOffset += entryWidth;
        }
        return entryHeight + yOffset;
    }

    /**
     * Hit test inside a grid, with xLeft and yLeft relative to the grid's top left. Returns the
     * index of the first cell whose right and bottom edges reach the point in the value, or else
     * the grid's full height in the key with a null value.
     */
    protected Map.Entry<Integer, Integer> findGrid(List<T> children, T entry, int width, int xLeft, int yLeft) {
        int entryWidth = entry.getGridWidth();
        int entryHeight = calculateMostY(children);
        int xOffset = 0;
        int yOffset = 0;
        for (int i = 0, m = children.size(); i < m; i++) {
            if (xOffset + entryWidth > width) {
                yOffset += entryHeight;
                xOffset = 0;
            }
            if (entryHeight + yOffset >= yLeft && entryWidth + xOffset >= xLeft) {
                return new AbstractMap.SimpleEntry<>(null, i);
            }
            xOffset += entryWidth;
        }
        return new AbstractMap.SimpleEntry<>(entryHeight + yOffset, null);
    }

    /**
     * Indent grows by 14 pixels per ancestor, e.g. a grandchild of a root is indented 28.
     */
    protected int getXOff(T entry) {
        int count = 0;
        while ((entry = entry.parent()) != null)
            count++;
        return count * 14;
    }

    /**
     * Adds row heights up to and including the entry, counting a grid block as its parent's height
     * plus its wrapped height, then scrolls so that sum lands mid-view. An entry not in the list
     * or at the top resets to 0.
     */
    protected void centerScrollOn(T entry) {
        int index = children().indexOf(entry);
        if (index <= 0) {
            setScrollAmount(0);
            return;
        }
        double total = 0;
        for (int i = 0; i <= index; i++) {
            T t = getEntry(i);
            if (t.areGridChildren()) {
                List<T> childNodes = new ObjectArrayList<>();
                // Collecting only up to index means a grid is counted as a block only if it ends
                // before the target entry.
                if (collectGrids(i + 1, index, t, childNodes) && childNodes.size() > 0) {
                    total += t.getItemHeight();
                    // Grid width leaves room for the parent's indent plus the 14 pixels of one
                    // more level, matching getMaxPosition and getEntryAtPos.
                    total += countGrid(childNodes, t, getRowWidth() - (getXOff(t) + 14));
                    i += childNodes.size();
                    continue;
                }
            }
            total += t.getItemHeight();
        }
        setScrollAmount(total - (y1 - y0) / 2);
    }

    @Override
    protected T getEntryAtPos(double mouseX, double mouseY) {
        int centerWidth = this.getRowWidth() / 2;
        int centerX = this.x0 + width / 2;
        int minX = centerX - centerWidth;
        int maxX = centerX + centerWidth;
        int xPosition = (int) (mouseX - minX);
        // Pointer y in content space: distance below the top, less header and 4 pixel margin, plus
        // the scroll offset.
        int yPosition = MathHelper.func_76128_c(mouseY - this.y0) - headerHeight + (int) this.getScrollAmount() - 4;
        int index = 0;
        for (int i = 0, m = getItemCount(); i < m; i++) {
            T t = getEntry(i);
            int height = t.getItemHeight();
            // yPosition is now the offset inside this row, so the pointer is over row index.
            if (height > yPosition)
                break;
            index++;
            yPosition -= height;
            if (t.areGridChildren()) {
                List<T> childNodes = new ObjectArrayList<>();
                if (collectGrids(i + 1, m, t, childNodes) && childNodes.size() > 0) {
                    int offset = getXOff(t) + 14;
                    // X is shifted by the same indent as the grid, so findGrid works in the grid's
                    // own coordinates.
                    Map.Entry<Integer, Integer> result = findGrid(childNodes, t, getRowWidth() - offset, xPosition - offset, yPosition);
                    if (result.getValue() != null) {
                        index += result.getValue();
                        break;
                    }
                    i += childNodes.size();
                    index += childNodes.size();

                    // The pointer lies below this grid, so its whole height is consumed and the
                    // walk goes on with the next row.
                    yPosition -= result.getKey();
                }
            }
        }
        // A hit also needs x inside the row column and left of the scrollbar, and a non-negative
        // y; otherwise null.
        return mouseX < (double) this.getScrollbarPosition() && mouseX >= (double) minX && mouseX <= (double) maxX && index >= 0 && yPosition >= 0 && index < getItemCount() ? this.children().get(index) : null;
    }

    /**
     * Total content height, summing rows and wrapped grid blocks by the same rule as renderList.
     */
    public int getMaxPosition() {
        if (heightCache == -1) {
            int total = 0;
            boolean valid = false;
            List<T> childNodes = new ObjectArrayList<>();
            for (int i = 0, m = getItemCount(); i < m; i++) {
                if (valid) {
                    T parent = getEntry(i - 1);
                    total += countGrid(childNodes, parent, getRowWidth() - (getXOff(parent) + 14));
                    i += childNodes.size() - 1;
                    valid = false;
                    childNodes.clear();
                } else {
                    T entry = getEntry(i);
                    total += entry.getItemHeight();
                    if (entry.areGridChildren()) {
                        valid = collectGrids(i + 1, m, entry, childNodes);
                    }
                }
            }
            heightCache = total;
            // Re-clamps the scroll target against the new height.
            setScrollAmount(getScrollAmount());
        }
        return heightCache;
    }

    /**
     * Rebuilds the flat list for a search string. Skipped when unforced and unchanged. Empty text
     * restores all roots and re-expands their open branches. Otherwise each matching node pulls in
     * its tree's root, and filterNodes limits expansion to paths that lead to matches.
     */
    public void applySearch(String search, boolean force) {
        if (!force && state.getSearch().equals(search))
            return;
        state.filterNodes.clear();
        state.updateSearch(search);
        if (search.isEmpty()) {
            state.openSearch.clear();
            this.replaceEntries(state.getNodes());
            state.nodes.forEach(this::expandChildren);
            return;
        }
        // Queries are lowercased here, so containsSearch receives lower case text.
        String actualSearch = search.toLowerCase(Locale.ROOT);
        Set<T> filter = new ObjectOpenHashSet<>();
        // Linked set keeps roots in their original order and drops a root reached by several
        // matches.
        Set<T> potentialNodes = new ObjectLinkedOpenHashSet<>();
        for (T node : state.getNodes()) {
            node.iterateEach(t -> {
                if (t.containsSearch(actualSearch)) {
                    findParent(t, potentialNodes, filter);
                }
            });
        }
        // Only a typed search opens the ancestors of matches; a forced rebuild keeps the user's
        // current search openings.
        if (!force) {
            state.openSearch.clear();
            state.openSearch.addAll(filter);
        }
        this.replaceEntries(potentialNodes);
        potentialNodes.forEach(this::expandChildren);
        setScrollAmount(getScrollAmount());
    }

    /**
     * Marks the node and every ancestor below the root as allowed, records each ancestor in filter
     * as one to open, and adds the root to the visible set. A matching root adds only itself.
     */
    private void findParent(T node, Set<T> set, Set<T> filter) {
        T current = node;
        while (current.parent() != null) {
            state.filterNodes.add(current);
            current = current.parent();
            filter.add(current);
        }
        set.add(current);
    }

    /**
     * Opens a node shown in the list and inserts its filtered children right after it, then
     * re-inserts open descendants. Nothing happens if the node was already open, since open then
     * returns false.
     */
    public void expand(T node) {
        int index = children().indexOf(node);
        if (index != -1) {
            if (state.open(node)) {
                addEntries(index + 1, state.filterNodes(node.childNodes));
                for (T child : node.childNodes) {
                    if (state.isOpen(child)) {
                        expandChildren(child);
                    }
                }
            }
        }
    }

    /**
     * Removes the node's descendants from the list only if the node was open in the active set.
     */
    public void shrink(T node) {
        if (state.close(node)) {
            shrinkChildren(node);
        }
    }

    /**
     * Like expand, but only reinserts children of a node that is already open, used when
     * rebuilding the list.
     */
    protected void expandChildren(T node) {
        int index = children().indexOf(node);
        if (index != -1) {
            if (state.isOpen(node)) {
                addEntries(index + 1, state.filterNodes(node.childNodes));
                for (T child : node.childNodes) {
                    if (state.isOpen(child)) {
                        expandChildren(child);
                    }
                }
            }
        }
    }

    /**
     * Removes all descendants, open or not, so no stale rows remain from deeper open branches.
     */
    protected void shrinkChildren(T node) {
        this.children().removeAll(node.childNodes);
        node.childNodes.forEach(this::shrinkChildren);
        heightCache = -1;
    }

    /**
     * Besides the base binding, gives the entry a back link for toggling and state queries and
     * invalidates the cached height.
     */
    protected void bindToSelf(T entry) {
        super.bindToSelf(entry);
        entry.owner = this;
        heightCache = -1;
    }


    public static abstract class TreeEntry<T extends TreeEntry<T>> extends DynamicPregenList.DynamicEntry<T> implements BasePregenScreen.ITooltipProvider {

        /**
         * Set when the list binds the entry; toggle and render read state through it, so they need
         * a bound entry.
         */
        PregenTreeList<T> owner;
        /**
         * Set by addChildNode on the child; null for a root.
         */
        TreeEntry<T> parent;
        List<T> childNodes = new ObjectArrayList<>();
        /**
         * Interactive widgets of this row, returned by children() and searched for tooltips.
         */
        List<IInteractable> children = new ObjectArrayList<>();
        /**
         * Toggle button, made visible in render only when the node has children.
         */
        PregenButton openNode = addChild(new PregenButton(0, 0, 14, 14, TextUtil.literal("+"), this::toggle));
        /**
         * Last open state shown on the button; starts false to match the initial "+" label.
         */
        boolean wasOpen = false;

        /**
         * Links the child both ways and returns this parent, so calls can be chained to add
         * several children.
         */
        public T addChildNode(T child) {
            childNodes.add(child);
            child.parent = this;
            return (T) this;
        }

        protected <E extends IInteractable> E addChild(E child) {
            children.add(child);
            return child;
        }

        @Override
        public void provideTooltips(Consumer<ITextComponent> tooltips) {
            for (IInteractable listener : children) {
                if (listener instanceof BasePregenScreen.ITooltipProvider) {
                    ((BasePregenScreen.ITooltipProvider) listener).provideTooltips(tooltips);
                }
            }
        }

        public boolean isLeaf() {
            return childNodes.isEmpty();
        }

        protected List<T> childNodes() {
            return childNodes;
        }

        protected T parent() {
            return (T) parent;
        }

        protected boolean areGridChildren() {
            return false;
        }

        protected int getGridWidth() {
            return 0;
        }

        protected abstract boolean containsSearch(String searchString);

        /**
         * Splits id on the character class shown and matches when any piece starts with the search
         * string.
         */
        protected boolean searchIds(String searchString, String id) {
            String[] split = id.split("[\\s-_.]");
            for (int m = split.length, i = 0; i < m; ++i) {
                if (split[i].startsWith(searchString)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same prefix rule on the string from func_110623_a, without splitting on dots.
         */
        protected boolean searchResourceLocation(String searchString, ResourceLocation id) {
            String[] split = id.func_110623_a().split("[\\s-_]");
            for (int m = split.length, i = 0; i < m; ++i) {
                if (split[i].startsWith(searchString)) {
                    return true;
                }
            }
            return false;
        }

        public void toggle(GuiButton button) {
            if (owner.state.isOpen(this)) {
                shrink();
            } else {
                expand();
            }
        }

        public void expand() {
            owner.expand((T) this);
        }

        public void shrink() {
            owner.shrink((T) this);
        }

        /**
         * Visits this node first, then each subtree in order, covering every descendant.
         */
        void iterateEach(Consumer<T> node) {
            node.accept((T) this);
            for (T entry : childNodes) {
                entry.iterateEach(node);
            }
        }

        @Override
        public List<? extends IInteractable> children() {
            return children;
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            // Leaves hide the toggle button.
            openNode.field_146125_m = childNodes.size() > 0;
            if (openNode.field_146125_m) {
                boolean newState = owner.state.isOpen(this);
                // The label is rewritten only when the open state changes, not every frame.
                if (wasOpen != newState) {
                    wasOpen = newState;
                    openNode.setDisplayText(newState ? "-" : "+");
                }
            }
            openNode.field_146128_h = left + 1;
            // Centres the button vertically within the row.
            openNode.field_146129_i = top + height / 2 - openNode.getWidgetHeight() / 2;
            openNode.render(Minecraft.func_71410_x(), mouseX, mouseY, partialTicks);
        }

        protected boolean isSearching() {
            return owner.state.isSearching();
        }
    }

    /**
     * State shared between a tree list and its caller: root nodes, open sets for normal and search
     * modes, the search text, layout sizes and the eased scroll offset. Setters return this for
     * chaining.
     */
    public static class TreeState<T extends TreeEntry<T>> {

        /**
         * Root nodes only; children hang off each node's childNodes.
         */
        List<T> nodes = new ObjectArrayList<>();
        Set<T> openNodes = new ObjectOpenHashSet<>();
        /**
         * Nodes open while a search is active, kept apart from openNodes so searching leaves
         * normal openings intact.
         */
        Set<T> openSearch = new ObjectOpenHashSet<>();
        /**
         * Nodes allowed under an active search; empty means no filtering.
         */
        Set<T> filterNodes = new ObjectOpenHashSet<>();
        String search = "";

        int top = 50;
        int bottom = 36;
        int height = 24;
        int rowWidth = 220;

        /**
         * Eased scroll offset; setScrollAmount sets its target and render advances it.
         */
        SmoothFloat scrollAmount = new SmoothFloat(0.25f);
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
         * Also forgets which nodes were open, then rebuilds the list if one is attached.
         */
        public TreeState<T> replaceNodes(List<T> nodes) {
            this.nodes.clear();
            this.nodes.addAll(nodes);
            openNodes.clear();
            if (owner != null) {
                owner.applySearch(search, true);
            }
            return this;
        }

        /**
         * Reorders roots and rebuilds an attached list so the new order shows.
         */
        public TreeState<T> sort(Comparator<T> sorter) {
            nodes.sort(sorter);
            if (owner != null) {
                owner.applySearch(search, true);
            }
            return this;
        }

        public TreeState<T> setItemHeight(int newHeight) {
            this.height = newHeight;
            return this;
        }

        public TreeState<T> setRowWidth(int rowWidth) {
            this.rowWidth = rowWidth;
            return this;
        }

        public TreeState<T> setTopPadding(int value) {
            this.top = value;
            return this;
        }

        public TreeState<T> setBottomPadding(int value) {
            this.bottom = value;
            return this;
        }

        public TreeState<T> setFrame(boolean frame) {
            this.frame = frame;
            return this;
        }

        public double getScrollAmount() {
            // While the scrollbar is dragged the raw target is returned, so dragging follows the
            // pointer instead of lagging.
            return owner != null && owner.isScrolling() ? scrollAmount.getTarget() : scrollAmount.getValue();
        }

        public TreeState<T> setScrollAmount(double value) {
            this.scrollAmount.setTarget((float) value);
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

        void setOwner(PregenTreeList<T> owner) {
            this.owner = owner;
        }

        public PregenTreeList<T> getOwner() {
            return owner;
        }

        public boolean isSearching() {
            return search != null && !search.isEmpty();
        }

        /**
         * Without a list the text is only stored; the list's forced applySearch in its constructor
         * applies it later.
         */
        public TreeState<T> search(String search) {
            if (owner != null) {
                owner.applySearch(search, false);
            } else {
                this.search = search;
            }
            return this;
        }

        /**
         * Re-runs the stored search through the unforced path so matched ancestors reopen in
         * openSearch.
         */
        public TreeState<T> updateSearch() {
            if (owner != null) {
                String newSearch = search;
                // The temporary value goes in before the unforced applySearch, whose early return
                // fires only when the stored search equals the new one.
                search = "928239023290\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b893\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b82131023\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b810391283128903810298310283128310\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b82832\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b8032\u00c3\u0192\u00c6\u2019\u00c3\u2020\u00e2\u20ac\u2122\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b809";
                owner.applySearch(newSearch, false);
            }
            return this;
        }

        /**
         * Stores text only; applySearch calls this before rebuilding.
         */
        void updateSearch(String search) {
            this.search = search;
        }

        public String getSearch() {
            return search;
        }

        public List<T> getNodes() {
            return nodes;
        }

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
         * Returns the input list itself when no filter is active, otherwise a new list of allowed
         * entries in their given order.
         */
        public List<T> filterNodes(List<T> nodes) {
            if (filterNodes.isEmpty())
                return nodes;
            List<T> result = new ObjectArrayList<>();
            for (T entry : nodes) {
                if (filterNodes.contains(entry)) {
                    result.add(entry);
                }
            }
            return result;
        }

        /**
         * Reads the set for the current mode, so a node can be open in search mode and closed
         * normally, or the reverse.
         */
        public boolean isOpen(TreeEntry<T> node) {
            return isSearching() ? openSearch.contains(node) : openNodes.contains(node);
        }

        /**
         * True only when the node was not yet in the active set; raw casts let a TreeEntry<T> go
         * into a Set<T>.
         */
        public boolean open(TreeEntry<T> node) {
            return isSearching() ? ((Set) openSearch).add(node) : ((Set) openNodes).add(node);
        }

        /**
         * True only when the node was in the active set.
         */
        public boolean close(TreeEntry<T> node) {
            return isSearching() ? openSearch.remove(node) : openNodes.remove(node);
        }
    }
}
