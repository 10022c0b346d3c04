package welvavex;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Class to help solve finned fish patterns.
 */
public class FinnedFishSolver extends FishyCycleSolver implements Serializable
{
  public static final String[] enabledKeys = {"rows", "columns"};
  public static final String helpPage = "fishesTechniques.html#finned_fish";
  
  // ------------------------------------------------------------------------------
  static final long serialVersionUID = 1L;

  public FinnedFishSolver() { super(); }
  public FinnedFishSolver(int i_) { super(i_); }

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="getDefaultID">
  public String getDefaultID()
  {
    // Single-digit sizes give an ID such as "FX4" for _maxSize 4; 10 and above all share "FX+".
    return (_maxSize < 10)? "FX" + _maxSize: "FX+";
  }
  //</editor-fold>

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="getHelpPage">
  public String getHelpPage() { return helpPage; }
  //</editor-fold>

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="nameForCount">
    @Override public String nameForCount(int cycle_) {
      ParamString pstr = new ParamString("FinnedFish");
      pstr.replaceFirst("_CYCLE_", super.nameForCount(cycle_));
      return pstr.toString();
    }
  //</editor-fold>

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="solveMsg">
  public void solveMsg(int cycle_, int value_, FinnedFish fish)
  {
    ParamString pstr = new ParamString("FinnedFishSolveMsg");
    GridModel gm = _doc._grid;
    pstr.replaceFirst("_AREA_A_", fish.getConstraintsString(true));
        pstr.replaceFirst("_AREA_B_", fish.getConstraintsString(false));
        pstr.replaceFirst("_CYCLE_", nameForCount(cycle_));
    // The value may appear several times in the message, so every occurrence is replaced.
    pstr.replaceAll("_VALUE_", gm.stringForValue(value_));
    GridModel.CellSet cells = fish.finCells;
    pstr.replaceFirst("_FIN_CELLS_", gm.getCellsListLabel(cells).toString());
    cells = fish.finBuddies;
    pstr.replaceFirst("_CELLS_REMOVE_", gm.getCellsListLabel(cells).toString());
    _doc.addLogString(pstr.strBuf);
  }
  //</editor-fold>

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="bigClueMsg">
  public void bigClueMsg(int cycle_, int value_, FinnedFish fish)
  {
    ParamString pstr = new ParamString("FinnedFishBigClueMsg");
    GridModel gm = _doc._grid;
    pstr.replaceFirst("_AREA_A_", fish.getConstraintsString(true));
        pstr.replaceFirst("_AREA_B_", fish.getConstraintsString(false));
        pstr.replaceFirst("_CYCLE_", nameForCount(cycle_));
    pstr.replaceAll("_VALUE_", gm.stringForValue(value_));
    GridModel.CellSet cells = fish.finCells;
    pstr.replaceFirst("_FIN_CELLS_", gm.getCellsListLabel(cells).toString());
    _doc.setClueMessage(pstr.toString());
  }
  //</editor-fold>

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="runInMode">
  /**
   * Runs the fisher..
   * @return <tt>true</tt> if a fish was found
   */
  public boolean runInMode(int mode_) throws GridModel.ConflictException {
    GridModel gm = _doc._grid;
    // The fin counting below assumes each row and column holds every value exactly once, so other
    // grids are skipped.
    if (!gm.isKindOfLatinSquare()) {return false;}
    final int gs = gm._gridSize;
    final FinnedFishFinder fish_finder = new FinnedFishFinder();
    // cycleSize...
    int maxSize = (gs / 2); int minSize = _minSize;
    // The upper size is gs / 2 (4 for a 9x9 grid); _maxSize may only lower it, and it is ignored
    // when it is 1 or less or when mode_ is 4.
    if (_maxSize < maxSize && _maxSize > 1 && mode_ != 4) {
      maxSize = _maxSize;
    }
    int[] cellPoss = gm.getValuesByCellCount();
    HashSet solveFlags = gm._solveFlags;
    HashSet[] solveFlagsByValue = gm._solveFlagsByValue;
    OverlappingVariant variant = gm._overlapVariant;
    // Without an overlapping variant, the single simple grid is searched; otherwise every sub-grid
    // is tried in turn.
    OverlappingVariant.SubGrid[] subGrids = (variant != null)?
      variant._subGrids: OverlappingVariant.sSimpleGrid;
    for (int cycleSize = minSize; cycleSize <= maxSize; cycleSize++) {
      String flagID = "FinnedFish" + cycleSize;
      if (solveFlags.contains(flagID)) {continue;} // solver tried once in this situation already
      for (int cellIdx = 0; cellIdx < gs; cellIdx++) {
        int poss_ = cellPoss[cellIdx];
        if (poss_ < 0x100) {continue;} // solved or cell has less than 2 possibilities
        int value = poss_ & 255; // first value
        HashSet solveFlagValue = solveFlagsByValue[value];
        if (solveFlagValue.contains(flagID)) {continue;} // solver tried once in this situation
                //already (with 'value')
        for (OverlappingVariant.SubGrid grid: subGrids) {
          FinnedFish fish = fish_finder.findFishes(grid, value, cycleSize);
          if (fish == null) {continue;}
          // ---- Fish(es) found! -----------------------
          switch (mode_) {
            case 0:
            case 4:
            {
              bigClueMsg(cycleSize, value, fish);
              _doc.mGridView.highlightCells(fish.fishCellsA);
              _doc.mGridView.highlightCells(fish.finBuddies, 2, false);
              break;
            }
            case 1:
            {
              clueMsg(cycleSize, value);
              break;
            }
            case 2:
            {
              bigClueMsg(cycleSize, value, fish);
              break;
            }
            case 3:
            {
              solveMsg(cycleSize, value, fish);
              // Only mode 3 changes the grid; the other modes only report or highlight the fish.
              for (CellModel cell: (Iterable<CellModel>) fish.finBuddies) {
                                cell.removePossibility(value);
                }
              _numSolve++;
              break;
            }
          } // switch mode
          return true; // uses one fish per call...
        } // for each sub-grid model
        solveFlagValue.add(flagID); // the puzzle was *not* able to be resolved with this value
      } // fit for this cycle size
      solveFlags.add(flagID); // the puzzle was *not* able to be resolved with this cycle size
    }
    return false;
  }
  //</editor-fold>

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="class FinnedFishFinder">
  /**
   * Finds a finned fish for one value in one sub-grid.
   */
  class FinnedFishFinder
  {
    /** Subgrid being checked */
    OverlappingVariant.SubGrid subGrid;
    int value;
    /** Number of rows/columns per table */
    int cycleSize;
    /**
     * Number of rows/columns for investigation.
     * They may shrink, but not below cycleSize.
     */
    int remainingCount;
    /** rows containing the value */
    final MyBitSet rowIndexes;
    /** columns containing the value */
    final MyBitSet colIndexes;
    /** tested rows/cols that combine well */
    final MyBitSet fishRows;
    /** tested rows/cols that combine well */
    final MyBitSet fishColumns;
    /** row/col reports */
    final MyBitSet otherRowCol;
    /** row/col reports utility set */
    final MyBitSet tmpRowCol;
    /** positions, binary: bit 0..8 represent columns 0..8, if possible */
    final int[] rowFlags;
    /** reverse bits in column flags */
    final int[] colFlags;
    final int[] rowIdx;
    final int[] colIdx;
    final GridModel.CellSet basicFishes;
    final GridModel.CellSet firstBuddies;
    final GridModel.CellSet tmpBuddies;
    final FinnedFish[] stack;

