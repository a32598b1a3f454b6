/*
 * Declares the mod's packet channel and player tracking. Packets are registered under integer ids
 * and sent to the server, to one player or to all players. Join and leave callbacks, permission
 * state and installation queries accompany the sending methods.
 */
package velrifen.base.api.network;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

public interface INetworkManager
{
	INetworkManager init();

	void registerPacket(int id, Class<? extends IPregenPacket> packet);
	
	void sendToServer(IPregenPacket msg);
	
	void sendToPlayer(IPregenPacket msg, EntityPlayer player);
	
	void sendToAllPlayers(IPregenPacket msg);
	
	void onPlayerJoined(EntityPlayer entity, boolean isActive);
	
	void onPlayerLeft(EntityPlayer player, boolean isActive);

	void setPermissions(boolean parse);
	
	boolean hasPermissions();
	
	boolean isInstalled(EntityPlayer player);

	boolean isInstalledOnClient(EntityPlayerMP player);
	
	boolean isInstalledOnServer();
	
	boolean isInWorld();
}
