/*
 * Screen that lists one category of world entries for a chosen dimension: tiles, entities or
 * blocks. The category is picked by mode, which indexes HEADERS. Data is requested from the server
 * on construction, whenever the dimension changes, and every 80 ticks unless shift is held.
 * Replies come back through acceptWorldData, which wraps each entry in a TypeEntry, sorts them
 * with the current sorter and replaces the list contents. Each TypeEntry prepares its text up
 * front, draws either a block item or a cached entity preview, and on shift-click asks for
 * confirmation before sending a delete request for that entry.
 */
package velrifen.impl.client.gui;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.CycleButton;
import velrifen.base.impl.gui.comp.PregenCheckBox;
import velrifen.base.impl.gui.comp.PregenList;
import velrifen.base.impl.gui.comp.PregenText;
import velrifen.impl.client.helpers.IWorldAcceptor;
import velrifen.impl.network.TypePacket;
import velrifen.impl.tracking.types.BlockEntry;
import velrifen.impl.tracking.types.EntityTypeEntry;
import velrifen.impl.tracking.types.IWorldEntry;
import velrifen.impl.tracking.types.TileEntry;

public class DimensionScreen extends BasePregenScreen implements IWorldAcceptor {

    private static final ITextComponent TOOLTIP_LAG = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.no_lag", TextFormatting.RED);
    private static final ITextComponent TOOLTIP_RNG = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.rng_tick", TextFormatting.RED);
    private static final ITextComponent TOOLTIP_DELETE = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.delete", TextFormatting.DARK_AQUA);
    private static final ITextComponent SANITY_CHECK_HEADER = TextUtil.translateStyled("gui.chunk_pregen.check_screen.header", TextFormatting.BOLD, TextFormatting.RED);

    /**
     * Indexed by mode. Index 2 uses the same unused-constructor key that getTranslationKey falls
     * back to.
     */
    private static final String[] HEADERS = {
      "gui.chunk_pregen.dimension_screen.header.tiles",
      "gui.chunk_pregen.dimension_screen.header.entities",
      "gui.chunk_pregen.unused_constructor",
      "gui.chunk_pregen.menu.blocks",
    };

    /**
     * Category index shared by the header, the request and delete packets, and the entity
     * item-height adjustment.
     */
    int mode;
    GuiScreen parent;
    boolean refresh = true;
    /**
     * One preview entity per entity class, shared by every entry built while this screen lives.
     */
    Map<Class<? extends  Entity>, Entity> entityCache = new Object2ObjectOpenHashMap<>();

