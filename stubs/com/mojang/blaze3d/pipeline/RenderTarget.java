// Stand-in for Minecraft's RenderTarget: a framebuffer's id and size (no GPU framebuffer behind it).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    /** The window's own framebuffer is 0 in GL. */
    public int frameBufferId;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
