/*
 * Finds every class annotated with IPregenPlugin across all loaded mods and creates one instance
 * of each. init keeps the plugins that accept the current side and adds a config toggle for each,
 * defaulting to on. fireEvent later hands each kept plugin to a consumer only while its toggle is
 * on. Both maps are keyed by the annotation id, so a second plugin with the same id replaces the
 * first in both.
 */
package velrifen.common.utils.plugins;

import carbonconfiglib.config.ConfigEntry;
import carbonconfiglib.config.ConfigSection;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

import velrifen.ChunkVelrifen;

public class PluginLoader {
	
	/**
	 * Kept plugins by id, in discovery order, which is also the order fireEvent visits them.
	 */
	Map<String, IPlugin> modules = new Object2ObjectLinkedOpenHashMap<String, IPlugin>();
	/**
	 * The config toggle of each plugin, read when the plugins fire, after the config file is loaded.
	 */
	Map<String, ConfigEntry.BoolValue> toggles = new Object2ObjectLinkedOpenHashMap<>();
	
	public void init(ConfigSection section){
		for(Module entry : this.getClasses()) {
			IPlugin module = entry.getModule();
			if(module.canLoad(FMLEnvironment.dist)) {
				// Toggles are made only for plugins that pass canLoad, so fireEvent always finds
				// one for each module id.
				toggles.put(entry.getPlugin().id(), section.addBool(entry.getPlugin().id(), true));
				modules.put(entry.getPlugin().id(), entry.getModule());
			}
		}
	}

	public void fireEvent(Consumer<IPlugin> module) {
		this.modules.forEach((id, plugin) -> { if(this.toggles.get(id).get()) module.accept(plugin); });
	}
	
	public IPlugin getModule(String id) {
		return this.modules.get(id);
	}
	
	private List<Module> getClasses(){
		// Annotation scan data stores ASM types, so the annotation class is converted for the
		// equals check below.
		Type type = Type.getType(IPregenPlugin.class);
		// load mods with annotation
			List<Module> lists = new ObjectArrayList<>();
			for(ModFileScanData mod : ModList.get().getAllScanData()) {
				for(ModFileScanData.AnnotationData data : mod.getAnnotations()) {
					if(!data.annotationType().equals(type)) continue;
					try {
						// For a class-level annotation the member name is the class name; loading
						// it also runs the class's static initializer.
						Class<?> clz = Class.forName(data.memberName());
						if(clz != null) {
							IPregenPlugin plug = clz.getAnnotation(IPregenPlugin.class);
							ChunkVelrifen.LOGGER.info("Loading Plugin: [name="+plug.name()+"]");
							// Needs an accessible no-arg constructor. Any exception here, such as
							// a missing class or a failed cast, is logged and skips the plugin.
							IPlugin module = (IPlugin) clz.newInstance();
							if(module != null) {
								lists.add(new Module(plug, module));
							}
						}
					}catch(Exception e) {
						ChunkVelrifen.LOGGER.error("Failed to load Plugin: [class="+data.memberName()+"]", e);
						
					}	
				}
			}
		return lists;
	}
	
	
	/**
	 * Pairs a plugin's annotation, which supplies its id and name, with its created instance.
	 */
	static class Module {
		IPregenPlugin plugin;
		IPlugin module;
		public Module(IPregenPlugin plugin, IPlugin module) {
			this.plugin = plugin; 
			this.module = module;
		}
		public IPlugin getModule() {
			return module;
		}
		public IPregenPlugin getPlugin() {
			return plugin;
		}
	}
}
