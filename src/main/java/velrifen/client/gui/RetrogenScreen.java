/*
 * Lets the user turn retrogen features on or off in a searchable tree grouped by mod, then
 * category, then feature. The constructor asks the server for the feature list, and receiveData
 * rebuilds the tree from the reply through createNode. Every row gets enable and disable buttons
 * from RetrogenNode. Inner rows derive their state from their children and push a change down to
 * them. Each FeatureNode reads and writes RetrogenManager and sends a change packet to the server.
 * The showMods checkbox is shared by all category and feature rows and switches them between
 * one-line and two-line layouts.
 */
package velrifen.client.gui;

import carbonconfiglib.gui.base.helpers.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenText;
import velrifen.base.impl.comp.PregenTreeList;
import velrifen.common.generator.RetrogenManager;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.RetrogenPacket;

public class RetrogenScreen extends BasePregenScreen {

    Component header = TextUtil.translate("gui.chunk_pregen.retrogen_selector.header");
    PregenCheckBox.CheckboxState showMods = new PregenCheckBox.CheckboxState(true, true, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_mods"));
    /**
     * The tree starts with the empty list built from an empty map. showMods is declared earlier so
     * createNode can already use it.
     */
    PregenTreeList.TreeState<RetrogenNode> selectors = new PregenTreeList.TreeState<RetrogenNode>(createNode(Collections.emptyMap())).setRowWidth(350);
    /**
     * selectors must be initialized before this line, because the method reference binds to its
     * current value and would throw on null.
     */
    PregenText.TextState search = new PregenText.TextState("").setCallback(selectors::search);
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(selectors::setFrame);
    Screen parent;

    public RetrogenScreen(Screen parent){
        super(TextUtil.guiConstructor());
        this.parent = parent;
        // The request is sent as soon as the screen is built; until receiveData runs, the tree
        // stays empty.
        sendToServer(new RetrogenPacket.Request());
    }

    @Override
    public void init() {
        super.init();
        tree(selectors);
        text(-80, 21, 160, 18, Align.CENTER, Align.START, search);
        checkbox(85, 15, 14, 14, Align.CENTER, Align.START, showMods);
        checkbox(85, 30, 14, 14, Align.CENTER, Align.START, showFrame);
        button(-60, -28, 120, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), button -> {
            onClose();
        });
    }

    @Override
    public void onClose() {
        setScreen(parent);
    }

