/*
 * Keeps a pool of 512×512 OpenGL textures, each lent out under a long position key, and caps the
 * number held at `total`. Released textures are cleared to gray and parked on a free list, and the
 * next allocation takes from that list before it creates a new texture. A `MiniTexture` pairs a GL
 * texture id with an optional CPU-side `NativeImage`. Pixels are drawn into it between `prepCache`
 * and `uploadImage`, and the upload copies the image to the GPU and then frees it. `delete` frees
 * every pooled texture and the helper image.
 */
package velrifen.client.biomeView.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class TextureManager {
    /**
     * Maps each position to the texture lent for it; at most one texture per position.
     */
    Long2ObjectMap<MiniTexture> allocatedTextures = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Textures that are cleared and ready for reuse; popped before any new texture is created.
     */
    ObjectArrayList<MiniTexture> freeTextures = new ObjectArrayList<>();
    NativeImage helper;
    /**
     * Upper bound on allocated textures; a new texture is only made while fewer than this many are
     * lent out.
     */
    int total = 2048;

    public TextureManager() {
        helper = new NativeImage(512, 512, true);
    }

    /**
     * Returns null when the free list is empty and `total` textures are already lent out, so
     * callers must handle a missing texture.
     */
    public MiniTexture allocateTexture(long position) {
        if (allocatedTextures.containsKey(position))
            throw new IllegalStateException("You already allocated a texture why allocate more?");
        if (!freeTextures.isEmpty()) {
            MiniTexture texture = freeTextures.pop();
            allocatedTextures.put(position, texture);
            return texture;
        }
        // New textures are only created while the free list is empty, so allocated plus free
        // textures never exceed `total`.
        if (allocatedTextures.size() < total) {
            MiniTexture texture = new MiniTexture(512, 512);
            allocatedTextures.put(position, texture);
            return texture;
        }
        return null;
    }

    /**
     * Unknown positions are ignored; otherwise the texture is cleared before reuse so stale pixels
     * never show under a new position.
     */
    public void releaseTexture(long position) {
        MiniTexture texture = allocatedTextures.remove(position);
        if (texture == null)
            return;
        if (allocatedTextures.size() >= total) texture.deleteTexture();
        else {
            texture.clearTexture();
            freeTextures.push(texture);
        }
    }

    public void delete() {
        // Both lent and free textures are released before the maps are emptied, so no GL id is
        // left without an owner.
        allocatedTextures.values().forEach(MiniTexture::deleteTexture);
        freeTextures.forEach(MiniTexture::deleteTexture);
        allocatedTextures.clear();
        freeTextures.clear();
        helper.close();
    }

    public boolean hasFreeTextures() {
        return freeTextures.size() > 0;
    }

    /**
     * Inner class, so each texture belongs to the manager that made it; a `textureId` of -1 marks
     * one whose GL texture is released.
     */
    public class MiniTexture {
        int width, height;
        int textureId;
        NativeImage cache;

        public MiniTexture(int width, int height) {
            this.width = width;
            this.height = height;
            this.textureId = TextureUtil.generateTextureId();
            // GL storage is reserved at the given size before the first clear attaches it to a
            // framebuffer.
            TextureUtil.prepareImage(textureId, 0, width, height);
            clearTexture();
        }

        public void bindTexture() {
            RenderSystem.setShaderTexture(0, textureId);
        }

        /**
         * Idempotent: a second call sees -1 and does nothing.
         */
        public void deleteTexture() {
            if (textureId == -1)
                return;
            TextureUtil.releaseTextureId(textureId);
            textureId = -1;
        }

        /**
         * A released texture gets no cache, so `addPixel` and `uploadImage` require an earlier
         * `prepCache` on a live texture.
         */
        public void prepCache() {
            if (textureId == -1)
                return;
            this.cache = new NativeImage(width, height, true);
        }

        public boolean isPrepped() {
            return cache != null;
        }

        public void addPixel(int x, int y, int color) {
            cache.setPixelRGBA(x, y, color);
        }

        public void releaseCache() {
            if (cache == null)
                return;
            cache.close();
            cache = null;
        }

        /**
         * Binds the texture, then uploads the whole cache from origin (0,0) at mip level 0. The
         * cache is closed afterwards, so another upload needs a fresh `prepCache`.
         */
        public void uploadImage() {
            GlStateManager._bindTexture(textureId);
            cache.upload(0, 0, 0, false);
            cache.close();
            cache = null;
        }

        /**
         * Attaches the texture to a temporary framebuffer and fills it with opaque gray. It then
         * deletes that framebuffer and rebinds the main render target with a viewport matching the
         * window, so later drawing targets the screen again.
         */
        public void clearTexture() {
            int frame = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frame);
            GL11.glViewport(0, 0, 4096, 4096);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textureId, 0);
            GL11.glClearColor(0.545f, 0.545f, 0.545f, 1);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            GL30.glDeleteFramebuffers(frame);
            int defFrame = Minecraft.getInstance().getMainRenderTarget().frameBufferId;
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, defFrame);
            final Window monitor = Minecraft.getInstance().getWindow();
            GL11.glViewport(0, 0, monitor.getWidth(), monitor.getHeight());
        }
    }
}
