/*
 * Shows the client's waypoints as a grid of cards. The user can filter the cards by dimension and
 * icon, sort them by name and distance, switch all of them on or off, and find, teleport to, edit,
 * delete or share each one. Cards are built from ClientMapManger's waypoint storage. tick compares
 * the storage version with a saved snapshot and rebuilds every card when it changes. Each
 * WaypointEntry holds its own Waypoint value and swaps it in storage when toggled.
 */
package velrifen.client.map;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.DropDownMenu;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenList;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.texture.IconAtlas;
import velrifen.client.map.utils.IMapIntegration;
import velrifen.common.networking.packets.ServerMapPacket;

public class WaypointListScreen extends BasePregenScreen {

    /**
     * Suffixes indexed by a sort button's value: 0 means that key is unused, 1 sorts ascending and
     * 2 sorts descending, as runButton reads them.
     */
    private static final String[] MODES = new String[]{
            " ◀",
            " ▲",
            " ▼"
    };

    /**
     * Dimension filter; an empty selection matches every waypoint, and any change re-runs
     * applyFilter through onSelectionChanged.
     */
    DropDownMenu.DropDownState<ResourceKey<Level>> dimensionPicker = new DropDownMenu.DropDownState<>(TextUtil::dimension, dimensions()).withEmpty(TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.all")).withPrefix(TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.dim")).withListener((v) -> onSelectionChanged());
    /**
     * Multi-select filter over every icon the atlas knows; as with the dimension picker, nothing
     * selected means no icon filtering.
     */
    DropDownMenu.DropDownState<ResourceLocation> iconPicker = new DropDownMenu.DropDownState<>((s) -> TextUtil.literalPascal(s.getPath()), IconAtlas.INSTANCE.getKnownIcons()).setMultiSelection(true).withEmpty(TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.all")).withPrefix(TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.icon")).withListener((v) -> onSelectionChanged());

    /**
     * Each card is filtered through applyFilter; the fixed row width set here is replaced in init
     * by one that follows the screen width.
     */
    PregenList.ListState<WaypointEntry> waypoints = new PregenList.ListState<WaypointEntry>(createEntries()).setItemHeight(115).setItemWidth(90).setRowWidth(415).setScrollOffset(0).withFilter(this::applyFilter);
    /**
     * Value 0 leaves distance out of the sort order; any other value underlines the label to show
     * the key is active.
     */
    CycleButton.CycleState<Integer> distances = new CycleButton.CycleState<>(0, mode -> TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.sort.distance", MODES[mode]).withStyle(mode != 0 ? ChatFormatting.UNDERLINE : ChatFormatting.RESET), List.of(0, 1, 2));
    CycleButton.CycleState<Integer> names = new CycleButton.CycleState<>(0, mode -> TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.sort.name", MODES[mode]).withStyle(mode != 0 ? ChatFormatting.UNDERLINE : ChatFormatting.RESET), List.of(0, 1, 2));
    /**
     * Bulk switch whose current value is pushed onto every card by bulkToggle.
     */
    CycleButton.CycleState<Boolean> all = new CycleButton.CycleState<>(true, value -> TextUtil.translateStyled("gui.chunk_pregen.servermap.waypoint_manager." + (value ?  "all_on" : "all_off"), ChatFormatting.UNDERLINE), new Boolean[]{true, false});
    /**
     * Storage version seen when the cards were last built; tick compares against it.
     */
    int version = ClientMapManger.INSTANCE.getWaypoints().getVersion();

    public WaypointListScreen() {
        super(TextUtil.empty());
    }

    @Override
    protected void init() {
        super.init();
        waypoints.setFrame(true);
        // Rows are recomputed from the live width, so resizing the window reflows the cards.
        waypoints.setDynamicRowWidth(() -> this.width - 50);
        list(waypoints);

        // Both sort buttons share runButton, so each click rebuilds the full comparator from both
        // buttons' states rather than just the clicked one.
        cycleButton(5, 35, 80, 14, Align.START, Align.START, distances, this::runButton).setBackground(false).setTextAlign(Align.START);
        cycleButton(5, 20, 80, 14, Align.START, Align.START, names, this::runButton).setBackground(false).setTextAlign(Align.START);

        cycleButton(-79, 35, 60, 14, Align.END, Align.START, all, this::bulkToggle).setBackground(false).setTextAlign(Align.END);

        button(-205, -20, 80, 14, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.create"), this::onCreate);
        button(125, -20, 80, 14, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.close"), (d) -> this.onClose());

        // Dimension list is short, so search is turned off; the icon picker keeps its default.
        dropDown(-125, -20, 140, 14, Align.CENTER, Align.END, dimensionPicker.setSearchable(false));
        dropDown(15, -20, 110, 14, Align.CENTER, Align.END, iconPicker);
    }

    @Override
    public void tick() {
        super.tick();
        int newVersion = ClientMapManger.INSTANCE.getWaypoints().getVersion();
        // A version change rebuilds every card from storage, picking up additions, removals and
        // renames made elsewhere.
        if (this.version != newVersion) {
            this.version = newVersion;
            waypoints.replace(createEntries());
        }
    }

    private void onCreate(Button button) {
        pushScreen(new WaypointCreateScreen(defaultDimension(), playerPos(), "New Waypoint", null, WaypointStorage.WaypointType.NORMAL).withBackground());
    }

    private void onSelectionChanged() {
        waypoints.updateSearch();
    }

    /**
     * An entry passes when, for each picker with a selection, it matches: any of the waypoint's
     * dimensions is selected, and its icon equals one of the selected icons.
     */
    private boolean applyFilter(WaypointEntry entry) {
        List<ResourceKey<Level>> dimension = dimensionPicker.getSelected();
        if (dimension.size() > 0 && !entry.entry().containsAny(dimension)) {
            return false;
        }
        List<ResourceLocation> icons = iconPicker.getSelected();
        if (icons.size() > 0 && !icons.contains(entry.icon())) {
            return false;
        }
        return true;
    }

    /**
     * Name is the primary key and distance breaks ties. For example, name ascending with distance
     * descending orders equal names with the farthest waypoint first.
     */
    private void runButton(CycleButton<Integer> data) {
        List<Comparator<WaypointEntry>> builder = new ObjectArrayList<>(4);
        if (names.getValue() > 0) {
            Comparator<WaypointEntry> dist = Comparator.comparing(WaypointEntry::name);
            builder.add(names.getIndex() == 2 ? dist.reversed() : dist);
        }
        if (distances.getValue() > 0) {
            Comparator<WaypointEntry> dist = Comparator.comparing(WaypointEntry::distance);
            builder.add(distances.getIndex() == 2 ? dist.reversed() : dist);
        }
        // With both keys off, cards return to storage order by looking up each waypoint's index in
        // the storage list.
        if (builder.isEmpty()) {
            List<WaypointStorage.Waypoint> waypoints = ClientMapManger.INSTANCE.getWaypoints().getAllWaypoints();
            this.waypoints.sort(Comparator.comparingInt((v) -> waypoints.indexOf(v.entry())));
            return;
        }
        Comparator<WaypointEntry> result = builder.get(0);
        int m = builder.size();
        for (int i = 1; i < m; i++) {
            result = result.thenComparing(builder.get(i));
        }
        this.waypoints.sort(result);
    }

    /**
     * Bulk-writing mode brackets the per-card writes; setEnabled skips cards already in the
     * requested state.
     */
    private void bulkToggle(CycleButton<Boolean> data) {
        WaypointStorage storage = ClientMapManger.INSTANCE.getWaypoints();
        storage.setBulkWriting(true);
        waypoints.forEach((e) -> e.setEnabled(data.getValue()));
        storage.setBulkWriting(false);
    }

    @Override
    public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.renderBackground(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.renderFront(graphics, mouseX, mouseY, partialTicks);
        this.drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.header"), centerX, 10, Align.CENTER, -1);
    }

    /**
     * Cards are created in storage order, one per waypoint.
     */
    private List<WaypointEntry> createEntries() {
        List<WaypointEntry> entries = new ObjectArrayList<>();
        for (WaypointStorage.Waypoint point : ClientMapManger.INSTANCE.getWaypoints().getAllWaypoints()) {
            entries.add(new WaypointEntry(point));
        }
        return entries;
    }

    /**
     * One card in the list: it wraps a single waypoint, owns its action buttons and lays them out
     * each frame.
     */
    public class WaypointEntry extends PregenList.ListEntry<WaypointEntry> {

        /**
         * Replaced whenever the enabled flag changes, because Waypoint.setEnabled yields a new
         * value that must be swapped into storage.
         */
        WaypointStorage.Waypoint entry;
        /**
         * Cached card height; -1 means not yet measured.
         */
        int height = -1;

        /**
         * Must be declared before the button fields, since field initializers run in order and
         * addChild appends here.
         */
        List<PregenButton> buttons = new ObjectArrayList<>();
        PregenButton find = this.addChild(new PregenButton(0, 0, 30, 14, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.find"), this::find));
        PregenButton enabled = this.addChild(new PregenButton(0, 0, 23, 14, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.on"), this::handleEnable));
        PregenButton teleport = this.addChild(new PregenButton(0, 0, 55, 14, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.teleport"), this::teleport));
        PregenButton edit = this.addChild(new PregenButton(0, 0, 25, 14, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.edit"), this::edit));
        PregenButton delete = this.addChild(new PregenButton(0, 0, 36, 14, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.delete"), this::delete));
        PregenButton chat = this.addChild(new PregenButton(0, 0, 86, 14, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.share"), this::shareWaypoint));

        public WaypointEntry(WaypointStorage.Waypoint entry) {
            this.entry = entry;
            // Label starts from the waypoint's stored state, not from the default "on" text.
            this.enabled.setMessage(TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager." + (entry.enabled() ? "on" : "off")));
            this.chat.setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager.share.journey"));
        }

        /**
         * Records each button so render can position and draw them, then registers it with the
         * list entry as usual.
         */
        public PregenButton addChild(PregenButton button) {
            this.buttons.add(button);
            return super.addChild(button);
        }

        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }

        private WaypointStorage.Waypoint entry() {
            return entry;
        }

        /**
         * The waypoint's position is scaled by the factor between its origin dimension and the
         * player's current one, then decoded from its packed long. The result is the Manhattan
         * distance in blocks to the player.
         */
        private long distance() {
            long pos = entry.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(entry.origin(), getMinecraft().player.level().dimension()));
            return getMinecraft().player.blockPosition().distManhattan(BlockPos.of(pos));
        }

        private String name() {
            return entry.name();
        }

        private ResourceLocation icon() {
            return entry.icon();
        }

        private void handleEnable(Button button) {
            setEnabled(!entry.enabled());
        }

        /**
         * A no-op when unchanged. Otherwise storage swaps the old record for the new one, found by
         * the old value, and the button label is updated.
         */
        private void setEnabled(boolean value) {
            if (entry.enabled() == value) {
                return;
            }
            WaypointStorage.Waypoint original = entry;
            entry = entry.setEnabled(value);
            ClientMapManger.INSTANCE.getWaypoints().replace(original, entry);
            this.enabled.setMessage(TextUtil.translate("gui.chunk_pregen.servermap.waypoint_manager." + (value ? "on" : "off")));
        }

        /**
         * Centers the full map on the waypoint's stored x and z, without dimension scaling.
         */
        private void find(Button button) {
            getMinecraft().setScreen(FullMapScreen.SCREEN);
            FullMapScreen.SCREEN.setLocation(BlockPos.getX(entry.position()), BlockPos.getZ(entry.position()));
        }

        private void teleport(Button button) {
            // Teleports into the default dimension when the waypoint lists it, otherwise into its
            // origin dimension.
            ResourceKey<Level> dim = entry.dimensions().contains(defaultDimension()) ? defaultDimension() : entry.origin();
            sendToServer(new ServerMapPacket.TeleportPlayer(dim, entry.position()));
        }

        private void edit(Button button) {
            pushScreen(new WaypointCreateScreen(entry, false));
        }

        private void delete(Button button) {
            // Removed from storage and from the visible list at once, so the card vanishes before
            // any version-driven rebuild.
            ClientMapManger.INSTANCE.getWaypoints().remove(entry);
            waypoints.remove(this);
        }

        private void shareWaypoint(Button button) {
            // Shift opens chat prefilled in JourneyMap's waypoint format; otherwise it uses the
            // waypoint's own chat form.
            if (Screen.hasShiftDown()) {
                setScreen(new ChatScreen(IMapIntegration.MapSupport.INSTANCE.toJourneyMapPoint(entry)));
                return;
            }
            setScreen(new ChatScreen(entry.toChat()));
        }

        @Override
        public int getItemHeight() {
            if (height == -1) {
                // 15 pixels plus 10 per extra line when the name wraps at 85 pixels; a name that
                // wraps into 3 lines gives 15 + 2*10 = 35. Cached, so a renamed waypoint needs a
                // new card, which tick's rebuild supplies.
                height = 15 + (font.split(TextUtil.literal(entry.name()), 85).size() - 1) * 10;
            }
            return height;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            long distance = distance();

            Component text = TextUtil.literal(entry.name());
            int size = font.split(text, 85).size();
            // Bottom-aligns the name: baseOffset plus size lines always ends 36 pixels down, e.g.
            // one line at 27 or two at 18 when lineHeight is 9.
            int baseOffset = (9 * 4) - (font.lineHeight * size);
            // Uses the height parameter, not the cached field. With the 115-pixel item height the
            // icon sits at 40, just under the name block.
            int yOffset = height - 75;

            WaypointListScreen.this.drawUnalignedSplitText(graphics, text, left + (width >> 1), top + (baseOffset + 2), Align.CENTER, -1, 85);
            // Tints the icon with the waypoint's ARGB color; the reset afterwards keeps later
            // drawing untinted.
            RenderSystem.setShaderColor(FastColor.ARGB32.red(entry.color()) / 255f, FastColor.ARGB32.green(entry.color()) / 255f, FastColor.ARGB32.blue(entry.color()) / 255f, FastColor.ARGB32.alpha(entry.color()) / 255f);
            BasePregenScreen.drawTextureRegion(graphics.pose(), left + (width >> 1) - 10, top + yOffset, 20, 20, IconAtlas.INSTANCE.getIcon(entry.icon()));
            RenderSystem.setShaderColor(1, 1, 1, 1);
            yOffset += 22;

            // Above 5000 blocks the value is shown in km, so 12345 becomes 12345/1000 formatted
            // plus "km"; 5000 or less prints as metres, e.g. "4999m".
            WaypointListScreen.this.drawUnalignedText(graphics, TextUtil.literal(distance > 5000 ? TextUtil.FLOATING_NUMBERS.format((double) distance / 1000D) + "km" : (distance + "m")), left + (width >> 1), top + yOffset, Align.CENTER, -1);
            yOffset += font.lineHeight;

            // Three button rows under the distance line: find and teleport, then the toggle, edit
            // and delete trio, then share, each row 14 pixels apart.
            find.setX(left + 2);
            find.setY(top + yOffset);

            teleport.setX(left + width - teleport.getWidth() - 2);
            teleport.setY(top + yOffset);

            enabled.setX(left + 2);
            enabled.setY(top + yOffset + 14);

            // The toggle spans 2 to 25 and edit 26 to 51, so the trio sits side by side with
            // 1-pixel gaps and ends at 88 inside the 90-wide card.
            edit.setX(left + 26);
            edit.setY(top + yOffset + 14);

            delete.setX(left + 52);
            delete.setY(top + yOffset + 14);

            chat.setX(left + 2);
            chat.setY(top + yOffset + 28);

            // Buttons are drawn here from the recorded list, after positions are set for this
            // frame.
            for (int i = 0, m = buttons.size(); i < m; i++) {
                PregenButton button = buttons.get(i);
                button.render(graphics, mouseX, mouseY, partialTicks);
            }
        }
    }

}
