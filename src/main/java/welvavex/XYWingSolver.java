/*
 * Finds one XY-wing among the unsolved cells and, depending on the mode, removes a candidate,
 * gives a clue or highlights the wing. runInMode takes each unsolved two-candidate cell as the
 * pivot and pairs up its unsolved buddies. The first wing must have two candidates and share
 * exactly one with the pivot. The second wing must hold exactly the two values those two cells do
 * not share. The value held by both wings is Z, and each unsolved cell seeing both wings that
 * still holds Z becomes a target. The message helpers fill resource-string placeholders with the
 * cells, Z and the targets.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class XYWingSolver
extends AbstractSolver
implements Serializable
{
  public static final String helpPage = "wingsTechniques.html#xy_wing";

  static final long serialVersionUID = 1;

  public String getName()
  {
    return WelvaVex.getResString("XYWingSolverName");
  }

  public String getDefaultID()
  {
    return "Y2";
  }

  public String getHelpPage()
  {
    return helpPage;
  }

  /**
   * Replaces every cell and value placeholder in the message. _CELLS_REMOVE_ is filled only when a
   * target set is passed, and only solveMsg passes one.
   */
  private ParamString cellsMsg(
      String msg,
      CellModel cellXY,
      CellModel cellXZ,
      CellModel cellYZ,
      int zVal,
      GridModel.CellSet toBeRemoved)
  {
    ParamString pstr = new ParamString(msg);
    pstr.replaceAll("_XY_CELL_",cellXY.getDisplayName());
    pstr.replaceAll("_XZ_CELL_",cellXZ.getDisplayName());
    pstr.replaceAll("_YZ_CELL_",cellYZ.getDisplayName());
    pstr.replaceAll("_Z_VALUE_",_doc._grid.stringForValue(zVal));
    if (toBeRemoved != null) {
      pstr.replaceFirst("_CELLS_REMOVE_",_doc._grid.getCellsListLabel(toBeRemoved).toString());
    }
    return pstr;
  }
  public void solveMsg(
      CellModel cellXY,
      CellModel cellXZ,
      CellModel cellYZ,
      int zVal,
      GridModel.CellSet toBeRemoved)
  {
    ParamString pstr = cellsMsg("XYWingSolveMsg",cellXY,cellXZ,cellYZ,zVal,toBeRemoved);
    _doc.addLogString(pstr.strBuf);
  }
  public void cantSolveMsg()
  {
    _doc.setWarningMessage(WelvaVex.getResString("XYWingCantSolveMsg"));
  }
  public void clueMsg(
      CellModel cellXY,
      CellModel cellXZ,
      CellModel cellYZ,
      int zVal)
  {
    ParamString pstr = cellsMsg("XYWingClueMsg",cellXY,cellXZ,cellYZ,zVal,null);
    _doc.setClueMessage(pstr.toString());
  }
  public void bigClueMsg(
      CellModel cellXY,
      CellModel cellXZ,
      CellModel cellYZ,
      int zVal)
  {
    ParamString pstr = cellsMsg("XYWingBigClueMsg",cellXY,cellXZ,cellYZ,zVal,null);
    _doc.setClueMessage(pstr.toString());
  }

  /**
   * Returns true as soon as one wing has been acted on, so each call handles at most one wing.
   * Mode 3 removes Z from every target and logs the step; modes 1 and 2 set a clue at the first
   * target; modes 0 and 4 collect the targets without changing them and highlight the wing. Any
   * other mode collects nothing and ends with false.
   */
  public boolean runInMode(int mode)
  throws GridModel.ConflictException
  {
    GridModel grid = _doc._grid;
    MyBitSet zmask = new MyBitSet(); // working mask of possibilities

    GridModel.CellSet xybuddies = null;
    GridModel.CellSet yzBuddies = null;
    ArrayList buddies = new ArrayList();
    ArrayList xyzCells = null;

    for (Iterator cit = grid._unsolvedCells.iterator(); cit.hasNext(); ) {
      CellModel cellXY = (CellModel) cit.next();
      if (cellXY.countPossibilities() != 2) {
        continue;
      }
      xybuddies = cellXY.getUnsolvedBuddies(xybuddies);
      buddies.clear();
      // The buddies are copied into a list so they can be paired by index. Because j always starts
      // after i, each unordered pair is tried once, and i stops one short of the end.
      buddies.addAll(xybuddies);
      int buddAlloc = buddies.size();
      for (int i = 0; i < buddAlloc-1; i++) {
        CellModel cellXZ = (CellModel) buddies.get(i);
        if (cellXZ.countPossibilities() != 2) { // XZ cell
          continue;
        }
        // Example: pivot {1,2} and first wing {1,3} toggle to {2,3}. A count of 2 means the two
        // cells share exactly one value.
        zmask.setSet(cellXY._possibilities);
        zmask.toggleSet(cellXZ._possibilities);
        if (zmask.count() != 2) {// ensure |XY + XZ| == 3
          continue;
        }
        // Either order of the two wings finds the wing. If {2,3} comes first, the mask becomes
        // {1,3}, the later cell {1,3} matches, and intersecting with {2,3} still gives Z = 3.
        for (int j = i+1; j < buddAlloc; j++) { // Y in YZ same as in XY
          CellModel cellYZ = (CellModel) buddies.get(j);
          if (!zmask.isEqualTo(cellYZ._possibilities)) {
            continue;
          }
          // Intersecting with the first wing leaves only Z, for example {2,3} ∩ {1,3} = {3}.
          zmask.intersectSet(cellXZ._possibilities);
          int zVal = zmask.lowest(); // z value to remove from possibilities
          // Restores the mask to the pair it held before the intersection, since it equalled this
          // cell's candidates, so later candidates for the second wing are compared against the
          // same pair.
          zmask.setSet(cellYZ._possibilities);
          if (zVal < 0) {
            continue;
          }

          // common buddies of xz and yz cells
          if (xyzCells == null) {
            // The two-element list is created once and its slots are overwritten for each later
            // pair.
            xyzCells = new ArrayList(2);
            xyzCells.add(cellXZ);
            xyzCells.add(cellYZ);
          } else {
          	xyzCells.set(0,cellXZ);
          	xyzCells.set(1,cellYZ);
          }
          yzBuddies = grid.getUnsolvedBuddiesOfCells(xyzCells,yzBuddies);
          // The pivot sees both wings, so it would be a common buddy; it is dropped so it is never
          // a target.
          yzBuddies.remove(cellXY);

          GridModel.CellSet removeFrom = null;
          for (Iterator it = yzBuddies.iterator(); it.hasNext(); ) {
            CellModel buddy = (CellModel) it.next();
            if (!buddy.hasPossibility(zVal)) {
              continue;
            }
            // The continue in the default case moves to the next buddy, so modes other than 0 to 4
            // never fill removeFrom.
            switch (mode) {
            /* SOLVING MODE */
            case 3:
              /* remove the possibility */
              buddy.removePossibility(zVal);
              break;
            /* CLUE MODES */
            case 1:
              // just one clue
              clueMsg(cellXY,cellXZ,cellYZ,zVal);
              return true;
            case 2:
              bigClueMsg(cellXY,cellXZ,cellYZ,zVal);
              return true;
            /* MULTI CLUE MODES */
            case 0:
            case 4:
              break;
            default:
              continue; // next buddy
            }
            if (removeFrom == null) {
              removeFrom = grid.newCellSet();
            }
            removeFrom.add(buddy);
          } // yzBuddies

          if (removeFrom == null) {
            // nothing to remove for this wing: cells' possibilities are not modified, continue
            continue;
          }
          switch (mode) {
          case 3:
            solveMsg(cellXY,cellXZ,cellYZ,zVal,removeFrom);
            _numSolve++;
            break;
          case 0:
          case 4:
            bigClueMsg(cellXY,cellXZ,cellYZ,zVal);
            // The method returns right after this, so the pivot's buddy set is reused to hold the
            // three wing cells for highlighting.
            xybuddies.clear();
            xybuddies.add(cellXY);
            xybuddies.add(cellXZ);
            xybuddies.add(cellYZ);
            if (_doc.ShowStrongLinks) { // draw link from the wing cells to the buddies
              StrongChain chain = new LinkBuilder(grid).chainWithXYWing(cellXY,cellXZ,cellYZ,zVal);
              _doc.mGridView.highlightStrongLink(chain,xybuddies,removeFrom);
            } else {
              _doc.mGridView.highlightCells(xybuddies);
              _doc.mGridView.highlightCells(removeFrom,2,false);
            }
            break;
          default:
            break;
          }
          return true;
        } // cellYZ
      }
    } // cellXY
    return false;
  }
}
