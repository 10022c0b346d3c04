/*
 * Builds an exact-cover matrix over a set of cells and solves it with the inherited DLX search.
 * initSolver picks the cells, from the given collection, the additional constraint or the whole
 * grid. It then makes one CellColumn per unsolved cell, with a CellNode row per initial value at
 * index cidx*numPoss+value. Next it makes one ConstraintColumn per value of each NoDuplicate
 * constraint and links those rows into it, and wires in propagators from constraints that provide
 * them. During the search, didInstanciate and fireFoundSolution record per-cell values and
 * statistics; storeSolutions later writes the union of all solutions back into the grid. The
 * remaining methods translate cells and constraints to column indices and read or narrow their
 * live possibilities.
 */
package welvavex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * solves with DLX an arbitrary set of cells, the cells of a {@link Combiner}
 * or the entire grid.
 * Every unsolved cell gets a {@link CellColumn} whose rows are its possible values;
 * every value of a {@link AbstractConstraint.NoDuplicate} constraint gets a
 * {@link ConstraintColumn}. Constraints implementing {@link PropagatorProvider}
 * contribute propagators.
 */
public class DLXSolver extends DLX implements Runnable {

  /**
   * every object implementing this interface returns a propagator for a given DLX.
   */
  public interface PropagatorProvider {
    /**
     * A null result means the constraint adds no propagator; initSolver then leaves it out of the
     * propagator index.
     */
    Propagator getPropagator(DLXSolver dlx);
  }

  public final GridModel grid;
  /**
   * Number of values, also the stride of rows and of each constraint's block in constrColumns.
   */
  public int numPoss;
  /**
   * True when the cell collection is at least as large as the grid; selects grid-wide constraint
   * lookups and enables the innies/outies step.
   */
  public boolean wholeGrid;
  public int mNumCells;
  /**
   * Computed from the first solution in fireFoundSolution; 0 once any non-given cell needed a
   * guess.
   */
  public int mBottleneckSingles;

  public CellModel[] cells;
  /**
   * One slot per cell and value; a slot stays null for solved cells, null cells and values not
   * initially possible.
   */
  public CellNode[] rows;
  public CellColumn[] cellColumns;
  public ConstraintColumn[] constrColumns;
  /**
   * cellToIdx holds only cells that got a column; constrToColumnIdx maps a constraint to its block
   * offset, already multiplied by numPoss.
   */
  public HashMap cellToIdx, constrToColumnIdx;
  static Class propagatorProviderClass;
  static Class noDuplicateClass;

  public CellNode newCellNode(CellColumn column, int value) {
    return new CellNode(column, value);
  }
  
  public CellColumn newCellColumn(CellModel cell) {
    // Solved cells get no column, so they also get no rows and no cellToIdx entry.
    return cell.isUnsolved()? new CellColumn(cell) : null;
  }

  public class CellNode extends RowHead {
    final int value;
    public CellNode(CellColumn column, int value) {
      super(column);
      this.value = value;
    }
  }

  /** column of one cell; its rows are the possible values of the cell
   */
  public class CellColumn extends Column {
    final CellModel cell;
    /**
     * -1 while no row of this column is chosen; set and reset by didInstanciate and
     * didUninstanciate.
     */
    int curValue;
    /**
     * Union of this cell's values over every solution found in the current run.
     */
    MyBitSet allSolutions;
    /**
     * Together with numSingles, copied only from the first solution's stack entries.
     */
    int numGuesses;
    int numSingles;
    /**
     * Fixed cells are skipped when the bottleneck value is computed.
     */
    boolean isGiven;

    public CellColumn(CellModel cell) {
      super(true);
      this.cell = cell;
      this.curValue = -1;
      this.allSolutions = new MyBitSet();
      this.isGiven = cell.isFixed();
    }

    public MyBitSet getInitialPossibilities() {
      // Read once during initSolver to create this column's rows.
      return cell._possibilities;
    }

