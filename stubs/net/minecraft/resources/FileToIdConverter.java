// Stand-in for Minecraft's FileToIdConverter: maps <namespace>:<directory>/<path><extension> files to <namespace>:<path> ids.
package net.minecraft.resources;

import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class FileToIdConverter {
	private final String prefix;
	private final String extension;

	public FileToIdConverter(String prefix, String extension) {
		this.prefix = prefix;
		this.extension = extension;
	}

	public static FileToIdConverter json(String directory) {
		return new FileToIdConverter(directory, ".json");
	}

	public ResourceLocation fileToId(ResourceLocation file) {
		String path = file.getPath();
		return ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(this.prefix.length() + 1, path.length() - this.extension.length()));
	}

	public Map<ResourceLocation, Resource> listMatchingResources(ResourceManager manager) {
		return manager.listResources(this.prefix, id -> id.getPath().endsWith(this.extension));
	}
}
