import java.util.Vector;

/** Computer search for the next moves of the current player.

	Depending on the board rule and the strategy of the current player, one of several searches is used:
	<ul>
		<li>findBasicMoves: take all one-free walls, then make a safe move or a random move.
		<li>findFreeWallMoves: take all one-free walls, then make a safe move, a conquer move or a random move.
		<li>findChainMoves: greedy chain conquerer that leaves pairs to the opponent when sacrificing.
		<li>findMovesAreaFirst, findMovesWithParity, findMovesVerbose: search moves that seal off areas first.
	</ul>
 */
public final class MoveSearcher implements Runnable
{
	/** The current game.	*/
	private GameBoard game = null;

	/** The number of GridNodes on the board.	*/
	private int cellCount = 0;
	/** The number of GridNodes that are already completed or were completed during the search.	*/
	private int moveCount = 0;

	/** All GridNodes that are not completed yet.	*/
	private Vector walls = null;
	/** GridNodes with exactly one unmarked side.	*/
	private Vector oneFreeWalls = null;
	/** GridNodes with exactly two unmarked sides.	*/
	private Vector twoFreeWalls = null;
	/** GridNodes with three to six unmarked sides.	*/
	private Vector threeToSixFreeWalls = null;
	/** One-free walls whose open side leads to the board edge or to a GridNode with three or more unmarked sides.	*/
	private Vector edgeWalls = null;
	/** One-free walls that share their open side with another one-free wall.	*/
	private Vector pairWalls = null;
	/** One-free walls that are connected to another one-free wall through a single two-free wall.	*/
	private Vector tripleWalls = null;
	/** One-free walls that start a chain of two-free walls that ends at the board edge or at a GridNode with three or more unmarked sides.	*/
	private Vector chainEnds = null;
	/** One-free walls that start a chain of two-free walls that ends at another one-free wall.	*/
	private Vector chainStarts = null;
	/** The GridNodes of the area that is currently checked by canSealWall.	*/
	private Vector areaWalls = null;

	/** Indicates whether the search for the next moves has finished.	*/
	public  boolean searchFinished = false;


	/** Creates a new MoveSearcher for the given game.	*/
	public MoveSearcher(GameBoard game)
	{
		this.game 			= game;

		// cellCount counts every position, including ones where getCell returns null.
		cellCount 			= game.board.width * game.board.height;
		moveCount 			= 0;

		// No list holds more GridNodes than cellCount, so this capacity avoids growing.
		walls 				= new Vector(cellCount, cellCount);
		oneFreeWalls 		= new Vector(cellCount, cellCount);
		twoFreeWalls 		= new Vector(cellCount, cellCount);
		threeToSixFreeWalls = new Vector(cellCount, cellCount);
		edgeWalls 			= new Vector(cellCount, cellCount);		
		pairWalls 			= new Vector(cellCount, cellCount);
		tripleWalls 		= new Vector(cellCount, cellCount);
		chainEnds			= new Vector(cellCount, cellCount);
		chainStarts			= new Vector(cellCount, cellCount);
		areaWalls			= new Vector(cellCount, cellCount);
	}


	/** Starts the search computation for the next turn.	*/
	public final void run()
	{		
		searchFinished 				= false;
		// The search marks sides on the board it is given; the chosen moves are then replayed on
		// the game through enqueue.
		TripletList turnMoves		= findMoves(game.board.copy());
		searchFinished 				= true;
		
		// Moves are queued in the order found, since later moves depend on boxes completed by
		// earlier ones.
		for (int c = 0; c < turnMoves.getSize(); c++) game.enqueue(turnMoves.getTriplet(c)); 
		while (DotsAndBoxesCanvas.dialogOpen) Thread.yield();

		// The next move is processed only after no dialog is open.
		game.processNext();
	}

	/**
	 * The lists are fields kept across searches, so every search clears them first; stale entries
	 * would misclassify GridNodes.
	 */
	private void clearLists()
	{
			moveCount = 0;		
			walls.removeAllElements();
			oneFreeWalls.removeAllElements();
			twoFreeWalls.removeAllElements();
			threeToSixFreeWalls.removeAllElements();

			edgeWalls.removeAllElements();
			pairWalls.removeAllElements();
			tripleWalls.removeAllElements();

			chainEnds.removeAllElements();
			chainStarts.removeAllElements();
			areaWalls.removeAllElements();
	}


	/** @return the moves chosen for the current player on the given board, depending on the board rule and the player's strategy.
		@param	board the board the moves are found on
	 */
	private TripletList findMoves(Board board)
	{
		TripletList result = null;

		// Rule 1 uses the area searches, every other rule the wall-list searches. Strategy 1 and 2
		// pick the second and third search, any other value the first.
		if (board.rule != 1)
		{
			if (game.getCurrentPlayer().type == 1) result = findFreeWallMoves(board);
			else if (game.getCurrentPlayer().type == 2) result = findChainMoves(board);
			else result = findBasicMoves(board);
		}
		else
		{
			if (game.getCurrentPlayer().type == 1) result = findMovesWithParity(board);
			else if (game.getCurrentPlayer().type == 2) result = findMovesVerbose(board);
			else result = findMovesAreaFirst(board);				
		}

		return result;
	}

	private TripletList findBasicMoves(Board board)
	{
		TripletList result = new TripletList(cellCount);
			
		clearLists();
		collectWalls(board);
		
		classifyWalls();

		conquerOneFreeWalls(board, result);

		if (walls.size() > 0)
		{
			// Prefer a move that gives away no box, otherwise choose a random side.
			Move move = null;
			if ((move = findSafeMove()) != null) result.addTriplet( move);
			else result.addTriplet(randomMove());
		}

		return result;
	}

