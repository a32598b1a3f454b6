// Stand-in for NeoForge's ModifiableStructureInfo: a structure's original info and the info after structure
// modifiers (the stand-in applies no modifiers; the field is what the mod's mixin resets).
package net.neoforged.neoforge.common.world;

public class ModifiableStructureInfo {
	private final StructureInfo originalStructureInfo;
	private StructureInfo modifiedStructureInfo;

	public ModifiableStructureInfo(StructureInfo originalStructureInfo) {
		this.originalStructureInfo = originalStructureInfo;
	}

	public StructureInfo get() {
		return this.modifiedStructureInfo == null ? this.originalStructureInfo : this.modifiedStructureInfo;
	}

	public record StructureInfo(String step) {
	}
}