    public void clear() {
      // Called by run() so that statistics and solution sets don't carry over from an earlier run.
      this.curValue = -1;
      allSolutions.clear();
      this.numSingles = this.numGuesses = 0;
    }
  } // CellColumn

  /** column of one value of a NoDuplicate constraint
   */
  public class ConstraintColumn extends Column {
    final AbstractConstraint constraint;
    final int value;

    public ConstraintColumn(AbstractConstraint constraint, int value,
              boolean isMandatory) {
      super(isMandatory);
      this.constraint = constraint;
      this.value = value;
    }
  } // ConstraintColumn

  /** sets only the grid; initialisation is left to the caller. */
  protected DLXSolver(GridModel grid) {
    this.grid = grid;
  }

  public DLXSolver(GridModel grid, int maxSolutions) {
    this.grid = grid;
    initSolver(grid._allCells, null);
    // Set after initSolver, which resets maxSolutions to Integer.MAX_VALUE.
    this.maxSolutions = maxSolutions;
  }

  public DLXSolver(GridModel grid, Collection onCells) {
    this.grid = grid;
    initSolver(onCells, null);
  }

  public DLXSolver(Combiner comb) {
    this.grid = comb._grid;
    initSolver(comb._overCells, comb._additionalConstraint);
    // The combiner supplies both the cells and the extra constraint and listens to solver and
    // solution events.
    addSolverListener(comb);
    addSolutionListener(comb);
  }

  /**
   * @param onCells may be <tt>null</tt>. If so, the cells of <tt>addConstr</tt>
   * will be taken, or the whole grid if <tt>addConstr</tt> is <tt>null</tt> too
   */
  public DLXSolver(GridModel grid, Collection onCells, AbstractConstraint addConstr) {
    this.grid = grid;
    initSolver(onCells, addConstr);
  }

