// Stand-in for carbonconfiglib's ConfigSection: a named group of entries and sub sections, with a comment.
package carbonconfiglib.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import carbonconfiglib.api.IConfigSerializer;

public class ConfigSection {
	final String name;
	final Map<String, ConfigEntry<?>> entries = new LinkedHashMap<>();
	final Map<String, ConfigSection> children = new LinkedHashMap<>();
	String[] comment = new String[0];

	public ConfigSection(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public ConfigSection addSubSection(String name) {
		return this.children.computeIfAbsent(name, ConfigSection::new);
	}

	public ConfigSection setComment(String... comment) {
		this.comment = comment;
		return this;
	}

	/** Returns the entry stored under the key: the given one, or the one added before under that key. */
	@SuppressWarnings("unchecked")
	public <T extends ConfigEntry<?>> T add(T entry) {
		return (T)this.entries.computeIfAbsent(entry.getKey(), key -> entry);
	}

	public ConfigEntry.BoolValue addBool(String key, boolean defaultValue, String... comment) {
		return this.add(new ConfigEntry.BoolValue(key, defaultValue, comment));
	}

	public ConfigEntry.IntValue addInt(String key, int defaultValue, String... comment) {
		return this.add(new ConfigEntry.IntValue(key, defaultValue, comment));
	}

	public ConfigEntry.DoubleValue addDouble(String key, double defaultValue, String... comment) {
		return this.add(new ConfigEntry.DoubleValue(key, defaultValue, comment));
	}

	public ConfigEntry.StringValue addString(String key, String defaultValue, String... comment) {
		return this.add(new ConfigEntry.StringValue(key, defaultValue, comment));
	}

	public <E extends Enum<E>> ConfigEntry.EnumValue<E> addEnum(String key, E defaultValue, Class<E> type, String... comment) {
		return this.add(new ConfigEntry.EnumValue<>(key, defaultValue, type, comment));
	}

	public <E extends Enum<E>> ConfigEntry.EnumList<E> addEnumList(String key, List<E> defaultValue, Class<E> type, String... comment) {
		return this.add(new ConfigEntry.EnumList<>(key, defaultValue, type, comment));
	}

	public ConfigEntry.ArrayValue addArray(String key, String[] defaultValue, String... comment) {
		return this.add(new ConfigEntry.ArrayValue(key, defaultValue, comment));
	}

	public <T> ConfigEntry.ParsedValue<T> addParsed(String key, T defaultValue, IConfigSerializer<T> serializer, String... comment) {
		return this.add(new ConfigEntry.ParsedValue<>(key, defaultValue, serializer, comment));
	}

	public <T> ConfigEntry.ParsedArray<T> addParsedArray(String key, List<T> defaultValue, IConfigSerializer<T> serializer, String... comment) {
		return this.add(new ConfigEntry.ParsedArray<>(key, defaultValue, serializer, comment));
	}
}
