// Stand-in for carbonconfiglib's IConfigSelector: the values a string (or each element of an array) entry may take.
package carbonconfiglib.config;

import java.util.Set;

public interface IConfigSelector {
	boolean isValid(String value);

	static IConfigSelector simple(String... values) {
		Set<String> valid = Set.of(values);
		return valid::contains;
	}

	/** For array entries: each element must be one of the values. */
	static IConfigSelector array(String[] values) {
		return simple(values);
	}
}
