// Stand-in for NeoForge's ModList: the loaded mods and the scan data of their files, filled by the stand-in ModLoader.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.ModFileScanData;

public class ModList {
	private static ModList INSTANCE = new ModList(List.of(), List.of());
	private final List<ModContainer> mods;
	private final List<ModFileScanData> scanData;

	private ModList(List<ModContainer> mods, List<ModFileScanData> scanData) {
		this.mods = mods;
		this.scanData = scanData;
	}

	public static ModList of(List<ModContainer> mods, List<ModFileScanData> scanData) {
		INSTANCE = new ModList(List.copyOf(mods), List.copyOf(scanData));
		return INSTANCE;
	}

	public static ModList get() {
		return INSTANCE;
	}

	public boolean isLoaded(String modId) {
		return this.getModContainerById(modId).isPresent();
	}

	public Optional<? extends ModContainer> getModContainerById(String modId) {
		return this.mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
	}

	public List<ModFileScanData> getAllScanData() {
		return this.scanData;
	}
}
