/*
 * Resolves a dimension id to a name by creating that dimension's world provider, recording each
 * result in a shared static map.
 */
package velrifen.base.impl.misc;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.WorldProvider;
import net.minecraftforge.common.DimensionManager;

public class DimensionLister {

    static Map<Integer, String> nameMap = new HashMap<Integer, String>();

    public static String getDimensionName(int id) {
        try {
            // Unregistered ids return "Unknown" without adding a map entry.
            if (!DimensionManager.isDimensionRegistered(id))
                return "Unknown";
            WorldProvider prov = DimensionManager.createProviderFor(id);
            String name = prov.func_80007_l();
            nameMap.put(id, name);
        } catch(Exception e) {
            // Any exception while creating the provider or reading its name stores "Unknown", so
            // the lookup below still finds an entry for this id.
            nameMap.put(id, "Unknown");
        }
        return nameMap.get(id);
    }
}
