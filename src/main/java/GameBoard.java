/*
 * Runs one game on a Board by tracking whose turn it is, starting the runner's search thread for
 * player types 0 to 2, and feeding queued moves to the board. Moves are appended by enqueue and
 * taken off the pendingMoves queue in order: processNext either applies the head at once or starts
 * a pencil animation that paint drives frame by frame through scrollView and animate, and
 * completeMove finally applies the move and chains to the next one. At the end, showGameOver and
 * showResults open dialogs. saveState packs players, board size and cell marks into a DataChunk
 * that restart broadcasts when online.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{        
	/**
	 * Shared by every instance. When false, processNext applies moves with no pencil stroke and
	 * completeMove leaves the cursor where it is.
	 */
	public static boolean animationEnabled = true;

	public DotsAndBoxesCanvas display;
	protected final Option[] players;
	protected final Board board;	
	public final MoveSearcher runner;

	/**
	 * Allocated only when online, one entry per seat. saveState reads every entry, so it relies on
	 * this array having been built.
	 */
	public int[] codes;

	// 1 = playing, 3 = game over dialog, 4 = results dialog,
	// 54 = waiting for the cursor to scroll into view, 55/56 = pencil animation
	public int state;

	protected final TileLayer layout;

	/**
	 * Queue of moves in arrival order. enqueue appends and completeMove removes the head, while
	 * processNext, animate and startMove only read the head.
	 */
	private Vector pendingMoves;
	/**
	 * Frame counter within the current pencil stroke. It is reset to 0 when one stroke hands over
	 * to the next.
	 */
	private int animFrame;
	/**
	 * startX/startY and destX/destY are the ends of the current pencil stroke in screen pixels.
	 * scrollView shifts destX/destY together with the layout offset so the stroke still lands on
	 * the same cell while the view scrolls.
	 */
	private int startX;
	private int startY;
	private int destX;
	private int destY;
	/**
	 * Pencil position drawn by paint. startMove begins each new stroke from here, so consecutive
	 * moves continue from wherever the pencil stopped.
	 */
	private int penX;
	private int penY;
	/**
	 * Static images set by loadImages, which has to run before paint or drawArrows touches any of
	 * them.
	 */
	private static Image pencilImage;

	/**
	 * Direction taken from the move. startMove and animate read it differently for each
	 * layout.layout value.
	 */
	private int moveDirection;
	
	/**
	 * Static, so only one runner thread reference is kept. It is cleared at the start of every
	 * turn and in showGameOver.
	 */
	private static Thread thread;
	/**
	 * Length of the first stroke. resetAnimation sets it to 10 each turn and animate lowers it to
	 * 5, so later moves in the same turn draw faster.
	 */
	private int animLength;
	protected int currentPlayer;
	private int startPlayer;
	/**
	 * Cursor position saved before an animated batch moved it. A savedX of -1 means nothing is
	 * saved.
	 */
	private int savedX;
	private int savedY;

	private static Image arrowUpImage,
				  arrowDownImage,
				  arrowLeftImage,
				  arrowRightImage;
	
	private static Image busyImage1,
				  busyImage2;
	
	/**
	 * True when any seat has type 5. In that case enqueue also sends each move through display.
	 */
	private boolean hasRemote;
	protected boolean online;
	/**
	 * Makes startTurn show the opening turn message once. beginTurn sets it again for each new
	 * game.
	 */
	private boolean firstTurn;

	/**
	 * Links this instance to the board through board.game and to a new MoveSearcher, notes whether
	 * any seat is type 5, builds codes when online and picks the first seat. A negative
	 * startPlayer draws a random seat, for example 0 to 2 with three players.
	 */
	public GameBoard(Option[] players, Board board, TileLayer layout, DotsAndBoxesCanvas display, boolean online, int startPlayer)
	{		
		moveDirection = 0;
		pendingMoves = new Vector();
		currentPlayer = 0;
		savedX = -1;
		savedY = -1;
		firstTurn = true;

		this.state = 0;
		startY = 0;
		startX = 176;
		hasRemote = false;
		this.players = players;
		this.display = display;
		this.layout = layout;
		this.board = board;
		this.runner = new MoveSearcher(this);
		this.board.game = this;
		this.online = online;

		
		for (int i = 0; i < players.length; i++)
		{
			if (players[i].type == 5)
			{
				hasRemote = true;
				// One type 5 seat is enough to set the flag, so the scan stops there.
				break;
			}
		}

		if (online)
		{
			codes = new int[players.length];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = -5;
				if (players[i].type == 5) {
					codes[i] = -1;
				}
			}
			// Seat 0 is set after the loop, so it gets -3 even if its type is 5.
			codes[0] = -3;
		}

		if (startPlayer < 0)
		{
			TimeSeededRandom rand = new TimeSeededRandom();
			this.currentPlayer = rand.nextInt(players.length);
			this.startPlayer = this.currentPlayer;			
		}
		else
		{
			this.currentPlayer = startPlayer;
			this.startPlayer = startPlayer;
		}
	}

	public final int getRows()
	{
		return board.height;
	}

	public final int getColumns()
	{
		return board.width;
	}

	public final int getRule()
	{
		return board.rule;
	}

	public final int getSides()
	{
		return board.sides;
	}

	/**
	 * currentPlayer is decremented here because startTurn increments it, so the intended seat
	 * starts. With 3 players, seat 2 goes to 1 and back to 2, and seat 0 goes to -1 and (-1+1)%3 =
	 * 0. sessionStart is stamped for the play time that showResults adds up.
	 */
	public final void beginTurn()
	{
		DotsAndBoxesCanvas.applyMode();
		currentPlayer--;
		firstTurn = true;

		startTurn();
		DotsAndBoxesCanvas.sessionStart = System.currentTimeMillis();
		state = 1;
	}

	public final void handleInput(int key, int code)
	{
		// Keys are ignored while the pencil is moving, so the board cannot change under a move
		// that is being drawn.
		if (state == 55
			|| state == 56)
		{
			return;
		}
		// Input goes to the board only when isComputerThinking is false.
		if (!isComputerThinking())
		{
			board.handleInput(key, code);
		}
	}

	/**
	 * scrollView and animate run before anything is drawn, so the state tested further down and
	 * the pencil position already reflect this frame's step.
	 */
	public final void paint(Graphics g)
	{
		final int tileW = layout.tileWidth;
		final int tileH = layout.tileHeight;
		
		scrollView();
		animate();

		if (DotsAndBoxesCanvas.background != null)
		{
			g.drawImage(DotsAndBoxesCanvas.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		layout.paintLayer(g, 0);
		layout.paintLayer(g, 1);

		// In mode 1 the selected side of the focused cell is drawn as a sprite.
		if (board.mode == 1)
		{
			GridNode focus = board.getCell(board.getCursorX(), board.getCursorY());
			layout.drawSprite(g, focus, board.selectedSide);
		}

		// Cursor rendering with clipping to the game area
		g.setClip(layout.originX, layout.originY, layout.viewWidth, layout.viewHeight);
		// The image is chosen by mode and centred on the cursor cell. The clip keeps it from
		// spilling outside the view when the cell is near an edge.
		g.drawImage(board.mode == 1 ? DotsAndBoxesCanvas.cursorDirection : DotsAndBoxesCanvas.cursorLocation,
				layout.getCellX(board.getCursorX(), board.getCursorY()) + tileW / 2,
				layout.getCellY(board.getCursorY()) + tileH / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		// Restores a full-area clip so the arrows and text drawn next are not cut to the game
		// view.
		g.setClip(0, 0, 176, 208);

		drawArrows(g);

		if (!DotsAndBoxesCanvas.dialogOpen)
		{
			if (state == 1)
			{
				if (isComputerThinking())
				{
					DotsAndBoxesCanvas.setMessages(null, null);					
				}
				else
				{
					if (board.mode == 0 || board.mode == 4)
					{
						DotsAndBoxesCanvas.setMessages(GameStrings.turnTitle, GameStrings.turnTitleAlt);
					}
					else if (board.mode == 1)
					{
						DotsAndBoxesCanvas.setMessages(GameStrings.turnTitle, GameStrings.resultsAction);
					}
				}
			}
			else if (state >= 54)
			{
				DotsAndBoxesCanvas.setMessages(null, null);
			}
		}

		int x, y;

		// The current player's label and count are drawn at the top on every frame.
		DotsAndBoxesCanvas.fontBlack.drawString(g, players[currentPlayer].label, 12, 19, Graphics.LEFT | Graphics.TOP);
		DotsAndBoxesCanvas.fontBlack.drawString(g, Integer.toString(players[currentPlayer].count), 164, 19, Graphics.RIGHT | Graphics.TOP);

		if (isComputerThinking())
		{
			// Box height is two font lines plus a busy image plus a third of the tile height.
			// paintTiles is given its top, 104 minus half that height, so the box centres on 104.
			int boxW = 2 * DotsAndBoxesCanvas.font.height + busyImage1.getHeight() + (DotsAndBoxesCanvas.tile.getHeight() / 3);
			display.paintTiles(104 - boxW / 2, boxW, g);
			x = 88;
			y = 104 - DotsAndBoxesCanvas.font.height - busyImage1.getHeight() / 2;
			DotsAndBoxesCanvas.font.drawString(g, players[currentPlayer].label, x, y, Graphics.HCENTER | Graphics.TOP);
			y += DotsAndBoxesCanvas.font.height;
			DotsAndBoxesCanvas.font.drawString(g, GameStrings.currentPlayerLabel, x, y, Graphics.HCENTER | Graphics.TOP);
			y += DotsAndBoxesCanvas.font.height;
			// busyImage1 is shown while display.animFrame is under 5, otherwise busyImage2.
			g.drawImage(display.animFrame < 5 ? busyImage1 : busyImage2, x, y, Graphics.HCENTER | Graphics.TOP);
		}
		if (state == 55 || state == 56)
		{
			g.drawImage(pencilImage, penX, penY, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final boolean isComputerThinking()	
	{
		int type = getCurrentPlayer().type;
		// This is true only for types 0 to 2 until the runner has finished its search.
		if (type >= 0 && type <= 2 && !runner.searchFinished)
		{
			return true;
		}
		return false;
	}

	/**
	 * Advances one frame of the pencil animation. In state 55 the pen moves from start to dest
	 * over animLength frames. On the last frame the board plays feedback for the head move, and a
	 * second 5-frame stroke, state 56, begins from that point, with its end picked by
	 * layout.layout and moveDirection. State 56 ends by returning to 1 and calling completeMove.
	 * In state 54 it waits for isCursorOnScreen and then retries processNext.
	 */
	private void animate() 
	{
		final int tileW = layout.tileWidth;
		final int tileH = layout.tileHeight;
		if (state == 55)
		{
			animFrame++;
			penX = interpolate(startX, destX, animFrame, animLength);
			penY = interpolate(startY, destY, animFrame, animLength);
			if (animFrame >= animLength)
			{
				Move move = (Move) pendingMoves.firstElement();
				board.playFeedback(move.getCol(), move.getRow());			

				state = 56;
				animFrame = 0;
				animLength = 5;												
				startX = destX;
				startY = destY;				

				// Square layout: directions 0 and 2 draw one tile down and 1 and 3 one tile right.
				// With tileH 20, a destY of 40 becomes 60.
				if (layout.layout == 0)
				{
					if (moveDirection == 0)
					{
						destY += tileH;
					}
					else if (moveDirection == 1)
					{
						destX += tileW;
					}
					else if (moveDirection == 2)
					{
						destY += tileH;
					}
					else if (moveDirection == 3)
					{
						destX += tileW;
					}
				}
				else if (layout.layout == 1)
				{
					// Fractions are in nineteenths and multiply before dividing to keep precision.
					// With tileW and tileH of 38, direction 1 moves dest by +18 in x and -8 in y.
					if (moveDirection == 0)
					{
						destY += tileH * 12 / 19;
					}
					else if (moveDirection == 1)
					{
						destX += tileW * 9 / 19;
						destY -= tileH * 4 / 19;
					}
					else if (moveDirection == 2)
					{
						destX += tileW * 9 / 19;
						destY += tileH * 4 / 19;
					}
					else if (moveDirection == 3)
					{
						destY += tileH * 12 / 19;
					}
					else if (moveDirection == 4)
					{
						destX -= tileW * 9 / 19;
						destY += tileH * 4 / 19;
					}
					else if (moveDirection == 5)
					{
						destX -= tileW * 9 / 19;
						destY -= tileH * 4 / 19;
					}
				}

				else if (layout.layout == 2)
				{
					// The parity of col+row decides which way the edge runs. The head is still the
					// move being drawn, because completeMove has not removed it yet.
					Move head = (Move) pendingMoves.firstElement();
					boolean even = (head.getCol() + head.getRow()) % 2 == 0;

					if (moveDirection == 0)
					{
						if (even)
						{
							destX -= tileW / 2;
							destY += tileH;
						}
						else
						{
							destX += tileW;
						}
					}
					else if (moveDirection == 1)
					{
						if (even)
						{
							destX += tileW / 2;
							destY += tileH;
						}
						else
						{
							destX -= tileW / 2;
							destY += tileH;
						}
					}
					else if (moveDirection == 2)
					{
						if (even)
						{
							destX += tileW;
						}
						else
						{
							destX -= tileW / 2;
							destY -= tileH;
						}
					}					
				}				
			}
		}
		else if (state == 56)
		{
			animFrame++;
			// This second stroke always takes 5 frames, whatever animLength holds.
			penX = interpolate(startX, destX, animFrame, 5);
			penY = interpolate(startY, destY, animFrame, 5);

			if (animFrame == 5)
			{
				state = 1;
				animFrame = 0;
				completeMove();
			}
		}
		else if (state == 54 && isCursorOnScreen())
		{
			processNext();
		}
	}
	
	private void drawArrows(Graphics g)
	{
		// Both arrows are placed relative to the view's centre. The up and down arrows share
		// centerX, and the left and right arrows share centerY.
		int centerX = layout.originX + layout.viewWidth / 2 - arrowUpImage.getWidth() / 2;
		int centerY = layout.originY + layout.viewHeight / 2 - arrowLeftImage.getHeight();
		// Cell (0,0) off the top or left, or the last row or column off the bottom or right, means
		// more board lies that way.
		if (isAboveTop(0, 0))
		{
			g.drawImage(arrowUpImage, centerX, layout.originY - arrowUpImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}

		if (isBelowBottom(0, layout.rows - 1))
		{
			g.drawImage(arrowDownImage, centerX, layout.originY + layout.viewHeight, Graphics.LEFT | Graphics.TOP);
		}

		if (isBeyondLeft(0, 0))
		{
			g.drawImage(arrowLeftImage, layout.originX, centerY, Graphics.RIGHT | Graphics.TOP);
		}

		if (isBeyondRight(layout.columns - 1, 0))
		{
			g.drawImage(arrowRightImage, layout.originX + layout.viewWidth, centerY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Synchronized like enqueue and completeMove. It advances currentPlayer modulo players.length,
	 * so with 3 players seat 2 wraps to 0, and resets board.mode to 0 before choosing the mode for
	 * the new player's type.
	 */
	public final synchronized void startTurn()
	{			
		thread = null;
		board.mode = 0;

		currentPlayer = (currentPlayer + 1) % players.length;		

		Option current = getCurrentPlayer();
		// For type 0, 1 or 2, mode 3 is set and the runner searches on its own thread. Type 5
		// uses mode 4.
		if (current.type == 0 || current.type == 2 || current.type == 1)
		{
			board.mode = 3;
			thread = new Thread(runner);
			thread.start();
		}
		else if (current.type == 5)
		{
			board.mode = 4;
		}

		if (firstTurn)
		{
			firstTurn = false;
			String msg;
			if (isSoloTurn())
			{
				msg = GameStrings.soloTurnStatus;
			}
			else
			{
				msg = players[currentPlayer].label;
				msg += GameStrings.turnStatusSuffix;
			}
			display.showMessageDialog(msg, 17);
			SoundManager.queueEffect(4);
			SoundManager.vibrate(100);
		}
		else if (players[currentPlayer].type == 4 && countActivePlayers() != 1)
		{
			// With a single player of this kind, switch to the solo screen first
			if (DotsAndBoxesCanvas.screen != 2000 && isSoloTurn())
			{
				display.setScreen(2000);
			}

			String msg;
			if (isSoloTurn())
			{
				msg = GameStrings.remoteWaitStatus;
			}
			else
			{
				msg = GameStrings.waitStatusPrefix;
				msg += players[currentPlayer].label;
				msg += GameStrings.waitStatusSuffix;
			}
			display.showMessageDialog(msg, 17);
			SoundManager.queueEffect(4);
			SoundManager.vibrate(100);
		}

		// Each turn the pencil re-enters from the right at a new random height with the slower
		// 10-frame first stroke.
		resetAnimation();
	}

	/**
	 * This is true only when exactly one player has type 4 and that player is the current one.
	 */
	private boolean isSoloTurn()
	{
		int localPlayers = 0;
		for (int i = 0; i < players.length; i++)
		{
			if (players[i].type == 4)
			{
				localPlayers++;
			}
		}

		if (localPlayers == 1)
		{
			if (players[currentPlayer].type == 4)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Removes and applies the head move, then chains to processNext while moves remain, so a burst
	 * of queued moves plays one after another. When the queue empties it restores the saved cursor
	 * and clears savedX, so the next batch saves afresh.
	 */
	private synchronized void completeMove()
	{
		Move move = (Move) pendingMoves.firstElement();
		pendingMoves.removeElementAt(0);
		board.applyMove(move);

		if (!pendingMoves.isEmpty())
		{
			processNext();
		}
		else
		{					
			if (animationEnabled && savedX != -1)
			{
				board.setCursor(savedX, savedY);
				savedX = -1;
			}

			int type = getCurrentPlayer().type;
			if (board.rule == 0 && (type == 4 || type == 5))
			{
				// Only for rule 0 and type 4 or 5 seats does the board jump to the source of the
				// last applied move.
				board.jumpToSource(move);
			}
		}
	}

	public final Option getCurrentPlayer()
	{
		return players[currentPlayer];
	}

	/**
	 * Counts seats of type 4 or 5. startTurn compares the result with 1.
	 */
	public final int countActivePlayers()
	{
		int humans = 0;
		for (int i = 0; i < players.length; i++)
		{
			if (players[i].type == 4 || players[i].type == 5)
			{
				humans++;
			}
		}
		return humans;
	}

	/**
	 * Clears scores and the board, then rotates the starting seat by one, so 1 becomes 0 with 2
	 * players. The state is broadcast before beginTurn, and beginTurn's decrement and startTurn's
	 * increment leave the new start seat to move first.
	 */
	public final void restart()
	{
		resetScores();
		board.reset();
		currentPlayer = (startPlayer + 1) % players.length;
		startPlayer = currentPlayer;

		if (online)
		{
			display.server.broadcast(saveState());
		}

		beginTurn();
	}

	private void resetScores()
	{
		for (int i = 0; i < players.length; i++)
		{
			players[i].count = 0;
		}
	}

	public final void showGameOver()
	{
		thread = null;

		// Three dialog variants depend on hasRemote and online. All pass 11 as the close action.
		if (hasRemote) 
		{
			if (online) 
			{
				display.showChoiceDialog(GameStrings.gameOverTitle, GameStrings.gameOverMessage, 4, GameStrings.gameOverAction, 2, null, 11);
			}
			else 
			{
				display.showChoiceDialog(GameStrings.remoteGameOverTitle, null, -1, GameStrings.remoteGameOverAction, 2, null, 11);
			}
		} 
		else 
		{
			display.showChoiceDialog(GameStrings.gameOverTitle, GameStrings.gameOverMessage, 1, GameStrings.gameOverAction, 2, null, 11);
		}	
		state = 3;
	}

	public final void showResults(int closeAction)
	{
		// The players are copied into results before sorting, so the seat order in players stays
		// untouched.
		Option[] results = new Option[players.length];
		for (int i = 0; i < results.length; i++)
		{
			results[i] = players[i];
		}
		// Bubble sort by count, highest first. Swapping only on a strictly lower count keeps tied
		// players in seat order. The j < length-1 check stops j+1 from passing the end.
		for (int i = 0; i < results.length; i++)
		{
			for (int j = 0; j < results.length; j++)
			{
				if (j < results.length - 1 && results[j].count < results[j + 1].count)
				{
					Option temp = results[j + 1];
					results[j + 1] = results[j];
					results[j] = temp;
				}
			}
		}

		final StringBuffer buffer = new StringBuffer(120);
		if (closeAction == 11)
		{
			// Update statistics
			DotsAndBoxesCanvas.playTime += (System.currentTimeMillis() - DotsAndBoxesCanvas.sessionStart) / 1000;
			DotsAndBoxesCanvas.gamesPlayed++;					

			// Only a finished game (action 11) counts toward these thresholds.
			if( DotsAndBoxesCanvas.gamesPlayed == 50 ||
				DotsAndBoxesCanvas.gamesPlayed == 100 ||
				DotsAndBoxesCanvas.gamesPlayed == 250 ||
				DotsAndBoxesCanvas.gamesPlayed == 500 ||
				DotsAndBoxesCanvas.gamesPlayed == 1000 ||
				DotsAndBoxesCanvas.gamesPlayed == 2000 ||
				DotsAndBoxesCanvas.gamesPlayed == 5000 ||
				DotsAndBoxesCanvas.gamesPlayed == 10000 ||
				DotsAndBoxesCanvas.gamesPlayed == 20000)
			{
				buffer.append(GameStrings.milestoneMessage);
				DotsAndBoxesCanvas.awards++;
			}
		}
		// When the top seat has type 4, effect 8 plays if the runner-up has at least half the top
		// count and the margin is 3 or more or 0 or less, otherwise effect 9. For example 10
		// against 6 gives 8, 10 against 8 gives 9, and 10 against 4 gives 9.
		if (results[0].type == 4)
		{
			if (results[1].count * 2 >= results[0].count
				&& (results[0].count - results[1].count >= 3
				|| results[0].count - results[1].count <= 0))
			{
				SoundManager.queueEffect(8);
			}
			else
			{
				SoundManager.queueEffect(9);
			}
		}
		else
		{
			SoundManager.queueEffect(8);
		}

		if (closeAction == 11)
		{
			buffer.append(GameStrings.winnersHeader);
			buffer.append("\\");
		}
		else
		{
			buffer.append(GameStrings.rankingsHeader);
			buffer.append("\\");
		}

		// Ranking lines, equal scores share a rank
		int rank = 0;
		for (int i = 0; i < results.length; i++)
		{
			if (i == 0 || results[i].count < results[i - 1].count)
			{
				rank++;
			}

			buffer.append("\\");
			buffer.append(rank);
			buffer.append(". ");
			buffer.append(results[i].label);
			buffer.append("  ");
			buffer.append(results[i].count);
		}
		// For close action 11 the action goes in the third argument with the results title.
		// Otherwise the results action label carries closeAction.
		if (closeAction == 11)
		{
			display.showChoiceDialog(buffer.toString(), GameStrings.resultsTitle, closeAction, null, -1, null, 16);
		}
		else
		{
			display.showChoiceDialog(buffer.toString(), null, -1, GameStrings.resultsAction, closeAction, null, 16);
		}
		state = 4;
	}

	/**
	 * The whole tile must fit inside the view, not just its corner, for this to be true.
	 */
	private boolean isCursorOnScreen()
	{
		int x = layout.getCellX(board.getCursorX(), board.getCursorY());
		int y = layout.getCellY(board.getCursorY());
		return x >= layout.originX && x + layout.tileWidth <= layout.originX + layout.viewWidth
			&& y >= layout.originY && y + layout.tileHeight <= layout.originY + layout.viewHeight;
	}

	/**
	 * Scrolls a quarter tile per frame while the cursor is within two cells of an edge. With tileW
	 * 20 that is 5 pixels. Offsets stay between 0 and -(pixel size - view size), tested before
	 * each step. destX/destY move by the same amount, so a stroke in progress still hits its cell.
	 */
	public final void scrollView()
	{
		int slide = layout.tileWidth / 4;
		int cursorX = board.getCursorX();
		int cursorY = board.getCursorY();

		if (isBeyondRight(cursorX + 2, cursorY))
		{
			if (layout.offsetX > -(layout.getPixelWidth() - layout.viewWidth))
			{
				layout.offsetX -= slide;
				destX -= slide;					
			}
		}

		if (isBeyondLeft(cursorX - 2, cursorY))
		{
			if (layout.offsetX < 0)
			{
				layout.offsetX += slide;
				destX += slide;
			}
		}					

		if (isAboveTop(cursorX, cursorY - 2))
		{
			if (layout.offsetY < 0)
			{
				layout.offsetY += slide;
				destY += slide;
			}
		}

		if (isBelowBottom(cursorX, cursorY + 2))	
		{
			if (layout.offsetY > -(layout.getPixelHeight() - layout.viewHeight))
			{
				layout.offsetY -= slide;
				destY -= slide;
			}
		}	
	}

	private boolean isBeyondRight(int col, int row)
	{
		if (layout.getCellX(col, row) + layout.tileWidth > layout.originX + layout.viewWidth)
		{
			return true;
		}
		return false;
	}

	private boolean isBeyondLeft(int col, int row)
	{
		if (layout.getCellX(col, row) < layout.originX)
		{
			return true;
		}
		return false;
	}

	private boolean isAboveTop(int col, int row)
	{
		if (layout.getCellY(row) < layout.originY)
		{
			return true;
		}
		return false;
	}

	private boolean isBelowBottom(int col, int row)
	{
		if (layout.getCellY(row) + layout.tileHeight > layout.originY + layout.viewHeight)
		{
			return true;
		}		
		return false;
	}

	/**
	 * True only when none of the four edge tests reports the cell outside the view.
	 */
	private boolean isInside(int col, int row)
	{
		if ((!isBeyondLeft(col, row) && !isBeyondRight(col, row))
			&& (!isAboveTop(col, row) && !isBelowBottom(col, row)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Enqueue a move
	 */
	public final synchronized void enqueue(Move move)
	{
		// With any type 5 seat, the move is sent through display before it is queued.
		if (hasRemote)
		{
			display.sendMove(move);
		}
		pendingMoves.addElement(move);
	}

	/**
	 * Linear step that multiplies before dividing. With start 176, end 56, current 3 and max 10
	 * the result is 176 + (-120*3)/10 = 140. The division truncates toward zero.
	 */
	public static final int interpolate(int start, int end, int current, int max)
	{
		return start + (end - start) * current / max;
	}

	/**
	 * Sets state 55 and aims the first stroke at the cell's screen position plus an offset that
	 * depends on layout and direction. The stroke starts from the current pen position. In layout
	 * 0, direction 2 starts at the cell's right edge, which animate then draws downward, and
	 * direction 3 starts at the bottom edge, drawn rightward.
	 */
	public final void startMove(Move start)
	{
		final int tileW = layout.tileWidth;
		final int tileH = layout.tileHeight;

		final int newX = layout.getCellX(start.getCol(), start.getRow());
		final int newY = layout.getCellY(start.getRow());


		final int dir = start.getDir();		
		int offsetX = 0;
		int offsetY = 0;
		moveDirection = dir;
		state = 55;

		/**
		 *  Convert incoming direction to direction of cell offset
		 */		
		if (layout.layout == 0)
		{
			if (moveDirection == 2)
			{
				offsetX += tileW;
			}
			else if (moveDirection == 3)
			{
				offsetY += tileH;
			}
		}
		else if (layout.layout == 1)
		{
			if (moveDirection == 0 || moveDirection == 1)
			{
				offsetY += tileH * 4 / 19;
			}
			else if (moveDirection == 2)
			{
				offsetX += tileW * 9 / 19;
				offsetY += tileH * 1 / 19;
			}
			else if (moveDirection == 3)
			{
				offsetX += tileW;
				offsetY += tileH * 4 / 19;
			}
			else if (moveDirection == 4)
			{
				offsetX += tileW;
				offsetY += tileH * 14 / 19;
			}
			else if (moveDirection == 5)
			{
				offsetX += tileW * 9 / 19;
				offsetY += tileH;
			}
		}
		else if (layout.layout == 2)
		{
			boolean even = (start.getCol() + start.getRow()) % 2 == 0;

			if (dir == 0)
			{
				if (even)
				{
					offsetX += tileW / 2;
				}
			}
			else if (dir == 1)
			{
				if (even)
				{
					offsetX += tileW / 2;
				}
				else
				{
					offsetX += tileW;
				}
			}
			else if (dir == 2)
			{
				if (even)
				{
					offsetY += tileH;
				}
				else
				{
					offsetY += tileH;
					offsetX += tileW / 2;
				}
			}			
		}

		destX = newX + offsetX;
		destY = newY + offsetY;
		startX = this.penX;
		startY = this.penY;
	}

	public final void resetAnimation()
	{
		// penX matches the constructor's startX. penY is 104 plus rand.nextInt(104).
		TimeSeededRandom rand = new TimeSeededRandom();
		penX = 176;
		penY = rand.nextInt(104) + 104;
		animLength = 10;
	}

	public static final void loadImages()
	{
		// Loads the static images shared by every board. Run this before any paint.
		pencilImage = DotsAndBoxesCanvas.loadImage("/pencil.png");
		arrowUpImage = DotsAndBoxesCanvas.loadImage("/arrow_up.png");
    	arrowDownImage = DotsAndBoxesCanvas.loadImage("/arrow_down.png");
    	arrowLeftImage = DotsAndBoxesCanvas.loadImage("/arrow_left.png");
    	arrowRightImage = DotsAndBoxesCanvas.loadImage("/arrow_right.png");
    	busyImage1 = DotsAndBoxesCanvas.loadImage("/busy1.png");
		busyImage2 = DotsAndBoxesCanvas.loadImage("/busy2.png");
	}

	public final DataChunk saveState()
	{
		DataChunk chunk = null;
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(byteStream);

			// Layout: player count, then each player's label, type and code, then rows, columns,
			// sides, rule, the grid flag and the current player. Cells follow row by row, each
			// as a presence flag plus its marks. writeByte keeps only the low 8 bits.
			stream.writeByte(players.length);
			for (int i = 0; i < players.length; i++)
			{
				stream.writeUTF(players[i].label);
				stream.writeByte(players[i].type);
				stream.writeInt(codes[i]);
			}
			stream.writeByte(getRows());
			stream.writeByte(getColumns());
			stream.writeByte(getSides());
			stream.writeByte(getRule());
			stream.writeBoolean(DotsAndBoxesCanvas.showGrid);
			stream.writeByte(currentPlayer);

			GridNode node = null;

			for (int i = 0; i < getRows(); i++)
			{
				for (int j = 0; j < getColumns(); j++)
				{
					// getCell takes the column first. A missing cell writes only a false flag,
					// which lets a reader skip it.
					node = board.getCell(j, i);
					stream.writeBoolean(node != null);

					if (node != null)
					{
						for (int k = 0; k < node.marks.length; k++)
						{
							stream.writeByte(node.marks[k]);
						}
					}
				}
			}

			// toByteArray is taken before close, which loses nothing because DataOutputStream
			// writes straight through to the byte stream. An IOException leaves chunk null.
			chunk = new DataChunk(byteStream.toByteArray(), 2);
			stream.close();
		}		
		catch (IOException ex) {}
		return chunk;
	}

	/**
	 * The move is animated only when animationEnabled is true and the screen is 2000. Otherwise it
	 * is applied straight away.
	 */
	public final void processNext()
	{
		Move move = (Move) pendingMoves.firstElement();

		if (animationEnabled && DotsAndBoxesCanvas.screen == 2000)
		{
			// The cursor is saved only for the first move of a batch, so completeMove restores the
			// position from before any animation.
			if (savedX == -1)
			{
				savedX = board.getCursorX();
				savedY = board.getCursorY();
			}

			board.setCursor(move.getCol(), move.getRow());
			// If the move's cell is off view, state 54 waits while scrollView, steered by the
			// cursor just moved there, brings it in, and animate then calls back here.
			if (!isInside(board.getCursorX(), board.getCursorY()))
			{
				state = 54;
				return;
			}
			startMove(move);
		}
		else
		{
			completeMove();
		}
	}
}
