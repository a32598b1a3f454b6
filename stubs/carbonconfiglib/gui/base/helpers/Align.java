// Stand-in for carbonconfiglib's Align: placement of an element at the start, centre or end of a space.
package carbonconfiglib.gui.base.helpers;

public enum Align {
	START,
	CENTER,
	END;

	/** How far an element of that width reaches back from its anchor. */
	public float align(float width) {
		return this == START ? 0F : (this == CENTER ? width / 2F : width);
	}

	/** Where an element of size elementSize starts inside the space [start, start + size]. */
	public float alignStart(float start, float size, float elementSize) {
		return start + (this == START ? 0F : (this == CENTER ? (size - elementSize) / 2F : size - elementSize));
	}

	public int alignStart(int start, int size, int elementSize) {
		return start + (this == START ? 0 : (this == CENTER ? (size - elementSize) / 2 : size - elementSize));
	}
}
