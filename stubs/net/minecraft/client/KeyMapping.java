// Stand-in for Minecraft's KeyMapping (with NeoForge's conflict context): a named key, whether it is held and how often it was pressed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
	private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
	private final String name;
	private final String category;
	private final KeyConflictContext context;
	private InputConstants.Key key;
	private boolean isDown;
	private int clickCount;

	public KeyMapping(String name, int keyCode, String category) {
		this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
	}

	public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
		this.name = name;
		this.category = category;
		this.context = context;
		this.key = type.getOrCreate(keyCode);
		synchronized(ALL) {
			ALL.put(name, this);
		}
	}

	private static List<KeyMapping> byKey(InputConstants.Key key) {
		List<KeyMapping> result = new ArrayList<>();
		synchronized(ALL) {
			for(KeyMapping mapping : ALL.values())
				if(mapping.key == key)
					result.add(mapping);
		}
		return result;
	}

	/** A press of the key: every mapping on it counts one click. */
	public static void click(InputConstants.Key key) {
		for(KeyMapping mapping : byKey(key))
			mapping.clickCount++;
	}

	public static void set(InputConstants.Key key, boolean held) {
		for(KeyMapping mapping : byKey(key))
			mapping.setDown(held);
	}

	/**
	 * Only the held state is cleared and pending clicks stay, whereas Minecraft's releaseAll also
	 * zeroes each mapping's click count.
	 */
	public static void releaseAll() {
		synchronized(ALL) {
			for(KeyMapping mapping : ALL.values())
				mapping.isDown = false;
		}
	}

	/** The mapping registered under the name, or null. */
	public static KeyMapping get(String name) {
		synchronized(ALL) {
			return ALL.get(name);
		}
	}

	public boolean isDown() {
		return this.isDown && this.context.isActive();
	}

	public void setDown(boolean down) {
		this.isDown = down;
	}

	public boolean consumeClick() {
		if(this.clickCount == 0)
			return false;
		this.clickCount--;
		return true;
	}

	public String getName() {
		return this.name;
	}

	public String getCategory() {
		return this.category;
	}

	public InputConstants.Key getKey() {
		return this.key;
	}

	/**
	 * Categories and names compare as raw strings, whereas Minecraft orders categories by its
	 * fixed category order and names by their translated text.
	 */
	@Override
	public int compareTo(KeyMapping other) {
		int result = this.category.compareTo(other.category);
		return result != 0 ? result : this.name.compareTo(other.name);
	}
}
