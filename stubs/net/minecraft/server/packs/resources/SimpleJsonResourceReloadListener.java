// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every <namespace>:<directory>/<path>.json as JSON, keyed by <namespace>:<path>.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
	private final Gson gson;
	private final String directory;

	public SimpleJsonResourceReloadListener(Gson gson, String directory) {
		this.gson = gson;
		this.directory = directory;
	}

	@Override
	protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
		FileToIdConverter converter = FileToIdConverter.json(this.directory);
		Map<ResourceLocation, JsonElement> result = new HashMap<>();
		for(Map.Entry<ResourceLocation, Resource> entry : converter.listMatchingResources(manager).entrySet()) {
			ResourceLocation id = converter.fileToId(entry.getKey());
			try(Reader reader = entry.getValue().openAsReader()) {
				if(result.putIfAbsent(id, GsonHelper.fromJson(this.gson, reader, JsonElement.class)) != null)
					throw new IllegalStateException("Duplicate data file ignored with ID " + id);
			}
			catch(IllegalArgumentException | IOException | JsonParseException e) {
				// Prints only the exception's text to standard error, where Minecraft logs this
				// error with its stack trace through its logger.
				System.err.println("Couldn't parse data file " + id + " from " + entry.getKey() + ": " + e);
			}
		}
		return result;
	}
}
