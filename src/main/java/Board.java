import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Board
{

	private final GridNode[][] cells;
	public final int width, height;
	public int sides;
	public int rule = -1;
	public int selectedSide = 0;


	public Board(int t_width, int height, int sides, int rule)
	{
		this.sides = sides;
		this.rule = rule;
		this.height = height;
		width = t_width;

		// Generate cell matrix array
		//
		cells = new GridNode[t_width][height];
		for (int j = 0; j < height; j++)
		{
			for (int i = 0; i < t_width; i++)
			{
				// Create new nodes
				cells[i][j] = new GridNode(i, j, this.sides);
			}
		}

		setCursor(t_width / 2, height / 2);

		linkNeighbours();

		// Mark all edge cells
		//
		markEdgeCells();
	}


	public Board(int t_width, int height, int sides, int rule, boolean t_strict, int t_holePercent, int t_linePercent)
	{
		this.sides = sides;
		this.rule = rule;
		this.height = height;
		width = t_width;


		// Set global strict value
		//
		strictGeneration = t_strict;

		// Generate cell matrix array
		cells = new GridNode[t_width][height];
		for (int j = 0; j < height; j++)
		{
			for (int i = 0; i < t_width; i++)
			{
				// Create new nodes
				cells[i][j] = new GridNode(i, j, this.sides);
			}
		}


		linkNeighbours();


		// Mark all edge cells
		markEdgeCells();

		// Remove chains and dead ends
		//
		if (t_holePercent > 0)
		{
			// Scrambling runs before strictMode, so the marks strictMode adds also close sides
			// left open by removed cells.
			scrambleBoard(t_holePercent);
		}

		// Fill open sides if strict mode
		//
		if (strictGeneration)
		{
			strictMode();
		}

		// Close sides of open cells
		//
		if (t_linePercent > 0)
		{
			breakEdges(t_linePercent);
		}

		// The cursor starts at the board centre; 7 x 5 gives (3, 2).
		setCursor(t_width / 2, height / 2);
	}

	/**
	 * Create a copy of the board
	 */
	public final Board copy()
	{
		// The new board starts full and linked; cells missing here are then cleared so its links
		// match. Only marks and winIndex are copied per cell.
		Board l_newBoard = new Board(width, height, sides, rule);
		l_newBoard.game = game;

		// Copy all cells
		//
		int i;
		int j;
		int k;
		for (j = 0; j < height; j++)
		{
			for (i = 0; i < width; i++)
			{
				if (cells[i][j] != null)
				{
					// Copy each value from cell
					//
					for (k = 0; k < sides; k++)
					{
						l_newBoard.cells[i][j].marks[k] = cells[i][j].marks[k];
					}

					l_newBoard.cells[i][j].winIndex = cells[i][j].winIndex;
				}
				else
				{
					l_newBoard.clearCell(i, j);
				}
			}
		}

		return l_newBoard;
	}


	/**
	 * Scramble the board by removing cells
	 *
	 * @param t_removeCount The percentage of cells to remove
	 */
	private void scrambleBoard(int t_removeCount)
	{
		// Create a random generator
		//
		TimeSeededRandom l_random = new TimeSeededRandom();

		// Set initial direction
		//
		final int l_scrambleRowColCount = width * height;
		// Number of cells to remove; an 8 x 6 board at 25 percent gives 48 * 25 / 100 = 12.
		// Integer division rounds down, so small percentages on small boards may remove nothing.
		int l_breakAmount = (l_scrambleRowColCount * t_removeCount) / 100;
		int l_tempRandom = 0;
		int l_breaks = l_random.nextInt(4);
		int l_totalBroken = 0;
		int l_failed = 0;
		// Lines start from alternating edges: 0 from row 0 with increasing y, 1 from the last
		// column leftward, 2 from the last row upward, 3 from column 0 rightward.
		while (l_totalBroken < l_breakAmount)
		{
			// Store current created number
			//
			int l_brokenBeforeLine = l_totalBroken;

			// Start a new line
			//
			switch (l_breaks)
			{
				// Direction: DO
				//
				case 0:
					l_tempRandom = l_random.nextInt(width);
					// After two failed lines in a row, weak cells are skipped rather than ending
					// the line.
					l_totalBroken += scrambleLine(l_tempRandom, 0, l_breaks, l_failed > 1);
					break;

				// Direction: LE
				//
				case 1:
					l_tempRandom = l_random.nextInt(height);
					l_totalBroken += scrambleLine(width - 1, l_tempRandom, l_breaks, l_failed > 1);
					break;

				// Direction: UP
				//
				case 2:
					l_tempRandom = l_random.nextInt(width);
					l_totalBroken += scrambleLine(l_tempRandom, height - 1, l_breaks, l_failed > 1);
					break;

				// Direction: RI
				//
				case 3:
					l_tempRandom = l_random.nextInt(height);
					l_totalBroken += scrambleLine(0, l_tempRandom, l_breaks, l_failed > 1);
					break;
			}

			// After line in direction, change direction
			//
			if (l_brokenBeforeLine == l_totalBroken)
			{
				// Give up if no successful lines
				//
				l_failed++;
				// Five lines in a row without a removal end the scramble, even if fewer cells than
				// requested were removed.
				if (l_failed > 4)
				{
					break;
				}
			}
			else
			{
				// Reset failed count if not current
				//
				l_failed = 0;
			}

			// Change brake direction
			//
			l_breaks = (l_breaks + 1) % 4;
		}

		// Mark edge cells again
		//
		markEdgeCells();
	}


	/**
	 * Remove the first removable cell along a line
	 *
	 * @return 1 if a cell was removed, 0 otherwise
	 */
	private int scrambleLine(int x, int y, int breakDir, boolean lastFailed)
	{
		// Walks from (x, y) in breakDir until one cell is removed for good. In strict mode, a cell
		// next to a weak one ends the line, but once two lines in a row have failed such cells are
		// skipped instead. Any other cell is removed and stays out only if isBorderRing allows it;
		// otherwise it is put back and the walk goes on.
		GridNode l_currentCell = null;
		while (true)
		{
			if ((l_currentCell = getCell(x, y)) != null)
			{
				// Check if current cell in a weak location
				//
				if (strictGeneration && hasWeakNeighbour(l_currentCell))
				{
					// Stop the line unless earlier lines failed
					//
					if (!lastFailed)
					{
						return 0;
					}
				}
				else
				{
					// Remove cell from board
					//
					clearCell(x, y);
					// The test runs after clearCell, so the removed cell no longer counts toward
					// its border line.
					if (isBorderRing(x, y))
					{
						return 1;
					}

					// Replace cell and continue line
					//
					placeCell(l_currentCell, x, y);
				}
			}

			// Set next x y
			//
			if (breakDir == 0)
			{
				y++;
				if (y < height)
				{
					continue;
				}
			}
			else if (breakDir == 1)
			{
				x--;
				if (x >= 0)
				{
					continue;
				}
			}
			else if (breakDir == 2)
			{
				y--;
				if (y >= 0)
				{
					continue;
				}
			}
			else
			{
				x++;
				if (x < width)
				{
					continue;
				}
			}

			return 0;
		}
	}


	/**
	 * Checks that the position is inside the board or that every border line still holds a cell
	 */
	private boolean isBorderRing(int x, int y)
	{
		// Interior positions can always be removed. A border position can be removed only if each
		// of the four border lines still has at least one cell, so a scramble never empties a
		// whole outer row or column.
		if (x > 0 && x < width - 1 && y > 0 && y < height - 1)
		{
			return true;
		}

		// Count border lines that still hold a cell
		//
		int l_bordCount = 0;
		int i;

		// Count down
		//
		for (i = 0; i < width; i++)
		{
			if (getCell(i, 0) != null)
			{
				l_bordCount++;
				break;
			}
		}

		// Count right
		//
		for (i = 0; i < height; i++)
		{
			if (getCell(width - 1, i) != null)
			{
				l_bordCount++;
				break;
			}
		}

		// Count up
		//
		for (i = 0; i < width; i++)
		{
			if (getCell(i, height - 1) != null)
			{
				l_bordCount++;
				break;
			}
		}

		// Count left
		//
		for (i = 0; i < height; i++)
		{
			if (getCell(0, i) != null)
			{
				l_bordCount++;
				break;
			}
		}

		if (l_bordCount == 4)
		{
			return true;
		}

		return false;
	}


	/**
	 * Method to see if current cell has weak neighbour
	 */
	private boolean hasWeakNeighbour(GridNode t_currentCell)
	{
		GridNode l_nextCell = null;
		for (int i = 0; i < sides; i++)
		{
			// Check for anything next to current
			//
			if ((l_nextCell = t_currentCell.getNeighbor(i)) != null && l_nextCell.countNeighbors() <= 2)
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Clear a cell and relink board
	 *
	 * @param x The horizontal cell coordinate
	 * @param y The vertical cell coordinate
	 */
	public final void clearCell(int x, int y)
	{
		final GridNode l_cell = getCell(x, y);
		if (l_cell != null)
		{
			GridNode l_neighbour = null;

			for (int i = 0; i < sides; i++)
			{
				// Get nieghbour of current direction
				//
				l_neighbour = l_cell.getNeighbor(i);

				// If neighbour exists tell it to remove this cell
				//
				if (l_neighbour != null)
				{
					// Only the neighbours forget this cell; its own links stay, which lets
					// placeCell put the same node back.
					l_neighbour.setNeighbor(null, l_cell.getOpposite(i));
				}
			}

			cells[x][y] = null;
		}
	}


	/**
	 * Place a cell on the board and link to neighbours
	 *
	 * @param x The horizontal cell coordinate
	 * @param y The vertical cell coordinate
	 */
	public final void placeCell(GridNode t_node, int x, int y)
	{
		// Place node in cell
		//
		cells[x][y] = t_node;

		GridNode l_close = null;

		for (int i = 0; i < sides; i++)
		{
			// Get nieghbour of current direction
			//
			l_close = getNeighbour(x, y, i);

			// If neighbour exists tell it to add this cell
			//
			if (l_close != null)
			{
				// The node's own links are not set here; they must already be correct, as they are
				// for a node taken out by clearCell.
				l_close.setNeighbor(t_node, t_node.getOpposite(i));
			}
		}
	}


	/**
	 * Close sides of cells that are open on at least 3 sides
	 *
	 * @param t_removeCount The percentage of open cells to close
	 */
	private void breakEdges(int t_removeCount)
	{
		TimeSeededRandom l_random = new TimeSeededRandom();

		// Create list and populate with cells open on at least 3 sides
		//
		Vector l_nonClosedLinks = new Vector(width * height);

		GridNode l_currentLink = null;

		int j, i;
		for (j = 0; j < height; j++)
		{
			for (i = 0; i < width; i++)
			{
				// Get cell from cell array
				//
				l_currentLink = getCell(i, j);

				// Check if cell is open on at least 3 sides
				//
				if ((l_currentLink != null) && l_currentLink.countEmpty() >= 3)
				{
					l_nonClosedLinks.addElement(l_currentLink);
				}
			}
		}

		// Set initial limit
		//
		int l_limit = l_nonClosedLinks.size() * (100 - t_removeCount) / 100;
		boolean l_validated = false;

		if (l_nonClosedLinks.size() == 0)
		{
			return;
		}

		GridNode l_currentNode = null;

		// Continue until no valid moves left
		//
		boolean l_removedNode = false;
		int l_startIndex;
		GridNode l_testNode = null;
		// Closes one side per pass until the list shrinks to the limit or a full pass closes
		// nothing. For example, 20 open cells at 30 percent give a limit of 20 * 70 / 100 = 14. An
		// empty list ends the loop before nextInt could receive 0.
		while (!l_validated)
		{
			l_removedNode = false;
			l_startIndex = l_random.nextInt(l_nonClosedLinks.size());

			for (i = l_startIndex; i < (l_nonClosedLinks.size() + l_startIndex) && !l_removedNode; i++)
			{
				// Get object from start random point in vector
				//
				l_currentNode = (GridNode)l_nonClosedLinks.elementAt(i % l_nonClosedLinks.size());

				// Find an unmarked side whose neighbour is missing or also open
				//
				for (j = l_startIndex; j < (sides + l_startIndex) && !l_removedNode; j++)
				{
					l_testNode = l_currentNode.getNeighbor(j % sides);

					// A side may be closed only if it is unmarked and its neighbour is missing or
					// also still open on three sides.
					final boolean l_invalidLink = ((l_currentNode.isMarked(j % sides)) || ((l_testNode != null) && (!l_nonClosedLinks.contains(l_testNode))));
					if (!l_invalidLink)
					{
						// Mark as a dash
						//
						l_currentNode.mark(j % sides, markValue, true);

						// Check for island
						//
						boolean l_closesIsland = false;
						if (rule == 1)
						{
							// visited is shared by every isConnected call, so it is emptied before
							// each search and after it.
							visited.removeAllElements();
							// In island mode, a closing that leaves either side enclosed is
							// undone, so generation never hands out a region.
							if (!(l_closesIsland = isConnected(l_currentNode)) && l_testNode != null)
							{
								visited.removeAllElements();
								l_closesIsland = isConnected(l_testNode);
							}
							visited.removeAllElements();
						}

						// Continue loop and only decrement list size
						// if current node has no remaining exposed links
						//
						if (l_closesIsland)
						{
							l_currentNode.unmark(j % sides, true);
						}
						else
						{
							// Cells drop out of the list once fewer than three sides are empty.
							if (l_currentNode.countEmpty() < 3)
							{
								l_nonClosedLinks.removeElement(l_currentNode);
							}
							if ((l_testNode != null) && (l_testNode.countEmpty() < 3))
							{
								l_nonClosedLinks.removeElement(l_testNode);
							}
							l_removedNode = true;
						}
					}
				}
			}

			// Try to remove number of dead ends
			//
			if (!(l_nonClosedLinks.size() > l_limit && l_removedNode))
			{
				l_validated = true;
			}
		}

		// Check for redundant links if on island mode
		//
		if (rule == 1)
		{
			GridNode l_current = null;
			GridNode l_otherNode = null;

			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					l_current = getCell(x, y);
					if (l_current != null)
					{
						// Loop through each available side
						//
						for (i = 0; i < sides; i++)
						{
							if (!l_current.isMarked(i))
							{
								l_current.mark(i, markValue, true);

								// Check for loops
								//
								visited.removeAllElements();
								// The tentative mark enclosed this cell, so other sides of the
								// cell are unmarked, then sides of each neighbour, until it is
								// open again.
								if (isConnected(l_current) && !unmarkOtherSides(l_current, l_current, i))
								{
									for (j = 0; j < sides; j++)
									{
										l_otherNode = l_current.getNeighbor(j);
										if (j != i && l_otherNode != null && unmarkOtherSides(l_current, l_otherNode, j))
										{
											break;
										}
									}
								}

								// Unmark links
								l_current.unmark(i, true);
							}
						}
					}
				}
			}

			visited.removeAllElements();
		}
	}


	/**
	 * Unmark marked sides of a node until the start node is no longer enclosed
	 *
	 * @return true if the start node became open
	 */
	private boolean unmarkOtherSides(GridNode t_start, GridNode t_node, int t_skipSide)
	{
		// Sides unmarked along the way stay unmarked even if the start is still enclosed; it stops
		// at the first one that opens the start.
		for (int i = 0; i < sides; i++)
		{
			if (i != t_skipSide && t_node.isMarked(i))
			{
				t_node.unmark(i, true);
				visited.removeAllElements();
				if (!isConnected(t_start))
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Mark every side without a neighbour (strict mode)
	 */
	private void strictMode()
	{
		GridNode l_node = null;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{

				// Get cell from cell array
				//
				l_node = getCell(x, y);

				if (l_node != null)
				{
					// Loop through each available side
					//
					for (int i = 0; i < sides; i++)
					{
						// Check if node exists
						//
						if (l_node.getNeighbor(i) == null)
						{
							l_node.mark(i, markValue, false);
						}
					}
				}
			}
		}
	}


	/**
	 * Gets the cell at the specified coordinates
	 *
	 * @returns the cell at the coordinates, null if not found
	 */
	public final GridNode getCell(int x, int y)
	{
		if (x < 0 || x >= width || y < 0 || y >= height)
		{
			return null;
		}

		return cells[x][y];
	}


	/**
	 * @returns the horizontal position of the cursor
	 */
	public final int getCursorX()
	{
		return cursorX;
	}


	/**
	 * @returns the vertical position of the cursor
	 */
	public final int getCursorY()
	{
		return cursorY;
	}


	/**
	 * Gets the neighbouring cell in the given direction
	 */
	public final GridNode getNeighbour(int p_cursorX, int p_cursorY, int p_direction)
	{
		int p_x = p_cursorX;
		int p_y = p_cursorY;

		// Square rule-set
		//
		if (sides == 4)
		{

			// Directions: 0 west, 1 up, 2 east, 3 down.
			switch (p_direction)
			{
				case 0:
					p_x--;

					break;
				case 1:
					p_y--;

					break;
				case 2:
					p_x++;

					break;
				case 3:
					p_y++;

					break;
			}
		}

		// Hexagons rule-set. Each rule applies to odd or even rows.
		//
		else if (sides == 6)
		{
			// Rows are offset: on even rows the diagonal steps shift west, on odd rows east. From
			// (3, 2), northwest is (2, 1) and northeast is (3, 1); from (3, 1) they are (3, 0) and
			// (4, 0).
			final int l_current = p_y % 2 == 0 ? 1 : 0;

			switch (p_direction)
			{
				// West
				case 0:
					p_x--;

					break;

				// Northwest
				case 1:
					if (l_current == 1)
					{
						p_x--;
					}
					p_y--;

					break;

				// Northeast
				case 2:
					if (l_current == 0)
					{
						p_x++;
					}
					p_y--;

					break;
				// East
				case 3:
					p_x++;

					break;
				// Southeast
				case 4:
					if (l_current == 0)
					{
						p_x++;
					}
					p_y++;

					break;

				// Southwest
				case 5:
					if (l_current == 1)
					{
						p_x--;
					}
					p_y++;

					break;
			}
		}
		else if (sides == 3)
		{
			// Cells with x + y even have neighbours left, right and below; odd cells have them
			// above, right and left. Direction 2 is below for one kind and left for the other.
			if ((p_x + p_y) % 2 == 0)
			{
				switch (p_direction)
				{
					case 0:
						p_x--;

						break;
					case 1:
						p_x++;

						break;
					case 2:
						p_y++;

						break;
				}
			}
			else
			{
				switch (p_direction)
				{
					case 0:
						p_y--;

						break;
					case 1:
						p_x++;

						break;
					case 2:
						p_x--;

						break;
				}
			}
		}

		// Positions off the board give null through getCell.
		return getCell(p_x, p_y);
	}


	/**
	 * Claim the enclosed cells for the current player
	 */
	public final int flood(int x, int y, int direction)
	{
		// Start checking with initial cell
		//
		visited.removeAllElements();
		// The new mark can enclose the region on either side, so the cell is tested first, then
		// the neighbour across the marked side. A cell must exist at (x, y).
		if (isConnected(getCell(x, y)))
		{
			return commitVisited();
		}

		// If nothing was added then try the neighbour
		//
		visited.removeAllElements();

		final GridNode l_flood = getCell(x, y).getNeighbor(direction);
		if ((l_flood != null) && (isConnected(l_flood)))
		{
			return commitVisited();
		}

		return 0;
	}


	/**
	 * Commit the flooded cells to the current player
	 *
	 * @return number of claimed cells
	 */
	private synchronized int commitVisited()
	{
		GridNode l_islandCell = null;

		// Closes every remaining open side of each region cell with the current player's value and
		// returns the region size.
		for (int i = 0; i < visited.size(); i++)
		{
			// Get this unconnected cell from the vector
			//
			l_islandCell = (GridNode) visited.elementAt(i);

			for (int j = 0; j < sides; j++)
			{
				// Add any connections that are not linked
				//
				if (!l_islandCell.isMarked(j))
				{
					// Mark current value
					//
					l_islandCell.mark(j, game.currentPlayer, true);
				}
			}
		}

		// Get length of veiwed array before reset
		//
		int l_validated = visited.size();

		// Remove all items from vector
		//
		visited.removeAllElements();

		return l_validated;
	}


	/**
	 * Reset the state of the board
	 */
	public final void reset()
	{
		// Clear all markings
		//
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Check if valid cell
				//
				if (cells[x][y] != null)
				{
					// Reset win index to default
					//
					cells[x][y].winIndex = -1;

					// Only sides holding markValue + 1 are kept; every other value, markValue
					// included, goes back to 0.
					for (int i = 0; i < sides; i++)
					{
						// Check if not a border cell
						//
						if (cells[x][y].marks[i] != (markValue + 1))
						{
							// Reset back to empty value
							cells[x][y].marks[i] = 0;
						}
					}
				}
			}
		}

		// Reset all game related data
		//
		mode = 0;
	}


	/**
	 * Checks whether the region reached through unmarked sides is enclosed
	 */
	private boolean isConnected(GridNode p_currentNode)
	{
		// Depth-first search through unmarked sides. An unmarked side with no neighbour means the
		// region is open and returns false. A cell already in visited returns true, so loops
		// inside the region count as enclosed. On true, visited holds the whole region; on false
		// it holds only the part searched so far.
		if (!visited.contains(p_currentNode))
		{
			// Add current to visited
			//
			visited.addElement(p_currentNode);

			GridNode l_nextNode;
			for (int i = 0; i < sides; i++)
			{
				if (!p_currentNode.isMarked(i))
				{
					l_nextNode = p_currentNode.getNeighbor(i);
					// See if next in loop
					//
					if ((l_nextNode == null) ? false : isConnected(l_nextNode))
					{
						continue;
					}
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * Add link to the board from each node neighbour
	 */
	private void linkNeighbours()
	{
		// Every cell must exist, so this runs only before any cell is removed.
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				for (int i = 0; i < sides; i++)
				{
					cells[x][y].setNeighbor(getNeighbour(x, y, i), i);
				}
			}
		}
	}


	/**
	 * Mark all edge cells
	 */
	public final void markEdgeCells()
	{
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Get cell from cell array
				//
				GridNode l_border = getCell(x, y);
				if (l_border != null)
				{
					// Only sets flagged and never clears it. A cell is flagged when a neighbour is
					// missing east or below for squares, and east, southeast or southwest for
					// hexagons. For triangles it is flagged when the neighbour below is missing if
					// x + y is even, or right or left otherwise.
					if (((sides == 4) && ((l_border.getNeighbor(2) == null) || (l_border.getNeighbor(3) == null))) ||
						((sides == 6) && ((l_border.getNeighbor(3) == null) || l_border.getNeighbor(4) == null || l_border.getNeighbor(5) == null)))
					{
						l_border.flagged = true;
					}
					else if ((sides == 3))
					{
						boolean l_upside = (x + y) % 2 == 0;

						if (l_upside && (l_border.getNeighbor(2) == null))
						{
							l_border.flagged = true;
						}
						else if (!l_upside && ((l_border.getNeighbor(1) == null) || (l_border.getNeighbor(2) == null)))
						{
							l_border.flagged = true;
						}
					}
				}
			}
		}
	}


	/**
	 * Add points to the score of the current player
	 */
	public final void addScore(int p_diff)
	{
		game.getCurrentPlayer().count += p_diff;
	}


	/**
	 * Move the cursor to a neighbour with one empty side
	 */
	public final void jumpToSource(Move last)
	{
		int row = 0, col = 0;
		// getCol() is x, as in Move(cursorX, cursorY, side). The cursor moves only if this cell has
		// no empty side. Neighbours are tried from the last move's direction on, and the
		// first with exactly one empty side gets the cursor.
		GridNode cell = getCell(last.getCol(), last.getRow());
		if (cell.countEmpty() == 0)
		{
			// Loop through sides starting at the last direction
			//
			for (int i = last.getDir(); i < last.getDir() + sides; i++)
			{
				if (cell.getNeighbor(i % sides) != null)
				{
					if (cell.getNeighbor(i % sides).countEmpty() == 1)
					{
						setCursor(cell.getNeighbor(i % sides).col, cell.getNeighbor(i % sides).row);
						return;
					}
				}
			}
		}
	}


	/**
	 * Feedback for intermediate mode move
	 */
	public final void playFeedback(int x, int y)
	{
		// Pattern 7 when exactly one side is left unmarked, pattern 6 otherwise.
		if (getCell(x, y).countMarked() == (sides - 1))
		{
			SoundManager.queueEffect(7);
		}
		else
		{
			SoundManager.queueEffect(6);
		}
	}


	/**
	 * Really process the move
	 */
	public final void applyMove(Move move)
	{
		// The side is marked before scoring, so flood and the win checks see the new mark.
		getCell(move.getCol(), move.getRow()).mark(move.getDir(), game.currentPlayer, true);
		DotsAndBoxesCanvas.movesMade++;

		move.setPlayerIndex(game.currentPlayer);
		int l_squaresGained = 0;

		// If Island mode then area flood functions
		//
		if (rule == 1)
		{
			// Count cells clamied for current player
			//
			l_squaresGained = flood(move.getCol(), move.getRow(), move.getDir());
		}
		else
		{
			// Count scoring cells
			//
			GridNode l_cell = getCell(move.getCol(), move.getRow());
			// Outside island mode at most two cells score: the marked cell and the neighbour
			// across that side.
			if (l_cell.isWon())
			{
				l_squaresGained++;
			}

			if (l_cell.getNeighbor(move.getDir()) != null)
			{
				if (l_cell.getNeighbor(move.getDir()).isWon())
				{
					l_squaresGained++;
				}
			}
		}

		// Add scores for current player
		//
		addScore(l_squaresGained);
		DotsAndBoxesCanvas.boxesWon += l_squaresGained;

		// Scores are added first, so the results include the last claim.
		if (isComplete())
		{
			mode = 0;

			// End of game
			//
			game.showResults(11);
		}
		else if (l_squaresGained > 0)
		{
			// A scoring move keeps the turn because startTurn is not called.
			mode = 0;
		}
		else
		{
			// Start next turn
			//
			game.startTurn();
		}
	}


	/**
	 * Returns true if every cell is won
	 */
	public final boolean isComplete()
	{
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Removed cells are skipped; a board with no cells counts as complete.
				if (getCell(x, y) != null)
				{
					if (!getCell(x, y).isWon())
					{
						return false;
					}
				}
			}
		}

		return true;
	}


	/**
	 * Handle all input
	 */
	public final void handleInput(int key, int code)
	{
		// In main mode
		//
		if ((mode == 0) || (mode == 3) || (mode == 4))
		{
			handleDirectKey(key, code);
		}
		else if ((mode == 1))
		{
			handleSelectKey(key, code);
		}
		else if ((mode == 2))
		{
			// Call the garbage collector
			//
			System.gc();

			// Mode 2 consumes one key and returns to cursor mode.
			mode = 0;
		}
	}


	/**
	 * Skips marked sides of the cursor cell in the given direction
	 *
	 * @param direction The step used to move the selected side
	 */
	private void skipFilled(int direction)
	{
		GridNode l_currentSelection = getCell(cursorX, cursorY);
		// Steps through sides until one holds 0. The cursor cell must have at least one such side,
		// or the loop never ends.
		while (l_currentSelection.marks[selectedSide] != 0)
		{
			// Otherwise skip once in the direction chosen
			//
			selectedSide += direction;

			// If too low then go to max
			//
			if (selectedSide < 0)
			{
				selectedSide = sides - 1;
			}
			// If too high then go to zero
			//
			else if (selectedSide > sides - 1)
			{
				selectedSide = 0;
			}
		}
	}


	/**
	 * Handle key codes for select mode
	 */
	private void handleSelectKey(int key, int code)
	{
		// Show the results screen
		//
		if (key == '#')
		{
			game.showResults(12);
			return;
		}

		if (code == Canvas.LEFT)
		{
			selectedSide--;

			// If too low then go to max
			//
			if (selectedSide < 0)
			{
				selectedSide = sides - 1;
			}

			skipFilled(-1);

			return;
		}

		if (code == Canvas.RIGHT)
		{
			selectedSide++;

			selectedSide = selectedSide % sides;

			skipFilled(1);

			return;
		}

		// Go back to normal on the right soft key
		//
		if (key == -7)
		{
			mode = 0;

			return;
		}

		// Only fire or the left soft key confirm the move
		//
		if (code != Canvas.FIRE && key != -6)
		{
			return;
		}

		// Create move instance
		//
		Move l_move = new Move(cursorX, cursorY, selectedSide);

		l_move.setPlayerIndex(game.currentPlayer);

		// Feedback plays before the move is queued and processed.
		if (!GameBoard.animationEnabled)
		{
			playFeedback(cursorX, cursorY);
		}

		// Add move to queue
		//
		game.enqueue(l_move);

		game.processNext();
	}


	/**
	 * Handle key codes for direct mode
	 */
	private void handleDirectKey(int key, int code)
	{
		// Show the results screen
		//
		if (key == '#')
		{
			game.showResults(12);
			return;
		}

		// Move the cursor with the direction keys
		//
		if ((code == Canvas.UP) || (code == Canvas.DOWN) || (code == Canvas.LEFT) || (code == Canvas.RIGHT))
		{
			moveCursor(code);
			return;
		}

		// Go back on the right soft key
		//
		if (key == -7)
		{
			game.state = 2;

			game.display.setScreen(2001);

			return;
		}

		// Check if player wants to move
		if (code == Canvas.FIRE || key == -6)
		{
			// Check if player can select and enter input mode
			//
			if (mode == 0 && game.players[game.currentPlayer].type == 4)
			{
				// Select current cell
				//
				GridNode l_cell = getCell(cursorX, cursorY);

				// Removed cells and won cells cannot be selected.
				if ((l_cell == null) || l_cell.isWon())
				{
					SoundManager.queueEffect(5);
				}
				else
				{
					// Enter sub mode
					//
					mode = 1;

					// Side selection starts at the first empty side, which skipFilled also relies
					// on.
					selectedSide = l_cell.firstEmpty();
				}
			}
			else
			{
				// Bad move so vibrate
				//
				SoundManager.queueEffect(5);

				game.display.showMessageDialog(GameStrings.waitTurnText, 10);
			}
		}
	}


	/**
	 * Move the cursor with keypad buttons
	 *
	 * @param direction The game action to move cursor in
	 * 1 - Up 2 - Left 5 - Right 6 - Down
	 */
	private void moveCursor(int direction)
	{
		// direction is a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6). The cursor wraps at
		// each edge and may rest on a removed cell.
		switch (direction)
		{
			// Up
			//
			case Canvas.UP:
				cursorY--;
				if (cursorY < 0)
				{
					cursorY = height - 1;
				}
			break;
			// Left
			//
			case Canvas.LEFT:
				cursorX--;
				if (cursorX < 0)
				{
					cursorX = width - 1;
				}

			break;
			// Right
			//
			case Canvas.RIGHT:
				cursorX++;
				if (cursorX >= width)
				{
					cursorX = 0;
				}
			break;
			// Down
			//
			case Canvas.DOWN:
				cursorY++;
				if (cursorY >= height)
				{
					cursorY = 0;
				}
			break;
		}
	}


	/**
	 * Set cursor to certain position
	 *
	 * @param x The x position to set cursor to
	 * @param y The y position to set cursor to
	 */
	public final void setCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}


	/**
	 * Current cursor location for use with keypad
	 */
	private int cursorX = 0;
	private int cursorY = 0;

	/**
	 * Current input mode: 0, 3 and 4 - cursor mode, 1 - side selection, 2 - return to cursor mode
	 */
	public int mode = 0;

	/**
	 * Whether generation keeps weak cells and closes open borders
	 */
	private static boolean strictGeneration = false;

	/**
	 * Shared by every board; any search must empty it first.
	 */
	private static final Vector visited = new Vector();


	/**
	 * Mark value of generated sides
	 */
	private static int markValue = 99;

	/**
	 * Game board for storing game
	 */
	public GameBoard game;

}
