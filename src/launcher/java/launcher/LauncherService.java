/*
 * Acts as Mixin's host service. Class lookups that may initialize go through the game loader, so
 * Mixin sees classes as that loader defines them, after transformation. Raw bytes, class nodes and
 * resources come from the loader that loaded this class. While Mixin boots it calls offer, which
 * captures the transformer factory, and createTransformer works only after that. Main sets
 * gameLoader after the loader is built, and both findClass overloads need it set.
 */
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.service.mojang.LoggerAdapterLog4j2;

/**
 * The Mixin host service of the launcher: Mixin reads classes and resources through it, and it
 * keeps the transformer factory that Mixin offers while it boots.
 */
public class LauncherService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
	/**
	 * Null until Mixin offers its factory, so createTransformer throws a NullPointerException if
	 * called before that.
	 */
	private static IMixinTransformerFactory factory;
	/**
	 * Set once by Main after the game loader is built. While it is still null, Class.forName in
	 * findClass searches the bootstrap loader, and game classes are not found.
	 */
	static GameClassLoader gameLoader;

	static IMixinTransformer createTransformer() {
		return factory.createTransformer();
	}

	/** Reads the bytes of a class from the launcher's class path, or null when there is none. */
	static byte[] classBytes(String name) throws IOException {
		// A binary name maps to a class-path resource: a.b.C becomes a/b/C.class, and a nested
		// a.B$C becomes a/B$C.class.
		try (InputStream in = LauncherService.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	public void offer(IMixinInternal internal) {
		// Every internal still reaches super.offer below, the factory included.
		if (internal instanceof IMixinTransformerFactory) factory = (IMixinTransformerFactory) internal;
		super.offer(internal);
	}

	@Override
	public String getName() {
		return "Launcher";
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public IClassProvider getClassProvider() {
		return this;
	}

	@Override
	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	@Override
	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	@Override
	public IClassTracker getClassTracker() {
		return null;
	}

	@Override
	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	@Override
	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	@Override
	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(this.getName());
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return LauncherService.class.getClassLoader().getResourceAsStream(name);
	}

	@Override
	protected ILogger createLogger(String name) {
		return new LoggerAdapterLog4j2(name);
	}

	@Override
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		// Resolving through the game loader means Mixin sees each game class as that loader
		// defines it, after transformation, and the class is initialized.
		return Class.forName(name, true, gameLoader);
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name, initialize, gameLoader);
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		// Agent classes come from the launcher's own loader and never pass through the game
		// loader.
		return Class.forName(name, initialize, LauncherService.class.getClassLoader());
	}

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return this.getClassNode(name, true, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return this.getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		byte[] bytes = classBytes(name);
		// A class that is not on the class path has no bytes, so it surfaces as
		// ClassNotFoundException rather than a null node.
		if (bytes == null) throw new ClassNotFoundException(name);
		ClassNode node = new ClassNode();
		// The reader flags go straight to ASM; the overloads without them pass 0, which skips
		// nothing and keeps code, debug info and frames.
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}
}
