/**
 * Holds one move: the cell's column and row, the edge direction, and the moving player's index,
 * which is set afterwards through its setter and reads 0 until then.
 */
public final class Move {

    private int col = -1;
    private int row = -1;
    private int dir = -1;
    private int playerIndex;

    public Move(int col, int row, int dir) {
        this.col = col;
        this.row = row;
        this.dir = dir;
    }

    public final int getCol() {
        return col;
    }

    public final int getRow() {
        return row;
    }

    public final int getDir() {
        return dir;
    }

    public final String toString() {

        return "Move (col: " + col + " row: " + row + " dir: " + dir + " player index: " + playerIndex + ")";

    }

    /**
     * @return the playerIndex
     */
    public final int getPlayerIndex() {
        return playerIndex;
    }

    /**
     * @param playerIndex the playerIndex to set
     */
    public final void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }
}