	private TripletList findFreeWallMoves(Board board)
	{
		TripletList result = new TripletList(cellCount);

		clearLists();
		collectWalls(board);
		
		classifyWalls();

		conquerOneFreeWalls(board, result);

		if (walls.size() > 0)
		{
			// Prefer a safe move, then the conquer moves, otherwise choose a random side.
			Move safeMove 		= findSafeMove();
			Move conquerMove1	= findConquerMove1();
			Move conquerMove2	= findConquerMove2();
			
			if (safeMove != null) result.addTriplet(safeMove);
			else if (conquerMove1 != null) result.addTriplet(conquerMove1);
			else if (conquerMove2 != null) result.addTriplet(conquerMove2);
			else result.addTriplet(randomMove());		
		}
		
		return result;
	}

	private TripletList findChainMoves(Board board)
	{
		TripletList result		 								= new TripletList(cellCount);
		Move safeMove 			= null;
		Move conquerMove1		= null;
		Move conquerMove2		= null;
		boolean noConquerMove	= true;
		int initialByes			= 0;

		clearLists();
		collectWalls(board);
					
		// The loop ends only through the branches that set noConquerMove to false. Every other
		// branch must capture at least one box and keep oneFreeWalls, twoFreeWalls and
		// threeToSixFreeWalls consistent, since classifyWalls reads them on the next pass.
		while (noConquerMove)
		{
			// pairWalls and tripleWalls are not cleared here; conquerPairs and conquerTriples with
			// limit 0 below empty them on every pass.
			edgeWalls.removeAllElements();
			chainEnds.removeAllElements();
			chainStarts.removeAllElements();
			classifyWalls();

			safeMove 		= findSafeMove();
			conquerMove1	= findConquerMove1();
			conquerMove2	= findConquerMove2();

			conquerPairs(board, result, 0);
			conquerTriples(board, result, 0);

			// A limit of size minus one takes exactly one GridNode per pass; for example, three
			// edge walls give limit 2. The board is then reclassified.
			if		(edgeWalls.size() > 0)			conquerEdgeWalls(board, result, edgeWalls.size() - 1);
			else if	(chainStarts.size() > 2)		conquerChains(board, result, chainStarts.size() - 2);
			else if	(chainEnds.size() > 1)								conquerChainEnds(board, result,	chainEnds.size() - 1);
			else if	(chainStarts.size() > 0 && chainEnds.size() > 0)	conquerChains(board, result, chainStarts.size() - 2);
			else if	(chainEnds.size() > 0)
			{
				// With no safe or conquer move left, the last chain end is taken except for the
				// boxes left to the opponent, and the search stops.
				if (safeMove == null && conquerMove1 == null && conquerMove2 == null)
				{
					conquerChainEnd(board, result);
					noConquerMove = false;	
				}
				else conquerChainEnds(board, result, chainEnds.size() - 1);
			}
			else if	(chainStarts.size() > 0)
			{
				if (safeMove == null && conquerMove1 == null && conquerMove2 == null)
				{
					conquerEndChain(board, result);
					noConquerMove = false;
				}
				else conquerChains(board, result, chainStarts.size() - 1);
			}
			else
			{
			if (safeMove != null) result.addTriplet(safeMove);
			else
			if (conquerMove1 != null) result.addTriplet(conquerMove1);
			else
			if (conquerMove2 != null) result.addTriplet(conquerMove2);
			else
			if (walls.size() > 0)	result.addTriplet(randomMove());
			noConquerMove = false;
			}
		}
		return result;
	}
			
	/** Returns a move on the first empty side of a random GridNode.	*/
	private Move randomMove()
	{
		TimeSeededRandom rand		= new TimeSeededRandom();

		int nIndex 					= 0;
		GridNode node					= null;
		int nSide						= 0;
		// Callers only reach this with a non-empty walls list.
		nIndex						= rand.nextInt(walls.size());
		node							= (GridNode)walls.elementAt(nIndex);
		if (node == null)	System.out.println("Error in getRandomTurnFrom");
		nSide							= node.firstEmptyFrom(nIndex);

		return new Move(node.col, node.row, nSide);
	}
	
	/** Completes all one-free walls, including those that become one-free by completing others. */
	private void conquerOneFreeWalls(Board board, TripletList moves)
	{
		GridNode nodeToClaim  = null;
		GridNode nodeToUpdate = null;
		int side 				= 0;
		int count				= 0;

		// The list can grow during the loop: completing one box may make its neighbor one-free, so
		// whole chains are followed.
		while (oneFreeWalls.size() > 0)
		{
			nodeToClaim 		= (GridNode)oneFreeWalls.lastElement();
			side				= nodeToClaim.firstEmpty();
			nodeToUpdate 		= nodeToClaim.getNeighbor(side);

			applyMove(moves, board, nodeToClaim.col, nodeToClaim.row, side);
			
			oneFreeWalls.removeElement(nodeToClaim);
			walls.removeElement(nodeToClaim);
			moveCount++;

			if (nodeToUpdate != null)
			{
				// The count is read after applyMove, so the shared side just marked is included.
				count = game.board.sides - nodeToUpdate.countMarked();
				// Zero means the same move also completed the neighbor, so two boxes were won with
				// one move.
				if (count == 0)
				{
					oneFreeWalls.removeElement(nodeToUpdate);
					walls.removeElement(nodeToUpdate);
					moveCount++;
				}
				else
				if (count == 1)
				{
					twoFreeWalls.removeElement(nodeToUpdate);						
					oneFreeWalls.addElement(nodeToUpdate);
				}
				else
				if (count == 2)
				{
					threeToSixFreeWalls.removeElement(nodeToUpdate);						
					twoFreeWalls.addElement(nodeToUpdate);
				}
			}
		}
	}

