/*
 * Accessor setter that overwrites the modified biome info stored in a ModifiableBiomeInfo with the
 * given value.
 */
package velrifen.base.mixins.common.forge;

import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ModifiableBiomeInfo.class,remap = false)
public interface BiomeModifierRemoverMixin {

    @Accessor("modifiedBiomeInfo")
    void clearModifiers(ModifiableBiomeInfo.BiomeInfo info);
}
