// Stand-in for JourneyMap's FileHandler: the folder JourneyMap keeps a world's map in, below the game folder.
package journeymap.client.io;

import java.io.File;

import net.minecraft.client.Minecraft;

public class FileHandler {
	public static File getJMWorldDir(Minecraft minecraft) {
		String world = minecraft.hasSingleplayerServer() ? "sp/" + minecraft.getSingleplayerServer().getWorldData().getLevelName() : "mp/remote";
		return new File(minecraft.gameDirectory, "journeymap/data/" + world);
	}
}