	/** Completes edge walls until only limit of them are left. */
	private void conquerEdgeWalls(Board board, TripletList moves, int limit)
	{
			GridNode nodeToClaim  = null;
			GridNode nodeToUpdate = null;
			int side 				= 0;

			while (edgeWalls.size() > limit)
			{
				nodeToClaim 		= (GridNode)edgeWalls.lastElement();
				side				= nodeToClaim.firstEmpty();
				nodeToUpdate 		= nodeToClaim.getNeighbor(side);

				applyMove(moves, board, nodeToClaim.col, nodeToClaim.row, side);
				edgeWalls.removeElement(nodeToClaim);
				oneFreeWalls.removeElement(nodeToClaim);
				walls.removeElement(nodeToClaim);	
				moveCount++;

				// An edge wall's neighbor had at least three unmarked sides, so after this move it
				// can only drop to two, for example from 3 to 2.
				if (nodeToUpdate != null && (game.board.sides - nodeToUpdate.countMarked()) < 3)
				{
					threeToSixFreeWalls.removeElement(nodeToUpdate);
					twoFreeWalls.addElement(nodeToUpdate);
				}
			}
	}
	
	/** Completes pairs of one-free walls until only limit of them are left; one move completes both boxes. */
	private void conquerPairs(Board board, TripletList moves, int limit)
	{
			GridNode Node1  	= null;
			GridNode Node2 	= null;
			int side 			= 0;

			while (pairWalls.size() > limit)
			{
				Node1 		= (GridNode)pairWalls.lastElement();
				side			= Node1.firstEmpty();
				Node2 		= Node1.getNeighbor(side);
				applyMove(moves, board, Node1.col, Node1.row, side);

				pairWalls.removeElement(Node1); 
				// pairWalls holds both GridNodes of a pair, so the partner is removed too and the
				// pair is not claimed twice.
				pairWalls.removeElement(Node2);

				oneFreeWalls.removeElement(Node1);			
				oneFreeWalls.removeElement(Node2);
				walls.removeElement(Node1);
				walls.removeElement(Node2);
				
				moveCount += 2;
			}
	}

	/** Completes triples (one-free, two-free, one-free) until only limit of them are left; two moves complete all three boxes. */
	private void conquerTriples(Board board, TripletList moves, int limit)
	{
			GridNode Node1  	= null;
			GridNode Node2 	= null;
			GridNode Node3  	= null;
			int side 			= 0;

			while (tripleWalls.size() > limit)
			{
				Node1 		= (GridNode)tripleWalls.lastElement();
				side			= Node1.firstEmpty();
				Node2 		= Node1.getNeighbor(side);
				Node3 		= Node2.linkedNeighborNot(Node1);
				applyMove(moves, board, Node1.col, Node1.row, side);
				// The first move leaves Node2 one-free; the move on Node3 then completes Node3 and
				// Node2 together, which is why moveCount grows by three.
				applyMove(moves, board, Node3.col, Node3.row, Node3.firstEmpty());

				tripleWalls.removeElement(Node1);
				tripleWalls.removeElement(Node3);

				oneFreeWalls.removeElement(Node1);	
				oneFreeWalls.removeElement(Node3);	
				twoFreeWalls.removeElement(Node2);	

				walls.removeElement(Node1);
				walls.removeElement(Node2);
				walls.removeElement(Node3);
				moveCount += 3;									
			}
	}

	/** Completes whole chains from chainStarts until only limit of them are left. */
	private void conquerChains(Board board, TripletList moves, int limit)
	{
		GridNode Node1  	= null;
		GridNode Node2 	= null;
		int side 			= 0;

		while (chainStarts.size() > limit)
		{
			Node1 		= (GridNode)chainStarts.lastElement();
			side			= Node1.firstEmpty();
			Node2 		= Node1.getNeighbor(side);

			applyMove(moves, board, Node1.col, Node1.row, side);

			chainStarts.removeElement(Node1);
			oneFreeWalls.removeElement(Node1);
			walls.removeElement(Node1);
			moveCount++;

			// Each move completes the current two-free box; the loop stops at the far one-free end
			// once the last move has completed it.
			while (!Node2.isWon())
			{
				GridNode Node3 = Node2;
				side = Node2.firstEmpty();
				Node2 = Node3.getNeighbor(side);

				applyMove(moves, board, Node3.col, Node3.row, side);

				twoFreeWalls.removeElement(Node3);
				walls.removeElement(Node3);
				moveCount++;
			}
			// The far end is also listed in chainStarts and must go with this chain.
			chainStarts.removeElement(Node2);

			oneFreeWalls.removeElement(Node2);
			walls.removeElement(Node2);								
			moveCount++;
		}
	}

