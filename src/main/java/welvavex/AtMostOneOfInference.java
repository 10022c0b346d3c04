/*
 * Limits the cells of the group to at most one distinct value from _numSet. In the DLX solver, the
 * first row that places a set value disables the other set values in every open column. revise and
 * isValidSolution always succeed, so this disabling is the whole check inside the solver.
 * cellChanged narrows the grid model the same way when the user fixes a cell.
 */
package welvavex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class AtMostOneOfInference
  extends AbstractInference
  implements DLXSolver.PropagatorProvider, CellModel.CellListener, Serializable
{
  static final long serialVersionUID = 0x1;


  public AtMostOneOfInference(GridModel gridModel,
			      Collection cells, MyNumSet numSet) {
    super(gridModel, cells, numSet);
  }



  public String getDisplayName() {
    if (displayName == null) {
      StringBuffer name = _grid.getCellsListLabel(_cells);
      name.append(" <> {").append(_grid.stringForPossibilities(_numSet))
	.append("..}");
      displayName = name.toString();
    }
    return displayName;
  }


  public DLX.Propagator getPropagator(DLXSolver solver) {
    return new DLXPropagator();
  }



  private class DLXPropagator implements DLX.Propagator {
    private DLXSolver.CellColumn _solverCellCol[];
    private boolean didFilter;
    private MyBitSet dlxDisabledPoss;
    private MyNumSet _solverPoss;


    public void solverStarted(DLX dlx) {
      DLXSolver solver = (DLXSolver) dlx;
      int numCells = _cells.size();
      dlxDisabledPoss = new MyBitSet();
      _solverPoss = newNumSet();
      _solverCellCol = new DLXSolver.CellColumn[numCells];
      didFilter = false;

      int i = 0;
      for (Iterator iter = _cells.iterator(); iter.hasNext(); ) {
	CellModel cell = (CellModel) iter.next();
	DLXSolver.CellColumn cellCol = solver.columnForCell(cell);
	if (cellCol != null) {
	  _solverCellCol[i++] = cellCol;
	} else {
	  // A fixed cell already holding a set value, or an unfixed cell without a column, switches
	  // the propagator off for this run.
	  if (cell.isFixed()) {
	    if (_numSet.contains(cell._value)) {
	      solverFinished(solver);
	      return;
	    }
	  } else {
	    solverFinished(solver);
	    return;
	  }
	}
      }
    }

    public void solverFinished(DLX dlx) {
      dlxDisabledPoss = null;
      _solverCellCol = null;
      _solverPoss = null;
    }


    public void didInstanciate(DLX dlx, DLX.Node instancedRow) {
      if (_solverCellCol == null)
	return;
      // Filtering runs once until cleared: the placed value stays allowed and the other set values
      // are disabled. Example: set {2,5,7}, a row placing 5 disables 2 and 7 in open columns.
      if (!didFilter && _numSet.contains(((DLXSolver.CellNode)instancedRow).value)) {
	DLXSolver solver = (DLXSolver) dlx;

	didFilter = true;

	_solverPoss.setSet(_numSet);
	_solverPoss.remove(((DLXSolver.CellNode)instancedRow).value);

	dlxDisabledPoss.setSet(_solverPoss);

	int i = 0;
	for (DLXSolver.CellColumn cellCol; i < _solverCellCol.length && (cellCol=_solverCellCol[i]) != null; i++) {
	  if (cellCol.state == 0) {
	    solver.disableCellPossibilities(cellCol, dlxDisabledPoss);
	  }
	}
      }
    }

    public void didUninstanciate(DLX dlx, DLX.Node uninstancedRow) {
      // Any undone row whose value is in the set clears didFilter, so the next placement of a set
      // value filters again.
      if (didFilter
	  && _numSet.contains(((DLXSolver.CellNode)uninstancedRow).value))
      {
	didFilter = false;
      }
    }



    public boolean revise(DLX dlx) {
      return true;
    }

    public boolean isValidSolution(DLX dlx) {
      return true;
    }
  }



  public void cellChanged(CellModel model, int action, int oldValue,
			  int actionDepth)
  {
    super.cellChanged(model, action, oldValue, actionDepth);

    if (oldValue != model._value
	&& model.isFixed()
	&& DocFrame.autoPropagateConstraints
	&& _collection != null
	&& _numSet.contains(model._value))
    {
      // Now exclude the other values of the set from all (other) cells
      // (not the current one !)

      MyNumSet propagatedNums = (MyNumSet) _numSet.clone();
      // The fixed value is the only set value left allowed in the other unsolved cells.
      propagatedNums.remove(model._value);

      for (Iterator iter = _unsolvedCells.iterator(); iter.hasNext(); ) {
	CellModel cell = (CellModel) iter.next();
	if (cell != model) {
	  cell.removePossibilities(propagatedNums);
	}
      }
    }
  }

}