  /** reINITializes a solver about <tt>onCells</tt>
    * @param additionalConstraint If it isn't <tt>null</tt> this constraint
    * is added to the propagators and NoDuplicate constraints it belongs to.
    */
  protected void initSolver(Collection onCells, AbstractConstraint additionalConstraint) {
    this.maxSolutions = Integer.MAX_VALUE;
    if(onCells == null)
      onCells = additionalConstraint != null?
        additionalConstraint._cells : grid._allCells;
    this.mNumCells = onCells.size();
    int dim = grid._gridSize;
    this.numPoss = grid._allValues.length;
    // Any collection with at least grid._numCells cells counts as the whole grid.
    wholeGrid = mNumCells >= grid._numCells;

    // Runs before any possibilities are read, so the columns below are built from the grid as it
    // stands after this step.
    solveInniesOuties();

    Class propCls = getPropagatorClass();

    Collection propConstraints = wholeGrid?
      grid.getConstraintsOfClass(propCls)
      : grid.getConstraintsOfClass(null, propCls, null, onCells);
    // The additional constraint becomes a propagator candidate only if it implements
    // PropagatorProvider.
    if(additionalConstraint != null && propCls.isInstance(additionalConstraint))
      propConstraints.add(additionalConstraint);
    this.numPropagators = propConstraints.size();
    // Capacity n*4/3+5 stays under the 0.75 load factor, e.g. 9 propagators give 17.
    HashMap constrToPropIdx = new HashMap(numPropagators*4/3+5, 0.75F);

    propagators = new DLX.Propagator[numPropagators];
    int idx = 0;
    PropagatorProvider gip;
    DLX.Propagator ip;
    AbstractConstraint constr;
    for(Iterator iter = propConstraints.iterator(); iter.hasNext();) {
      constr = (AbstractConstraint)iter.next();
      // A constraint with unsolved cells outside onCells is skipped, so it never gets a propagator
      // index.
      if(!onCells.containsAll(constr._unsolvedCells))
        continue;
      gip = (PropagatorProvider)constr;
      ip = gip.getPropagator(this);
      if(ip != null) {
        constrToPropIdx.put(constr, new Integer(idx));
        propagators[idx++] = ip;
      }
    }
    // Counts only the stored propagators; any slots past idx stay null.
    this.numPropagators = idx; // may have been decremented
    Integer pIdx;

    this.cells = (CellModel[])onCells.toArray(new CellModel[mNumCells]);
    this.cellColumns = new CellColumn[mNumCells];
    // Row for cell cidx and value v is cidx*numPoss+v, e.g. cidx 3, numPoss 9, value 4 gives row
    // 31.
    this.rows = new CellNode[mNumCells*numPoss];
    this.cellToIdx = new HashMap(mNumCells*4/3+5, 0.75F);

    // row of cell cidx and value poss: cidx * numPoss + poss
    int pIdxOffset = numPoss;
    int rowOffset = 0;
    CellModel cell;
    CellColumn column;
    MyBitSet possItor;
    int poss;
    CellNode node;
    // rowOffset advances even for skipped cells, keeping every cell's block at cidx*numPoss.
    for(int cidx = 0; cidx < this.mNumCells; ++cidx, rowOffset += pIdxOffset) {
      cell = cells[cidx];
      if(cell == null)
        continue;
      cellColumns[cidx] = column = newCellColumn(cell);
      if(column == null)
        continue;
      cellToIdx.put(cell, new Integer(cidx));

      possItor = column.getInitialPossibilities();
      // Walks the set bits from lowest upward, creating one row per initially possible value.
      for(poss = possItor.lowest(); poss >= 0; poss = possItor.next(poss+1)) {
        rows[rowOffset + poss] = newCellNode(column, poss);
      }

      // Each column records the indices of the propagators of its cell's constraints, so the base
      // class can run them when this column changes.
      if(numPropagators > 0) {
        for(Iterator iter = cell._constraints.iterator(); iter.hasNext();) {
          constr = (AbstractConstraint)iter.next();
          pIdx = (Integer)constrToPropIdx.get(constr);
          if(pIdx != null)
            column.addPropagator(pIdx);
        }
        // The additional constraint is checked by its own cell membership rather than through the
        // cell's constraint list.
        if(additionalConstraint != null && additionalConstraint._cells.contains(cell)) {
          pIdx = (Integer)constrToPropIdx.get(additionalConstraint);
          if(pIdx != null)
            column.addPropagator(pIdx);
        }
      }
    }

    Collection noDuplicates;
    if(wholeGrid)
      noDuplicates = grid.getConstraintsOfClass(
        noDuplicateClass != null? noDuplicateClass
        : (noDuplicateClass = loadClass("welvavex.AbstractConstraint$NoDuplicate")) );
    else
      noDuplicates = grid.getAllConstraintsOfCells(onCells, null,
        noDuplicateClass != null? noDuplicateClass
        : (noDuplicateClass = loadClass("welvavex.AbstractConstraint$NoDuplicate")) ,
        2, null);
    if(additionalConstraint instanceof AbstractConstraint.NoDuplicate)
      noDuplicates.add(additionalConstraint);
    int numCnstr = noDuplicates.size();
    AbstractConstraint noDuplicate;
    AbstractConstraint[] cnstrArray = new AbstractConstraint[numCnstr];
    noDuplicates.toArray(cnstrArray);
    // Columns are laid out in this sorted order, which fixes each constraint's block offset.
    Arrays.sort(cnstrArray, AbstractConstraint.getEachOneFirstComparator());

    this.constrColumns = new ConstraintColumn[numCnstr*numPoss];
    this.constrToColumnIdx = new HashMap(numCnstr*4/3+5, 0.75F);

    int nn = 0;
    MyNumSet allMandatories = new MyBitSet();
    // Sized to the grid dimension; toArray returns a larger array if a constraint has more cells.
    CellModel[] nodeCells = new CellModel[dim];
    int[] nodeRowIdxs = new int[dim];
    int rowIdx;
    ConstraintColumn constrColumn;
    GridModel.CellSet tmpCells = null;
    for(int cidx = 0, rowOffset1 = 0; cidx < numCnstr; ++cidx, rowOffset1 += numPoss) {
      noDuplicate = cnstrArray[cidx];
      // Stores the block offset, so columnForConstraintValue adds the value directly.
      this.constrToColumnIdx.put(noDuplicate, new Integer(rowOffset1));

      nn = noDuplicate._cells.size();
      nodeCells = (CellModel[])noDuplicate._cells.toArray(nodeCells);
      for(int ii = 0; ii < nn; ++ii)
        nodeRowIdxs[ii] = rowIdxForCell(nodeCells[ii]);

      allMandatories = noDuplicate.getMandatoryInclusions(allMandatories, false);
      if(!allMandatories.isEmpty()) {
        noDuplicate.removeFixedPossibilities(allMandatories);
        // if we use a sub collection of cells, a value stays mandatory
        // only if all its unsolved cells are inside that collection
        if(!wholeGrid && !allMandatories.isEmpty()
            && !onCells.containsAll(noDuplicate._unsolvedCells)) {
          // E.g. value 5 is mandatory in a constraint, but one unsolved cell that can hold 5 lies
          // outside onCells; 5 could be placed there, so it stops being mandatory here.
          for(int poss2 = allMandatories.lowest(); poss2 >= 0; poss2 = allMandatories.next(poss2 + 1)) {
            tmpCells = noDuplicate.getUnsolvedCellsWithPossibility(poss2, tmpCells);
            if(!onCells.containsAll(tmpCells))
              allMandatories.remove(poss2);
          }
        }
      }

      // A column for a value is created only when at least one cell row holds that value;
      // otherwise its slot in constrColumns stays null.
      for(int poss2 = 0; poss2 < numPoss; ++poss2) {
        constrColumn = null;
        for(int ii = 0; ii < nn; ++ii) {
          rowIdx = nodeRowIdxs[ii];
          if(rowIdx < 0)
            continue;
          node = this.rows[rowIdx+poss2];
          if(node == null)
            continue;
          if(constrColumn == null) {
            constrColumns[rowOffset1+poss2] = constrColumn = new ConstraintColumn(noDuplicate,
                poss2, allMandatories.contains(poss2));
          }
          // The Node is linked into the constraint column and the cell row by its constructor; the
          // reference itself is not kept.
          new Node(constrColumn, node);
        }
      }
    }
  }

