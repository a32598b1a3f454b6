/*
 * Builds the screen for creating or editing a map waypoint: the user picks the dimensions it
 * appears in, a name, X/Y/Z coordinates, an icon, and a color taken from a 16-entry palette or
 * typed as RGB in advanced mode. The constructors fill the list, text and checkbox states, init()
 * places widgets bound to those same states around the screen center, and the render methods draw
 * frames, labels and a live preview from them. Confirming reads every state back, packs the
 * coordinates into one long, and either adds a new waypoint to the client waypoint storage or
 * replaces the one being edited.
 */
package velrifen.client.map;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenList;
import velrifen.base.impl.comp.PregenText;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.texture.IconAtlas;
import velrifen.common.utils.misc.MinimapUtils;

public class WaypointCreateScreen extends BasePregenScreen {
    /**
     * Parallel to COLORS: createColors pairs entries by index, so both arrays must keep the same
     * order and COLOR_NAMES must be at least as long as COLORS.
     */
    private static final String[] COLOR_NAMES = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua" };
    /**
     * Every palette entry has a fully opaque top byte; findPick ignores that byte when matching a
     * stored color.
     */
    private static final int[] COLORS = { 0xFF000000, 0xFFC0C0C0, 0xFF808080, 0xFFFFFFFF, 0xFF800000, 0xFFFF0000, 0xFF800080, 0xFFFF00FF, 0xFF008000, 0xFF00FF00, 0xFF808000, 0xFFFFFF00, 0xFF000080, 0xFF0000FF, 0xFF008080, 0xFF00FFFF };
    /**
     * Field initializers run before either constructor body, so this list is first built with the
     * player's current dimension enabled; the constructors then override that through
     * setDimension.
     */
    PregenList.ListState<DimensionPick> pickableDimension = new PregenList.ListState<>(createPicks());
    PregenList.ListState<IconPick> icons = new PregenList.ListState<>(creaetIcons()).setItemWidth(20).setItemHeight(20).setSelectable(true).selectRandomElement();
    PregenList.ListState<ColorPick> colors = new PregenList.ListState<>(createColors()).setItemWidth(14).setItemHeight(14).setSelectable(true).selectRandomElement();
    /**
     * filterText limits the name to what the preview can show and rejects commas and equals signs.
     */
    PregenText.TextState name = new PregenText.TextState("New Waypoint").setMaxLength(80).setFilter(this::filterText, "");
    /**
     * Nine characters is enough for any signed value that still parses as an int, so axis() only
     * falls back to 0 on empty or non-numeric text such as "-".
     */
    PregenText.TextState xPos = new PregenText.TextState().setMaxLength(9).setFilter(PregenText.TextState.numberFilter(false), "");
    PregenText.TextState yPos = new PregenText.TextState().setMaxLength(6).setFilter(PregenText.TextState.numberFilter(false), "");
    PregenText.TextState zPos = new PregenText.TextState().setMaxLength(9).setFilter(PregenText.TextState.numberFilter(false), "");
    PregenText.TextState red = new PregenText.TextState().setMaxLength(3).setFilter(PregenText.TextState.rgbFilter(), "0").apply(PregenText.TextState::handleRGBCorrection);
    PregenText.TextState green = new PregenText.TextState().setMaxLength(3).setFilter(PregenText.TextState.rgbFilter(), "0").apply(PregenText.TextState::handleRGBCorrection);
    PregenText.TextState blue = new PregenText.TextState().setMaxLength(3).setFilter(PregenText.TextState.rgbFilter(), "0").apply(PregenText.TextState::handleRGBCorrection);

    /**
     * Toggling this swaps between the palette list and the three RGB fields through onAdvChanged.
     */
    PregenCheckBox.CheckboxState advMode = new PregenCheckBox.CheckboxState(false).withStateListener(this::onAdvChanged);
    /**
     * Stored as the waypoint's origin; only the five-argument constructor sets it.
     */
    ResourceKey<Level> sourceDimension;

