package launcher;

import java.io.IOException;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the game (the stand-ins of Minecraft, NeoForge and the mods it talks to) and the mod
 * itself from bytes passed through Mixin's transformer. The JDK, Mixin, MixinExtras and the
 * libraries are left to the parent.
 */
public class GameClassLoader extends ClassLoader {
	private static final String[] GAME_PACKAGES = {"net.minecraft.", "com.mojang.", "net.neoforged.neoforge.", "net.neoforged.fml.", "net.neoforged.neoforgespi.",
			"net.neoforged.api.", "carbonconfiglib.", "journeymap.", "org.lwjgl.glfw.", "org.lwjgl.opengl.", "velrifen."};

	static {
		registerAsParallelCapable();
	}

	private final IMixinTransformer transformer;

	public GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
		super("game", parent);
		this.transformer = transformer;
	}

	static boolean isGameClass(String name) {
		for (String prefix : GAME_PACKAGES) {
			if (name.startsWith(prefix)) return true;
		}
		return false;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!isGameClass(name)) return super.loadClass(name, resolve);
		synchronized (this.getClassLoadingLock(name)) {
			Class<?> loaded = this.findLoadedClass(name);
			if (loaded == null) loaded = this.findClass(name);
			if (resolve) this.resolveClass(loaded);
			return loaded;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes;
		try {
			bytes = LauncherService.classBytes(name);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
		// With no bytes Mixin may still generate the class (its synthetic classes).
		bytes = this.transformer.transformClassBytes(name, name, bytes);
		if (bytes == null) throw new ClassNotFoundException(name);
		return this.defineClass(name, bytes, 0, bytes.length);
	}
}
