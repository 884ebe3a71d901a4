import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends OnePhoneTest {

	private static final int SHOW_MOVES = 134217767, ANIMATION = 134217768, GRID = 134217774, VIBRATION = 134217775;

	/** The right soft key pauses the game in its menu, whose options apply at once; quit ends the game. */
	@Test
	public void inGameMenu() throws Exception {
		final GameBoard game = Phone.newGame(2, 2, 1, 0, 0);
		Phone.untilFreeBoard(game);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2001, DotsAndBoxesCanvas.screen);
		assertEquals(2, game.state);
		final boolean grid = DotsAndBoxesCanvas.showGrid;
		Phone.select(GRID);
		Phone.key(Phone.RIGHT);
		assertEquals(!grid, DotsAndBoxesCanvas.showGrid);
		assertEquals(!grid, Phone.canvas().boardView.shadowEnabled);
		final boolean animation = GameBoard.animationEnabled;
		Phone.select(ANIMATION);
		Phone.key(Phone.LEFT);
		assertEquals(!animation, GameBoard.animationEnabled);
		Phone.key(Phone.RIGHT);
		Phone.select(SHOW_MOVES);
		Phone.key(Phone.FIRE);
		assertEquals(2002, DotsAndBoxesCanvas.screen);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2001, DotsAndBoxesCanvas.screen);
		assertEquals(SHOW_MOVES, ListMenu.getSelectedValue());
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2000, DotsAndBoxesCanvas.screen);
		assertEquals(1, game.state);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.select(29);
		Phone.key(Phone.FIRE);
		assertEquals(4, DotsAndBoxesCanvas.screen);
		assertNull(Phone.canvas().game);
	}

	/** Each on/off option toggles both ways with its label, and FIRE shows its information. */
	@Test
	public void options() throws Exception {
		Phone.select(35);
		Phone.key(Phone.FIRE);
		assertEquals(10, DotsAndBoxesCanvas.screen);
		final int[] ids = { SHOW_MOVES, ANIMATION, GRID, VIBRATION };
		for (int i = 0; i < ids.length; i++) {
			Phone.select(ids[i]);
			final String before = Phone.item(ids[i]);
			Phone.key(Phone.RIGHT);
			final String after = Phone.item(ids[i]);
			assertTrue(before.endsWith(GameStrings.onText) ? after.endsWith(GameStrings.offText) : after.endsWith(GameStrings.onText));
			Phone.key(Phone.LEFT);
			assertEquals(before, Phone.item(ids[i]));
		}
		Phone.select(GRID);
		Phone.key(Phone.FIRE);
		assertEquals(16, DotsAndBoxesCanvas.screen);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(10, DotsAndBoxesCanvas.screen);
		assertEquals(GRID, ListMenu.getSelectedValue());
	}

	/** Help opens from the main menu, pages with the direction keys and goes back. */
	@Test
	public void help() throws Exception {
		Phone.select(36);
		Phone.key(Phone.FIRE);
		assertEquals(11, DotsAndBoxesCanvas.screen);
		Phone.keys(Phone.DOWN, Phone.UP, Phone.RIGHT_SOFT);
		assertEquals(4, DotsAndBoxesCanvas.screen);
	}

	/** A finished game adds one game, its moves and its time to the statistics. */
	@Test
	public void statisticsCountAFinishedGame() throws Exception {
		final long games = DotsAndBoxesCanvas.gamesPlayed;
		final long moves = DotsAndBoxesCanvas.movesMade;
		final long time = DotsAndBoxesCanvas.playTime;
		Phone.newGame(2, 2, 1, 0, 0);
		Phone.playToEnd();
		Phone.keys(Phone.FIRE, Phone.RIGHT_SOFT);
		assertEquals(games + 1, DotsAndBoxesCanvas.gamesPlayed);
		assertEquals(moves + 4, DotsAndBoxesCanvas.movesMade);
		final long played = (System.currentTimeMillis() - DotsAndBoxesCanvas.sessionStart) / 1000;
		assertTrue(played >= 1);
		assertTrue(DotsAndBoxesCanvas.playTime - time >= played - 1 && DotsAndBoxesCanvas.playTime - time <= played);
		Phone.select(2);
		Phone.key(Phone.FIRE);
		assertEquals(13, DotsAndBoxesCanvas.screen);
	}

	/** Bluetooth with no Bluetooth stack to reach shows the game's error and stays in the main menu. */
	@Test
	public void bluetoothWithoutAStackShowsTheError() throws Exception {
		Phone.select(1);
		Phone.key(Phone.FIRE);
		assertTrue(DotsAndBoxesCanvas.dialogOpen);
		assertEquals(GameStrings.okText, DotsAndBoxesCanvas.leftMessage);
		Phone.key(Phone.FIRE);
		assertEquals(4, DotsAndBoxesCanvas.screen);
		assertFalse(DotsAndBoxesCanvas.dialogOpen);
	}
}