    /**
     * Non-null only when an existing waypoint is being edited; it decides whether init adds a
     * delete button and whether onCreate replaces or adds.
     */
    WaypointStorage.Waypoint waypoint;
    WaypointStorage.WaypointType type;
    /**
     * init can run more than once on the same screen, so this makes the name field take focus only
     * the first time.
     */
    boolean initial = true;
    boolean haveBackground = false;

    /**
     * Leaves sourceDimension, type and the coordinate fields unset; only the name default and the
     * random icon and color from the initializers apply.
     */
    public WaypointCreateScreen() {
        super(TextUtil.empty());
    }

    /**
     * Passing isNew as false keeps a reference to point, so confirm replaces it and a delete
     * button is offered. The packed color is split into bytes: for example 0xFF3366CC becomes red
     * "51", green "102" and blue "204".
     */
    public WaypointCreateScreen(WaypointStorage.Waypoint point, boolean isNew) {
        this(point.origin(), BlockPos.of(point.position()), point.name(), point.icon(), point.type());
        if(!isNew)
            this.waypoint = point;
        red.setValue(String.valueOf((point.color() >> 16) & 0xFF));
        green.setValue(String.valueOf((point.color() >> 8) & 0xFF));
        blue.setValue(String.valueOf(point.color() & 0xFF));
        // This only adds flags, so the origin dimension enabled by the delegated constructor stays
        // enabled even if point.dimensions() does not contain it.
        pickableDimension.forEach(entry -> {
            if(point.dimensions().contains(entry.dimension))
                entry.setEnabled(true);
        });
        // A color that matches no palette entry can only be shown through the RGB fields, so the
        // screen starts in advanced mode with the palette hidden and disabled.
        if(!findPick(point.color())) {
            advMode.setChecked(true);
            colors.setVisible(false);
            colors.setEnabled(false);
        }
    }

    /**
     * Coordinates become the text of the X/Y/Z fields; a null name or icon keeps the default name
     * and the icon chosen at random by the field initializer.
     */
    public WaypointCreateScreen(ResourceKey<Level> sourceDimension, BlockPos position, String name, ResourceLocation icon, WaypointStorage.WaypointType type) {
        super(TextUtil.empty());
        this.sourceDimension = sourceDimension;
        if(name != null)
            this.name.setValue(name);
        this.xPos.setValue(String.valueOf(position.getX()));
        this.yPos.setValue(String.valueOf(position.getY()));
        this.zPos.setValue(String.valueOf(position.getZ()));
        setDimension(sourceDimension);
        if(icon != null)
            this.icons.findDefault(entry -> icon.equals(entry.icon()));
        this.type = type;
    }

    private void setDimension(ResourceKey<Level> dimension) {
        // All entries are cleared first and then only the matching one is enabled. If the
        // dimension is not in the list, nothing stays enabled. The button labels are updated
        // together with the flags.
        pickableDimension.forEach(entry -> entry.setEnabled(false));
        DimensionPick pick = pickableDimension.findEntry(entry -> dimension.equals(entry.dimension));
        if(pick != null)
            pick.setEnabled(true);
    }

    private boolean findPick(int color) {
        // Only the low 24 RGB bits are compared, so a stored color with a different alpha still
        // selects the matching palette entry; the first match found is selected.
        ColorPick pick = colors.findEntry(colorPick -> (colorPick.color() & 0x00FFFFFF) == (color & 0x00FFFFFF));
        if(pick == null)
            return false;
        colors.setSelected(pick);
        return true;
    }

    /**
     * Returns this so it can be chained after a constructor; renderBack then draws the normal
     * screen background instead of the menu background.
     */
    public WaypointCreateScreen withBackground() {
        haveBackground = true;
        return this;
    }

