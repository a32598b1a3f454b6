/*
 * Packs many equally sized square tiles into one GPU texture laid out as a grid. Each tile is
 * keyed by a dimension and a long position. allocate hands out the lowest free slot index, xOff
 * and yOff turn that index into grid coordinates, and release frees the slot and clears its
 * pixels. Clearing draws into the texture through a temporary framebuffer, then rebinds the game's
 * main render target and window viewport.
 */
package velrifen.client.map.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.BitSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class AllocatorTexture {
    final int width, height;
    /**
     * hSlots is the grid's side length in cells, and slots is the total cell count.
     */
    final int hSlots, slots;
    final int size;
    int textureId;
    Map<ResourceKey<Level>, Long2IntMap> allocatedSlots = new Object2ObjectLinkedOpenHashMap();
    /**
     * Set bits mark occupied slot indexes, and one numbering is shared across all dimensions.
     */
    BitSet freeSlots = new BitSet();

    public AllocatorTexture(int size, int slots) {
        this.size = size;
        this.hSlots = slots;
        this.slots = slots*slots;

        // For example, size 512 with 8 slots per side gives a 4096 by 4096 texture holding 64
        // cells.
        this.height = this.width = slots*size;

        textureId = TextureUtil.generateTextureId();

        TextureUtil.prepareImage(textureId, 0, width, height);

        // The new storage is cleared once so every cell starts fully transparent.
        clearTexture();

    }

    public void draw() {
        RenderSystem.setShaderTexture(0, id());
    }

    public int id() {return textureId;}

    public int size() {return size;}

    public int allocated() {
        int a = 0;
        for(Long2IntMap regions:this.allocatedSlots.values()) a+=regions.size();
        return a;
    }

    /**
     * Slots run row by row: with 8 cells per side, slot 10 is column 2, row 1.
     */
    public int xOff(int s) {return s%hSlots;}
    public int yOff(int s) {return s/hSlots;}

    public void remove() {
        // -1 marks a released texture, so repeated calls do nothing.
        if(textureId==-1) return;
        TextureUtil.releaseTextureId(textureId);
        textureId = -1;
    }

    public boolean hasRoom() {
        // nextClearBit returns the first unset index, so there is room only while that index is
        // below the cell count.
        return freeSlots.nextClearBit(0)<slots;
    }

    public boolean hasSlot(ResourceKey<Level> dimension, long position) {
        return allocatedSlots.getOrDefault(dimension, Long2IntMaps.EMPTY_MAP).containsKey(position);
    }

    public int allocate(ResourceKey<Level> dimension, long position) {
        Long2IntMap slots = allocatedSlots.computeIfAbsent(dimension, (D)->new Long2IntOpenHashMap());
        // A position may hold only one slot per dimension; a second request throws.
        if(slots.containsKey(position)) throw new IllegalStateException("Position already has a slot allocated");
        // The lowest free slot is reused first. Callers must check hasRoom beforehand, since a
        // full grid has no free index below the cell count.
        int i = freeSlots.nextClearBit(0);
        freeSlots.set(i);
        slots.put(position, i);
        return i;
    }

    public boolean release(ResourceKey<Level> dimension, long position) {
        Long2IntMap slots = allocatedSlots.getOrDefault(dimension, Long2IntMaps.EMPTY_MAP);
        if(slots==Long2IntMaps.EMPTY_MAP) return false;
        if(!slots.containsKey(position)) return false;
        int slot = slots.remove(position);
        if(slot==-1) return false;
        freeSlots.clear(slot);
        clearTexture(slot);
        return true;
    }

    protected void clearTexture(int slot) {
        int fb = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fb);
        GL11.glViewport(0, 0, this.width, this.height);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The scissor limits the clear to one cell: slot 10 with size 512 and 8 cells per side
        // clears the 512 by 512 square at (1024, 512).
        GL11.glScissor(xOff(slot)*size, yOff(slot)*size, size, size);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textureId, 0);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL30.glDeleteFramebuffers(fb);
        // Restores the main render target and the full-window viewport that the clear replaced, so
        // later drawing in the frame is unaffected.
        bindMinecraftFramebuffer();
    }

    public void clearTexture() {
        int fb = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fb);
        GL11.glViewport(0, 0, this.width, this.height);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textureId, 0);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL30.glDeleteFramebuffers(fb);
        bindMinecraftFramebuffer();
    }

    private void bindMinecraftFramebuffer() {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, Minecraft.getInstance().getMainRenderTarget().frameBufferId);
        Window monitor = Minecraft.getInstance().getWindow();
        GL11.glViewport(0, 0, monitor.getWidth(), monitor.getHeight());
    }
}