    FinnedFishFinder()
    {
      GridModel grid = _doc._grid;
      final int size = grid._gridSize;
      this.rowIndexes = new MyBitSet();
      this.colIndexes = new MyBitSet();
      this.fishRows = new MyBitSet();
      this.fishColumns = new MyBitSet();
      this.otherRowCol = new MyBitSet();
      this.tmpRowCol = new MyBitSet();
      this.rowFlags = new int[size];
      this.colFlags = new int[size];
      this.rowIdx = new int[size];
      this.colIdx = new int[size];
      this.stack = new FinnedFish[size];
      this.basicFishes = grid.newCellSet();
      this.firstBuddies = grid.newCellSet();
      this.tmpBuddies = grid.newCellSet();
    }

    /**
     * Returns a finned fish for the value in the sub-grid, or null.
     */
    FinnedFish findFishes(OverlappingVariant.SubGrid subGrid_,
        int value_, int cycleSize_)
    {
      this.subGrid = subGrid_;
      this.value = value_;
      this.cycleSize = cycleSize_;
      GridModel grid = _doc._grid;
      final int size = grid._gridSize;
      Arrays.fill(this.rowFlags, 0);
      Arrays.fill(this.colFlags, 0);
      this.rowIndexes.clear();
      this.colIndexes.clear();
      this.remainingCount = size;
      // -- fill flags tables
      for (int rIdx = 0; rIdx < size; rIdx++) {
        int row = subGrid_.globalRow(rIdx);
        for (int cIdx = 0; cIdx < size; cIdx++) {
          int colj = subGrid_.globalColumn(cIdx);
          CellModel cell = grid.getCellAtRowColumn(row, colj);
          if (cell.isFixed()) {
            // A fixed cell holding the value lowers remainingCount by one, so it counts only the
            // rows and columns still open for the value.
            if (cell._value == this.value) {remainingCount--;}
            continue;
          }
          if (cell.hasPossibility(this.value)) {
            // Column flags are the transpose of row flags: a candidate at local (2,5) sets bit 5
            // of rowFlags[2] and bit 2 of colFlags[5]. Int masks hold at most 32 positions.
            this.rowFlags[rIdx] |= 1 << cIdx;
            this.colFlags[cIdx] |= 1 << rIdx;
            this.rowIndexes.add(rIdx);
            this.colIndexes.add(cIdx);
          }
        }
      }
      // -- quick test
      int fin = remainingCount - this.cycleSize;
      // A fish needs at least as many fin lines as fish lines, so remainingCount must reach 2 *
      // cycleSize. For example, 7 open lines with cycleSize 4 gives fin 3, which is rejected.
      if (fin < this.cycleSize) {return null;}
      // -- scan for hidden fishes
      this.basicFishes.clear();
      for (int n = 2; n <= this.cycleSize; n++) {
        // -- row fishes
        byte result;
        // A result of 1 ends the search with no fish; any other nonzero result is a hidden subset,
        // which is removed before looking again.
        while ((result = AbstractSubSetSolver.findSubset(this.rowFlags, size, n,
            this.fishRows, this.fishColumns, false)) != 0) {
          if (result == 1) {return null;}
          // The subset's lines leave the count before the fin test, so the remaining lines alone
          // must still fit two tables.
          remainingCount -= fishRows.count();
          fin = remainingCount - this.cycleSize;
          if (fin < this.cycleSize) {return null;}
          // This clears the subset's bits from the flag tables, so the next findSubset call cannot
          // return the same subset and the loop ends.
          this.gotBasicFish();
        }
        // -- column fishes
        while ((result = AbstractSubSetSolver.findSubset(this.colFlags, size, n,
            this.fishColumns, this.fishRows, false)) != 0) {
          if (result == 1) {return null;}
          remainingCount -= fishColumns.count();
          fin = remainingCount - this.cycleSize;
          if (fin < this.cycleSize) {return null;}
          this.gotBasicFish();
        }
      }
      // -- basic rectangularity test
      int rCount = this.rowIndexes.count();
      int cCount = this.colIndexes.count();
      // After subsets are removed, the open rows and the open columns must each number exactly
      // remainingCount; otherwise no fish is built.
      if (rCount != remainingCount || cCount != remainingCount) {
        return null;
      }
      // -- build returns, start with rows based
      Arrays.fill(this.rowIdx, 0);
      Arrays.fill(this.colIdx, 0);
      int n = 0;
      // rowIdx and colIdx list the open local indexes in ascending order; only the first
      // remainingCount entries are valid.
      for (int k = rowIndexes.lowest(); k >= 0; k = rowIndexes.next(k+1)) {
        this.rowIdx[n++] = k;
      }
      n = 0;
      for (int k = colIndexes.lowest(); k >= 0; k = colIndexes.next(k+1)) {
        this.colIdx[n++] = k;
      }
      this.clear();
      FinnedFish fish = this.combineRows(0, 0, true);
      if (fish != null) {return fish;}
      // When fin equals cycleSize, only the rows-first search is run. For example, 8 open lines
      // with cycleSize 4 skip the columns-first search.
      if (fin <= this.cycleSize) {return null;}
      // The rows-first search leaves otherRowCol and firstBuddies filled, so they must be reset
      // before the columns-first search.
      this.clear();
      return this.combineColumns(0, 0, true);
    }

