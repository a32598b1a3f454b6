/*
 * Shows a client-side tree of the chunks in one dimension, with each chunk split into tile,
 * entity, biome and block categories and their counted entries. The constructor and the dimension
 * selector send a ChunkPacket.Request. Replies arrive through acceptChunkData, which rebuilds the
 * whole list, or acceptUpdateData, which swaps in one chunk's node. Both build nodes with
 * createNode and order them with getNodeSorter. The search text, filter cycle and mod checkbox are
 * fields of the screen that the inner node classes read directly while searching, rendering and
 * sizing rows. Entry nodes can request deletion after a confirmation screen, and chunk rows can
 * request a teleport.
 */
package velrifen.impl.client.gui;

import static net.minecraft.util.text.TextFormatting.AQUA;
import static net.minecraft.util.text.TextFormatting.BLUE;
import static net.minecraft.util.text.TextFormatting.BOLD;
import static net.minecraft.util.text.TextFormatting.DARK_GREEN;
import static net.minecraft.util.text.TextFormatting.DARK_RED;
import static net.minecraft.util.text.TextFormatting.GOLD;
import static net.minecraft.util.text.TextFormatting.GRAY;
import static net.minecraft.util.text.TextFormatting.ITALIC;
import static net.minecraft.util.text.TextFormatting.RED;
import static net.minecraft.util.text.TextFormatting.WHITE;
import static net.minecraft.util.text.TextFormatting.YELLOW;
import static velrifen.base.api.TextUtil.applyTextStyle;
import static velrifen.base.api.TextUtil.literal;
import static velrifen.base.api.TextUtil.translate;
import static velrifen.base.api.TextUtil.translateStyled;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.CycleButton;
import velrifen.base.impl.gui.comp.CycleButton.CycleState;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.base.impl.gui.comp.PregenCheckBox.CheckboxState;
import velrifen.base.impl.gui.comp.PregenText.TextState;
import velrifen.base.impl.gui.comp.PregenTreeList.TreeEntry;
import velrifen.base.impl.gui.comp.PregenTreeList.TreeState;
import velrifen.impl.client.helpers.IChunkAcceptor;
import velrifen.impl.network.ChunkPacket;
import velrifen.impl.tracking.ChunkEntry;
import velrifen.impl.tracking.types.BlockEntry;
import velrifen.impl.tracking.types.EntityTypeEntry;
import velrifen.impl.tracking.types.IWorldEntry;
import velrifen.impl.tracking.types.TileEntry;

public class ChunkScreen extends BasePregenScreen implements IChunkAcceptor {
    
    /**
     * Added only by hovered EntryNodes: LAG for tile entries that are not ticking, RNG for
     * random-ticking blocks, and DELETE when the entry's canDelete(false) is true.
     */
    private static final ITextComponent TOOLTIP_LAG = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.no_lag", TextFormatting.RED);
    private static final ITextComponent TOOLTIP_RNG = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.rng_tick", TextFormatting.RED);
    private static final ITextComponent TOOLTIP_DELETE = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.delete", TextFormatting.DARK_AQUA);
    
    /**
     * Title of the confirmation screen that EntryNode.mouseClick opens before asking the server to
     * remove an entry.
     */
    private static final ITextComponent SANITY_CHECK_HEADER = TextUtil.translateStyled("gui.chunk_pregen.check_screen.header", BOLD, RED);
    
    /**
     * Groups digits in threes, so 1234567 formats as "1,234,567" and -1234 as "-1,234", with the
     * grouping symbol taken from the default locale; it is used for chunk coordinates, distance
     * and the counts on chunk rows.
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("###,###");
    
    /**
     * Indexed by category number 0 to 3 in createNode; that numbering must match chunk.get(i),
     * CategoryNode.getColor, EntryNode.getTranslationKey and filterType, whose values 1 to 4
     * select category value minus one.
     */
    private static final String[] NAMES = {
            "gui.chunk_pregen.chunk_screen.types.tiles",
            "gui.chunk_pregen.chunk_screen.types.entities",
            "gui.chunk_pregen.chunk_screen.types.biomes",
            "gui.chunk_pregen.chunk_screen.types.blocks"
    };
    
