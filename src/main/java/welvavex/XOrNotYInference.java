/*
 * Checks, inside the DLX solver, that Y does not appear in the given cells unless X appears there
 * too. The check only accepts or rejects finished solutions, because revise never rejects
 * anything. getPropagator gives the solver a fresh inner propagator. solverStarted maps each cell
 * to its solver column, didInstanciate and didUninstanciate keep per-value counts as the search
 * places and undoes values, and isValidSolution reads the resulting flags. A null column array
 * switches the check off for the whole run.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class XOrNotYInference
extends AbstractInference
implements DLXSolver.PropagatorProvider,CellModel.CellListener,Serializable
{
  private int _X;
  private int _Y;
  static final long serialVersionUID = 1;

  public XOrNotYInference(GridModel grid, Collection cells, int X, int Y)
  {
    super(grid, cells);
    _X = X;
    _Y = Y;
  }

  @Override public String getDisplayName()
  {
    if (displayName == null) {
      // display string like "<cells> = {(X|~Y)..}"
      StringBuffer sb = _grid.getCellsListLabel(_cells);
      sb.append(" = {(").append(_grid.stringForValue(_X)).append("|~").append(_grid.stringForValue(_Y)).append(")..}");
      displayName = sb.toString();
    }
    return displayName;
  }

  // DLX.PropagatorProvider implementation
  public DLX.Propagator getPropagator(DLXSolver solver) {
    return new DLXPropagator();
  }

  // XOrNotY propagator
  private class DLXPropagator implements DLX.Propagator
  {
    /**
     * Holds one entry per cell the solver knows. It is set to null when the rule cannot fail or
     * cannot be followed, and every callback then does nothing.
     */
    private DLXSolver.CellColumn[] _solverCellCol;
    private boolean gotX;
    private boolean gotY;
    /**
     * Counts let the search undo one X or Y without clearing the flag while another cell still
     * holds that value. Fixed Y cells outside the solver are counted in advance, so their flag can
     * never fall back to false.
     */
    private int xCount;
    private int yCount;

    DLXPropagator()
    {
    }

    public void solverStarted(DLX solver) {
      int c, n = _cells.size();
      DLXSolver.CellColumn col;
      DLXSolver s = ((DLXSolver) solver);

      _solverCellCol = new DLXSolver.CellColumn[n];
      gotX = gotY = false;
      xCount = yCount = 0;

      c = 0;
      for (Iterator iter = _cells.iterator(); iter.hasNext(); ) {
        CellModel cell = (CellModel) iter.next();
        if ((col = s.columnForCell(cell)) != null) {
          _solverCellCol[c++] = col;
        } else {
          n--;
          if (cell.isFixed()) {
            // A fixed cell already holding X satisfies the rule for every solution, so the check
            // is disabled before the remaining cells are scanned.
            if (cell._value == _X) {
              solverFinished(s);
              gotX = true;
              return;
            }
            if (cell._value == _Y) {
              gotY = true;
              yCount++;
            }
          } else {
            // unfixed cell unknown to the solver: no propagation
            solverFinished(s);
            return;
          }
        }
      }
    }
    public void solverFinished(DLX solver) {
      _solverCellCol = null;
    }

    public void didInstanciate(DLX solver, DLX.Node node) {
      if (_solverCellCol == null) {
        return;
       }
      int val = ((DLXSolver.CellNode) node).value;
      // Post-increment means the flag is set when the count goes from 0 to 1; later X placements
      // only raise the count.
      if (val == _X && xCount++ == 0) {
        gotX = true;
      }
      if (val == _Y && yCount++ == 0) {
        gotY = true;
      }
    }
    /**
     * Each flag is cleared only when its count of cells holding the value drops to zero.
     */
    public void didUninstanciate(DLX solver, DLX.Node node) {
      if (_solverCellCol == null) {
        return;
       }
      int val = ((DLXSolver.CellNode) node).value;
      if (val == _X && --xCount == 0) {
        gotX = false;
      }
      if (val == _Y && --yCount == 0) {
        gotY = false;
      }
    }

    public boolean revise(DLX solver) {
      return true;
    }

    public boolean isValidSolution(DLX solver)
    {
      if (_solverCellCol == null) {
        return true;
      }
      // Rejects only the case where Y is present and X is absent.
      return (gotX || !gotY);
    }
  }

  // Serializable
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // The order of writes must match the order of reads in readObject.
    out.writeInt(_X);
    out.writeInt(_Y);
  }

  private void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException
  {
    _X = in.readInt();
    _Y = in.readInt();
  }
}
