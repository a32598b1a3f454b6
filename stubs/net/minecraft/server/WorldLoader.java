// Stand-in for Minecraft's WorldLoader: only the pack configuration that opens a world's data packs.
package net.minecraft.server;

import com.mojang.datafixers.util.Pair;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.WorldDataConfiguration;

public class WorldLoader {
	public record PackConfig(PackRepository packRepository, WorldDataConfiguration initialDataConfig, boolean safeMode, boolean initMode) {
		/** Opens every pack of the repository (none in safe mode). */
		public Pair<WorldDataConfiguration, CloseableResourceManager> createResourceManager() {
			return Pair.of(this.initialDataConfig, new MultiPackResourceManager(this.safeMode ? java.util.List.of() : this.packRepository.getPackFolders()));
		}
	}
}
