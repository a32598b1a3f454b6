// Stand-in for DataFixerUpper's DynamicOps: how a codec reads and writes one data format (NBT, JSON).
package com.mojang.serialization;

public interface DynamicOps<T> {
	/**
	 * The format's empty value, the start for encoding.
	 */
	T empty();
}
