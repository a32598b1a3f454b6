// Stand-in for Minecraft's CloseableResourceManager: a resource manager that holds open packs.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
	@Override
	void close();
}
