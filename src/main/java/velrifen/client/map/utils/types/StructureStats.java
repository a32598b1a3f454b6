/*
 * A list row for one structure id and its count: a 10-pixel structure icon, an "Nx (...)" label
 * built from the id's path through TextUtil.literalPascal, and left-click selection toggling in
 * the owner list.
 */
package velrifen.client.map.utils.types;

import carbonconfiglib.gui.base.helpers.Align;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenList;
import velrifen.client.utils.StructureIcons;

public class StructureStats extends PregenList.ListEntry<StructureStats> {
    ResourceLocation id;
    int count;
    Component text;

    public StructureStats(ResourceLocation id, int count) {
        this.id = id;
        this.count = count;
        // Only the path of the id is used, so the namespace does not appear; a count of 3 gives
        // "3x (" plus the converted path plus ")".
        this.text = TextUtil.literal(count + "x (").append(TextUtil.literalPascal(id.getPath())).append(")");
    }

    public int getCount() {
        return this.count;
    }

    public ResourceLocation getType() {
        return this.id;
    }

    @Override
    protected boolean containsSearch(String searchString) {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int p_render_7_, int p_render_8_, boolean hovering, float partialTicks) {
        StructureIcons icons = StructureIcons.INSTANCE;
        // Ids that the structure icon registry hides draw no row content at all.
        if (icons.isHidden(this.id)) {
            return;
        }
        // The icon is raised 2.5 pixels above the row top rather than centred, and the plain label
        // sits at half the row height minus 3.
        BasePregenScreen.drawTextureRegion(graphics.pose(), left, top - 2.5F, 10, 10, icons.getSprite(id));
        if (!Screen.hasShiftDown()) graphics.drawString(font, this.text, left + 12, top + (height >> 1) - 3, -1);
        else BasePregenScreen.drawScrollingString(graphics, this.font, this.text, left + 12, top - 4, width - 12, height + 8, Align.START, -1, 0);
    }

    @Override
    public boolean mouseClicked(double pMouseX, double pMouseY, int pButton) {
        if (pButton == 0) {
            // Clicking the selected row clears the selection, and buttons other than the left one
            // return false.
            if (this.owner.getSelected() == this) {
                this.owner.setSelected(null);
                return true;
            }
            this.owner.setSelected(this);
            return true;
        }
        return false;
    }
}
