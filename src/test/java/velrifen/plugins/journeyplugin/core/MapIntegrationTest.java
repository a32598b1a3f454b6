package velrifen.plugins.journeyplugin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import velrifen.client.map.storage.WaypointStorage;

/**
 * The JourneyMap waypoint rules of the plugin: JourneyMap's chat text becomes a waypoint of its
 * dimension, "pregenignore" opts a message out, and a waypoint written back in JourneyMap's
 * format reads as the same place.
 */
class MapIntegrationTest {
    @Test
    void journeyMapWaypointTextParsesAndRoundTrips() {
        MapIntegration integration = new MapIntegration();
        String chat = "Meet at [name:\"Nether Base\", x:120, y:70, z:-45, dim:minecraft:the_nether] tonight";
        assertTrue(integration.isJourneyMapWaypoint(chat));
        assertFalse(integration.isJourneyMapWaypoint(chat + " pregenignore"));
        assertFalse(integration.isJourneyMapWaypoint("[x:120, z:-45]"));
        assertNull(integration.parseJourneyMapWaypoint("no waypoint here"));

        WaypointStorage.Waypoint point = integration.parseJourneyMapWaypoint(chat);
        assertEquals(Level.NETHER, point.origin());
        assertEquals(Set.of(Level.NETHER), point.dimensions());
        assertEquals(new BlockPos(120, 70, -45), BlockPos.of(point.position()));
        assertEquals("Nether Base", point.name());
        // The waypoint carries an icon, so the mod's own chat form can be written.
        assertTrue(point.toChat().contains("Icon=chunkpregen:unknown"));

        WaypointStorage.Waypoint back = integration.parseJourneyMapWaypoint(integration.toJourneyMapPoint(point));
        assertEquals(point.origin(), back.origin());
        assertEquals(point.position(), back.position());
    }
}
