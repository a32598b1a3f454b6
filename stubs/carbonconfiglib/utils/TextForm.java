// Stand-in helper of the config library: the text form of quoted strings, [lists] and {compounds} in a .cfg file.
package carbonconfiglib.utils;

import java.util.ArrayList;
import java.util.List;

public final class TextForm {
	private static final String SPECIAL = ",=[]{}\"#";

	private TextForm() {
	}

	/** Writes a string as it is, or in quotes when it holds a character the text form uses. */
	public static String quote(String value) {
		boolean plain = !value.isEmpty() && value.equals(value.trim());
		for(int i = 0; plain && i < value.length(); i++) {
			char c = value.charAt(i);
			plain = SPECIAL.indexOf(c) < 0 && c != '\n';
		}
		return plain ? value : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
	}

	public static String unquote(String text) {
		text = text.trim();
		if(text.length() < 2 || text.charAt(0) != '"' || text.charAt(text.length() - 1) != '"')
			return text;
		StringBuilder builder = new StringBuilder();
		for(int i = 1; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if(c == '\\' && i + 1 < text.length() - 1) {
				c = text.charAt(++i);
				if(c == 'n')
					c = '\n';
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/** Open brackets left at the end of the text, quoted parts skipped; above 0 the value goes on in the next line. */
	public static int depth(CharSequence text) {
		int depth = 0;
		boolean quoted = false;
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if(quoted) {
				if(c == '\\') i++;
				else if(c == '"') quoted = false;
			}
			else if(c == '"') quoted = true;
			else if(c == '[' || c == '{') depth++;
			else if(c == ']' || c == '}') depth--;
		}
		return depth;
	}

	/** Splits "[a, b]" (or "{a, b}") into its top-level items; null when the text is not enclosed in the brackets. */
	public static List<String> split(String text, char open, char close) {
		text = text.trim();
		if(text.length() < 2 || text.charAt(0) != open || text.charAt(text.length() - 1) != close)
			return null;
		List<String> result = new ArrayList<>();
		int start = 1;
		for(int i = 1; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if(c == '"' || c == '[' || c == '{') {
				int end = skip(text, i);
				if(end < 0)
					return null;
				i = end;
			}
			else if(c == ']' || c == '}')
				return null;
			else if(c == ',') {
				add(result, text.substring(start, i));
				start = i + 1;
			}
		}
		add(result, text.substring(start, text.length() - 1));
		return result;
	}

	private static int skip(String text, int start) {
		int depth = 0;
		boolean quoted = false;
		for(int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if(quoted) {
				if(c == '\\') i++;
				else if(c == '"') quoted = false;
				if(!quoted && depth == 0)
					return i;
			}
			else if(c == '"') quoted = true;
			else if(c == '[' || c == '{') depth++;
			else if((c == ']' || c == '}') && --depth == 0)
				return i;
		}
		return -1;
	}

	private static void add(List<String> list, String item) {
		item = item.trim();
		if(!item.isEmpty())
			list.add(item);
	}
}
