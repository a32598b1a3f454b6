/*
 * Tests the list, cycle-button and text-field widgets in this test JVM, with no launched process.
 * A client instance is made once, or the existing one reused, to supply the font and screen
 * handling. Named is a minimal entry whose search matches a prefix of its lower-cased name.
 * ListState is checked for filtering, search, sorting, selection, grid hit-testing and scrolling.
 * CycleButton is checked for key stepping, and TextState for filter and correction behaviour.
 */
package velrifen.base.impl.comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import velrifen.base.impl.BasePregenScreen;

class ListWidgetsTest {
	static Minecraft mc;

	@BeforeAll
	static void client() {
		// Minecraft.getInstance is a static singleton, so an instance already made in this JVM is
		// reused instead of building a second one.
		mc = Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft(new File("target/test-client"), 854, 480);
	}

	static class Named extends PregenList.ListEntry<Named> {
		final String name;
		final int count;

		Named(String name, int count) {
			this.name = name;
			this.count = count;
		}

		@Override
		protected boolean containsSearch(String search) {
			// Only the name is lower-cased here. The upper-case search "OAK_P" below can only
			// match if the list state lower-cases the search before this call.
			return this.name.toLowerCase().startsWith(search);
		}

		@Override
		public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTicks) {
		}
	}

	static List<String> names(List<Named> entries) {
		return entries.stream().map(entry -> entry.name).toList();
	}

	@Test
	void searchFilterAndSortDecideWhatTheListShows() {
		Named log = new Named("oak_log", 5), planks = new Named("Oak_planks", 9), stone = new Named("stone", 1);
		// The filter drops stone (count 1) before any search is applied.
		PregenList.ListState<Named> state = new PregenList.ListState<>(List.of(log, planks, stone)).withFilter(entry -> entry.count > 1);
		assertEquals(List.of("oak_log", "Oak_planks"), names(state.getVisibleNodes()));
		state.search("OAK_P");
		assertEquals(List.of("Oak_planks"), names(state.getVisibleNodes()), "the search is matched lower-cased");
		// An empty search shows every filtered entry again. Sorting by count, reversed, puts 9
		// before 5.
		state.search("").sort(Comparator.comparingInt((Named entry) -> entry.count).reversed());
		assertEquals(List.of("Oak_planks", "oak_log"), names(state.getVisibleNodes()));
		state.setSelected(stone);
		// Stone is not in the new list, so the selection set just before is cleared.
		state.replace(List.of(log));
		assertNull(state.getSelected(), "a selection that is no longer listed is dropped");
	}

	@Test
	void gridCellsAreFoundUnderTheMouse() {
		Named[] entries = {new Named("a", 2), new Named("b", 2), new Named("c", 2), new Named("d", 2), new Named("e", 2)};
		// The row width of 110 holds two cells 55 wide, each 20 high. The five entries therefore
		// lay out as a b / c d / e.
		PregenList.ListState<Named> state = new PregenList.ListState<>(20, entries).setRowWidth(110).setItemWidth(55);
		BasePregenScreen screen = new BasePregenScreen(Component.empty()) {
			@Override
			protected void init() {
				super.init();
				// The list area starts at y = 10 and is 100 high, which is where the 10 in the
				// positions below comes from.
				this.listArea(0, 10, 200, 100, state);
			}
		};
		mc.setScreen(screen);
		PregenList<Named> list = state.getOwner();
		int left = list.getRowLeft();
		// Two 55-wide cells per row, 20 high, starting 4 below the top: the second row's right cell is "d".
		assertSame(entries[3], list.getEntryAtPos(left + 60, 10 + 4 + 25));
		// An offset of 45 below the start falls in the third row (40 to 59), and x + 5 falls in
		// the first cell, so the slot is 2 * 2 + 0 = 4, which is "e".
		assertSame(entries[4], list.getEntryAtPos(left + 5, 10 + 4 + 45));
		// The third row's second cell would be slot 5, and only five entries (0 to 4) exist.
		assertNull(list.getEntryAtPos(left + 60, 10 + 4 + 45), "the last row has one cell");
		// Three rows of 20 make 60 pixels, which fits within 100, so no scrolling is possible.
		assertEquals(0, list.getMaxScroll(), "three rows of 20 fit into 100");
		// The screen is cleared so that later tests do not run with it open on the shared client.
		mc.setScreen(null);
	}

	@Test
	void aRightClickBesideACycleButtonDoesNotTurnItsKeyPressBackwards() {
		CycleButton<String> button = new CycleButton<>(0, 0, 50, 20, List.of("a", "b", "c"), "a", Component::literal, null);
		// A right click (button 1) at 100, 100 lies outside the 50x20 button at 0, 0, so it must
		// not be taken.
		assertFalse(button.mouseClicked(100, 100, 1));
		button.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
		// "a" stepped forward once gives "b", which shows the click beside the button left no
		// backward direction behind.
		assertEquals("b", button.getValue(), "enter steps forward");
	}

	@Test
	void textFieldFiltersAndCorrectsWhatIsTyped() {
		PregenText.TextState radius = new PregenText.TextState("-5", PregenText.TextState.numberFilter(false));
		// numberFilter(false) accepted "-5", but numberFilter(true) rejects it, so the given
		// default "100" takes its place.
		radius.setFilter(PregenText.TextState.numberFilter(true), "100");
		assertEquals("100", radius.getValue(), "a value the new filter rejects falls back to the default");

		// The value is limited to three characters, filtered as RGB with "0" as the default, and
		// corrected after each change.
		PregenText.TextState red = new PregenText.TextState().setMaxLength(3).setFilter(PregenText.TextState.rgbFilter(), "0").apply(PregenText.TextState::handleRGBCorrection);
		PregenText field = new PregenText(mc.font, 0, 0, 30, 12, red);
		field.setFocused(true);
		// The field is emptied first, so the result depends only on the typed characters.
		field.setValue("");
		for(char c : "3x07".toCharArray())
			field.charTyped(c, 0);
		// Typing 3, x, 0, 7 keeps 3, refuses x, and reaches 307. Since that is above the channel
		// maximum of 255, it is corrected to 255.
		assertEquals("255", red.getValue(), "the letter is refused and 307 is lowered to 255");
		assertEquals("255", field.getValue());
	}
}
