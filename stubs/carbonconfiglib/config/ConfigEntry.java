// Stand-in for carbonconfiglib's ConfigEntry and its typed values: a keyed value with default, comment, range or
// selection, suggestions and client-sync flag, and its text form in the .cfg file.
package carbonconfiglib.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.api.ISuggestionProvider;
import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.TextForm;

public abstract class ConfigEntry<T> {
	static final Logger LOGGER = LogManager.getLogger("CarbonConfig");
	final String key;
	final T defaultValue;
	final String[] comment;
	final List<ISuggestionProvider> suggestions = new ArrayList<>();
	IConfigSelector selection;
	boolean clientSynced;
	T value;

	protected ConfigEntry(String key, T defaultValue, String... comment) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
		this.comment = comment;
	}

	public String getKey() {
		return this.key;
	}

	public T getValue() {
		return this.value;
	}

	/** A value outside the range or the selection is rejected and the old one stays. */
	public void set(T value) {
		if(value != null && this.isValid(value))
			this.value = value;
	}

	public ConfigEntry<T> setSelection(IConfigSelector selection) {
		this.selection = selection;
		return this;
	}

	public ConfigEntry<T> addSuggestionProvider(ISuggestionProvider provider) {
		this.suggestions.add(provider);
		return this;
	}

	/** Marks the entry as one each client sets for itself; the result reads it per player. */
	@SuppressWarnings("unchecked")
	public <S extends ConfigEntry<T>> SyncedConfig<S> setClientSynced() {
		this.clientSynced = true;
		return new SyncedConfig<>((S)this);
	}

	protected boolean isValid(T value) {
		return true;
	}

	/** Fits a value read from the file into the entry (ranges clamp it). */
	protected T fit(T value) {
		return value;
	}

	protected abstract String serialize(T value);

	protected abstract ParseResult<T> parse(String text);

	/** Sets the value from its text form; a bad text leaves the value as it is. */
	ParseResult<T> load(String text) {
		ParseResult<T> result = this.parse(text);
		if(result.hasError())
			return result;
		T value = this.fit(result.getValue());
		if(!this.isValid(value))
			return ParseResult.error(text, "Value isn't allowed here");
		this.value = value;
		return result;
	}

	String save() {
		return this.serialize(this.value);
	}

	static String writeList(List<String> items, boolean newLined) {
		if(items.isEmpty())
			return "[]";
		StringJoiner joiner = newLined ? new StringJoiner(",\n\t", "[\n\t", "\n]") : new StringJoiner(", ", "[", "]");
		items.forEach(joiner::add);
		return joiner.toString();
	}

	static <E> ParseResult<List<E>> parseList(String text, Function<String, ParseResult<E>> parser, boolean skipBad) {
		List<String> items = TextForm.split(text, '[', ']');
		if(items == null)
			return ParseResult.error(text, "Expected a [list]");
		List<E> values = new ArrayList<>();
		for(String item : items) {
			ParseResult<E> value = parser.apply(item);
			if(!value.hasError())
				values.add(value.getValue());
			else if(!skipBad)
				return value.onlyError();
		}
		return ParseResult.success(values);
	}

	static <E extends Enum<E>> ParseResult<E> parseEnum(Class<E> type, String text) {
		for(E constant : type.getEnumConstants()) {
			if(constant.name().equalsIgnoreCase(text.trim()))
				return ParseResult.success(constant);
		}
		return ParseResult.error(text, "Not one of " + List.of(type.getEnumConstants()));
	}

	public static class BoolValue extends ConfigEntry<Boolean> {
		public BoolValue(String key, boolean defaultValue, String... comment) {
			super(key, defaultValue, comment);
		}

		public boolean get() {
			return this.value;
		}

		@Override
		protected String serialize(Boolean value) {
			return value.toString();
		}

		@Override
		protected ParseResult<Boolean> parse(String text) {
			if(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
				return ParseResult.success(Boolean.parseBoolean(text));
			return ParseResult.error(text, "Not true or false");
		}
	}

	public static class IntValue extends ConfigEntry<Integer> {
		int min = Integer.MIN_VALUE;
		int max = Integer.MAX_VALUE;

		public IntValue(String key, int defaultValue, String... comment) {
			super(key, defaultValue, comment);
		}

		public int get() {
			return this.value;
		}

		public IntValue setRange(int min, int max) {
			this.min = min;
			this.max = max;
			return this;
		}

		public IntValue setMin(int min) {
			this.min = min;
			return this;
		}

		public int getMin() {
			return this.min;
		}

		public int getMax() {
			return this.max;
		}

		@Override
		protected boolean isValid(Integer value) {
			return value >= this.min && value <= this.max;
		}

		@Override
		protected Integer fit(Integer value) {
			return Math.max(this.min, Math.min(this.max, value));
		}

		@Override
		protected String serialize(Integer value) {
			return value.toString();
		}

		@Override
		protected ParseResult<Integer> parse(String text) {
			try {
				return ParseResult.success(Integer.parseInt(text.trim()));
			}
			catch(NumberFormatException e) {
				return ParseResult.error(text, "Not a whole number");
			}
		}
	}

	public static class DoubleValue extends ConfigEntry<Double> {
		double min = -Double.MAX_VALUE;
		double max = Double.MAX_VALUE;

		public DoubleValue(String key, double defaultValue, String... comment) {
			super(key, defaultValue, comment);
		}

		public double get() {
			return this.value;
		}

		public DoubleValue setRange(double min, double max) {
			this.min = min;
			this.max = max;
			return this;
		}

		public double getMin() {
			return this.min;
		}

		public double getMax() {
			return this.max;
		}

		@Override
		protected boolean isValid(Double value) {
			return value >= this.min && value <= this.max;
		}

		@Override
		protected Double fit(Double value) {
			return Math.max(this.min, Math.min(this.max, value));
		}

		@Override
		protected String serialize(Double value) {
			return value.toString();
		}

		@Override
		protected ParseResult<Double> parse(String text) {
			try {
				return ParseResult.success(Double.parseDouble(text.trim()));
			}
			catch(NumberFormatException e) {
				return ParseResult.error(text, "Not a number");
			}
		}
	}

	public static class StringValue extends ConfigEntry<String> {
		public StringValue(String key, String defaultValue, String... comment) {
			super(key, defaultValue, comment);
		}

		public String get() {
			return this.value;
		}

		@Override
		protected boolean isValid(String value) {
			return this.selection == null || this.selection.isValid(value);
		}

		@Override
		protected String serialize(String value) {
			return TextForm.quote(value);
		}

		@Override
		protected ParseResult<String> parse(String text) {
			return ParseResult.success(TextForm.unquote(text));
		}
	}

	public static class EnumValue<E extends Enum<E>> extends ConfigEntry<E> {
		final Class<E> type;

		public EnumValue(String key, E defaultValue, Class<E> type, String... comment) {
			super(key, defaultValue, comment);
			this.type = type;
		}

		public E get() {
			return this.value;
		}

		@Override
		protected String serialize(E value) {
			return value.name();
		}

		@Override
		protected ParseResult<E> parse(String text) {
			return parseEnum(this.type, text);
		}
	}

	public static class EnumList<E extends Enum<E>> extends ConfigEntry<List<E>> {
		final Class<E> type;

		public EnumList(String key, List<E> defaultValue, Class<E> type, String... comment) {
			super(key, defaultValue, comment);
			this.type = type;
		}

		public List<E> get() {
			return this.value;
		}

		@Override
		protected String serialize(List<E> value) {
			return writeList(value.stream().map(Enum::name).toList(), false);
		}

		@Override
		protected ParseResult<List<E>> parse(String text) {
			return parseList(text, item -> parseEnum(this.type, item), false);
		}
	}

	public static class ArrayValue extends ConfigEntry<String[]> {
		public ArrayValue(String key, String[] defaultValue, String... comment) {
			super(key, defaultValue, comment);
		}

		public String[] get() {
			return this.value;
		}

		@Override
		protected boolean isValid(String[] value) {
			if(this.selection != null) {
				for(String element : value) {
					if(!this.selection.isValid(element))
						return false;
				}
			}
			return true;
		}

		@Override
		protected String serialize(String[] value) {
			return writeList(List.of(value).stream().map(TextForm::quote).toList(), false);
		}

		@Override
		protected ParseResult<String[]> parse(String text) {
			ParseResult<List<String>> list = parseList(text, item -> ParseResult.success(TextForm.unquote(item)), false);
			return list.hasError() ? list.onlyError() : ParseResult.success(list.getValue().toArray(String[]::new));
		}
	}

	public static class ParsedValue<T> extends ConfigEntry<T> {
		final IConfigSerializer<T> serializer;

		public ParsedValue(String key, T defaultValue, IConfigSerializer<T> serializer, String... comment) {
			super(key, defaultValue, comment);
			this.serializer = serializer;
		}

		public T get() {
			return this.value;
		}

		@Override
		protected String serialize(T value) {
			return this.serializer.serialize(value);
		}

		@Override
		protected ParseResult<T> parse(String text) {
			return this.serializer.deserialize(text);
		}
	}

	public static class ParsedArray<T> extends ConfigEntry<List<T>> {
		final IConfigSerializer<T> serializer;

		public ParsedArray(String key, List<T> defaultValue, IConfigSerializer<T> serializer, String... comment) {
			super(key, defaultValue, comment);
			this.serializer = serializer;
		}

		public List<T> get() {
			return this.value;
		}

		/** A map view keyed by key(element); it follows every set and load. */
		public <K, V> MappedConfig<K, V> createdMappedConfig(ConfigHandler handler, Function<T, K> key, Function<T, V> value) {
			return new MappedConfig<>(this, key, value);
		}

		@Override
		protected String serialize(List<T> value) {
			return writeList(value.stream().map(this.serializer::serialize).toList(), true);
		}

		/** Elements that fail to parse are left out (and logged); the others are kept. */
		@Override
		protected ParseResult<List<T>> parse(String text) {
			return parseList(text, item -> {
				ParseResult<T> element = this.serializer.deserialize(item);
				if(element.hasError())
					LOGGER.warn("Entry [" + this.key + "] drops " + element);
				return element;
			}, true);
		}
	}
}
