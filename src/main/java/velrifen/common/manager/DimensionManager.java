/*
 * Lets an operator switch dimensions off. The disabled ids are read from a JSON file at server
 * start, and those dimensions are removed from the server's world map before they run. The command
 * methods change the in-memory set and rewrite the whole file at once, but the change only takes
 * effect at the next start. DimensionRegistry lists every dimension id, loaded or disabled, and is
 * rebuilt at each start.
 */
package velrifen.common.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;

/**
 * Keeps dimensions switched off: a disabled dimension is taken off the server when it starts, so
 * it is neither ticked nor kept in memory. The list lives in serverconfig/pregen_dimensions.json
 * of the world.
 */
public class DimensionManager {
    public static final DimensionManager INSTANCE = new DimensionManager();

    /**
     * A linked set keeps the saved order stable. Its add and remove results tell the commands
     * whether an id was already in that state.
     */
    Set<ResourceLocation> disabled = new ObjectLinkedOpenHashSet<>();

    public void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // load clears the set first, so a list from an earlier server in the same process does not
        // carry over.
        this.load(getPath(server));
        // The registry is static and lives as long as the process, so it is rebuilt from scratch
        // for each server.
        DimensionRegistry.DIMENSIONS.clear();
        for (ResourceKey<Level> key : server.levelKeys()) {
            DimensionRegistry.DIMENSIONS.add(key.location());
        }
        // Disabled ids stay listed, so they can still be named (for example, to enable them) even
        // though their levels are removed below.
        DimensionRegistry.DIMENSIONS.addAll(this.disabled);
        for (ResourceLocation id : this.disabled) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            // The overworld is never removed, even if the file lists it. A line is logged only
            // when a level was actually taken out of the map.
            if (!key.equals(Level.OVERWORLD) && server.forgeGetWorldMap().remove(key) != null) {
                ChunkVelrifen.LOGGER.info("Dimension [" + id + "] is disabled and was not loaded");
            }
        }
        // After the world map has changed, the server is told to rebuild its cached list of
        // levels.
        server.markWorldsDirty();
    }

    /**
     * Takes effect on the next start.
     */
    public void disableDimension(ResourceKey<Level> dimension, Consumer<Component> feedback) {
        // The overworld is refused before the set is touched, so it can never be written to the
        // file from here.
        if (dimension.equals(Level.OVERWORLD)) {
            feedback.accept(TextUtil.translate("command.chunk_pregen.dimension.overworld").withStyle(ChatFormatting.RED));
            return;
        }
        // add returns false for an id that is already there, and nothing is saved in that case.
        if (!this.disabled.add(dimension.location())) {
            feedback.accept(TextUtil.translate("command.chunk_pregen.dimension.already_disabled", TextUtil.dimension(dimension)).withStyle(ChatFormatting.RED));
            return;
        }
        DimensionRegistry.DIMENSIONS.add(dimension.location());
        // Every change rewrites the full set to the file.
        this.save(getPath(ServerLifecycleHooks.getCurrentServer()));
        feedback.accept(TextUtil.translate("command.chunk_pregen.dimension.disabled", TextUtil.dimension(dimension)).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Takes effect on the next start.
     */
    public void enableDimension(ResourceKey<Level> dimension, Consumer<Component> feedback) {
        // remove returns false if the id was not disabled. The registry is left alone, since the
        // dimension stays known either way.
        if (!this.disabled.remove(dimension.location())) {
            feedback.accept(TextUtil.translate("command.chunk_pregen.dimension.already_enabled", TextUtil.dimension(dimension)).withStyle(ChatFormatting.RED));
            return;
        }
        this.save(getPath(ServerLifecycleHooks.getCurrentServer()));
        feedback.accept(TextUtil.translate("command.chunk_pregen.dimension.enabled", TextUtil.dimension(dimension)).withStyle(ChatFormatting.GREEN));
    }

    private void load(Path path) {
        this.disabled.clear();
        // Without a file, no dimension is disabled.
        if (Files.notExists(path)) return;
        try (var reader = Files.newBufferedReader(path)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            // Entries that do not parse as an id are skipped. Any exception aborts the loop and is
            // printed, keeping the ids read before it.
            for (var element : obj.getAsJsonArray("disabled")) {
                ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
                if (id != null) this.disabled.add(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save(Path path) {
        JsonArray array = new JsonArray();
        this.disabled.forEach(id -> array.add(id.toString()));
        JsonObject obj = new JsonObject();
        obj.add("disabled", array);
        try {
            // Creates the serverconfig folder on the first save; a failed write is printed and the
            // in-memory set stays changed.
            Files.createDirectories(path.getParent());
            Files.writeString(path, obj.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Path getPath(MinecraftServer server) {
        // The file path is resolved inside the current world's folder, so each world has its own
        // list.
        return server.getWorldPath(new LevelResource("serverconfig")).resolve("pregen_dimensions.json");
    }

    /**
     * Every dimension id of this world, loaded or disabled.
     */
    public static class DimensionRegistry {
        /**
         * Wrapped for use from several threads; iterating it needs a lock on the set itself, which
         * getDims takes.
         */
        static final Set<ResourceLocation> DIMENSIONS = Collections.synchronizedSet(new ObjectLinkedOpenHashSet<>());

        public static Collection<ResourceLocation> getDims() {
            synchronized (DIMENSIONS) {
                // Returns a copy, so callers can iterate it without holding the lock.
                return new ObjectLinkedOpenHashSet<>(DIMENSIONS);
            }
        }
    }
}
