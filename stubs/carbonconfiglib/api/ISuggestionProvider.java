// Stand-in for carbonconfiglib's ISuggestionProvider: offers values (with display names) for a config entry.
package carbonconfiglib.api;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface ISuggestionProvider {
	void provideSuggestions(Consumer<Suggestion> output, Predicate<Suggestion> filter);

	record Suggestion(String name, String value) {
		public static Suggestion namedValue(String name, String value) {
			return new Suggestion(name, value);
		}
	}
}
