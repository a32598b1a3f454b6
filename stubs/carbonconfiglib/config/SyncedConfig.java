// Stand-in for carbonconfiglib's SyncedConfig: a client-synced entry read per player. The stand-in runs client and
// server in one process on one config file, so every player's value is the one in that file.
package carbonconfiglib.config;

import java.util.UUID;

public class SyncedConfig<T extends ConfigEntry<?>> {
	final T entry;

	public SyncedConfig(T entry) {
		this.entry = entry;
	}

	public T get(UUID player) {
		return this.entry;
	}
}
