// Stand-in for carbonconfiglib's IReadBuffer: the buffer a synced config value is read from.
package carbonconfiglib.api.buffer;

import java.util.UUID;

public interface IReadBuffer {
	boolean readBoolean();

	float readFloat();

	String readString();

	UUID readUUID();
}
