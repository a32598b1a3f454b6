// Stand-in for DataFixerUpper's DataResult: the value a codec produced, or its error with what could still be read.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R result;
	private final Supplier<String> error;
	private final R partial;

	private DataResult(R result, Supplier<String> error, R partial) {
		this.result = result;
		this.error = error;
		this.partial = partial;
	}

	public static <R> DataResult<R> success(R result) {
		return new DataResult<>(result, null, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message, R partial) {
		return new DataResult<>(null, message, partial);
	}

	public boolean isSuccess() {
		return this.error == null;
	}

	public Optional<R> result() {
		return Optional.ofNullable(this.result);
	}

	public Optional<String> error() {
		return this.error == null ? Optional.empty() : Optional.of(this.error.get());
	}

	public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
		if (this.error == null) {
			return success(function.apply(this.result));
		}
		return new DataResult<>(null, this.error, this.partial == null ? null : function.apply(this.partial));
	}

	/**
	 * An error that still read something becomes a success with that part; the error is handed to
	 * onError.
	 */
	public DataResult<R> promotePartial(Consumer<String> onError) {
		if (this.error == null || this.partial == null) {
			return this;
		}
		onError.accept(this.error.get());
		return success(this.partial);
	}

	public R getOrThrow() {
		if (this.error != null) {
			throw new IllegalStateException(this.error.get());
		}
		return this.result;
	}
}
