/*
 * Intercepts clicks on chat text so that waypoint links open or save waypoints instead of doing
 * their vanilla action. It runs before Screen.handleComponentClicked and acts only on a
 * ChatScreen. Setting a return value cancels vanilla handling, while returning without one lets it
 * run as usual.
 */
package velrifen.base.mixins.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

import velrifen.client.map.WaypointCreateScreen;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.utils.IMapIntegration;

@Mixin(value = Screen.class,remap = false)
public class ChatMixin {
    @Inject(method="handleComponentClicked(Lnet/minecraft/network/chat/Style;)Z", at=@At("HEAD"),cancellable = true,locals = LocalCapture.CAPTURE_FAILEXCEPTION)
    public void handleMessage(Style style, CallbackInfoReturnable<Boolean> info){
        if(((Object)this) instanceof ChatScreen&&style!=null&&style.getClickEvent()!=null){
            if(style.getClickEvent().getAction()== ClickEvent.Action.CHANGE_PAGE){
                try {
                    //Find our format
                    WaypointStorage.Waypoint point = WaypointStorage.Waypoint.parseChat(style.getClickEvent().getValue());
                    // Text that does not parse as a waypoint leaves the page-change click to
                    // vanilla.
                    if (point == null) return;
                    // Shift saves the point straight to the client's waypoint storage, or drops it
                    // when no storage is loaded, and consumes the click either way.
                    if (Screen.hasShiftDown()) {
                        WaypointStorage storage = ClientMapManger.INSTANCE.getWaypoints();
                        if (storage != null) storage.add(point);
                        info.setReturnValue(true);
                        return;
                    } else if(!Screen.hasControlDown()){
                        Minecraft.getInstance().setScreen(new WaypointCreateScreen(point, true));
                        info.setReturnValue(true);
                        return;
                    }
                    IMapIntegration.MapSupport.INSTANCE.saveJourneyMapWaypoint(point);
                }catch (Exception e){
                    // Failures are only printed, and the click then falls through to vanilla.
                    e.printStackTrace();
                }
            }else if(style.getClickEvent().getAction()== ClickEvent.Action.RUN_COMMAND){
                // Command links are only taken over when waypoint storage exists and either Shift
                // is held or the map integration is the dummy; otherwise the command runs
                // normally.
                if(ClientMapManger.INSTANCE.getWaypoints()!=null&&(Screen.hasShiftDown()||IMapIntegration.MapSupport.INSTANCE.isDummy())){
                    if(IMapIntegration.MapSupport.INSTANCE.isJourneyMapWaypoint(style.getClickEvent().getValue())){
                        WaypointStorage.Waypoint point = IMapIntegration.MapSupport.INSTANCE.parseJourneyMapWaypoint(style.getClickEvent().getValue());
                        if(point==null)return;
                        Minecraft.getInstance().setScreen(new WaypointCreateScreen(point,true));
                        info.setReturnValue(true);
                    }
                }
            }
        }
    }
}
