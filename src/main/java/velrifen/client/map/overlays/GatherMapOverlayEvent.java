/*
 * Client-only event that hands listeners the map screen being built and lets them add overlays.
 */
package velrifen.client.map.overlays;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.Event;

import velrifen.client.map.FullMapScreen;

@OnlyIn(Dist.CLIENT)
public class GatherMapOverlayEvent extends Event {

    private final FullMapScreen map;
    private final List<MapOverlay> overlays;

    public GatherMapOverlayEvent(FullMapScreen map, List<MapOverlay> overlays) {
        this.map = map;
        this.overlays = overlays;
    }

    public FullMapScreen getMap() {
        return map;
    }

    /**
     * Appends to the list given to the constructor, so its creator sees each registered overlay in
     * the order added.
     */
    public void registerOverlay(MapOverlay overlay) {
        this.overlays.add(overlay);
    }
}