    /**
     * Housekeeping after finding a sub-fish: removes rows/cols, covered by it.
     */
    private void gotBasicFish()
    {
      GridModel grid = _doc._grid;
      int row, colj;
      CellModel cell;
      final int size = grid._gridSize;
      for (int k = 0; k < size; k++) {
        // Every row mask loses the subset's columns and every column mask loses its rows, so later
        // subset searches and the count test ignore them.
        this.rowFlags[k] &= ~this.fishColumns._bits;
        this.colFlags[k] &= ~this.fishRows._bits;
      }
      this.rowIndexes.minusSet(fishRows);
      this.colIndexes.minusSet(fishColumns);
      // -- dynamic cells house keeping
      for (int k = fishColumns.lowest(); k >= 0;
          k = fishColumns.next(k+1)) {
        colj = subGrid.globalColumn(k);
        for (int i = fishRows.lowest(); i >= 0;
            i = fishRows.next(i+1)) {
          row = subGrid.globalRow(i);
          cell = grid.getCellAtRowColumn(row, colj);
          // Candidate cells of a basic subset are collected so that they are never offered for
          // elimination.
          if (cell.hasPossibility(this.value)) {basicFishes.add(cell);}
        }
      }
    }

    /** clears properties, for a new try */
    void clear()
    {
      this.fishRows.clear(); this.fishColumns.clear();
      this.otherRowCol.clear();
      this.firstBuddies.clear();
    }

