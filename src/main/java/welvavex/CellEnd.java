/*
 * Represents one candidate value in one puzzle cell as an endpoint for link-based deduction. Ends
 * are interned through a caller-supplied map by getOrAddEnd, so one cell and value pair maps to
 * one shared object. findWeakLinkTo decides whether this end and another can be joined by a
 * LinkEdge, and of what strength, by reading the cell's constraint sets and the grid. The cell-set
 * methods (add, remove, retain, contain) treat the end as a set holding just its one cell.
 * Comparisons with non-cell ends are handed to the other end's own method.
 */
package welvavex;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Equality and hashing depend only on the cell identity and the zero-based value, which is what
 * lets the map in getOrAddEnd find an existing end.
 */
public class CellEnd extends LinkEnd {
    CellModel _cell;

    /**
     * Used only to build the shared lookup probe, which has no cell until getOrAddEnd fills it in.
     */
    private CellEnd() {
    }

    public CellEnd(CellModel cell, int value) {
        super(value);
        _cell = cell;
    }

    private static CellEnd _tmpEnd = new CellEnd();           // temp CellEnd for reuse

    /**
     * Fills the shared probe with the cell and value, then looks it up in map; a missing key gets
     * a new CellEnd stored as both key and value. Because every end comes from here, later
     * identity checks such as le == this work. The method is synchronized on the class because all
     * callers share the one probe.
     */
    public static synchronized LinkEnd getOrAddEnd( CellModel cell, int value, Map map) {
        LinkEnd end;

        _tmpEnd._cell = cell;
        _tmpEnd._value = value;
        end = (LinkEnd)map.get(_tmpEnd);
        if (end == null) {
            end = new CellEnd(cell, value);
            map.put(end, end);
        }
        // Clearing the probe's cell keeps the static field from holding the last cell and its grid
        // alive between calls.
        _tmpEnd._cell = null;       // don't hold onto the cell
        return end;
    }

    public HashSet getConstraints() {
        return _cell._constraints;
    }

    public HashSet getNoDupConstraints() {
        return _cell._noDupConstraints;
    }

    public HashSet getCombinableConstraints() {
        return _cell._combinableConstraints;
    }

    /**
     * Returns null for itself or for no link; an edge already held is reused. Otherwise it returns
     * a new edge of strength 3 or 2, as decided below.
     */
    protected LinkEdge findWeakLinkTo(LinkEnd le, LinkBuilder linkBuilder) {
        LinkEdge result;

        if (le == this)
            return null;
        result = getExistingWeakLinkTo(le);
        if (result != null)                 // if I already have a link, keep using it
            return result;
        // Only an exact CellEnd is handled here; any other end type decides from its own side, by
        // the call at the end.
        if (le.getClass() == CellEnd.class) {    // the other end is a single cell
            CellModel otherCell = ((CellEnd)le)._cell;
            AbstractConstraint constraint = null;
            GridModel grid = _cell._grid;
            // For the same value in another cell, a shared row constraint wins, then a shared
            // column constraint. Only when neither applies are the cell's no-duplicate constraints
            // scanned.
            if (le._value == _value) {
                // don't point to itself--don't consider ALS's if we have a strong link
                if (_cell != otherCell) 
                    if (((otherCell._row != _cell._row) ||
                                ((constraint = grid.getRowConstraint(_cell._row)) == null)) &&
                            ((otherCell._column != _cell._column) ||
                             ((constraint = grid.getColumnConstraint(_cell._column)) == null))) {
                        // An EachOneConstraint containing the other cell is taken at once.
                        // Otherwise the containing constraint with the most cells is kept; a
                        // constraint with more cells than another replaces it, so on a tie the
                        // first one found stays.
                        for (Iterator i=_cell._noDupConstraints.iterator(); i.hasNext(); ) {
                            AbstractConstraint constr = (AbstractConstraint)i.next();
                            if (!constr._cells.contains(otherCell))
                                continue;
                            if (constr instanceof EachOneConstraint) {
                                constraint = constr;
                                break;              // this is the best we can find
                            }
                            if ((constraint == null) || (constr._cells.size() > constraint._cells.size()))
                                constraint = constr;
                        }
                    }
                // Strength 3 needs the value to have exactly two unsolved places in the constraint
                // and the value to be required there. For example, value 4 placeable in only two
                // cells of a row gives a strong edge.
                if (constraint != null) {
                    // bivalue strong links are naked pairs.
                    if ((constraint.countUnsolvedPossibility(_value) == 2) &&
                            constraint.isMandatoryInclusion(_value, true))
                        return new LinkEdge(grid, this, constraint, le, (byte) 3);
                    // multiple strong links are ALS links that may not be useful
                    // they're in here since if a weak link is possible, we should use it
                    return new LinkEdge(grid, this, constraint, le, (byte) 2);
                }
            } else if (_cell == otherCell) {
                // Two values in the same cell: when the cell has exactly two possibilities, one of
                // them must hold, so the edge is strong.
                if (_cell.countPossibilities() == 2)                     // this is like a "strong single link"
                    return new LinkEdge(grid, this, _cell, le, (byte) 3);
                return new LinkEdge(grid, this, _cell, le, (byte) 2);
            } else if (!_cell._combinableConstraints.isEmpty()) {
                // The shared static test set is locked while it holds this pair's bits. Zero-based
                // values 0 and 4 give (1<<0)|(1<<4) = 17.
                synchronized (sTestPair) {
                    sTestPair.setSet((1<<_value) | (1<<le._value));
                    for (Iterator i=_cell._combinableConstraints.iterator(); i.hasNext(); ) {
                        AbstractConstraint constr = (AbstractConstraint)i.next();
                        // A combinable constraint links the two cells' different values when it
                        // holds the other cell, requires all-different values and cannot contain
                        // both values at once.
                        if (constr._cells.contains(otherCell) &&
                                constr.areAllNeq() &&
                                !constr.mayHaveAllPossibilities(sTestPair))
                            return new LinkEdge(grid, this, constr, le, (byte) 2);
                    }
                }
            }
            return null;
        }
        return le.findWeakLinkTo(this, linkBuilder);
    }

