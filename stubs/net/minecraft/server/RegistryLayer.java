// Stand-in for Minecraft's RegistryLayer: the layers a server's registries come in.
package net.minecraft.server;

public enum RegistryLayer {
	STATIC,
	WORLDGEN,
	DIMENSIONS,
	RELOADABLE
}
