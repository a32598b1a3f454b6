package velrifen.client.preview.texture;

import com.mojang.blaze3d.vertex.PoseStack;

import velrifen.client.biomeView.utils.IAreaRenderer;

/**
 * The preview map: a square texture, one pixel per block, drawn at an offset that dragging and
 * panning move.
 */
public class MoveableTexture extends DisplayTexture {
    float x;
    float y;

    public MoveableTexture(int size) {
        super(size);
        centerTexture();
    }

    public float getWidth() {
        return size;
    }

    public float getHeight() {
        return size;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void moveTexture(float xMove, float yMove) {
        x += xMove;
        y += yMove;
    }

    /**
     * A new size starts an empty image; the offset stays.
     */
    public void resizeTexture(int size) {
        if(this.size == size)
            return;
        removeTexture();
        this.size = size;
    }

    /**
     * Puts the middle of the texture on the drawing origin.
     */
    public void centerTexture() {
        x = -size / 2F;
        y = -size / 2F;
    }

    public void render(IAreaRenderer renderer, PoseStack stack) {
        bindTexture();
        renderer.renderArea(stack, x, y, size, size);
    }
}
