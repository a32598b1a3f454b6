// Stand-in for NeoForge's mod loading: finds the mod files (a class path root with META-INF/neoforge.mods.toml),
// scans their classes with ASM, constructs each @Mod class with its own mod bus and posts the loading events on it.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

public class ModLoader {
	private static final List<ModContainer> LOADED = new ArrayList<>();

	/**
	 * Loads every mod on the class path for the given side, in the loader's order: construction,
	 * registries, payload handlers, client setup (client only), load complete.
	 */
	public static void load(Dist dist, Path gameDir) throws Exception {
		load(dist, gameDir, () -> {});
	}

	/** As load; the client's registration events (posted by the game itself) run in beforeSetup, before client setup. */
	public static void load(Dist dist, Path gameDir, Runnable beforeSetup) throws Exception {
		FMLEnvironment.dist = dist;
		FMLPaths.loadAbsolutePaths(gameDir);
		List<ModContainer> mods = new ArrayList<>();
		List<ModFileScanData> scans = new ArrayList<>();
		Map<String, ModFileScanData> modFiles = new LinkedHashMap<>();
		mods.add(new ModContainer(new Info("minecraft", "Minecraft"), null));
		mods.add(new ModContainer(new Info("neoforge", "NeoForge"), null));
		// The JourneyMap stand-in (stubs/journeymap) is always on the class path; it counts as installed (and its @Mod class, found among the
		// scanned classes, is constructed) only when chosen with -Djourneymap=true.
		if (Boolean.getBoolean("journeymap")) mods.add(new ModContainer(new Info("journeymap", "JourneyMap"), BusBuilder.builder().markerType(IModBusEvent.class).build()));
		Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
		while (tomls.hasMoreElements()) {
			Path toml = toPath(tomls.nextElement());
			ModFileScanData scan = scan(toml.getParent().getParent());
			scans.add(scan);
			for (Info info : readModInfos(toml)) {
				mods.add(new ModContainer(info, BusBuilder.builder().markerType(IModBusEvent.class).build()));
				modFiles.put(info.getModId(), scan);
			}
		}
		ModList.of(mods, scans);
		for (ModContainer mod : mods) {
			if (modFiles.containsKey(mod.getModId())) construct(mod, modFiles.get(mod.getModId()), dist);
			else if (mod.getEventBus() != null) for (ModFileScanData scan : scans) construct(mod, scan, dist);
		}
		for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
			post(new RegisterEvent(registry.key(), registry));
		}
		post(new RegisterPayloadHandlersEvent());
		beforeSetup.run();
		if (dist.isClient()) {
			for (ModContainer mod : LOADED) mod.getEventBus().post(new FMLClientSetupEvent(mod));
		}
		for (ModContainer mod : LOADED) mod.getEventBus().post(new FMLLoadCompleteEvent(mod));
	}

	/** Posts a loading event on the bus of every constructed mod. */
	public static void post(Event event) {
		for (ModContainer mod : LOADED) mod.getEventBus().post(event);
	}

	private static void construct(ModContainer mod, ModFileScanData scan, Dist dist) throws Exception {
		for (ModFileScanData.AnnotationData data : scan.getAnnotations()) {
			if (!data.annotationType().equals(Type.getType(Mod.class)) || !mod.getModId().equals(data.annotationData().get("value"))) continue;
			Constructor<?> constructor = Class.forName(data.memberName(), true, ModLoader.class.getClassLoader()).getConstructors()[0];
			Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> type == IEventBus.class ? mod.getEventBus() : type == ModContainer.class ? mod : type == Dist.class ? dist : null).toArray();
			constructor.newInstance(args);
			LOADED.add(mod);
		}
	}

	private static Path toPath(URL url) throws IOException, URISyntaxException {
		URI uri = url.toURI();
		if (uri.getScheme().equals("jar")) {
			try {
				FileSystems.newFileSystem(uri, Map.of());
			} catch (FileSystemAlreadyExistsException e) {
				// opened by an earlier mod file of the same jar
			}
		}
		return Path.of(uri);
	}

	/** The [[mods]] tables of a neoforge.mods.toml: modId and displayName. */
	private static List<Info> readModInfos(Path toml) throws IOException {
		List<Info> infos = new ArrayList<>();
		Map<String, String> table = null;
		try (BufferedReader reader = Files.newBufferedReader(toml)) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (line.startsWith("[")) {
					table = line.equals("[[mods]]") ? new HashMap<>() : null;
					if (table != null) infos.add(new Info(table));
				} else if (table != null && line.contains("=")) {
					String value = line.substring(line.indexOf('=') + 1).trim();
					table.put(line.substring(0, line.indexOf('=')).trim(), value.startsWith("\"") ? value.substring(1, value.lastIndexOf('"')) : value);
				}
			}
		}
		return infos;
	}

	/** Reads the name, super class, interfaces and class annotations of every class under the root. */
	private static ModFileScanData scan(Path root) throws IOException {
		ModFileScanData scan = new ModFileScanData();
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				try (InputStream in = Files.newInputStream(file)) {
					new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
						private Type type;

						@Override
						public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
							this.type = Type.getObjectType(name);
							LinkedHashSet<Type> types = new LinkedHashSet<>();
							for (String itf : interfaces) types.add(Type.getObjectType(itf));
							scan.getClasses().add(new ModFileScanData.ClassData(this.type, superName == null ? null : Type.getObjectType(superName), types));
						}

						@Override
						public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
							Map<String, Object> values = new HashMap<>();
							Type owner = this.type;
							return new AnnotationVisitor(Opcodes.ASM9) {
								@Override
								public void visit(String name, Object value) {
									values.put(name, value);
								}

								@Override
								public void visitEnd() {
									scan.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(descriptor), ElementType.TYPE, owner, owner.getClassName(), values));
								}
							};
						}
					}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				}
			}
		}
		return scan;
	}

	private record Info(Map<String, String> values) implements IModInfo {
		Info(String modId, String displayName) {
			this(Map.of("modId", modId, "displayName", displayName));
		}

		@Override
		public String getModId() {
			return this.values.get("modId");
		}

		@Override
		public String getDisplayName() {
			return this.values.getOrDefault("displayName", this.getModId());
		}
	}
}
