package velrifen.common.generator;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * The placed features a retrogen task places again in chunks that already exist. The server
 * changes the selection; clients keep a copy that the server syncs.
 */
public class RetrogenManager {
    public static final RetrogenManager INSTANCE = new RetrogenManager();

    Set<ResourceLocation> active = Collections.synchronizedSet(new ObjectLinkedOpenHashSet<>());

    public Set<ResourceLocation> getActiveFeatures() {
        synchronized (this.active) {
            return new ObjectLinkedOpenHashSet<>(this.active);
        }
    }

    public boolean isActive(ResourceLocation feature) {
        return this.active.contains(feature);
    }

    public void enableFeature(ResourceLocation feature) {
        this.active.add(feature);
    }

    public void disableFeature(ResourceLocation feature) {
        this.active.remove(feature);
    }

    /**
     * Replaces the client's copy with the server's selection.
     */
    public void onSyncPacket(Set<ResourceLocation> active) {
        synchronized (this.active) {
            this.active.clear();
            this.active.addAll(active);
        }
    }

    /**
     * Every placed feature by mod, then by the kind of feature it places (ore, tree, ...), in id
     * order. Empty when the registry is not there.
     */
    public Map<String, Map<String, List<ResourceLocation>>> getAllMappedFeatures(RegistryAccess access) {
        Map<String, Map<String, List<ResourceLocation>>> result = new Object2ObjectLinkedOpenHashMap<>();
        Registry<PlacedFeature> registry = access.registry(Registries.PLACED_FEATURE).orElse(null);
        if (registry == null) {
            return result;
        }
        List<ResourceLocation> ids = new ObjectArrayList<>(registry.keySet());
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation id : ids) {
            ResourceLocation type = BuiltInRegistries.FEATURE.getKey(registry.get(id).feature().value().feature());
            String category = type == null ? "unknown" : type.getPath();
            result.computeIfAbsent(id.getNamespace(), key -> new Object2ObjectLinkedOpenHashMap<>()).computeIfAbsent(category, key -> new ObjectArrayList<>()).add(id);
        }
        return result;
    }
}
