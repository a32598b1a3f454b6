// Stand-in for carbonconfiglib's ColorValue: a colour entry written as hex (0xAARRGGBB with alpha, else 0xRRGGBB).
package carbonconfiglib.impl.entries;

import carbonconfiglib.api.ISuggestionProvider;
import carbonconfiglib.config.ConfigEntry;
import carbonconfiglib.utils.ParseResult;

/**
 * A colour entry held as an int: without alpha, serialize writes the low 24 bits as 0xRRGGBB and
 * hex input gets full alpha, while decimal input is kept as given.
 */
public class ColorValue extends ConfigEntry<Integer> {
	private static final String[][] SIMPLE_COLORS = {{"Black", "0xFF000000"}, {"White", "0xFFFFFFFF"}, {"Gray", "0xFF888888"}, {"Red", "0xFFFF0000"}, {"Green", "0xFF00FF00"}, {"Blue", "0xFF0000FF"}, {"Yellow", "0xFFFFFF00"}, {"Transparent Black", "0x76000000"}};
	final boolean alpha;

	public ColorValue(String key, int defaultValue, boolean alpha, String... comment) {
		super(key, defaultValue, comment);
		this.alpha = alpha;
	}

	public int getRGB() {
		return this.getValue() & 0xFFFFFF;
	}

	public int getRGBA() {
		return this.alpha ? this.getValue() : this.getValue() | 0xFF000000;
	}

	public ColorValue addSimpleColorSuggestions() {
		this.addSuggestionProvider((output, filter) -> {
			for(String[] color : SIMPLE_COLORS) {
				ISuggestionProvider.Suggestion suggestion = ISuggestionProvider.Suggestion.namedValue(color[0], color[1]);
				if(filter.test(suggestion))
					output.accept(suggestion);
			}
		});
		return this;
	}

	@Override
	protected String serialize(Integer value) {
		return this.alpha ? String.format("0x%08X", value) : String.format("0x%06X", value & 0xFFFFFF);
	}

	@Override
	protected ParseResult<Integer> parse(String text) {
		String hex = text.trim();
		hex = hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : (hex.startsWith("#") ? hex.substring(1) : null);
		try {
			long value = hex == null ? Long.parseLong(text.trim()) : Long.parseLong(hex, 16);
			return ParseResult.success(this.alpha || hex == null ? (int)value : (int)value | 0xFF000000);
		}
		catch(NumberFormatException e) {
			return ParseResult.error(text, "Not a colour (0xAARRGGBB)");
		}
	}
}
