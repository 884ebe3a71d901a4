import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalGameTest extends OnePhoneTest {

	private static int score(GameBoard game) {
		int sum = 0;
		for (int i = 0; i < game.players.length; i++) {
			sum += game.players[i].count;
		}
		return sum;
	}

	/**
	 * A named player against each computer strength, on each board style, under both rules, is
	 * played to the end; every box is won and the ranking dialog opens.
	 */
	@Test
	public void namedPlayerBeatsOrLosesToEveryComputer() throws Exception {
		final int[] sides = { 3, 4, 6 };
		for (int rule = 0; rule < 2; rule++) {
			for (int style = 0; style < 3; style++) {
				final GameBoard game = Phone.newGame(2, 2, style, rule, style);
				assertEquals(sides[style], game.board.sides);
				assertEquals(rule, game.board.rule);
				assertEquals(style, game.players[1].type);
				Phone.playToEnd();
				assertTrue(game.board.isComplete());
				assertEquals(4, score(game));
				assertTrue(DotsAndBoxesCanvas.dialogOpen);
				Phone.key(Phone.FIRE); // ranking: next
				Phone.key(Phone.RIGHT_SOFT); // game over: menu
				Phone.waitFor("the main menu", () -> DotsAndBoxesCanvas.screen == 4);
			}
		}
	}

	/**
	 * On the board: the cursor wraps, side selection skips drawn sides, a move lands on the box
	 * under the cursor of a board wider than high, a closed box scores and keeps the turn, '#'
	 * shows the ranking, and the restarted game is opened by the next player.
	 */
	@Test
	public void twoPlayersOnOnePhone() throws Exception {
		final GameBoard game = Phone.newGame(3, 2, 1, 0, 4);
		final Board board = game.board;
		assertEquals(3, board.width);
		assertEquals(2, board.height);
		final int opener = game.currentPlayer;
		Phone.key(Phone.FIRE); // first-turn dialog
		assertEquals(1, board.getCursorX());
		assertEquals(1, board.getCursorY());
		Phone.keys(Phone.DOWN, Phone.LEFT, Phone.LEFT);
		assertEquals(2, board.getCursorX());
		assertEquals(0, board.getCursorY());

		Phone.key(Phone.FIRE);
		assertEquals(1, board.mode);
		assertEquals(0, board.selectedSide);
		Phone.key(Phone.RIGHT); // north and east are the drawn border
		assertEquals(3, board.selectedSide);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the move", () -> board.getCell(2, 0).isMarked(3));
		assertTrue(board.getCell(2, 1).isMarked(1));
		Phone.waitFor("the next turn", () -> game.currentPlayer != opener && game.state == 1);
		final int second = game.currentPlayer;

		Phone.key(Phone.FIRE); // the second player's turn dialog
		Phone.cursorTo(board, 2, 0);
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.waitFor("the box", () -> board.getCell(2, 0).isWon());
		assertEquals(1, game.players[second].count);
		assertEquals(second, game.currentPlayer);

		Phone.key('#');
		assertEquals(4, game.state);
		assertTrue(DotsAndBoxesCanvas.dialogOpen);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, game.state);
		assertFalse(DotsAndBoxesCanvas.dialogOpen);

		Phone.playToEnd();
		assertEquals(6, score(game));
		Phone.key(Phone.FIRE); // ranking: next
		assertEquals(3, game.state);
		Phone.key(Phone.FIRE); // game over: again
		assertEquals((opener + 1) % 2, game.currentPlayer);
		assertEquals(0, score(game));
		assertFalse(board.getCell(2, 0).isWon());
		assertNotEquals(0, board.getCell(2, 0).marks[1]); // the border stays drawn
	}

	/** The area rule: closing the last side around a region gives all its boxes to the mover. */
	@Test
	public void areaRuleClaimsTheSealedRegion() throws Exception {
		final GameBoard game = Phone.newGame(3, 2, 1, 1, 4);
		final Board board = game.board;
		Phone.key(Phone.FIRE);
		final int mover = game.currentPlayer;
		// seal the two left boxes except the east side of (0,1)
		board.getCell(0, 0).mark(0, 0, true);
		board.getCell(0, 0).mark(1, 0, true);
		board.getCell(0, 0).mark(2, 0, true);
		board.getCell(0, 1).mark(0, 0, true);
		board.getCell(0, 1).mark(3, 0, true);
		Phone.cursorTo(board, 0, 1);
		Phone.keys(Phone.FIRE, Phone.RIGHT);
		assertEquals(2, board.selectedSide);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the claim", () -> board.getCell(0, 0).isWon() && board.getCell(0, 1).isWon());
		assertEquals(2, game.players[mover].count);
		assertFalse(board.getCell(1, 0).isWon());
		assertEquals(mover, game.currentPlayer);
	}
}
