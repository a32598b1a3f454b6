// Stand-in for carbonconfiglib's CompoundType: keeps which overlay renderer previews the aligner entries of a linker class.
package carbonconfiglib.gui.api.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.gui.screens.WidgetAlignerScreen;
import carbonconfiglib.impl.entries.WidgetAligner;

public class CompoundType {
	static final Map<Class<?>, WidgetAlignerScreen.OverlayRenderer> ALIGNERS = new ConcurrentHashMap<>();

	public static void registerWidgetAligner(Class<?> linker, WidgetAlignerScreen.OverlayRenderer renderer, IConfigSerializer<WidgetAligner> serializer) {
		ALIGNERS.put(linker, renderer);
	}
}
