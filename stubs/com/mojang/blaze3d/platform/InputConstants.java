// Stand-in for Minecraft's InputConstants: key and mouse codes, and which keys are held (GLFW's key state is kept here, as there is no window).
package com.mojang.blaze3d.platform;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
	public static final int MOUSE_BUTTON_LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;
	public static final int MOUSE_BUTTON_RIGHT = GLFW.GLFW_MOUSE_BUTTON_RIGHT;
	public static final int MOUSE_BUTTON_MIDDLE = GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
	public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
	public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
	public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
	public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
	public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
	public static final int KEY_RALT = GLFW.GLFW_KEY_RIGHT_ALT;
	public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);
	private static final IntSet HELD = new IntOpenHashSet();

	/**
	 * Ignores the window and reports only keys recorded through setKeyDown, where Minecraft asks
	 * GLFW for that window's key state.
	 */
	public static boolean isKeyDown(long window, int key) {
		synchronized(HELD) {
			return HELD.contains(key);
		}
	}

	/** Records a key as held or released, as GLFW would for a real window. */
	public static void setKeyDown(int key, boolean down) {
		synchronized(HELD) {
			if(down)
				HELD.add(key);
			else
				HELD.remove(key);
		}
	}

	public static Key getKey(int keyCode, int scanCode) {
		return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
	}

	public enum Type {
		KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

		private final String defaultPrefix;
		private final java.util.Map<Integer, Key> keys = new java.util.concurrent.ConcurrentHashMap<>();

		Type(String defaultPrefix) {
			this.defaultPrefix = defaultPrefix;
		}

		public Key getOrCreate(int value) {
			// Names are always prefix plus code, such as key.mouse.0 for the left button;
			// Minecraft counts mouse names from 1 and names keyboard keys by letter, such as
			// key.keyboard.a.
			return this.keys.computeIfAbsent(value, code -> new Key(this.defaultPrefix + "." + code, this, code));
		}
	}

	public static final class Key {
		private final String name;
		private final Type type;
		private final int value;

		Key(String name, Type type, int value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public Type getType() {
			return this.type;
		}

		public int getValue() {
			return this.value;
		}

		public String getName() {
			return this.name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
}
