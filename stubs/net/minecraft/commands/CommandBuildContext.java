// Stand-in for Minecraft's CommandBuildContext: the registry lookups argument types may read while commands are built.
package net.minecraft.commands;

public interface CommandBuildContext {
}
