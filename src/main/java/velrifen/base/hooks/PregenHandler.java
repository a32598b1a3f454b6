/*
 * Passes join and leave moments to the networking layer. On the server, a joining player is sent a
 * state packet built from the server's player list and is then reported as joined, and a logout
 * event reports the player as left. On the client, joining sends a state packet to the server and
 * notifies the main mod class, while leaving reports the departure with no player and turns
 * permissions off.
 */
package velrifen.base.hooks;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.impl.network.SyncStatePacket;

public class PregenHandler
{
	public static final PregenHandler INSTANCE = new PregenHandler();
	
	/**
	 * These static entry points forward to the shared instance, so hook sites need no reference to
	 * it.
	 */
	public static void onPlayerClientJoin()
	{
		INSTANCE.onPlayerClientJoinEvent();
	}

	@SideOnly(Side.CLIENT)
	public static void onPlayerClientLeave(IntegratedServer par1NetHandlerPlayServer)
	{
		INSTANCE.onPlayerClientLeaveEvent(par1NetHandlerPlayServer);
	}
	
	public void onServerJoinPacket(EntityPlayer player) 
	{
		ChunkVelrifen.NETWORKING.sendToPlayer(new SyncStatePacket(Side.SERVER, FMLCommonHandler.instance().getMinecraftServerInstance().func_184103_al().func_152596_g(player.func_146103_bH()) ), player);
		
		ChunkVelrifen.NETWORKING.onPlayerJoined(player, true);
	}
	
	@SubscribeEvent
	public void onServerLeaveEvent(PlayerEvent.PlayerLoggedOutEvent event)
    {
		ChunkVelrifen.NETWORKING.onPlayerLeft(event.player, true);
    }
	
	@SideOnly(Side.CLIENT)
	public void onPlayerClientJoinEvent()
    {
		ChunkVelrifen.NETWORKING.sendToServer(new SyncStatePacket(Side.CLIENT, false));
		
		ChunkVelrifen.onClientJoinEvent();
    }
	
	@SideOnly(Side.CLIENT)
	public void onPlayerClientLeaveEvent(IntegratedServer par1NetHandlerPlayServer)
    {
		ChunkVelrifen.NETWORKING.onPlayerLeft(null, false);
		
		// Permissions are cleared on leaving, so a later session starts without them until they
		// are set again.
		ChunkVelrifen.NETWORKING.setPermissions(false);
    }
}
