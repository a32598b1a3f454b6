/*
 * Shows a toggleable profiler panel on the map screen. It draws averaged server and client timing
 * bars with half-scale labels, queue and download counts, native image allocations, and a list of
 * tracked event classes. The static handleEvents fills the shared EVENT_STATE list from
 * ClassTracker data, and each row's checkbox sends a change request for its class to the server.
 * The drawStats checkbox drives the layout: init registers two blocking rects, and onChange swaps
 * which one is active, so init must run before the checkbox is toggled. WORKER and DIM_WORKER are
 * public static summaries filled outside this class; each frame their averages are divided by
 * 1,000,000 into the values the labels treat as milliseconds.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.gui.base.helpers.GuiUtils;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.base.impl.comp.PregenList;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.MapIcons;
import velrifen.common.map.base.ClassTracker;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.collections.UsageTracker;

public class ProfilerOverlay extends MapOverlay {
    /**
     * Formats to at most two decimals, and Locale.ROOT fixes the separator as '.': 3.14159 becomes
     * "3.14" and 2.0 becomes "2".
     */
    private static final DecimalFormat FORMAT = Util.make(new DecimalFormat("#.##"), f -> f.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT)));
    /**
     * Server-side summaries written by code outside this class; both render methods read their
     * averages every frame while the panel is open.
     */
    public static final UsageTracker.LongSummary WORKER = new UsageTracker.LongSummary();
    public static final UsageTracker.LongSummary DIM_WORKER = new UsageTracker.LongSummary();
    /**
     * Static, so every overlay instance shares one event list; it starts with no entries until
     * handleEvents runs.
     */
    private static final PregenList.ListState<EventEntry> EVENT_STATE = new PregenList.ListState<>(new EventEntry[0]);
    /**
     * Starts unchecked, so the panel opens collapsed; its listener keeps the two blocking rects in
     * step with the checkbox.
     */
    PregenIconCheckBox.IconCheckboxState drawStats = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.PROFILER).withStateListener(this::onChange);
    /**
     * mainRect covers the expanded panel and disableRect only the small toggle button; exactly one
     * of them is active at any time.
     */
    BasePregenScreen.ToggleRect mainRect;
    BasePregenScreen.ToggleRect disableRect;

    @Override
    public String getName() {
        return "Profiler Overlay";
    }

    @Override
    public void init() {
        // The toggle button sits 26 px from the right edge, inside the small background square
        // drawn at width-28..width-14.
        map.iconCheckbox(map.width - 26, 11, 14, 14, drawStats).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.button"));
        map.listArea(-126, 97, 77, 85, Align.END, Align.START, EVENT_STATE);
        int width = map.width;
        // Spans x width-120..width-14 and y 14..100, the area the expanded panel occupies.
        mainRect = BasePregenScreen.ToggleRect.ofArea(width - 120, 14, width - 14, 100);
        disableRect = BasePregenScreen.ToggleRect.ofArea(width - 29, 14, width - 14, 28);
        // Initial active states follow the checkbox's current value, so a screen rebuilt with the
        // panel already open blocks the right area.
        map.addBlockingRect(mainRect.setActive(drawStats.isChecked()));
        map.addBlockingRect(disableRect.setActive(!drawStats.isChecked()));
    }

    /**
     * Converts each tracker into an EventEntry, replaces the whole list, then sorts it; an empty
     * input leaves an empty list.
     */
    public static void handleEvents(List<ClassTracker> data) {
        List<EventEntry> entries = new ObjectArrayList<>();
        for(ClassTracker tracker : data) {
            entries.add(new EventEntry(tracker.className(), tracker.data()));
        }
        // The reversed comparator puts the highest total first: totals 5, 20, 12 display as 20,
        // 12, 5.
        EVENT_STATE.replace(entries).sort(Comparator.comparingInt(EventEntry::sortPriority).reversed());
    }

    /**
     * Dereferences mainRect and disableRect, which exist only after init has run.
     */
    private void onChange(boolean v) {
        mainRect.setActive(v);
        disableRect.setActive(!v);
    }

    @Override
    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int width = map.width;
        int minX = 28;
        int rectHeight = 28;
        PoseStack stack = graphics.pose();
        // The small square behind the toggle button is drawn whether or not the panel is open.
        map.drawSimpleRect(stack, width - minX, 14, width - 14, rectHeight, 0xFFC6C6C6, 6, false);
        if(!drawStats.isChecked()) {
            // The event list is hidden together with the panel and shown again below when the
            // checkbox is on.
            EVENT_STATE.setVisible(false);
            return;
        }
        EVENT_STATE.setVisible(true);
        minX = 125;
        rectHeight = 101;
        map.drawSimpleRect(stack, width - minX, 14, width - 40, rectHeight, 0xFFC6C6C6, 14, false);
        map.drawSimpleRect(stack, width - minX, 89, width - 40, 185, 0xFFC6C6C6, 14, false, false);
        map.drawSimpleRect(stack, width - minX + 3, 97, width - 43, 182, 0xFF8B8B8B, 15, true);
        UsageTracker.LongSummary clientWorker = GlobalMap.INSTANCE.getSummary();
        UsageTracker.LongSummary clientStorage = ClientMapManger.INSTANCE.getUsage(GlobalMap.INSTANCE.dimension());
        // Averages are divided by 1,000,000; a summary averaging 25,000,000 gives 25.0.
        double serverWorkerMs = (WORKER.average() / 1000000D);
        double serverStorage = DIM_WORKER.average() / 1000000D;
        double clientWorkerMs = (clientWorker.average() / 1000000D);
        double clientStorageMs = clientStorage.average() / 1000000D;
        int yOffset = 7;
        // Each bar fills as the fraction of a fixed budget: 50 ms here, 12.5 ms for both storage
        // bars, 100 ms for the client worker. For example, 25 ms of server work gives 0.5, a
        // half-filled 75 px bar.
        map.renderLayeredProgressBar(graphics, width - minX + 2, 15 + yOffset, 75, 5, (float) (serverWorkerMs / 50F), 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000);
        map.renderLayeredProgressBar(graphics, width - minX + 2, 22 + yOffset, 75, 5, (float) (serverStorage / 12.5F), 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000);
        map.renderLayeredProgressBar(graphics, width - minX + 2, 36 + yOffset, 75, 5, (float) (clientWorkerMs / 100F), 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000);
        map.renderLayeredProgressBar(graphics, width - minX + 2, 43 + yOffset, 75, 5, (float) (clientStorageMs / 12.5F), 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000);
    }

    @Override
    public void renderGuiForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if(!drawStats.isChecked())
            return;
        // Same offset as the bars in renderGuiBackground; it is doubled in the text calls because
        // they are drawn at half scale.
        int yOffset = 7;
        UsageTracker.LongSummary clientWorker = GlobalMap.INSTANCE.getSummary();
        UsageTracker.LongSummary clientStorage = ClientMapManger.INSTANCE.getUsage(GlobalMap.INSTANCE.dimension());
        double serverWorkerMs = (WORKER.average() / 1000000D);
        double serverStorage = DIM_WORKER.average() / 1000000D;
        double clientWorkerMs = (clientWorker.average() / 1000000D);
        double clientStorageMs = clientStorage.average() / 1000000D;
        PoseStack stack = graphics.pose();
        // The outer push moves the origin to the panel's top-left; the inner push adds half scale
        // for the four timing labels.
        stack.pushPose();
        stack.translate(map.width - 125, 15, 0);
        stack.pushPose();
        stack.scale(0.5F, 0.5F, 1F);
        GuiUtils.drawText(graphics, map.font(), TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.render_time", FORMAT.format(serverWorkerMs)), 5, 1 + yOffset * 2, Align.START, 0x404040);
        GuiUtils.drawText(graphics, map.font(), TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.storage_time", FORMAT.format(serverStorage)), 5, 15 + yOffset * 2, Align.START, 0x404040);
        GuiUtils.drawText(graphics, map.font(), TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.render_time", FORMAT.format(clientWorkerMs)), 5, 43 + yOffset * 2, Align.START, 0x404040);
        GuiUtils.drawText(graphics, map.font(), TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.storage_time", FORMAT.format(clientStorageMs)), 5, 57 + yOffset * 2, Align.START, 0x404040);

        // Popping the inner scale and scaling again keeps the headings and task lines at half
        // scale, while the final popPose still matches the outer push.
        stack.popPose();
        stack.scale(0.5F, 0.5F, 1F);
        GuiUtils.drawText(graphics, map.font(), TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.server"), 2, -11 + yOffset * 2, Align.START, 0x404040);
        GuiUtils.drawText(graphics, map.font(), TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.client"), 2, 32 + yOffset * 2, Align.START, 0x404040);
        int minY = 85;
        // With Integer.MAX_VALUE as width, split breaks lines only at the "\n" characters that
        // tasks inserts; each line moves 10 units down in half-scale space.
        for(FormattedCharSequence entry : map.font().split(tasks(), Integer.MAX_VALUE)) {
            graphics.drawString(map.font(), entry, 5, minY, 0x404040, false);
            minY += 10;
        }
        stack.popPose();
        // The event tracker heading is drawn at full scale at y 88, just above the list area that
        // starts at 97.
        stack.pushPose();
        stack.translate(map.width - 125, 88, 0);
        GuiUtils.drawText(graphics, map.font(), TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.event_tracker"), 2, 0, Align.START, 0x404040);
        stack.popPose();
    }

    /**
     * Builds one multi-line component: queue sizes, download counts, then image count and memory
     * for each of four NativeImageType buckets, each line ended by "\n".
     */
    private Component tasks() {
        MutableComponent result = TextUtil.empty();
        result.append(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.queues", ClientMapManger.INSTANCE.taskQueue(GlobalMap.INSTANCE.dimension()), GlobalMap.INSTANCE.queueSize(), GlobalMap.INSTANCE.drawSize(), GlobalMap.INSTANCE.renderSize(), GlobalMap.INSTANCE.uploadSize()));
        result.append("\n");
        // Only the first two elements of the returned array are read.
        int[] download = ClientMapManger.INSTANCE.countDownloads(GlobalMap.INSTANCE.dimension());
        result.append(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.download", download[0], download[1])).append("\n");
        result.append(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.map", NativeAllocator.allocatedImages(NativeAllocator.NativeImageType.MAP), TextUtil.findBestMemory(NativeAllocator.allocatedBytes(NativeAllocator.NativeImageType.MAP)))).append("\n");
        result.append(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.hud", NativeAllocator.allocatedImages(NativeAllocator.NativeImageType.HUD), TextUtil.findBestMemory(NativeAllocator.allocatedBytes(NativeAllocator.NativeImageType.HUD)))).append("\n");
        result.append(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.render", NativeAllocator.allocatedImages(NativeAllocator.NativeImageType.RENDER), TextUtil.findBestMemory(NativeAllocator.allocatedBytes(NativeAllocator.NativeImageType.RENDER)))).append("\n");
        result.append(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.io", NativeAllocator.allocatedImages(NativeAllocator.NativeImageType.SAVE_FILE), TextUtil.findBestMemory(NativeAllocator.allocatedBytes(NativeAllocator.NativeImageType.SAVE_FILE)))).append("\n");
        return result;
    }

    /**
     * One row of the event list. data[0] and data[1] go into the label, data[1] is also the sort
     * key, and a non-zero data[3] checks the box, so every data array needs at least four
     * elements.
     */
    public static class EventEntry extends PregenList.ListEntry<EventEntry> {
        PregenCheckBox checkbox = addChild(new PregenCheckBox(0, 0, 11, 11, new PregenCheckBox.CheckboxState().withStateListener(this::onChange)));
        final String className;
        final Component name;
        final int total;

        public EventEntry(String className, int[] data) {
            this.className = className;
            this.name = createText(className, data);
            this.total = data[1];
            this.checkbox.setChecked(data[3] != 0);
            this.checkbox.setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.disabled"));
        }

        /**
         * Strips the package and splits on '$'. It keeps trailing nested names while the running
         * length stays under 10, plus the segment that crossed the limit, and joins them with
         * "->". Example: "VeryLongClassName$Handler$Sub" counts Sub (3), stops at Handler (3+7=10)
         * and gives "Handler->Sub". A plain "Foo" drives splitIndex to -1, which Math.max clamps
         * to 0.
         */
        private static Component createText(String bClassName, int[] data) {
            int dot = bClassName.lastIndexOf('.');
            String name = bClassName.substring(dot + 1);
            String[] split = name.split("\\$");
            int alreadyCounted = 0;
            int splitIndex = split.length - 1;
            // Walk back over the trailing nested class names while they stay short
            for(int i = 0, len = split.length; i < len && alreadyCounted + split[splitIndex].length() < 10; ++i, --splitIndex) {
                alreadyCounted += split[splitIndex].length();
            }
            StringJoiner joiner = new StringJoiner("->");
            for(int i = Math.max(splitIndex, 0), len = split.length; i < len; ++i) {
                joiner.add(split[i]);
            }
            // Arguments are the shortened name, then data[1], then data[0].
            return TextUtil.translate("gui.chunk_pregen.servermap.overlays.profileroverlay.event_entry", joiner.toString(), data[1], data[0]);
        }

        /**
         * value is the checkbox's new state and is sent with the full class name, not the
         * shortened label.
         */
        private void onChange(boolean value) {
            NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.RequestEventChange(this.className, value));
        }

        @Override
        public int getItemHeight() {
            return 14;
        }

        public int sortPriority() {
            return total;
        }

        /**
         * Always false, so this list's search never matches any entry.
         */
        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int yPos, int xPos, int width, int height, int mouseX, int mouseY, boolean renderSelection, float partialTicks) {
            PoseStack stack = graphics.pose();
            stack.pushPose();
            // The text starts 12 px right so it clears the 11 px checkbox, and it is drawn at half
            // scale; the 1.75 wrap width therefore equals 0.875 of the row width on screen.
            stack.translate(xPos + 12, yPos + 1, 0);
            stack.scale(0.5F, 0.5F, 1F);
            BasePregenScreen.drawUnalignedSplitText(graphics, this.font, this.name, 0, 0, Align.START, 0x404040, (int) (width * 1.75F), this.font.lineHeight);
            stack.popPose();
            checkbox.setX(xPos);
            // Centers the 11 px checkbox vertically within the 14 px row.
            checkbox.setY(Align.CENTER.alignStart(yPos, height, this.checkbox.getHeight()));
            checkbox.render(graphics, mouseX, mouseY, partialTicks);
        }
    }
}
