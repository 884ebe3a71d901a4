import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	/** J1: the MIDlet loads, asks for sound, shows logo and title, and reaches the main menu. */
	@Test
	public void startReachesMainMenu() throws Exception {
		Phone.startToMenu();
		assertEquals(4, DotsAndBoxesCanvas.screen);
		assertEquals(GameStrings.selectText, DotsAndBoxesCanvas.leftMessage);
		assertEquals(GameStrings.exitText, DotsAndBoxesCanvas.rightMessage);
	}
}
