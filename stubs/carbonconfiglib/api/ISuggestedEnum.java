// Stand-in for carbonconfiglib's ISuggestedEnum: an enum that gives its constants display names.
package carbonconfiglib.api;

public interface ISuggestedEnum<E> {
	String getName(E value);
}
