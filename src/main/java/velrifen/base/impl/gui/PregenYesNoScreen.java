/*
 * Confirmation screen that passes 0 as the final base-class argument and replaces centered-text
 * drawing so that text with line breaks is drawn as stacked rows.
 */
package velrifen.base.impl.gui;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiYesNo;
import net.minecraft.client.gui.GuiYesNoCallback;

public class PregenYesNoScreen extends GuiYesNo {

    public PregenYesNoScreen(GuiYesNoCallback callback, String title, String tip) {
        super(callback, title, tip,0);
    }

    public PregenYesNoScreen(GuiYesNoCallback callback, String title, String tip, String yes, String no) {
        super(callback, title, tip, yes, no,0);
    }

    // Draws centered text, honouring explicit line breaks by rendering each line below the previous one
    @Override
    public void func_73732_a(FontRenderer font, String text, int x, int y, int r) {
        for (String s : font.func_78271_c(text, Integer.MAX_VALUE)) {
            // Half the row's measured width is subtracted from x, so a 40-wide row at x=100 starts
            // at 80.
            font.func_78261_a(s, x - font.func_78256_a(s) / 2, y, r);
            // Each row moves y down by the font's row height so rows don't overlap.
            y += font.field_78288_b;
        }
    }
}