    @Override
    public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        drawText(graphics, header, 0, -centerY + 6, Align.CENTER, -1);
    }

    /**
     * The server's answer: the placed features of each mod by category. It replaces the tree.
     */
    public void receiveData(Map<String, Map<String, List<ResourceLocation>>> features) {
        selectors.replaceNodes(createNode(features));
    }

    /**
     * Mods are sorted case-insensitively, while categories and features keep the iteration order
     * of their map and list.
     */
    public List<RetrogenNode> createNode(Map<String, Map<String, List<ResourceLocation>>> features){
        List<RetrogenNode> nodes = new ArrayList<>();
        List<String> mods = new ArrayList<>(features.keySet());
        mods.sort(String.CASE_INSENSITIVE_ORDER);
        for (String mod : mods) {
            RetrogenNode modNode = new ModNode(mod);
            for (Map.Entry<String, List<ResourceLocation>> category : features.get(mod).entrySet()) {
                RetrogenNode categoryNode = new CategoryNode(category.getKey(), mod, showMods);
                for (ResourceLocation name : category.getValue()) {
                    categoryNode.addChildNode(new FeatureNode(mod, name, showMods));
                }
                modNode.addChildNode(categoryNode);
            }
            nodes.add(modNode);
        }
        return nodes;
    }

    /**
     * The ordinals 0, 1 and 2 correspond to the bits 0b001, 0b010 and 0b100 used by getState.
     */
    private enum State {ENABLED, DISABLED, UNKNOWN }

    public abstract static class RetrogenNode extends PregenTreeList.TreeEntry<RetrogenNode> {

        /**
         * Both buttons are registered as children of the row, and render repositions them on every
         * frame.
         */
        PregenButton enable = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("gui.chunk_pregen.retrogen_selector.enable"), button -> setState(true)));
        PregenButton disable = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("gui.chunk_pregen.retrogen_selector.disable"), button -> setState(false)));

        protected State getState(){
            // One bit per child state; mixed or unknown children give UNKNOWN
            int state = 0;
            for (RetrogenNode node : childNodes()) {
                state |= 1 << node.getState().ordinal();
            }
            if((state & 0b100) != 0) return State.UNKNOWN;
            int value = state & 0b0011;
            if(value == 3) return State.UNKNOWN;
            // Only 0b01 means every child is enabled. Both 0b10 and 0 give DISABLED, and 0 comes
            // from a node with no children.
            return value == 0b01 ? State.ENABLED : State.DISABLED;
        }

        /**
         * Recursion stops at FeatureNode, which overrides this method. So enabling a mod sends one
         * Change packet for each feature beneath it.
         */
        protected void setState(boolean value){
            childNodes().forEach(node -> node.setState(value));
        }

        @Override
        protected boolean containsSearch(String searchString) {
            // Only FeatureNode overrides this, so only feature rows match the search text
            // directly.
            return false;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            State state = getState();
            // In UNKNOWN both buttons stay active. Otherwise the button matching the current state
            // is deactivated.
            enable.active = state != State.ENABLED;
            // With both buttons 50 wide, enable starts 104 pixels and disable 53 pixels left of
            // the row's right edge, leaving a 1-pixel gap. Both buttons are centered vertically.
            enable.setX(left + width - (enable.getWidth() + disable.getWidth() + 4));
            enable.setY(top + height / 2 - enable.getHeight() / 2);
            enable.render(graphics, mouseX, mouseY, partialTicks);
            disable.active = state != State.DISABLED;
            disable.setX(left + width - disable.getWidth() - 3);
            disable.setY(top + height / 2 - disable.getHeight() / 2);
            disable.render(graphics, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Leaf row for one feature id. Its state lives in RetrogenManager rather than in child nodes.
     */
    public class FeatureNode extends RetrogenNode {

        ResourceLocation id;
        Component text;
        Component modId;
        PregenCheckBox.CheckboxState showMods;

        public FeatureNode(String modId, ResourceLocation id, PregenCheckBox.CheckboxState showMods){
            this.id = id;
            this.text = TextUtil.literal(id.toString()).withStyle(ChatFormatting.GOLD);
            this.modId = TextUtil.getModName(modId).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            this.showMods = showMods;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            // With showMods on, the id and the mod name are stacked around a third of the row
            // height, which getItemHeight raises from 16 to 24. Otherwise the id alone is
            // centered.
            if (showMods.isChecked()) {
                RetrogenScreen.this.drawUnalignedText(graphics, text, left + 20, top + height / 3 - font.lineHeight / 2 - 1, Align.START, -1);
                RetrogenScreen.this.drawUnalignedText(graphics, modId, left + 20, top + height / 3 + font.lineHeight / 2 + 1, Align.START, -1);
            }else{
                RetrogenScreen.this.drawUnalignedText(graphics, text, left + 20, top + height / 2 - font.lineHeight / 2, Align.START, -1);
            }
        }

        @Override
        public int getItemHeight() {
            return showMods.isChecked() ? 24 : 16;
        }

        @Override
        protected boolean containsSearch(String searchString) {
            return searchResourceLocation(searchString, id);
        }

        @Override
        protected State getState() {
            return RetrogenManager.INSTANCE.isActive(id) ? State.ENABLED : State.DISABLED;
        }

        @Override
        protected void setState(boolean value) {
            // The local manager is updated before the packet goes out, so the next render shows
            // the new state without waiting for the server.
            if(value) RetrogenManager.INSTANCE.enableFeature(id);
            else RetrogenManager.INSTANCE.disableFeature(id);
            NetworkManager.INSTANCE.sendToServer(new RetrogenPacket.Change(id, value));
        }
    }

    /**
     * Middle row for one category under a mod. It has no state of its own and uses the same
     * one-line or two-line layout as FeatureNode.
     */
    public class CategoryNode extends RetrogenNode{

        Component text;
        Component modId;
        PregenCheckBox.CheckboxState showMods;

        public CategoryNode(String category, String mod, PregenCheckBox.CheckboxState showMods){
            this.text = TextUtil.literalPascal(category).withStyle(ChatFormatting.GOLD);
            this.modId = TextUtil.getModName(mod).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            this.showMods = showMods;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            if (showMods.isChecked()) {
                RetrogenScreen.this.drawUnalignedText(graphics, text, left + 20, top + height / 3 - font.lineHeight / 2 - 1, Align.START, -1);
                RetrogenScreen.this.drawUnalignedText(graphics, modId, left + 20, top + height / 3 + font.lineHeight / 2 + 1, Align.START, -1);
            }else{
                RetrogenScreen.this.drawUnalignedText(graphics, text, left + 20, top + height / 2 - font.lineHeight / 2, Align.START, -1);
            }
        }

        @Override
        public int getItemHeight() {
            return showMods.isChecked() ? 24 : 16;
        }
    }

    /**
     * Top-level row that shows only the mod name, at a fixed height of 16 whatever showMods is set
     * to.
     */
    public class ModNode extends RetrogenNode{

        Component text;

        public ModNode(String modId){
            this.text = TextUtil.getModName(modId).withStyle(ChatFormatting.GOLD);
        }

        @Override
        public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            RetrogenScreen.this.drawUnalignedText(graphics, text, left + 20, top + height / 2 - font.lineHeight / 2, Align.START, -1);
        }

        @Override
        public int getItemHeight() {
            return 16;
        }
    }
}
