// Stand-in for LWJGL's GLFW binding (the window and input device): the key and mouse codes the mod
// names, and glfwGetKey answered from the keys the stand-in client holds down. There is no window.
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.InputConstants;

public class GLFW {
	public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
	public static final int GLFW_KEY_UNKNOWN = -1, GLFW_KEY_SPACE = 32, GLFW_KEY_MINUS = 45, GLFW_KEY_PERIOD = 46, GLFW_KEY_EQUAL = 61;
	public static final int GLFW_KEY_A = 65, GLFW_KEY_C = 67, GLFW_KEY_D = 68, GLFW_KEY_I = 73, GLFW_KEY_J = 74, GLFW_KEY_O = 79, GLFW_KEY_P = 80, GLFW_KEY_S = 83, GLFW_KEY_T = 84, GLFW_KEY_W = 87;
	public static final int GLFW_KEY_LEFT_BRACKET = 91, GLFW_KEY_RIGHT_BRACKET = 93;
	public static final int GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257, GLFW_KEY_TAB = 258, GLFW_KEY_BACKSPACE = 259, GLFW_KEY_DELETE = 261;
	public static final int GLFW_KEY_RIGHT = 262, GLFW_KEY_LEFT = 263, GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265, GLFW_KEY_HOME = 268, GLFW_KEY_END = 269;
	public static final int GLFW_KEY_KP_ENTER = 335;
	public static final int GLFW_KEY_LEFT_SHIFT = 340, GLFW_KEY_LEFT_CONTROL = 341, GLFW_KEY_LEFT_ALT = 342;
	public static final int GLFW_KEY_RIGHT_SHIFT = 344, GLFW_KEY_RIGHT_CONTROL = 345, GLFW_KEY_RIGHT_ALT = 346;
	public static final int GLFW_MOUSE_BUTTON_1 = 0, GLFW_MOUSE_BUTTON_LEFT = 0, GLFW_MOUSE_BUTTON_RIGHT = 1, GLFW_MOUSE_BUTTON_MIDDLE = 2;

	public static int glfwGetKey(long window, int key) {
		return InputConstants.isKeyDown(window, key) ? GLFW_PRESS : GLFW_RELEASE;
	}
}
