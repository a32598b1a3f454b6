/*
 * Lets the player choose which screenshots to create for a set of dimensions and hands the choices
 * back through a callback. The constructor fills the list with three entries per dimension, one
 * per type, and pre-checks only the one matching the active dimension and mode. On each tick the
 * create button is updated from whether any entry is checked. Pressing it turns every checked
 * Entry into a ScreenshotEntry, passes the list to the consumer and returns to the parent screen,
 * while the back button returns without calling the consumer.
 */
package velrifen.impl.client.preview;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.base.impl.gui.comp.PregenCheckBox;
import velrifen.base.impl.gui.comp.PregenList;

public class ScreenshotScreen extends BasePregenScreen {
    /**
     * The 30 of top padding keeps the first row below the header text that renderForeground draws
     * at height 15.
     */
    PregenList.ListState<Entry> elements = new PregenList.ListState<>(new Entry[0]).setRowWidth(360).setItemWidth(90).setItemHeight(83).setTopPadding(30).setFrame(true);
    /**
     * Its listener forwards each toggle to the list's frame setting; it starts checked to match
     * setFrame(true) above.
     */
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, true, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame"))
            .withStateListener(elements::setFrame);
    GuiScreen parent;
    PregenButton apply;
    Consumer<List<ScreenshotEntry>> result;
    /**
     * For dims {0, -1} with currentlyActive 0 and mode 1, six entries are added and only (0, type
     * 1) starts checked; a mode outside 0 to 2 checks none, so create stays off until the player
     * picks one.
     */
    public ScreenshotScreen(GuiScreen parent, Collection<Integer> dims, int currentlyActive, int mode, Consumer<List<ScreenshotEntry>> result) {
        this.parent = parent;
        this.result = result;
        for(int dim : dims) {
            elements.add(new Entry(dim, 0, dim == currentlyActive && mode == 0));
            elements.add(new Entry(dim, 1, dim == currentlyActive && mode == 1));
            elements.add(new Entry(dim, 2, dim == currentlyActive && mode == 2));
        }
    }
    /**
     * Lays out the list and, anchored to the bottom centre, the back button, the create button and
     * the frame checkbox; apply is kept so that tick can update it.
     */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        list(elements);
        button(22, -28, 80, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), b -> onClose());
        apply = button(-102, -28, 120, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.preview.screenshot.create"), this::apply);
        checkbox(105, -25, 14, 14, Align.CENTER, Align.END, showFrame);
    }
    /**
     * Copies hasAny() onto the create button every tick, so its state follows the checkboxes
     * without needing per-checkbox listeners.
     */
    @Override
    public void tick() {
        super.tick();
        apply.field_146124_l = hasAny();
    }

    /**
     * Stops at the first checked entry; an empty list returns false.
     */
    protected boolean hasAny() {
        for(Entry entry : elements.getNodes())
            if(entry.isApplied())
                return true;
        return false;
    }

    /**
     * Unchecked entries yield null and are skipped, so only checked ones reach the list, in list
     * order; the consumer runs before the screen switches back.
     */
    protected void apply(GuiButton button) {
        List<ScreenshotEntry> entries = new ObjectArrayList<>();
        for(Entry entry : elements.getNodes()) {
            ScreenshotEntry result = entry.createResult();
            if(result != null)
                entries.add(result);
        }
        this.result.accept(entries);
        onClose();
    }

    @Override
    public void onClose() {
        displayGuiScreen(parent);
    }

    @Override
    public void renderForeground(int mouseX, int mouseY, float partialTicks) {
        drawUnalignedText(TextUtil.translate("gui.chunk_pregen.preview.screenshot.header"), centerX, 15, Align.CENTER, -1);
    }

    /**
     * One chosen screenshot: the dimension, a type that Entry labels as blocks for 0, biomes for 1
     * and heights otherwise, and the overlay flags.
     */
    public static class ScreenshotEntry
    {
        int dim, type;
        boolean slimeChunks;
        boolean structures;
        boolean showSpam;

        public ScreenshotEntry(int dim, int type, boolean slimeChunks, boolean structures, boolean showSpam) {
            this.dim = dim;
            this.type = type;
            this.slimeChunks = slimeChunks;
            this.structures = structures;
            this.showSpam = showSpam;
        }

        public int getDim() {
            return dim;
        }

        public int getType() {
            return type;
        }

        public boolean showSlimeChunks() {
            return slimeChunks;
        }

        public boolean showStructures() {
            return structures;
        }

        public boolean showSpam() {
            return showSpam;
        }

        /**
         * Only slime chunks and structures count as overlays; the spam flag is not included.
         */
        public boolean hasOverlays() {
            return slimeChunks || structures;
        }
    }
    /**
     * One grid cell with four checkboxes (create, slime, structures, spam) and gold dimension and
     * green type labels built once in the constructor.
     */
    public static class Entry extends PregenList.ListEntry<Entry>
    {
        int dim, type;
        PregenCheckBox enabled = addChild(new PregenCheckBox(0, 0, 14, 14, new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.preview.screenshot.entry.create"))));
        PregenCheckBox slimeChunks = addChild(new PregenCheckBox(0, 0, 14, 14, new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.preview.screenshot.entry.slime"))));
        PregenCheckBox structures = addChild(new PregenCheckBox(0, 0, 14, 14, new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.preview.screenshot.entry.structures"))));
        PregenCheckBox spam = addChild(new PregenCheckBox(0, 0, 14, 14, new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.preview.screenshot.entry.spam"))));
        ITextComponent dimName, typeName;
        public Entry(int dim, int type, boolean enabled) {
            this.dim = dim;
            this.type = type;
            this.enabled.setChecked(enabled);
            this.enabled.setTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.screenshot.entry.create"));
            this.slimeChunks.setTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.screenshot.entry.slime"));
            this.structures.setTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.screenshot.entry.structures"));
            this.spam.setTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.screenshot.entry.spam"));

            this.dimName = TextUtil.applyTextStyle(TextUtil.dimension(dim).func_150259_f(), TextFormatting.GOLD);
            // Type 0 gets the blocks label, 1 biomes, and any other value heights.
            this.typeName = TextUtil.applyTextStyle(TextUtil.translate(type == 0 ? "gui.chunk_pregen.preview.screenshot.blocks" : type == 1 ? "gui.chunk_pregen.preview.screenshot.biomes" : "gui.chunk_pregen.preview.screenshot.heights").func_150259_f(), TextFormatting.DARK_GREEN);
        }

        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }

        public boolean isApplied() {
            return enabled.isChecked();
        }

        /**
         * Returns null for an unchecked entry; the slime, structure and spam boxes keep their
         * state but are read only when create is checked.
         */
        public ScreenshotEntry createResult() {
            return enabled.isChecked() ? new ScreenshotEntry(dim, type, slimeChunks.isChecked(), structures.isChecked(), spam.isChecked()) : null;
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            enabled.field_146128_h = left+2;
            enabled.field_146129_i = top+22;
            enabled.render(mc, mouseX, mouseY, partialTicks);
            slimeChunks.field_146128_h = left+2;
            slimeChunks.field_146129_i = top+36;
            slimeChunks.render(mc, mouseX, mouseY, partialTicks);
            structures.field_146128_h = left+2;
            structures.field_146129_i = top+50;
            structures.render(mc, mouseX, mouseY, partialTicks);
            spam.field_146128_h = left+2;
            spam.field_146129_i = top+64;
            spam.render(mc, mouseX, mouseY, partialTicks);
            BasePregenScreen.drawScrollingString(fontRenderer, dimName.func_150254_d(), left+2, top, width-4, 10, Align.CENTER, -1, dim);
            BasePregenScreen.drawScrollingString(fontRenderer, typeName.func_150254_d(), left+2, top+10, width-4, 10, Align.CENTER, -1, type);
        }
    }
}
