package velrifen.impl.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.CycleButton;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.base.impl.gui.comp.PregenCheckBox;
import velrifen.base.impl.gui.comp.PregenText;
import velrifen.base.impl.gui.comp.PregenTreeList;
import velrifen.impl.client.utils.StructureIcons;
import velrifen.impl.misc.FilePos;
import velrifen.impl.network.ChunkPacket;
import velrifen.impl.network.StructurePacket;
import velrifen.impl.structure.StructureData;

public class StructureScreen extends BasePregenScreen {
    GuiScreen owner;
    /**
     * Declared before search and showFrame, whose initializers bind this.elements as a
     * method-reference receiver; that binding throws if the field is still null.
     */
    PregenTreeList.TreeState<StructureEntry> elements = new PregenTreeList.TreeState<>(48).setRowWidth(330).setTopPadding(65).setBottomPadding(35).setFrame(true);
    CycleButton.CycleState<Integer> dimensions = new CycleButton.CycleState<>(0, (Function<Integer, ITextComponent>) TextUtil::dimension, dimensions());
    PregenText.TextState search = new PregenText.TextState("").setCallback(this.elements::search);
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, true, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(this.elements::setFrame);

    public StructureScreen(GuiScreen owner) {
        // Field initializers have already run, so dimensions holds its start value when the first
        // request is sent; the request does not use owner.
        this.updateDimension();
        this.owner = owner;
    }

