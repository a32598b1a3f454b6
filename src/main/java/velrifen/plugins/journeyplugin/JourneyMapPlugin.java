/*
 * Plugin that turns on JourneyMap support, only on the client side and when the journeymap mod is
 * loaded. Loading registers an event listener and installs a map integration as the global map
 * support instance.
 */
package velrifen.plugins.journeyplugin;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

import velrifen.client.map.utils.IMapIntegration;
import velrifen.common.utils.plugins.IPlugin;
import velrifen.common.utils.plugins.IPregenPlugin;
import velrifen.plugins.journeyplugin.core.EventListener;
import velrifen.plugins.journeyplugin.core.MapIntegration;

@IPregenPlugin(id = "journey", name = "JourneyMap")
public class JourneyMapPlugin implements IPlugin{
	@Override
	public boolean canLoad(Dist side) {
		return ModList.get().isLoaded("journeymap") && side.isClient();
	}
	
	@Override
	public void load() {
		NeoForge.EVENT_BUS.register(EventListener.init());
		IMapIntegration.MapSupport.INSTANCE = new MapIntegration();
	}

}
