// Stand-in for NeoForge's FMLEnvironment: the physical side, set by the stand-in mod loader before any mod loads.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
	public static Dist dist = Dist.DEDICATED_SERVER;
}
