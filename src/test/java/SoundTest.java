/*
 * Checks the sound settings, the in-game music mode and vibration against the emulated phone.
 * Before any test runs, reflection reads SoundManager's private instance so its lastSound can be
 * inspected. The emulator's Device is also wrapped in a proxy that counts vibrate calls. Menu
 * changes made through Phone are then compared with lastSound and with that count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest extends OnePhoneTest {

	/**
	 * Item values of the mode, volume and vibration entries, passed to Phone.cycleTo.
	 */
	private static final int MODE = 134217765, VOLUME = 134217766, VIBRATION = 134217775;

	/**
	 * In these tests lastSound is -1 while no tune plays and otherwise the number of the tune
	 * playing.
	 */
	private static SoundManager player;

	/** Calls of the emulated device's vibrator. */
	private static int vibrations;

	@BeforeClass
	public static void start() throws Exception {
		final Field field = SoundManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		player = (SoundManager) field.get(null);
		// The real device is kept so the proxy can forward every call to it.
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
			(proxy, method, args) -> {
				if (method.getName().equals("vibrate")) {
					vibrations++;
				}
				// Every call, vibrate included, still reaches the real device, so the emulator
				// behaves as before and only the count is added.
				return method.invoke(device, args);
			}));
	}

	/** Yes at the prompt starts at half the levels; the volume cycles off and three levels, stopping and resuming the tune. */
	@Test
	public void volumeStopsAndResumesTheMusic() throws Exception {
		assertEquals(SoundManager.getLevels() / 2, SoundManager.getLevel());
		assertEquals(0, SoundManager.getCurrentSound());
		assertEquals(0, player.lastSound);
		Phone.select(35);
		Phone.key(Phone.FIRE);
		// From level 3, RIGHT wraps to off and stops the tune (-1). RIGHT again gives level 1 and
		// tune 0. LEFT turns it off again, and LEFT once more wraps to 3 and resumes the tune.
		Phone.cycleTo(VOLUME, GameStrings.soundLevelNames[3]);
		Phone.key(Phone.RIGHT);
		assertEquals(GameStrings.soundLabel + GameStrings.soundLevelNames[0], GameStrings.menuItemTexts[38]);
		assertEquals(-1, player.lastSound);
		Phone.key(Phone.RIGHT);
		assertEquals(1, SoundManager.getLevel());
		assertEquals(0, player.lastSound);
		Phone.key(Phone.LEFT);
		assertEquals(-1, player.lastSound);
		Phone.key(Phone.LEFT);
		assertEquals(3, SoundManager.getLevel());
		assertEquals(0, player.lastSound);
	}

	/** In a game the mode switches between tunes and effects only, and 'next tune' steps through the tunes. */
	@Test
	public void musicModeAndNextTune() throws Exception {
		final GameBoard game = Phone.newGame(2, 2, 1, 0, 4);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2001, DotsAndBoxesCanvas.screen);
		// Mode 1 plays no tune, so lastSound stays -1.
		Phone.cycleTo(MODE, GameStrings.modeNames[1]);
		assertEquals(-1, player.lastSound);
		Phone.select(45);
		Phone.key(Phone.FIRE);
		assertEquals(GameStrings.modeLabel + GameStrings.modeNames[0], GameStrings.menuItemTexts[37]);
		final int tune = player.lastSound;
		assertTrue(tune >= 1 && tune <= 3);
		Phone.key(Phone.FIRE);
		// Each FIRE moves to the next tune and wraps after 3: 1 goes to 2, 2 to 3, and 3 to 1.
		assertEquals(tune % 3 + 1, player.lastSound);
		assertEquals(2001, DotsAndBoxesCanvas.screen);
		assertEquals(2, game.state);
	}

	/** A new game's first turn vibrates only while vibration is on. */
	@Test
	public void vibrationGatesTheVibrator() throws Exception {
		Phone.select(35);
		Phone.key(Phone.FIRE);
		Phone.cycleTo(VIBRATION, GameStrings.onText);
		Phone.backToMenu();
		// The count is taken before each new game, so on gives exactly one added call and off
		// gives none.
		int before = vibrations;
		Phone.newGame(2, 2, 1, 0, 4);
		assertEquals(before + 1, vibrations);
		Phone.backToMenu();
		Phone.select(35);
		Phone.key(Phone.FIRE);
		Phone.cycleTo(VIBRATION, GameStrings.offText);
		Phone.backToMenu();
		before = vibrations;
		Phone.newGame(2, 2, 1, 0, 4);
		assertEquals(before, vibrations);
	}
}
