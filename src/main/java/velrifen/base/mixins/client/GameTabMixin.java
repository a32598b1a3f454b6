/*
 * Accessor for the world name edit box on the world creation screen's Game tab, so code can read
 * it.
 */
package velrifen.base.mixins.client;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.CreateWorldScreen$GameTab",remap = false)
public interface GameTabMixin {

    @Accessor("nameEdit")
    EditBox getNameEdit();
}
