/*
 * Accessor reading a block state's stored map color directly, without the level and position that
 * the regular map color lookup takes.
 */
package velrifen.base.mixins.common.chunk;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BlockBehaviour.BlockStateBase.class,remap = false)
public interface BlockStateMixin {


    @Accessor("mapColor")
    MapColor getPregenColor();
}
