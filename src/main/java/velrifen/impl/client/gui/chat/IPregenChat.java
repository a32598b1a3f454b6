/*
 * Empty interface implemented by ChatScreen and MPChatScreen, giving both one shared type.
 */
package velrifen.impl.client.gui.chat;

public interface IPregenChat {
}
