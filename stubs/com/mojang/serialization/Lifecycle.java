// Stand-in for DataFixerUpper's Lifecycle: how stable a loaded setting is.
package com.mojang.serialization;

/**
 * Unlike DataFixerUpper's, has no deprecated() or add().
 */
public class Lifecycle {
	private static final Lifecycle STABLE = new Lifecycle("stable");
	private static final Lifecycle EXPERIMENTAL = new Lifecycle("experimental");
	private final String name;

	private Lifecycle(String name) {
		this.name = name;
	}

	public static Lifecycle stable() {
		return STABLE;
	}

	public static Lifecycle experimental() {
		return EXPERIMENTAL;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
