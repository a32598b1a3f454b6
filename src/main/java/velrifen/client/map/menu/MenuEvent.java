/*
 * Event types that carry the context of a map context-menu action. The base event holds the
 * submenu item that was used and the map provider it came from. Nested subclasses add the data
 * specific to the clicked target: a clicked player's profile and cached info, a waypoint, or a
 * dimension with x and z block coordinates. All fields are final and set only in the constructors,
 * so listeners get a fixed snapshot through the accessors.
 */
package velrifen.client.map.menu;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

import velrifen.client.map.overlays.MapOverlay;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.common.map.storage.PlayerCache;

public class MenuEvent extends Event {

  private final SubMenuItem                menu;
  private final MapOverlay.IMapProvider provider;

  public MenuEvent(SubMenuItem menu, MapOverlay.IMapProvider provider) {
    this.menu = menu;
    this.provider = provider;
  }

  public SubMenuItem menu() {
    return menu;
  }

  public MapOverlay.IMapProvider provider() {
    return provider;
  }

  /**
   * Menu event for a click on a player marker. It carries the local player, plus the clicked
   * player's GameProfile and their PlayerCache entry.
   */
  public static class PlayerMenuEvent extends MenuEvent {

    final Player player;
    final GameProfile clickedPlayer;
    final PlayerCache.PlayerInfo clickedPlayerInfo;

    public PlayerMenuEvent(SubMenuItem menu, MapOverlay.IMapProvider provider, Player player, GameProfile clickedPlayer, PlayerCache.PlayerInfo info) {
      super(menu, provider);
      this.player = player;
      this.clickedPlayer = clickedPlayer;
      this.clickedPlayerInfo = info;
    }

    public Player player() {
      return player;
    }

    public GameProfile clickedPlayer() {
      return clickedPlayer;
    }

    public PlayerCache.PlayerInfo clickedPlayerInfo() {
      return clickedPlayerInfo;
    }
  }

  /**
   * Menu event for a click on a waypoint. It carries the acting player and the Waypoint that was
   * clicked.
   */
  public static class WaypointMenuEvent extends MenuEvent{
    final Player player;
    final WaypointStorage.Waypoint waypoint;
    public WaypointMenuEvent(SubMenuItem menu, MapOverlay.IMapProvider provider, Player player, WaypointStorage.Waypoint waypoint) {
      super(menu, provider);
      this.player = player;
      this.waypoint = waypoint;
    }

    public Player player(){
      return this.player;
    }

    public WaypointStorage.Waypoint waypoint(){
      return this.waypoint;
    }
  }

  /**
   * Menu event for a click on a map location. It identifies the spot by dimension key and
   * horizontal block coordinates only, with no Y value.
   */
  public static class LocationMenuEvent extends MenuEvent {

    final ResourceKey<Level> dimension;
    final Player player;
    final int x;
    final int z;

    /**
     * The execingPlayer argument is stored as player and returned by player().
     */
    public LocationMenuEvent(SubMenuItem menu, MapOverlay.IMapProvider provider, ResourceKey<Level> dimension, Player execingPlayer, int x, int z) {
      super(menu, provider);
      this.dimension = dimension;
      this.player = execingPlayer;
      this.x = x;
      this.z = z;
    }


    public int x() {
      return x;
    }

    public int z() {
      return z;
    }

    public Player player() {
      return player;
    }

    public ResourceKey<Level> dimension() {
      return dimension;
    }
  }
}
