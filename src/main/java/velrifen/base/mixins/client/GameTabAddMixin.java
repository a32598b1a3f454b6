/*
 * Posts an AddTabEvent on the NeoForge bus whenever the world creation screen's Game tab is built,
 * passing the tab's grid row helper to listeners.
 */
package velrifen.base.mixins.client;

import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.neoforged.neoforge.common.NeoForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

import velrifen.client.helpers.AddTabEvent;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.CreateWorldScreen$GameTab",remap = false)
public class GameTabAddMixin {

    /**
     * Runs at constructor return with the RowHelper local captured; an unmatched local makes Mixin
     * throw instead of skipping.
     */
    @Inject(method = "<init>", at = @At("RETURN"),locals = LocalCapture.CAPTURE_FAILEXCEPTION)
    private void onInit(CreateWorldScreen screen, CallbackInfo info, GridLayout.RowHelper helper) {
        NeoForge.EVENT_BUS.post(new AddTabEvent(helper));
    }
}
