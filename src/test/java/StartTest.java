import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class StartTest {

	/** The MIDlet loads, asks for sound (No mutes it), shows logo and title, and reaches the main menu. */
	@Test
	public void startReachesMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor("the sound prompt", () -> DotsAndBoxesCanvas.screen == 1 && DotsAndBoxesCanvas.leftMessage != null);
		assertEquals(GameStrings.yesText, DotsAndBoxesCanvas.leftMessage);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, SoundManager.getLevel());
		Phone.waitFor("the title", () -> DotsAndBoxesCanvas.screen == 3);
		Phone.key(Phone.FIRE);
		assertEquals(4, DotsAndBoxesCanvas.screen);
		assertEquals(GameStrings.selectText, DotsAndBoxesCanvas.leftMessage);
		assertEquals(GameStrings.exitText, DotsAndBoxesCanvas.rightMessage);
		assertEquals(0, ListMenu.getSelectedValue());
	}

	/** The string table, loaded as the game loads it, covers every text GameStrings binds. */
	@Test
	public void everyBoundTextIsInTheTable() throws Exception {
		for (Field field : GameStrings.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				final Object value = field.get(null);
				assertNotNull(field.getName(), value);
				if (value instanceof String[]) {
					for (String text : (String[]) value) {
						assertNotNull(field.getName(), text);
					}
				}
			}
		}
	}
}
