/*
 * Converts between the mod's WaypointStorage waypoints and JourneyMap waypoints. Strings accepted
 * by JourneyMap's waypoint parser become stored waypoints, and stored waypoints are rebuilt as
 * JourneyMap client waypoints for chat text or the waypoint editor. It can also append extra hover
 * text to a JourneyMap chat message.
 */
package velrifen.plugins.journeyplugin.core;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;
import journeymap.client.ui.UIManager;
import journeymap.client.waypoint.ClientWaypointImpl;
import journeymap.client.waypoint.WaypointParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.utils.IMapIntegration;

public class MapIntegration implements IMapIntegration {
    @Override
    public boolean isDummy() {
        return false;
    }

    @Override
    public boolean isJourneyMapWaypoint(String name) {
        // A string counts only when JourneyMap's parser accepts it and it does not contain
        // "pregenignore", so such text can opt out.
        return WaypointParser.parse(name)!=null&&!name.contains("pregenignore");
    }

    @Override
    public WaypointStorage.Waypoint parseJourneyMapWaypoint(String input) {
        Waypoint waypoint = WaypointParser.parse(input);
        if(waypoint==null)return null;
        // The primary dimension string becomes a dimension key, used both as the single member of
        // the dimension set and as the main dimension. The block position is stored packed into a
        // long.
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(waypoint.getPrimaryDimension()));
        // Every parsed point gets the fixed "chunkpregen:unknown" location, true and the NORMAL
        // type.
        return new WaypointStorage.Waypoint(new ObjectLinkedOpenHashSet<>(ObjectLists.singleton(dim)),dim,waypoint.getBlockPos().asLong(),waypoint.getName(),waypoint.getColor(),ResourceLocation.fromNamespaceAndPath("chunkpregen", "unknown"),true, WaypointStorage.WaypointType.NORMAL);
    }

    private Waypoint toWaypoint(WaypointStorage.Waypoint waypoint){
        // Builds a client waypoint under the "chunkpregen" id from the unpacked position and
        // origin, then copies the color onto it.
        Waypoint point = WaypointFactory.createClientWaypoint("chunkpregen", BlockPos.of(waypoint.position()),waypoint.origin(),true);
        point.setColor(waypoint.color());
        return point;
    }

    @Override
    public String toJourneyMapPoint(WaypointStorage.Waypoint waypoint) {
        return ClientWaypointImpl.toChatString(toWaypoint(waypoint));
    }

    @Override
    public void saveJourneyMapWaypoint(WaypointStorage.Waypoint waypoint) {
        // The editor opens only if the factory returned JourneyMap's client implementation;
        // otherwise nothing happens.
        if(this.toWaypoint(waypoint) instanceof ClientWaypointImpl impl){
            UIManager.INSTANCE.openWaypointEditor(impl,true);
        }
    }

    @Override
    public boolean integrateIntoJourneyMapMessage(Component comp, BiFunction<Boolean, WaypointStorage.Waypoint,Component> hoverComponent, Consumer<Component> newCallback) {
        // Only translatable messages are examined; any other message returns false at once.
        if(comp.getContents() instanceof TranslatableContents contents){
            Object[] objs = contents.getArgs();
            // Arguments are scanned last to first. Only the first component whose first sibling
            // has a text hover event is changed, and the method returns true.
            for(int i = objs.length-1;i>=0;i--){
                Object o = objs[i];
                if(o instanceof MutableComponent){
                    MutableComponent send = (MutableComponent) o;
                    if(send.getSiblings().isEmpty()||send.getSiblings().get(0).getStyle().getHoverEvent()==null||send.getSiblings().get(0).getStyle().getHoverEvent().getAction()!=HoverEvent.Action.SHOW_TEXT)continue;
                    Style style = send.getSiblings().get(0).getStyle();
                    // The first sibling is replaced in the argument's sibling list by a copy with
                    // a new SHOW_TEXT hover. That hover holds a copy of the old hover text
                    // followed by hoverComponent(false, null).
                    send.getSiblings().set(0,send.getSiblings().get(0).copy().withStyle(style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT).copy().append(hoverComponent.apply(false,null))))));
                    return true;
                }
            }
        }
        return false;
    }
}
