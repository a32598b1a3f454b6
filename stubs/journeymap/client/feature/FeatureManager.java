// Stand-in for JourneyMap's FeatureManager: which map kinds may be made; no server here restricts them, so all are allowed.
package journeymap.client.feature;

import java.util.EnumSet;
import java.util.Set;

public class FeatureManager {
	private static final FeatureManager INSTANCE = new FeatureManager();
	private final Set<Feature> allowed = EnumSet.allOf(Feature.class);

	public static FeatureManager getInstance() {
		return INSTANCE;
	}

	public boolean isAllowed(Feature feature) {
		return this.allowed.contains(feature);
	}
}
