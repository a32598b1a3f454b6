// Stand-in for NeoForge's IModInfo: a mod's entry in its neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
	String getModId();

	String getDisplayName();
}
