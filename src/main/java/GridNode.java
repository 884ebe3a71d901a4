/**
 * Models a grid cell with one edge per side, where each edge may link to the neighbouring cell
 * that shares it. Marking an edge also marks the matching edge of that neighbour, found by
 * getOpposite, which keeps both cells in step. A cell whose edges are all marked records the
 * marking player as its winner. The search helpers find unmarked edges or neighbours, optionally
 * skipping a given cell, and positionKey turns the coordinates into a number.
 */
public final class GridNode {
   
    /**
     * One entry per edge: 0 when unmarked, otherwise the marking player's index plus one. Its
     * length sets the edge count.
     */
    public int[] marks;
    
    public GridNode[] neighbors;
    
    /**
     * Index of the player who marked the last empty edge, or -1 while any edge is empty.
     */
    public int winIndex = -1;
    
    public int col = -1;
    public int row = -1;
    
    public boolean flagged = false;
    
    public GridNode(int col, int row, int edgeCount) {
        
        this.col = col;
        this.row = row;
        
        marks = new int[edgeCount];
        
        neighbors = new GridNode[edgeCount];
        
    }
    
    public final void setNeighbor(GridNode neighbor, int edge) {
        neighbors[edge] = neighbor;
    }
    
    /**
     * Index of the same edge as seen from the neighbor across edge. With three edges it depends
     * on the parity of col + row: even maps 0 to 1, odd maps 0 to 2. Otherwise it is the edge
     * halfway round, e.g. with four edges 1 maps to 3.
     */
    protected final int getOpposite(int edge) {

        if (marks.length == 3) {
            
            if ((col + row) % 2 == 0) {
                
                return (edge + 1) % 3;
                
            } else {
                return (edge + 2) % 3;
            }
            
        }
        
        return (edge + marks.length / 2) % marks.length;
        
    }
    /**
     * Returns the neighbor for given index.
     */
    public final GridNode getNeighbor(int edge) {
        return neighbors[edge];
    }
    
    public final int countNeighbors() {
        
        int count = 0;
        
        for(int i = 0; i < marks.length; i++) {
            
            if(neighbors[i] != null) {
                count++;
            }
            
        }
        
        return count;
        
    }
    
    public final boolean isWon() {
        
        if(winIndex > -1)
            return true;
        
        return false;
        
    }
    
    public final boolean isMarked(int edge) {
        if(marks[edge] > 0)
            return true;
        return false;
    }
    
    public final int countMarked() {
        
        int count = 0;
        
        for(int i = 0; i < marks.length; i++) {
            if(marks[i] > 0) {
                count++;
            }
        }
        
        return count;
        
    }
    
    public final int countEmpty() {
        
        int count = 0;
        
        for(int i = 0; i < marks.length; i++) {
            if(marks[i] == 0) {
                count++;
            }
        }
        
        return count;
        
    }
    
    /**
     * The neighbour is called with propagate false, so the mark goes no further back. Each cell
     * checks its own completion, so one move can complete both cells, and each then records
     * playerIndex.
     */
    public final void mark(int edge, int playerIndex, boolean propagate) {
        
        marks[edge] = playerIndex + 1;
        
        if(propagate && neighbors[edge] != null)
            neighbors[edge].mark(getOpposite(edge), playerIndex, false);
        
        if(countMarked() == marks.length) {
            winIndex = playerIndex;
        }
        
    }
    
    /**
     * Clears the winner before the edge, since a cell with an empty edge cannot be complete; the
     * neighbour clears its own winner the same way.
     */
    public final void unmark(int edge, boolean propagate) {
        
        if(isWon()) {
            winIndex = -1;
        }
        
        marks[edge] = 0;
        
        if(propagate && neighbors[edge] != null)
            neighbors[edge].unmark(getOpposite(edge), false);
        
    }
    
    public final int firstEmpty() {
        
        for(int i = 0; i < marks.length; i++)
            if(marks[i] == 0)
                return i;
            
        return -1;
        
    }
    
    /**
     * Searches every edge cyclically from start. For example, with four edges, start 2 and marks
     * {0,1,1,1}, it checks 2, 3 and 0 and returns 0.
     */
    public final int firstEmptyFrom(int start) {
        
        for(int i = start; i < marks.length + start; i++)
            if(marks[i % marks.length] == 0)
                return (i % marks.length);
            
        return -1;
        
    }
    
    public final boolean sameCoords(GridNode node) {
        
        if(node == null)
            return false;
        
        if(node.col == col && node.row == row) {
            return true;
        }
            
        return false;
        
    }
    
    /**
     * Edges with no neighbour still count as candidates; only an edge leading to a cell at node's
     * coordinates is skipped.
     */
    public final int firstEmptyNot(GridNode node) {

        for(int i = 0; i < marks.length; i++) {
            
            if(marks[i] == 0) {
            
                if(neighbors[i] != null && neighbors[i].sameCoords(node)) {
                    continue;
                }
                
                return i;
            }
            
        }
            
        return -1;
        
    }
    
    /**
     * Can return null both when no edge qualifies and when the first qualifying edge has no
     * neighbour; linkedNeighborNot skips such edges instead.
     */
    public final GridNode neighborNot(GridNode node) {

        for(int i = 0; i < marks.length; i++) {
            
            if(marks[i] == 0) {
            
                if(neighbors[i] != null && neighbors[i].sameCoords(node)) {
                    continue;
                }
                
                return neighbors[i];
            }
            
        }
            
        return null;
        
    }
    
    public final GridNode linkedNeighborNot(GridNode node) {

        for(int i = 0; i < marks.length; i++) {
            
            if(marks[i] == 0 && neighbors[i] != null) {
            
                if(neighbors[i].sameCoords(node)) {
                    continue;
                }
                
                return neighbors[i];
            }
            
        }
            
        return null;
        
    }
    
    /**
     * For example, row 3 and col 7 give 307; keys stay distinct only while col is below 100.
     */
    public final int positionKey() {
        return row * 100 + col;
    }
    
}
