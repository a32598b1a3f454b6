// Stand-in for carbonconfiglib's IStructuredData: the layout of a compound config value and its text form.
package carbonconfiglib.utils.structure;

import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.ParsedCollections.ParsedMap;

public interface IStructuredData {
	/** Parses "{key=value, ...}" into typed values. */
	ParseResult<ParsedMap> parse(String text);

	String write(ParsedMap map);

	enum EntryDataType {
		STRING,
		FLOAT,
		ENUM
	}
}
