// Stand-in for Minecraft's ChunkResult: a loaded chunk, or the reason it is not there.
package net.minecraft.server.level;

import java.util.function.Consumer;
import java.util.function.Function;

public interface ChunkResult<T> {
	static <R> ChunkResult<R> of(R value) {
		return new Success<>(value);
	}

	static <R> ChunkResult<R> error(String error) {
		return new Fail<>(error);
	}

	boolean isSuccess();

	T orElse(T fallback);

	String getError();

	default ChunkResult<T> ifSuccess(Consumer<T> action) {
		if (this.isSuccess()) action.accept(this.orElse(null));
		return this;
	}

	default <R> ChunkResult<R> map(Function<T, R> mapper) {
		return this.isSuccess() ? of(mapper.apply(this.orElse(null))) : error(this.getError());
	}

	record Success<T>(T value) implements ChunkResult<T> {
		@Override
		public boolean isSuccess() {
			return true;
		}

		@Override
		public T orElse(T fallback) {
			return this.value;
		}

		@Override
		public String getError() {
			return null;
		}
	}

	record Fail<T>(String error) implements ChunkResult<T> {
		@Override
		public boolean isSuccess() {
			return false;
		}

		@Override
		public T orElse(T fallback) {
			return fallback;
		}

		@Override
		public String getError() {
			return this.error;
		}
	}
}
