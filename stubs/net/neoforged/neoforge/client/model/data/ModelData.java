// Stand-in for NeoForge's ModelData: extra data handed to model quads; the mod passes only the empty one.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
	public static final ModelData EMPTY = new ModelData();

	private ModelData() {
	}
}