    /**
     * Combine indexed rows, to form a cycle table.
     * @param needsMotherCheck_ * we have enough fishRows to test
     * for mother buddies of fins.
     */
    FinnedFish combineRows(int useds_,
        int index_, boolean needsMotherCheck_)
    {
      GridModel grid = _doc._grid;
      int rIdx;
      // All open lines are placed; what remains in finBuddies after removing fish and subset cells
      // is the elimination set.
      if (useds_ == this.remainingCount) { // build suspects set and return
        FinnedFish fish = this.stack[useds_-1];
        fish.finBuddies.removeAll(fish.fishCells);
        fish.finBuddies.removeAll(this.basicFishes);
        if (fish.finBuddies.isEmpty()) {return null;}
        fish.rowsBased = false;
        fish.fishColumns = (MyBitSet) this.fishColumns.clone();
        fish.fishRows = (MyBitSet) this.otherRowCol.clone();
        fish.fishRows.minusSet(this.fishRows);
        // Stack entries are reused, so a fin set cached by getFinRowCol for an earlier result must
        // be dropped.
        fish.finRowCol = null;
        fish.subGrid = this.subGrid;
        // The cells from the first cycleSize lines are what mode 0 and mode 4 highlight.
        fish.fishCellsA = this.stack[cycleSize - 1].fishCells;
        return fish;
      } // finished recursion..
      if (needsMotherCheck_ && useds_ == cycleSize) {
        // cycle table built. (no fin found yet)
        this.otherRowCol.clear();
        int cIdx, cell_row, cell_column, rIdx1;
        for (int k = this.fishRows.lowest(); k >= 0;
            k = this.fishRows.next(k+1)) {
          this.otherRowCol.unionSet(this.rowFlags[k]);
        }
        // If the chosen rows cover only cycleSize columns, no fin column exists.
        if (otherRowCol.count() <= this.cycleSize) {return null;} // no fin possible
        this.firstBuddies.clear();
        // Candidates outside the chosen rows but in their columns bound every later finBuddies
        // set.
        for (rIdx1 = grid._gridSize; --rIdx1 >= 0;) { // first quick test
          if (this.fishRows.contains(rIdx1)) {continue;}
          cell_row = this.subGrid.globalRow(rIdx1);
          for (cIdx = this.otherRowCol.lowest(); cIdx >= 0;
              cIdx = this.otherRowCol.next(cIdx + 1)) {
            cell_column = this.subGrid.globalColumn(cIdx);
            CellModel cell = grid.getCellAtRowColumn(cell_row,
              cell_column);
            if (!cell.hasPossibility(this.value)) {continue;}
            this.firstBuddies.add(cell); // [as quick buddies test]
          }
        }
                // basic fish members cannot be eliminated
                this.firstBuddies.removeAll(this.basicFishes);
        if (this.firstBuddies.isEmpty()) { // no fin possible
          return null;
        } //.. if no unsolved *might-be-fin* buddy was found
        // The second phase continues from depth cycleSize in the other direction, without the
        // mother check.
        return combineColumns(useds_, 0, false);
      } // *first iterations for quick buddies test in one dim'n*...
      // now on to the "main" algorithm..
      FinnedFish fish = stack[useds_];
      // Each depth keeps one FinnedFish, created on first use and reused across calls; useds_
      // stays below remainingCount, which is at most the grid size.
      if (fish == null) {
        fish = stack[useds_] = new FinnedFish();
      }
      // With the mother check, enough later rows remain to reach cycleSize. For example, with
      // remainingCount 6, cycleSize 3 and useds_ 0, end is 3, leaving positions 4 and 5. Without
      // it, end follows useds_, and position remainingCount - 1 is never passed.
      int end = needsMotherCheck_?
                remainingCount - cycleSize + useds_:
                useds_;
      for (int k = index_; k <= end; k++) {
        rIdx = rowIdx[k];
        int cell_row = subGrid.globalRow(rIdx);
        if (useds_ == 0) {
          fish.clear();
        } else {
          // Each try starts from the parent depth's state, so rows tried earlier at this depth
          // leave no trace.
          fish.copyFrom(this.stack[useds_-1]);
        }
 test_row:
        {
          tmpRowCol.setSet(rowFlags[rIdx]);
          for (int cIdx = tmpRowCol.lowest(); cIdx >= 0;
              cIdx = tmpRowCol.next(cIdx + 1)) {
            int cell_column = subGrid.globalColumn(cIdx);
            CellModel cell = grid.getCellAtRowColumn(cell_row, cell_column);
            // A cell already in fishCells narrows finBuddies to its unsolved buddies; the first
            // such cell also intersects them with firstBuddies. If finBuddies becomes empty, this
            // row is rejected without recursing.
            if (fish.fishCells.add(cell)) {continue;}
            // cell is already added: skip and have more common buddies
            cell.getUnsolvedBuddies(tmpBuddies);
            if (fish.finCells.isEmpty()) {
              tmpBuddies.retainAll(firstBuddies);
              fish.finBuddies.setSet(tmpBuddies);
            } else {
              fish.finBuddies.retainAll(tmpBuddies);
            }
            if (fish.finBuddies.isEmpty()) {break test_row;}
            fish.finCells.add(cell);
          }
          fishRows.add(rIdx);
          FinnedFish found = combineRows(useds_+1, k+1, needsMotherCheck_);
          if (found != null) {return found;}
          // This backtracks so that fishRows holds only the rows on the current path.
          fishRows.remove(rIdx);
        }
      }
      // *if none found for this count
      return null;
    }

