/*
 * Shows the structures of one dimension as a two-level tree and lets the user delete them or
 * teleport to them. Constructing the screen, changing the dimension or pressing refresh calls
 * updateDimension, which sends a StructurePacket.Request for the cycle button's current value.
 * acceptData takes a dimension and a list of StructureRef, groups them by id into CategoryEntry
 * nodes holding StructureSubEntry leaves, and replaces the tree's contents. The search box and
 * frame checkbox act directly on the shared tree state elements. Leaves send delete and teleport
 * packets, and the back button goes through onClose to the owner screen.
 */
package velrifen.client.gui;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenText;
import velrifen.base.impl.comp.PregenTreeList;
import velrifen.client.utils.StructureIcons;
import velrifen.common.networking.packets.ChunkPacket;
import velrifen.common.networking.packets.StructurePacket;
import velrifen.common.structures.StructureRef;

public class StructureScreen extends BasePregenScreen {
    /**
     * Screen restored by onClose.
     */
    Screen owner;
    /**
     * Shared tree state: 48 passed to TreeState, rows 330 wide, 65 top and 35 bottom padding,
     * frame on. It must be declared before search and showFrame, because their method references
     * bind this.elements when the field initializers run, and a null receiver would throw.
     */
    PregenTreeList.TreeState<StructureEntry> elements = new PregenTreeList.TreeState<StructureEntry>(48).setRowWidth(330).setTopPadding(65).setBottomPadding(35).setFrame(true);
    /**
     * Starts on the overworld and labels each value with TextUtil.dimension; its current value
     * decides which dimension updateDimension asks for.
     */
    CycleButton.CycleState<ResourceKey<Level>> dimensions = new CycleButton.CycleState<>(Level.OVERWORLD, TextUtil::dimension, dimensions());
    PregenText.TextState search = new PregenText.TextState("").setCallback(this.elements::search);
    /**
     * Its listener passes each new state to elements.setFrame, keeping the tree frame in step with
     * the box.
     */
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, true, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(this.elements::setFrame);

    public StructureScreen(Screen owner) {
        super(TextUtil.guiConstructor());
        // Field initializers have already run here, so this first request asks for the overworld.
        this.updateDimension();
        this.owner = owner;
    }

