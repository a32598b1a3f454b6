/*
 * Provides a setter for a level stem's chunk generator. Mutable strips the final flag, so the
 * generator can be replaced after construction.
 */
package velrifen.base.mixins.common.server;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = LevelStem.class, remap = false )
public interface LevelStemMixin
{
	@Accessor( "generator" )
	@Mutable
	void setCustomGenerator( ChunkGenerator generator );
}
