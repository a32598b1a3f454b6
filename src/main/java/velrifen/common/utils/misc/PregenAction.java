/*
 * Lists the pregen actions, each tied to a fixed human-readable label that getName returns.
 */
package velrifen.common.utils.misc;

public enum PregenAction {
	COMMANDS("Commands"), CHUNK_SCANNING("Chunk Scanning"), CHUNK_TP("Chunk Teleportation"), CHUNK_DELETION("Chunk Deletion"), ALL_SCANNING("Dimension Scanning"), ALL_DELETION("Dimesnion Deletion"), DISK_SCAN("Disk Scanning");

	String name;

	PregenAction(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