	/** Takes the last chain of chainStarts up to its last four boxes. If few walls are left, these are taken as well and a random
		move follows; otherwise the four boxes are left to the opponent as two pairs. */
	private void conquerEndChain(Board board, TripletList moves)
	{
		GridNode toEndChain  = null;
		GridNode intoEndChain = null;
		GridNode oppositeForSacrifice = null;
		GridNode cleverWall  = null;
		int side 			= 0;

		toEndChain 		= (GridNode)chainStarts.lastElement();
		chainStarts.removeElement(toEndChain);
		side 				= toEndChain.firstEmpty();
		intoEndChain   		= toEndChain.getNeighbor(side);
		oppositeForSacrifice 						= intoEndChain.linkedNeighborNot(toEndChain);
		cleverWall 		= oppositeForSacrifice.linkedNeighborNot(intoEndChain);

		// Advances one box at a time until only four boxes remain: toEndChain, intoEndChain,
		// oppositeForSacrifice and cleverWall, where cleverWall is the one-free far end.
		while (!oneFreeWalls.contains(cleverWall))
		{
			applyMove(moves, board, toEndChain.col, toEndChain.row, side);
			oneFreeWalls.removeElement(toEndChain);
			walls.removeElement(toEndChain);
			moveCount++;
			twoFreeWalls.removeElement(intoEndChain);
			oneFreeWalls.addElement(intoEndChain);
			toEndChain = intoEndChain;
			side = intoEndChain.firstEmpty();
			intoEndChain = toEndChain.getNeighbor(side);
			oppositeForSacrifice = intoEndChain.linkedNeighborNot(toEndChain);
			cleverWall = oppositeForSacrifice.linkedNeighborNot(intoEndChain);
		}

			// With at most eight walls, for example these four boxes and four others, all four are
			// taken and a random move follows.
			if (walls.size() <= 8)
			{
				applyMove(moves, board, toEndChain.col, toEndChain.row, side);
				applyMove(moves, board, intoEndChain.col, intoEndChain.row, intoEndChain.firstEmpty());
				applyMove(moves, board, oppositeForSacrifice.col, oppositeForSacrifice.row, oppositeForSacrifice.firstEmpty());
				
				oneFreeWalls.removeElement(toEndChain);
				walls.removeElement(toEndChain);
				moveCount++;
				
				twoFreeWalls.removeElement(intoEndChain);
				walls.removeElement(intoEndChain);
				moveCount++; 
									
				twoFreeWalls.removeElement(oppositeForSacrifice);
				walls.removeElement(oppositeForSacrifice);						
				moveCount++;
								
				chainStarts.removeElement(cleverWall);

				oneFreeWalls.removeElement(cleverWall);
				walls.removeElement(cleverWall);						
				moveCount++;
				if (walls.size() > 0) moves.addTriplet(randomMove());
			}
			else
			{
				// This single move leaves the four boxes as two pairs that each share their last
				// open side, so they are entered in pairWalls and oneFreeWalls.
				side = intoEndChain.firstEmptyNot(toEndChain);
				applyMove(moves, board, intoEndChain.col, intoEndChain.row, side);

				pairWalls.addElement(toEndChain);
				twoFreeWalls.removeElement(intoEndChain);
				oneFreeWalls.addElement(intoEndChain);
				pairWalls.addElement(intoEndChain);
				
				twoFreeWalls.removeElement(oppositeForSacrifice);
				oneFreeWalls.addElement(oppositeForSacrifice);
				pairWalls.addElement(oppositeForSacrifice);

				chainStarts.removeElement(cleverWall);
				pairWalls.addElement(cleverWall);
			}
	}
	
	/** Completes chains from chainEnds until only limit of them are left. The GridNode behind each chain gets reclassified
		if it becomes a two-free wall. */
	private void conquerChainEnds(Board board, TripletList moves, int limit)
	{
		GridNode toEndChain  	= null;
		GridNode intoEndChain 	= null;

		int side				= 0;

		while (chainEnds.size() > limit)
		{
			toEndChain 		= (GridNode)chainEnds.lastElement();
			side			= toEndChain.firstEmpty();
			intoEndChain 	= toEndChain.getNeighbor(side);
			applyMove(moves, board, toEndChain.col, toEndChain.row, side);
			chainEnds.removeElement(toEndChain);
			oneFreeWalls.removeElement(toEndChain);
			walls.removeElement(toEndChain);
			moveCount++;
			while (intoEndChain != null && twoFreeWalls.contains(intoEndChain))
			{
				GridNode intoEndChain2  = intoEndChain;
				side = intoEndChain.firstEmpty();
				intoEndChain = intoEndChain2.getNeighbor(side);
				applyMove(moves, board, intoEndChain2.col, intoEndChain2.row, side);
				twoFreeWalls.removeElement(intoEndChain2);
				walls.removeElement(intoEndChain2);
				moveCount++;
			}
			// Now the GridNode behind the chain is not a two-free wall or the end of the board.
			if (intoEndChain != null && (game.board.sides - intoEndChain.countMarked()) < 3)
			{
				threeToSixFreeWalls.removeElement(intoEndChain);						
				twoFreeWalls.addElement(intoEndChain);
			}
		}
	}
	
	
	/** Takes the last chain of chainEnds up to its last two boxes. If few walls are left, these are taken as well and a random
		move follows; otherwise the two boxes are left to the opponent as a pair. */
	private void conquerChainEnd(Board board, TripletList moves)
	{
		GridNode toEndChain  = null;
		GridNode intoEndChain = null;
		GridNode oppositeForSacrifice = null;
		int side 			= 0;
		toEndChain 		= (GridNode)chainEnds.lastElement();
		chainEnds.removeElement(toEndChain);
		side 				= toEndChain.firstEmpty();
		intoEndChain   		= toEndChain.getNeighbor(side);
		oppositeForSacrifice = intoEndChain.neighborNot(toEndChain);		
	
		// Advances until only toEndChain and intoEndChain remain before the GridNode that is not
		// two-free.
		while (oppositeForSacrifice != null && twoFreeWalls.contains(oppositeForSacrifice))
		{
			applyMove(moves, board, toEndChain.col, toEndChain.row, side);								
			oneFreeWalls.removeElement(toEndChain);
			walls.removeElement(toEndChain);
			moveCount++;
			twoFreeWalls.removeElement(intoEndChain);
			oneFreeWalls.addElement(intoEndChain);
			toEndChain = intoEndChain;
			side = intoEndChain.firstEmpty();
			intoEndChain = toEndChain.getNeighbor(side);
			oppositeForSacrifice = intoEndChain.neighborNot(toEndChain);
		}
		// With at most four walls left, the last two boxes are taken too and a random move
		// follows.
		if (walls.size() <= 4)
		{
			applyMove(moves, board, toEndChain.col, toEndChain.row, side);
			side = intoEndChain.firstEmpty();
			applyMove(moves, board, intoEndChain.col, intoEndChain.row, side);

			oneFreeWalls.removeElement(toEndChain);
			walls.removeElement(toEndChain);
			moveCount++;

			twoFreeWalls.removeElement(intoEndChain);
			walls.removeElement(intoEndChain);
			moveCount++;
			if	(walls.size() > 0) moves.addTriplet(randomMove()); 
		}
		else
		{
			// Leaves toEndChain and intoEndChain as a pair sharing their last open side for the
			// opponent.
			side = intoEndChain.firstEmptyNot(toEndChain);
			applyMove(moves, board, intoEndChain.col, intoEndChain.row, side);

			pairWalls.addElement(toEndChain);
			twoFreeWalls.removeElement(intoEndChain);
			oneFreeWalls.addElement(intoEndChain);
			pairWalls.addElement(intoEndChain);
		}
	}


