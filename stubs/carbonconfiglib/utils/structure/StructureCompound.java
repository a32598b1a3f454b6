// Stand-in for carbonconfiglib's StructureCompound: named, typed fields of a compound config value, parsed from and written to "{key=value, ...}".
package carbonconfiglib.utils.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import carbonconfiglib.api.ISuggestionProvider;
import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.ParsedCollections.ParsedList;
import carbonconfiglib.utils.ParsedCollections.ParsedMap;
import carbonconfiglib.utils.TextForm;

/**
 * Parses "{key=value, ...}" by splitting the top-level items with TextForm, matching each key to
 * the declared fields and letting that field parse its value: FLOAT as a number, ENUM by
 * case-insensitive constant name, STRING as the unquoted text, or through a variants parser. An
 * item with no '=' or a value that fails ends the parse with that error. An item whose key names
 * no field is skipped, and a repeated key keeps its last value. write emits the present fields in
 * declaration order, on one line, or one per line when newLined is set.
 */
public class StructureCompound implements IStructuredData {
	final List<Field> fields;
	final boolean newLined;

	StructureCompound(List<Field> fields, boolean newLined) {
		this.fields = fields;
		this.newLined = newLined;
	}

	@Override
	public ParseResult<ParsedMap> parse(String text) {
		List<String> items = TextForm.split(text, '{', '}');
		if(items == null)
			return ParseResult.error(text, "Expected {key=value, ...}");
		ParsedMap map = new ParsedMap();
		for(String item : items) {
			int split = item.indexOf('=');
			if(split < 0)
				return ParseResult.error(item, "Expected key=value");
			String key = item.substring(0, split).trim();
			for(Field field : this.fields) {
				if(!field.name.equals(key))
					continue;
				ParseResult<?> value = field.parse(item.substring(split + 1).trim());
				if(value.hasError())
					return value.onlyError();
				map.put(key, value.getValue());
			}
		}
		return ParseResult.success(map);
	}

	@Override
	public String write(ParsedMap map) {
		StringJoiner joiner = this.newLined ? new StringJoiner(",\n\t\t", "{\n\t\t", "\n\t}") : new StringJoiner(", ", "{", "}");
		for(Field field : this.fields) {
			Object value = map.get(field.name);
			if(value != null)
				joiner.add(field.name + "=" + field.write(value));
		}
		return joiner.toString();
	}

	static class Field {
		final String name;
		final EntryDataType type;
		final Class<?> valueType;
		final boolean list;
		final Function<String, ParseResult<?>> parser;
		final Function<Object, String> writer;
		final List<ISuggestionProvider> suggestions = new ArrayList<>();
		String[] comments = new String[0];
		boolean unique;

		Field(String name, EntryDataType type, Class<?> valueType, boolean list, Function<String, ParseResult<?>> parser, Function<Object, String> writer) {
			this.name = name;
			this.type = type;
			this.valueType = valueType;
			this.list = list;
			this.parser = parser;
			this.writer = writer;
		}

		ParseResult<?> parse(String text) {
			if(this.list) {
				List<String> items = TextForm.split(text, '[', ']');
				if(items == null)
					return ParseResult.error(text, "[" + this.name + "] expects a [list]");
				List<Object> values = new ArrayList<>();
				for(String item : items) {
					ParseResult<?> value = this.parseSingle(item);
					if(value.hasError())
						return value;
					values.add(value.getValue());
				}
				return ParseResult.success(new ParsedList(values));
			}
			return this.parseSingle(text);
		}

		private ParseResult<?> parseSingle(String text) {
			String plain = TextForm.unquote(text);
			if(this.parser != null)
				return this.parser.apply(plain);
			switch(this.type) {
				case FLOAT:
					try {
						return ParseResult.success(Float.parseFloat(plain));
					}
					catch(NumberFormatException e) {
						return ParseResult.error(plain, "[" + this.name + "] isn't a number");
					}
				case ENUM:
					for(Object constant : this.valueType.getEnumConstants()) {
						if(((Enum<?>)constant).name().equalsIgnoreCase(plain))
							return ParseResult.success(constant);
					}
					return ParseResult.error(plain, "[" + this.name + "] isn't one of " + List.of(this.valueType.getEnumConstants()));
				default:
					return ParseResult.success(plain);
			}
		}

		String write(Object value) {
			if(value instanceof ParsedList list) {
				StringJoiner joiner = new StringJoiner(", ", "[", "]");
				list.getValues().forEach(entry -> joiner.add(this.writeSingle(entry)));
				return joiner.toString();
			}
			return this.writeSingle(value);
		}

		private String writeSingle(Object value) {
			if(this.writer != null)
				return TextForm.quote(this.writer.apply(value));
			if(value instanceof Enum<?> constant)
				return constant.name();
			return this.type == EntryDataType.STRING ? TextForm.quote(String.valueOf(value)) : String.valueOf(value);
		}
	}

	public static class CompoundBuilder {
		final List<Field> fields = new ArrayList<>();
		boolean newLined;

		/** Writes each field on its own line. */
		public CompoundBuilder setNewLined(boolean newLined) {
			this.newLined = newLined;
			return this;
		}

		public CompoundBuilder simple(String name, EntryDataType type) {
			this.fields.add(new Field(name, type, null, false, null, null));
			return this;
		}

		public <E extends Enum<E>> CompoundBuilder enums(String name, Class<E> type) {
			this.fields.add(new Field(name, EntryDataType.ENUM, type, false, null, null));
			return this;
		}

		/** A list of enum constants; unique marks it as a set for the config screen. */
		public <E extends Enum<E>> CompoundBuilder listEnum(String name, Class<E> type, boolean unique) {
			Field field = new Field(name, EntryDataType.ENUM, type, true, null, null);
			field.unique = unique;
			this.fields.add(field);
			return this;
		}

		/** A field stored as text of the given type and turned into a value by the parser. */
		@SuppressWarnings("unchecked")
		public <T> CompoundBuilder variants(String name, EntryDataType type, Class<T> valueType, Function<String, ParseResult<T>> parser, Function<T, String> writer) {
			this.fields.add(new Field(name, type, valueType, false, parser::apply, value -> writer.apply((T)value)));
			return this;
		}

		/** Suggestions for the field added last. */
		public CompoundBuilder addSuggestions(ISuggestionProvider... providers) {
			Collections.addAll(this.last().suggestions, providers);
			return this;
		}

		/** Comments for the field added last. */
		public CompoundBuilder setComments(String... comments) {
			this.last().comments = comments;
			return this;
		}

		public StructureCompound build() {
			return new StructureCompound(new ArrayList<>(this.fields), this.newLined);
		}

		private Field last() {
			return this.fields.get(this.fields.size() - 1);
		}
	}
}
