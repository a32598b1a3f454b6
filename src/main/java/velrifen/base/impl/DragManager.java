/*
 * Turns mouse movement into a running drag offset. startDragging sets the anchor, each onDrag adds
 * the movement since the last point while dragging, and releaseDrag stops it and reports whether a
 * drag was active.
 */
package velrifen.base.impl;

public class DragManager {
    int xOffset;
    int yOffset;
    boolean dragging;
    double lastX;
    double lastY;

    public int xOffset(){
        return xOffset;
    }

    public int yOffset(){
        return yOffset;
    }

    public void startDragging(double x, double y){
        lastX = x;
        lastY = y;
        dragging = true;
    }

    public boolean onDrag(double x, double y){
        if(!dragging)
            return false;
        // The compound assignment truncates each delta to an int.
        xOffset += (x - lastX);
        yOffset += (y - lastY);
        lastX = x;
        lastY = y;
        return true;
    }

    public boolean releaseDrag(){
        boolean prev = dragging;
        dragging = false;
        return prev;
    }
}
