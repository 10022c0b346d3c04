/*
 * Keeps a sudoku grid as a row-major array of cells (index row*_gridWidth+column, empty slots
 * null), caches of derived cell sets (unsolved, given, cells per possible value) and the
 * constraint collections laid over the grid. While observing, each cell reports edits through
 * cellChanged, which keeps the caches current and queues the cell and its constraints;
 * checkConflicts then drains that queue. Bulk edits call removeAllObservers first and
 * addAllObservers afterwards, and the latter rebuilds every cache by scanning the cells.
 * getSaveState and restoreFrom snapshot and roll back cells, collections and constraints.
 * transformValues and affineTransform relabel values or move cells, then pass the change to every
 * collection.
 */
package welvavex;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class GridModel implements ConstraintsCollection.CollectionListener,
    CellModel.CellListener, Serializable {

  /**
   * These four fields are serialized; _gridSize is also the number of values, and it bounds the
   * _cellsWithValue loops.
   */
  int _gridSize;
  int _gridWidth;
  int _gridHeight;
  OverlappingVariant _overlapVariant;

  /**
   * Set to -1 by removeGivens.
   */
  transient int _numSolutions;
  /**
   * Row-major, so the cell at (row, column) is at row*_gridWidth+column; every loop skips null
   * entries.
   */
  transient CellModel[] _cells;
  transient CellSet _unsolvedCells;
  transient CellSet _givenCells;

  /** at index <code>i</code>, stores cells whose possibilities contain bit <code>i</code> */
  transient CellSet[] _cellsWithValue;

  /**
   * Pending work: filled by cellChanged and checkConsistency, emptied by checkConflicts or
   * clearToCheck.
   */
  transient CellSet _cellsToCheck;

  transient Set _constraints;

  /**
   * Constraints of the queued cells, checked after the cells themselves in checkConflicts.
   */
  transient Set _constraintsToCheck;

  /**
   * Keyed by each collection's _id; the values are ConstraintsCollection objects.
   */
  HashMap _collectionsById;
  /**
   * Relations that applyAllConstraints reapplies until none of them reports a change.
   */
  transient ConstraintsCollection _relations;
  /**
   * Marked user-defined when a cell enters or leaves the given state; checkConflicts then drops
   * its constraints.
   */
  transient ConstraintsCollection _uniqueRect;
  transient HashMap _allCombiners;

  /** may be <code>null</code> */
  transient InniesOutiesGroupList _ioGroups;

  transient File _file;
  transient String _fileName;

  Map metaData;

  /**
   * True while this model and its constraints listen to the cells; it guards repeated add and
   * remove calls.
   */
  private transient boolean _isObserving = true;
  /**
   * Set only for the duration of restoreFrom; the previous value is put back, so nested restores
   * keep the outer flag.
   */
  transient boolean _isRestoring = false;


  // caching
  transient HashSet _solveFlags;
  /**
   * One set per value index; cellChanged clears the set of each value whose possibility bit
   * changed in a cell.
   */
  transient HashSet[] _solveFlagsByValue;

  /**
   * Scratch bitmap that sortCellsAsLabel reuses between calls, allocated on first use.
   */
  private MyBitMap cellsListLabelBits;


  // colours
  private transient int _nextColorIdx = 0; // last color index handed out by getNextColor
  /**
   * Color index i > 0 maps to _colorList[(i-1) % _colorList.length]; index 0 means no color.
   */
  private static final Color[] _colorList;


  /**
   * Raised by conflict checks; checkConsistency turns its message and cause chain into text.
   */
  public static class ConflictException extends Exception {
    public ConflictException(String s) {
      super(s);
    }
    public ConflictException(String msg, Throwable cause) {
      super(msg, cause);
    }
    public ConflictException(Throwable cause) {
      super(cause);
    }
  }


  /**
   * Thrown, for example, by transformValues when the grid is not fully solved.
   */
  public static class DesignException extends ConflictException {
    public DesignException(String s) {
      super(s);
    }
    public DesignException(String msg, Throwable cause) {
      super(msg, cause);
    }
    public DesignException(Throwable cause) {
      super(cause);
    }
  }


  /**
   * Reorders the list in place so that cells sharing column patterns across rows come out grouped.
   * Lists with fewer than two cells are left as they are. Rows are collected in a long mask, so
   * row numbers must be below 64. Appended cells are taken from _cells by position, not from the
   * input list.
   */
  public void sortCellsAsLabel(List cells) {
    int numCells = cells.size();
    if (numCells < 2)  return;
    if (cellsListLabelBits == null) {
      cellsListLabelBits = MyBitMap.createBitMap(_gridWidth,_gridHeight);
    } else {
      cellsListLabelBits.clear();
    }
    CellModel cell;
    long rowBits;
    int row;
    long allRowBits = 0;
    for (int iCell = 0;  iCell < numCells;  iCell++) {
      cell = (CellModel) cells.get(iCell);
      row = cell._row;
      cellsListLabelBits.setBit(cell._column, row);
      // Example: cells r0c1, r0c2, r1c1, r1c2 and r1c5 give row masks {1,2} and {1,2,5}.
      allRowBits |= 1L << row;
    }
    int lowest = MyNumSet.lowest(allRowBits);
    int highest = MyNumSet.highest(allRowBits);
    cells.clear();
    for (int i = lowest;  i <= highest;  i++) {
      rowBits = cellsListLabelBits.getRowBits(i);
      if (rowBits == 0)  continue;
      // j starts at i, so row i always takes its own cells first. Every later row whose remaining
      // bits contain the same columns also emits those cells and loses those bits. In the example
      // this yields r0c1, r0c2, r1c1, r1c2, and then row 1 is left with {5} and emits r1c5.
      for (int j = i;  j <= highest;  j++) {
        long nextRowBits = cellsListLabelBits.getRowBits(j);
        if ((rowBits & nextRowBits) == rowBits) {
          int idx = MyNumSet.lowest(rowBits);
          while (idx >= 0) {
            cells.add(_cells[j*_gridWidth+idx]);
            idx = MyNumSet.next(rowBits,idx+1);
          }
          cellsListLabelBits.setRowBits(j,nextRowBits & ~rowBits);
        }
      }
    }
  }


  public static StringBuffer getConstraintsListLabel(Collection constraints) {
    return getConstraintsListLabel(constraints,", ");
  }


  /**
   * Joins display names in collection-priority order; an empty collection gives an empty buffer.
   */
  public static StringBuffer getConstraintsListLabel(Collection constraints, String separator) {
    StringBuffer buff = new StringBuffer();
    int size = constraints.size();
    if (size == 0)  return buff;
    AbstractConstraint[] construixArray =
        (AbstractConstraint[]) constraints.toArray(new AbstractConstraint[size]);
    Arrays.sort(construixArray, AbstractConstraint.getCollectionPriorityComparator());
    for (int i = 0;  i < size;  i++) {
      AbstractConstraint construix = construixArray[i];
      String construixLabel = construix.getDisplayName();
      if (i > 0) {
        if (construix._collection == construixArray[i-1]._collection &&
            construix._collection instanceof ExactCoverCollection) {
          // The resource text for the collection id plus "Label" fixes how long the shared prefix
          // is: everything before its '_'.
          String resConstraixx = DocFrame.getResString(
              new StringBuffer().append(construix._collection._id).
              append("Label").toString());
          int labelPfxLen = resConstraixx.indexOf('_');
          // same exact-cover collection as the previous one: append only the part from the '_' on
          buff.append(construixLabel.substring(labelPfxLen));
          continue;
        }
        buff.append(separator);
      }
      buff.append(construixLabel);
    }
    return buff;
  }


  /**
   * Builds a "buddies" label for lockedCells. It asks getConstraintsOfCells for the NoDuplicate
   * constraints related to those cells and sorts them each-one-first. It names every non-inference
   * constraint that covers some of closedCells, unless that constraint's unsolved cells are
   * exactly lockedCells. Any closedCells still uncovered are listed as cells. closedCells is
   * emptied of every covered cell, so callers must pass a set they can lose.
   */
  public StringBuffer lockedCellsBuddiesString(CellSet lockedCells, CellSet closedCells) {
    HashSet relatedConstruix = getConstraintsOfCells(lockedCells, null,
                               AbstractConstraint.NoDuplicate.class, null);
    AbstractConstraint[] constraix = new AbstractConstraint[relatedConstruix.size()];
    constraix = (AbstractConstraint[]) relatedConstruix.toArray(constraix);
    Arrays.sort(constraix, AbstractConstraint.getEachOneFirstComparator());
    StringBuffer buff = new StringBuffer();
    int i = 0;
    for (;  i < constraix.length;  i++) {
      AbstractConstraint construix = constraix[i];
      if (construix instanceof AbstractInference)  continue;
      // removeAll returns false when this constraint covers none of the remaining closed cells, so
      // the constraint is not named.
      if (!closedCells.removeAll(construix._unsolvedCells))  continue;
      if (!lockedCells.equals(construix._unsolvedCells)) {
        if (buff.length() != 0)  buff.append(", ");
        buff.append(construix.getDisplayName());
      }
    }
    if (!closedCells.isEmpty()) {
      if (buff.length() != 0)  buff.append(", ");
      buff.append(getCellsListLabel(closedCells));
    }
    return buff;
  }


  /**
   * Clears each cell's cached displayName so it is rebuilt in the new notation, then lets each
   * collection's builder refresh its own labels.
   */
  public void cellRefNotationChanged() {
    CellModel cell;
    ConstraintsCollection colleccion;

    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell != null)
        cell.displayName = null;
    }

    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      colleccion._builder.cellRefNotationChanged(colleccion);
    }
  }


  public int getNextColor() {
    // Pre-increment makes the first index handed out 1, so 0 keeps meaning no color.
    return ++_nextColorIdx;
  }

  // color indexes wrap around the color list; index 0 means no color.
  public static void writeColor(ObjectOutputStream out, int colorIdx) throws IOException {
    Color col = null;
    if (colorIdx != 0)  col = _colorList[(colorIdx-1) % _colorList.length];
    out.writeObject(col);
  }


  /**
   * Inverse of writeColor: a color missing from _colorList reads back as 0. Indexes above the list
   * length wrap on write, so with a list of n colors, index n+1 is read back as 1.
   */
  public static int readColor(ObjectInputStream in) throws IOException, ClassNotFoundException {
    Color col = (Color) in.readObject();
    if (col != null) {
      int i = Arrays.asList(_colorList).indexOf(col);
      if (i >= 0)  return i + 1;
    }
    return 0;
  }


  /**
   * Reattaches listeners after removeAllObservers and rebuilds the unsolved, given and per-value
   * sets from scratch, because cellChanged did not maintain them while detached. _isObserving is
   * set only after the rebuild. An event fires only if "all solved" differs before and after.
   */
  public void addAllObservers() {
    if (_isObserving)  return;
    boolean wereAllSolved = _unsolvedCells.isEmpty();
    _unsolvedCells.clear();
    _givenCells.clear();
    for (int i = 0;  i < _gridSize;  i++) {
      _cellsWithValue[i].clear();
    }
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      cell.addCellListener(this);
      if (cell.isUnsolved())  _unsolvedCells.add(cell);
      if (cell.isGiven())  _givenCells.add(cell);
      for (int v = cell._possibilities.lowest();  v >= 0;  v = cell._possibilities.next(v+1)) {
        _cellsWithValue[v].add(cell);
      }
    }
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.addAllObservers();
    }
    _isObserving = true;
    if (wereAllSolved != _unsolvedCells.isEmpty())  fireSolvedStateChanged(wereAllSolved);
  }


  /**
   * Returns true only if it actually detached. Callers reattach only in that case, so a nested
   * detach does not reattach early.
   */
  public boolean removeAllObservers() {
    if (!_isObserving)  return false;
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      cell.removeCellListener(this);
    }
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.removeAllObservers();
    }
    _isObserving = false;
    return true;
  }


  /**
   * Keeps the caches in step with one cell edit. A cell already queued does not requeue its
   * constraints.
   */
  public synchronized void cellChanged(
         CellModel cell, int prevState, int prevValue, int prevPossibilities) {
    if (_cellsToCheck.add(cell)) {
      _constraintsToCheck.addAll(cell._constraints);
    }
    _solveFlags.clear();
    int idxPoss;
    // XOR gives exactly the values whose possibility flipped. For example, previous bits 0b0110
    // and current 0b0100 give 0b0010, so only value 1 is toggled out of _cellsWithValue[1]. This
    // is correct only if that set matched the previous bits.
    int changedPossibilities = prevPossibilities ^ cell._possibilities._bits;
    idxPoss = MyNumSet.lowest(changedPossibilities);
    while (idxPoss >= 0) {
      _solveFlagsByValue[idxPoss].clear();
      _cellsWithValue[idxPoss].idxSet.toggle(cell._index);
      idxPoss = MyNumSet.next(changedPossibilities, idxPoss + 1);
    }
    if (prevState != cell._state) {
      boolean wereAllSolved = _unsolvedCells.isEmpty();
      // state 0: unsolved, state 2: given
      if (cell._state == 0)  _unsolvedCells.add(cell);
      else  _unsolvedCells.remove(cell);
      if (cell._state == 2)  _givenCells.add(cell);
      else  _givenCells.remove(cell);
      if (wereAllSolved != _unsolvedCells.isEmpty())  fireSolvedStateChanged(wereAllSolved);
      // A change into or out of the given state invalidates unique-rectangle deductions.
      if (_uniqueRect != null && (cell._state == 2 || prevState == 2)) {
        _uniqueRect.setUserDefined(true);
      }
    }
  }


  /**
   * Cells are checked before their constraints. The queues are cleared in finally, so a
   * ConflictException midway also discards the items not yet checked.
   */
  public synchronized void checkConflicts() throws ConflictException {
    if (_uniqueRect != null && _uniqueRect.isUserDefined()) {
      _uniqueRect.removeAllConstraints(false);
    }
    try {
      if (!_cellsToCheck.isEmpty()) {
        for (Iterator iCells = _cellsToCheck.iterator();  iCells.hasNext();) {
          ((CellModel) iCells.next()).checkConflicts();
        }
      }
      if (!_constraintsToCheck.isEmpty()) {
        for (Iterator iConstraints = _constraintsToCheck.iterator();  iConstraints.hasNext();) {
          ((AbstractConstraint) iConstraints.next()).checkConflicts();
        }
      }
    } finally {
      _cellsToCheck.clear();
      _constraintsToCheck.clear();
    }
  }


  public synchronized void clearToCheck() {
    _cellsToCheck.clear();
    _constraintsToCheck.clear();
  }


  public void clearSolveFlags() {
    _solveFlags.clear();
    int iFlag = _solveFlagsByValue.length;
    while (--iFlag >= 0) {
      _solveFlagsByValue[iFlag].clear();
    }
  }


  /**
   * _oldCells is indexed like _cells; the two maps are keyed by the collection and constraint
   * objects themselves.
   */
  public static class SaveState {
    CellModel.SaveState[] _oldCells;
    HashMap _collectionsInfo;
    HashMap _constraintsInfo;
  }


  public SaveState getSaveState() {
    CellModel cell;
    SaveState save = new SaveState();
    save._oldCells = new CellModel.SaveState[_cells.length];
    for (int i = 0;  i < _cells.length;  i++) {
      cell = _cells[i];
      if (cell == null)  continue;
      save._oldCells[i] = cell.saveInto(null);
    }
    ConstraintsCollection colleccion;
    // Capacity size*4/3+5 keeps the map below the default 0.75 load factor, so it does not rehash
    // while filled.
    save._collectionsInfo = new HashMap(_collectionsById.size()*4/3+5);
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      save._collectionsInfo.put(colleccion, colleccion.saveInto(null));
    }
    save._constraintsInfo = new HashMap(_constraints.size()*4/3+5);
    AbstractConstraint construix;
    for (Iterator iCon = _constraints.iterator();  iCon.hasNext();) {
      construix = (AbstractConstraint) iCon.next();
      save._constraintsInfo.put(construix, construix.saveInto(null));
    }
    return save;
  }


  /**
   * Restores cells, then collections, then constraints. Objects present in the save are restored
   * and re-added if missing; objects absent from it are removed. When onlyIfSaved is true, the
   * save is edited as it goes: re-added objects are dropped from it and removed ones are saved
   * into it, so it can afterwards describe the state before this restore.
   */
  public void restoreFrom(SaveState save, boolean onlyIfSaved) {
    clearSolveFlags();
    boolean wasRestoring = _isRestoring;
    _isRestoring = true;
    try {
      CellModel cell;
      for (int i = 0;  i < _cells.length;  i++) {
        cell = _cells[i];
        if (cell == null)  continue;
        cell.restoreFrom(save._oldCells[i], onlyIfSaved);
      }
      // The union of current and saved collections means collections added since the snapshot are
      // found as well and removed.
      HashSet allCollections = new HashSet(_constraints.size()*4/3+5);
      allCollections.addAll(_collectionsById.values());
      allCollections.addAll(save._collectionsInfo.keySet());
      HashSet thoseToRemove = null;
      for (Iterator iter1 = allCollections.iterator();  iter1.hasNext();) {
        ConstraintsCollection collexx = (ConstraintsCollection) iter1.next();
        ConstraintsCollection.SaveState saveCollex =
            (ConstraintsCollection.SaveState) save._collectionsInfo.get(collexx);
        if (saveCollex != null) {
          collexx.restoreFrom(saveCollex, onlyIfSaved);
          if (!_collectionsById.containsKey(collexx._id)) {
            addConstraintsCollection(collexx);
            if (onlyIfSaved)  save._collectionsInfo.remove(collexx);
          }
          continue;
        }
        if (onlyIfSaved)  save._collectionsInfo.put(collexx, collexx.saveInto(null));
        if (!collexx._constraints.isEmpty()) {
          if (thoseToRemove == null)  thoseToRemove = new HashSet();
          // Constraints of removed collections are remembered so the constraint pass still visits
          // them, even though they are no longer in _constraints.
          thoseToRemove.addAll(collexx._constraints);
        }
        removeConstraintsCollection(collexx._id, false);
      }
      allCollections.clear();
      allCollections.addAll(_constraints);
      if (thoseToRemove != null)  allCollections.addAll(thoseToRemove);
      allCollections.addAll(save._constraintsInfo.keySet());
      for (Iterator iter1 = allCollections.iterator();  iter1.hasNext();) {
        AbstractConstraint construix = (AbstractConstraint) iter1.next();
        ConstraintsCollection collexx = construix._collection;
        AbstractConstraint.SaveState saveConstraix =
            (AbstractConstraint.SaveState) save._constraintsInfo.get(construix);
        if (saveConstraix != null) {
          construix.restoreFrom(saveConstraix, onlyIfSaved);
          if (!_constraints.contains(construix)) {
            collexx.addConstraint(construix);
            if (onlyIfSaved) save._constraintsInfo.remove(construix);
          }
          continue;
        }
        if (onlyIfSaved) save._constraintsInfo.put(construix, construix.saveInto(null));
        collexx.removeConstraint(construix, false);
      }
      // Collection and constraint membership may have changed, so every innies-outies group is
      // marked for recomputation.
      setAllInniesOutiesGroupsDirty();
    } finally {
      _isRestoring = wasRestoring;
    }
  }


  /**
   * With basicOnly, only applyBasic runs on each constraint. Otherwise each constraint is applied
   * once and the relations are repeated to a fixpoint, using the boolean each applyConstraint
   * returns.
   */
  public void applyAllConstraints(boolean basicOnly) {
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      if (basicOnly)  construix.applyBasic();
      else  construix.applyConstraint(false);
    }
    if (_relations == null || basicOnly)  return;
    ArrayList allRelex = _relations._constraints;
    int size = allRelex.size();
    boolean changed;
    // repeat until no relation changes anything any more
    do {
      changed = false;
      for (int i = 0;  i < size;  i++) {
        changed |= ((AbstractConstraint) allRelex.get(i)).applyConstraint(false);
      }
    } while (changed);
  }


  /**
   * Recomputes every unsolved cell's possibilities while detached, so the edits bypass
   * cellChanged. Caches are invalidated first, so getValidPossibilities sees the current state.
   * Reattaching then rebuilds the per-value sets.
   */
  public void resetPossibilities() {
    boolean wereObservingCells = removeAllObservers();
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.invalidateCache();
    }
    CellModel cell;
    MyBitSet newPossibilities = null;
    for (Iterator iCell = _unsolvedCells.iterator();  iCell.hasNext();) {
      cell = (CellModel) iCell.next();
      // The previous result is passed back in on each call.
      newPossibilities = cell.getValidPossibilities(newPossibilities);
      cell.setPossibilities(newPossibilities);
    }
    if (wereObservingCells)  addAllObservers();
  }


  /**
   * Drops innies-outies groups and all combiners, detaches the combiners, and clears every
   * constraint's _combiner link, so none points to a discarded combiner.
   */
  public void removeAllCombiners() {
    if (_ioGroups != null) {
      _ioGroups.removeAllInniesOutiesGroups();
      _ioGroups = null;
    }
    clearSolveFlags();
    Combiner combiner;
    for (Iterator iC = _allCombiners.values().iterator();  iC.hasNext();) {
      combiner = (Combiner) iC.next();
      combiner.removeAllObservers();
    }
    _allCombiners.clear();
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix._combiner = null;
    }
  }


  public void removeAllInferences() {
    removeAllCombiners();
    ConstraintsCollection colleccion;
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      if (colleccion.isInferences()) {
        // The iterator is passed along with the collection being removed while iterating the map.
        removeConstraintsCollection(colleccion, iC);
      }
    }
  }


  public void removeAllCombinables() {
    removeAllCombiners();
    ConstraintsCollection colleccion;
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      // Removes inference, sum-cage and domain collections, empty collections, and collections
      // whose first constraint is Combinable or relational.
      if (colleccion.isInferences() || colleccion instanceof SumCageCollection ||
            colleccion instanceof DomainCollection || colleccion._constraints.isEmpty() ||
            colleccion._constraints.get(0) instanceof AbstractConstraint.Combinable ||
            colleccion._constraints.get(0) instanceof RelationalConstraint) {
        removeConstraintsCollection(colleccion, iC);
      }
    }
  }


  /**
   * Inferences go first. Solved cells are then set back to state 0, possibilities are recomputed,
   * and all constraints are applied in full.
   */
  public void resetGrid() {
    removeAllInferences();
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      if (cell.isSolved())
        cell.setState(0);
    }
    resetPossibilities();
    applyAllConstraints(false);
  }


  /**
   * Every cell is made unsolved while detached. Reattaching rebuilds _unsolvedCells and fires a
   * solved-state change if needed. _numSolutions becomes -1 because the old count no longer
   * applies.
   */
  public void removeGivens() {
    boolean wereObservingCells = removeAllObservers();

    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      cell.setUnsolved();
    }
    _givenCells.clear();
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.invalidateCache();
    }
    _numSolutions = -1;
    if (wereObservingCells)  addAllObservers();
  }


  /**
   * Order matters: combinables and givens are cleared before the file reference and metaData,
   * leaving an empty grid to read into.
   */
  public void clearForReading() {
    removeAllCombinables();
    removeGivens();
    _file = null;
    _fileName = null;
    metaData.clear();
  }


  /**
   * Returns null when nothing is wrong. Non-inference collections are asked first, and checking
   * stops at the first error. If they pass, every unsolved cell and every constraint is queued and
   * checkConflicts runs.
   */
  public StringBuffer checkConsistency() {
    StringBuffer err = null;
    for (Iterator iC = _collectionsById.values().iterator();  err == null && iC.hasNext();) {
      ConstraintsCollection colleccion = (ConstraintsCollection) iC.next();
      if (!colleccion.isInferences())
        err = colleccion.checkConsistency(err);
    }
    if (err == null) {
      synchronized (this) {
        _cellsToCheck.addAll(_unsolvedCells);
        _constraintsToCheck.addAll(_constraints);
      }
      try {
        checkConflicts();
      } catch (ConflictException conflyx) {
        String msg = conflyx.getLocalizedMessage();
        if (msg == null)  msg = conflyx.toString();
        err = new StringBuffer(msg);
        Throwable cause = conflyx;
        // Each cause's message is appended until a cause has none or the chain ends.
        while (true) {
          cause = cause.getCause();
          if (cause == null)  break;
          msg = cause.getLocalizedMessage();
          if (msg == null)  break;
          err.append(DocFrame.becauseString(msg));
        }
      }
    }
    if (err != null)  err.append("\nProceed with caution.");
    return err;
  }


  /**
   * Relabels a solved grid through valueChangeTable, indexed by old value. For example, if
   * table[3] is 5, every cell holding 3 gets 5. Entries equal to their index leave cells
   * untouched. The table must cover every value present.
   */
  public void transformValues(int[] valueChangeTable) throws
                 GridModel.DesignException, GridModel.ConflictException {
    if (!isSolved())  throw new DesignException("Cannot change values of unsolved grids");
    removeAllInferences();
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      int oldValue = cell._value;
      int newValue = valueChangeTable[oldValue];
      if (newValue != oldValue) {
        cell.setValue(newValue);
      }
    }
    didChangeValues();
  }


  /**
   * While detached, a non-empty _unsolvedCells is cleared and a solved-state change is fired; then
   * every collection is told that values changed.
   */
  public void didChangeValues() throws ConflictException {
    if (!_isObserving && !_unsolvedCells.isEmpty()) {
      _unsolvedCells.clear();
      fireSolvedStateChanged(false);
    }
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      ConstraintsCollection colleccion = (ConstraintsCollection) iC.next();
      colleccion.didChangeValues();
    }
  }


  @SneakyThrows
  public void affineTransform(byte code) throws DesignException {
    removeAllCombiners();
    MyTransform transform = new MyTransform(code, _gridWidth, _gridHeight);
    // The clone keeps the original positions readable while _cells is overwritten in place.
    CellModel[] oldCells = (CellModel[]) _cells.clone();
    int oldSize = _cells.length;
    int[] newIdxs = new int[oldSize];
    byte[] rc = new byte[2];
    rc = transform.transformSize(_gridWidth, _gridHeight, rc);
    // transformSize may give negative extents, so only their magnitude is kept.
    int newWidth = Math.abs(rc[0]);
    int newHeight = Math.abs(rc[1]);
    int oldIdx = 0;
    for (int oldRow = 0;  oldRow < _gridHeight;  oldRow++) {
      for (int oldColumn = 0;  oldColumn < _gridWidth;  oldColumn++, oldIdx++) {
        rc = transform.transformPoint(oldColumn, oldRow, rc);
        // Uses the new width, so newIdxs maps each old index to its row-major index in the
        // reshaped grid.
        int newIdx = rc[1] * newWidth + rc[0];
        newIdxs[oldIdx] = newIdx;
        // Cells that stay in place are neither copied nor updated.
        if (oldRow == rc[1] && oldColumn == rc[0])  continue;
        CellModel movingCell = oldCells[oldIdx];
        _cells[newIdx] = movingCell;
        if (movingCell != null)  movingCell.setRowColumn(rc[1],rc[0]);
      }
    }
    _gridWidth = newWidth;
    _gridHeight = newHeight;
    // Every index-based cell set is remapped with the same table so it still names the same cells.
    transformCellSet(_unsolvedCells, newIdxs);
    transformCellSet(_givenCells, newIdxs);
    for (int i = 0;  i < _gridSize;  i++) {
      transformCellSet(_cellsWithValue[i], newIdxs);
    }
    transformCellSet(_cellsToCheck, newIdxs);

    ConstraintsCollection thisOne;
    ArrayList allColleccions = new ArrayList(_collectionsById.values());
    Collections.sort(allColleccions); // collections are transformed in sorted order
    for (Iterator iC = allColleccions.iterator();  iC.hasNext();) {
      thisOne = (ConstraintsCollection) iC.next();
      thisOne._builder.affineTransform(thisOne, transform, newIdxs);
    }
  }


  /**
   * Any transform is allowed without an overlap variant. Otherwise bit code of _selfSymmetries
   * must be set; for example, code 3 tests mask 8.
   */
  public boolean canAffineTransform(byte code) {
    if (_overlapVariant == null)  return true;
    return (_overlapVariant._selfSymmetries & (1 << code)) != 0;
  }

}
