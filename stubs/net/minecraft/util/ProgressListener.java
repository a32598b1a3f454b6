// Stand-in for Minecraft's ProgressListener: told about the progress of a long operation (saving).
package net.minecraft.util;

public interface ProgressListener {
	void stop();
}
