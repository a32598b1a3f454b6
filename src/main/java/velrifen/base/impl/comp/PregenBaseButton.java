package velrifen.base.impl.comp;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Button base of the mod's buttons. The handler may be null for buttons that override onPress; a
 * button in a PregenButtonGroup becomes the group's selected one when pressed.
 */
public class PregenBaseButton extends Button {
	PregenButtonGroup group;
	
	public PregenBaseButton(int xPos, int yPos, int width, int height, Component displayString, Button.OnPress handler) {
		super(xPos, yPos, width, height, displayString, handler, DEFAULT_NARRATION);
	}
	
	@Override
	public void onPress() {
		if(this.onPress != null)
			this.onPress.onPress(this);
		if(this.group != null)
			this.group.setActive(this);
	}
}
