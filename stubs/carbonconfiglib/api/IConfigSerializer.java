// Stand-in for carbonconfiglib's IConfigSerializer: turns a compound config value into its text form and back.
package carbonconfiglib.api;

import java.util.function.BiConsumer;
import java.util.function.Function;

import carbonconfiglib.api.buffer.IReadBuffer;
import carbonconfiglib.api.buffer.IWriteBuffer;
import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.ParsedCollections.ParsedMap;
import carbonconfiglib.utils.structure.IStructuredData;

public interface IConfigSerializer<T> {
	IStructuredData getFormat();

	T getExample();

	ParseResult<T> deserialize(String text);

	String serialize(T value);

	/** The parser may throw; the validator rejects a parsed value. */
	static <T> IConfigSerializer<T> simple(IStructuredData format, T example, Function<ParsedMap, T> parser, Function<T, ParsedMap> writer, Function<T, ParseResult<Boolean>> validator) {
		return new Serializer<>(format, example, map -> {
			T value = parser.apply(map);
			ParseResult<Boolean> valid = validator.apply(value);
			return valid.hasError() ? valid.onlyError() : ParseResult.success(value);
		}, writer, null, null);
	}

	/** As simple, with a parser that may throw and the buffer forms used to sync the value. */
	static <T> IConfigSerializer<T> simpleSync(IStructuredData format, T example, Function<ParsedMap, T> parser, Function<T, ParsedMap> writer, Function<IReadBuffer, T> reader, BiConsumer<IWriteBuffer, T> bufferWriter) {
		return new Serializer<>(format, example, map -> ParseResult.success(parser.apply(map)), writer, reader, bufferWriter);
	}

	static <T> IConfigSerializer<T> withSync(IStructuredData format, T example, Function<ParsedMap, ParseResult<T>> parser, Function<T, ParsedMap> writer, Function<IReadBuffer, T> reader, BiConsumer<IWriteBuffer, T> bufferWriter) {
		return new Serializer<>(format, example, parser, writer, reader, bufferWriter);
	}

	final class Serializer<T> implements IConfigSerializer<T> {
		final IStructuredData format;
		final T example;
		final Function<ParsedMap, ParseResult<T>> parser;
		final Function<T, ParsedMap> writer;
		final Function<IReadBuffer, T> reader;
		final BiConsumer<IWriteBuffer, T> bufferWriter;

		Serializer(IStructuredData format, T example, Function<ParsedMap, ParseResult<T>> parser, Function<T, ParsedMap> writer, Function<IReadBuffer, T> reader, BiConsumer<IWriteBuffer, T> bufferWriter) {
			this.format = format;
			this.example = example;
			this.parser = parser;
			this.writer = writer;
			this.reader = reader;
			this.bufferWriter = bufferWriter;
		}

		@Override
		public IStructuredData getFormat() {
			return this.format;
		}

		@Override
		public T getExample() {
			return this.example;
		}

		@Override
		public ParseResult<T> deserialize(String text) {
			ParseResult<ParsedMap> map = this.format.parse(text);
			if(map.hasError())
				return map.onlyError();
			try {
				return this.parser.apply(map.getValue());
			}
			catch(RuntimeException e) {
				return ParseResult.error(text, String.valueOf(e.getMessage()));
			}
		}

		@Override
		public String serialize(T value) {
			return this.format.write(this.writer.apply(value));
		}
	}
}