    PregenList.ListState<TypeEntry> elements = new PregenList.ListState<>(32).setTopPadding(65).setBottomPadding(45).setRowWidth(330).setItemWidth(55);
    /**
     * Values 0, 1 and 2 select the sort by count, by name or by mod; see getSorter.
     */
    CycleButton.CycleState<Integer> sorter = new CycleButton.CycleState<>(0, this::getSorterName, new Integer[]{0,1,2});
    CycleButton.CycleState<Integer> dimensions = new CycleButton.CycleState<>(defaultDimension(), TextUtil::dimension, dimensions());
    PregenText.TextState search = new PregenText.TextState("").setCallback(elements::search);
    /**
     * Item height is 65 with the mod line shown and 55 without, minus 10 in entity mode; for
     * entities with mods shown, 65 - 10 = 55. Widgets are then rebuilt.
     */
    PregenCheckBox.CheckboxState showMods = new PregenCheckBox.CheckboxState(true, true, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_mods")).withStateListener(value -> {
        elements.setItemHeight((value ? 65 : 55) - (mode == 1 ? 10 : 0));
        func_73866_w_();
    });
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(elements::setFrame);

    ITextComponent header;

    public DimensionScreen(int mode, GuiScreen parent) {
        this.mode = mode;
        this.parent = parent;
        // Sends the first data request at once, so the list fills when the reply arrives.
        updateDimension();
        // Uses the same height formula as the showMods listener for the mods-shown case.
        elements.setItemHeight(65 - (mode == 1 ? 10 : 0));
        this.header = TextUtil.translate(HEADERS[mode]);
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        list  (                  elements                                                                            );
        text  (-96   ,  43,  188,  14                                                    ,Align.CENTER,Align.START       , search                    );
        cycleButton(-97  ,  24,   94,  16                                                    ,Align.CENTER,Align.START         , sorter, b->{
            // Re-sorting is skipped until the list state is attached to a list widget.
            if(this.elements.getOwner() == null) return;
            this.elements.sort(getSorter(b.getValue()));}).setTooltip(TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.sort", TextFormatting.GOLD));
        cycleButton(-1   ,  24,   94,  16                                                    ,Align.CENTER,Align.START         , dimensions,w->updateDimension()).withSelectScreen().setTooltip(this::getDimensionTooltip);
        checkbox      ( 96   ,  25,  14,  14,Align.CENTER,Align.START         , showFrame             );
        checkbox      ( 96   ,  43,  14,  14,Align.CENTER,Align.START         , showMods              );

        button(-60,-28,120,20, Align.CENTER, Align.END,TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"),b->onClose());
    }

    @Override
    public void tick() {
        super.tick();
        // Periodic refresh every 80 ticks pauses while shift is held, the key that also arms
        // deletion on an entry.
        if(tick % 80 == 0 && !GuiScreen.func_146272_n()) updateDimension();
    }

    @Override
    public void onClose() {
        displayGuiScreen(parent);
    }

    public void updateDimension(){
        sendToServer(new TypePacket.Request(mode, this.dimensions.getValue()));
    }

    @Override
    public void renderForeground(int mouseX, int mouseY, float partialTicks) {
        drawUnalignedText(header, centerX, 10, Align.CENTER, -1);
    }

    @Override
    public void acceptWorldData(int index, List<IWorldEntry> data) {
        List<TypeEntry> types = new ObjectArrayList<>();
        for(IWorldEntry entry : data) {
            // The index is passed to each entry, where it chooses the tooltip wording and the
            // ticking label.
            types.add(new TypeEntry(entry, index));
        }
        // Sorting before replace keeps new data in the order the sort button shows.
        types.sort(getSorter(sorter.getValue()));
        this.elements.replace(types);
    }

    private ITextComponent getSorterName(int mode){
        switch(mode){
            case 0: return TextUtil.translate("gui.chunk_pregen.dimension_screen.sort.count");
            case 1: return TextUtil.translate("gui.chunk_pregen.dimension_screen.sort.name");
        }

        // Any value other than 0 or 1 falls through to the mod label, matching getSorter's
        // default.
        return TextUtil.translate("gui.chunk_pregen.dimension_screen.sort.mod");
    }

    private ITextComponent getDimensionTooltip(CycleButton<Integer> button){
        ITextComponent base = TextUtil.empty();
        base.func_150257_a(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", TextFormatting.GOLD));
        return base;
    }

    private Comparator<TypeEntry> getSorter(int mode){
        switch(mode){
            // Highest count first.
            case 0: return Comparator.comparingInt(TypeEntry::getCount).reversed();
            // Compares only the path part of the id and ignores the namespace.
            case 1: return Comparator.comparing(TypeEntry::getId, Comparator.comparing(ResourceLocation::func_110623_a));
        }

        // Full ResourceLocation order compares the namespace first, so entries from the same mod
        // group together.
        return Comparator.comparing(TypeEntry::getId);
    }

    private static Entity create(Class<? extends Entity> type){
        Entity entity = createEntity(type);
        // An item entity would otherwise hold no stack, so it is given one to have something to
        // draw.
        if(entity instanceof EntityItem) {
            ((EntityItem) entity).func_92058_a(new ItemStack(Blocks.field_150461_bJ));
        }

        return entity;
    }

    private static Entity createEntity(Class<? extends Entity> type){
        try {
            // Needs a public constructor taking a World and uses the client world. Any failure
            // yields null, and the entry then shows no entity preview.
            return type.getConstructor(World.class).newInstance(Minecraft.func_71410_x().field_71441_e);
        } catch (Exception e) {
            return null;
        }
    }

    public class TypeEntry extends PregenList.ListEntry<TypeEntry> {

        IWorldEntry entry;
        int index;

        ResourceLocation id;
        Entity entity;
        /**
         * Set by render each frame and consumed by provideTooltips, which resets it, so tooltips
         * only appear while the row is actually drawn under the mouse.
         */
        boolean hovered = false;

        ITextComponent name;
        ITextComponent mod;
        ITextComponent found;
        ITextComponent ticking;

        ITextComponent tooltipName;
        ITextComponent tooltipMod;
        ITextComponent tooltipFound;

        public TypeEntry(IWorldEntry entry, int index) {
            this.entry = entry;
            this.index = index;
            // Display texts are built once here rather than per frame; the name is copied before
            // styling.
            this.name = TextUtil.applyTextStyle(entry.getName().func_150259_f(), TextFormatting.GOLD);
            this.id = entry.getKey();
            this.mod = TextUtil.applyTextStyle(TextUtil.getModName(id.func_110624_b()).func_150259_f(), TextFormatting.GRAY, TextFormatting.ITALIC);
            this.found = TextUtil.literal(NUMBERS.format(entry.getCount()));
            // Category 0 (tiles) uses the plain ticking label, and every other category uses the
            // random-tick label.
            this.ticking = TextUtil.translateStyled(index == 0 ? "gui.chunk_pregen.dimension_screen.ticking" : "gui.chunk_pregen.dimension_screen.rng_tick", TextFormatting.GRAY);

            this.tooltipName = TextUtil.applyTextStyle(TextUtil.translate(getTranslationKey(index), entry.getName()), TextFormatting.GOLD);
            this.tooltipMod = TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.mod", TextUtil.getModName(id.func_110624_b())), TextFormatting.GRAY);
            this.tooltipFound = TextUtil.translate("gui.chunk_pregen.dimension_screen.tooltip.found", NUMBERS.format(entry.getCount()));

            if(entry instanceof EntityTypeEntry) {
                // Entity entries reuse the preview cached for their entity class instead of
                // creating one per row.
                this.entity = entityCache.computeIfAbsent(((EntityTypeEntry)entry).getEntity().getEntityClass(), DimensionScreen::create);
            }
        }

        public int getCount() {
            return entry.getCount();
        }

        public ResourceLocation getId() {
            return this.id;
        }

        @Override
        public boolean mouseClick(double mouseX, double mouseY, int button) {
            // Shift-click on a deletable entry opens a confirmation dialog. Only a positive answer
            // sends the delete packet, and both answers return to this screen. Returning true
            // keeps the list from also handling the click.
            if(GuiScreen.func_146272_n() && entry.canDelete(false)){
                displayGuiScreen(createChoice(SANITY_CHECK_HEADER, TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.check_screen.body", NUMBERS.format(entry.getCount()), name), TextFormatting.GRAY), (ret, b)->{
                    if(ret) sendToServer(new TypePacket.DeleteAction(mode, dimensions.getValue(), entry));
                    displayGuiScreen(DimensionScreen.this);
                }));
                return true;
            }
            return super.mouseClick(mouseX, mouseY, button);
        }

        @Override
        protected boolean containsSearch(String search) {
            // Splits the id path at the characters in the pattern and matches when any piece
            // starts with the search text; the comparison is case-sensitive.
            for(String s : id.func_110623_a().split("[\\s-_]")){
                if(s.startsWith(search)) return true;
            }
            return false;
        }

        private Block getBlock(){
            // Tiles and blocks get an item icon, and entities return null so only their preview
            // entity is drawn.
            if(entry instanceof TileEntry) return ((TileEntry)entry).getType();
            if(entry instanceof BlockEntry) return ((BlockEntry)entry).getType();
            return null;
        }

        private String getTranslationKey(int index){
            switch(index){
                case 0: return "gui.chunk_pregen.dimension_screen.tooltip.type.tile";
                case 1: return "gui.chunk_pregen.dimension_screen.tooltip.type.entity";
                case 3: return "gui.chunk_pregen.dimension_screen.tooltip.type.block";
            }
            // Category 2, or any unknown index, gets the unused-constructor key.
            return "gui.chunk_pregen.unused_constructor";
        }

        public boolean isRandomTicking() {
            return entry instanceof BlockEntry && ((BlockEntry) entry).isTicking();
        }

        @Override
        public void provideTooltips(Consumer<ITextComponent> tooltips) {
            super.provideTooltips(tooltips);
            if(hovered) {
                tooltips.accept(this.tooltipName);
                tooltips.accept(this.tooltipMod);
                tooltips.accept(this.tooltipFound);

                // Non-ticking tiles get the no-lag hint. Otherwise, random-ticking blocks get the
                // RNG hint. An entry never gets both.
                if(entry instanceof TileEntry && !((TileEntry)entry).isTicking()) {
                    tooltips.accept(TOOLTIP_LAG);
                } else if(isRandomTicking()) {
                    tooltips.accept(TOOLTIP_RNG);
                }

                if(entry.canDelete(false)) {
                    tooltips.accept(TOOLTIP_DELETE);
                }

                // Resetting here means a frame without render marking the row hovered shows no
                // tooltip.
                hovered = false;
            }
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            // Hover needs the mouse inside this row and inside the visible part of the list.
            this.hovered = mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height && isVisible(mouseX, mouseY);
            Block block = getBlock();
            if(block != null){
                // The scissor box is a 20x20 square centred on the row, keeping the icon from
                // spilling into neighbouring items.
                pushScissors(left + width / 2 - 10, top, 20, 20);
                RenderHelper.func_74520_c();
                mc.func_175599_af().func_175042_a(new ItemStack(block), left + width / 2 - 9, top);
                popScissors();
            }

            if(entity != null) {
                float entityHeight = entity.field_70131_O;
                // Compresses tall entities: height h becomes (h - 1) * 0.7 + 1, so h = 2 gives 1.7
                // and a scale of 11.2 / 1.7 ≈ 6.6, while h = 1 gives 11.2.
                entityHeight = (entityHeight - 1.0F) * 0.7F + 1.0F;

                float s = 1.0F * (11.2F / entityHeight);

                // Depth testing is enabled only while the entity is drawn and disabled again right
                // after.
                GlStateManager.func_179126_j();
                pushScissors(left + width / 2 - 10, top, 20, 20);
                renderEntityInGui(entity, left + width / 2 - 9, top - 3, s, 0);
                popScissors();
                GlStateManager.func_179097_i();
            }

            // Text starts below the icon, and each further line moves down by font height + 1. The
            // mod line is only added when showMods is on, which matches the item height change.
            int y = top + fontRenderer.field_78288_b + 13;
            drawUnalignedScrollText(name,  left + 2, y, width - 4, fontRenderer.field_78288_b + 1, Align.CENTER, -1, id.func_110623_a().hashCode());
            if(showMods.isChecked()) {
                y += fontRenderer.field_78288_b + 1;
                drawUnalignedScrollText(mod, left + 2, y, width - 4, fontRenderer.field_78288_b + 1, Align.CENTER, -1, id.func_110624_b().hashCode());
            }

            y += fontRenderer.field_78288_b + 1;
            drawUnalignedScrollText(found, left + 2, y, width - 4, fontRenderer.field_78288_b + 1, Align.CENTER, -1, id.hashCode());

            // Because && binds tighter than ||, this reads as (ticking tile) or (random-ticking
            // block). The extra line shows only for those, so it needs no room in the item height.
            if(entry instanceof TileEntry && ((TileEntry)entry).isTicking() || isRandomTicking()) {
                y += fontRenderer.field_78288_b + 1;
                drawUnalignedScrollText(ticking, left + 2, y, width - 4, fontRenderer.field_78288_b + 1, Align.CENTER, -1, id.hashCode());
            }
        }
    }
}
