/*
 * Registers the minimap key bindings and runs their actions during play. init hooks registerKeys
 * onto the mod bus and subscribes this class to the game event bus. registerKeys builds each
 * binding through create, which also records its action in ACTIONS, and onKeyPressed walks ACTIONS
 * on every key event. Each action either cycles, flips or scales a minimap client config value and
 * saves it at once, or opens a map screen once waypoints are available.
 */
package velrifen.client.map;

import carbonconfiglib.config.ConfigEntry;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

import velrifen.MapConfigs;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.utils.DrawType;

public class MapKeys {

    public static KeyMapping TOGGLE_SURFACE, TOGGLE_CAVE, TOGGLE_MAP, ZOOM_IN, ZOOM_OUT, OPEN_WAYPOINT_MANAGER, OPEN_MAP, OPEN_CREATE_WAYPOINT;
    /**
     * Filled only by create and read by onKeyPressed; being a HashMap, the order in which several
     * bindings fire within one event is unspecified.
     */
    static final Map<KeyMapping, Runnable> ACTIONS = new HashMap<>();

    /**
     * Must run before the mod bus posts RegisterKeyMappingsEvent, or the binding fields stay null
     * and ACTIONS stays empty.
     */
    public static void init(IEventBus bus){
        bus.addListener(MapKeys::registerKeys);
        NeoForge.EVENT_BUS.register(MapKeys.class);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event){
        TOGGLE_SURFACE = create(event, "key.chunk_pregen.map.toggleSurface", GLFW.GLFW_KEY_LEFT_BRACKET, MapKeys::toggleSurface);
        TOGGLE_CAVE = create(event, "key.chunk_pregen.map.toggleCave", GLFW.GLFW_KEY_RIGHT_BRACKET, MapKeys::toggleCave);
        TOGGLE_MAP = create(event, "key.chunk_pregen.map.toggleMap", GLFW.GLFW_KEY_PERIOD, MapKeys::toggelMap);
        ZOOM_IN = create(event, "key.chunk_pregen.map.zoom_in", GLFW.GLFW_KEY_EQUAL, MapKeys::zoomIn);
        ZOOM_OUT = create(event, "key.chunk_pregen.map.zoom_out", GLFW.GLFW_KEY_MINUS, MapKeys::zoomOut);
        OPEN_WAYPOINT_MANAGER = create(event, "key.chunk_pregen.map.manager", GLFW.GLFW_KEY_O, MapKeys::openManager);
        OPEN_CREATE_WAYPOINT = create(event, "key.chunk_pregen.map.create", GLFW.GLFW_KEY_C, MapKeys::createWaypoint);
        OPEN_MAP = create(event, "key.chunk_pregen.map.key", GLFW.GLFW_KEY_P, MapKeys::openMap);
    }

    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public static void onKeyPressed(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Ignores keys while any screen is open or no level is loaded, so typing inside a GUI
        // never triggers map actions.
        if (mc.screen != null || mc.level == null) return;
        for(Map.Entry<KeyMapping, Runnable> entry : ACTIONS.entrySet()){
            KeyMapping mapping = entry.getKey();
            // consumeClick removes one queued click, so a single press runs its action once
            // instead of on every repeat event.
            if(mapping.isDown() && mapping.consumeClick())
                entry.getValue().run();
        }
    }

    private static void toggleSurface(){
        // Steps to the next enum constant and wraps: with three constants, ordinal 2 becomes (2 +
        // 1) % 3 = 0, the first.
        MapConfigs.MiniMapClient.DRAW_TYPE.set(DrawType.values()[(MapConfigs.MiniMapClient.DRAW_TYPE.get().ordinal() + 1) % DrawType.values().length]);
        MapConfigs.MiniMapClient.HANDLER.save();
    }

    private static void toggleCave(){
        MapConfigs.MiniMapClient.CAVE_TYPE.set(DrawType.CaveType.values()[(MapConfigs.MiniMapClient.CAVE_TYPE.get().ordinal() + 1) % DrawType.CaveType.values().length]);
        MapConfigs.MiniMapClient.HANDLER.save();
    }

    private static void toggelMap(){
        MapConfigs.MiniMapClient.ENABLED.set(!MapConfigs.MiniMapClient.ENABLED.get());
        MapConfigs.MiniMapClient.HANDLER.save();
    }

    private static void zoomIn(){
        ConfigEntry.DoubleValue value = MapConfigs.MiniMapClient.MAP_ZOOM;
        // Doubling is clamped to the entry's bounds; for example, if the max were 6, a zoom of 4
        // would become 6 rather than 8.
        value.set(Mth.clamp(value.get() * 2, value.getMin(), value.getMax()));
        MapConfigs.MiniMapClient.HANDLER.save();
    }

    private static void zoomOut(){
        ConfigEntry.DoubleValue value = MapConfigs.MiniMapClient.MAP_ZOOM;
        // Halving is clamped to the entry's minimum, so repeated presses stop at that floor.
        value.set(Mth.clamp(value.get() * 0.5, value.getMin(), value.getMax()));
        MapConfigs.MiniMapClient.HANDLER.save();
    }

    private static void openMap(){
        // Opens nothing until the manager returns waypoints; this screen reuses the shared
        // FullMapScreen.SCREEN instance, while the other screens are built fresh.
        if(ClientMapManger.INSTANCE.getWaypoints() == null) return;
        Minecraft.getInstance().setScreen(FullMapScreen.SCREEN);
    }

    private static void openManager(){
        if(ClientMapManger.INSTANCE.getWaypoints() == null) return;
        Minecraft.getInstance().setScreen(new WaypointListScreen());
    }

    private static void createWaypoint(){
        if(ClientMapManger.INSTANCE.getWaypoints() == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Prefills the create screen with the current dimension, the block just above the player's
        // position, a default name and the NORMAL type.
        Minecraft.getInstance().setScreen(new WaypointCreateScreen(mc.level.dimension(), mc.player.blockPosition().above(), "New Waypoint", null, WaypointStorage.WaypointType.NORMAL));
    }

    private static KeyMapping create(RegisterKeyMappingsEvent event, String name, int key, Runnable action){
        // Bindings made through this overload only conflict with other in-game bindings.
        return create(event, KeyConflictContext.IN_GAME, name, key, action);
    }

    private static KeyMapping create(RegisterKeyMappingsEvent event, KeyConflictContext type, String name, int key, Runnable action){
        KeyMapping mapping = new KeyMapping(name, type, InputConstants.Type.KEYSYM, key,  "key.chunk_pregen.header");
        event.register(mapping);
        // A null action still registers the binding but leaves it out of ACTIONS, so onKeyPressed
        // never runs anything for it.
        if(action != null) ACTIONS.put(mapping, action);
        return mapping;
    }
}
