import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Test helper: runs the MIDlet in MicroEmulator inside the test JVM, as the start command does,
 * with the game's classes on the class path, and presses keys as the emulator's keypad sends them.
 */
public final class Phone {

	private static DotsAndBoxes midlet;

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts the MIDlet with its record stores in memory. */
	public static DotsAndBoxesCanvas start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "DotsAndBoxes" });
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof DotsAndBoxes);
		midlet = (DotsAndBoxes) MIDletBridge.getCurrentMIDlet();
		return canvas();
	}

	/** Starts the MIDlet and answers the sound prompt, then leaves the title for the main menu. */
	public static DotsAndBoxesCanvas startToMenu() throws Exception {
		start();
		waitFor("the sound prompt", () -> DotsAndBoxesCanvas.screen == 1);
		key(LEFT_SOFT);
		waitFor("the title", () -> DotsAndBoxesCanvas.screen == 3);
		key(FIRE);
		waitFor("the main menu", () -> DotsAndBoxesCanvas.screen == 4);
		return canvas();
	}

	public static DotsAndBoxesCanvas canvas() {
		return midlet.canvas;
	}

	/** Presses and releases a key, then waits until two frames have been painted, so it was handled. */
	public static void key(int code) throws InterruptedException {
		press(code);
		frames(2);
	}

	/** Presses and releases a key without waiting for the game to handle it. */
	public static void press(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
	}

	public static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			key(code);
		}
	}

	public static void frames(int n) throws InterruptedException {
		final int[] seen = { canvas().animFrame };
		for (int i = 0; i < n; i++) {
			waitFor("a frame", () -> canvas().animFrame != seen[0]);
			seen[0] = canvas().animFrame;
		}
	}

	/** Moves the menu cursor down to the item with this command id. */
	public static void select(int id) throws InterruptedException {
		for (int i = 0; i < 20 && ListMenu.getSelectedValue() != id; i++) {
			key(DOWN);
		}
		if (ListMenu.getSelectedValue() != id) {
			throw new AssertionError("no menu item " + id);
		}
	}

	/** Presses RIGHT on an arrow item until its text ends with the given value. */
	public static void cycleTo(int id, String value) throws InterruptedException {
		select(id);
		for (int i = 0; i < 20 && !GameStrings.menuItemTexts[id & 0xf7ffffff].endsWith(value); i++) {
			key(RIGHT);
		}
		if (!GameStrings.menuItemTexts[id & 0xf7ffffff].endsWith(value)) {
			throw new AssertionError("item " + id + " never shows " + value);
		}
	}

	public static final int SLOT = 134217734, COLUMNS = 134217769, ROWS = 134217770, STYLE = 134217733, RULE = 134217759;

	/**
	 * From the main menu: Play, slots 2 to 4 set to the given player types (empty if not given), Next,
	 * the board settings, Start.
	 * The game then shows its first-turn dialog, or the waiting list for a Bluetooth player.
	 */
	public static GameBoard newGame(int columns, int rows, int style, int rule, int... types) throws InterruptedException {
		select(0);
		key(FIRE);
		for (int i = 0; i < 3; i++) {
			final int type = i < types.length ? types[i] : 3;
			cycleTo(SLOT + 1 + i, type == 4 ? GameStrings.names[1 + i] : GameStrings.playerTypeNames[type]);
		}
		select(3);
		key(FIRE);
		cycleTo(COLUMNS, GameStrings.columnsLabel + columns);
		cycleTo(ROWS, GameStrings.rowsLabel + rows);
		cycleTo(STYLE, GameStrings.styleNames[style]);
		cycleTo(RULE, GameStrings.ruleNames[rule]);
		select(30);
		key(FIRE);
		waitFor("the board or the waiting list", () -> DotsAndBoxesCanvas.screen == 2000 || DotsAndBoxesCanvas.screen == 6);
		return canvas().game;
	}

	/** Leaves a running local game through the in-game menu's quit item. */
	public static void quitGame() throws InterruptedException {
		while (DotsAndBoxesCanvas.screen != 2001) {
			key(DotsAndBoxesCanvas.dialogOpen ? FIRE : RIGHT_SOFT);
		}
		select(29);
		key(FIRE);
		waitFor("the main menu or the end dialog", () -> DotsAndBoxesCanvas.screen == 4 || DotsAndBoxesCanvas.dialogOpen);
	}

	/** Goes back to the main menu with the right soft key, leaving a running game through its menu. */
	public static void backToMenu() throws InterruptedException {
		while (DotsAndBoxesCanvas.screen != 4) {
			if (DotsAndBoxesCanvas.screen >= 2000 && !DotsAndBoxesCanvas.dialogOpen) {
				quitGame();
			} else {
				key(DotsAndBoxesCanvas.dialogOpen && DotsAndBoxesCanvas.leftMessage != null ? FIRE : RIGHT_SOFT);
			}
		}
	}

	/**
	 * Starts BlueCove's emulator server in this JVM on a free port and points this JVM's emulated
	 * stack at it; call before the MIDlet starts.
	 */
	public static int startBluetoothServer() throws Exception {
		final int port;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
		final Thread server = new Thread(() -> {
			try {
				com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", String.valueOf(port) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		waitFor("the emulator server", () -> {
			try (java.net.Socket socket = new java.net.Socket("localhost", port)) {
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		return port;
	}

	/** The other phone joins this one's game: Bluetooth, name, search, the host, Yes. */
	public static void join(RemotePhone phone, String hostAddress) throws Exception {
		phone.send("select 1");
		phone.send("key " + FIRE);
		phone.send("wait screen 12");
		phone.send("key " + FIRE);
		phone.send("wait screen 8");
		phone.send("select 27");
		phone.send("key " + FIRE);
		phone.send("wait inquiring false");
		phone.send("wait screen 7");
		final int index = Integer.parseInt(phone.get("device " + hostAddress));
		for (int i = 0; i <= index; i++) {
			phone.send("key " + DOWN);
		}
		phone.send("key " + FIRE);
		phone.send("wait right " + GameStrings.noText);
		phone.send("key " + LEFT_SOFT);
	}

	/** The board's size and every side's mark, as one string to compare two phones' boards. */
	public static String marks(Board board) {
		final StringBuffer marks = new StringBuffer();
		for (int y = 0; y < board.height; y++) {
			for (int x = 0; x < board.width; x++) {
				for (int i = 0; i < board.sides; i++) {
					marks.append(board.getCell(x, y).isMarked(i) ? '1' : '0');
				}
			}
		}
		return board.width + "x" + board.height + ":" + marks;
	}

	public static String item(int id) {
		return GameStrings.menuItemTexts[id & 0xf7ffffff];
	}

	/** Closes dialogs until the board takes keys: a game in play and no computer thinking. */
	public static void untilFreeBoard(GameBoard game) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (DotsAndBoxesCanvas.dialogOpen || game.state != 1 || game.isComputerThinking()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the board stays busy");
			}
			if (DotsAndBoxesCanvas.dialogOpen) {
				key(FIRE);
			} else {
				frames(1);
			}
		}
	}

	/** Moves the board cursor to (x, y) with the direction keys. */
	public static void cursorTo(Board board, int x, int y) throws InterruptedException {
		while (board.getCursorX() != x) {
			key(board.getCursorX() < x ? RIGHT : LEFT);
		}
		while (board.getCursorY() != y) {
			key(board.getCursorY() < y ? DOWN : UP);
		}
	}

	/** Draws the first open side of the first open box, as a player does: cursor, FIRE, FIRE. */
	public static void drawAnySide(Board board) throws InterruptedException {
		for (int y = 0; y < board.height; y++) {
			for (int x = 0; x < board.width; x++) {
				GridNode cell = board.getCell(x, y);
				if (cell != null && cell.firstEmpty() >= 0) {
					cursorTo(board, x, y);
					keys(FIRE, FIRE);
					return;
				}
			}
		}
		throw new AssertionError("no open side left");
	}

	/** Plays the running game to its ranking dialog: closes turn dialogs, draws for every player on this phone. */
	public static void playToEnd() throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		GameBoard game = canvas().game;
		while (game.state != 4) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not end");
			}
			if (DotsAndBoxesCanvas.dialogOpen) {
				key(FIRE);
			} else if (game.state == 1 && game.board.mode == 0 && game.getCurrentPlayer().type == 4) {
				drawAnySide(game.board);
			} else {
				frames(1);
			}
		}
	}

	/**
	 * Waits up to 90 s: the game opens a Bluetooth link inside its paint, and the emulated stack
	 * can take a while to answer, during which no frame is drawn.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}
}
