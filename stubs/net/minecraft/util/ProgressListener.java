// Stand-in for Minecraft's ProgressListener: told about the progress of a long operation (saving).
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface ProgressListener {
	void progressStartNoAbort(Component title);

	void progressStage(Component stage);

	void progressStagePercentage(int percentage);

	void stop();
}
