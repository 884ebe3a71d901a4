/*
 * A growable list of Move objects held in a Vector, with getters that read col, row or dir of the
 * entry at an index. An index out of range throws from the Vector. printAll writes each entry's
 * toString to standard output.
 */
import java.util.Vector;

public final class TripletList {
    private Vector items = null;

    public TripletList(int initialCapacity) {
        // Each growth step equals the initial capacity; with 0 the Vector doubles instead.
        items = new Vector(initialCapacity, initialCapacity);
    }

    public final Move getTriplet(int index) {
        return (Move) items.elementAt(index);
    }

    public final void addTriplet(Move item) {
        items.addElement(item);
    }

    public final void addValues(int col, int row, int dir) {
        items.addElement(new Move(col, row, dir));
    }

    public final void removeAt(int index) {
        items.removeElementAt(index);
    }

    /**
     * The col, row and dir of the Move at index.
     */
    public final int getCol(int index) {
        return getTriplet(index).getCol();
    }

    public final int getRow(int index) {
        return getTriplet(index).getRow();
    }

    public final int getDir(int index) {
        return getTriplet(index).getDir();
    }

    public final int getSize() {
        return items.size();
    }

    public final void printAll() {
        Move item;

        for (int i = 0; i < items.size(); i++) {
            item = (Move) items.elementAt(i);
            System.out.println(item.toString());
        }
    }
}
