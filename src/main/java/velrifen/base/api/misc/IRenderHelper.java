/*
 * Declares the client-only drawing operations (text, filled areas, progress bars and texture
 * regions at float positions), along with init and a canvas size setup.
 */
package velrifen.base.api.misc;

import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.base.api.Align;

@SideOnly(Side.CLIENT)
public interface IRenderHelper 
{
	void init();
	
	void setupCanvasSize(float maxSize);
	
	void drawText(float x, float y, Align alignment, ITextComponent text);
	
	void drawArea(float x, float y, float width, float height);
	
	void drawProgressBar(float x, float y, float width, float height, float percentage, ITextComponent text);
	
	void drawTexture(float x, float y, float tx, float ty, float width, float height);
}
