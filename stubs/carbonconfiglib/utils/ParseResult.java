// Stand-in for carbonconfiglib's ParseResult: a parsed value or the error that stopped the parse.
package carbonconfiglib.utils;

import java.util.function.Function;

public final class ParseResult<T> {
	private final T value;
	private final String input;
	private final Exception error;

	private ParseResult(T value, String input, Exception error) {
		this.value = value;
		this.input = input;
		this.error = error;
	}

	public static <T> ParseResult<T> success(T value) {
		return new ParseResult<>(value, null, null);
	}

	/** An error for the text that could not be parsed. */
	public static <T> ParseResult<T> error(String input, String message) {
		return new ParseResult<>(null, input, new IllegalArgumentException(message));
	}

	/** Success (true) when valid, else an error made by the factory from the message. */
	public static ParseResult<Boolean> result(boolean valid, Function<String, ? extends Exception> error, String message) {
		return valid ? success(true) : new ParseResult<>(false, null, error.apply(message));
	}

	public boolean hasError() {
		return this.error != null;
	}

	/** The same error typed for another result. */
	public <R> ParseResult<R> onlyError() {
		return new ParseResult<>(null, this.input, this.error);
	}

	public <R> R map(Function<T, R> mapper) {
		return mapper.apply(this.value);
	}

	public T getValue() {
		return this.value;
	}

	public Exception getError() {
		return this.error;
	}

	@Override
	public String toString() {
		return this.error == null ? String.valueOf(this.value) : "[" + this.input + "]: " + this.error.getMessage();
	}
}
