/*
 * Tracks a group of grid cells that share one rule, and caches what solving needs about them: the
 * cells still unsolved, the values already placed, candidate counts over the unsolved cells,
 * forced values, the covered area and a lazily built Combiner. Cells join or leave only through
 * addCell, removeCell and removeAllCells, which update every cache in step. While observing, the
 * constraint listens to each of its cells, so cellChanged keeps the caches current and pushes
 * eliminations; when not observing, each cached reader first rebuilds from the cells. Marker
 * interfaces choose behaviour: NoDuplicate makes the values all-different, and Combinable sends
 * deductions to the Combiner. After deserialization observing stays off until addAllObservers
 * attaches listeners and rebuilds the caches.
 */
package welvavex;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;

public abstract class AbstractConstraint implements CellModel.CellListener,
        LinkEntity, Serializable
{
    /**
     * Every cell of the constraint, fixed or not; besides the grid, name, id and colour, this is
     * the only state writeObject saves.
     */
    GridModel.CellSet _cells;
    /**
     * Subset of _cells whose cells are unsolved, kept in step by addCell, removeCell, cellChanged
     * and addAllObservers; isSolved is true exactly when it is empty.
     */
    transient GridModel.CellSet _unsolvedCells;
    /**
     * Cache for getOrderedCells; null means it must be rebuilt, and any membership change or
     * transform sets it back to null.
     */
    transient ArrayList _orderedCells;
    GridModel _grid;
    transient ConstraintsCollection _collection; // As part of collection
    /**
     * Union of the cells' areas, built on first getArea call and then updated in place as cells
     * join or leave.
     */
    private transient Area _area;
    /**
     * Number of cells in the area's bounding box that the constraint does not cover; -1 marks it
     * for recomputation and 0 means a filled rectangle.
     */
    private transient int _areaSparseness;
    /**
     * Cache for getCellsAround, dropped whenever membership changes.
     */
    private transient GridModel.CellSet _cellsAround;
    String displayName;
    transient String cageLabel;
    Object _id;
    transient int _backgroundColor;
    /**
     * True while this constraint is registered as a listener on each of its cells; when false the
     * possibility caches may be stale, so readers rebuild them first.
     */
    private transient boolean _isObserving;
    /**
     * Markers for solving steps already done on the current state, such as "NakedSubsetsDone";
     * cleared on any change to cells, forced values or related constraints, so those steps run
     * again.
     */
    transient HashSet _solveFlags;
    /**
     * Values of the fixed cells; created lazily, so incremental updates skip it while it is null
     * and the first read rebuilds it in full.
     */
    private transient MyNumSet _fixedPoss;
    /**
     * Counted union of the candidates of unsolved cells: each unsolved cell adds its candidate
     * set, so countOf(v) tells how many unsolved cells still allow v.
     */
    private transient MyCountedBitSet _allUnsolved;
    // Cached mandatory inclusions, null if none.
    protected MyNumSet _forced;
    /**
     * Lazily fetched from the grid; set to null when membership changes and marked dirty when a
     * cell or related constraint changes.
     */
    transient Combiner _combiner;
    /**
     * Change codes passed to constraintChanged and ConstraintListener; only kConstraintChanged is
     * sent by the code here.
     */
    public static final int kConstraintChanged = 0;
    public static final int kConstraintAdded = 1;
    public static final int kConstraintRemoved = 2;
    
    static final long serialVersionUID = 1L;

    /**
     * The grid is stored first because the cell set and the transient caches are built from it;
     * observing is set on before any cell is added, so addCell registers as a listener on every
     * cell.
     */
    public AbstractConstraint(GridModel gm) {
        _grid = gm;  // Need _grid for _cells set
        _cells = _grid.newCellSet();
        _isObserving = true;
        initTransients();
    }

    /**
     * Cells go through addCell one by one, so a repeated cell throws IllegalArgumentException
     * after the earlier cells are already in.
     */
    public AbstractConstraint(Collection cells, GridModel gm) {
        this(gm);
        addCells(cells);
    }

    /**
     * Builds the caches that are not serialized; readObject calls it once _grid has been read,
     * because the counted set is built from the grid size.
     */
    protected void initTransients() {
        _unsolvedCells = _grid.newCellSet();
        _solveFlags = new HashSet();
        _allUnsolved = new MyCountedBitSet(_grid._gridSize);
    }

    /**
     * An all-different constraint can hold each value at most once, so a plain bit set is enough;
     * otherwise a counted set built from the grid size is used so repeated values can be tracked.
     */
    public MyNumSet newNumSet() {
        return areAllNeq() ? new MyBitSet() : new MyCountedBitSet(_grid._gridSize);
    }
    
    /**
     * Adds one cell and updates every cache incrementally rather than rebuilding. A cell already
     * present throws before any state changes. The cell is told about this constraint only if the
     * grid already lists the constraint, and cell-dependent caches (order, outline, combiner,
     * forced values, solve flags) are dropped.
     */
    public void addCell(CellModel model) {
        boolean added = _cells.add(model);
        if (!added) throw new IllegalArgumentException("Cell already in constraint");
        if (_grid._constraints.contains(this)) {
            model.addConstraint(this);
        }
        // The area is only extended when it has already been built; setting the sparseness to -1
        // makes the next reader recompute it.
        if (_area != null) {
            model.addSubCellArea(_area, true);
            _areaSparseness = -1;
        }
        // A fixed cell contributes its value to the placed set, an unsolved cell its candidate
        // bits to the counted union.
        if (model.isFixed()) {
            if (_fixedPoss != null)
                _fixedPoss.add(model._value);
        } else {
            _unsolvedCells.add(model);
            _allUnsolved.addSet(model._possibilities);
        }
        _orderedCells = null;
        _cellsAround = null;
        _combiner = null;
        invalidateCache();
        // Zero means no colour, so only a set colour is pushed onto the new cell.
        if (_backgroundColor != 0)
            model.setBackgroundColor(_backgroundColor);
        if (_isObserving)
            model.addCellListener(this);
    }

    /**
     * Stops at the first cell that is already present, leaving the cells before it added.
     */
    public void addCells(Collection cells) {
        Iterator it = cells.iterator();
        while (it.hasNext())
            addCell((CellModel)it.next());
    }

    /**
     * Reverses addCell for one cell; a cell not in the constraint throws before anything changes.
     * Unlike addCell it keeps _forced and only clears the solve flags.
     */
    public void removeCell(CellModel model) {
        boolean removed = _cells.remove(model);
        if (!removed) throw new IllegalArgumentException("Cell not in constraint");
        _unsolvedCells.remove(model); // Should be ok even if fixed
        if (_isObserving)
            model.removeCellListener(this);
        model.removeConstraint(this); // Also for fixed cells
        if (_area != null) {
            // Removing the last cell empties the area outright, which gives sparseness 0 with no
            // shape left.
            if (_cells.isEmpty()) {
                _area.reset();
                _areaSparseness = 0;
            } else {
                model.addSubCellArea(_area, false);
                _areaSparseness = -1;
            }
        }
        // Mirrors addCell: a fixed cell takes its value out of the placed set, an unsolved one
        // subtracts its candidates from the counts.
        if (model.isFixed()) {
            if (_fixedPoss != null)
                _fixedPoss.remove(model._value);
        } else {
            _allUnsolved.minusSet(model._possibilities);
        }
        _orderedCells = null;
        _cellsAround = null;
        _combiner = null;
        _solveFlags.clear(); // Must recalculate
    }

    /**
     * Detaches from every cell, then empties all sets; _fixedPoss becomes null so the next read
     * rebuilds it, and the display name is cleared because it depends on the cells.
     */
    public void removeAllCells() {
        Iterator it = _cells.iterator();
        while (it.hasNext()) {
            CellModel model = (CellModel)it.next();
            if (_isObserving)
                model.removeCellListener(this);
            model.removeConstraint(this);
        }
        _cells.clear();
        _unsolvedCells.clear();
        _fixedPoss = null;
        _allUnsolved.clear();
        displayName = null;
        if (_area != null)
            _area.reset();
        _areaSparseness = 0;
        if (_orderedCells != null)
            _orderedCells.clear();
        if (_cellsAround != null)
            _cellsAround.clear();
        _combiner = null;
        _solveFlags.clear(); // Must recalculate
    }

    public boolean isSolved() {
        return _unsolvedCells.isEmpty();
    }

    /**
     * Pushes the colour to each cell only when it differs from the current one; addCell later
     * applies a non-zero colour to cells added afterwards.
     */
    public void setBackgroundColor(int color) {
        if (_backgroundColor != color) {
            _backgroundColor = color;
            Iterator cit = _cells.iterator();
            while (cit.hasNext())
                ((CellModel)cit.next()).setBackgroundColor(_backgroundColor);
        }
    }

    public String toString() {
        return getDisplayName();
    }

    /** Returns the name supplied by the collection's builder, or an
     *  empty string if there is none. */
    public String getDisplayName() {
        // The name is asked from the collection's builder once and then cached. An empty
        // constraint, a missing builder or a null answer give "" without caching, so the builder
        // is asked again on the next call.
        if (displayName == null) {
            if (_cells.isEmpty())
                return "";
            if ((_collection != null) && (_collection._builder != null)) {
                displayName = _collection._builder.getDisplayName(_collection, this);
            }
            if (displayName == null)
                return "";
        }
        return displayName;
    }

    /** This returns the string to be displayed in the grid entry for the
     *  cage. This will return null for an empty constraint. */
    public String getCageLabel() {
        // Same lazy pattern as getDisplayName, but the result is left null rather than "" when
        // nothing is available.
        if (cageLabel == null) {
            if (_cells.isEmpty())
                return null;
            if ((_collection != null) && (_collection._builder != null)) {
                cageLabel = _collection._builder.getCageLabel(_collection, this);
            }
        }
        return cageLabel;
    }

    // Override if there is an operator.
    public CageOperator getOperator() {
        return null;
    }

    public String getOperatorStr(boolean bUnicode) {
        CageOperator op = getOperator();
        return op != null ? op.getOperatorStr(bUnicode) : null;
    }

    /**
     * Decimal text of getSum, so the base class gives "0" until a subclass overrides getSum.
     */
    public String getResultStr() {
        return Integer.toString(getSum());
    }

    /**
     * Decided only by the Summable marker, not by the value getSum returns.
     */
    public boolean isFixedSum() {
        return this instanceof Summable;
    }

    // Override for arithmetic constraints.
    public int getSum() {
        return 0;
    }

    // Override for + / = constraints.
    public int getSimpleSumCoeff() {
        return 0;
    }

    public long getProduct() {
        return 0;
    }

    /**
     * True for NoDuplicate constraints; this chooses the set kind in newNumSet and turns on
     * duplicate checks and fixed-value elimination.
     */
    public boolean areAllNeq() {
        return this instanceof NoDuplicate;
    }

    // Return 0 for constraints without duplicates.
    public int getMaxRepeat() {
        // All-different constraints report 0; for the rest the grid computes the limit from the
        // cells.
        return (this instanceof NoDuplicate) ? 0 : _grid.getMaxRepeat(_cells);
    }

    /**
     * Only NoDuplicate constraints are checked. Placed values are collected first, throwing on the
     * first value seen twice; then candidates of unsolved cells that equal a placed value, forced
     * values that no cell can still take, and too few distinct values for the cells are reported
     * in that order.
     */
    public void checkConflicts() throws GridModel.ConflictException  {
        if (this instanceof NoDuplicate) {
            MyBitSet sum = new MyBitSet();
            MyBitSet poss = new MyBitSet();
            Iterator it = _cells.iterator();
            while (it.hasNext()) {
                CellModel model = (CellModel)it.next();
                if (model.isFixed()) {
                    if (sum.contains(model._value))
                        throw new DuplicateException(model._value);
                    sum.add(model._value);
                } else {
                    poss.unionSet(model._possibilities);
                }
            }
            // Candidates that equal a placed value are duplicates waiting to happen; poss is cut
            // down to just those values for the message.
            if (poss.intersects(sum)) {
                poss.intersectSet(sum);
                throw new DuplicateException(poss);
            }
            // Check for legal size against current possibilities.
            poss.unionSet(sum);
            // After adding the placed values, poss holds every value the cells can still end with,
            // so any forced value outside it can never be placed; this check runs only with
            // automatic propagation on.
            if (DocFrame.autoPropagateConstraints && (_forced != null) && !_forced.subsetOf(poss)) {
                MyNumSet diff = (MyNumSet)_forced.clone();
                diff.minusSet(poss); // There must be at least one
                throw new MissingMandatoryException(diff);
            }
            // Example: four cells, one fixed at 2 and three allowing only {1,3}; poss is {1,2,3},
            // count 3 < 4, so TooFewPossibilitiesException(3) is thrown.
            int count = poss.count();
            if (count < _cells.size()) {
                throw new TooFewPossibilitiesException(count);
            }
        }
    }

    // Does nothing unless this is a NoDuplicate constraint
    public void removeInvalidPossibilities(CellModel model, MyBitSet poss) {
        // Strips the values already placed in this constraint from poss, in place.
        if (this instanceof NoDuplicate) {
            poss.minusSet(peekFixedPossibilities());
        }
    }

    /**
     * This function resets _fixedPoss and recalculates from the cells.
     */
    private void recalcCachedPossibilities() {
        // Rebuilds both possibility caches from the cells, reusing the _fixedPoss object when it
        // exists; _unsolvedCells is not touched here.
        if (_fixedPoss == null) {
            _fixedPoss = newNumSet();
        } else {
            _fixedPoss.clear();
        }
        _allUnsolved.clear();
        Iterator it = _cells.iterator();
        while (it.hasNext()) {
            CellModel model = (CellModel)it.next();
            if (model.isFixed()) {
                _fixedPoss.add(model._value);
            } else {
                _allUnsolved.addSet(model._possibilities);
            }
        }
    }

    /**
     * Peek the cached fixed possibilities, use only for fast read-only
     * access.
     */
    MyNumSet peekFixedPossibilities() {
        // Returns the internal set, which the caller must not change; it is rebuilt first on first
        // use or when not observing, since then no listener keeps it current.
        if (!_isObserving || (_fixedPoss == null))
            recalcCachedPossibilities();
        return _fixedPoss;
    }
    /**
     * Return a copy of the internally maintained fixed possibilities.
     * @see peekFixedPossibilities
     */
    public MyNumSet getFixedPossibilities() {
        // A clone, so the caller may change it freely.
        return (MyNumSet)peekFixedPossibilities().clone();
    }

    /**
     * Return the fixed possibilities (cloned if the parameter is NULL).
     * @see peekFixedPossibilities
     */
    public MyNumSet getFixedPossibilities(MyNumSet poss) {
        if (!_isObserving || (_fixedPoss == null))
            recalcCachedPossibilities();
        // The caller's set is reused only when it has the same concrete class as the cache;
        // otherwise, or for null, a clone is returned.
        if ((poss == null) || (poss.getClass() != _fixedPoss.getClass())) {
            poss = (MyNumSet)_fixedPoss.clone();
        } else {
            poss.setSet(_fixedPoss);
        }
        return poss;
    }

    /**
     * This removes the fixed possibilities of the constraint from the
     * parameter set.
     * @see peekFixedPossibilities
     */
    public void removeFixedPossibilities(MyNumSet poss) {
        // Reads the cache and changes poss in place.
        poss.minusSet(peekFixedPossibilities());
    }

    /**
     * This adds the constraint's fixed possibilities to the parameter set.
     * @see peekFixedPossibilities
     */
    public void unionFixedPossibilities(MyNumSet poss) {
        // Reads the cache and changes poss in place.
        poss.unionSet(peekFixedPossibilities());
    }

    /**
     * Get the possibilities in unsolved cells.
     */
    public MyBitSet getUnsolvedPossibilities(MyBitSet poss) {
        // The caller's set is cleared and refilled, or a new one made for null; only observing is
        // checked because _allUnsolved always exists after initTransients.
        if (poss != null) {
            poss.clear();
        } else {
            poss = new MyBitSet();
        }
        if (!_isObserving)
            recalcCachedPossibilities();
        poss.setSet(_allUnsolved);
        return poss;
    }

    /**
     * Get the possibilities in unsolved cells.
     * If the input parameter is null, then this will avoid a copy operation
     * by cloning the CountedBitSet.
     */
    public MyCountedBitSet getCountedUnsolvedPossibilities(MyCountedBitSet poss) {
        // Cloning keeps the per-value counts in the result; a passed set is overwritten with them
        // instead.
        if (!_isObserving)
            recalcCachedPossibilities();
        if (poss == null)
            return (MyCountedBitSet)_allUnsolved.clone();
        poss.setSet(_allUnsolved);
        return poss;
    }

    /**
     * Count the possibilities in unsolved cells.
     */
    public int countUnsolvedPossibilities() {
        if (!_isObserving)
            recalcCachedPossibilities();
        // Rebuilds first when not observing, then asks the counted union for its count.
        return _allUnsolved.count();
    }

    /**
     * Count the times possibility n occurs in unsolved cells.
     */
    public int countUnsolvedPossibility(int num) {
        if (!_isObserving)
            recalcCachedPossibilities();
        // Number of unsolved cells whose candidates still include num, rebuilt first when not
        // observing.
        return _allUnsolved.countOf(num);
    }

    /**
     * Get a copy of the union of the fixed and unsolved possibilities.
     */
    public MyBitSet getAllPossibilities(MyBitSet poss) {
        // Unsolved candidates merged with placed values, written into the caller's set or a new
        // one.
        if (poss != null) {
            poss.clear();
        } else {
            poss = new MyBitSet();
        }
        if (!_isObserving || (_fixedPoss == null))
            recalcCachedPossibilities();
        poss.setSet(_allUnsolved);
        poss.unionSet(_fixedPoss);
        return poss;
    }

    /**
     * Identifies cell values that <i>must</i> be in the hyper-area.
     * If <code>bSlow</code> is false, only the cached forced inclusions
     * are checked.
     */
    public boolean isMandatoryInclusion(int value, boolean bSlow) {
        // The slow path asks the Combiner for Combinable constraints; otherwise only values
        // already recorded in _forced count.
        if (bSlow && (this instanceof Combinable))
                return getCombiner().isMandatoryInclusion(value, null);
        return (_forced != null) && _forced.contains(value);
    }

    /**
     * Return the cached (forced) mandatory inclusions of a constraint.
     * If the bSlow parameter is true, then constraints handled by
     * Combiner use that.
     */
    public MyNumSet getMandatoryInclusions(MyNumSet res, boolean bSlow) {
        // Combinable constraints on the slow path use the Combiner. Otherwise an empty _forced is
        // created on demand so there is always something to copy, and the caller's set is reused
        // only if its class matches.
        if (bSlow && (this instanceof Combinable))
                return getCombiner().getMandatoryInclusions(res);
        if (_forced == null) {
            _forced = newNumSet();
        }
        if ((res == null) || (res.getClass() != _forced.getClass())) {
            res = (MyNumSet)_forced.clone();
        } else {
            res.setSet(_forced);
        }
        return res;
    }

    public boolean isUnsolvedMandatoryInclusion(int x) {
        // A value that must appear but is not yet placed, so one of the unsolved cells still has
        // to take it.
        return !peekFixedPossibilities().contains(x) && isMandatoryInclusion(x, true);
    }

    public MyNumSet getUnsolvedMandatoryInclusions(MyNumSet res) {
        // Uses the slow, Combiner-backed path and then drops values already placed.
        res = getMandatoryInclusions(res, true);
        if (!res.isEmpty())
            removeFixedPossibilities(res);
        return res;
    }

    /**
     * Adds x to the forced inclusions of the constraint.
     * If the flags collection is null, _unsolvedCells is used.
     */
    public void addMandatoryInclusion(int x, GridModel.CellSet flags) {
        // Records x as forced, lets the grid mark the given cells (the unsolved cells by default),
        // and clears the solve flags so earlier steps run again with the new fact.
        if (_forced == null)
            _forced = newNumSet();
        _forced.add(x);
        if (flags == null)
            flags = _unsolvedCells;
        _grid.addMandatoryInclusion(flags, x);
        _solveFlags.clear();
    }

    /**
     * Set version of the single-value overload with the same defaults and flag clearing.
     */
    public void addMandatoryInclusion(MyNumSet poss, GridModel.CellSet flags) {
        if (_forced == null)
            _forced = newNumSet();
        _forced.unionSet(poss);
        if (flags == null)
            flags = _unsolvedCells;
        _grid.addMandatoryInclusion(flags, poss);
        _solveFlags.clear();
    }

    /** @return The intersection of _cells and cells with the possibility. */
    public GridModel.CellSet getCellsWithPossibility(int num,
            GridModel.CellSet res)
    {
        // The grid finds matching cells across the whole board, then the result is narrowed to
        // this constraint.
        res = _grid.getCellsWithPossibility(num, res);
        res.retainAll(_cells);
        return res;
    }

    
    /** @return The intersection of _unsolvedCells and cells with the possibility. */
    public GridModel.CellSet getUnsolvedCellsWithPossibility(int num, GridModel.CellSet res)
    {
        // Like getCellsWithPossibility but narrowed to the unsolved cells.
        res = _grid.getCellsWithPossibility(num, res);
        res.retainAll(_unsolvedCells);
        return res;
    }

    /** Adds the unsolved cells with the possibility to res. */
    public GridModel.CellSet addUnsolvedCellsWithPossibility(int num, GridModel.CellSet res)
    {
        // res is not cleared, so repeated calls accumulate matches from several constraints into
        // one set.
        if (res == null) res = _grid.newCellSet();
        Iterator it = _unsolvedCells.iterator();
        while (it.hasNext()) {
            CellModel cell = (CellModel)it.next();
            if (cell.hasPossibility(num)) res.add(cell);
        }
        return res;
    }

    /** Never returns null. */
    public GridModel.CellSet[] getCellsByPossibility(GridModel.CellSet[] res)
    {
        // Indexed by value 0 to gridSize-1; a passed array of the right length is reused, and each
        // of its entries is reused as that value's result set.
        int size = _grid._gridSize;
        if ((res == null) || (res.length != size)) {
            res = new GridModel.CellSet[size];
        }
        for (int num = 0; num < size; num++)
            res[num] = getCellsWithPossibility(num, res[num]);
        return res;
    }

    /** Never returns null. */
    public GridModel.CellSet[] getUnsolvedCellsByPossibility(GridModel.CellSet[] res)
    {
        int size = _grid._gridSize;
        if ((res == null) || (res.length != size)) {
            res = new GridModel.CellSet[size];
        }
        for (int num = 0; num < size; num++)
            res[num] = getUnsolvedCellsWithPossibility(num, res[num]);
        return res;
    }

    /** Get the intersection of _unsolvedCells and union cells */
    public GridModel.CellSet getUnsolvedCellsWithPossibilities(MyBitSet poss, GridModel.CellSet res)
    {
        // The grid selects cells by poss and the result is narrowed to the unsolved cells.
        res = _grid.getCellsWithPossibilities(poss, res);
        res.retainAll(_unsolvedCells);
        return res;
    }

    /**
     * Return a CellModel that is the ONLY unsolved cell that contains
     * the possibility, null if there is none.
     */
    public CellModel getHiddenSingle(int value) {
        // Cheap rejections first: a placed value has no hidden single, and neither has a value
        // that is not mandatory, since such a value may end up nowhere.
        if (peekFixedPossibilities().contains(value))
            return null;
        if (!isMandatoryInclusion(value, true))
            return null;
        if (!_isObserving)
            recalcCachedPossibilities();
        // Example: if 5 is unplaced and mandatory and countOf(5) is 1, the scan below returns the
        // one unsolved cell still allowing 5.
        if (_allUnsolved.countOf(value) != 1)
            return null;
        Iterator it = _unsolvedCells.iterator();
        while (it.hasNext()) {
            CellModel model = (CellModel)it.next();
            if (model.hasPossibility(value))
                return model;
        }
        return null;
    }

    /**
     * Drops derived knowledge without rebuilding the possibility caches: solve flags, the
     * Combiner's state and the forced values.
     */
    protected void invalidateCache() {
        if (_solveFlags != null)
            _solveFlags.clear();
        if (_combiner != null)
            _combiner.setDirty();
        _forced = null;
    }

    /**
     * Rebuilds the possibility caches, forgets forced values and runs this constraint's own change
     * handling; other constraints are not notified here.
     */
    protected void didChangeValues() throws GridModel.ConflictException {
        recalcCachedPossibilities();
        _forced = null;
        constraintChanged(this, kConstraintChanged);
    }

    /**
     * Handles a change in this or a related constraint: earlier solve steps and combinations may
     * no longer hold, so flags are cleared and the Combiner marked dirty.
     */
    protected void constraintChanged(AbstractConstraint c, int changeType) {
        _solveFlags.clear();
        if (_combiner != null)
            _combiner.setDirty();
    }

    /**
     * Notifies each distinct constraint registered on any of these cells, then each listener on
     * those cells that implements ConstraintListener; the hash sets ensure each is told once even
     * when it covers several of the cells.
     */
    protected void fireConstraintChanged(int changeType) {
        HashSet constraints = new HashSet();
        HashSet listeners = new HashSet();
        Iterator it = _cells.iterator();
        while (it.hasNext()) {
            CellModel cell = (CellModel)it.next();
            constraints.addAll(cell._constraints);
            listeners.addAll(cell.listenerList);
        }
        it = constraints.iterator();
        while (it.hasNext()) {
            AbstractConstraint c = (AbstractConstraint)it.next();
            c.constraintChanged(this, changeType);
        }
        Iterator lit = listeners.iterator();
        while (lit.hasNext()) {
            Object listener = (Object)lit.next();
            if (listener instanceof ConstraintListener)
                ((ConstraintListener)listener).constraintChanged(this, changeType);
        }
    }

    /**
     * Solve flags let a step skip itself until something clears the set.
     */
    public boolean hasSolveFlag(Object flag) {
        return _solveFlags.contains(flag);
    }

    public void addSolveFlag(Object flag) {
        _solveFlags.add(flag);
    }

    /**
     * Null for an empty constraint; TopLeftComparator relies on this to sort empty constraints
     * last.
     */
    public CellModel firstCell() {
        return _cells.isEmpty() ? null : (CellModel)_cells.firstCell();
    }

    public CellModel lastCell() {
        return _cells.isEmpty() ? null : (CellModel)_cells.lastCell();
    }

    /**
     * Returns the area covered by the cells of the constraint, and
     * recalculates its sparseness if needed.
     */
    public Area getArea() {
        // Builds the area from the cells on first use, then recomputes the sparseness when it is
        // marked stale. Width times height is compared with the cell count, so the bounds are in
        // cell units.
        if (_area == null) {
            _area = new Area();
            Iterator cit = _cells.iterator();
            while (cit.hasNext())
                ((CellModel)cit.next()).addSubCellArea(_area, true);
            _areaSparseness = -1;
        }
        if (_areaSparseness < 0) {
            if (_area.isRectangular()) {
                _areaSparseness = 0;
            } else {
                // Example: an L of 3 cells has 2x2 bounds, so sparseness is 4-3 = 1; if the count
                // fills the bounds despite a non-rectangular shape, the area is replaced by a
                // plain rectangle.
                Rectangle bounds = _area.getBounds();
                _areaSparseness = (bounds.width * bounds.height) - _cells.size();
                if (_areaSparseness == 0)
                    _area = new Area(bounds);
            }
        }
        return _area;
    }

    public boolean isRectangular() {
        return getArea().isRectangular();
    }

    public int getAreaSparseness() {
        // A stale value triggers getArea, which recomputes it as a side effect.
        if (_areaSparseness < 0) getArea(); // Recalculate
        return _areaSparseness;
    }

    /**
     * Remaps the cached cell sets through changedIndices and transforms the area in place; the
     * display name, order and Combiner are dropped because they depend on cell positions.
     */
    public void affineTransform(MyTransform tx, int[] changedIndices) {
        displayName = null;
        GridModel.transformCellSet(_cells, changedIndices);
        GridModel.transformCellSet(_unsolvedCells, changedIndices);
        if (_cellsAround != null)
            GridModel.transformCellSet(_cellsAround, changedIndices);
        _orderedCells = null;
        _combiner = null;
        if (_area != null)
            tx.transformArea(_area);
    }

    /**
     * The intersection helpers below take either all cells or only the unsolved ones as the first
     * side.
     */
    public boolean intersectsConstraint(AbstractConstraint c) {
        return _cells.intersects(c._cells);
    }

    public boolean intersectsCells(Collection cells) {
        return GridModel.cellsIntersects(_cells, cells);
    }

    public boolean intersectsUnsolvedCells(Collection cells) {
        return GridModel.cellsIntersects(_unsolvedCells, cells);
    }

    public int countIntersectingCells(Collection cells) {
        return GridModel.countIntersectingCells(_cells, cells);
    }

    public int countIntersectingUnsolvedCells(Collection cells) {
        return GridModel.countIntersectingCells(_unsolvedCells, cells);
    }

    public Collection getIntersectingCells(Collection cells, Collection res) {
        return getIntersectingCells(_cells, cells, res);
    }

    public Collection getIntersectingUnsolvedCells(Collection cells, Collection res) {
        return getIntersectingCells(_unsolvedCells, cells, res);
    }

    /**
     * Keeps the cells of cset1 that cset2 contains; a passed res is cleared first, otherwise a new
     * grid cell set is made.
     */
    private Collection getIntersectingCells(GridModel.CellSet cset1, Collection cset2, Collection res) {
        if (res != null) {
            res.clear();
        } else {
            res = _grid.newCellSet();
        }
        Iterator it = cset1.iterator();
        while (it.hasNext()) {
            CellModel cell = (CellModel)it.next();
            if (cset2.contains(cell))
                res.add(cell);
        }
        return res;
    }

    /**
     * The returned list is the cache itself. Rectangular constraints sort by row then column,
     * while other shapes use the grid's label ordering.
     */
    public ArrayList getOrderedCells() {
        if (_orderedCells == null) {
            _orderedCells = new ArrayList(_cells);
            if (isRectangular()) {
                Collections.sort(_orderedCells, CellModel.getRowColumnComparator());
            } else {
                _grid.sortCellsAsLabel(_orderedCells);
            }
        }
        return _orderedCells;
    }

    /**
     * Gets cells that are adjacent to the edges of the area of the
     * constraint, by walking its outline.
     */
    public GridModel.CellSet getCellsAround() {
        // A cached result is returned at once; otherwise the outline of the area is walked edge by
        // edge and grid cells along the edges are collected.
        if (_cellsAround == null) {
            _cellsAround = _grid.newCellSet();
        } else {
            return _cellsAround;
        }
        Area area = getArea();
        int sx = 0, sy = 0, lx = 0, ly = 0, cx = 0, cy = 0;
        float[] points = new float[6];
        PathIterator pit = area.getPathIterator(null);
        // Path x values are used as columns and y values as rows, matching getCellAtRowColumn(row,
        // column).
        while (!pit.isDone()) {
            switch (pit.currentSegment(points)) {
            case PathIterator.SEG_MOVETO:   sx = lx = (int)points[0];
                                            sy = ly = (int)points[1]; break;
            // Closing the path falls through to the line case with the start point, so the closing
            // edge is handled like any other.
            case PathIterator.SEG_CLOSE:    points[0] = sx;
                                            points[1] = sy;
            case PathIterator.SEG_LINETO:   cx = (int)points[0];
                                            cy = (int)points[1];
                                            
                                            // Vertical edge: the direction of travel picks which
                                            // neighbouring column is collected.
                                            if (lx == cx) {
                                                // Essentially a Y check only
                                                if (ly != cy) {
                                                   // Moving down, the column left of the edge is taken;
                                                   // e.g. an edge from (3,2) to (3,4) adds rows 2 and 3
                                                   // of column 2, and column -1 is skipped at the
                                                   // grid's left side.
                                                   if (ly < cy) {
                                                        int col = cx - 1;
                                                        if (col >= 0) {
                                                            for (int r = ly; r < cy; r++) {
                                                                _cellsAround.add(_grid.getCellAtRowColumn(r, col));
                                                            }
                                                        }
                                                   } else {
                                                        // Moving up, the column to the right of the edge
                                                        // (lx, same as cx) is taken, unless that is past the
                                                        // grid's right side.
                                                        if (cx < _grid._gridSize) {
                                                            for (int r = cy; r < ly; r++) {
                                                                _cellsAround.add(_grid.getCellAtRowColumn(r, lx));
                                                            }
                                                        }
                                                   }
                                                }
                                            } else if (ly == cy) {
                                                // Essentially an X check only
                                                if (lx < cx) {
                                                    // Moving right, the row below the edge line is
                                                    // taken, unless the edge lies on the grid's bottom
                                                    // side.
                                                    if (ly < _grid._gridSize) {
                                                        for (int c = lx; c < cx; c++) {
                                                            _cellsAround.add(_grid.getCellAtRowColumn(ly, c));
                                                        }
                                                    }
                                                } else {
                                                    // Moving left, the row above the edge line is taken,
                                                    // skipped at the top of the grid.
                                                    int row = ly - 1;
                                                    if (row >= 0) {
                                                        for (int c = cx; c < lx; c++) {
                                                            _cellsAround.add(_grid.getCellAtRowColumn(row, c));
                                                        }
                                                    }
                                                }
                                            } else {
                                                // An outline made of whole cells has only horizontal
                                                // and vertical straight edges, so anything else is
                                                // rejected.
                                                throw new UnsupportedOperationException("Unexpected oblique line");
                                            }
                                            lx = cx;
                                            ly = cy;
                                            break;
            default:                        throw new UnsupportedOperationException("Unexpected curve");
            }
            pit.next();
        }
        // Cells of the constraint itself may be collected along the way; removing them leaves only
        // outside neighbours.
        _cellsAround.removeAll(_cells);
        return _cellsAround;
    }

    /**
     * It does not eliminate possibilities, just adds naked subsets.
     */
    public boolean findAllNakedSubsets() {
        // Adding the flag reports whether this step already ran; that shortcut is trusted only
        // while observing, since otherwise cell changes have not cleared the flags.
        if (!(_solveFlags.add("NakedSubsetsDone")) && _isObserving)
            return false;
        // Only all-different constraints with at least two unsolved cells can form naked subsets.
        if (!areAllNeq())
            return false;
        if (_unsolvedCells.size() < 2)
            return false;
        // Works on a copy so _unsolvedCells is not changed, then drops cells already in known
        // naked subsets.
        GridModel.CellSet cells = (GridModel.CellSet)_unsolvedCells.clone();
        _grid.removeAllNakedSubsets(cells, true, null);
        int size = cells.size();
        if (size < 2)
            return false; // All naked subsets removed
        // Subsets larger than half the grid size are not searched; e.g. a size-9 grid searches up
        // to 4 cells.
        int maxSize = Math.min(size, _grid._gridSize / 2);
        GridModel.CellSet ns = null;
        int[] cellPoss = new int[size];
        MyBitSet cellIndices = new MyBitSet();
        MyBitSet numSet = new MyBitSet();
        // Each remaining cell's candidates become an int bit mask for the subset search, and
        // numSet gathers their union.
        CellModel[] cellMods = (CellModel[])cells.toArray(new CellModel[size]);
        for (int i = 0; i < size; i++) {
            CellModel model = cellMods[i];
            cellPoss[i] = model._possibilities._bits;
            numSet.unionSet(model._possibilities);
        }
        // When exactly as many values as cells remain and that equals the search limit, the whole
        // remainder is itself one naked subset.
        if ((size == numSet.count()) && (size == maxSize)) {
            NakedSubsetInference nsi = _grid.addNakedSubset(cells, numSet);
            _solveFlags.add("NakedSubsetsDone");
            return (nsi != null);
        }
        boolean bFound = false;
        // Each found subset's values are cleared from every cell's mask before the next search, so
        // the same subset is not found twice.
        while (AbstractSubSetSolver.findSubset(cellPoss, size, maxSize, cellIndices, numSet, false) != 0) {
            if (ns != null)
                ns.clear();
            else
                ns = _grid.newCellSet();
            for (int i = 0; i < size; i++) {
                cellPoss[i] &= ~(numSet._bits);
                if (cellIndices.contains(i))
                    ns.add(cellMods[i]);
            }
            // A null from the grid ends the search without counting that subset as found.
            if (_grid.addNakedSubset(ns, numSet) == null)
                break;
            bFound = true;
        }
        _solveFlags.add("NakedSubsetsDone");
        return bFound;
    }

    ///////////////////////////////////////////////////////////////////////////
	// Combiner access ////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public Combiner getCombiner() {
        // Fetched from the grid for the current cells and set to list combinations; reused until
        // membership changes.
        if (_combiner == null) {
            _combiner = _grid.getCombiner(_cells);
            _combiner._listCombinations = true;
        }
        return _combiner;
    }

    /**
     * The methods below pass straight to the Combiner, with null flags when none are given.
     */
    public int countCombinations() {
        return getCombiner().countCombinations();
    }
    
    public MyNumSet[] getCombinations() {
        return getCombiner().getCombinations();
    }

    public boolean isMandatorySubset(MyBitSet required) {
        return getCombiner().isMandatorySubset(required, null);
    }

    public boolean isMandatorySubset(MyBitSet required, Collection flags) {
        return getCombiner().isMandatorySubset(required, flags);
    }

    public int countMandatorySubset(MyNumSet required) {
        return getCombiner().countMandatorySubset(required, null);
    }

    public int countMandatorySubset(MyNumSet required, Collection flags) {
        return getCombiner().countMandatorySubset(required, flags);
    }

    public ArrayList getMandatoryPairs(ArrayList results) {
        return getCombiner().getMandatoryPairs(results, null);
    }

    public ArrayList getMandatoryPairs(ArrayList results, Collection flags) {
        return getCombiner().getMandatoryPairs(results, flags);
    }

    public ArrayList getMandatorySubsets(ArrayList results, int nSize) {
        return getCombiner().getMandatorySubsets(results, nSize, null);
    }

    public ArrayList getMandatorySubsets(ArrayList results, int nSize, Collection flags) {
        return getCombiner().getMandatorySubsets(results, nSize, flags);
    }

    public boolean mayHaveAllPossibilities(MyNumSet required) {
        return getCombiner().mayHaveAllPossibilities(required, null);
    }

    public boolean mayHaveAllPossibilities(MyNumSet required, Collection flags) {
        return getCombiner().mayHaveAllPossibilities(required, flags);
    }

    public boolean mayHaveAtLeastNPossibilities(MyNumSet required, int min) {
        return getCombiner().mayHaveAtLeastNPossibilities(required, min, null);
    }

    public boolean mayHaveAtLeastNPossibilities(MyNumSet required, int min, Collection flags) {
        return getCombiner().mayHaveAtLeastNPossibilities(required, min, flags);
    }

    public boolean mayHaveNonePossibilities(MyNumSet excluded) {
        return getCombiner().mayHaveNonePossibilities(excluded, null);
    }

    boolean mayHaveNonePossibilities(MyNumSet excluded, Collection flags) {
        return getCombiner().mayHaveNonePossibilities(excluded, flags);
    }

    public boolean mayHaveXWithoutY(int x, int y) {
        return getCombiner().mayHaveXWithoutY(x, y, null);
    }

    public boolean mayHaveXWithoutY(int x, int y, Collection flags) {
        return getCombiner().mayHaveXWithoutY(x, y, flags);
    }

    public MyNumSet getXImpliesMandatoryInclusions(int x, MyNumSet inclusions) {
        return getCombiner().getXImpliesMandatoryInclusions(x, inclusions, (Collection)null);
    }

    public MyNumSet getXImpliesMandatoryInclusions(int x, MyNumSet inclusions, Collection flags) {
        return getCombiner().getXImpliesMandatoryInclusions(x, inclusions, flags);
    }

    /////////////////////////////////////////////////////////////////////////////
	// Interface ConstraintListener /////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public interface ConstraintListener extends EventListener {
        /**
         * Receives constraint changes when registered as a listener on one of the constraint's
         * cells.
         */
        void constraintChanged(AbstractConstraint model, int changeType);
    }

    /**
     * NoDuplicate makes the cells all-different, Combinable routes deductions through the
     * Combiner, and Summable adds a constant result and per-cell coefficients.
     */
    public interface NoDuplicate {}
    public interface Combinable extends DLXSolver.PropagatorProvider {}
    public interface Summable extends Combinable {
        int getSum(); // Constant result
        int getSimpleSumCoeff();
        int getCellCoeff(CellModel model);
    }

    /**
     * Snapshot of the undoable state: forced values and background colour.
     */
    public static class SaveState {
        MyNumSet _forced;
        int _backgroundColor;
    }

    /**
     * Copies into result, reusing its set when it has one and creating a SaveState when null.
     */
    public SaveState saveInto(SaveState result) {
        if (result == null)
            result = new SaveState();
        if (_forced == null)
            result._forced = null;
        else if (result._forced == null)
            result._forced = (MyNumSet)_forced.clone();
        else
            result._forced.setSet(_forced);
        result._backgroundColor = _backgroundColor;
        return result;
    }

    /**
     * With bSwap the live and saved values trade places, so the same SaveState can restore the
     * opposite way; otherwise they are copied. Either way solve flags and Combiner are invalidated
     * and the possibility caches rebuilt.
     */
    public void restoreFrom(SaveState save, boolean bSwap) {
        if (bSwap) {
            MyNumSet temp = _forced;
            _forced = save._forced;
            save._forced = temp;
            int backgroundColor = _backgroundColor;
            _backgroundColor = save._backgroundColor;
            save._backgroundColor = backgroundColor;
        } else {
            if (save._forced == null)
                _forced = null;
            else if (_forced == null)
                _forced = (MyNumSet)save._forced.clone();
            else
                _forced.setSet(save._forced);
            _backgroundColor = save._backgroundColor;
        }
        constraintChanged(this, kConstraintChanged);
        recalcCachedPossibilities();
    }

    /**
     * Does nothing if already observing. Otherwise rebuilds the unsolved set and possibility
     * caches from the current cell states while registering as listener, so cellChanged can keep
     * them current from here on.
     */
    public synchronized void addAllObservers() {
        if (_isObserving)
            return;
        _unsolvedCells.clear();
        _allUnsolved.clear();
        if (_fixedPoss != null)
            _fixedPoss.clear();
        else
            _fixedPoss = newNumSet();
        Iterator cit = _cells.iterator();
        while (cit.hasNext()) {
            CellModel model = (CellModel)cit.next();
            model.addCellListener(this);
            if (model.isFixed()) {
                _fixedPoss.add(model._value);
            } else {
                _allUnsolved.addSet(model._possibilities);
                _unsolvedCells.add(model);
            }
        }
       _isObserving = true;
    }

    /**
     * Detaches from every cell; the caches are kept but readers rebuild them while observing is
     * off.
     */
    public synchronized void removeAllObservers() {
        if (!_isObserving)
            return;
        Iterator cit = _cells.iterator();
        while (cit.hasNext())
            ((CellModel)cit.next()).removeCellListener(this);
        _isObserving = false;
    }

    /**
     * Removes invalid possibilities from the unsolved cells. Combinable
     * constraints use the Combiner; otherwise, for all-different
     * constraints, the fixed values are removed from each unsolved cell.
     * If combinationOnly is true, the basic elimination is skipped.
     */
    public boolean applyConstraint(boolean combinationOnly) {
        // Returns true if any cell lost a candidate. For Combinable constraints one pass runs the
        // basic elimination and then the Combiner.
        if (_unsolvedCells.isEmpty())
            return false;
        boolean result = false;
        boolean bHasMandatory = areAllNeq();
        if (this instanceof Combinable) {
            // A loop that runs once, so break can leave the steps early.
            do {
                // Don't waste time on standard constraints for a partial grid
                if (!combinationOnly) {
                    result = applyBasic();
                    // Nearly full all-different constraints skip the combiner
                    if (bHasMandatory && (_cells.size() >= _grid._gridSize - 1))
                        break;
                }
                // Skipped when all-different and the constraint covers at least gridSize-1 cells:
                // e.g. a 9-cell row in a size-9 grid stops after applyBasic.
                Combiner combiner = getCombiner();
                // When the Combiner reports isSoving, this pass does not call it again.
                if (combiner.isSoving())
                    break;
                result |= combiner.removeOddPossibilities(getDisplayName(), combinationOnly);
                bHasMandatory = false; // removeOddPossibilities() does it
            } while(false); // Single pass, allows break
        }
        // Basic elimination for all-different constraints that did not go through the Combiner:
        // every placed value is removed from each unsolved cell.
        if (bHasMandatory) {
            MyNumSet fcl = peekFixedPossibilities();
            if (!fcl.isEmpty()) {
                Iterator it = _unsolvedCells.iterator();
                while (it.hasNext()) {
                    CellModel cell = (CellModel)it.next();
                    if (cell.removePossibilities(fcl))
                        result = true;
                }
            }
        }
        return result;
    }

    // Less overhead, for use on forced constraints
    public boolean applyBasic() {
        // Same elimination as the tail of applyConstraint but with no Combiner, reporting whether
        // any cell changed.
        if (_unsolvedCells.isEmpty())
            return false;
        boolean result = false;
        if (areAllNeq()) {
            MyNumSet fcl = peekFixedPossibilities();
            if (!fcl.isEmpty()) {
                Iterator it = _unsolvedCells.iterator();
                while (it.hasNext()) {
                    CellModel cell = (CellModel)it.next();
                    if (cell.removePossibilities(fcl)) result = true;
                }
            }
        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////////
	// Interface CellListener ///////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    public void cellChanged(CellModel model, int oldState, int oldValue, int oldPossBits) {
        // Keeps the caches in step with one cell's change, then may propagate. Any change makes
        // earlier solve steps and combinations stale.
        _solveFlags.clear();
        if (_combiner != null)
            _combiner.setDirty();
        // State 0 is unsolved: a cell leaving it takes its old candidates out of the counts, a
        // fixed cell leaving its state takes its old value out of the placed set.
        if (oldState != model._state) {
            if (oldState == 0) {
                _allUnsolved.minusSet(oldPossBits);
            } else if (_fixedPoss != null) {
                _fixedPoss.remove(oldValue);
            }
            // The collection is told when the constraint moves between solved and unsolved,
            // detected by the unsolved set becoming non-empty or empty.
            if (model._state == 0) {
                boolean wasSolved = _unsolvedCells.isEmpty();
                _unsolvedCells.add(model);
                _allUnsolved.addSet(model._possibilities);
                if ((_collection != null) && wasSolved)
                    _collection.fireCollectionChanged(8, null);
            } else {
                _unsolvedCells.remove(model);
                if (_fixedPoss != null)
                    _fixedPoss.add(model._value);
                if ((_collection != null) && _unsolvedCells.isEmpty())
                    _collection.fireCollectionChanged(8, null);
            }
        } else if (model.isUnsolved()) {
            // An unsolved cell whose candidates changed swaps its old bits for the new ones in the
            // counted union.
            if (oldPossBits != model._possibilities._bits) {
                _allUnsolved.minusSet(oldPossBits);
                _allUnsolved.addSet(model._possibilities);
            }
        } else if (oldValue != model._value) {
            // A fixed cell whose value changed swaps the old value for the new one in the placed
            // set.
            if (_fixedPoss != null) {
                _fixedPoss.remove(oldValue);
                _fixedPoss.add(model._value);
            }
        }
        // Propagation runs only for a newly set value in a constraint that belongs to a
        // collection, and not while the grid is restoring state; the caches above are already
        // current.
        if ((oldValue != model._value) && model.isFixed()
                && (_collection != null) && !_grid._isRestoring)
        {
            // With automatic propagation the full applyConstraint runs; otherwise, with one
            // unsolved cell left, the basic elimination clears all placed values from it.
            if (DocFrame.autoPropagateConstraints) {
                    applyConstraint(false);
            } else if (_unsolvedCells.size() == 1) {
                applyBasic();
            }
            else if (this instanceof NoDuplicate) {
                // Remove the new value from the other unsolved cells
                Iterator it = _unsolvedCells.iterator();
                // Otherwise, for all-different constraints, only the new value is removed from the
                // other unsolved cells.
                while (it.hasNext()) {
                    CellModel cell = (CellModel)it.next();
                    if (cell != model)
                        cell.removePossibility(model._value);
                }
            }
        }
    }

	///////////////////////////////////////////////////////////////////////////////////
	// Interface Serializable /////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////

	/** Doesn't write collection */
    private void writeObject(ObjectOutputStream str) throws IOException {
        // The collection, caches and observing state are not written; readObject must read the
        // fields in this same order.
        str.writeObject(_grid);
        _grid.writeCellSet(str, _cells);
        str.writeObject(displayName);
        str.writeObject(_id);
        GridModel.writeColor(str, _backgroundColor);
    }
    
    private void readObject(ObjectInputStream str) throws IOException, ClassNotFoundException {
        // Observing stays off, so listeners are not attached and possibility readers rebuild from
        // the cells until addAllObservers is called.
        _isObserving = false;
        _grid = (GridModel)str.readObject();
        initTransients();
        _cells = _grid.readCellSet(str);
        displayName = (String)str.readObject();
        _id = str.readObject();
        _backgroundColor = GridModel.readColor(str);
        // Rebuilds the unsolved set and registers the constraint with each cell; area, order and
        // outline caches are left for lazy rebuilding.
        Iterator it = _cells.iterator();
        while (it.hasNext()) {
            CellModel cell = (CellModel)it.next();
            if (cell.isUnsolved())
                _unsolvedCells.add(cell);
            cell.addConstraint(this);
        }
        
        _area = null;
        _areaSparseness = -1;
        _orderedCells = null;
        _cellsAround = null;
        _isObserving = false; // Add observers manually
    }

	///////////////////////////////////////////////////////////////////////////////////
	// Exceptions /////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////

    public class NoCombinationException extends ConstraintConflictException {
        /**
         * Inner exception classes use the enclosing constraint's name and grid for their messages.
         * This field holds the possibilities in braces, or null, which also picks the message key.
         */
        final String _possibilitiesStr;
        public NoCombinationException() {
            this((MyNumSet)null, null);
        }
        public NoCombinationException(MyNumSet possibilities) {
            this(possibilities, null);
        }
        public NoCombinationException(MyNumSet possibilities, Throwable cause) {
            super(getDisplayName() + " has no valid combination", cause);
            _possibilitiesStr = possibilities != null
                    ? "{" + _grid.stringForPossibilities(possibilities) + "}"
                            : null;
        }

        /**
         * Looks up a text by key and fills in the cage name and, when present, the possibilities.
         */
        public String getLocalizedMessage() {
            ParamString str = new ParamString(_possibilitiesStr != null
                    ? "NoCombinationWithException"
                    : "NoCombinationException");
            str.replaceFirst("_CAGE_", getDisplayName());
            if (_possibilitiesStr != null)
                str.replaceFirst("_POSSIBILITIES_", _possibilitiesStr);
            return str.toString();
        }
    }

    /**
     * Raised when forced values can no longer be placed; the English message goes to the
     * superclass and the parts are kept for the localized one.
     */
    public class MissingMandatoryException extends ConstraintConflictException {
        final String _mandatoryStr;
        public MissingMandatoryException(MyNumSet diff) {
            this(diff, null);
        }
        public MissingMandatoryException(MyNumSet diff, Throwable cause) {
            super(getDisplayName() + " must include {"
                    + _grid.stringForPossibilities(diff) + "}", cause);
            // A single missing value is shown bare, several in braces.
            if (diff.count() != 1) {
                _mandatoryStr = "{" + _grid.stringForPossibilities(diff) + "}";
            } else {
                _mandatoryStr = _grid.stringForValue(diff.lowest());
            }
        }

        public String getLocalizedMessage() {
            ParamString str = new ParamString("MissingMandatoryException");
            str.replaceFirst("_AREA_", getDisplayName());
            str.replaceFirst("_MANDATORY_", _mandatoryStr);
            return str.toString();
        }
    }

    /**
     * Keeps the count so the localized message can show it.
     */
    public class TooFewPossibilitiesException extends ConstraintConflictException {
        final int _count;
        public TooFewPossibilitiesException(int count) {
            this(count, null);
        }
        public TooFewPossibilitiesException(int count, Throwable cause) {
            super(getDisplayName() + " has only " + Integer.toString(count)
                    + " possibilities", cause);
            _count = count;
        }
        
        public String getLocalizedMessage() {
            ParamString str = new ParamString("TooFewPossibilitiesException");
            str.replaceFirst("_AREA_", getDisplayName());
            str.replaceFirst("_COUNT_", Integer.toString(_count));
            return str.toString();
        }
    }

    /**
     * Both constructors store the value text for the localized message, one value bare and a set
     * in braces.
     */
    public class DuplicateException extends ConstraintConflictException {
        final String _valueStr;
        public DuplicateException(int duplicate) {
            this(duplicate, null);
        }
        public DuplicateException(int duplicate, Throwable cause) {
            super(getDisplayName() + " contains duplicated "
                    + _grid.stringForValue(duplicate) + "'s", cause);
            _valueStr = _grid.stringForValue(duplicate);
        }
        public DuplicateException(MyBitSet duplicates) {
            this(duplicates, null);
        }
        public DuplicateException(MyBitSet duplicates, Throwable cause) {
            super(getDisplayName() + " contains duplicated {"
                    + _grid.stringForPossibilities(duplicates) + "}'s", cause);
            _valueStr = "{" + _grid.stringForPossibilities(duplicates) + "}";
        }
        
        public String getLocalizedMessage() {
            ParamString str = new ParamString("DuplicateException");
            str.replaceFirst("_AREA_", getDisplayName());
            str.replaceFirst("_DUPLICATE_", _valueStr);
            return str.toString();
        }
    }

    /**
     * Base for all conflicts of this constraint; the no-message form names the constraint in the
     * text.
     */
    public class ConstraintConflictException
    extends GridModel.ConflictException {
        public ConstraintConflictException() {
            this((Throwable)null);
        }
        public ConstraintConflictException(Throwable cause) {
            super("it conflicts with " + getDisplayName(), cause);
        }
        public ConstraintConflictException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Shared comparator instances, created on first request by the getters below.
     */
    private static NumCellsComparator sNumCellsComparator;
    private static NumCellsPossComparator sNumCellsPossComparator;
    private static NumCellsCombComparator sNumCellsCombComparator;
    private static EachOneFirstComparator sEachOneFirstComparator;
    private static EachOneFirstComparator sNonetsFirstComparator;
    private static TopLeftComparator sTopLeftComparator;
    private static CollectionPriorityComparator sCollectionPriorityComparator;

    /**
     * Each getter creates its comparator once and then returns the same instance.
     */
    public static Comparator getNumCellsComparator() {
        if (sNumCellsComparator == null)
            sNumCellsComparator = new NumCellsComparator();
        return sNumCellsComparator;
    }

    public static Comparator getNumCellsPossComparator() {
        if (sNumCellsPossComparator == null)
            sNumCellsPossComparator = new NumCellsPossComparator();
        return sNumCellsPossComparator;
    }
    
    public static Comparator getNumCellsCombComparator() {
        if (sNumCellsCombComparator == null)
            sNumCellsCombComparator = new NumCellsCombComparator();
        return sNumCellsCombComparator;
    }
    
    public static Comparator getEachOneFirstComparator() {
        if (sEachOneFirstComparator == null)
            sEachOneFirstComparator = new EachOneFirstComparator(false);
        return sEachOneFirstComparator;
    }
    
    public static Comparator getNonetsFirstComparator() {
        if (sNonetsFirstComparator == null)
            sNonetsFirstComparator = new EachOneFirstComparator(true);
        return sNonetsFirstComparator;
    }
    
    public static Comparator getTopLeftComparator() {
        if (sTopLeftComparator == null)
            sTopLeftComparator = new TopLeftComparator();
        return sTopLeftComparator;
    }
    
    public static Comparator getCollectionPriorityComparator() {
        if (sCollectionPriorityComparator == null)
            sCollectionPriorityComparator = new CollectionPriorityComparator();
        return sCollectionPriorityComparator;
    }
    
    /**
     * Orders by number of unsolved cells, fewest first.
     */
    private static class NumCellsComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            GridModel.CellSet cells1 = ((AbstractConstraint)o1)._unsolvedCells;
            GridModel.CellSet cells2 = ((AbstractConstraint)o2)._unsolvedCells;
            return cells1.size() - cells2.size();
        }
    }
    
    private static class NumCellsPossComparator
    extends NumCellsComparator implements Comparator {

        /**
         * Equal counts of unsolved cells are broken by the number of unsolved possibilities.
         */
        public int compare(Object o1, Object o2) {
            // Tie-break on the number of unsolved possibilities
            int result = super.compare(o1, o2);
            if (result != 0) return result;
            return ((AbstractConstraint)o1).countUnsolvedPossibilities()
                        - ((AbstractConstraint)o2).countUnsolvedPossibilities();
        }
    }
    
    private static class NumCellsCombComparator
    extends NumCellsComparator implements Comparator {

        /**
         * Ties are broken by combination count only when both constraints are Combinable;
         * otherwise they stay equal.
         */
        public int compare(Object o1, Object o2) {
            // Tie-break on the number of combinations
            int result = super.compare(o1, o2);
            if (result != 0) return result;
            if ((o1 instanceof Combinable) && (o2 instanceof Combinable))
                return ((AbstractConstraint)o1).countCombinations()
                            - ((AbstractConstraint)o2).countCombinations();
            return 0;
        }
    }
    
    /**
     * Puts EachOneConstraint instances first; among them, less sparse areas come first, then
     * optionally squarer bounds, then shorter, higher and further left ones, with the inherited
     * counts as the last tie-break.
     */
    private static class EachOneFirstComparator
    extends NumCellsPossComparator implements Comparator {
        final boolean nonetsFirst;

        public EachOneFirstComparator(boolean bNonetsFirst) {
            nonetsFirst = bNonetsFirst;
        }
        
        public int compare(Object o1, Object o2) {
            
            boolean isBox1 = o1 instanceof EachOneConstraint;
            boolean isBox2 = o2 instanceof EachOneConstraint;
            if (isBox1 != isBox2)
                return isBox1 ? -1 : 1;
            if (isBox1) {
                int spar1 = ((AbstractConstraint)o1).getAreaSparseness();
                int spar2 = ((AbstractConstraint)o2).getAreaSparseness();
                if (spar1 != spar2)
                    return spar1 - spar2;
                Rectangle bounds1 = ((AbstractConstraint)o1).getArea().getBounds();
                Rectangle bounds2 = ((AbstractConstraint)o2).getArea().getBounds();
                // Example: a 3x3 box and a 1x9 row both have sparseness 0; with nonets first the
                // box wins (0 against 8), otherwise the row wins on height (1 against 3).
                if (nonetsFirst) {
                    int dims1 = Math.abs(bounds1.width - bounds1.height);
                    int dims2 = Math.abs(bounds2.width - bounds2.height);
                    if (dims1 != dims2)
                        return dims1 - dims2;
                }
                if (bounds1.height != bounds2.height)
                    return bounds1.height - bounds2.height;
                if (bounds1.y != bounds2.y)
                    return bounds1.y - bounds2.y;
                if (bounds1.x != bounds2.x)
                    return bounds1.x - bounds2.x;
            }
            return super.compare(o1, o2); // Fall through
        }
    }
    
    private static class TopLeftComparator implements Comparator {

        public TopLeftComparator() {
        }
        
        /**
         * Orders by the row then column of each constraint's first cell, with empty constraints
         * last.
         */
        public int compare(Object o1, Object o2) {
            CellModel cell1 = ((AbstractConstraint)o1).firstCell();
            CellModel cell2 = ((AbstractConstraint)o2).firstCell();
            if (cell1 == null) return (cell2 == null) ? 0 : 1;
            if (cell2 == null) return -1;
            if (cell1._row != cell2._row)
                return cell1._row - cell2._row;
            return cell1._column - cell2._column;
        }
    }
    
    private static class CollectionPriorityComparator implements Comparator {
        /**
         * Constraints in the same collection follow their position in it, different collections
         * follow collection priority, and constraints without a collection sort last.
         */
        public int compare(Object o1, Object o2) {
            // Sort by collection and position within collection
            ConstraintsCollection c1 = ((AbstractConstraint)o1)._collection;
            ConstraintsCollection c2 = ((AbstractConstraint)o2)._collection;
            int p1, p2;
            if (c1 == c2) {
                if (c1 == null) return 0; // Standalone
                p1 = c1._constraints.indexOf(o1);
                p2 = c2._constraints.indexOf(o2);
            } else {
                if (c1 == null) return 1; // Standalone constraints sort last
                if (c2 == null) return -1;
                p1 = c1.getPriority();
                p2 = c2.getPriority();
            }
            return p1 - p2;
        }
    }

}