    /**
     * Screen that onClose returns to.
     */
    GuiScreen parent;
    
    /**
     * Holds one render entity per entity class, shared by every EntryNode, so rebuilding the tree
     * on each packet reuses entities instead of constructing new ones.
     */
    Map<Class<? extends Entity>, Entity> entityCache = new Object2ObjectOpenHashMap<>();
    
    /**
     * Holds only RootNodes at top level, which the casting comparator from getNodeSorter relies
     * on; the top and bottom paddings leave room for the control rows and the back button.
     */
    TreeState<ChunkNode> elements = new TreeState<ChunkNode>(48).setRowWidth(330).setTopPadding(65).setBottomPadding(35);
    
    /**
     * The selected value is the dimension id that is sent in every request and action packet and
     * compared with the id of each incoming reply.
     */
    CycleState<Integer> dimensions = new CycleState<>(0, TextUtil::dimension, dimensions());
    /**
     * Values are 0 distance, 1 tile count and 2 entity count, matching getEntrySorter and
     * getSorterName.
     */
    CycleState<Integer> sorter = new CycleState<>(0, this::getSorterName, 0, 1, 2);
    /**
     * 0 searches all categories, and 1 to 4 restrict the search to category value minus one, as
     * checked in ChunkNode.containsString.
     */
    CycleState<Integer> filterType = new CycleState<>(0, this::getFilterType, 0, 1, 2, 3, 4);
    /**
     * Every edit reruns the tree search with the new string.
     */
    TextState search = new TextState("").setCallback(elements::search);
    CheckboxState showMods = new CheckboxState(true, true, translate("gui.chunk_pregen.retrogen_selector.show_mods"));
    /**
     * Unlike showMods, which nodes read on every render, this checkbox pushes its state into the
     * tree through a listener.
     */
    CheckboxState showFrame = new CheckboxState(true, false, translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(elements::setFrame);
    
    ITextComponent header = translate("gui.chunk_pregen.chunk_screen.header");
    
    /**
     * Data is requested at once; the reply fills the tree held in the field, which already exists
     * before the screen is initialised.
     */
    public ChunkScreen(GuiScreen parent) {
        this.parent = parent;
        updateDimension();
    }
    
    @Override
    public void func_73866_w_() {
        // Widgets use offsets from the horizontal centre; the search and selector rows sit at y 24
        // to 57 and the back button 28 pixels above the bottom edge.
        super.func_73866_w_();
        tree(this.elements);
        
        text(-96, 44, 92, 14, Align.CENTER, Align.START, this.search);
        // The filter is read during the search, so changing it must rerun the current search.
        cycleButton(-1, 43, 94, 16, Align.CENTER, Align.START, this.filterType, cycle -> this.elements.updateSearch()).setTooltip(TextUtil.translateStyled("gui.chunk_pregen.chunk_screen.search_target"));
        cycleButton(-97, 24, 94, 16, Align.CENTER, Align.START, this.sorter, cycle -> this.elements.sort(getNodeSorter(cycle.getValue()))).setTooltip(TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.sort", TextFormatting.GOLD));
        // Only a request is sent; the old chunk list stays visible until the reply for the new
        // dimension replaces it.
        cycleButton(-1, 24, 94, 16, Align.CENTER, Align.START, this.dimensions, cycle -> this.updateDimension()).withSelectScreen().setTooltip(this::getDimensionTooltip);
        
        checkbox(96, 25, 14, 14, Align.CENTER, Align.START, this.showFrame);
        checkbox(96, 43, 14, 14, Align.CENTER, Align.START, this.showMods);
        
        button(-60, -28, 120, 20, Align.CENTER, Align.END, translate("gui.chunk_pregen.retrogen_selector.back"), button -> this.onClose());
    }
    
    public void updateDimension() {
        // The reply is handled asynchronously by acceptChunkData.
        sendToServer(new ChunkPacket.Request(this.dimensions.getValue()));
    }
    
    @Override
    public void onClose() {
        displayGuiScreen(this.parent);
    }
    
    @Override
    public void renderForeground(int mouseX, int mouseY, float partialTicks) {
        // Title centred at the top, 10 pixels down.
        this.drawUnalignedText(this.header, this.centerX, 10, Align.CENTER, 0xFFFFFFFF);
    }
    
    /**
     * Replaces the node of a chunk that is already listed, found by its packed position; an update
     * for a chunk not in the list, or for another dimension, is dropped rather than added.
     */
    @Override
    public void acceptUpdateData(int dim, ChunkEntry chunk) {
        if (this.dimensions.getValue().equals(dim)) {
            List<ChunkNode> owner = this.elements.getNodes();
            long pos = chunk.getPos();
            int index = -1;
            
            // Linear scan over the top-level nodes only, caching the size in m.
            for(int i = 0, m = owner.size(); i < m; i++) {
                ChunkNode node = owner.get(i);
                if (node instanceof RootNode && ((RootNode) node).getEntry().getPos() == pos) {
                    index = i;
                    break;
                }
            }
            
            if (index == -1) return;
            // The fresh node is placed at the old index and the list is re-sorted, because changed
            // tile or entity counts may move the chunk.
            owner.set(index, createNode(chunk));
            this.elements.sort(getNodeSorter(this.sorter.getValue()));
        }
    }
    
    @Override
    public void acceptChunkData(int dim, List<ChunkEntry> entries) {
        // Replies for a dimension other than the selected one are ignored, which discards late
        // replies after the user switches dimensions.
        if (this.dimensions.getValue().equals(dim)) {
            List<ChunkNode> root = new ObjectArrayList<>();
            for(ChunkEntry chunk : entries)
                root.add(createNode(chunk));
            // Sorted before replacing so the tree never shows an unsorted list.
            root.sort(getNodeSorter(this.sorter.getValue()));
            this.elements.replaceNodes(root);
        }
    }
    
    /**
     * Builds a chunk row with one child category per non-empty category and one child per entry,
     * entries ordered by count descending; for example a chunk holding only tiles gets a single
     * tile category. Biomes (index 2) get BiomeNodes, and the others get EntryNodes that remember
     * the chunk position for removal requests.
     */
    private RootNode createNode(ChunkEntry chunk) {
        RootNode node = new RootNode(chunk);
        for(int i = 0; i < 4; i++) {
            // Sorting happens on this copy, leaving the collection returned by the chunk entry
            // unchanged.
            List<IWorldEntry> list = new ObjectArrayList<>(chunk.get(i, IWorldEntry.class));
            if (!list.isEmpty()) {
                list.sort(Comparator.comparingInt(IWorldEntry::getCount).reversed());
                CategoryNode cat = new CategoryNode(translate(NAMES[i]), i, list);
                for(IWorldEntry entry : list)
                    cat.addChildNode(i == 2 ? new BiomeNode(entry) : new EntryNode(entry, i, chunk.getPos()));
                node.addChildNode(cat);
            }
        }
        return node;
    }
    
    /**
     * Returns the same gold text whatever the button state.
     */
    private ITextComponent getDimensionTooltip(CycleButton<Integer> button) {
        ITextComponent base = TextUtil.empty();
        
        base.func_150257_a(translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", GOLD));
        
        return base;
    }
    
    private ITextComponent getFilterType(int value) {
        switch(value) {
            case 0:
                return translate("gui.chunk_pregen.chunk_screen.types.all");
            case 1:
                return translate("gui.chunk_pregen.chunk_screen.types.tiles");
            case 2:
                return translate("gui.chunk_pregen.chunk_screen.types.entities");
            case 3:
                return translate("gui.chunk_pregen.chunk_screen.types.biomes");
            case 4:
                return translate("gui.chunk_pregen.chunk_screen.types.blocks");
            default:
                // Fallback label for values outside 0 to 4, which the cycle state never offers.
                return TextUtil.guiConstructor();
        }
    }
    
    /**
     * Ties on the chosen key are broken by entity count descending unless entity count is already
     * the key. For example in tile mode a chunk with 5 tiles precedes one with 3, and two chunks
     * with 5 tiles are ordered by their entity counts. Every compared node is cast to RootNode, so
     * only root nodes may be sorted with this.
     */
    protected Comparator<ChunkNode> getNodeSorter(int mode) {
        Comparator<ChunkEntry> sorter = getEntrySorter(mode);
        if (mode != 2)
            sorter = sorter.thenComparing(getEntrySorter(2));
        return Comparator.comparing(RootNode.class::cast, Comparator.comparing(RootNode::getEntry, sorter));
    }
    
    /**
     * Any mode other than 1 or 2 sorts by distance ascending, and the player position is read
     * again on each comparison.
     */
    protected Comparator<ChunkEntry> getEntrySorter(int mode) {
        switch(mode) {
            case 1:
                return Comparator.comparingInt(ChunkEntry::getTiles).reversed();
            case 2:
                return Comparator.comparingInt(ChunkEntry::getEntities).reversed();
            default:
                return Comparator.comparingInt(entry -> entry.getDistance(getPlayerPos()));
        }
    }
    
    private BlockPos getPlayerPos() {
        // Requires the client player to exist, which holds while this screen is open in a world.
        return Minecraft.func_71410_x().field_71439_g.func_180425_c();
    }
    
    /**
     * Labels match the keys used by getEntrySorter.
     */
    private ITextComponent getSorterName(int value) {
        switch(value) {
            case 1:
                return translate("gui.chunk_pregen.chunk_screen.types.tiles");
            case 2:
                return translate("gui.chunk_pregen.chunk_screen.types.entities");
            default:
                return translate("gui.chunk_pregen.chunk_screen.types.distance");
        }
    }
    
    /**
     * Mapping function for entityCache; it may return null when construction fails.
     */
    private static Entity create(Class<? extends Entity> type) {
        Entity entity = createEntity(type);
        // Item entities need a stack to have something to render
        if (entity instanceof EntityItem)
            ((EntityItem) entity).func_92058_a(new ItemStack(Blocks.field_150461_bJ));
        return entity;
    }
    
    /**
     * Calls the entity class's constructor taking a World with the client world; if there is no
     * such constructor or it throws, the result is null and the EntryNode simply draws no entity.
     */
    private static Entity createEntity(Class<? extends Entity> type) {
        try {
            return type.getConstructor(World.class).newInstance(Minecraft.func_71410_x().field_71441_e);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Common base of all rows; on their own, root and category rows never match a search.
     */
    private class ChunkNode extends TreeEntry<ChunkNode> {
        
        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }
        
        /**
         * Matches only when the filter is 0 or names this node's category; for example filter 3
         * (biomes) compares against index 2, so only BiomeNodes can match.
         */
        protected boolean containsString(String searchString, int index, ResourceLocation id) {
            int otherIndex = ChunkScreen.this.filterType.getValue();
            if (otherIndex == 0 || otherIndex - 1 == index)
                return this.searchResourceLocation(searchString, id);
            return false;
        }
        
    }
    
    private class RootNode extends ChunkNode {
        
        ChunkEntry entry;
        
        int entities;
        int tiles;
        int ticking;
        
        /**
         * Registered as a child node widget and repositioned on every render, since rows move
         * while scrolling.
         */
        PregenButton tpButton = addChild(new PregenButton(0, 0, 20, 14, translate("gui.chunk_pregen.chunk_screen.tp"), this::teleport)).setTooltip(translate("gui.chunk_pregen.chunk_screen.tp.desc"));
        
        ITextComponent chunkInfo;
        ITextComponent entityInfo;
        ITextComponent tileInfo;
        
        /**
         * The counts and texts are computed once; the distance shown is fixed when the node is
         * built, while the distance sorter reads the player position anew.
         */
        public RootNode(ChunkEntry entry) {
            this.entry = entry;
            this.entities = entry.getEntities();
            this.tiles = entry.getTiles();
            this.ticking = entry.getTickingTiles();
            
            ITextComponent text = TextUtil.empty();
            text.func_150257_a(applyTextStyle(translate("gui.chunk_pregen.chunk_screen.entry.chunk.base", FORMATTER.format(entry.getX()), FORMATTER.format(entry.getZ())), YELLOW));
            text.func_150257_a(applyTextStyle(translate("gui.chunk_pregen.chunk_screen.entry.chunk.dist", FORMATTER.format(entry.getDistance(Minecraft.func_71410_x().field_71439_g.func_180425_c()))), AQUA));
            this.chunkInfo = text;
            
            this.entityInfo = applyTextStyle(translate("gui.chunk_pregen.chunk_screen.entry.entities", FORMATTER.format(this.entities)), WHITE);
            this.tileInfo = applyTextStyle(translate("gui.chunk_pregen.chunk_screen.entry.tiles", FORMATTER.format(this.tiles), FORMATTER.format(this.ticking)), WHITE);
        }
        
        /**
         * Asks the server to teleport to this chunk, then closes every screen rather than
         * returning to the parent.
         */
        private void teleport(GuiButton button) {
            ChunkScreen.this.sendToServer(new ChunkPacket.TPAction(ChunkScreen.this.dimensions.getValue(), this.entry.getPos()));
            ChunkScreen.this.displayGuiScreen(null);
        }
        
        public ChunkEntry getEntry() {
            return this.entry;
        }
        
        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            
            // Right-aligned with a 3 pixel margin and centred vertically within the row.
            this.tpButton.field_146128_h = left + width - this.tpButton.getWidgetWidth() - 3;
            this.tpButton.field_146129_i = top + (height / 2) - (this.tpButton.getWidgetHeight() / 2);
            this.tpButton.render(this.mc, mouseX, mouseY, partialTicks);
            
            // With tiles or entities the row has two lines, and the comma separator is added only
            // when both parts are shown; otherwise only the chunk line is drawn, centred
            // vertically.
            if (this.hasAny()) {
                drawUnalignedText(this.chunkInfo, left + 20, top, Align.START, 0xFFFFFFFF);
                ITextComponent text = TextUtil.empty();
                if (this.hasEntities()) {
                    text.func_150257_a(this.entityInfo);
                    if (this.hasTiles())
                        text.func_150258_a(", ");
                }
                if (this.hasTiles())
                    text.func_150257_a(this.tileInfo);
                
                drawUnalignedText(text, left + 20, top + fontRenderer.field_78288_b + 1, Align.START, 0xFFFFFFFF);
            } else
                drawUnalignedText(this.chunkInfo, left + 20, top + height / 2F - fontRenderer.field_78288_b / 2F + 0.5f, Align.START, 0xFFFFFFFF);
        }
        
        public boolean hasAny() {
            return this.hasEntities() || this.hasTiles();
        }
        
        public boolean hasEntities() {
            return this.entities > 0;
        }
        
        public boolean hasTiles() {
            return this.tiles > 0;
        }
        
        @Override
        public int getItemHeight() {
            // 22 pixels fits the two-line layout and 16 the single centred line.
            return this.hasAny() ? 22 : 16;
        }
        
    }
    
    /**
     * Header row for one category of a chunk, labelled with the category colour, the value from
     * IWorldEntry.count and the number of distinct entries.
     */
    public class CategoryNode extends ChunkNode {
        
        ITextComponent categoryName;
        int index;
        List<IWorldEntry> entries;
        
        public CategoryNode(ITextComponent categoryName, int index, List<IWorldEntry> entries) {
            this.categoryName = applyTextStyle(categoryName.func_150259_f(), getColor(index)).func_150258_a(": ").func_150257_a(applyTextStyle(literal(IWorldEntry.count(entries) + ", "), WHITE).func_150257_a(this.getTypes(entries.size())));
            this.index = index;
            this.entries = entries;
        }
        
        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            
            // Label centred vertically within the 16 pixel row.
            drawUnalignedText(this.categoryName, left + 20, top + height / 2 - fontRenderer.field_78288_b / 2, Align.START, 0xFFFFFFFF);
        }
        
        public ITextComponent getTypes(int size) {
            return translate("gui.chunk_pregen.chunk_screen.category.type", NUMBERS.format(size));
        }
        
        /**
         * Colours follow the category numbering of NAMES.
         */
        public TextFormatting getColor(int index) {
            switch(index) {
                case 0:
                    return DARK_RED;
                case 1:
                    return DARK_GREEN;
                case 2:
                    return BLUE;
                case 3:
                    return TextFormatting.DARK_PURPLE;
                default:
                    return WHITE;
            }
        }
        
        /**
         * Tile, entity and block entries are laid out as a grid of 55 pixel cells, while biomes
         * stay as ordinary rows.
         */
        @Override
        protected boolean areGridChildren() {
            return this.index != 2;
        };
        
        @Override
        protected int getGridWidth() {
            return 55;
        }
        
        @Override
        public int getItemHeight() {
            return 16;
        }
    }
    
    /**
     * Row for one biome entry, searched as category 2.
     */
    public class BiomeNode extends ChunkNode {
        
        IWorldEntry entry;
        ResourceLocation id;
        
        ITextComponent name;
        ITextComponent mod;
        
        public BiomeNode(IWorldEntry entry) {
            this.entry = entry;
            this.id = entry.getKey();
            
            this.name = applyTextStyle(entry.getName().func_150259_f().func_150258_a(" ").func_150257_a(applyTextStyle(literal(NUMBERS.format(entry.getCount())), WHITE)), GOLD);
            this.mod = applyTextStyle(TextUtil.getModName(id.func_110624_b()).func_150259_f(), GRAY, ITALIC);
        }
        
        @Override
        protected boolean containsSearch(String searchString) {
            return this.containsString(searchString, 2, this.id);
        }
        
        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            
            // With mod names shown, the name takes the first line and the mod the second;
            // otherwise the name alone is centred, matching the 22 or 13 pixel heights.
            int y = showMods.isChecked() ? top : top + height / 2 - fontRenderer.field_78288_b / 2;
            
            drawUnalignedText(this.name, left + 20, y, Align.START, 0xFFFFFFFF);
            
            if (!showMods.isChecked()) return;
            drawUnalignedText(this.mod, left + 20, top + fontRenderer.field_78288_b + 1, Align.START, 0xFFFFFFFF);
        }
        
        @Override
        public int getItemHeight() {
            return showMods.isChecked() ? 22 : 13;
        }
        
    }
    
    /**
     * Grid cell for a tile, entity or block entry, drawing an icon above name, mod, count and
     * ticking lines.
     */
    public class EntryNode extends ChunkNode {
        
        IWorldEntry entry;
        ResourceLocation id;
        int index;
        long chunkPos;
        
        /**
         * Set by render and cleared once the tooltips are supplied, so tooltips appear only in
         * frames where render found the mouse over this cell.
         */
        boolean hovered;
        
        Entity entity;
        ITextComponent name;
        ITextComponent mod;
        ITextComponent found;
        ITextComponent ticking;
        
        ITextComponent tooltipName, tooltipMod, tooltipFound;
        
        public EntryNode(IWorldEntry entry, int index, long chunkPos) {
            this.entry = entry;
            this.index = index;
            this.chunkPos = chunkPos;
            this.name = applyTextStyle(entry.getName().func_150259_f(), GOLD);
            this.id = entry.getKey();
            this.mod = applyTextStyle(TextUtil.getModName(this.id.func_110624_b()).func_150259_f(), GRAY, ITALIC);
            this.found = literal(NUMBERS.format(entry.getCount()));
            // Shown only when isTicking or isRandomTicking is true, so the tile key applies to
            // ticking tiles and the other key to random-ticking blocks.
            this.ticking = translateStyled(index == 0 ? "gui.chunk_pregen.dimension_screen.ticking" : "gui.chunk_pregen.dimension_screen.rng_tick", GRAY);
            
            // The key depends on the category; biomes never reach this class, so the fallback key
            // is only hit by unexpected indices.
            this.tooltipName = applyTextStyle(translate(this.getTranslationKey(index), entry.getName()), GOLD);
            this.tooltipMod = applyTextStyle(translate("gui.chunk_pregen.taskgenerator.tooltip.mod", TextUtil.getModName(this.id.func_110624_b())), GRAY);
            this.tooltipFound = translate("gui.chunk_pregen.dimension_screen.tooltip.found", NUMBERS.format(entry.getCount()));
            
            // Only entity-type entries get an entity, shared through the cache and possibly null.
            if (entry instanceof EntityTypeEntry)
                this.entity = entityCache.computeIfAbsent(((EntityTypeEntry) entry).getEntity().getEntityClass(), ChunkScreen::create);
        }
        
        @Override
        protected boolean containsSearch(String searchString) {
            return this.containsString(searchString, this.index, this.id);
        }
        
        /**
         * Tiles and blocks are drawn as their block's item; entity entries return null and draw
         * the entity instead.
         */
        private Block getBlock() {
            if (this.entry instanceof TileEntry)
                return ((TileEntry) this.entry).getType();
            else if (this.entry instanceof BlockEntry)
                return ((BlockEntry) this.entry).getType();
            return null;
        }
        
        public boolean isTicking() {
            return this.entry instanceof TileEntry && ((TileEntry) this.entry).isTicking();
        }
        
        public boolean isRandomTicking() {
            return this.entry instanceof BlockEntry && ((BlockEntry) this.entry).isTicking();
        }
        
        private String getTranslationKey(int index) {
            switch(index) {
                case 0:
                    return "gui.chunk_pregen.dimension_screen.tooltip.type.tile";
                case 1:
                    return "gui.chunk_pregen.dimension_screen.tooltip.type.entity";
                case 3:
                    return "gui.chunk_pregen.dimension_screen.tooltip.type.block";
                default:
                    return "gui.chunk_pregen.unused_constructor";
            }
        }
        
        @Override
        public boolean mouseClick(double mouseX, double mouseY, int button) {
            // Opens the confirmation screen instead of passing the click on when func_146272_n()
            // holds and the entry's canDelete(true) allows it.
            if (func_146272_n() && entry.canDelete(true)) {
                displayGuiScreen(createChoice(SANITY_CHECK_HEADER,
                    applyTextStyle(translate("gui.chunk_pregen.check_screen.body", NUMBERS.format(entry.getCount()), this.name), GRAY),
                    (confirmed, value) -> {
                        // The removal request carries the dimension, chunk position, category
                        // index and entry; the tree itself is not changed here, and both choices
                        // return to this screen.
                        if (confirmed)
                            sendToServer(new ChunkPacket.RemoveAction(dimensions.getValue(), this.chunkPos, index, this.entry));
                        displayGuiScreen(ChunkScreen.this);
                    }
                ));
                return true;
            }
            return super.mouseClick(mouseX, mouseY, button);
        }
        
        @Override
        public void provideTooltips(Consumer<ITextComponent> tooltips) {
            super.provideTooltips(tooltips);
            if (this.hovered) {
                tooltips.accept(this.tooltipName);
                tooltips.accept(this.tooltipMod);
                tooltips.accept(this.tooltipFound);
                
                // The two warnings are exclusive, with the tile check taking priority.
                if (this.entry instanceof TileEntry && !((TileEntry) this.entry).isTicking())
                    tooltips.accept(TOOLTIP_LAG);
                else if (this.isRandomTicking())
                    tooltips.accept(TOOLTIP_RNG);
                
                if (this.entry.canDelete(false))
                    tooltips.accept(TOOLTIP_DELETE);
                
                this.hovered = false;
            }
        };
        
        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            
            // Bounds check plus the tree's visibility test, so cells scrolled out of view do not
            // take hover.
            this.hovered = mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height && isVisible(mouseX, mouseY);
            
            Block block = this.getBlock();
            if (block != null) {
                // A 20 by 20 clip box centred on the cell keeps the icon from spilling into
                // neighbouring cells.
                pushScissors(left + width / 2 - 10, top, 20, 20);
                RenderHelper.func_74520_c();
                mc.func_175599_af().func_175042_a(new ItemStack(block), left + width / 2 - 9, top);
                popScissors();
            }
            
            if (this.entity != null) {
                float entityHeight = this.entity.func_70047_e();
                // Heights above 1 are compressed by 0.7 before scaling, so tall entities shrink
                // less than in proportion: 1.8 gives 1.56 and a scale of about 7.18, while 1 gives
                // 11.2.
                entityHeight = (entityHeight - 1) * 0.7f + 1;
                float s = 1 * (8 * 1.4f / entityHeight);
                
                // Depth testing is only enabled while the entity is drawn
                GlStateManager.func_179126_j();
                pushScissors(left + width / 2 - 10, top, 20, 20);
                
                renderEntityInGui(this.entity, left + width / 2 - 9, top - 3, s, (float) 0);
                
                popScissors();
                GlStateManager.func_179097_i();
            }
            
            // Text starts below the icon area, at one font height plus 13.
            int y = top + (fontRenderer.field_78288_b) + 13;
            
            drawUnalignedScrollText(this.name, left + 2, y, width - 4, fontRenderer.field_78288_b + 1,
                    Align.CENTER, 0xFFFFFFFF, this.id.func_110623_a().hashCode());
            
            // The mod line is optional; each drawn line advances by font height plus one.
            if (showMods.isChecked()) {
                y += fontRenderer.field_78288_b + 1;
                drawUnalignedScrollText(this.mod, left + 2, y, width - 4, fontRenderer.field_78288_b + 1,
                        Align.CENTER, 0xFFFFFFFF, this.id.func_110624_b().hashCode());
            }
            
            y +=  fontRenderer.field_78288_b + 1;
            
            drawUnalignedScrollText(this.found, left + 2,  y, width - 4,
                    fontRenderer.field_78288_b + 1, Align.CENTER, 0xFFFFFFFF, this.id.hashCode());
            
            // The ticking line follows the count only for ticking tiles or random-ticking blocks.
            if (this.isTicking() || this.isRandomTicking()) {
                y += fontRenderer.field_78288_b + 1;
                drawUnalignedScrollText(this.ticking, left + 2, y, width - 4,
                        fontRenderer.field_78288_b + 1, Align.CENTER, 0xFFFFFFFF, this.id.hashCode());
            }
            
        }
        
        @Override
        public int getItemHeight() {
            // 45 pixels plus 10 for the mod line and 10 for the ticking line, matching render;
            // with mods shown, a ticking tile is 65.
            return 45 + (showMods.isChecked() ? 10 : 0) + (this.isRandomTicking() || this.isTicking() ? 10 : 0);
        }
        
    }
    
}
