/*
 * Tests waypoint round trips once the icon atlas holds two icons. A one-time setup fills the atlas
 * from an in-memory resource manager holding an icon list and two textures. The test then reads a
 * waypoint out of a chat line, writes it back, and saves and reloads it through a file. Last, it
 * carries a point written in another map's bracket format through chat to check that it gets the
 * default icon.
 */
package velrifen.client.map.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.client.map.texture.IconAtlas;
import velrifen.client.map.utils.IMapIntegration;

class WaypointStorageTest {
    @TempDir
    static Path dir;

    /**
     * Waypoint icons come from the icon atlas, which a resource reload fills from
     * servermap/icons/*.json and the textures those name.
     */
    @BeforeAll
    static void loadIcons() throws Exception {
        // One 8x8 opaque white image serves as both textures; asByteArray encodes it as PNG, so
        // the image can be closed once both copies are taken.
        NativeImage icon = new NativeImage(8, 8, false);
        icon.fillRect(0, 0, 8, 8, 0xFFFFFFFF);
        Map<ResourceLocation, byte[]> files = new HashMap<>();
        // The icon list maps each icon id to a texture id, and the texture files below sit at
        // textures/ plus that path plus .png, where those ids point.
        files.put(ResourceLocation.fromNamespaceAndPath("test", "servermap/icons/waypoints.json"), "{\"chunkpregen:unknown\":\"test:icons/unknown\",\"chunkpregen:home\":\"test:icons/home\"}".getBytes(StandardCharsets.UTF_8));
        files.put(ResourceLocation.fromNamespaceAndPath("test", "textures/icons/unknown.png"), icon.asByteArray());
        files.put(ResourceLocation.fromNamespaceAndPath("test", "textures/icons/home.png"), icon.asByteArray());
        icon.close();
        // Resources come from the files map alone, served by lookup and by folder listing.
        ResourceManager manager = new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation location) {
                byte[] data = files.get(location);
                // An unknown location gives an empty Optional, so a missed lookup does not throw
                // here.
                return data == null ? Optional.empty() : Optional.of(new Resource("test", () -> new ByteArrayInputStream(data)));
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> result = new HashMap<>();
                // The slash after the prefix keeps matches to whole folders: "servermap/icons"
                // finds servermap/icons/waypoints.json but would not take a folder named
                // servermap/iconsx.
                files.keySet().stream().filter(id -> id.getPath().startsWith(path + "/") && filter.test(id)).forEach(id -> result.put(id, getResource(id).get()));
                return result;
            }
        };
        IconAtlas.INSTANCE.init(new TextureManager());
        // The preparation barrier completes at once and both executors run tasks on this thread,
        // so join returns only after the whole reload, before any test runs.
        IconAtlas.INSTANCE.reload(CompletableFuture::completedFuture, manager, null, null, Runnable::run, Runnable::run).join();
    }

    /**
     * A waypoint shared in chat is read back from the message, written back in the same form and
     * kept in the waypoint file.
     */
    @Test
    void sharedWaypointComesBackUnchanged() {
        String shared = "[Name=Home,X=12,Y=70,Z=-40,Color=#00FF00,Icon=chunkpregen:home,Origin=minecraft:the_nether,Dimensions=minecraft:the_nether;minecraft:overworld]";
        // The bracketed waypoint is found inside the surrounding chat text, and toChat must give
        // back exactly the same bracket, field order included.
        WaypointStorage.Waypoint point = WaypointStorage.Waypoint.parseChat("<Steve> meet me at " + shared + " tonight");
        assertEquals(shared, point.toChat());

        // Two separate storages open the same path, so the second reads what the first wrote, and
        // the waypoint read must equal the one added.
        new WaypointStorage(dir.resolve("waypoints.json")).add(point);
        assertEquals(List.of(point), new WaypointStorage(dir.resolve("waypoints.json")).getAllWaypoints());

        // A JourneyMap-style point gets the default icon and keeps its name when shared again.
        IMapIntegration journey = IMapIntegration.MapSupport.INSTANCE;
        // The point names no dimension or icon; written back it gains dim:minecraft:overworld, and
        // sent through chat it gets the unknown icon.
        WaypointStorage.Waypoint base = journey.parseJourneyMapWaypoint("[name:\"Base\",x:5,y:64,z:9]");
        assertEquals("[name:\"Base\",x:5,y:64,z:9,dim:minecraft:overworld]", journey.toJourneyMapPoint(base));
        assertEquals(ResourceLocation.fromNamespaceAndPath("chunkpregen", "unknown"), WaypointStorage.Waypoint.parseChat(base.toChat()).icon());
    }
}
