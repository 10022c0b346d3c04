package welvavex;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Finds unsolved cells with a single candidate left; that candidate is the cell's value.
 * cellChanged keeps the same test live as a highlight.
 */
public class NakedSingleSolver
  extends AbstractSolver
  implements AbstractHighlighter.LiveHighlighter, Serializable
{
  public NakedSingleSolver() {
  }

  public String getName() {
    return WelvaVex.getResString("NakedSingleSolverName");
  }

  public String getDefaultID() {
    return "NS";
  }

  public String getHelpPage() {
    return helpPage;
  }

  protected void solveMsg(CellModel cell, int value) {
    ParamString msg = new ParamString("NakedSingleSolveMsg");
    msg.replaceFirst("_CELL_", cell.getDisplayName());
    msg.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
    _doc.addLogString(msg.strBuf);
  }

  protected void foundMsg(int count) {
    ParamString msg = new ParamString("NakedSingleFoundMsg");
    msg.replaceFirst("_COUNT_", Integer.toString(count));
    _doc.setClueMessage(msg.toString());
  }

  public void cantSolveMsg() {
    _doc.setWarningMessage(WelvaVex.getResString("NakedSingleCantSolveMsg"));
  }

  protected void clueMsg() {
    _doc.setClueMessage(WelvaVex.getResString("NakedSingleClueMsg"));
  }

  protected void bigClueMsg(CellModel cell, int value) {
    ParamString msg = new ParamString("NakedSingleBigClueMsg");
    msg.replaceFirst("_CELL_", cell.getDisplayName());
    msg.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
    _doc.setClueMessage(msg.toString());
  }

  /**
   * Only mode 3 repeats the scan, because each value placed takes a candidate from its buddies
   * and can leave new singles; the other modes make one pass, and modes 1 and 2 stop at the first
   * cell. Returns true when anything was found.
   */
  public boolean runInMode(int mode) throws GridModel.ConflictException {
    GridModel.CellSet cellSet = null;
    boolean solveNeedsApply = false;
    boolean found = false;
    do {
      solveNeedsApply = false;
      Iterator iter = _doc._grid._unsolvedCells.iterator();
      while (iter.hasNext()) {
        CellModel cell = (CellModel) iter.next();
        if (cell.countPossibilities() != 1) continue;
        found = true;
        switch (mode) {
        default:
          break;
        case 1:
          clueMsg();
          return true;
        case 2:
          bigClueMsg(cell, cell._possibilities.lowest());
          return true;
        case 3:
          solveNeedsApply = true;
          // fall through: queued for solving at end
        case 0:
        case 4:
          if (cellSet == null) {
            cellSet = _doc._grid.newCellSet();
          }
          cellSet.add(cell);
          break;
        }
      }
      if ((mode == 0 || mode == 4) && cellSet != null) {
        _doc.mGridView.highlightCells(cellSet);
        foundMsg(cellSet.size());
      }
      if (mode == 3 && solveNeedsApply) {
        boolean logIt = DocFrame.logNakedSingles && !_doc.logOff;
        _doc.clearMessage();
        // Values are set only after the whole scan; the next pass picks up the cells these
        // placements leave with one candidate.
        iter = cellSet.iterator();
        while (iter.hasNext()) {
          CellModel cell = (CellModel) iter.next();
          // A buddy placed earlier in this pass may have taken the last candidate; the cell is
          // left empty for the grid's conflict check to report.
          int value = cell._possibilities.lowest();
          if (value < 0) continue;
          cell.setValueAndCheck(value);
          if (logIt) {
            solveMsg(cell, value);
          }
          ++_numSolve;
        }
        cellSet.clear();
      }
    } while (solveNeedsApply);
    return found;
  }

  public void cellChanged(CellModel cell,
                          int index,
                          int oldValue,
                          int flag) {
    cell.setHighlighted(cell.isUnsolved() && cell.countPossibilities() == 1);
  }

  public static final String helpPage = "simpleTechniques.html#naked_single";

  static final long serialVersionUID = 1L;
}
