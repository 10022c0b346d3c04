/*
 * Limits the cells of the group to at most _atMostN distinct values from _numSet, both inside the
 * DLX solver and through propagation when the user fixes cells. The DLX propagator counts each set
 * value the first time a row places it. When the count reaches the limit, it disables the unused
 * set values in every open column. Undoing a counted row lowers the count again. cellChanged
 * narrows the grid model the same way after a cell is fixed.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class AtMostNOfInference
  extends AbstractInference
  implements DLXSolver.PropagatorProvider, CellModel.CellListener, Serializable
{
  static final long serialVersionUID = 0x1;

  /**
   * Number of distinct set values allowed; the only field this class writes in its own
   * serialization.
   */
  private int _atMostN;


  public AtMostNOfInference(GridModel gridModel,
			    Collection cells, MyNumSet numSet,
			    int atMostN) {
    super(gridModel, cells, numSet);
    _atMostN = atMostN;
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
    /**
     * Set values not yet used; each value removed here adds one to numInstances, and each value
     * restored takes one away.
     */
    private MyNumSet _solverPoss;
    private int numInstances;

    // Don't care about the cells ordering
    private HashSet _instanciatedRows;

    public void solverStarted(DLX dlx) {
      DLXSolver solver = (DLXSolver) dlx;
      int numCells = _cells.size();
      dlxDisabledPoss = new MyBitSet();
      _solverPoss = (MyNumSet) _numSet.clone();
      _instanciatedRows = new HashSet();
      _solverCellCol = new DLXSolver.CellColumn[numCells];
      didFilter = false;
      numInstances = 0;

      int i = 0;
      for (Iterator iter = _cells.iterator(); iter.hasNext(); ) {
	CellModel cell = (CellModel) iter.next();
	DLXSolver.CellColumn cellCol = solver.columnForCell(cell);
	if (cellCol != null) {
	  _solverCellCol[i++] = cellCol;
	} else {
	  // Fixed cells outside the search count their set value up front; an unfixed cell without a
	  // column switches the propagator off.
	  if (cell.isFixed()) {
	    if (_solverPoss.contains(cell._value)) {
	      _solverPoss.remove(cell._value);
	      numInstances++;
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
      _instanciatedRows = null;
    }



    public void didInstanciate(DLX dlx, DLX.Node instancedRow) {
      if (_solverCellCol == null)
	return;
      int rowVal = ((DLXSolver.CellNode)instancedRow).value;
      // A set value is counted only the first time it is placed, and only before filtering starts;
      // the row is recorded so its undo can be matched. Example: set {1,2,3,4}, limit 2, rows
      // placing 1 then 3 bring the count to 2 and disable 2 and 4 in every open column.
      if (!didFilter && _solverPoss.contains(rowVal)) {
	_instanciatedRows.add(instancedRow);
	_solverPoss.remove(rowVal);
	numInstances++;
	if (numInstances == _atMostN) {
	  didFilter = true;

	  dlxDisabledPoss.setSet(_solverPoss);

	  DLXSolver solver = (DLXSolver) dlx;
	  int i = 0;
	  for (DLXSolver.CellColumn cellCol; i < _solverCellCol.length && (cellCol=_solverCellCol[i]) != null; i++) {
	    if (cellCol.state == 0) {
	      solver.disableCellPossibilities(cellCol, dlxDisabledPoss);
	    }
	  }
	}
      }
    }

    public void didUninstanciate(DLX dlx, DLX.Node uninstancedRow) {
      if (_solverCellCol == null)
	return;

      // Only the rows recorded by didInstanciate() are of interest
      if (_instanciatedRows.remove(uninstancedRow)) {

	// The value goes back into the unused set, and once the count is below the limit, filtering
	// can run again on a later placement.
	int rowVal = ((DLXSolver.CellNode)uninstancedRow).value;
	_solverPoss.add(rowVal);
	numInstances--;
	if (didFilter && numInstances < _atMostN) {
	  didFilter = false;
	}
      }
    }



    /**
     * Filtering happens in didInstanciate; these checks reject once more set values are used than
     * allowed.
     */
    public boolean revise(DLX dlx) {
      // Also fails when fixed cells alone already hold more set values than the limit.
      return _solverCellCol == null || numInstances <= _atMostN;
    }

    public boolean isValidSolution(DLX dlx) {
      return _solverCellCol == null || numInstances <= _atMostN;
    }
  }





  public void cellChanged(CellModel model, int action, int oldValue,
			  int actionDepth)
  {
    super.cellChanged(model, action, oldValue, actionDepth);

    // Runs only when a cell was just fixed to a new value from the set, automatic propagation is
    // on and _collection is set.
    if (oldValue != model._value
	&& model.isFixed()
	&& DocFrame.autoPropagateConstraints
	&& _collection != null
	&& _numSet.contains(model._value))
    {

      MyNumSet fixedNums = getFixedPossibilities();
      fixedNums.intersectSet(_numSet);
      // Acts only when the fixed set values reach the limit exactly. Example: set {1,2,3,4}, limit
      // 2, fixed values 1 and 3, so every other unsolved cell loses 2 and 4.
      if (fixedNums.count() == _atMostN) {
	// Now exclude from all (other) cells (not the current one !)

	MyNumSet propagatedNums = (MyNumSet) _numSet.clone();
	propagatedNums.minusSet(fixedNums);

	MyBitSet propagatedSet = new MyBitSet(propagatedNums);
	for (Iterator iter = _unsolvedCells.iterator(); iter.hasNext(); ) {
	  CellModel cell = (CellModel) iter.next();
	  if (cell != model) {
	    cell.removePossibilities(propagatedSet);
	  }
	}
      }
    }
  }




  private void writeObject(ObjectOutputStream output) throws IOException {
    // readObject must read back the same single int.
    output.writeInt(_atMostN);
  }



  private void readObject(ObjectInputStream input)
    throws IOException, ClassNotFoundException
  {
    _atMostN = input.readInt();
  }

}