	/** Gathers all GridNodes of the board that are not completed and sorts them by their number of unmarked sides.
		Completed GridNodes are counted in moveCount. */
	private void collectWalls(Board board)
	{
		GridNode node = null;
		int count = 0;

		for (int y = 0; y < board.height; y++)
		{
			for (int x = 0; x < board.width; x++)
			{
				node = board.getCell(x, y);
				if (node != null)
				{
					// Completed GridNodes count as moves and enter no list.
					if (node.isWon())	this.moveCount++;
					else
					{
						walls.addElement(node);
						count = game.board.sides - node.countMarked();
						switch(count)
						{
							case	1: oneFreeWalls.addElement(node);			break;
							case	2: twoFreeWalls.addElement(node);			break;
							case	3:
							case	4:
							case	5:
							case	6: threeToSixFreeWalls.addElement(node);		break;
							default : break;
						}
					}
				}
			}
		}
	}

	/** Classifies all oneFreeWalls into edgeWalls, pairWalls, tripleWalls, chainStarts and chainEnds by following
		the two-free walls behind their open side. */
	private void classifyWalls()
	{
		GridNode currentTwo	= null;
		GridNode nextTwo 		= null;
		GridNode startTwo 		= null;
		GridNode endTwo			= null;
		GridNode obsoleteTwo	= null;
		boolean allowedByRule	= false;
		int startSide 			= 0;
		int endSide 			= 0;
		int dir					= 0;

		for (int nIndex = 0; nIndex < oneFreeWalls.size(); nIndex++)
		{
			allowedByRule = false;
			currentTwo = (GridNode)oneFreeWalls.elementAt(nIndex);
			dir = currentTwo.firstEmpty();
			nextTwo = currentTwo.getNeighbor(dir);

			// The open side leads to the board edge or to a GridNode with three or more unmarked
			// sides.
			if (nextTwo == null || threeToSixFreeWalls.contains(nextTwo))
			{
				edgeWalls.addElement(currentTwo);
			}
			else
			if (oneFreeWalls.contains(nextTwo))				pairWalls.addElement(nextTwo );
			else
			{
				startTwo = nextTwo.neighborNot(currentTwo);
				if (oneFreeWalls.contains(startTwo)) 			tripleWalls.addElement(currentTwo);
				else
				while (!allowedByRule)
				{
					// The walk follows two-free GridNodes until it reaches a one-free GridNode
					// (chain start), the board edge or a GridNode with three or more unmarked
					// sides (chain end).
					if (startTwo != null && !threeToSixFreeWalls.contains(startTwo))
					{
						obsoleteTwo 	= nextTwo;
						nextTwo	 	= startTwo;
						startTwo =	nextTwo.neighborNot(obsoleteTwo);
						if (oneFreeWalls.contains(startTwo))
						{
 							chainStarts.addElement(currentTwo); 
							allowedByRule = true;
						}
					}
					else
					{
						chainEnds.addElement(currentTwo);
						allowedByRule = true;
					}
				}
			}
		}
	}
	
	/** Returns a move on an unmarked side of a GridNode with three or more unmarked sides whose neighbor on that side
		is missing or has three or more unmarked sides too, starting at a random GridNode and side. */
	private Move findSafeMove()									
	{
		if (threeToSixFreeWalls.size() > 0)
		{
			TimeSeededRandom rand = new TimeSeededRandom();
			int startWallIndex 	= rand.nextInt(threeToSixFreeWalls.size());
			int startSideIndex 	= rand.nextInt(threeToSixFreeWalls.size());
	
			GridNode current = null;
			GridNode neighbor = null;
			int side 			= 0;
	
			for (int nWall = startWallIndex; nWall < (startWallIndex + threeToSixFreeWalls.size()); nWall++)
			{
				current = (GridNode)threeToSixFreeWalls.elementAt(nWall % threeToSixFreeWalls.size());
					
				for (int nSide = startSideIndex; nSide < (startSideIndex + game.board.sides); nSide++)
				{
					side = nSide % game.board.sides;
							
					if (!current.isMarked(side))
					{
						neighbor = current.getNeighbor(side);
						// A neighbor with three or more unmarked sides keeps at least two after
						// this mark, so no box becomes one-free. The positionKey test checks each
						// shared side from one GridNode only.
						if (neighbor == null || ((current.positionKey() < neighbor.positionKey()) && threeToSixFreeWalls.contains(neighbor))) return new Move(current.col, current.row, side);
					}
				}
			}
		}

		return null;
	}
	

