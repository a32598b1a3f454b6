// Stand-in for carbonconfiglib's IWriteBuffer: the buffer a synced config value is written to.
package carbonconfiglib.api.buffer;

import java.util.UUID;

public interface IWriteBuffer {
	void writeBoolean(boolean value);

	void writeFloat(float value);

	void writeString(String value);

	void writeUUID(UUID value);
}
