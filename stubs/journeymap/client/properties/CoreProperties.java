// Stand-in for JourneyMap's core settings: the ones this mod reads (whether the topography and biome maps are made).
package journeymap.client.properties;

import java.util.concurrent.atomic.AtomicBoolean;

public class CoreProperties {
	public final AtomicBoolean mapTopography = new AtomicBoolean(true);
	public final AtomicBoolean mapBiome = new AtomicBoolean(true);
}
