import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** This JVM's phone joins; another phone, in a JVM of its own, hosts over the emulated stack. */
public class BluetoothJoinTest {

	private static RemotePhone host;

	private static String hostAddress;

	@BeforeClass
	public static void start() throws Exception {
		final int port = Phone.startBluetoothServer();
		Phone.startToMenu();
		host = new RemotePhone(port);
		hostAddress = host.get("address");
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	@After
	public void leave() throws Exception {
		Phone.backToMenu();
		while (!host.get("screen").equals("4")) {
			host.send("key " + Phone.RIGHT_SOFT);
		}
	}


	/** Bluetooth, name, device list, search, search again: waits for the host among the found devices and picks it. */
	private static void searchAndPickHost(DotsAndBoxesCanvas canvas) throws Exception {
		Phone.select(1);
		Phone.key(Phone.FIRE);
		assertEquals(12, DotsAndBoxesCanvas.screen);
		Phone.key(Phone.FIRE);
		assertEquals(8, DotsAndBoxesCanvas.screen);
		Phone.select(27);
		Phone.key(Phone.FIRE);
		assertEquals(7, DotsAndBoxesCanvas.screen);
		assertTrue(canvas.bluetooth.isInquiring());
		Phone.waitFor("the end of the search", () -> !canvas.bluetooth.isInquiring());
		// item 0, "Search again", searches once more
		Phone.key(Phone.FIRE);
		assertTrue(canvas.bluetooth.isInquiring());
		Phone.waitFor("the end of the second search", () -> !canvas.bluetooth.isInquiring());
		int index = -1;
		for (int i = 0; i < canvas.bluetooth.getDevices().size(); i++) {
			if (((javax.bluetooth.RemoteDevice) canvas.bluetooth.getDevices().elementAt(i)).getBluetoothAddress().equals(hostAddress)) {
				index = i;
			}
		}
		assertTrue("the host was found", index >= 0);
		for (int i = 0; i <= index; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
	}

	/**
	 * Search, pick the host, join; the host's board appears, this phone plays its own slot,
	 * quitting sends code 5 and the host ends the game; the host is then a known device.
	 */
	@Test
	public void joinPlayQuitAndRememberTheHost() throws Exception {
		final DotsAndBoxesCanvas canvas = Phone.canvas();
		host.send("game 2 2 1 0 5");
		searchAndPickHost(canvas);
		Phone.waitFor("the question to join", () -> GameStrings.noText.equals(DotsAndBoxesCanvas.rightMessage));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("the name sent", () -> DotsAndBoxesCanvas.dialogOpen && GameStrings.cancelText.equals(DotsAndBoxesCanvas.rightMessage)
			&& DotsAndBoxesCanvas.leftMessage == null);
		host.send("begin");
		Phone.waitFor("the host's board", () -> DotsAndBoxesCanvas.screen == 2000);
		final GameBoard game = canvas.game;
		assertEquals(4, game.players[1].type);
		assertEquals(canvas.client.getSlot(), game.codes[1]);

		for (int moves = 0; moves < 2;) {
			if (DotsAndBoxesCanvas.dialogOpen) {
				Phone.key(Phone.FIRE);
			} else if (game.state == 1 && game.board.mode == 0 && game.currentPlayer == 1) {
				Phone.drawAnySide(game.board);
				moves++;
				Phone.waitFor("the move", () -> game.state == 1);
				host.send("wait marks " + Phone.marks(game.board));
			} else if (host.get("turn").equals("true")) {
				host.send("draw");
				moves++;
				Phone.waitFor("the host's move", () -> {
					try {
						return Phone.marks(game.board).equals(host.get("marks"));
					} catch (Exception e) {
						return false;
					}
				});
			} else {
				host.send("key " + Phone.FIRE);
			}
		}

		Phone.quitGame();
		assertTrue(DotsAndBoxesCanvas.dialogOpen);
		host.send("wait right " + GameStrings.backText);
		host.send("key " + Phone.RIGHT_SOFT);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, DotsAndBoxesCanvas.screen);

		assertEquals(hostAddress, ((BluetoothDeviceInfo) BluetoothDiscovery.getKnownDevices().elementAt(0)).getAddress());
		Phone.select(1);
		Phone.keys(Phone.FIRE, Phone.FIRE);
		assertEquals(8, DotsAndBoxesCanvas.screen);
		assertEquals(((BluetoothDeviceInfo) BluetoothDiscovery.getKnownDevices().elementAt(0)).getName().toUpperCase(),
			GameStrings.menuItemTexts[13]);
	}

	/**
	 * The link's framing: the board of a 20x20 game, far longer than the 48-byte packets, arrives
	 * whole through the known device entry; the host's quit (code 6) ends the game here.
	 */
	@Test
	public void bigBoardArrivesWholeAndTheHostQuits() throws Exception {
		final DotsAndBoxesCanvas canvas = Phone.canvas();
		host.send("game 20 20 1 0 5");
		BluetoothDiscovery.rememberDevice(hostAddress, "HOST");
		Phone.select(1);
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.select(13);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the question to join", () -> GameStrings.noText.equals(DotsAndBoxesCanvas.rightMessage));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("the name sent", () -> DotsAndBoxesCanvas.dialogOpen && DotsAndBoxesCanvas.leftMessage == null
			&& GameStrings.cancelText.equals(DotsAndBoxesCanvas.rightMessage));
		host.send("begin");
		Phone.waitFor("the host's board", () -> DotsAndBoxesCanvas.screen == 2000);
		assertEquals(host.get("marks"), Phone.marks(canvas.game.board));
		assertTrue(Phone.marks(canvas.game.board).length() > 20 * 20 * 4);

		host.send("quit");
		Phone.waitFor("the end dialog", () -> DotsAndBoxesCanvas.dialogOpen && GameStrings.backText.equals(DotsAndBoxesCanvas.rightMessage)
			&& DotsAndBoxesCanvas.leftMessage == null);
		host.send("wait right " + GameStrings.backText);
	}

	/** A joiner whose connect fails, because the host stopped serving, is asked to try again. */
	@Test
	public void failedConnectOffersARetry() throws Exception {
		host.send("game 2 2 1 0 5");
		searchAndPickHost(Phone.canvas());
		Phone.waitFor("the question to join", () -> GameStrings.noText.equals(DotsAndBoxesCanvas.rightMessage));
		host.send("key " + Phone.RIGHT_SOFT);
		host.send("wait screen 4");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("the retry dialog", () -> DotsAndBoxesCanvas.dialogOpen && GameStrings.yesText.equals(DotsAndBoxesCanvas.leftMessage));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, DotsAndBoxesCanvas.screen);
	}
}
