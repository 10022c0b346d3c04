package welvavex;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * One candidate value in a group of two or more unsolved cells of one no-duplicate constraint:
 * true when the value goes in one of them. Two ends are equal when they hold the same value and
 * the same cells.
 */
public class GroupedEnd extends LinkEnd {
    GridModel _grid;
    GridModel.CellSet _cells;

    private GroupedEnd() {
    }

    public GroupedEnd(GridModel grid, GridModel.CellSet cells, int value) {
        super(value);
        _grid = grid;
        _cells = cells;
    }

    private static GroupedEnd _tmpEnd = new GroupedEnd();        // temp GroupedEnd for reuse

    /**
     * Returns the one end stored in map for these cells and value, adding it if absent. The new
     * end keeps a copy of cells, since callers pass reused buffers.
     */
    public static synchronized LinkEnd getOrAddEnd(GridModel grid, GridModel.CellSet cells, int value, Map map) {
        LinkEnd end;

        _tmpEnd._cells = cells;
        _tmpEnd._value = value;
        end = (LinkEnd)map.get(_tmpEnd);
        if (end == null) {
            end = new GroupedEnd(grid, grid.newCellSet(cells), value);
            map.put(end, end);
        }
        _tmpEnd._cells = null;      // don't hold onto the cells
        return end;
    }

    /**
     * The constraints shared by all the cells, taken from the given per-cell sets.
     */
    private HashSet commonConstraints(int kind) {
        HashSet result = null;
        for (Iterator i = _cells.iterator(); i.hasNext(); ) {
            CellModel cell = (CellModel)i.next();
            HashSet cellConstraints = (kind == 0) ? cell._constraints
                : (kind == 1) ? cell._noDupConstraints : cell._combinableConstraints;
            if (result == null)
                result = new HashSet(cellConstraints);
            else
                result.retainAll(cellConstraints);
        }
        return (result == null) ? new HashSet() : result;
    }

    public HashSet getConstraints() {
        return commonConstraints(0);
    }

    public HashSet getNoDupConstraints() {
        return commonConstraints(1);
    }

    public HashSet getCombinableConstraints() {
        return commonConstraints(2);
    }

    /**
     * Handles a CellEnd or GroupedEnd at the other side itself (CellEnd hands those back here).
     * The same value excludes itself through a no-duplicate constraint holding the cells of both
     * ends, which must not overlap; it is also strong when no other cell of that constraint can
     * take the value. Two values exclude each other through an all-different combinable
     * constraint that can't hold both.
     */
    protected LinkEdge findWeakLinkTo(LinkEnd le, LinkBuilder linkBuilder) {
        LinkEdge result;

        if (le == this)
            return null;
        result = getExistingWeakLinkTo(le);
        if (result != null)
            return result;
        GridModel.CellSet otherCells = le.addCells(_grid.newCellSet());
        if (le._value == _value) {
            if (_cells.intersects(otherCells))
                return null;
            AbstractConstraint constraint = null;
            for (Iterator i = getNoDupConstraints().iterator(); i.hasNext(); ) {
                AbstractConstraint constr = (AbstractConstraint)i.next();
                if (!constr._cells.containsAll(otherCells))
                    continue;
                if (constr instanceof EachOneConstraint) {
                    constraint = constr;
                    break;              // this is the best we can find
                }
                if ((constraint == null) || (constr._cells.size() > constraint._cells.size()))
                    constraint = constr;
            }
            if (constraint == null)
                return null;
            GridModel.CellSet others = constraint.getUnsolvedCellsWithPossibility(_value, null);
            others.removeAll(_cells);
            others.removeAll(otherCells);
            if (others.isEmpty() && constraint.isMandatoryInclusion(_value, true))
                return new LinkEdge(_grid, this, constraint, le, (byte) 3);
            return new LinkEdge(_grid, this, constraint, le, (byte) 2);
        }
        synchronized (sTestPair) {
            sTestPair.setSet((1<<_value) | (1<<le._value));
            for (Iterator i = getCombinableConstraints().iterator(); i.hasNext(); ) {
                AbstractConstraint constr = (AbstractConstraint)i.next();
                if (constr._cells.containsAll(otherCells) &&
                        constr.areAllNeq() &&
                        !constr.mayHaveAllPossibilities(sTestPair))
                    return new LinkEdge(_grid, this, constr, le, (byte) 2);
            }
        }
        return null;
    }

    /**
     * True when every cell of the other end sees every cell of this one.
     */
    public boolean isBuddyOf(LinkEnd le) {
        if (le == this)
            return false;
        // A cell is not its own buddy, so an overlap of the two ends gives false too.
        return _grid.getBuddiesOfCells(_cells, null).containsAll(le.addCells(_grid.newCellSet()));
    }

    /**
     * True when one of the cells can take the value.
     */
    public boolean hasPossibility(int value) {
        for (Iterator i = _cells.iterator(); i.hasNext(); ) {
            if (((CellModel)i.next()).hasPossibility(value))
                return true;
        }
        return false;
    }

    public AbstractConstraint findCageWithBothPossibilities(MyBitSet validPossibilities, GridModel.CellSet buddyCells) {
        return null;
    }

    /**
     * True for an end of the same value whose cells all lie in this group.
     */
    public boolean containsLinkEnd(LinkEnd le) {
        return le._value == _value && le.containedIn(_cells);
    }

    public GridModel.CellSet addCells(GridModel.CellSet result) {
        if (result == null)
            result = _grid.newCellSet();
        result.addAll(_cells);
        return result;
    }

    public GridModel.CellSet removeCells(GridModel.CellSet result) {
        if (result != null)
            result.removeAll(_cells);
        return result;
    }

    public GridModel.CellSet retainCells(GridModel.CellSet result) {
        if (result != null)
            result.retainAll(_cells);
        return result;
    }

    public int numCells() {
        return _cells.size();
    }

    public boolean containedIn(GridModel.CellSet other) {
        return other.containsAll(_cells);
    }

    public boolean equalsCells(GridModel.CellSet other) {
        return _cells.equals(other);
    }

    /**
     * The unsolved cells that see every cell of the group.
     */
    public GridModel.CellSet getUnsolvedBuddies(GridModel.CellSet result) {
        return _grid.getUnsolvedBuddiesOfCells(_cells, result);
    }

    public String getDisplayName() {
        return _grid.getCellsListLabel(_cells).toString();
    }

    public String toString() {
        return getDisplayName() + '=' + Integer.toString(_value+1);
    }

    public void getBounds(Rectangle result) {
        result.setBounds(GridModel.getBoundsOfCells(_cells));
    }

    public int hashCode() {
        return _value + _cells.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (!(obj instanceof GroupedEnd))
            return false;
        else {
            GroupedEnd other = (GroupedEnd)obj;
            return (_value == other._value) && _cells.equals(other._cells);
        }
    }
}
