// Stand-in for Minecraft's Options: the client settings the mod reads or changes.
package net.minecraft.client;

public class Options {
	/** Whether region files are written synchronously (the integrated server reads it). */
	public boolean syncWrites;
	public boolean hideGui;
	public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
	public KeyMapping[] keyMappings = {this.keyChat};
	private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0, value -> {});
	private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12, value -> {});

	public OptionInstance<Integer> guiScale() {
		return this.guiScale;
	}

	public OptionInstance<Integer> renderDistance() {
		return this.renderDistance;
	}
}
