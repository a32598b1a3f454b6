package velrifen.client.helpers;

import java.util.List;

import velrifen.common.tracker.types.IWorldEntry;

/**
 * A screen that takes the per-type counts of a dimension from the server.
 */
public interface IWorldAcceptor {
	void acceptWorldData(int type, List<IWorldEntry> data);
}
