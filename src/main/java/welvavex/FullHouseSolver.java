/*
 * Finds full houses: unsolved cells with one candidate left that are also the only unsolved cell
 * of some constraint that is not an inference. runInMode scans the grid's unsolved cells and,
 * depending on the mode, gives a clue, highlights every match, or sets the values and rescans
 * until no new match appears. cellChanged applies the same test to one cell so the grid view's
 * highlight stays current.
 */
package welvavex;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;

public class FullHouseSolver
  extends AbstractSolver
  implements AbstractHighlighter.LiveHighlighter, Serializable
{
  public FullHouseSolver() {
  }

  public String getName() {
    return WelvaVex.getResString("FullHouseSolverName");
  }

  public String getDefaultID() {
    return "FH";
  }

  public String getHelpPage() {
    return helpPage;
  }

  protected void solveMsg(CellModel cell, int value) {
    ParamString msg = new ParamString("FullHouseSolveMsg");
    msg.replaceFirst("_CELL_", cell.getDisplayName());
    msg.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
    _doc.addLogString(msg.strBuf);
  }

  protected void foundMsg(int count) {
    ParamString msg = new ParamString("FullHouseFoundMsg");
    msg.replaceFirst("_COUNT_", Integer.toString(count));
    _doc.setClueMessage(msg.toString());
  }

  public void cantSolveMsg() {
    _doc.setWarningMessage(WelvaVex.getResString("FullHouseCantSolveMsg"));
  }

  protected void clueMsg() {
    _doc.setClueMessage(WelvaVex.getResString("FullHouseClueMsg"));
  }

  protected void bigClueMsg(AbstractConstraint slot, int value) {
    ParamString msg = new ParamString("FullHouseBigClueMsg");
    msg.replaceFirst("_AREA_", slot.getDisplayName());
    msg.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
    _doc.setClueMessage(msg.toString());
  }

  public boolean runInMode(int mode) throws GridModel.ConflictException {
    GridModel.CellSet cellSet = null;
    boolean solveNeedsApply = false;
    int count = 0;
    // Matters only for the big clue, which names the best constraint; other modes take the first
    // one that qualifies.
    Comparator nonetsFirstComparator = AbstractConstraint.getNonetsFirstComparator();
    // Repeats only in mode 3 after values were set, since a new value can leave another cell alone
    // in its constraint; other modes make a single pass.
    do {
      solveNeedsApply = false;
      Iterator iter = _doc._grid._unsolvedCells.iterator();
      while (iter.hasNext()) {
        CellModel cell = (CellModel) iter.next();
        if (cell.countPossibilities() == 1) {
          AbstractConstraint slot = null;
          Iterator iter2 = cell._noDupConstraints.iterator();
          while (iter2.hasNext()) { // find a constraint where this is the only unsolved cell
            AbstractConstraint con = (AbstractConstraint) iter2.next();
            if (con._unsolvedCells.size() != 1
                || con instanceof AbstractInference) continue;
            if (slot == null
                || nonetsFirstComparator.compare(con, slot) < 0) {
              slot = con; // find "best" unsolved constraint to show
              // Mode 2 keeps scanning so the comparator can choose among all qualifying
              // constraints; the other modes only need to know that one exists.
              if (mode != 2) break; // only Big Clue needs the best constraint
            }
          }
          if (slot != null) {
            switch (mode) {
            default:
              break;
            case 0:
            case 4:
              if (cellSet == null) {
                cellSet = _doc._grid.newCellSet();
              }
              cellSet.add(cell); // queue for highlighting at end
              break;
            case 1:
              clueMsg();
              return true;
            case 2:
              bigClueMsg(slot, cell._possibilities.lowest());
              return true;
            case 3:
              solveNeedsApply = true;
              if (cellSet == null) {
                cellSet = _doc._grid.newCellSet();
              }
              cellSet.add(cell); // queue for solving at end
              break;
            }
          }
        }
      }
      // Highlighting and the count message come after the whole scan, so all matches show
      // together.
      if (mode == 0 || mode == 4) {
        if (cellSet != null) {
          _doc.mGridView.highlightCells(cellSet);
          foundMsg(cellSet.size());
        }
      }
      if (mode == 3 && solveNeedsApply) {
        // Logging needs both single-logging options on and logging for this document not switched
        // off.
        boolean logIt = ( DocFrame.logNakedSingles
                            && DocFrame.logHiddenSingles
                            && !_doc.logOff );
        _doc.clearMessage();
        // Values are set only after the scan has finished, which keeps the writes out of the loop
        // over _unsolvedCells.
        iter = cellSet.iterator();
        while (iter.hasNext()) {
          CellModel cell = (CellModel) iter.next();
          int value = cell._possibilities.lowest();
          cell.setValueAndCheck(value);
          if (logIt) {
            solveMsg(cell, value);
          }
          ++_numSolve;
        }
        // Clearing lets the next pass queue only new matches; the set stays non-null, so the
        // method still returns true.
        cellSet.clear();
      }
    } while (solveNeedsApply);
    // True when any match was found in modes 0, 3 or 4; modes 1 and 2 return true directly on
    // their first match.
    return cellSet != null;
  }

  /**
   * Re-evaluates only the changed cell: the highlight goes on when runInMode's full-house test
   * holds and off otherwise, including once the cell is solved.
   */
  public void cellChanged(CellModel cell,
                          int index,
                          int oldValue,
                          int flag) {
    if (cell.isUnsolved()
        && cell.countPossibilities() == 1) {
      Iterator iter = cell._noDupConstraints.iterator();
      while (iter.hasNext()) {
        AbstractConstraint con = (AbstractConstraint) iter.next();
        if (con._unsolvedCells.size() == 1
            && !(con instanceof AbstractInference)) {
          cell.setHighlighted(true);
          return;
        }
      }
    }
    cell.setHighlighted(false);
  }

  public static final String helpPage = "simpleTechniques.html#full_house";

  static final long serialVersionUID = 1L;
}
