/*
 * Keeps an ordered list of buttons, in which null slots act as placeholders, and tracks one active
 * index. The active button is shown by setting its field_146124_l to false. setActive re-enables
 * every other real button and reports the new index to the listener.
 */
package velrifen.base.impl.gui.comp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.IntConsumer;

public class PregenButtonGroup {
    
    List<PregenButton>  buttons = new ObjectArrayList<>();
    IntConsumer         listener;
    /**
     * Stays -1 until the first real button is added. clear does not reset it.
     */
    int                 activeIndex = -1;
    
    public PregenButtonGroup(IntConsumer listener) {
        this.listener = listener;
    }
    
    public void clear() {
        for(PregenButton button: buttons) {
            if(button == null) continue;
            button.group = null;
        }
        buttons.clear();
    }
    
    public void addEmptyButton() {
        buttons.add(null);
    }
    
    public void addButton(PregenButton button) {
        // Because clear keeps activeIndex, the button added at the old active position is the one
        // disabled; for example, with activeIndex 2, the third button added after clear becomes
        // active.
        if(activeIndex == -1 || activeIndex == buttons.size()) {
            button.field_146124_l = false;
            activeIndex = buttons.size();
        }
        buttons.add(button);
        button.group = this;
    }
    
    public int getActiveIndex() {
        return activeIndex;
    }
    
    public void setActive(int index) {
        // The index must be within the list, or get throws.
        setActive(buttons.get(index));
    }
    
    public void setActive(PregenButton button) {
        int newIndex = buttons.indexOf(button);
        // An unknown button, or re-selecting the current one, does nothing, so the listener fires
        // only on a real change.
        if(newIndex == -1 || newIndex == activeIndex) return;
        activeIndex = newIndex;
        button.field_146124_l = false;
        for(PregenButton entry : buttons) {
            if(entry == button) continue;
            if(entry == null) continue;
            entry.field_146124_l = true;
        }
        if(listener == null) return;
        listener.accept(newIndex);
    }
    
}
