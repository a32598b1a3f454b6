package velrifen.base.mixins.client;

import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The game type behind a game mode choice of the create-world screen.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(value = WorldCreationUiState.SelectedGameMode.class,remap = false)
public interface GameModeMixin {

    @Accessor("gameType")
    GameType getType();
}