  /**
   * For the whole grid with sum cages, solves the innies/outies formulas
   * of one or two cells in advance, with logging switched off.
   */
  protected void solveInniesOuties() {
    // maxInnies is min(gridSize/2, 4), e.g. 9 gives 4 and 6 gives 3.
    if(wholeGrid && grid.hasAnySumCages()) {
      ArrayList iobGrp;
      InniesOutiesGroup iob;
      DocFrame doc = grid._doc;
      boolean isLog = doc.logOff;
      // Logging is switched off here and the previous flag is restored in finally, even when a
      // conflict is thrown.
      doc.logOff = true;
      int maxInnies = Math.min(grid._gridSize/2, 4);
      try {
        for(int numCells = 1; numCells <= maxInnies; ++numCells) {
          iobGrp = grid.getInniesOutiesGroups(numCells);
          for(int ii = 0, sz = iobGrp.size(); ii < sz; ++ii) {
            iob = (InniesOutiesGroup)iobGrp.get(ii);
            // Only groups with a collection and no overlaps are used.
            if(iob._collection != null && iob.countOverlaps() == 0) {
              AbstractIOFormula nb;
              int nbCells;
              nb = iob.getInnies();
              if(nb != null && !nb.isSolvedOrEmpty()) {
                nbCells = nb.getNumCells();
                // Only formulas over one or two cells are solved in advance.
                if(nbCells >= 1 && nbCells <= 2)
                  nb.doSolve(grid.getSplitCagesCollection());
              }
              nb = iob.getOuties();
              if(nb != null && !nb.isSolvedOrEmpty()) {
                nbCells = nb.getNumCells();
                if(nbCells >= 1 && nbCells <= 2)
                  nb.doSolve(grid.getSplitCagesCollection());
              }
            }
          }
        }
      } catch(GridModel.ConflictException cEx) {
        // Wrapped as unchecked because initSolver and the constructors declare no checked
        // exceptions.
        throw new RuntimeException(cEx);
      } finally {
        doc.logOff = isLog;
      }
    }
  }
  public int columnIdxForCell(CellModel cell) {
    Object ret = cellToIdx.get(cell);
    // -1 for cells without a column: solved cells or cells outside the solver.
    return ret == null? -1 : ((Integer)ret).intValue();
  }