    public boolean isBuddyOf(LinkEnd le) {
        if (le == this)
            return false;
        else if (le instanceof CellEnd) {
            // it's a cell, what could be easier?
            CellModel otherCell = ((CellEnd)le)._cell;
            // A cell is not its own buddy, even for a different value.
            if (_cell == otherCell)
                return false;
            return _cell.isBuddyOfCell(otherCell);
        } else {
            return le.isBuddyOf(this);
        }
    }

    public boolean hasPossibility(int value) {
        return _cell.hasPossibility(value);
    }

    public AbstractConstraint findCageWithBothPossibilities(MyBitSet validPossibilities, GridModel.CellSet buddyCells) {
        return null;
    }

    /**
     * A cell end can only contain an equal cell end; wider ends answer from their side.
     */
    public boolean containsLinkEnd(LinkEnd le) {
        if (le instanceof CellEnd)
            return equals(le);
        return le.containsLinkEnd(this);        // go from most general to most specific
    }

    /**
     * A null result makes a new cell set from the cell's grid, so callers can chain with null.
     */
    public GridModel.CellSet addCells(GridModel.CellSet result) {
        if (result == null)
            result = _cell._grid.newCellSet();
        result.add(_cell);
        return result;
    }

    public GridModel.CellSet removeCells(GridModel.CellSet result) {
        if (result != null)
            result.remove(_cell);
        return result;
    }

    /**
     * Intersects result with this single cell: it ends up empty or holding just this cell.
     */
    public GridModel.CellSet retainCells(GridModel.CellSet result) {
        if (result != null) {
            boolean  contains = result.contains(_cell);
            result.clear();
            if (contains)
                result.add(_cell);
        }
        return result;
    }

    public int numCells() {
        return 1;
    }

    public boolean containedIn(GridModel.CellSet other) {
        return (other.contains(_cell));
    }

    /**
     * True only when other is exactly this one cell.
     */
    public boolean equalsCells(GridModel.CellSet other) {
        return other.contains(_cell) && (other.size() == 1);
    }

    public GridModel.CellSet getUnsolvedBuddies(GridModel.CellSet result) {
        return _cell.getUnsolvedBuddies(result);
    }

    public String getDisplayName() {
        return _cell.getDisplayName();
    }

    public String toString() {
        // Values are stored zero-based, so value 2 prints as "=3".
        return getDisplayName() + '=' + Integer.toString(_value+1);
    }

    /**
     * x is the column and y the row, a 1 by 1 box in cell coordinates.
     */
    public void getBounds(Rectangle result) {
        result.setBounds(_cell._column, _cell._row, 1,1);
    }

    public int hashCode() {
        return _value + _cell.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (!(obj instanceof CellEnd))
            return false;
        else {
            CellEnd other = (CellEnd)obj;
            return (_value == other._value) && (_cell == other._cell);
        }
    }
}
