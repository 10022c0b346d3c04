/*
 * Holds the cells of a sudoku-style grid together with the named constraint collections (rows,
 * columns, blocks, diagonals, extra groups, windoku, anti-chess, domains) laid over them, and
 * keeps cells and constraints linked as collections change. Collections are created or rebuilt
 * through the ConstraintsBuilder found by id, registered in _collectionsById and announced to
 * listeners as a property change named by that id. Each collection reports constraint additions
 * and removals back through collectionChanged, which updates the model-wide constraint set, the
 * pending cell and constraint check sets, each cell's own constraint list and the solve flags.
 * Most variant setters follow the same order: rebuild the collection, applyAllConstraints(true),
 * then checkConflicts. Collections that can mix several kinds store them as one semicolon-joined
 * kind string.
 */
package welvavex;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The model for sudoku grid
 */
public class GridModel
        implements ConstraintsCollection.CollectionListener, CellModel.CellListener, Serializable {
    
    /**
     * Listener notified when constraints collections are added or removed
     */
    public static interface ConstraintsCollectionListener extends PropertyChangeListener {
    }
    
    /**
     * Thrown for design/config problems
     */
    public static class DesignException extends ConflictException {

        /**
         * A subclass of ConflictException, so a handler that catches ConflictException also
         * catches design errors; all three constructors pass straight through.
         */
        public DesignException(String message) {
            super(message);
        }

        public DesignException(String message, Throwable cause) {
            super(message, cause);
        }
        
        public DesignException(Throwable cause) {
            super(cause);
        }
        
    }
    
    /**
     * Thrown for inconsistent grid problems
     */
    public static class ConflictException extends Exception {

        /**
         * A checked exception whose constructors pass straight through to Exception.
         */
        public ConflictException(String message) {
            super(message);
        }
        
        public ConflictException(String message, Throwable cause) {
            super(message, cause);
        }
        
        public ConflictException(Throwable cause) {
            super(cause);
        }
        
    }
    
    /**
     * May be null; fireSolvedStateChanged then sends nothing.
     */
    transient DocFrame _doc;
    
    // basic data, also useful for constraints
    int _gridSize;
    /**
     * While non-null, the index-based getRowConstraint(int) and getColumnConstraint(int) return
     * null, and lookups must go through the SubGrid overloads instead.
     */
    OverlappingVariant _overlapVariant;
    /**
     * Set by makeRectangularBlocks, and reset to zero when the first jigsaw block creates the
     * blocks collection.
     */
    int _blockWidth, _blockHeight;

    /**
     * Indexed by value index 0.._gridSize-1; getEvenOddDomains splits those indices by the parity
     * of the stored numbers.
     */
    transient int[] _intValues;
    
    // the cells of this grid
    transient CellModel[] _cells;
    
    // a set of cells which changed since we last validated them with constraints
    transient CellSet _cellsToCheck;
    
    /**
     * Every constraint of every collection, kept in step only by constraintAdded and
     * constraintRemoved as collections report changes.
     */
    transient Set _constraints;
    
    // a set of constraints to (re)apply before completing
    transient Set _constraintsToCheck;
    
    // the set of currently allocated Constraints Collections, by id
    HashMap/*<String>*/ _collectionsById;
    
    /**
     * Typed shortcuts to entries of _collectionsById; the make methods assign them, and removal
     * calls the builder's setGridField with null, which is how a field can go back to null.
     */
    transient ExactCoverCollection _rows, _columns, _blocks;
    transient ConstraintsCollection _diagonals;
    transient ExactCoverCollection _extra_groups;
    transient ExactCoverCollection _windoku;
    transient ConstraintsCollection _antiChess;
    transient DomainCollection _domains;
    transient ConstraintsCollection _uniqueRect;
    
    /**
     * When non-null, it is given every collectionChanged event before this model handles the event
     * itself.
     */
    transient InniesOutiesGroupList _ioGroups;
    
    /**
     * The property name is the collection id; an addition fires (id, null, collection) and a
     * removal fires (id, collection, null).
     */
    transient PropertyChangeSupport listenerList;
    
    /**
     * When false, constraintAdded links the new constraint to its cells but does not attach its
     * observers.
     */
    private transient boolean _isObserving = true;
    
    // scratch index set reused by transformCellSet()
    private static MyBigBitSet sTmpIdxSet;
    
    /**
     * Stores the CellModel objects rather than the bit indices, so readCellSet can rebuild the set
     * from the cells themselves.
     */
    protected void writeCellSet(ObjectOutputStream out, CellSet cellSet) throws IOException {
        MyBigBitSet idxSet = cellSet.idxSet;
        int count = idxSet.count();
        // Sized so that HashSet's default 0.75 load factor holds every cell without rehashing; for
        // example, 81 cells give 81*4/3+5 = 113 buckets, which holds about 84 entries.
        HashSet cells = new HashSet(count * 4 / 3 + 5);
        // Walks the set bits in ascending order: next(idx + 1) finds the next bit at or after idx
        // + 1, and a negative result ends the loop.
        for (int idx = idxSet.lowest(); idx >= 0; idx = idxSet.next(idx + 1))
            cells.add(_cells[idx]);
        out.writeObject(cells);
    }
    
    protected CellSet readCellSet(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Rebuilds a CellSet from the deserialized CellModel objects that writeCellSet wrote.
        HashSet cells = (HashSet) in.readObject();
        return new CellSet(cells);
    }
    
    /**
     * Maps every cell index of cellSet through the given index table.
     * @param cellSet
     * @param idxMap new index for each old index
     */
    public static synchronized void transformCellSet(CellSet cellSet, int[] idxMap) {
        // An empty set needs no mapping and leaves the shared scratch set untouched.
        if (cellSet.isEmpty())
            return;
        MyBigBitSet idxSet = cellSet.idxSet;
        // The old indices are copied into the static scratch set, which is allocated on first use
        // and reused afterwards; that shared scratch is why the method is static synchronized.
        if (sTmpIdxSet == null)
            sTmpIdxSet = new MyBigBitSet(idxSet);
        else
            sTmpIdxSet.setSet(idxSet);
        // The copy is needed because the set is cleared and refilled in place. For example, {0,5}
        // with idxMap[0]=3 and idxMap[5]=0 becomes {0,3}. If two old indices map to the same new
        // one, the set shrinks.
        idxSet.clear();
        for (int idx = sTmpIdxSet.lowest(); idx >= 0; idx = sTmpIdxSet.next(idx + 1))
            idxSet.add(idxMap[idx]);
    }
    
    /**
     * Reports the solved state as flipped, passing wasSolved as the old value and its negation as
     * the new one.
     */
    protected void fireSolvedStateChanged(boolean wasSolved) {
        if (_doc != null)
            _doc.solvedStateChanged(wasSolved, !wasSolved);
    }
    
    public void addConstraintsCollectionListener(ConstraintsCollectionListener cl) {
        // Such a listener hears additions and removals of every collection id.
        listenerList.addPropertyChangeListener(cl);
    }
    
    public void removeConstraintsCollectionListener(ConstraintsCollectionListener cl) {
        listenerList.removePropertyChangeListener(cl);
    }
    
    public void addConstraintsCollectionListener(String id, ConstraintsCollectionListener l) {
        // This listener only hears events whose property name equals id.
        listenerList.addPropertyChangeListener(id, l);
    }

    public void removeConstraintsCollectionListener(String id, ConstraintsCollectionListener l) {
        listenerList.removePropertyChangeListener(id, l);
    }

    protected void fireCollectionAdded(ConstraintsCollection newCC) {
        // The old value is null and the new value is the collection, so the two values always
        // differ and the event always fires.
        listenerList.firePropertyChange(newCC._id, null, newCC);
    }
    
    protected void fireCollectionRemoved(ConstraintsCollection oldCC) {
        listenerList.firePropertyChange(oldCC._id, oldCC, null);
    }
    
    /**
     * @param id
     * @return true if there is a collection with this id
     */
    public boolean hasConstraintsCollection(String id) {
        // Only tests whether the id has a map entry; the cast plays no part in the result.
        return ((ConstraintsCollection) _collectionsById.get(id)) != null;
    }
    
    /**
     * @param id
     * @return the collection with this id
     */
    public ConstraintsCollection getConstraintsCollection(String id) {
        return (ConstraintsCollection) _collectionsById.get(id);
    }
    
    /**
     * @param id
     * @return the kind of the collection with this id
     */
    public String getConstraintsCollectionKind(String id) {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        // Returns null both when no collection has this id and when the collection has no kind.
        return cc != null ? cc.kind : null;
    }

    /**
     * Allocates a collection through its builder if the id was not used yet.
     * @param id
     * @return the existing or newly allocated collection with this id
     * @throws DesignException
     */
    public ConstraintsCollection getMakeConstraintsCollection(String id) throws DesignException {
        // An existing collection is returned as it is, with no rebuild. Otherwise the builder for
        // the id allocates one with its default flags and a null kind.
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        if (cc == null) {
            ConstraintsBuilder builder = ConstraintsBuilder.getBuilder(id);
            cc = builder.allocCollection(this, builder.flags, null);
        }
        return cc;
    }

    /**
     * Allocates the collection if needed, then rebuilds it with the given flags and kind.
     * @param id
     * @param newFlags
     * @param newKind
     * @return the collection
     * @throws DesignException
     */
    public ConstraintsCollection rebuildConstraintsCollection(String id, int newFlags, String newKind) throws DesignException {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        if (cc == null) {
            ConstraintsBuilder builder = ConstraintsBuilder.getBuilder(id);
            cc = builder.allocCollection(this, newFlags, newKind);
        }
        // assigning before to propagate them to builder
        cc.flags = newFlags;
        cc.kind = newKind;
        // The rebuild runs for existing collections too, and their previous flags and kind are
        // overwritten first.
        cc._builder.rebuildCollection(cc);
        return cc;
    }
    
    void addConstraintsCollection(ConstraintsCollection cc) {
        // Setting the typed field and the map entry before firing lets listeners find the
        // collection through getConstraintsCollection or the fields while the add event is
        // handled.
        cc._builder.setGridField(this, cc);
        _collectionsById.put(cc._id, cc);
        cc.addCollectionListener(this);
        fireCollectionAdded(cc);
    }
    
    public boolean removeConstraintsCollection(String id, boolean wasRemoved) {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        if (cc != null) {
            // Constraints are removed while this model is still a listener of the collection, so
            // any removal events it sends still update cells and the check sets. Only then are its
            // listeners cleared and the id dropped.
            cc.removeAllConstraints(wasRemoved);
            cc.listenerList.clear();
            _collectionsById.remove(id);            
            cc._builder.setGridField(this, null);
            fireCollectionRemoved(cc);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Same steps as the id-based removal, but removes the map entry through the caller's iterator
     * so that _collectionsById can be changed during iteration; it always passes false to
     * removeAllConstraints.
     */
    private void removeConstraintsCollection(ConstraintsCollection cc, Iterator ccIter) {
        cc.removeAllConstraints(false);
        cc.listenerList.clear();
        ccIter.remove();
        cc._builder.setGridField(this, null);
        fireCollectionRemoved(cc);
    }
    
    public List getConstraints(String id) {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        // Returns the collection's live constraint list, or the immutable empty list when no
        // collection has this id.
        return cc != null ? cc._constraints: Collections.EMPTY_LIST;
    }
    
    /**
     * Action 1 means added and 2 means removed; other actions, or a null constraint, are only
     * passed on to _ioGroups.
     */
    public void collectionChanged(ConstraintsCollection cc, int action, AbstractConstraint c)
    {
        if (_ioGroups != null)
            _ioGroups.collectionChanged(cc, action, c);
        if (c != null)
        switch (action) {
        case 1: // constraint added
            constraintAdded(c);
            break;
        case 2: // constraint removed
            constraintRemoved(c);
            break;
        }
    }
    
    private synchronized void constraintAdded(AbstractConstraint c)
    {
        _constraints.add(c);
        
        // The new constraint's cells and the constraint itself are queued, so the next validation
        // pass checks them against it.
        _cellsToCheck.addAll(c._cells);
        _constraintsToCheck.add(c);
        for (CellModel ci : (Iterable<CellModel>) c._cells) {
            ci.addConstraint(c);
        }
        if (_isObserving)
            c.addAllObservers();
        
        // if user-made we need to not reuse the last applying inference chain
        if (!(c instanceof AbstractInference)) {
            // A constraint that is not an inference drops its "NakedSubsetsDone" solve flag, and
            // the unique-rectangle collection, if present, is marked user-defined.
            c._solveFlags.remove("NakedSubsetsDone");
            if (_uniqueRect != null)
                _uniqueRect.setUserDefined(true);
        }
        // Runs on every addition, whether or not the constraint is an inference.
        clearSolveFlags();
    }
    
    /**
     * Unlike constraintAdded, the constraint's cells are not queued for rechecking; its observers
     * are detached and its cache invalidated before it is unlinked from each cell.
     */
    private synchronized void constraintRemoved(AbstractConstraint c)
    {
        _constraints.remove(c);
        
        _constraintsToCheck.remove(c);
        c.removeAllObservers();
        c.invalidateCache();
        
        for (CellModel ci : (Iterable<CellModel>) c._cells)
            ci.removeConstraint(c);

        // if user-made we need to not reuse the last applying inference chain
        if (_uniqueRect != null && !(c instanceof AbstractInference))
            _uniqueRect.setUserDefined(true);
        clearSolveFlags();
    }

    /**
     * @return true if the grid has both rows and columns
     */
    public boolean isKindOfLatinSquare() {
        // True when both collections exist, even if blocks or other groups are absent.
        return (_rows != null && _columns != null);
    }
    
    public EachOneConstraint getRowConstraint(int row) {
        // Relies on row i being the i-th constraint of the rows collection, which only holds when
        // there is no overlapping variant.
        return _rows != null && _overlapVariant == null ? 
                (EachOneConstraint) _rows._constraints.get(row) : null;
    }
    
    public EachOneConstraint getRowConstraint(OverlappingVariant.SubGrid wind, int row) {
        // Looks the row up by the given row and the sub-grid's global column 0 through
        // getFirstConstraintAtTopLeft; returns null only when there is no rows collection.
        return _rows == null ? null
                : (EachOneConstraint)getFirstConstraintAtTopLeft (
                        row, wind.globalColumn(0), _rows._constraints);
    }
    
    public EachOneConstraint getColumnConstraint(int column) {
        return _columns != null && _overlapVariant == null ? 
                (EachOneConstraint) _columns._constraints.get(column) : null;
    }
    
    public EachOneConstraint getColumnConstraint(OverlappingVariant.SubGrid wind, int column) {
        // Mirror of the row case: the sub-grid's global row 0 and the given column.
        return _columns == null ? null
                : (EachOneConstraint)getFirstConstraintAtTopLeft (
                        wind.globalRow(0), column, _columns._constraints);
    }

    /**
     * Uses flags 0 and a null kind. It does not apply constraints or check conflicts, and a
     * DesignException comes out wrapped in an unchecked RuntimeException.
     */
    public void makeRowsColumns() {
        try {
            _rows = (ExactCoverCollection) rebuildConstraintsCollection("rows", 0, null);
            _columns = (ExactCoverCollection) rebuildConstraintsCollection("columns", 0, null);
        } catch (DesignException e) {
            throw new RuntimeException(e);
        }
    }
 
    public boolean hasBlocks() {
        return _blocks != null;
    }
    
    /**
     * Rectangular and jigsaw blocks share the "blocks" id and are told apart only by the
     * collection's user-defined state.
     */
    public boolean hasRectangularBlocks() {
        return _blocks != null && !_blocks.isUserDefined();
    }
    
    public boolean hasIrregularBlocks() {
        return _blocks != null && _blocks.isUserDefined();
    }
    
    public boolean isKindOfSudoku() {
        return hasRectangularBlocks() && isKindOfLatinSquare();
    }
    
    // indexed by grid order minus 4
    private static final byte[] sBlockHeightBySize;
    
    /**
     * The table is indexed from order 4, so order 4 reads index 0 and order 9 reads index 5; an
     * order below 4 throws ArrayIndexOutOfBoundsException.
     */
    public static int getDefaultBlockHeight(int order) {
        return sBlockHeightBySize[order-4];
    }
    /**
     * @param bw
     * @param bh
     * @throws DesignException, ConflictException
     */
    public void makeRectangularBlocks(int bw, int bh) throws DesignException, ConflictException {
        // The dimensions are stored before the rebuild, which receives this grid.
        _blockWidth = bw;
        _blockHeight = bh;
        // kind of rectangular
        _blocks = (ExactCoverCollection) rebuildConstraintsCollection("blocks", 0, "rectangular");
        // The blocks are already installed when checkConflicts runs, so a ConflictException
        // reaches the caller with the new blocks still in place.
        _blocks.applyAllConstraints(true);
        _blocks.checkConflicts();
    }
    
    public boolean removeRectangularBlocks() {
        // Jigsaw blocks are never removed here; the method then returns false.
        if (hasRectangularBlocks())
            return removeConstraintsCollection("blocks", true);
        else
            return false;
    }
    
    /**
     * The first jigsaw block creates the blocks collection with flags 1 and kind "jigsaw" and
     * zeroes the block dimensions; later blocks reuse it, and existing rectangular blocks cause a
     * DesignException.
     */
    private void willAddIrregularBlock () throws DesignException {
        if (_blocks == null) {
            _blockHeight = 0;
            _blockWidth = 0;
            // kind of jigsaw
            _blocks = (ExactCoverCollection) rebuildConstraintsCollection("blocks", 1, "jigsaw");
        }
        else if (!_blocks.isUserDefined())
            throw new DesignException("Cannot mix rectangular and jigsaw blocks");
    }
        
    /**
     * Add an irregular block, as an EachOneConstraint that is added to the blocks.
     * @param cells
     * @throws DesignException, ConflictException
     */
    public void addIrregularBlock(Collection cells) throws DesignException, ConflictException {
        willAddIrregularBlock();
        // A jigsaw block must hold exactly _gridSize cells, for example 9 on a 9x9 grid. The size
        // is checked after willAddIrregularBlock, so a rejected first block still leaves an empty
        // jigsaw collection behind.
        if (cells.size() != _gridSize)
            throw new DesignException("Cannot add jigsaw block of " + cells.size() + " cells");
        EachOneConstraint gc = new EachOneConstraint(cells, this);
        _blocks.addConstraint(gc);

        // Applies and checks only this new constraint, not the whole collection.
        gc.applyBasic();
        gc.checkConflicts();
    }

    /**
     * @param dupType kind of groups
     * @return true if the extra groups kind contains dupType
     */
    public boolean hasExtraGroups(String dupType) {
        // A substring test on the semicolon-joined kind, so a type that is part of another kind's
        // name also matches.
        return _extra_groups != null && _extra_groups.kind != null
                && _extra_groups.kind.indexOf(dupType) >= 0;
    }
    
    /**
     * @param dupOrder flags added to the collection flags
     * @param dupType kind of groups
     * @return true if the collection was rebuilt with the new kind
     * @throws DesignException, ConflictException
     */
    public boolean addExtraGroups(int dupOrder, String dupType) throws DesignException, ConflictException {
        // Kinds accumulate: with kind "A", adding "B" rebuilds the collection as "A;B". Adding a
        // type already present returns false without rebuilding. The flags are 4 | dupOrder, so
        // addDisjointGroups passes 12.
        if (_extra_groups != null && _extra_groups.kind != null) {
            if (_extra_groups.kind.indexOf(dupType) >= 0)
                return false;
            dupType = _extra_groups.kind + ';' + dupType;
        }        
        _extra_groups = (ExactCoverCollection) rebuildConstraintsCollection("extra_groups", 4 | dupOrder, dupType);
        _extra_groups.applyAllConstraints(true);
        _extra_groups.checkConflicts();
        return true;
    }

    /**
     * @param dupType kind of groups
     * @return true if the collection was removed or rebuilt without this kind
     * @throws DesignException, ConflictException
     */
    public boolean removeExtraGroups(String dupType) throws DesignException, ConflictException {
        if (_extra_groups != null && _extra_groups.kind != null) {
            // An exact match removes the whole collection. Otherwise the matching token is dropped
            // and the rest rebuilt, for example "A;B" without "B" gives "A", keeping the current
            // flags. No apply or conflict check follows that rebuild.
            if (_extra_groups.kind.equals(dupType)) {
                removeConstraintsCollection("extra_groups", true);
                return true;
            }
            else if (_extra_groups.kind.indexOf(dupType) >= 0) {
                String newDupType = null;
                String[] split = _extra_groups.kind.split(";");
                for (int ti=0; ti<split.length; ti++)
                    if (!split[ti].equals(dupType))
                        newDupType = newDupType != null ? newDupType + ';' + split[ti] : split[ti];
                // The new kind is null when every token equalled dupType, and equal to the old
                // kind when dupType only matched as part of another token; in both cases nothing
                // changes and the method returns false.
                if (newDupType != null && !_extra_groups.kind.equals(newDupType)) {
                    _extra_groups = (ExactCoverCollection) rebuildConstraintsCollection("extra_groups", _extra_groups.flags, newDupType);
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean addDisjointGroups() throws DesignException, ConflictException {
        return addExtraGroups(8, "disjoint-groups");
    }
    
    /**
     * Creates the collection with flags 5 and a null kind; an existing collection that is not
     * user-defined causes a DesignException.
     */
    private void willAddExtraGroup() throws DesignException {
        if (_extra_groups == null) {
            _extra_groups = (ExactCoverCollection) rebuildConstraintsCollection("extra_groups", 5, null);
        }
        else if (!_extra_groups.isUserDefined())
            throw new DesignException("Cannot mix custom extra groups and disjoint groups");
    }
    
    /**
     * @param group
     * @throws DesignException, ConflictException
     */
    public void addExtraGroup(Collection group) throws DesignException, ConflictException {
        willAddExtraGroup();
        // Like jigsaw blocks, a custom group must have exactly _gridSize cells, and the size is
        // checked only after the collection exists.
        if (group.size() != _gridSize)
            throw new DesignException("Cannot add extra group of " + group.size() + " cells");
        EachOneConstraint cn = new EachOneConstraint(group, this);
        _extra_groups.addConstraint(cn);

        cn.applyBasic();
        cn.checkConflicts();
    }
    
    /**
     * @return true if this grid has Windoku groups
     */
    public boolean hasWindokuGroups() {
        return _windoku != null;
    }
    
    /**
     * Add the groups for Windoku flavor
     * @throws DesignException, ConflictException
     */
    public void makeWindokuGroups() throws DesignException, ConflictException {
        // Always rebuilds with flags 0 and kind "windoku", then applies and checks the whole
        // collection.
        _windoku = (ExactCoverCollection) rebuildConstraintsCollection("windoku", 0, "windoku");
        _windoku.applyAllConstraints(true);
        _windoku.checkConflicts();
    }
    
    public boolean removeWindokuGroups() {
        // Returns false when no windoku collection exists.
        return removeConstraintsCollection("windoku", true);
    }

    /**
     * @return true if this grid has a diagonals collection
     */
    public boolean hasDiagonals() {
        return _diagonals != null;
    }
    
    public boolean hasMainDiagonals() {
        return hasDiagonals("2-main");
    }
    
    /**
     * Uses exact equality with the kind, unlike the substring tests used for the multi-kind
     * collections.
     */
    public boolean hasDiagonals(String kind) {
        return _diagonals != null && kind.equals(_diagonals.kind);
    }
    
    public void makeMainDiagonals() throws DesignException, ConflictException {
        makeDiagonals("2-main");
    }
    
    /**
     * @param diagKind kind of diagonals
     * @return true if the diagonals were rebuilt with this kind
     * @throws DesignException, ConflictException
     */
    public boolean makeDiagonals(String diagKind) throws DesignException, ConflictException {
        // On the first call the collection is obtained and the method falls through to the
        // rebuild; asking again for the current kind returns false without rebuilding.
        if (_diagonals == null)
            _diagonals = (ConstraintsCollection) getMakeConstraintsCollection("diagonals");
        else if (diagKind.equals(_diagonals.kind))
            return false;
        
        rebuildConstraintsCollection("diagonals", 0, diagKind);
        _diagonals.applyAllConstraints(true);
        _diagonals.checkConflicts();
        return true;
    }

    /**
     * Adds a user-defined diagonal; with only its 2 end cells selected, the cells between are added.
     */
    public void addExtraDiagonal(CellSet cellSet) throws DesignException, ConflictException {
        // Accepts 2.._gridSize selected cells. firstCell and lastCell are taken as the two ends of
        // the diagonal.
        int size = cellSet.size();
        if (size < 2 || size > _gridSize) {
            throw new DesignException("Should first select at least 2 cells and at most " + _gridSize + " cells");
        }
        CellModel ci1 = (CellModel)cellSet.firstCell();
        CellModel ci2 = (CellModel)cellSet.lastCell();
        int rslt_column = 1 + Math.abs(ci2._column - ci1._column);
        // The row span is not made absolute, so a last cell above the first cell gives a span of 0
        // or less, never matches, and ends in the DesignException.
        int rslt_row = 1 + ci2._row - ci1._row;
        // Equal row and column spans mean a 45-degree line; for example, (0,0) to (3,3) spans 4 by
        // 4, and at most 4 cells may be selected.
        if (rslt_column == rslt_row && size <= rslt_column) {
            if (rslt_column > 2) {
                // dc is the column step (+1 or -1), and the walk starts at the first interior cell
                // after ci1.
                int dc = ci1._column < ci2._column ? 1 : -1;
                int rs = ci1._row + 1;
                int cs = ci1._column + dc;
                // When every cell of the span is selected, each interior diagonal cell is checked;
                // a missing one sets size to 0 so the span test below fails.
                if (rslt_column == size) {
                    for (int i = 1; i < rslt_column - 1; i++, rs++, cs += dc) {
                        if (!cellSet.contains(getCellAtRowColumn(rs, cs))) {
                            size = 0;
                            break;
                        }
                    }
                }
                else if (size == 2) {
                    for (int i = 1; i < rslt_column - 1; i++, rs++, cs += dc) {
                        cellSet.add(getCellAtRowColumn(rs, cs));
                    }
                    size = cellSet.size();
                }
            }
            if (rslt_column == size) {
                if (_diagonals == null)
                    _diagonals = getMakeConstraintsCollection("diagonals");
                // The new constraint is added and the diagonals collection marked user-defined
                // before only this constraint is applied and checked.
                NoDuplicateConstraint nc = (size < _gridSize)
                        ? new NoDuplicateConstraint(cellSet, this)
                        : new EachOneConstraint(cellSet, this); // must have same size as row
                _diagonals.addConstraint(nc);
                _diagonals.setUserDefined(true);
                nc.applyBasic();
                nc.checkConflicts();
                return;
            }
        }
        throw new DesignException("Should first select cells diagonally aligned");
    }

    public boolean hasAntiChess() {
        return _antiChess != null;
    }
    
    public boolean hasAntiChess(String type) {
        return _antiChess != null && _antiChess.kind != null
                 && _antiChess.kind.indexOf(type) >= 0;
    }

    /**
     * @param type
     * @return true if the collection was rebuilt with the new type
     * @throws DesignException, ConflictException
     */
    public boolean addAntiChess(String type) throws DesignException, ConflictException {
        // Kinds accumulate as semicolon-joined tokens, as with extra groups, and the collection is
        // always rebuilt with flags 0.
        if (_antiChess != null && _antiChess.kind != null) {
            if (_antiChess.kind.indexOf(type) >= 0)
                return false;
            type = _antiChess.kind + ';' + type;
        }        
        _antiChess = (ConstraintsCollection) rebuildConstraintsCollection("antiChess", 0, type);
        _antiChess.applyAllConstraints(true);
        _antiChess.checkConflicts();
        return true;
    }
    
    /**
     * @param type
     * @return true if the collection was removed or rebuilt without this type
     * @throws DesignException, ConflictException
     */
    public boolean removeAntiChess(String type) throws DesignException, ConflictException {
        // Same token removal as removeExtraGroups, but the rebuild always uses flags 0.
        if (_antiChess != null && _antiChess.kind != null) {
            if (_antiChess.kind.equals(type)) {
                removeConstraintsCollection("antiChess", true);
                return true;
            }
            else if (_antiChess.kind.indexOf(type) >= 0) {
                String newType = null;
                String[] split = _antiChess.kind.split(";");
                for (int ti=0; ti<split.length; ti++)
                    if (!split[ti].equals(type))
                        newType = newType != null ? newType + ';' + split[ti] : split[ti];
                if (newType != null && !_antiChess.kind.equals(newType)) {
                    _antiChess = (ConstraintsCollection) rebuildConstraintsCollection("antiChess", 0, newType);
                    return true;
                }
            }
        }
        return false;
    }

    private void addNoDup(ConstraintsCollection cc, CellModel c3, CellModel c4) {
        // Skips a missing cell and any pair for which isBuddyOfCell is true; otherwise adds a
        // two-cell constraint displayed as "<first> <> <second>".
        if (c3 == null || c4 == null || c3.isBuddyOfCell(c4))
            return;
        NoDuplicateConstraint nd = new NoDuplicateConstraint(this);
        nd.addCell(c3);
        nd.addCell(c4);
        nd.displayName = c3.getDisplayName() + " <> " + c4.getDisplayName();
        cc.addConstraint(nd);
    }
    
    public boolean hasDomains() {
        // Requires at least one domain constraint, unlike hasDomains(String), which only tests the
        // kind string.
        return _domains != null && !_domains._constraints.isEmpty();
    }
    
    public boolean hasDomains(String domaKind) {
        return _domains != null && _domains.kind != null
                && _domains.kind.indexOf(domaKind) >= 0;
    }
    
    /**
     * @param value : int in [0.._gridSize[
     * @return the domain constraint that contains value, or null
     */
    public DomainConstraint getDomain(int value) {
        // A linear scan that returns the first domain whose set contains the value index; for
        // example, value 3 is checked against each domain in list order. A negative value returns
        // null.
        if (_domains == null || value < 0)
            return null;
        int i = 0, len = _domains._constraints.size();
        while (i < len) {
            DomainConstraint dc = (DomainConstraint) _domains._constraints.get(i);
            if (dc._domain.contains(value))
                return dc;
            i++;
        }
        return null;
    }

    /**
     * @param domK
     * @return true if the collection was rebuilt with the new kind
     * @throws DesignException, ConflictException
     */
    public boolean addDomains(String domK) throws DesignException, ConflictException {
        // Same accumulation as the other multi-kind collections, with flags 4.
        if (_domains != null && _domains.kind != null) {
            if (_domains.kind.indexOf(domK) >= 0)
                return false;
            domK = _domains.kind + ';' + domK;
        }
        _domains = (DomainCollection) rebuildConstraintsCollection("domains", 4, domK);
        _domains.applyAllConstraints(true);
        _domains.checkConflicts();
        return true;
    }

    /**
     * @param domK
     * @return true if the collection was removed or rebuilt without this kind
     * @throws DesignException, ConflictException
     */
    public boolean removeDomains(String domK) throws DesignException, ConflictException {
        // Same token removal as removeExtraGroups; the rebuild always uses flags 4.
        if (_domains != null && _domains.kind != null) {
            if (_domains.kind.equals(domK)) {
                removeConstraintsCollection("domains", true);
                return true;
            }
            else if (_domains.kind.indexOf(domK) >= 0) {
                String newDomK = null;
                String[] split = _domains.kind.split(";");
                for (int ti=0; ti<split.length; ti++)
                    if (!split[ti].equals(domK))
                        newDomK = newDomK != null ? newDomK + ';' + split[ti] : split[ti];
                if (newDomK != null && !_domains.kind.equals(newDomK)) {
                    _domains = (DomainCollection) rebuildConstraintsCollection("domains", 4, newDomK);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bits are value indices, classed by the parity of the number stored at that index; for
     * example, if _intValues[0] is 1, index 0 goes to the odd set.
     */
    public MyBitSet [] getEvenOddDomains() {
        MyBitSet evenBS = new MyBitSet();
        MyBitSet oddBS = new MyBitSet();
        for (int ti=0; ti<_gridSize; ti++) {
            if ((_intValues[ti] & 1) != 0)
                oddBS.add(ti);
            else
                evenBS.add(ti);
        }
        return new MyBitSet [] {evenBS, oddBS};
    }

    public MyBitSet [] getLowHighDomains() {
        // The low set is built from the mask of the lowest _gridSize/2 bits and the high set is
        // the rest of getAllPossibilities; for example, size 9 gives colSize 4 and mask 0b1111, so
        // the low set is indices 0-3 and the high set indices 4-8.
        int colSize = _gridSize/2;
        MyBitSet lowBS = new MyBitSet((1<<colSize) - 1);
        MyBitSet highBS = getAllPossibilities();
        highBS.minusSet(lowBS);
        return new MyBitSet [] {lowBS, highBS};
    }

}
