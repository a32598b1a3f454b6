/*
 * Wraps the overlay's config entries behind getters and setters: an enabled flag, a poll delay in
 * ticks, and a widget alignment. init must run first, because it creates and registers every entry
 * in the given section. Each accessor reads those entries, so calling one before init fails on a
 * null field.
 */
package velrifen.impl.config;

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
    
    public void init(ConfigSection section, boolean enabled, Align horizontal, Align vertical, float scale, Class<?> linker) {
        this.enabled = section.addBool("enabled", enabled, "Defines if the Overlay is enabled");
        this.pollDelay = section.addInt("Poll Delay", 1, "Defines how many ticks between each poll are").setRange(1, 20);
        // The serializer is kept in a field so callers can reuse the same alignment format built
        // from linker.
        this.serializer = WidgetAligner.create(linker, true);
        // The default alignment uses the passed anchors and scale, with a fixed offset of 0.002 on
        // each axis.
        this.aligner = section.addParsed("overlay", new WidgetAligner(horizontal, vertical, 0.002f, 0.002f, scale), this.serializer, "Defines the Overlay Settings");
    }
    
    public void enabled(boolean value) {
        this.enabled.set(value);
    }
    
    public void pollRate(int value) {
        this.pollDelay.set(value);
    }
    
    public IConfigSerializer<WidgetAligner> serializer() {
        return this.serializer;
    }
    
    public WidgetAligner aligner() {
        return this.aligner.get();
    }
    
    public boolean enabled() {
        return this.enabled.get();
    }
    
    /**
     * Clamped to at least 1, so a stored 0 or a negative value never gives a zero-tick interval.
     */
    public int pollRate() {
        return Math.max(1, this.pollDelay.get());
    }
}
