import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.LocalDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** This JVM's phone hosts; another phone, in a JVM of its own, joins over the emulated stack. */
public class BluetoothHostTest {

	private static RemotePhone joiner;

	@BeforeClass
	public static void start() throws Exception {
		final int port = Phone.startBluetoothServer();
		Phone.startToMenu();
		joiner = new RemotePhone(port);
	}

	@AfterClass
	public static void stop() throws Exception {
		joiner.close();
	}


	/** Closes dialogs on both phones and draws for whichever phone's player is to move, until the ranking. */
	private static void playToEnd(GameBoard game) throws Exception {
		while (game.state != 4) {
			if (DotsAndBoxesCanvas.dialogOpen) {
				Phone.key(Phone.FIRE);
			} else if (game.state == 1 && game.board.mode == 0 && game.getCurrentPlayer().type == 4) {
				Phone.drawAnySide(game.board);
			} else if (joiner.get("turn").equals("true")) {
				joiner.send("draw");
			} else if (joiner.get("dialog").equals("true") && !joiner.get("state").equals("4")) {
				joiner.send("key " + Phone.FIRE);
			} else {
				Phone.frames(1);
			}
		}
	}

	private static int interiorMarks(Board board) {
		int marked = 0;
		for (int x = 0; x < board.width; x++) {
			for (int y = 0; y < board.height; y++) {
				marked += (board.getCell(x, y).isMarked(2) && x < board.width - 1 ? 1 : 0)
					+ (board.getCell(x, y).isMarked(3) && y < board.height - 1 ? 1 : 0);
			}
		}
		return marked;
	}

	/**
	 * The host waits for the joiner, sends the board, relays moves and the grid
	 * option, restarts the game on both phones with its turn begun once, and pauses to reconnect
	 * when the joiner's phone is gone, then offers to leave.
	 */
	@Test
	public void hostServesRelaysRestartsAndLosesTheJoiner() throws Exception {
		final GameBoard game = Phone.newGame(2, 2, 1, 0, 5, 0);
		assertEquals(6, DotsAndBoxesCanvas.screen);
		Phone.join(joiner, LocalDevice.getLocalDevice().getBluetoothAddress());
		Phone.waitFor("the joiner's name", () -> game.codes[1] >= 0);
		while (DotsAndBoxesCanvas.screen != 2000) {
			Phone.key(DotsAndBoxesCanvas.dialogOpen ? Phone.FIRE : Phone.LEFT_SOFT);
		}
		joiner.send("wait screen 2000");
		assertEquals(Phone.marks(game.board), joiner.get("marks"));

		Phone.untilFreeBoard(game);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.cycleTo(134217774, GameStrings.offText);
		joiner.send("wait grid false");
		Phone.key(Phone.RIGHT_SOFT);

		for (int games = 0; games < 4; games++) {
			playToEnd(game);
			joiner.send("wait marks " + Phone.marks(game.board));
			Phone.key(Phone.FIRE); // ranking: next
			Phone.key(Phone.FIRE); // game over: again, for every phone
			if (game.currentPlayer == 2) {
				break;
			}
		}
		assertEquals("the computer opened a restarted game", 2, game.currentPlayer);
		do {
			Phone.untilFreeBoard(game);
			Phone.frames(1);
		} while (game.currentPlayer == 2);
		Phone.frames(20);
		assertEquals(1, interiorMarks(game.board));
		joiner.send("wait marks " + Phone.marks(game.board));

		joiner.close();
		Phone.waitFor("the reconnect dialog", () -> DotsAndBoxesCanvas.dialogOpen && game.state == 2
			|| GameStrings.exitText.equals(DotsAndBoxesCanvas.rightMessage));
		Phone.waitFor("the offer to leave", () -> GameStrings.exitText.equals(DotsAndBoxesCanvas.rightMessage));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, DotsAndBoxesCanvas.screen);
	}
}
