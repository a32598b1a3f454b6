/*
 * Shows a tree of disk-usage entries received from the server, with each row drawing a size, a
 * file count and two overlaid progress bars. The constructor asks the server for data with a
 * DiskPacket request. The reply arrives through acceptData, which sorts the entries and swaps in
 * one root DiskNode. That node builds its whole subtree recursively. Each DiskNode formats its
 * texts once when it is constructed, while render redraws both bars from the entry on every frame.
 */
package velrifen.client.gui;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;

import carbonconfiglib.gui.base.helpers.Align;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenTreeList;
import velrifen.common.networking.packets.DiskPacket;
import velrifen.common.tracker.DiskTracker;

public class DiskScreen extends BasePregenScreen {

    Screen parent;
    PregenTreeList.TreeState<DiskNode> elements = new PregenTreeList.TreeState<DiskNode>(24).setRowWidth(320).setTopPadding(30);
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(elements::setFrame);
    Component header = TextUtil.translate("gui.chunk_pregen.disk_screen.header");

    public DiskScreen(Screen parent) {
        super(TextUtil.guiConstructor());
        this.parent = parent;
        // The request goes out as soon as the screen is built, so the reply may come before or
        // after init. acceptData only touches the tree state, which already exists from field
        // initialization.
        sendToServer(new DiskPacket.Request());
    }

    @Override
    public void init() {
        super.init();
        tree(elements);
        checkbox(70, -25, 14, 14, Align.CENTER, Align.END, showFrame);
        button(-60, -28, 120, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), button -> {
            onClose();
        });
    }

    @Override
    public void onClose() {
        setScreen(parent);
    }

    public void acceptData(DiskTracker.DiskEntry entry){
        // The comparator orders by result byte count and is reversed so the largest entries come
        // first, e.g. 900 bytes sorts before 40.
        Comparator<DiskTracker.DiskEntry> c = (e1, e2)-> Long.compare(e1.getResult().getBytes(), e2.getResult().getBytes());
        entry.sort(c.reversed());
        // The whole previous tree is replaced by a single root node built from the given entry.
        elements.replaceNodes(Collections.singletonList(new DiskNode(entry)));
    }

    @Override
    public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}

    @Override
    public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The offset -centerY + 10 places the header near the top edge, above the tree.
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.disk_screen.header"), 0, -centerY + 10, Align.CENTER, -1);
    }

    /**
     * One tree row per DiskEntry. Constructing it creates DiskNodes for all children depth-first,
     * so the full tree exists once the root is made.
     */
    public class DiskNode extends PregenTreeList.TreeEntry<DiskNode> {

        DiskTracker.DiskEntry entry;
        Component files;
        Component size;
        Component progress;
        Component totalProgress;

        public DiskNode(DiskTracker.DiskEntry entry){
            this.entry = entry;
            for (DiskTracker.DiskEntry child : entry.getChildren()) {
                addChildNode(new DiskNode(child));
            }
            files = TextUtil.translate("gui.chunk_pregen.disk_screen.files", entry.getFiles());
            size = TextUtil.literal(TextUtil.findBestMemory(entry.getResult().getBytes(), 5 * 1024));
            // Both percentages are scaled by 100 before formatting, e.g. 0.375 becomes 37.5. The
            // same local is then reused for the overall share.
            float progress = (float)entry.getPercentage() * 100;
            this.progress = TextUtil.literal(getFormat(progress).format(progress) + "%");
            progress = (float)(entry.getTotalPercentage() * 100);
            totalProgress = TextUtil.translate("gui.chunk_pregen.disk_screen.overall", getFormat(progress).format(progress));
        }

        @Override
        protected boolean containsSearch(String searchString) {
            // Disk rows never match a search filter.
            return false;
        }

        /**
         * The value is already in percent. Truncating value * 100 to an int is zero only for
         * magnitudes under 0.01. For example, 0.004 gives 0 and the extended format, while 37.5
         * gives 3750 and the normal one.
         */
        private DecimalFormat getFormat(double value){
            int t = (int)(value * 100);
            return t == 0 ? FLOATING_NUMBERS_EXTENDED : FLOATING_NUMBERS;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            // The box spans from width - 102 to width - 2, which is 100 pixels, so a percentage
            // maps straight to a pixel width.
            DiskScreen.this.drawSimpleRect(graphics, left + width - 102, top + 1, left + width - 2, top + height - 1, 0xFF8B8B8B, true);
            DiskScreen.this.drawUnalignedScrollText(graphics, entry.getName(), left + 20, top, width - 180, height, Align.START, 0xFFDFDFDF, entry.hashCode());
            float progress = (float)(entry.getPercentage() * 100);
            // The green overlay covers this entry's own share, e.g. 37.5 percent fills 37.5 of the
            // 100 pixels.
            DiskScreen.drawColorRegion(graphics.pose(), left + width - 102, top + 1, left + width - 102 + progress, top + height - 1, 0x5500FF00);
            float totalProgress = (float)(entry.getTotalPercentage() * 100);
            // The blue overall share is drawn over the green one from the same origin, so where
            // both cover the box the translucent colors blend.
            DiskScreen.drawColorRegion(graphics.pose(), left + width - 102, top + 1, left + width - 102 + totalProgress, top + height - 1, 0x550000FF);
            // Size and file count are right-aligned 2 pixels left of the box, one above the other
            // around the row's middle. The two percentage texts sit inside the box, 2 pixels from
            // its left edge.
            DiskScreen.this.drawUnalignedText(graphics, size, left + width - 102 - font.width(size) - 2, top + height / 2 - 8, Align.START, 0xFFDFDFDF);
            DiskScreen.this.drawUnalignedText(graphics, files, left + width - 102 - font.width(files) - 2, top + height / 2 + 2, Align.START, 0xFFDFDFDF);
            DiskScreen.this.drawUnalignedText(graphics, this.progress, left + width - 100, top + height / 2 - 8, Align.START, 0xFFDFDFDF);
            DiskScreen.this.drawUnalignedText(graphics, this.totalProgress, left + width - 100, top + height / 2 + 1, Align.START, 0xFFDFDFDF);
        }
    }

}
