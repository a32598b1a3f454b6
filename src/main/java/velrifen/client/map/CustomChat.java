package velrifen.client.map;

import net.minecraft.client.gui.screens.ChatScreen;

public class CustomChat extends ChatScreen {

    boolean first = true;
    public CustomChat(String s) {
        super(s);
    }

    /**
     * Opened by a click rather than the map's chat key, no typed letter of that key follows, so
     * nothing is dropped.
     */
    public CustomChat(String s, boolean fromKey) {
        super(s);
        this.first = fromKey;
    }

    @Override
    public boolean charTyped(char typed, int modifiers) {
        // Only the first character event after construction is dropped; every later one goes to
        // the chat input.
        if(first){
            first = false;
            return true;
        }
        return super.charTyped(typed, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if(key == 256){
            this.onClose();
            return true;
        }
        // Enter and keypad Enter send the text and close the screen here, so ChatScreen's own
        // Enter handling never runs.
        if(key == 257 || key == 335){
            this.handleChatInput(input.getValue(), true);
            this.onClose();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }
}