  public CellColumn columnForCell(CellModel cell) {
    Object ret = cellToIdx.get(cell);
    if(ret == null)
      return null;
    int cidx = ((Integer)ret).intValue();
    return cellColumns[cidx];
  }

  /** Not the column index
    * but {Column IDX * <tt>numPoss</tt>}{= row idx}.
    */
  public int rowIdxForCell(CellModel cell) {
    Object ret = cellToIdx.get(cell);
    // Row block start, e.g. column index 2 with numPoss 9 gives 18.
    return ret == null? -1 : ((Integer)ret).intValue() * this.numPoss;
  }

  public CellNode rowForCellValue(CellModel cell, int value) {
    Object ret = cellToIdx.get(cell);
    if(ret == null)
      return null;
    int cidx = ((Integer)ret).intValue();
    int rowIdx = cidx * numPoss;
    // May return null when the value was not an initial possibility of the cell.
    return rows[rowIdx+value];
  }

  public int columnIdxForConstraint(AbstractConstraint nodup) {
    Object ret = this.constrToColumnIdx.get(nodup);
    return ret == null? -1 : ((Integer)ret).intValue();
  }

  public ConstraintColumn columnForConstraintValue(AbstractConstraint nodup, int value) {
    Object ret = this.constrToColumnIdx.get(nodup);
    if(ret == null)
      return null;
    int cidx = ((Integer)ret).intValue();
    // The stored index is already the block offset, so the value is simply added.
    return constrColumns[cidx+value];
  }

  /** writes the current possibilities of a cell into <tt>possibilities</tt>.
    * @return <tt>true</tt>: the cell has a column and there are allowed values for it
    */
  public boolean getCellPossibilities(CellModel cell, MyBitSet possibilities) {
    return getCellPossibilities(columnForCell(cell), possibilities);
  }

  public boolean getCellPossibilities(int columnIdx, MyBitSet possibilities) {
    possibilities.clear();
    if(columnIdx < 0)
      return false;
    return getCellPossibilities(this.cellColumns[columnIdx], possibilities);
  }

  public boolean getCellPossibilities(CellColumn col, MyBitSet possibilities) {
    possibilities.clear();
    if(col == null)
      return false;

    // In state 1 the cell's value comes from curValue; the mask holds just that bit, e.g. curValue
    // 3 gives 8.
    if(col.state == 1) {
      possibilities.setSet(1 << col.curValue);
      return true;
    }
    // Collects the values of the rows still linked under the column.
    for(Node node = col.down; node != col; node = node.down)
      possibilities.add(((CellNode)node).value);
    return !possibilities.isEmpty();
  }

  /** disables every possibility of a cell that is not in <tt>possibilities</tt>;
    * solved cells stay untouched.
    */
  public void setCellPossibilities(CellModel cell, MyBitSet possibilities) {
    setCellPossibilities(columnForCell(cell), possibilities);
  }

  public void setCellPossibilities(int columnIdx, MyBitSet possibilities) {
    if(columnIdx < 0)
      return;
    setCellPossibilities(this.cellColumns[columnIdx], possibilities);
  }

