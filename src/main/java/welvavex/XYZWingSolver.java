/*
 * Finds one XYZ-wing among the unsolved cells and, depending on the mode, removes a candidate,
 * gives a clue or highlights the wing. runInMode takes each unsolved cell with three candidates as
 * the pivot. It pairs a two-candidate buddy whose candidates lie inside the pivot's with a later
 * two-candidate buddy, where the union of the two buddies' candidates must equal the pivot's. The
 * single value both buddies hold is Z. Unsolved cells that see all three wing cells and still hold
 * Z are the targets. The message helpers fill resource-string placeholders with the cells, Z and
 * the targets.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class XYZWingSolver
extends AbstractSolver
implements Serializable
{
  public static final String helpPage = "wingsTechniques.html#xyz_wing";

  static final long serialVersionUID = 1;

  public String getName()
  {
    return WelvaVex.getResString("XYZWingSolverName");
  }
  
  public String getDefaultID()
  {
    return "Y3";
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
     CellModel cellXYZ,
     CellModel cellXZ,
     CellModel cellYZ,
     int zVal,
     GridModel.CellSet toBeRemoved)
  {
    ParamString pstr = new ParamString(msg);
    pstr.replaceAll("_XYZ_CELL_",cellXYZ.getDisplayName());
    pstr.replaceAll("_XZ_CELL_",cellXZ.getDisplayName()); 
    pstr.replaceAll("_YZ_CELL_",cellYZ.getDisplayName()); 
    pstr.replaceAll("_Z_VALUE_",_doc._grid.stringForValue(zVal));
    if (toBeRemoved != null) {
      pstr.replaceFirst("_CELLS_REMOVE_",_doc._grid.getCellsListLabel(toBeRemoved).toString());  
    }
    return pstr;
  }  
  public void solveMsg(
    CellModel cellXYZ,
    CellModel cellXZ,
    CellModel cellYZ,
    int zVal,
    GridModel.CellSet toBeRemoved)
  {
    ParamString pstr = cellsMsg("XYZWingSolveMsg",cellXYZ,cellXZ,cellYZ,zVal,toBeRemoved);
    _doc.addLogString(pstr.strBuf);
  }
  public void cantSolveMsg()
  {
    _doc.setWarningMessage(WelvaVex.getResString("XYZWingCantSolveMsg"));
  }
  public void clueMsg(
    CellModel cellXYZ,
    CellModel cellXZ,
    CellModel cellYZ,
    int zVal)
  {
    ParamString pstr = cellsMsg("XYZWingClueMsg",cellXYZ,cellXZ,cellYZ,zVal,null);
    _doc.setClueMessage(pstr.toString());    
  }
  public void bigClueMsg(
    CellModel cellXYZ,
    CellModel cellXZ,
    CellModel cellYZ,
    int zVal)
  {
    ParamString pstr = cellsMsg("XYZWingBigClueMsg",cellXYZ,cellXZ,cellYZ,zVal,null);
    _doc.setClueMessage(pstr.toString());    
  }
  
  /**
   * Returns true after the first wing that yields a target, so each call handles at most one wing.
   * Mode 3 removes Z from every target and logs the step; modes 1 and 2 set a clue at the first
   * target; modes 0 and 4 only collect and highlight. Other modes end with false.
   */
  public boolean runInMode(int mode)
  throws GridModel.ConflictException
  {
    GridModel grid = _doc._grid;
    MyBitSet zmask = new MyBitSet(); // working mask of possibilities

    GridModel.CellSet xyzbuddies = null;
    ArrayList buddies = new ArrayList();

    ArrayList xyzCells = null;
    GridModel.CellSet xyzBuddies = null;
    for (Iterator cit = grid._unsolvedCells.iterator(); cit.hasNext(); ) {
      CellModel cellXYZ = (CellModel) cit.next();
      if (cellXYZ.countPossibilities() != 3) {
        continue;
      }
      xyzbuddies = cellXYZ.getUnsolvedBuddies(xyzbuddies);
      buddies.clear();
      // The buddies are copied into a list so pairs can be taken by index. j starts after i, so
      // each unordered pair of buddies is tried once.
      buddies.addAll(xyzbuddies);
      int buddAlloc = buddies.size();
      for (int i = 0; i < buddAlloc-1; i++) {
        CellModel cellXZ = (CellModel) buddies.get(i);
        if (!cellXZ._possibilities.subsetOf(cellXYZ._possibilities)
            || cellXZ.countPossibilities() != 2) {
          continue;
        }
        for (int j = i+1; j < buddAlloc; j++) {
          CellModel cellYZ = (CellModel) buddies.get(j);
          zmask.setSet(cellYZ._possibilities);
          zmask.unionSet(cellXZ._possibilities);
          // Example: pivot {1,2,3}, first buddy {1,3} and second buddy {2,3} have the union
          // {1,2,3}, which matches. Two-candidate sets whose union has three values share exactly
          // one value.
          if (!zmask.isEqualTo(cellXYZ._possibilities)
              || cellYZ.countPossibilities() != 2) {
            continue;
          }
          zmask.setSet(cellYZ._possibilities);
          // For the example, {2,3} ∩ {1,3} leaves {3}, so Z = 3.
          zmask.intersectSet(cellXZ._possibilities);
          int zVal = zmask.lowest(); // z value to remove from possibilities
          if (zVal < 0) {
            continue;
          }
          if (xyzCells == null) {
            // The pivot is included because it holds Z as well, so a target must see all three
            // cells. The list is built once and its slots are overwritten for each later triple.
            xyzCells = new ArrayList(3);
            xyzCells.add(cellXYZ);
            xyzCells.add(cellXZ);
            xyzCells.add(cellYZ);
          } else {
            xyzCells.set(0,cellXYZ);
            xyzCells.set(1,cellXZ);
            xyzCells.set(2,cellYZ);
          }
          // reuse the previous CellSet
          xyzBuddies = grid.getUnsolvedBuddiesOfCells(xyzCells,xyzBuddies);

          GridModel.CellSet removeFrom = null;
          for (Iterator it = xyzBuddies.iterator(); it.hasNext(); ) {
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
                clueMsg(cellXYZ,cellXZ,cellYZ,zVal);
                return true;
              case 2:
                bigClueMsg(cellXYZ,cellXZ,cellYZ,zVal);
                return true;
              /* MULTI CLUE MODES */
              case 0:
              case 4:
                break;
              default:
                continue;
            }
            if (removeFrom == null) {
              removeFrom = grid.newCellSet();
            }
            removeFrom.add(buddy);
          } // xyzBuddies
          // No buddy holds Z, so this pair gives nothing and the search goes on with the next
          // second buddy.
          if (removeFrom == null) {
            continue;
          }
          switch (mode) {
            case 3:
              solveMsg(cellXYZ,cellXZ,cellYZ,zVal,removeFrom);
              _numSolve++;
              break;
            case 0:
            case 4:
              bigClueMsg(cellXYZ,cellXZ,cellYZ,zVal);
              // The method returns right after this, so the pivot's buddy set is reused to hold
              // the three wing cells for the strong-link view.
              xyzbuddies.clear();
              xyzbuddies.add(cellXYZ);
              xyzbuddies.add(cellXZ);
              xyzbuddies.add(cellYZ);
              if (_doc.ShowStrongLinks) { // draw link from the wing cells to the cells to clean
                  StrongChain chain = new LinkBuilder(grid).chainWithXYWing(cellXYZ,cellXZ,cellYZ,zVal);
                  _doc.mGridView.highlightStrongLink(chain,xyzbuddies,removeFrom);
              } else {
                // xyzCells holds the same three wing cells as the reused set above.
                _doc.mGridView.highlightCells(xyzCells);
                _doc.mGridView.highlightCells(removeFrom,2,false);
              }
              break;
            default:
              break;
          }
          return true;
        } // cellYZ
      }
    } // cellXYZ
    return false;
  }
}