	/** Returns a move on a two-free wall whose surrounding GridNodes are missing or have three or more unmarked sides. */
	private Move findConquerMove1()
	{
		if (twoFreeWalls.size() > 0)
		{
			TimeSeededRandom rand = new TimeSeededRandom();
			int startWallIndex 	= rand.nextInt(twoFreeWalls.size());

			GridNode current = null;
			GridNode neighbor = null;
			GridNode nextNeighbor = null;
	
			for (int nWall = startWallIndex; nWall < (startWallIndex + twoFreeWalls.size()); nWall++)
			{
				current = (GridNode)twoFreeWalls.elementAt(nWall % twoFreeWalls.size());
					
				for (int side= 0; side < game.board.sides; side++)
				{
					if (!current.isMarked(side))	        		
					{
						neighbor = current.getNeighbor(side);
						nextNeighbor = current.linkedNeighborNot(neighbor);
						// Marking this side makes current one-free; with both surrounding
						// GridNodes missing or busy, the opponent can take only this box.
						if ((neighbor == null || threeToSixFreeWalls.contains(neighbor)) && (nextNeighbor == null || threeToSixFreeWalls.contains(nextNeighbor))) return new Move(current.col, current.row, side);
					}
				}
			}
		}

		return null;
	}

	/** Returns a move between two neighboring two-free walls whose other neighbors are missing or have three or more unmarked sides. */
	private Move findConquerMove2()
	{
		if (twoFreeWalls.size() > 0)
		{
			TimeSeededRandom rand = new TimeSeededRandom();
			int startWallIndex 	= rand.nextInt(twoFreeWalls.size());

			GridNode current = null;
			GridNode neighbor = null;
			GridNode nextNeighbor = null;
			GridNode prevNeighbor = null;
	
			for (int nWall = startWallIndex; nWall < (startWallIndex + twoFreeWalls.size()); nWall++)
			{
				current = (GridNode)twoFreeWalls.elementAt(nWall % twoFreeWalls.size());
					
				for (int side= 0; side < game.board.sides; side++)
				{
					if (!current.isMarked(side))		        		
					{
						neighbor = current.getNeighbor(side);
						// Marking the side between two two-free GridNodes makes both one-free,
						// offering them as a pair; the outer neighbors must be missing or busy so
						// no more boxes follow.
						if (neighbor != null && current.positionKey() < neighbor.positionKey() && twoFreeWalls.contains(neighbor))
						{
							nextNeighbor = current.linkedNeighborNot(neighbor);
							prevNeighbor = neighbor.neighborNot(current);
							if ((nextNeighbor == null || threeToSixFreeWalls.contains(nextNeighbor)) && (prevNeighbor == null || threeToSixFreeWalls.contains(prevNeighbor))) return new Move(current.col, current.row, side);
						}
					}
				}
			}
		}

		return null;
	}
	
	/** Makes all area moves that are found, then a random move. */
	private TripletList findMovesAreaFirst(Board board)
	{
		TripletList result				= new TripletList(cellCount);

		TripletList writeInValues 	= null;

		clearLists();
		collectWalls(board);

		writeInValues = findAreaMoves(board);
	
		if (writeInValues.getSize() > 0)
		{
			for (int c = 0; c < writeInValues.getSize(); c++)
			{
				// Entries whose GridNode an earlier entry has already completed are skipped.
				if (!(board.getCell(writeInValues.getCol(c), writeInValues.getRow(c))).isWon()) applyMoveAndMark(result, board, writeInValues.getCol(c), writeInValues.getRow(c), writeInValues.getDir(c));
			}
            // applyMoveAndMark changes the board but not the lists, so they are rebuilt before
            // randomMove reads walls.
            clearLists();    
            collectWalls(board);
		}
		
		if (walls.size() > 0) result.addTriplet(randomMove());

		return result;
	}

	/** Makes all area moves that are found, then a checked safe move if the number of remaining walls is even, otherwise a random move. */	
	private TripletList findMovesWithParity(Board board)
	{
		TripletList result 				= new TripletList(cellCount);

		TripletList writeInValues 	= null;
		Move move 					= null;

		clearLists();
		collectWalls(board);

		writeInValues = findAreaMoves(board);
		if (writeInValues.getSize() > 0)
		{
			for (int c = 0; c < writeInValues.getSize(); c++)
			{
				if (!(board.getCell(writeInValues.getCol(c), writeInValues.getRow(c))).isWon()) applyMoveAndMark(result, board, writeInValues.getCol(c), writeInValues.getRow(c), writeInValues.getDir(c));
			}
			// The lists are rebuilt because the area moves changed the board.
			clearLists();
			collectWalls(board);					
		}
	
		if (walls.size() > 0)
		{
			// With an odd number of remaining walls, no safe move is searched and a random move is
			// made.
			if ((walls.size() % 2) == 0)
			{
				// Only search a safe move if the number of remaining walls is even.
				move = findCheckedSafeMove(board);
			}
			else move = null;

			if (move != null) result.addTriplet(move);
			else result.addTriplet(randomMove());
		}

		return result;
	}
	
	private TripletList findMovesVerbose(Board board)
	{
		TripletList result 			= new TripletList(cellCount);

		TripletList writeInValues = null;
		Move safeMove 	= null;
		Move conquerMove1 	= null;
		Move conquerMove2 	= null;

		clearLists();
		collectWalls(board);
		
		writeInValues = findAreaMoves(board);
		System.out.println("Finished search for AreaMoves.");
		
		if (writeInValues.getSize() > 0)
		{
			System.out.println("Found AreaMoves: " + writeInValues.getSize());
			for (int c = 0; c < writeInValues.getSize(); c++)
			{
				if (!(board.getCell(writeInValues.getCol(c), writeInValues.getRow(c))).isWon()) applyMoveAndMark(result, board, writeInValues.getCol(c), writeInValues.getRow(c), writeInValues.getDir(c));
			}
			clearLists();
			
			collectWalls(board);

			System.out.println("Conquered area(s).");
			result.printAll();
		}
	
		if (walls.size() > 0)
		{
			// Prefer a checked safe move, then the conquer moves, otherwise choose a random side.
			safeMove = findCheckedSafeMove(board);
			conquerMove1 = findConquerMove1();
			conquerMove2 = findConquerMove2();
						
			System.out.println("SafeMove: " + safeMove);
			System.out.println("Conquer1Move: " + conquerMove1);
			System.out.println("Conquer2Move: " + conquerMove2);

			if		(safeMove != null)	{ System.out.println("Make SafeMove."); result.addTriplet(safeMove);}
			else if	(conquerMove1 != null)	{ System.out.println("Make Conquer1Move."); result.addTriplet(conquerMove1);}
			else if	(conquerMove2 != null)	{ System.out.println("Make Conquer2Move."); result.addTriplet(conquerMove2);}
			else 							{ System.out.println("Found no SafeMove: Make RandomMove."); result.addTriplet(randomMove());}
		}
		System.out.println("Choose following moves:");
		result.printAll();
		return result;
	}