    /** same for columns..
     * @param needsMotherCheck_ * we have enough fishColumns to test
     * for mother buddies of fins.
     **/
    FinnedFish combineColumns(int useds_,
        int index_, boolean needsMotherCheck_)
    {
      GridModel grid = _doc._grid;
      int cIdx;
      if (useds_ == remainingCount) { // build suspects set and return
        FinnedFish fish = stack[useds_-1];
        fish.finBuddies.removeAll(fish.fishCells);
        fish.finBuddies.removeAll(this.basicFishes);
        if (fish.finBuddies.isEmpty()) {return null;}
        fish.rowsBased = true;
        fish.fishRows = (MyBitSet) this.fishRows.clone();
        fish.fishColumns = (MyBitSet) this.otherRowCol.clone();
        fish.fishColumns.minusSet(this.fishColumns);
        fish.finRowCol = null;
        fish.subGrid = this.subGrid;
        fish.fishCellsA = this.stack[cycleSize - 1].fishCells;
        return fish;
      } // *finished recursion..
      if (needsMotherCheck_ && useds_ == cycleSize) {
        // cycle table built. (no fin found yet)
        this.otherRowCol.clear();
        int cell_row, cell_column, cIdx1;
        for (int k = this.fishColumns.lowest(); k >= 0;
            k = this.fishColumns.next(k+1)) {
          this.otherRowCol.unionSet(this.colFlags[k]);
        }
        if (otherRowCol.count() <= this.cycleSize) {return null;} // no fin possible
        this.firstBuddies.clear();
        for (cIdx1 = grid._gridSize; --cIdx1 >= 0;) { // first quick test
          if (this.fishColumns.contains(cIdx1)) {continue;}
          cell_column = this.subGrid.globalColumn(cIdx1);
          for (int rIdx = this.otherRowCol.lowest(); rIdx >= 0;
              rIdx = this.otherRowCol.next(rIdx + 1)) {
            cell_row = this.subGrid.globalRow(rIdx);
            CellModel cell = grid.getCellAtRowColumn(cell_row,
              cell_column);
            if (!cell.hasPossibility(this.value)) {continue;}
            this.firstBuddies.add(cell); // [as quick buddies test]
          }
        }
                // basic fish members cannot be eliminated
                this.firstBuddies.removeAll(this.basicFishes);
        if (this.firstBuddies.isEmpty()) { // no fin possible
          return null;
        } //.. if no unsolved *might-be-fin* buddy was found
        // Entered from the columns-first search; the final step in combineRows then marks the fish
        // as column based.
        return combineRows(useds_, 0, false);
      } // *first iterations for quick buddies test in one dim'n*...
      // now on to the "main" algorithm..
      FinnedFish fish = stack[useds_];
      if (fish == null) {
        fish = stack[useds_] = new FinnedFish();
      }
      int end = needsMotherCheck_?
                remainingCount - cycleSize + useds_:
                useds_;
      for (int k = index_; k <= end; k++) {
        cIdx = colIdx[k];
        int cell_column = subGrid.globalColumn(cIdx);
        if (useds_ == 0) {
          fish.clear();
        } else {
          fish.copyFrom(this.stack[useds_-1]);
        }
 test_col:
        {
          tmpRowCol.setSet(colFlags[cIdx]);
          for (int rIdx = tmpRowCol.lowest(); rIdx >= 0;
              rIdx = tmpRowCol.next(rIdx + 1)) {
            int cell_row = subGrid.globalRow(rIdx);
            CellModel cell = grid.getCellAtRowColumn(cell_row, cell_column);
            if (fish.fishCells.add(cell)) {continue;}
            // cell is already added: skip and have more common buddies
            cell.getUnsolvedBuddies(tmpBuddies);
            if (fish.finCells.isEmpty()) {
              tmpBuddies.retainAll(firstBuddies);
              fish.finBuddies.setSet(tmpBuddies);
            } else {
              fish.finBuddies.retainAll(tmpBuddies);
            }
            if (fish.finBuddies.isEmpty()) {break test_col;}
            fish.finCells.add(cell);
          }
          fishColumns.add(cIdx);
          FinnedFish found = combineColumns(useds_+1, k+1, needsMotherCheck_);
          if (found != null) {return found;}
          fishColumns.remove(cIdx);
        }
      }
      // *if none found for this count
      return null;
    }
  } // class FinnedFishFinder
  //</editor-fold>

