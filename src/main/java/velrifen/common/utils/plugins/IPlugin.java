package velrifen.common.utils.plugins;

import net.neoforged.api.distmarker.Dist;

/**
 * Plugin interface for loading plugin classes
 */
public interface IPlugin {
	/**
	 * Checked once during init with the running dist. Returning false keeps the plugin out and
	 * creates no config entry for it.
	 */
	public boolean canLoad(Dist side);
	
	public void load();
}