    public void func_73866_w_() {
        super.func_73866_w_();
        this.tree(this.elements);
        this.text(-96, 43, 188, 14, Align.CENTER, Align.START, this.search);
        // Cycling the dimension and pressing refresh both send a new request; the list changes
        // only when acceptData gets the reply.
        this.cycleButton(-97, 24, 94, 16, Align.CENTER, Align.START, this.dimensions, (T) -> this.updateDimension()).withSelectScreen().setTooltip((Function<CycleButton, ITextComponent>) this::getDimensionTooltip);
        this.button(-1, 24, 94, 16, Align.CENTER, Align.START, TextUtil.translate("gui.chunk_pregen.structure_screen.refresh"), (T) -> {
            this.updateDimension();
        });
        this.checkbox(96, 25, 14, 14, Align.CENTER, Align.START, this.showFrame);
        this.button(-60, -28, 120, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), (T) -> {
            this.onClose();
        });
    }

    protected void onClose() {
        displayGuiScreen(this.owner);
    }

    public void updateDimension() {
        sendToServer(new StructurePacket.Request(dimensions.getValue()));
    }

    /**
     * Rebuilds the whole tree from one reply. Entries are grouped by type in first-seen order,
     * with one category per type and its structures as children. An empty list leaves an empty
     * tree.
     */
    public void acceptData(int dimension, List<StructureData> data) {
        Map<String, List<StructureData>> mappedData = new LinkedHashMap<>();

        for (StructureData entry : data) {
            mappedData.computeIfAbsent(entry.getType(), T -> new ArrayList<>()).add(entry);
        }
        List<StructureEntry> result = new ArrayList<>();

        for (Map.Entry<String, List<StructureData>> entry : mappedData.entrySet()) {
            CategoryEntry category = new CategoryEntry(entry.getKey());
            for (StructureData sData : entry.getValue()) {
                category.addChildNode(new StructureSubEntry(dimensions.getValue(), sData));
            }
            result.add(category);
        }

        this.elements.replaceNodes(result);
    }

    private ITextComponent getDimensionTooltip(CycleButton<Integer> button) {
        ITextComponent base = TextUtil.empty();
        base.func_150257_a(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", TextFormatting.GOLD));
        return base;
    }

    /**
     * Horizontal distance from the player to the centre of the start block, ignoring height.
     * Example: a player at x 10.5, z 0.5 and a start at 0, 0 gives 10.
     */
    public double getDistance(StructureData start) {
        EntityPlayer player = field_146297_k.field_71439_g;
        double d0 = player.field_70165_t - (start.getX() + 0.5F);
        double d2 = player.field_70161_v - (start.getZ() + 0.5F);
        return Math.sqrt(d0 * d0 + d2 * d2);
    }

    /**
     * Header row for one structure type. Its children are laid out as a grid with width 75.
     */
    public class CategoryEntry extends StructureEntry {
        String name;
        ITextComponent structure;

        public CategoryEntry(String name) {
            this.name = name;
            this.structure = TextUtil.literal(name);
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);

            // Lower-casing with Locale.ROOT keeps the icon key independent of the default locale.
            TextureAtlasSprite sprite = StructureIcons.INSTANCE.getSprite(name.toLowerCase(Locale.ROOT));
            // The icon sheet must be bound before the sprite is drawn from it.
            mc.func_110434_K().func_110577_a(StructureIcons.INSTANCE.getTexture());
            // Centres the 16-pixel icon vertically in the row.
            StructureScreen.this.func_175175_a(left + 20, top + (height / 2) - 8, sprite, 16, 16);

            StructureScreen.this.drawUnalignedText(structure, left + 40, top + height / 2 - fontRenderer.field_78288_b / 2, Align.START, -1);
        }

        @Override
        protected boolean areGridChildren() {
            return true;
        }

        @Override
        protected int getGridWidth() {
            return 75;
        }

        @Override
        public int getItemHeight() {
            return 16;
        }
    }

    /**
     * Base row type. getData returns null for rows without a structure, such as category headers.
     */
    public class StructureEntry extends PregenTreeList.TreeEntry<StructureEntry> {
        String name;

        public StructureEntry() {
        }

        public StructureEntry(String name) {
            this.name = name;
        }

        public StructureData getData() {
            return null;
        }

        /**
         * Rows built with the no-argument constructor keep this name null and never match.
         * CategoryEntry has its own separate name field, so headers do not match by name here.
         */
        protected boolean containsSearch(String searchString) {
            return this.name != null && this.searchIds(searchString, name.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * One structure start, shown in a 70-pixel row with coordinates, live distance, part count and
     * two buttons.
     */
    public class StructureSubEntry extends StructureEntry {
        int dimension;
        StructureData start;
        String type;
        ITextComponent text;
        ITextComponent xPos;
        ITextComponent zPos;
        ITextComponent size;

        /**
         * Buttons are created at 0,0 and repositioned on every render, because the row moves as
         * the list scrolls.
         */
        PregenButton remove = addChild(new PregenButton(0, 0, 50, 12, TextUtil.translate("gui.chunk_pregen.structure_screen.button.remove"), (T) -> {
            this.remove(T);
        }).setTooltip(TextUtil.translate("gui.chunk_pregen.structure_screen.delete")));
        PregenButton tp = addChild(new PregenButton(0, 0, 23, 12, TextUtil.translate("gui.chunk_pregen.structure_screen.button.tp"), (T) -> {
            this.tp(T);
        }));

        public StructureSubEntry(int dimension, StructureData start) {
            super(start.getType());
            this.dimension = dimension;
            this.start = start;
            // Coordinates and part count are formatted once. Distance is recomputed each frame
            // because the player moves.
            this.xPos = TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.structure_screen.x", TextUtil.NUMBERS.format(start.getX())), TextFormatting.YELLOW);
            this.zPos = TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.structure_screen.z", TextUtil.NUMBERS.format(start.getZ())), TextFormatting.YELLOW);
            this.size = TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.structure_screen.elements", TextUtil.NUMBERS.format(start.getParts())), TextFormatting.LIGHT_PURPLE);
        }

        @Override
        public StructureData getData() {
            return this.start;
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            TextureAtlasSprite sprite = StructureIcons.INSTANCE.getSprite(start.getType().toLowerCase(Locale.ROOT));
            StructureScreen.this.drawUnalignedText(this.xPos, left + 2, top + 14, Align.START, -1);
            StructureScreen.this.drawUnalignedText(this.zPos, left + 2, top + 24, Align.START, -1);
            StructureScreen.this.drawUnalignedText(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.structure_screen.dist", TextUtil.NUMBERS.format(this.getDistance())), TextFormatting.AQUA), left + 2, top + 34, Align.START, -1);
            StructureScreen.this.drawUnalignedText(this.size, left + 2, top + 44, Align.START, -1);
            mc.func_110434_K().func_110577_a(StructureIcons.INSTANCE.getTexture());
            StructureScreen.this.func_175175_a(left + (width / 2) - 6, top + 0, sprite, 12, 12);
            // Remove spans 50 pixels from left+1 and tp spans 23 pixels from left+51. Together
            // they end at left+74, inside the grid width of 75.
            this.remove.field_146128_h = left + 1;
            this.remove.field_146129_i = top + 52;
            this.remove.render(mc, mouseX, mouseY, partialTicks);
            this.tp.field_146128_h = left + 51;
            this.tp.field_146129_i = top + 52;
            this.tp.render(mc, mouseX, mouseY, partialTicks);
        }

        private void tp(GuiButton button) {
            // Block coordinates become chunk coordinates through an arithmetic shift, which
            // floors: x -17 gives chunk -2, and x 17 gives chunk 1.
            sendToServer(new ChunkPacket.TPAction(this.dimension, FilePos.asLong(this.start.getX() >> 4, this.start.getZ() >> 4)));
        }

        private void remove(GuiButton button) {
            // Sends the result of func_146272_n() at click time along with the start to delete.
            sendToServer(new StructurePacket.Delete(this.dimension, GuiScreen.func_146272_n(), this.start));
        }

        /**
         * Same calculation as the outer getDistance, measured to the block centre on X and Z only.
         */
        public double getDistance() {
            EntityPlayer player = mc.field_71439_g;
            double d0 = player.field_70165_t - (start.getX() + 0.5F);
            double d2 = player.field_70161_v - (start.getZ() + 0.5F);
            return Math.sqrt(d0 * d0 + d2 * d2);
        }

        @Override
        public int getItemHeight() {
            return 70;
        }
    }
}