  //--------------------------------------------------------------------------
  //<editor-fold defaultstate="collapsed" desc="class FinnedFish">
  /**
   * Finned or not, single fish.
   */
  private class FinnedFish
  {
    /** all fish cells: fish + fin */
    final GridModel.CellSet fishCells;
    /** only fin cells (i.e. unfished) */
    final GridModel.CellSet finCells;
    /** remove from these cells */
    final GridModel.CellSet finBuddies;
    /** the concerned subgrid. */
    OverlappingVariant.SubGrid subGrid;
    /** are we using rows or columns ? */
    boolean rowsBased;
    MyBitSet fishRows;
    MyBitSet fishColumns;
    MyBitSet finRowCol;
    /** cells of the first cycleSize rows/columns of the fish */
    GridModel.CellSet fishCellsA;

    FinnedFish()
    {
      GridModel grid = _doc._grid;
      fishCells = grid.newCellSet();
      finCells = grid.newCellSet();
      finBuddies = grid.newCellSet();
    }

    /** clears the cell sets */
    void clear()
    {
      fishCells.clear(); finCells.clear(); finBuddies.clear();
    }

    /** copy method */
    void copyFrom(FinnedFish fish_)
    {
      fishCells.setSet(fish_.fishCells);
      finCells.setSet(fish_.finCells);
      finBuddies.setSet(fish_.finBuddies);
    }

