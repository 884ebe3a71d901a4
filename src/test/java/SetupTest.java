/*
 * Drives the emulated phone through the player-slot menu and the board-settings menu with key
 * presses, checking after each step the canvas screen number and the text of the menu items
 * involved. Both tests first select item 0 and press FIRE. They then move by item value through
 * Phone.select and Phone.cycleTo, so each step depends on the menu state the step before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SetupTest extends OnePhoneTest {

	/**
	 * Slot 1 keeps its player, slot 2 cycles through the types but never becomes empty, and a
	 * named slot opens name entry, whose text is kept.
	 */
	@Test
	public void playerSetup() throws Exception {
		Phone.select(0);
		Phone.key(Phone.FIRE);
		assertEquals(5, DotsAndBoxesCanvas.screen);
		// Slot 1's text is kept so the test can check that RIGHT and then LEFT leave the same
		// player in place.
		final String first = Phone.item(Phone.SLOT);
		Phone.select(Phone.SLOT);
		Phone.keys(Phone.RIGHT, Phone.LEFT);
		assertEquals(first, Phone.item(Phone.SLOT));

		Phone.select(Phone.SLOT + 1);
		assertEquals("2. " + GameStrings.playerTypeNames[0], Phone.item(Phone.SLOT + 1));
		// Each RIGHT from type 0 gives, in order, types 1 and 2, the stored name names[1], type 5,
		// and then type 0 again. Types 3 and 4 never appear in this slot.
		final String[] right = { GameStrings.playerTypeNames[1], GameStrings.playerTypeNames[2], GameStrings.names[1],
			GameStrings.playerTypeNames[5], GameStrings.playerTypeNames[0] };
		for (int i = 0; i < right.length; i++) {
			Phone.key(Phone.RIGHT);
			assertEquals("2. " + right[i], Phone.item(Phone.SLOT + 1));
		}
		// Going backwards from type 0, three LEFT presses give type 5, then the name, then type 2.
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals("2. " + GameStrings.playerTypeNames[2], Phone.item(Phone.SLOT + 1));
		Phone.cycleTo(Phone.SLOT + 2, GameStrings.playerTypeNames[3]);

		Phone.cycleTo(Phone.SLOT + 1, GameStrings.names[1]);
		// The name is read before editing because the edited text is expected to extend it.
		final String name = GameStrings.names[1];
		Phone.key(Phone.FIRE);
		assertEquals(12, DotsAndBoxesCanvas.screen);
		// The keys are expected to add exactly "BA" to the old name, so entry starts with that
		// name already in place.
		Phone.keys('2', '2', Phone.RIGHT, '2', '9', Phone.RIGHT_SOFT);
		assertEquals(name + "BA", TextInput.getText());
		Phone.key(Phone.FIRE);
		assertEquals(5, DotsAndBoxesCanvas.screen);
		// FIRE writes the text back into GameStrings.names[1] itself, so the slot label shows the
		// changed name too.
		assertEquals(name + "BA", GameStrings.names[1]);
		assertEquals("2. " + name + "BA", Phone.item(Phone.SLOT + 1));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, DotsAndBoxesCanvas.screen);
	}

	/**
	 * Columns and rows wrap within 2..20, style and rule cycle, the area rule turns strict
	 * generation off, the generation shares cycle both ways, and FIRE on an item shows its
	 * information until back returns to it.
	 */
	@Test
	public void boardSettings() throws Exception {
		Phone.select(0);
		Phone.key(Phone.FIRE);
		Phone.select(3);
		Phone.key(Phone.FIRE);
		assertEquals(9, DotsAndBoxesCanvas.screen);
		// Columns wrap both ways: LEFT from 2 gives 20, and RIGHT from 20 gives 2.
		Phone.cycleTo(Phone.COLUMNS, GameStrings.columnsLabel + 2);
		Phone.key(Phone.LEFT);
		assertEquals(GameStrings.columnsLabel + 20, Phone.item(Phone.COLUMNS));
		Phone.key(Phone.RIGHT);
		assertEquals(GameStrings.columnsLabel + 2, Phone.item(Phone.COLUMNS));
		Phone.cycleTo(Phone.ROWS, GameStrings.rowsLabel + 20);
		Phone.key(Phone.RIGHT);
		assertEquals(GameStrings.rowsLabel + 2, Phone.item(Phone.ROWS));

		Phone.cycleTo(Phone.STYLE, GameStrings.styleNames[0]);
		// LEFT from style 0 wraps to the last style, index 2.
		Phone.key(Phone.LEFT);
		assertEquals(GameStrings.styleNames[2], Phone.item(Phone.STYLE));

		Phone.cycleTo(Phone.RULE, GameStrings.ruleNames[1]);
		assertEquals(GameStrings.strictLabel + GameStrings.offText, Phone.item(134217771));
		Phone.select(134217771);
		// RIGHT here leaves strict off and opens screen 15, the same screen FIRE opens on STYLE
		// below. RIGHT_SOFT closes it.
		Phone.key(Phone.RIGHT);
		assertEquals(GameStrings.strictLabel + GameStrings.offText, Phone.item(134217771));
		assertEquals(15, DotsAndBoxesCanvas.screen);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.cycleTo(Phone.RULE, GameStrings.ruleNames[0]);
		assertEquals(GameStrings.strictLabel + GameStrings.onText, Phone.item(134217771));

		// Each pair cycles the first value but reads the text from the second, for example
		// 134217761 and then item 33.
		final int[][] shares = { { 134217761, 33 }, { 134217760, 32 } };
		final String[][] names = { GameStrings.holesNames, GameStrings.linesNames };
		final String[] labels = { GameStrings.holesLabel, GameStrings.linesLabel };
		for (int i = 0; i < 2; i++) {
			Phone.cycleTo(shares[i][0], names[i][0]);
			// LEFT from entry 0 wraps to entry 3, and RIGHT brings it back to 0.
			Phone.key(Phone.LEFT);
			assertEquals(labels[i] + names[i][3], Phone.item(shares[i][1]));
			Phone.key(Phone.RIGHT);
			assertEquals(labels[i] + names[i][0], Phone.item(shares[i][1]));
		}

		Phone.select(Phone.STYLE);
		Phone.key(Phone.FIRE);
		assertEquals(15, DotsAndBoxesCanvas.screen);
		assertEquals(GameStrings.styleNames[2], Phone.item(Phone.STYLE));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(9, DotsAndBoxesCanvas.screen);
		// Back returns to the item that was opened, not the top of the list.
		assertEquals(Phone.STYLE, ListMenu.getSelectedValue());
		assertFalse(DotsAndBoxesCanvas.dialogOpen);
	}
}
