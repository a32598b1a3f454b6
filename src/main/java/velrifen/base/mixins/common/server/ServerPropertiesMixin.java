/*
 * Lets code overwrite the dedicated server properties' final syncChunkWrites flag; Mutable removes
 * final so the value can change after loading.
 */
package velrifen.base.mixins.common.server;

import net.minecraft.server.dedicated.DedicatedServerProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = DedicatedServerProperties.class, remap = false )
public interface ServerPropertiesMixin
{
	@Mutable
	@Accessor( "syncChunkWrites" )
	void setSyncChunkWrites( boolean state );
}