    @Override
    protected void init() {
        super.init();
        // All positions are offsets from the screen center; the label texts drawn in renderFront
        // use the same offsets about 10 pixels higher.
        listArea(-210, -78, 100, 196, Align.CENTER, Align.CENTER, pickableDimension).setRenderBackground(false);
        text(-95, -78, 185, 20, Align.CENTER, Align.CENTER, name);
        text(-95, -38, 65, 20, Align.CENTER, Align.CENTER, xPos);
        text(-25, -38, 45, 20, Align.CENTER, Align.CENTER, yPos);
        text(25, -38, 65, 20, Align.CENTER, Align.CENTER, zPos);
        checkbox(77, -11, 14, 14, Align.CENTER, Align.CENTER, advMode);

        listArea(95, -78, 90, 196, Align.CENTER, Align.CENTER, icons);
        listArea(-97, 7, 90, 90, Align.CENTER, Align.CENTER, colors);

        // The RGB fields are created on every init but shown only when advanced mode is on; later
        // toggles go through onAdvChanged.
        text(-93, 17, 30, 16, Align.CENTER, Align.CENTER, red).setVisible(advMode.isChecked());
        text(-93, 47, 30, 16, Align.CENTER, Align.CENTER, green).setVisible(advMode.isChecked());
        text(-93, 77, 30, 16, Align.CENTER, Align.CENTER, blue).setVisible(advMode.isChecked());

        // Deleting only makes sense for a stored waypoint, so the button exists only in edit mode.
        if(waypoint != null)
            button(28, 79, 60, 20, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.delete"), this::onDelete);
        button(-95, 99, 60, 20, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.confirm"), this::onCreate);
        button(-32, 99, 60, 20, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.random"), this::randomizeIcon);
        button(31, 99, 60, 20, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.cancel"), onPress -> onClose());
        if(initial) {
            initial = false;
            setFocused(name.getOwner());
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter and keypad enter confirm the waypoint
        if (keyCode == 257 || keyCode == 335) {
            // onCreate ignores its button argument, so null is passed here.
            onCreate(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Besides a random icon this also randomizes the color, in whichever mode is active: three
     * values from 0 to 255 in advanced mode, otherwise a random palette entry.
     */
    private void randomizeIcon(Button button) {
        icons.selectRandomElement();
        if(advMode.isChecked()) {
            RandomSource source = RandomSource.create();
            red.setValue(String.valueOf(source.nextInt(256)));
            green.setValue(String.valueOf(source.nextInt(256)));
            blue.setValue(String.valueOf(source.nextInt(256)));
        }
        else
            colors.selectRandomElement();
    }

    private void onDelete(Button button) {
        if(waypoint == null)
            return;
        ClientMapManger.INSTANCE.getWaypoints().remove(waypoint);
        onClose();
    }

    /**
     * The color is chosen in the same order as the preview: RGB fields in advanced mode, else the
     * selected palette entry, else opaque white. An edited waypoint keeps its enabled flag while a
     * new one starts enabled; the name is trimmed in both cases.
     */
    private void onCreate(Button button) {
        WaypointStorage manager = ClientMapManger.INSTANCE.getWaypoints();
        if(this.waypoint != null) {
            manager.replace(waypoint, new WaypointStorage.Waypoint(getSelected(), sourceDimension, pos(), name.getValue().trim(), advMode.isChecked() ? getColor() : colors.getSelected() != null ? colors.getSelected().color : 0xFFFFFFFF, icons.getSelected().icon(), waypoint.enabled(), type));
        }
        else
            manager.add(new WaypointStorage.Waypoint(getSelected(), sourceDimension, pos(), name.getValue().trim(), advMode.isChecked() ? getColor() : colors.getSelected() != null ? colors.getSelected().color : 0xFFFFFFFF, icons.getSelected().icon(), true, type));
        onClose();
    }

    private Set<ResourceKey<Level>> getSelected() {
        // A linked set keeps the dimensions in list order; if no entry is enabled the waypoint
        // gets an empty set.
        Set<ResourceKey<Level>> val = new ObjectLinkedOpenHashSet<>();
        pickableDimension.forEach(entry -> {
            if(entry.enabled)
                val.add(entry.dimension);
        });
        return val;
    }

    private boolean filterText(String input) {
        // Splitting at 85 pixels matches the preview in renderBack, so a name is refused once it
        // would wrap to five or more lines. While font is still null only the comma and equals
        // checks apply.
        return (font == null || font.split(TextUtil.literal(input), 85).size() < 5) && input.indexOf(',') == -1 && input.indexOf('=') == -1;
    }


    /**
     * The RGB text widgets exist only after init, so their owners are null-checked; the list state
     * is updated directly either way.
     */
    private void onAdvChanged(boolean advMode) {
        colors.setVisible(!advMode);
        colors.setEnabled(!advMode);
        if(red.getOwner() != null)
            red.getOwner().setVisible(advMode);
        if(green.getOwner() != null)
            green.getOwner().setVisible(advMode);
        if(blue.getOwner() != null)
            blue.getOwner().setVisible(advMode);
    }


    /**
     * Packed with BlockPos.asLong, the same encoding the copy constructor unpacks with
     * BlockPos.of.
     */
    private long pos() {
        return BlockPos.asLong(axis(xPos), axis(yPos), axis(zPos));
    }

    private int axis(PregenText.TextState state) {
        try {
            return Integer.parseInt(state.getValue());
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Blank fields count as 0 and each channel is clamped, so red "300" becomes 255. For example
     * "12", "200" and "7" give 0xFF0CC807. If anything fails the result is opaque white.
     */
    private int getColor() {
        try {
            int r = red.getValue().isBlank() ? 0 : Mth.clamp(Integer.parseInt(red.getValue()), 0, 255);
            int g = green.getValue().isBlank() ? 0 : Mth.clamp(Integer.parseInt(green.getValue()), 0, 255);
            int b = blue.getValue().isBlank() ? 0 : Mth.clamp(Integer.parseInt(blue.getValue()), 0, 255);
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0xFFFFFFFF;
        }
    }

    @Override
    public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if(haveBackground)
            renderBackground(graphics, mouseX, mouseY, partialTicks);
        else
            renderMenuBackground(graphics);
        // A list whose content scrolls shows a scrollbar, so the panel behind it is drawn wider to
        // cover it, e.g. the dimension panel ends 103 instead of 112 pixels left of center.
        boolean dimVisible = pickableDimension.getOwner() != null && pickableDimension.getOwner().getMaxScroll() > 0;
        boolean iconVisible = icons.getOwner() != null && icons.getOwner().getMaxScroll() > 0;
        boolean colorVisible = colors.getOwner() != null && colors.getOwner().getMaxScroll() > 0;
        PoseStack stack = graphics.pose();
        drawColorRegion(stack, centerX - 205, centerY - 78, centerX - (dimVisible ? 103 : 112), centerY + 118, 0x88222222);
        drawFrame(stack, centerX - 206, centerY - 79, centerX - (dimVisible ? 104 : 113), centerY + 118, 0xFFA0A0A0);
        drawColorRegion(stack, centerX + 99, centerY - 78, centerX + (iconVisible ? 191 : 181), centerY + 118, 0x88222222);
        drawFrame(stack, centerX + 98, centerY - 79, centerX + (iconVisible ? 191 : 181), centerY + 118, 0xFFA0A0A0);
        // The palette panel is drawn only when the palette itself is visible.
        if(!advMode.isChecked()) {
            drawColorRegion(stack, centerX - 93, centerY + 7, centerX + (colorVisible ? -1 : -7), centerY + 97, 0x88222222);
            drawFrame(stack, centerX - 94, centerY + 6, centerX + (colorVisible ? 1 : -7), centerY + 97, 0xFFA0A0A0);
        }
        if(icons.getSelected() != null) {
            // The preview starts 17 pixels below center; each wrapped name line moves it down by
            // 10 pixels (9 of text plus 1 of gap). With one line yOffset becomes 27, and then 22
            // after the step back of 5.
            int xOffset = 40;
            int yOffset = 17;
            for(FormattedCharSequence line : font.split(TextUtil.literal(name.getValue().trim()), 85)) {
                float width = font.width(line);
                float offset = Align.CENTER.align(width);
                float startX = centerX + xOffset + 10 + offset;
                float startY = centerY + yOffset - 10;
                // A translucent dark box one pixel larger than the text keeps the name readable
                // over the background.
                drawColorRegion(stack, startX - 1, startY - 1, startX + width + 1, startY + 9, 0x93000000);
                graphics.drawString(font, line, startX, startY, 0xFFFFFFFF, true);
                yOffset += 9 + 1;
            }
            yOffset -= 5;
            // Same color choice as onCreate, so the preview matches what confirm would save.
            int color = advMode.isChecked() ? getColor() : colors.getSelected() != null ? colors.getSelected().color : 0xFFFFFFFF;
            // The circle is centered on the 20x20 icon drawn just after it, so it frames the icon.
            drawCircle(null, centerX + xOffset + 10, centerY + yOffset + 10, 15, 0x93888888, 0xFF000000, 128, 1);
            Tesselator tes = Tesselator.getInstance();
            // The icon quad is written into this buffer first; the shader and the atlas texture
            // must be bound before drawWithShader draws it.
            BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            renderColorTexture(stack, centerX + xOffset, centerY + yOffset, 20, 20, IconAtlas.INSTANCE.getIcon(icons.getSelected().icon()), color, builder);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, IconAtlas.INSTANCE.getTexture());
            drawWithShader(builder);
            GlStateManager._disableBlend();
            drawSplitText(graphics, getTitle(), mouseX, mouseY, Align.START, xOffset, yOffset);
        }
    }

    @Override
    public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.header"), 0, -102, Align.CENTER, 0xFFFFFFFF);
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.dim"), -205, -88, Align.START, 0xFFFFFFFF);
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.name"), -95, -88, Align.START, 0xFFFFFFFF);
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.icon"), 99, -88, Align.START, 0xFFFFFFFF);
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.x"), -95, -48, Align.START, 0xFFFFFFFF);
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.y"), -25, -48, Align.START, 0xFFFFFFFF);
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.z"), 30, -48, Align.START, 0xFFFFFFFF);
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.color"), -93, -3, Align.START, 0xFFFFFFFF);
        if(advMode.isChecked()) {
            drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.red"), -93, 7, Align.START, 0xFFFFFFFF);
            drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.green"), -93, 37, Align.START, 0xFFFFFFFF);
            drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.blue"), -93, 67, Align.START, 0xFFFFFFFF);
        }
        drawText(graphics, TextUtil.translate("gui.chunk_pregen.servermap.waypoint_creator.advanced"), 75, -8, Align.END, 0xFFFFFFFF);
    }

    /**
     * One entry per icon known to the atlas, in the order the atlas returns them.
     */
    private List<IconPick> creaetIcons() {
        List<IconPick> icons = new ObjectArrayList<>();
        for(ResourceLocation id : IconAtlas.INSTANCE.getKnownIcons())
            icons.add(new IconPick(id));
        return icons;
    }

    public List<ColorPick> createColors() {
        List<ColorPick> colors = new ObjectArrayList<>();
        // The loop length comes from COLORS, so COLOR_NAMES must not be shorter.
        int count = COLORS.length;
        for(int i = 0; i < count; i++)
            colors.add(new ColorPick(COLOR_NAMES[i], COLORS[i]));
        return colors;
    }

    private List<DimensionPick> createPicks() {
        List<DimensionPick> dimensions = new ObjectArrayList<>();
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player loaded the overworld is enabled by default instead of the player's
        // dimension.
        for(ResourceKey<Level> dim : dimensions())
            dimensions.add(new DimensionPick(dim, dim.equals(player == null ? Level.OVERWORLD : player.level().dimension())));
        return dimensions;
    }

    /**
     * Palette entry; its name is only used for the tooltip.
     */
    public class ColorPick extends PregenList.ListEntry<ColorPick> {
        String name;
        int color;

        public ColorPick(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public int color() {
            return color;
        }

        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }

        @Override
        public int getItemHeight() {
            return 80;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTicks) {
            // The highlight is drawn only under the mouse; the fill is then inset by 2 pixels so
            // the highlight stays visible around it.
            if(owner.getHovered() == this)
                owner.renderSelection(graphics, left, top, width, height, MinimapUtils.brighter(getSelectionColor(false), 0.8F), getSelectionBackgroundColor());
            drawColorRegion(graphics.pose(), left + 2, top + 2, left + width - 2, top + height - 2, this.color);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only the left mouse button selects; other buttons fall through to the base behavior.
            if(button == 0) {
                owner.setSelected(this);
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public void provideTooltips(Consumer<Component> consumer) {
            super.provideTooltips(consumer);
            if(owner.getHovered() == this)
                consumer.accept(TextUtil.literalPascal(name));
        }
    }

    /**
     * Icon list entry identified by its atlas location; the tooltip shows the location's path.
     */
    public static class IconPick extends PregenList.ListEntry<IconPick> {
        ResourceLocation icon;

        public IconPick(ResourceLocation icon) {
            this.icon = icon;
        }

        @Override
        protected boolean isRenderingSelection() {
            return true;
        }

        @Override
        public int getSelectionColor(boolean isSelected) {
            return super.getSelectionColor(isSelected);
        }

        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }

        public ResourceLocation icon() {
            return icon;
        }

        @Override
        public int getItemHeight() {
            return 60;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTicks) {
            if(owner.getHovered() == this)
                owner.renderSelection(graphics, left, top, width, height, MinimapUtils.brighter(getSelectionColor(false), 0.8F), getSelectionBackgroundColor());
            // The icon is inset by 2 pixels on each side, so it shrinks by 4 in width and height.
            drawTextureRegion(graphics.pose(), left + 2, top + 2, width - 4, height - 4, IconAtlas.INSTANCE.getIcon(this.icon));
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if(button == 0) {
                owner.setSelected(this);
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public void provideTooltips(Consumer<Component> consumer) {
            super.provideTooltips(consumer);
            if(owner.getHovered() == this)
                consumer.accept(TextUtil.empty().append(TextUtil.literalPascal(this.icon.getPath())));
        }
    }

    /**
     * Each dimension carries its own enabled flag, which getSelected reads. The button label ends
     * in "Yes" or "No" and must be rewritten whenever that flag changes.
     */
    public static class DimensionPick extends PregenList.ListEntry<DimensionPick> {
        ResourceKey<Level> dimension;
        boolean enabled;
        PregenButton button;

        public DimensionPick(ResourceKey<Level> dimension, boolean fromSource) {
            this.dimension = dimension;
            this.enabled = fromSource;
            this.button = this.addChild(new PregenButton(0, 0, 90, 20, TextUtil.empty().append(TextUtil.dimension(dimension)).append(": " + (fromSource ? "Yes" : "No")), this::toggle));
            // The tooltip names the mod that owns the dimension's namespace.
            this.button.setTooltip(TextUtil.getModName(dimension.location().getNamespace()));
        }

        /**
         * A press flips the flag and rebuilds the label in the same step, so the text never
         * disagrees with the flag.
         */
        private void toggle(Button button) {
            enabled = !enabled;
            this.button.setMessage(TextUtil.empty().append(TextUtil.dimension(dimension)).append(": " + (enabled ? "Yes" : "No")));
        }

        /**
         * Used by the screen constructors and setDimension to set the flag without a click; it
         * rewrites the label the same way.
         */
        private void setEnabled(boolean allow) {
            enabled = allow;
            button.setMessage(TextUtil.empty().append(TextUtil.dimension(dimension)).append(": " + (enabled ? "Yes" : "No")));
        }

        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }

        @Override
        public int getItemHeight() {
            return 25;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTicks) {
            // The button is centered again on every frame because the list gives each row a new
            // position while scrolling. Y is the row middle minus 10, half the 20-pixel button
            // height.
            button.setX(left + (width >> 1) - (button.getWidth() >> 1));
            button.setY(top + (height >> 1) - 10);
            button.render(graphics, mouseX, mouseY, partialTicks);
        }
    }
}
