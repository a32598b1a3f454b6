/*
 * Gives read access to the dedicated server's private settings object, which holds its loaded
 * server properties.
 */
package velrifen.base.mixins.common.server;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = DedicatedServer.class, remap = false )
public interface DedicatedServerMixin
{
	@Accessor( "settings" )
	DedicatedServerSettings getSettingsProvider();
}
