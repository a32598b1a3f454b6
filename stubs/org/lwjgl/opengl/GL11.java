// Stand-in for LWJGL's OpenGL 1.1 binding: there is no GPU or GL context here, so the calls the
// mod makes draw nothing; only the constants it names are kept.
package org.lwjgl.opengl;

public class GL11 {
	public static final int GL_QUADS = 7, GL_TEXTURE_2D = 3553, GL_SCISSOR_TEST = 3089;
	public static final int GL_DEPTH_BUFFER_BIT = 256, GL_COLOR_BUFFER_BIT = 16384;

	public static void glViewport(int x, int y, int width, int height) {
	}

	public static void glEnable(int cap) {
	}

	public static void glDisable(int cap) {
	}

	public static void glScissor(int x, int y, int width, int height) {
	}

	public static void glDrawBuffer(int buffer) {
	}

	public static void glClearColor(float red, float green, float blue, float alpha) {
	}

	public static void glClear(int mask) {
	}
}
