// Stand-in for LWJGL's OpenGL 3.0 binding: framebuffer calls with no GPU behind them; each
// generated framebuffer gets a fresh id, and nothing is drawn.
package org.lwjgl.opengl;

import java.util.concurrent.atomic.AtomicInteger;

public class GL30 extends GL11 {
	public static final int GL_FRAMEBUFFER = 36160, GL_DRAW_FRAMEBUFFER = 36009, GL_COLOR_ATTACHMENT0 = 36064;
	private static final AtomicInteger NEXT_FRAMEBUFFER = new AtomicInteger(1);

	public static int glGenFramebuffers() {
		return NEXT_FRAMEBUFFER.getAndIncrement();
	}

	public static void glBindFramebuffer(int target, int framebuffer) {
	}

	public static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
	}

	public static void glDeleteFramebuffers(int framebuffer) {
	}
}