	/** Like findSafeMove, but a candidate is only returned if marking it leaves the opponent no area moves. */
	private Move findCheckedSafeMove(Board board)
	{
			if (threeToSixFreeWalls.size() > 0)
			{
				TimeSeededRandom rand = new TimeSeededRandom();
				int startWallIndex 	= rand.nextInt(threeToSixFreeWalls.size());
				int startSideIndex 	= rand.nextInt(threeToSixFreeWalls.size());
		
				GridNode current = null;
				GridNode neighbor = null;
				int side 			= 0;
		
				for (int nWall = startWallIndex; nWall < (startWallIndex + threeToSixFreeWalls.size()); nWall++)
				{
					current = (GridNode)threeToSixFreeWalls.elementAt(nWall % threeToSixFreeWalls.size());
						
					for (int nSide = startSideIndex; nSide < (startSideIndex + game.board.sides); nSide++)
					{
						side = nSide % game.board.sides;
								
						if (!current.isMarked(side))
						{
							neighbor = current.getNeighbor(side);
							if (neighbor == null || ((current.positionKey() < neighbor.positionKey()) && threeToSixFreeWalls.contains(neighbor)))
							{
								// The side is marked only for this trial and unmarked right after
								// findAreaMoves, so the board is unchanged when the method
								// returns. The lists are not updated for the trial mark.
								markWall(board, current.col, current.row, side);
								TripletList result = findAreaMoves(board);
								unmarkWall(board, current.col, current.row, side);
								// The candidate is kept only if the trial mark opens no area
								// moves.
								if (result.getSize() == 0) return new Move(current.col, current.row, side);
							}
						}
					}
				}
			}

			return null;
	}


	/** Finds moves that close off an area of the board, so that the area can only be entered through the move's side.
		Areas that contain other found areas replace them. */
	private TripletList findAreaMoves(Board board)
	{
		Vector unprocessedWalls		= new Vector(cellCount);
		TripletList results 		= new TripletList(cellCount);
		Vector resultVectors 		= new Vector(cellCount);
		Vector currentVector		= null;
		GridNode current 			= null;
		GridNode prev 				= null;
		GridNode next 				= null;
		GridNode areaMove 			= null;
		int startDir				= 0;
	
		// The walls are copied so processed GridNodes can be removed without changing walls
		// itself.
		for (int nIndex = 0; nIndex < walls.size(); nIndex++)	unprocessedWalls.addElement(walls.elementAt(nIndex));
		
		int startDir2 = -1;
		
		while(unprocessedWalls.size() > 0)
		{				
			current = (GridNode)unprocessedWalls.lastElement();

			// A one-free GridNode is already a sealed area of one box; its last side is the move.
			if (oneFreeWalls.contains(current))
			{
				System.out.println("Added OneFreeWall x: " + current.col + " y: " + current.row + " dir: " + current.firstEmpty());
				results.addValues(current.col, current.row, current.firstEmpty());
				currentVector = new Vector(1);
				currentVector.addElement(current);
				resultVectors.addElement(currentVector);
				unprocessedWalls.removeElement(current);
			}
            else
            if (twoFreeWalls.contains(current))
			{
                startDir = current.firstEmpty();
                for (int nIndex = startDir + 1; nIndex < current.marks.length; nIndex++)
                {
                    if (!current.isMarked(nIndex))
                    {
                        startDir2 = nIndex;
                        break;
                    }
                }
                                                
            	// Each of the two open sides is tried as the side left open. If neither seals an
            	// area, the whole two-free chain through current is dropped from unprocessedWalls,
            	// so it is not tested again from another of its GridNodes.
            	if (!canSealWall(current, startDir))
            	{
            		int xchange = startDir;
            		startDir = startDir2;
            		startDir2 = xchange;
                	if (!canSealWall(current, startDir))
                	{
                		removeChainFrom(unprocessedWalls, current, startDir);
                		removeChainFrom(unprocessedWalls, current, startDir2);
                		unprocessedWalls.removeElement(current);
                		startDir = -1;
                	}            		
            	}
                if (startDir != -1)
                {
        			System.out.println("Starting TwoFreeWalls AreaMove x: " + current.col + " y: " + current.row + " dir: " + startDir);
                
        			// areaWalls is copied here because the next canSealWall call clears it.
        			currentVector = new Vector(cellCount);
        			for (int c = 0; c < areaWalls.size(); c++)
        			{
        				unprocessedWalls.removeElement(areaWalls.elementAt(c));
        				currentVector.addElement(areaWalls.elementAt(c));
        			}
                
        			prev = current;
        			next = current.getNeighbor(startDir);
                                        
                	areaMove = current.getNeighbor(startDir2);
                	// Extends the area along the two-free chain behind current, so the move lands
                	// at the far end of the chain and the chain is included in the area.
                	while (next != null && twoFreeWalls.contains(next))
                	{
                		unprocessedWalls.removeElement(next);
            			currentVector.addElement(next);
                		GridNode oldNext = next;
                		next = next.linkedNeighborNot(prev);
                		prev = oldNext;
                		areaMove = prev.linkedNeighborNot(next);
                	}
                	if (reconcileAreas(results, resultVectors, currentVector))
                	{
                		int dir2Add2 = prev.firstEmptyNot(areaMove);
                		results.addValues(prev.col, prev.row, dir2Add2);
                		resultVectors.addElement(currentVector);
        	               	
                    	System.out.println("Maximum AreaMove x: " + prev.col + " y: " + prev.row + " dir: " + dir2Add2);                            	
						System.out.println("result.size: " + results.getSize());
						System.out.println("resultVectors.size: " + resultVectors.size());
                	}
                }
			}
			else
			for (int nSide = 0; nSide < game.board.sides; nSide++)
			{
				if (!current.isMarked(nSide) && canSealWall(current, nSide))	
				{
					System.out.println("Starting MoreFreeWalls AreaMove: x: " + current.col + " y: " + current.row + " dir: " + nSide);
                
        			currentVector = new Vector(cellCount);
        			for (int c = 0; c < areaWalls.size(); c++)
        			{
        				unprocessedWalls.removeElement(areaWalls.elementAt(c));
        				currentVector.addElement(areaWalls.elementAt(c));
        			}
                	if (reconcileAreas(results, resultVectors, currentVector))
                	{
                		results.addValues(current.col, current.row, nSide);
                		resultVectors.addElement(currentVector);
        	               	
						System.out.println("result.size: " + results.getSize());
						System.out.println("resultVectors.size: " + resultVectors.size());
                	}						
				}
			}
			unprocessedWalls.removeElement(current);
		}
		return results;
	}
	