  public void setCellPossibilities(CellColumn column, MyBitSet possibilities) {
    // Columns in state 1 and missing columns are left unchanged.
    if(column == null || column.state == 1)
      return;
    for(Node node = column.down; node != column; node = node.down)
      if(!possibilities.contains(((CellNode)node).value))
        node.disableRow();
  }

  /** removes from one column the possibilities in <tt>poss</tt>;
    * solved cells stay untouched.
    */
  public void disableCellPossibilities(CellModel cell, MyBitSet poss) {
    disableCellPossibilities(columnForCell(cell), poss);
  }

  public void disableCellPossibilities(int columnIdx, MyBitSet poss) {
    if(columnIdx < 0)
      return;
    disableCellPossibilities(this.cellColumns[columnIdx], poss);
  }

  public void disableCellPossibilities(CellColumn column, MyBitSet poss) {
    if(column == null || column.state == 1)
      return;
    for(Node node = column.down; node != column; node = node.down)
      if(poss.contains(((CellNode)node).value))
        node.disableRow();
  }

  public void disableValueForCell(CellColumn column, int val) {
    if(column == null || column.state == 1)
      return;
    for(Node node = column.down; node != column; node = node.down)
      if(val == ((CellNode)node).value) {
        node.disableRow();
        // Each value has at most one row per column, so the scan stops at the first match.
        return;
      }
  }

  public void disableValueForCell(CellModel cell, int val) {
    CellNode node;
    // Finds the row directly by index instead of scanning the column.
    if((node = rowForCellValue(cell, val)) != null
        && node.col.state != 1)
      node.disableRow();
  }

  /**
    * @return <tt>true</tt> if the constraint has columns in this solver.
    * @see #getCellPossibilities
    */
  public boolean getConstraintPossibilities(AbstractConstraint nodup,
      MyBitSet valuesPossible, MyBitSet mandatoryVals) {
    return getConstraintPossibilities(columnIdxForConstraint(nodup),
                                      valuesPossible, mandatoryVals);
  }

  public boolean getConstraintPossibilities(int columnIdx,
      MyBitSet valuesPossible, MyBitSet mandatoryVals) {
    Column column;
    valuesPossible.clear();
    mandatoryVals.clear();
    if(columnIdx < 0)
      return false;
    for(int poss = 0; poss < this.numPoss; ++poss) {
      column = this.constrColumns[columnIdx+poss];
      if(column == null)
        continue;
      // A value counts as possible when its column is not in state 2 and still has rows or is in
      // state 1; it counts as mandatory when rowHead is set or state is 1.
      if(column.state != 2 && (column.numRows > 0 || column.state == 1)) {
        valuesPossible.add(poss);
        if(column.rowHead != null || column.state == 1)
          mandatoryVals.add(poss);
      }
    }
    // Returns true for any known constraint, even if all of its value slots are null.
    return true;
  }

  /**
    * @see #setCellPossibilities
    * @param valuesPossible the columns of these values get disabled.
    * @param mandatoryVals the columns of these values are made mandatory.
    */
  public void setConstraintPossibilities(AbstractConstraint constrNode,
      MyBitSet valuesPossible, MyBitSet mandatoryVals) {
    setConstraintPossibilities(columnIdxForConstraint(constrNode), valuesPossible, mandatoryVals);
  }

  public void setConstraintPossibilities(int columnIdx,
      MyBitSet valuesPossible, MyBitSet mandatoryVals) {
    if(columnIdx < 0)
      return;
    Column column;
    for(int val = valuesPossible.lowest(); val >= 0; val = valuesPossible.next(val+1)) {
      column = this.constrColumns[columnIdx+val];
      if(column != null)
        column.disableColumn();
    }
    for(int val = mandatoryVals.lowest(); val >= 0; val = mandatoryVals.next(val+1))
      this.constrColumns[columnIdx+val].setMandatory();
  }

