/*
 * Wraps an overlay's config settings: an enabled flag, a poll delay in ticks and a WidgetAligner
 * placement. init must run before any other method, because every field stays null until it
 * registers the entries in the given section. The remaining methods read or set those registered
 * entries.
 */
package velrifen.common.utils.config.internal;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.config.ConfigEntry;
import carbonconfiglib.config.ConfigSection;
import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.impl.entries.WidgetAligner;

public class PregenOverlay {

    ConfigEntry.BoolValue enabled;
    ConfigEntry.IntValue pollDelay;
    IConfigSerializer<WidgetAligner> serializer;
    ConfigEntry.ParsedValue<WidgetAligner> aligner; 
    
    public void init(ConfigSection section, boolean enabled, Align hor, Align vert, float scale, Class<?> linker) {
        this.enabled = section.addBool("enabled", enabled, "Defines if the Overlay is enabled");
        // Defaults to 1 tick, and the entry limits it to the range 1 to 20.
        this.pollDelay = section.addInt("Poll Delay", 1, "Defines how many ticks between each poll are").setRange(1, 20);
        this.serializer = WidgetAligner.create(linker, true);
        this.aligner = section.addParsed("overlay", new WidgetAligner(hor, vert, 0.002F, 0.002F, scale), serializer, "Defines the Overlay Settings");
    }
    
    public void enabled(boolean enable) {
        this.enabled.set(enable);
    }
    
    public void pollRate(int delay) {
        this.pollDelay.set(delay);
    }
    
    public IConfigSerializer<WidgetAligner> serializer(){
        return this.serializer;
    }
    
    public WidgetAligner aligner() {
        return this.aligner.get();
    }
    
    public boolean enabled() {
        return this.enabled.get();
    }
    
    public int pollRate() {
        // Clamps to at least 1, so a stored 0 or negative value still yields 1.
        return Math.max(1, this.pollDelay.get());
    }
}