    @Override
    public void init() {
        super.init();
        this.tree(this.elements);
        // Offsets are relative to the centre and top edge: the search box spans -96 to 92, above
        // the dimension button (-97 to -3) and the refresh button (-1 to 93) at y 24.
        this.text(-96, 43, 188, 14, Align.CENTER, Align.START, this.search);
        // Picking a dimension sends a new request right away; the tooltip comes from
        // getDimensionTooltip.
        this.cycleButton(-97, 24, 94, 16, Align.CENTER, Align.START, this.dimensions, (T) -> this.updateDimension()).withSelectScreen().setTooltip((Function<CycleButton<ResourceKey<Level>>, Component>) this::getDimensionTooltip);
        // Refresh asks again for the current dimension without changing it.
        this.button(-1, 24, 94, 16, Align.CENTER, Align.START, TextUtil.translate("gui.chunk_pregen.structure_screen.refresh"), (T) -> {
            this.updateDimension();
        });
        this.checkbox(96, 25, 14, 14, Align.CENTER, Align.START, this.showFrame);
        // Anchored 28 up from the bottom edge and centred: width 120 spans -60 to 60.
        this.button(-60, -28, 120, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), (T) -> {
            this.onClose();
        });
    }

    @Override
    public void onClose() {
        setScreen(this.owner);
    }

    public void updateDimension() {
        sendToServer(new StructurePacket.Request(dimensions.getValue()));
    }

    /**
     * Groups the received starts by id; the LinkedHashMap keeps categories in the order each id
     * first appears, e.g. refs A1, B1, A2 give category A with A1 and A2, then B with B1. An empty
     * list leaves the tree with no nodes. Leaves take the dimension argument, not the cycle
     * button's current value, so tp and delete act on the dimension the data came from.
     */
    public void acceptData(ResourceKey<Level> dimension, List<StructureRef> data) {
        Map<ResourceLocation, List<StructureRef>> mappedData = new LinkedHashMap<>();

        for (StructureRef entry : data) {
            mappedData.computeIfAbsent(entry.getId(), T -> new ArrayList<>()).add(entry);
        }
        List<StructureEntry> result = new ArrayList<>();

        for (Map.Entry<ResourceLocation, List<StructureRef>> entry : mappedData.entrySet()) {
            CategoryEntry category = new CategoryEntry(entry.getKey());
            for (StructureRef sData : entry.getValue()) {
                category.addChildNode(new StructureSubEntry(dimension, sData));
            }
            result.add(category);
        }

        this.elements.replaceNodes(result);
    }

    /**
     * Ignores the button and returns the same gold dimension label every time.
     */
    private Component getDimensionTooltip(CycleButton<ResourceKey<Level>> button) {
        MutableComponent base = TextUtil.empty();
        base.append(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", ChatFormatting.GOLD));
        return base;
    }

    /**
     * Horizontal distance from the player to the centre of the start's block column; Y is ignored.
     * Example: start (10, 0) has centre (10.5, 0.5), and a player at (13.5, 4.5) gives sqrt(9 +
     * 16) = 5. minecraft.player is dereferenced without a check, so a player must exist.
     */
    public double getDistance(StructureRef start) {
        LocalPlayer player = minecraft.player;
        double d0 = player.getX() - (start.getX() + 0.5F);
        double d2 = player.getZ() - (start.getZ() + 0.5F);
        return Math.sqrt(d0 * d0 + d2 * d2);
    }

    /**
     * Top-level node for one structure id, drawn as icon and id text in a 16-high row. It uses the
     * no-argument StructureEntry constructor, so the inherited name stays null and containsSearch
     * returns false for the category itself; its own name field is separate.
     */
    public class CategoryEntry extends StructureEntry {
        ResourceLocation name;
        Component structure;

        public CategoryEntry(ResourceLocation name) {
            this.name = name;
            this.structure = TextUtil.literal(name.toString());
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);

            // The icon is looked up by the type's id, which is lower case already.
            TextureAtlasSprite sprite = StructureIcons.INSTANCE.getSprite(name);
            // Binds the icon atlas to texture unit 0 before the sprite's region of it is drawn, 16
            // by 16 and vertically centred.
            RenderSystem.setShaderTexture(0, StructureIcons.INSTANCE.getTexture());
            drawTextureRegion(graphics.pose(), left + 20, top + (height / 2) - 8, 16, 16, sprite);

            // Text starts 40 px in, past the icon that spans 20 to 36.
            StructureScreen.this.drawUnalignedText(graphics, structure, left + 40, top + height / 2 - font.lineHeight / 2, Align.START, -1);
        }

        /**
         * Tells PregenTreeList that this node's children are grid children, with getGridWidth
         * giving 75 for them.
         */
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
     * Base node type for the tree; getData returns null here, so only StructureSubEntry nodes
     * carry a StructureRef.
     */
    public class StructureEntry extends PregenTreeList.TreeEntry<StructureEntry> {
        ResourceLocation name;

        public StructureEntry() {
        }

        public StructureEntry(ResourceLocation name) {
            this.name = name;
        }

        public StructureRef getData() {
            return null;
        }

        /**
         * Matching needs a non-null name; searchResourceLocation does the comparison.
         */
        protected boolean containsSearch(String searchString) {
            return this.name != null && this.searchResourceLocation(searchString, name);
        }
    }

    /**
     * Leaf for one structure start, drawn as a 70-high card with icon, coordinates, distance,
     * component count and two buttons.
     */
    public class StructureSubEntry extends StructureEntry {
        ResourceKey<Level> dimension;
        StructureRef start;
        String type;
        Component text;
        Component xPos;
        Component zPos;
        Component size;

        /**
         * Both buttons are registered with addChild when the entry is built and start at 0,0;
         * render moves them onto the card every frame before drawing them.
         */
        PregenButton remove = addChild(new PregenButton(0, 0, 50, 12, TextUtil.translate("gui.chunk_pregen.structure_screen.button.remove"), (T) -> {
            this.remove(T);
        }).setTooltip(TextUtil.translate("gui.chunk_pregen.structure_screen.delete")));
        PregenButton tp = addChild(new PregenButton(0, 0, 23, 12, TextUtil.translate("gui.chunk_pregen.structure_screen.button.tp"), (T) -> {
            this.tp(T);
        }));

        /**
         * Coordinate and component-count labels are built once since they depend only on start;
         * distance is formatted in render because the player moves.
         */
        public StructureSubEntry(ResourceKey<Level> dimension, StructureRef start) {
            super(start.getId());
            this.dimension = dimension;
            this.start = start;
            this.xPos = TextUtil.translate("gui.chunk_pregen.structure_screen.x", TextUtil.NUMBERS.format(start.getX())).withStyle(ChatFormatting.YELLOW);
            this.zPos = TextUtil.translate("gui.chunk_pregen.structure_screen.z", TextUtil.NUMBERS.format(start.getZ())).withStyle(ChatFormatting.YELLOW);
            this.size = TextUtil.translate("gui.chunk_pregen.structure_screen.elements", TextUtil.NUMBERS.format(start.getComponents())).withStyle(ChatFormatting.LIGHT_PURPLE);
        }

        @Override
        public StructureRef getData() {
            return this.start;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            TextureAtlasSprite sprite = StructureIcons.INSTANCE.getSprite(start.getId());
            // Text lines sit 10 px apart at 14, 24, 34 and 44 below the top, under the 12 px icon.
            StructureScreen.this.drawUnalignedText(graphics, this.xPos, left + 2, top + 14, Align.START, -1);
            StructureScreen.this.drawUnalignedText(graphics, this.zPos, left + 2, top + 24, Align.START, -1);
            StructureScreen.this.drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.structure_screen.dist", TextUtil.NUMBERS.format(this.getDistance())).withStyle(ChatFormatting.AQUA), left + 2, top + 34, Align.START, -1);
            StructureScreen.this.drawUnalignedText(graphics, this.size, left + 2, top + 44, Align.START, -1);
            RenderSystem.setShaderTexture(0, StructureIcons.INSTANCE.getTexture());
            // The 12-wide icon is centred: left + width/2 - 6.
            drawTextureRegion(graphics.pose(), left + (width / 2) - 6, top + 0, 12, 12, sprite);
            // remove spans left+1 to left+51 and tp starts at left+51, 23 wide; placed at top+52
            // and 12 high, both end at 64, inside the 70 item height.
            this.remove.setX(left + 1);
            this.remove.setY(top + 52);
            this.remove.render(graphics, mouseX, mouseY, partialTicks);
            this.tp.setX(left + 51);
            this.tp.setY(top + 52);
            this.tp.render(graphics, mouseX, mouseY, partialTicks);
        }

        private void tp(Button button) {
            // Block coordinates become chunk coordinates by an arithmetic shift, which floors
            // toward negative: x 31 gives 1, x -17 gives -2; ChunkPos.asLong packs the pair.
            sendToServer(new ChunkPacket.TPAction(this.dimension, ChunkPos.asLong(this.start.getX() >> 4, this.start.getZ() >> 4)));
        }

        private void remove(Button button) {
            // Sends whether shift is held at click time along with the start to delete.
            sendToServer(new StructurePacket.Delete(this.dimension, Screen.hasShiftDown(), this.start));
        }

        /**
         * Same computation as StructureScreen.getDistance, run each frame from render.
         */
        public double getDistance() {
            LocalPlayer player = minecraft.player;
            double d0 = player.getX() - (start.getX() + 0.5F);
            double d2 = player.getZ() - (start.getZ() + 0.5F);
            return Math.sqrt(d0 * d0 + d2 * d2);
        }

        @Override
        public int getItemHeight() {
            return 70;
        }
    }
}
