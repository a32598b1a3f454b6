/*
 * Chat display that splits messages added with line id 0 into pieces through TextUtil.split and
 * adds each piece on its own.
 */
package velrifen.impl.client.gui.chat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.util.text.ITextComponent;

import velrifen.base.api.TextUtil;

public class MultilineChatScreen extends GuiNewChat {

    public MultilineChatScreen() {
        super(Minecraft.func_71410_x());
    }

    @Override
    public void func_146234_a(ITextComponent chatComponent, int chatLineId) {
        // Messages with any other id go to the superclass whole.
        if (chatLineId != 0) {
            super.func_146234_a(chatComponent, chatLineId);
            return;
        }
        TextUtil.split(chatComponent, T -> super.func_146234_a(T, chatLineId));
    }

}
