/*
 * Accessor for the seed edit box on the world creation screen's World tab, so code can read or
 * fill in the seed.
 */
package velrifen.base.mixins.client;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.CreateWorldScreen$WorldTab",remap = false)
public interface WorldTabMixin {

    @Accessor("seedEdit")
    EditBox getSeedField();


}
