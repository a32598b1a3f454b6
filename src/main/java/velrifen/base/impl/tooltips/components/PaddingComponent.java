/*
 * Tooltip component carrying a spacing height and an optional line flag.
 */
package velrifen.base.impl.tooltips.components;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * Allows a slight padding to be added to tooltip rendering
 */
public class PaddingComponent implements TooltipComponent {
    int height;
    boolean withLine;

    public PaddingComponent(int height){
        this.height=height;
    }

    /**
     * Returns this same instance, so the flag can be chained after the constructor.
     */
    public PaddingComponent withLine(boolean value){
        this.withLine=value;
        return this;
    }

    public int height() {
        return this.height;
    }

    public boolean hasLine() {
        return this.withLine;
    }

}
