/*
 * Turns the grid off, declines the exit dialog once, then accepts it. It then checks that the
 * settings stored on exit restore a cleared name and the grid value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	/** The right soft key asks first; Yes closes the MIDlet, which stores the settings that the next start loads. */
	@Test
	public void exitAsksAndKeepsTheSettings() throws Exception {
		final DotsAndBoxesCanvas canvas = Phone.startToMenu();
		Phone.select(35);
		Phone.key(Phone.FIRE);
		Phone.cycleTo(134217774, GameStrings.offText);
		Phone.backToMenu();
		Phone.key(Phone.RIGHT_SOFT);
		assertTrue(DotsAndBoxesCanvas.dialogOpen);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, DotsAndBoxesCanvas.screen);
		assertTrue(DotsAndBoxes.running);
		Phone.key(Phone.RIGHT_SOFT);
		// press, not key: key waits for painted frames, which may stop once Yes closes the MIDlet.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the settings", () -> RecordStoreHelper.readRecord("DnBSettings") != null);
		assertFalse(DotsAndBoxes.running);

		final String name = GameStrings.names[0];
		// Both values are overwritten so the asserts below pass only if loadSettings reads them
		// back from the stored record.
		GameStrings.names[0] = "";
		DotsAndBoxesCanvas.showGrid = true;
		canvas.loadSettings();
		assertEquals(name, GameStrings.names[0]);
		assertFalse(DotsAndBoxesCanvas.showGrid);
	}
}
