/*
 * Holds Mixin's global properties in two concurrent maps for the life of the process: one interns
 * one key per name, and the other maps keys to values.
 */
package launcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/**
 * Mixin's global properties, kept in one map for the life of the process.
 */
public class PropertyService implements IGlobalPropertyService {
	private final Map<String, Key> keys = new ConcurrentHashMap<>();
	private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

	@Override
	public IPropertyKey resolveKey(String name) {
		// The same name always yields the same Key instance; as a record, Key is also equal by
		// name.
		return this.keys.computeIfAbsent(name, Key::new);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		return (T) this.values.get(key);
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		// A null value throws NullPointerException, since ConcurrentHashMap holds no nulls;
		// getPropertyString turns a missing value into the default.
		this.values.put(key, value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		return (T) this.values.getOrDefault(key, defaultValue);
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = this.values.get(key);
		return value == null ? defaultValue : value.toString();
	}

	record Key(String name) implements IPropertyKey {
	}
}
