/*
 * Suggests dimension ids for config fields from the levels the client's connection knows. Each
 * suggestion shows the dimension's display text as its name and its resource location string as
 * its value. SpeedEntry attaches the shared INSTANCE to its dimension field.
 */
package velrifen.common.utils.config.internal;

import carbonconfiglib.api.ISuggestionProvider;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.base.api.TextUtil;

public class DimensionSuggestion implements ISuggestionProvider {
    public static final ISuggestionProvider INSTANCE = new DimensionSuggestion();
    
    @OnlyIn(Dist.CLIENT)
    @Override
    public void provideSuggestions(Consumer<Suggestion> output, Predicate<Suggestion> filter) {
        Minecraft mc = Minecraft.getInstance();
        // Without a client player there is no connection to list levels from, so nothing is
        // suggested.
        if(mc == null || mc.player == null)
            return;
        for(ResourceKey<Level> dimension : mc.player.connection.levels()) {
            Suggestion suggestion = Suggestion.namedValue(TextUtil.dimension(dimension).getString(), dimension.location().toString());
            // Each candidate passes the caller's filter on its own before it is handed to output.
            if(filter.test(suggestion))
                output.accept(suggestion);
        }
    }

}
