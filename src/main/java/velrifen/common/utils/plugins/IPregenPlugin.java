package velrifen.common.utils.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an IPlugin class for PluginLoader, which finds it in the mod scan data and gives it a
 * toggle in the "Plugins" config section under its id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IPregenPlugin {
    String id();

    String name();
}
