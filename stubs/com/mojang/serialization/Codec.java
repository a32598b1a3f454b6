// Stand-in for DataFixerUpper's Codec: reads a value from, and writes it to, any format a DynamicOps describes.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> {
	/**
	 * The value read from the input, with what of the input was left over.
	 */
	<T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

	<T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return this.decode(ops, input).map(Pair::getFirst);
	}

	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
		return this.encode(input, ops, ops.empty());
	}
}
