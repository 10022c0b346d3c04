/*
 * Checks that at least one cell of the group holds a value from _numSet. It provides a display
 * name and a propagator for the DLX solver. getPropagator returns a new DLXPropagator on each
 * call. The solver calls solverStarted, then paired didInstanciate/didUninstanciate calls around
 * revise checks, then isValidSolution. Once _solverCellCol is null, every callback accepts, which
 * is how the propagator switches itself off when the rule is already met or a cell cannot be
 * followed.
 */
package welvavex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class AtLeastOneOfInference
  extends AbstractInference
  implements DLXSolver.PropagatorProvider, Serializable
{
  static final long serialVersionUID = 0x1;

  public AtLeastOneOfInference(GridModel gridModel,
			       Collection cells, MyNumSet numSet) {
    super(gridModel, cells, numSet);
  }


  public String getDisplayName() {
    if (displayName == null) {
      // Built once and cached in displayName; the set values are joined with | inside "=
      // {(...)..}".
      StringBuffer name = _grid.getCellsListLabel(_cells);
      name.append(" = {(").append(_grid.stringForPossibilities(_numSet, "|"))
	.append(")..}");
      displayName = name.toString();
    }
    return displayName;
  }



  /**
   * The propagator keeps track of the values instanciated in the cells,
   * and fails as soon as no remaining cell can take one of the
   * required values.
   */
  public DLX.Propagator getPropagator(DLXSolver solver) {
    return new DLXPropagator();
  }




  private class DLXPropagator implements DLX.Propagator {
    /**
     * Solver columns of the cells that take part in the search, packed from index 0; a null slot
     * ends the scans in revise.
     */
    private DLXSolver.CellColumn _solverCellCol[];
    private boolean isSatisfied;
    /**
     * Cells that have a column and are not yet instantiated.
     */
    private int dlxNumCells;
    private MyBitSet dlxInEnabledPoss;
    /**
     * Values placed in the group so far: fixed values outside the set plus the value of each
     * instantiated row.
     */
    private MyNumSet _solverPoss;


    public void solverStarted(DLX dlx) {
      DLXSolver solver = (DLXSolver) dlx;
      dlxNumCells = _cells.size();
      dlxInEnabledPoss = new MyBitSet();
      _solverPoss = newNumSet();
      _solverCellCol = new DLXSolver.CellColumn[dlxNumCells];
      isSatisfied = false;

      int i = 0;
      for (Iterator iter = _cells.iterator(); iter.hasNext(); ) {
	CellModel cell = (CellModel) iter.next();
	DLXSolver.CellColumn cellCol = solver.columnForCell(cell);
	if (cellCol != null) {
	  _solverCellCol[i++] = cellCol;
	} else {
	  dlxNumCells--;
	  // A fixed cell that already holds a set value meets the rule outright. A cell with no column
	  // that is not fixed cannot be tracked. Both cases switch the propagator off.
	  if (cell.isFixed()) {
	    if (_numSet.contains(cell._value)) {
	      solverFinished(solver);
	      isSatisfied = true;
	      return;
	    } else {
	      _solverPoss.add(cell._value);
	    }
	  } else {
	    solverFinished(solver);
	    isSatisfied = true;
	    return;
	  }
	}
      }
    }

    public void solverFinished(DLX dlx) {
      _solverCellCol = null;
      dlxInEnabledPoss = null;
      _solverPoss = null;
    }


    public void didInstanciate(DLX dlx, DLX.Node instancedRow) {
      if (_solverCellCol == null)
	return;
      dlxNumCells--;
      _solverPoss.add(((DLXSolver.CellNode)instancedRow).value);
      isSatisfied = _numSet.intersects(_solverPoss);
    }

    public void didUninstanciate(DLX dlx, DLX.Node uninstancedRow) {
      if (_solverCellCol == null)
	return;
      dlxNumCells++;
      _solverPoss.remove(((DLXSolver.CellNode)uninstancedRow).value);
      isSatisfied = _numSet.intersects(_solverPoss);
    }



    public boolean revise(DLX dlx) {
      if (_solverCellCol == null)
	return true;
      if (isSatisfied) {
	return true;
      }
      if (dlxNumCells == 0) {
	return false;
      }

      DLXSolver solver = (DLXSolver) dlx;
      DLXSolver.CellColumn cellCol;

      // Fast case: only one possible insanciation (and not yet found)
      if (dlxNumCells == 1) {

	// Nothing placed so far is in the set and one open cell is left, so that cell is narrowed to
	// _numSet. Example: set {3,5}, two cells placed as 1 and 2, so the last cell may only take 3
	// or 5.
	dlxInEnabledPoss.setSet(_numSet);

	int i = 0;
	for ( ; i < _solverCellCol.length && (cellCol=_solverCellCol[i]) != null; i++) {
	  if (cellCol.state == 0) {
	    solver.setCellPossibilities(cellCol, dlxInEnabledPoss);
	  }
	}
	return true;

      } else {
	// We need to find at least one instanciation
	// that appears in our number set
	int i = 0;
	for ( ; i < _solverCellCol.length && (cellCol=_solverCellCol[i]) != null; i++) {
	  if (cellCol.state == 0) {
	    // A false return from getCellPossibilities fails the branch; otherwise one open cell that
	    // can still take a set value is enough.
	    if (! solver.getCellPossibilities(cellCol, dlxInEnabledPoss)) {
	      return false;
	    }
	    if (_numSet.intersects(dlxInEnabledPoss)) {
	      return true;
	    }
	  }
	}
	return false;
      }
    }

    public boolean isValidSolution(DLX dlx) {
      return (_solverCellCol == null ? true : isSatisfied);
    }
  }
}
