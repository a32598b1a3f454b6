/*
 * A list row for one block-entity type, labelled with its total count and its block's name and
 * drawn with that block's item icon at half size. Left-clicking toggles whether the row is the
 * owner list's selection.
 */
package velrifen.client.map.utils.types;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Matrix4fStack;

import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenList;
import velrifen.client.map.GlobalMap;

public class BlockEntityStats extends PregenList.ListEntry<BlockEntityStats> {
    BlockEntityType<?> type;
    GlobalMap.BlockEntityCount count;
    Component text;

    public BlockEntityStats(BlockEntityType<?> type, GlobalMap.BlockEntityCount count) {
        this.type = type;
        this.count = count;
        // The label is built once here, for example a total of 12 gives "12x (" followed by the
        // block name and ")".
        this.text = Component.literal(count.getTotal() + "x (").append(count.getBlock().getName()).append(")");
    }

    public BlockEntityType<?> getType() {
        return this.type;
    }

    public long getCount() {
        return count.getTotal();
    }

    @Override
    protected boolean containsSearch(String searchString) {
        return false;
    }

    @Override
    public boolean mouseClicked(double pMouseX, double pMouseY, int pButton) {
        // Only the left button is handled. Clicking the row that is already selected clears the
        // selection, and other buttons return false so the event stays unhandled.
        if (pButton == 0) {
            if (this.owner.getSelected() == this) {
                this.owner.setSelected(null);
                return true;
            }
            this.owner.setSelected(this);
            return true;
        }
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int p_render_7_, int p_render_8_, boolean hovering, float partialTicks) {
        // Clips to a box about 20 pixels wide so the icon cannot spill into the text. The
        // model-view stack is pushed, moved to left+2 and halved, so a 16-pixel item draws at 8
        // pixels. It is then popped and reapplied so later drawing is unscaled.
        graphics.enableScissor(left, top - 2, left + 20, top + 20);
        Matrix4fStack matrixStack = RenderSystem.getModelViewStack();
        matrixStack.pushMatrix();
        matrixStack.translate(left + 2, top, 0);
        matrixStack.scale(0.5F, 0.5F, 1.0F);
        RenderSystem.applyModelViewMatrix();
        graphics.renderFakeItem(new ItemStack(this.count.getBlock()), 0, 0);
        matrixStack.popMatrix();
        RenderSystem.applyModelViewMatrix();
        graphics.disableScissor();
        // Holding shift swaps the fixed label for a scrolling one spanning the row width minus the
        // 12-pixel icon column.
        if (!Screen.hasShiftDown()) graphics.drawString(font, this.text, left + 12, top + (height >> 1) - 3, -1);
        else BasePregenScreen.drawScrollingString(graphics, this.font, this.text, left + 12, top - 4, width - 12, height + 8, Align.START, -1, 0);
    }
}