    /** fins row or column index field bitSet */
    MyBitSet getFinRowCol()
    {
      // This is built on first use from finCells; it uses local column indexes for row-based fish
      // and local row indexes otherwise.
      if (this.finRowCol == null) {
        this.finRowCol = new MyBitSet();
                if (this.rowsBased) {
          for (CellModel cell: (Iterable<CellModel>) this.finCells) {
                        int idx = this.subGrid.localColumn(cell._column);
            this.finRowCol.add(idx);
          }
        } else {
          for (CellModel cell: (Iterable<CellModel>) this.finCells) {
            // [rows based]
                        int idx = this.subGrid.localRow(cell._row);
            this.finRowCol.add(idx);
          }
        }
      }
      return this.finRowCol;
    }

    /**
     * Returns true if the fin rows/columns do not intersect the fish rows/columns.
     */
    boolean isSashimi()
    {
      // A fish is sashimi when none of its fin lines is also one of its fish lines across the base
      // direction.
      return !this.getFinRowCol().intersects(this.rowsBased?
         this.fishColumns: this.fishRows);
    }

    /** Builds a string describing fish constraints. */
    String getConstraintsString(boolean fishRowsColumns_)
    {
      ParamString pstr;
      // true asks for the base lines and false for the cover lines: rows for a row-based fish,
      // columns otherwise.
      if (this.rowsBased == fishRowsColumns_) {
        // The local line mask is mapped to global row numbers before it is labelled.
        long rows = this.subGrid.globalRows(this.fishRows.longValue());
        pstr = new ParamString(DocFrame.resbundle, "rowsLabel");
        pstr.replaceFirst("_IDX_", GridModel.stringForRows(rows));
      } else {
        long colms = this.subGrid.globalColumns(this.fishColumns.longValue());
        pstr = new ParamString(DocFrame.resbundle, "columnsLabel");
        pstr.replaceFirst("_IDX_", GridModel.stringForColumns(colms));
      }
      return pstr.toString();
    }
  } // class FinnedFish
  //</editor-fold>

} // class FinnedFishSolver

// eof: welvavex\FinnedFishSolver.java
