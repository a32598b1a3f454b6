/*
 * Supplies dimension suggestions, used by SpeedEntry's dimension field. On the client it walks
 * Forge's static dimension ids and offers each one as a named value. The label is the dimension's
 * TextUtil display text and the stored value is the id as a string. Only suggestions the caller's
 * filter accepts are passed on.
 */
package velrifen.impl.config;

import carbonconfiglib.api.ISuggestionProvider;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.base.api.TextUtil;

public class DimensionSuggestion implements ISuggestionProvider {

    public static final ISuggestionProvider INSTANCE = new DimensionSuggestion();

    @Override
    @SideOnly(Side.CLIENT)
    public void provideSuggestions(Consumer<Suggestion> output, Predicate<Suggestion> filter) {
        Minecraft mc = Minecraft.func_71410_x();
        // If either the client instance or this field is null, no suggestions are produced.
        if (mc == null || mc.field_71439_g == null) {
            return;
        }
        for (Integer dimension : DimensionManager.getStaticDimensionIDs()) {
            // Example: id -1 is stored as the string "-1" and shown with its TextUtil label.
            Suggestion suggestion = Suggestion.namedValue(TextUtil.dimension(dimension).func_150254_d(), Integer.toString(dimension));
            if (filter.test(suggestion)) {
                output.accept(suggestion);
            }
        }
    }
}
