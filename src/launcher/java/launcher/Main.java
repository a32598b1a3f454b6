package launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/**
 * Does the host's part for the mod, as the mod loader and the game's own main would: applies the
 * mod's mixins with the Mixin library, then starts the stand-in game in a class loader that passes
 * the game's and the mod's classes through Mixin's transformer.
 * <p>
 * Usage: {@code java -cp <class path> launcher.Main server <world folder>}. The dedicated server
 * runs in the working directory (server.properties, config/) and reads console commands from
 * standard input.
 * <p>
 * Or {@code launcher.Main client <world folder> [--no-cheats]}: the client, with the mod's client
 * mixins, plays the world on an integrated server; its window is a text window on standard input
 * and output (net.minecraft.client.main.Main).
 */
public class Main {
	public static void main(String[] args) throws Throwable {
		boolean client = args.length > 0 && args[0].equals("client");
		if (args.length < 2 || !client && !args[0].equals("server")) {
			System.err.println("Usage: launcher.Main server|client <world folder>");
			System.exit(2);
		}
		configureLogging();
		MixinBootstrap.init();
		IMixinTransformer transformer = LauncherService.createTransformer();
		MixinExtrasBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
		for (String config : mixinConfigs()) {
			Mixins.addConfiguration(config);
		}
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

		GameClassLoader loader = new GameClassLoader(Main.class.getClassLoader(), transformer);
		LauncherService.gameLoader = loader;
		Thread.currentThread().setContextClassLoader(loader);
		try {
			Class.forName(client ? "net.minecraft.client.main.Main" : "net.minecraft.server.Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The game's log goes to standard output, one line a message. */
	private static void configureLogging() {
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.add(builder.newAppender("console", "Console").addAttribute("target", "SYSTEM_OUT")
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", "[%d{HH:mm:ss}] [%t/%level]: %msg%n")));
		builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("console")));
		Configurator.initialize(builder.build());
	}

	/** The mixin configs that the mods name in the [[mixins]] tables of their neoforge.mods.toml. */
	private static List<String> mixinConfigs() throws IOException {
		List<String> configs = new ArrayList<>();
		Enumeration<URL> files = Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
		while (files.hasMoreElements()) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
				String table = "";
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith("[")) table = line;
					else if (table.equals("[[mixins]]") && line.startsWith("config")) configs.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
				}
			}
		}
		return configs;
	}
}
