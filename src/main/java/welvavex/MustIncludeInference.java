package welvavex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Constraint requiring each value in _numSet to appear in at least one of its cells. It checks
 * this against cell possibilities and also enforces it during a DLX search through the propagator
 * below.
 */
public class MustIncludeInference
  extends AbstractInference
  implements Serializable, DLXSolver.PropagatorProvider
{
    /** Java object serialization
     */
  static final long serialVersionUID = 1;
  
    /** constructor: this class.
     * @param grid the game grid. mandatory
     * @param cells cells of the constraint mandatory
     * @param num possibility that must be included. mandatory
     */
  public MustIncludeInference(GridModel grid, Collection cells,
                              int num)
  {
    super(grid, cells);
    _numSet.add(num);
  }
  
    /** constructor: this class.
     * @param grid the game grid. mandatory
     * @param cells cells of the constraint mandatory
     * @param numSet possibilities that must be included.
     *        should contain at least one valid possibility. mandatory
     */
  public MustIncludeInference(GridModel grid, Collection cells, MyNumSet numSet)
  {
    super(grid, cells, numSet);
  }
  
    /** get a label identifying this constraint to the user.
     */
  public String getDisplayName()
  {
    if (displayName == null) {
      StringBuffer b = _grid.getCellsListLabel(_cells);
      b.append(" = {").append(_grid.stringForPossibilities(_numSet)).append("..}");
      displayName = b.toString();
    }
    
    return displayName;
  }

  /**
   * Returns false only when all cells differ and the value is already required. Otherwise it adds
   * the value, drops the cached label so it is rebuilt, and notifies listeners.
   */
  public boolean addMandatoryInclusion(int num)
  {
    if (_allNeq && _numSet.contains(num))
      return false;

    _numSet.add(num);
    displayName = null;
    fireConstraintChanged(0);
    return true;
  }

  public boolean addMandatoryInclusion(MyNumSet numSet)
  {
    if (_allNeq && numSet.subsetOf(_numSet))
      return false;

    _numSet.addSet(numSet);
    displayName = null;
    fireConstraintChanged(0);
    return true;
  }

  public void checkConflicts()
    throws GridModel.ConflictException
  {
    if (DocFrame.autoPropagateConstraints == false)
      return;

    MyNumSet union = newNumSet();

    Iterator it = _cells.iterator();
    while (it.hasNext()) {
      CellModel ci = (CellModel) it.next();
      union.addSet(ci._possibilities);
    }

    // Every required value must still be possible in some cell; the exception carries the values
    // that no cell can take.
    if (_numSet.subsetOf(union) == false) {
      MyNumSet mani = (MyNumSet) _numSet.clone();
      mani.minusSet(union);
      throw new AbstractConstraint.MissingMandatoryException(mani);
    }
  }
  
  /**
   * During a DLX search, tracks the values already placed in the cells and how many cells are
   * still open.
   */
  private class DLXPropagator implements DLX.Propagator
  {
    private int dlxNumCells;

    private DLXSolver.CellColumn [] _solverCellCol;

    private MyBitSet dlxInEnabledPoss;
    private MyNumSet _solverPoss;

    private MyNumSet revisePoss;

    private boolean isSatisfied;

    /** How many cells hold each value; a value leaves _solverPoss when its count drops to 0. */
    private int[] placedCount;
		  
    public void solverStarted(DLX solver)
    {
      DLXSolver s = (DLXSolver) solver;

      dlxNumCells = _cells.size();
      dlxInEnabledPoss = new MyBitSet();

      _solverPoss = newNumSet();
      placedCount = new int[_grid._intValues.length];

      _solverCellCol
	= new DLXSolver.CellColumn[dlxNumCells];

      revisePoss = newNumSet();
      isSatisfied = false;

      int k = 0;
      Iterator it = _cells.iterator();
      while(it.hasNext()) {
	CellModel cell = (CellModel)it.next();
	DLXSolver.CellColumn c = s.columnForCell(cell);
	// Filled from index 0; unused trailing slots stay null, and the loops in revise stop there.
	if (c != null)
	  _solverCellCol[k++] = c;
	else {
	  dlxNumCells--;
	  // A fixed cell outside the solver already supplies its value. An unfixed cell without a
	  // column makes the constraint unmanaged: its state is cleared and every later callback
	  // returns early.
	  if (cell.isFixed()) {
	    _solverPoss.add(cell._value);
	    placedCount[cell._value]++;
	  }
	  else {
            solverFinished(solver);
	    isSatisfied = true;
	    return;
	  }
	}
      }
      
      isSatisfied = _numSet.subsetOf(_solverPoss);
    }

    public void solverFinished(DLX solver)
    {
      dlxInEnabledPoss = null;

      _solverCellCol = null;
      _solverPoss = null;

      revisePoss = null;
    }

    public void didInstanciate(DLX solver, DLX.Node n)
    {
      if (_solverCellCol == null)
        return;

      // One fewer open cell; the placed value now counts toward the required set.
      dlxNumCells--;
      _solverPoss.add(((DLXSolver.CellNode)n).value);
      placedCount[((DLXSolver.CellNode)n).value]++;
      
      isSatisfied = _numSet.subsetOf(_solverPoss);
    }

    public void didUninstanciate(DLX solver, DLX.Node n)
    {
      if (_solverCellCol == null)
        return;

      dlxNumCells++;
      if (--placedCount[((DLXSolver.CellNode)n).value] == 0)
        _solverPoss.remove(((DLXSolver.CellNode)n).value);
      
      isSatisfied = _numSet.subsetOf(_solverPoss);
    }

    /* Check if possibilities imposed by this constraint can still
       be satisfied. This may change the possibilities of the
       cells, by using {@link DLXSolver#setCellPossibilities
       DLXSolver.setCellPossibilities()} but it cannot remove
       {@link DLXSolver#eliminate
       values} itself. This will be done by the {@link
       DLX.Column#choose DLX} solver.
     *
     * @return <code>false</code> if this constraint cannot be
     *          satisfied anymore. Return <code>true</code>
     *          otherwise.
     */
    public boolean revise(DLX solver)
    {
      if (_solverCellCol == null)
        return true;

      if (isSatisfied)
        return true;
      
      if (dlxNumCells == 0)
        return false;

      DLXSolver s = (DLXSolver) solver;

      // Values still required but not yet placed.
      revisePoss.setSet(_numSet);
      revisePoss.minusSet(_solverPoss);
      int s1 = revisePoss.count();
      
      // Each open cell can supply at most one value. Example: {3,5,8} still needed with two open
      // cells cannot be met. With {3,5} needed and two open cells, each open cell is limited to
      // {3,5}.
      if (s1 > dlxNumCells)
	return false;

      else if (s1 == dlxNumCells) {
	dlxInEnabledPoss.setSet(revisePoss);
	for(int i = 0; i < _solverCellCol.length; ++i) {
	  DLXSolver.CellColumn cell = _solverCellCol[i];
	  if (cell == null)
	    break;
	
	  if (cell.state == 0) {
	    s.setCellPossibilities(cell, dlxInEnabledPoss);
	  }
	}
	return true;
      }
	
      // Otherwise succeed as soon as the placed values plus those still possible in open cells
      // cover the required set. revisePoss is reused here as scratch for that union.
      revisePoss.setSet(_solverPoss);

      for(int i = 0; i < _solverCellCol.length; ++i) {
	DLXSolver.CellColumn cell = _solverCellCol[i];
	if (cell == null)
	  break;
	
	if (cell.state == 0) {
	  if (s.getCellPossibilities(cell, dlxInEnabledPoss) == false)
	    return false;

	  revisePoss.addSet(dlxInEnabledPoss);
	  
	  if (_numSet.subsetOf(revisePoss))
	    return true;
	}
      }

      return false;
    }

    public boolean isValidSolution(DLX solver)
    {
      if (_solverCellCol == null)
        return true;
      return isSatisfied;
    }
  }

  public DLX.Propagator getPropagator(DLXSolver solver)
  {
    return new DLXPropagator();
  }
}
