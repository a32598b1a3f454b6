/*
 * A list row for one entity type and its counted number, shown as an icon plus an "Nx (name)"
 * label, with left-click toggling its selection in the owning list.
 */
package velrifen.client.map.utils.types;

import carbonconfiglib.gui.base.helpers.Align;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenList;
import velrifen.client.utils.EntityIcons;

public class EntityCount extends PregenList.ListEntry<EntityCount> {
    EntityType<?> type;
    int count;
    Component text;

    public EntityCount(EntityType<?> type, int count) {
        this.type = type;
        this.count = count;
        this.text = Component.literal(count + "x (").append(type.getDescription()).append(")");
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public int getCount() {
        return this.count;
    }

    @Override
    protected boolean containsSearch(String searchString) {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int p_render_7_, int p_render_8_, boolean hovering, float partialTicks) {
        EntityIcons icons = EntityIcons.INSTANCE;
        // Types that the icon registry reports as hidden draw nothing at all, not even the label.
        if (icons.isHidden(this.type)) return;
        // The 10 by 10 icon, like the label below it, is placed by Align.CENTER.alignStart against
        // the row's top and height.
        BasePregenScreen.drawTextureRegion(graphics.pose(), left, Align.CENTER.alignStart(top, height, 10), 10, 10, icons.getSprite(type));
        // Shift switches to a scrolling label over the row width minus the 12-pixel icon column.
        if (!Screen.hasShiftDown()) graphics.drawString(font, this.text, left + 12, Align.CENTER.alignStart(top, height, this.font.lineHeight) + 1, -1);
        else BasePregenScreen.drawScrollingString(graphics, this.font, this.text, left + 12, top - 1, width - 12, height + 2, Align.START, -1, 0);
    }

    @Override
    public boolean mouseClicked(double pMouseX, double pMouseY, int pButton) {
        // A left click selects the row, or deselects it if it is already selected; any other
        // button is left unhandled.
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
}
