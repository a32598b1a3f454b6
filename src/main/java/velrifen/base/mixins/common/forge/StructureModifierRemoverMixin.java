/*
 * Accessor setter that overwrites the modified structure info stored in a ModifiableStructureInfo
 * with the given value.
 */
package velrifen.base.mixins.common.forge;

import net.neoforged.neoforge.common.world.ModifiableStructureInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ModifiableStructureInfo.class,remap = false)
public interface StructureModifierRemoverMixin {

    @Accessor("modifiedStructureInfo")
    void clearModifiers(ModifiableStructureInfo.StructureInfo info);

}