	/** Checks currentVector against the areas found so far. Areas contained in currentVector are removed together with their moves.
		@return false if currentVector is contained in an area found so far. */
	private boolean reconcileAreas(TripletList results, Vector resultVectors, Vector currentVector)
	{
	    boolean insertPossible = true;
	    Vector result = null;
        int index = 0;
	    
	    while (insertPossible && index < resultVectors.size())
	    {
	    	result = (Vector)resultVectors.elementAt(index);
	                	
	    	boolean superAreaMissing = false;
        	boolean currentSubAreaIncluded    = false;
    
        	// superAreaMissing means the earlier area has a GridNode outside currentVector;
        	// currentSubAreaIncluded means currentVector has a GridNode outside the earlier area.
        	// For example, earlier {A,B} with current {A,B,C} removes the earlier area, current
        	// {A} is rejected, and current {C} is kept.
        	for (int suba = 0; suba < result.size();  suba++)
            	if (!currentVector.contains(result.elementAt(suba)))
            	{
            	    superAreaMissing = true;
            		break;
            	}
            	
        	for (int suba2 = 0; suba2 < currentVector.size(); suba2++)
            	if (!result.contains(currentVector.elementAt(suba2)))
            	{
            		currentSubAreaIncluded = true;
            		break;
            	}
                	
        	// The index is not advanced after a removal, because removeElementAt shifts the next
        	// area into this position.
        	if (currentSubAreaIncluded && superAreaMissing)	index++;
        	else
        	if (currentSubAreaIncluded)
        	{
        		results.removeAt(index);
        		resultVectors.removeElementAt(index);
        	}
        	else insertPossible = false;
	    }
		return insertPossible;
	}
	

	/** Removes the chain of two-free walls that starts at the given side of current from unprocessedWalls. */
	private void removeChainFrom(Vector unprocessedWalls, GridNode current, int side)
	{
		GridNode prev = null;
		GridNode next = null;
		
		prev = current;
    	next = current.getNeighbor(side);
    	while (next != null && twoFreeWalls.contains(next))
    	{
    		unprocessedWalls.removeElement(next);
			GridNode oldNext = next;
			next = next.linkedNeighborNot(prev);
			prev = oldNext;
    	}		
	}

	/** Checks whether all unmarked sides of wall except exceptionDir lead into a closed region that does not reach the board edge.
		The GridNodes of that region are collected in areaWalls. */
	private boolean canSealWall(GridNode wall, int exceptionDir)
	{
		// wall is added first so the region search never walks back through it; only exceptionDir
		// is left open.
		areaWalls.removeAllElements();
		areaWalls.addElement(wall);
		for (int dir = 0; dir < game.board.sides; dir++)
		{
			if (dir != exceptionDir && !wall.isMarked(dir) && !isRegionClosed(wall.getNeighbor(dir)))
				return false;
		}
		return true;
	}
	
	private boolean isRegionClosed(GridNode wall)
	{
		// A missing neighbor means the region reaches the board edge, so it is not closed.
		if (wall == null) return false;
		else
		if (areaWalls.contains(wall)) return true;
		
		areaWalls.addElement(wall);
		
		for (int dir = 0; dir < game.board.sides; dir++)
		{
			if (!wall.isMarked(dir) && !isRegionClosed(wall.getNeighbor(dir)))
				return false;
		}
		return true;
	}
	
	
	private void applyMove(TripletList result, Board board, int col, int row, int dir)
	{
		result.addValues(col, row, dir);

		GridNode wall	= board.getCell(col, row);
		wall.mark(dir, game.currentPlayer, true);
	}

	private void applyMoveAndMark(TripletList result, Board board, int col, int row, int dir)
	{
		result.addValues(col, row, dir);

		GridNode wall	= board.getCell(col, row);
		wall.mark(dir, game.currentPlayer, true);
		// Unlike applyMove, this also floods the board from the marked side; it is used for area
		// moves.
		board.flood(col, row, dir);
	}

	
	private void markWall(Board board, int col, int row, int dir)
	{
		GridNode wall 	= board.getCell(col, row);
		wall.mark(dir, game.currentPlayer, true);
	}

	/**
	 * Removes the trial mark made by markWall.
	 */
	private void unmarkWall(Board board, int col, int row, int dir)
	{
		GridNode wall 	= board.getCell(col, row);
		wall.unmark(dir, true);
	}

}