  public void storeSolutions() {
    // Without a solution the grid is left untouched.
    if(numSolutions == 0)
      return;
    // Observers are detached during the writes and reattached in finally only if they had been
    // removed.
    boolean gridObservErs = this.grid.removeAllObservers();
    try {
      CellModel cell;
      CellColumn column;
      MyBitSet poss;
      for(int idx = this.cellColumns.length; --idx >= 0; ) {
        column = this.cellColumns[idx];
        if(column == null)
          continue;
        cell = column.cell;
        poss = column.allSolutions;
        // One value across all solutions fixes the cell; otherwise the union becomes its
        // possibilities, e.g. solutions with 2 and 7 leave {2,7}.
        if(poss.count() == 1) {
          cell.setValue(poss.lowest());
        }
        else {
          cell.setPossibilities(poss);
        }
      }
    } finally {
      if(gridObservErs)
        this.grid.addAllObservers();
    }
  }

  protected void fireFoundSolution() {
    // Counts only cells that have a column, i.e. the unsolved ones.
    int numCells = cellToIdx.size();
    if(numSolutions == 1) {
      mBottleneckSingles = numCells;
    }
    RowHead rowHead;
    StackEntry entry = solutionStack;
    CellColumn cellColumn;
    int level = 0;
    // Walks the solution stack; level is each entry's position from its top.
    while(entry != null) {
      rowHead = entry.row.rowHead;
      if(rowHead instanceof CellNode) {
        cellColumn = (CellColumn)rowHead.col;
        cellColumn.allSolutions.add(((CellNode)rowHead).value);
        if(numSolutions == 1) {
          cellColumn.numGuesses = entry.numGuesses;
          cellColumn.numSingles = entry.numSingles;
          // A guess at any non-given cell drops the bottleneck to 0; otherwise it keeps the
          // smallest numSingles that is also below level-5, e.g. an entry at level 8 with 2
          // singles qualifies because 2 < 3.
          if(mBottleneckSingles > 0 && !cellColumn.isGiven) {
            if(entry.numGuesses > 0) {
              mBottleneckSingles = 0;
            } else if(entry.numSingles < mBottleneckSingles && entry.numSingles < level-5) {
              mBottleneckSingles = entry.numSingles;
            }
          }
        }
      }
      entry = entry.next;
      ++level;
    }
    // Listeners are notified only after this solution's values and statistics are recorded.
    super.fireFoundSolution();
  }

  protected DLX.Node didInstanciate(DLX.Node acceptedNode) {
    DLX.RowHead rowHead = acceptedNode.rowHead;
    // For a cell row, the chosen value is stored in its column and the row head is returned; other
    // nodes are returned unchanged.
    if(rowHead instanceof CellNode) {
      ((CellColumn)rowHead.col).curValue = ((CellNode)rowHead).value;
      return rowHead;
    }
    return acceptedNode;
  }

  protected DLX.Node didUninstanciate(DLX.Node node) {
    DLX.RowHead rowHead = node.rowHead;
    if(rowHead instanceof CellNode) {
      ((CellColumn)rowHead.col).curValue = -1;
      return rowHead;
    }
    return node;
  }

  public void run() {
    // Statistics must be reset before each run, or allSolutions would merge results of earlier
    // runs.
    for(int ii = cellColumns.length; --ii >= 0; ) {
      if(cellColumns[ii] != null)
        cellColumns[ii].clear();
    }
    super.run();
  }

  /** {@link #propagatorProviderClass} */
  public Class getPropagatorClass() {
    // loaded lazily
    return propagatorProviderClass != null? propagatorProviderClass
      : (propagatorProviderClass = loadClass("welvavex.DLXSolver$PropagatorProvider"));
  }

  /** loads a class by name; a missing class raises a NoClassDefFoundError */
  static Class loadClass(String name) {
    try {
      // Looks the class up by its binary name; a ClassNotFoundException becomes a
      // NoClassDefFoundError with it as the cause.
      return Class.forName(name);
    } catch(ClassNotFoundException e) {
      NoClassDefFoundError err = new NoClassDefFoundError();
      err.initCause(e);
      throw err;
    }
  }

} // DLXSolver
