/*
 * Finds one wing built on a strong link and, depending on the mode, removes a candidate, gives a
 * clue or highlights the pattern. runInMode goes through candidate values taken from the grid's
 * value table and builds the strong links for each value Z. For each link, it looks for two
 * distinct cells with the same two candidates {X,Z}. The first must see one end of the link and
 * the second must see the other, and neither may be a cell of the link. Unsolved cells that see
 * both of these cells, other than the link cells, and that still hold X are the targets. The
 * message helpers fill resource-string placeholders with the link, both cells, X, Y and the pair.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/*
 * Y-wing
 */
public class YWingSolver
extends AbstractSolver
implements Serializable
{
  public static final String helpPage = "wingsTechniques.html#y_wing";

  static final long serialVersionUID = 1;

  public String getName()
  {
    return WelvaVex.getResString("YWingSolverName");
  }
  
  public String getDefaultID()
  {
    return "WW";
  }
  
  public String getHelpPage()
  {
    return helpPage;
  }

  /**
   * Also builds the two-value set from xVal and yVal for the _XY_POSS_ placeholder. _CELLS_REMOVE_
   * is filled only when solveMsg passes a target set.
   */
  private ParamString cellsMsg(
      String msg,
      LinkEdge edge,
      CellModel cellXY1,
      CellModel cellXY2,
      int xVal,
      int yVal,
      GridModel.CellSet toBeRemoved)
  {
    ParamString pstr = new ParamString(msg);
    pstr.replaceAll("_STRONG_LINK_",edge.getDisplayName());
    pstr.replaceAll("_XY_CELL1_",cellXY1.getDisplayName()); 
    pstr.replaceAll("_XY_CELL2_",cellXY2.getDisplayName()); 
    pstr.replaceAll("_X_VALUE_",_doc._grid.stringForValue(xVal));
    pstr.replaceAll("_Y_VALUE_",_doc._grid.stringForValue(yVal));
    MyBitSet xypossib = new MyBitSet();
    xypossib.add(xVal);
    xypossib.add(yVal);
    pstr.replaceAll("_XY_POSS_",_doc._grid.stringForPossibilities(xypossib));  
    if (toBeRemoved != null) {
      pstr.replaceFirst("_CELLS_REMOVE_",_doc._grid.getCellsListLabel(toBeRemoved).toString());  
    }
    return pstr;
  }
  public void solveMsg(
    LinkEdge edge,
    CellModel cellXY1,
    CellModel cellXY2,
    int xVal,
    int yVal,
    GridModel.CellSet toBeRemoved)
  {
    ParamString pstr = cellsMsg("YWingSolveMsg",edge,cellXY1,cellXY2,xVal,yVal,toBeRemoved);
    _doc.addLogString(pstr.strBuf);
  }
  public void cantSolveMsg()
  {
    _doc.setWarningMessage(WelvaVex.getResString("YWingCantSolveMsg"));
  }
  public void clueMsg(
      LinkEdge edge,
      CellModel cellXY1,
      CellModel cellXY2,
      int xVal,
      int yVal)
  {
    ParamString pstr = cellsMsg("YWingClueMsg",edge,cellXY1,cellXY2,xVal,yVal,null);
    _doc.setClueMessage(pstr.toString());    
  }
  public void bigClueMsg(
      LinkEdge edge,
      CellModel cellXY1,
      CellModel cellXY2,
      int xVal,
      int yVal)
  {
    ParamString pstr = cellsMsg("YWingBigClueMsg",edge,cellXY1,cellXY2,xVal,yVal,null);
    _doc.setClueMessage(pstr.toString());    
  }

/**
 * Returns true after the first pattern that yields a target, so each call handles at most one.
 * Mode 3 removes X from every target and logs the step; modes 1 and 2 set a clue at the first
 * target; modes 0 and 4 highlight without changing anything; other modes end with false.
 */
public boolean runInMode(int mode)
throws GridModel.ConflictException
{
    GridModel grid = _doc._grid;
    MyBitSet zmask = new MyBitSet(); // working mask of possibilities
    int size = grid._gridSize;

    ArrayList xyCells = null;
    GridModel.CellSet xyzBuddies = null;
    // Sorting a copy keeps the grid's own constraint list unchanged, while the comparator's order
    // decides which links are built, and so found, first.
    ArrayList constraints = new ArrayList(grid._constraints);
    Collections.sort(constraints,AbstractConstraint.getEachOneFirstComparator());
    LinkBuilder linkb = new LinkBuilder(grid);
    // These three sets are created once and refilled by passing them back into each lookup.
    GridModel.CellSet linkCells = grid.newCellSet();
    GridModel.CellSet xyBuddies1 = grid.newCellSet();
    GridModel.CellSet xyBuddies2 = grid.newCellSet();
    int[] values = grid.getValuesByCellCount();
    for (int z = 0; z < size; z++) {
        int constraintsCt = values[z];
        // Entries below 256 are skipped, and the low 8 bits give the value. For example, an entry
        // of 773 passes the check and gives zVal = 773 & 255 = 5.
        if (constraintsCt < 256) {
            continue;
        }
        int zVal = constraintsCt & 255;
        // Clearing the builder keeps links built for the previous value from carrying over.
        linkb.clear();
        //  build all the strong links for zVal
        for (Iterator it = linkb.addStrongLinks(constraints,zVal).iterator(); it.hasNext(); ) {
            LinkEdge edge = (LinkEdge) it.next();
            xyBuddies1 = edge._end1.getUnsolvedBuddies(xyBuddies1);
            xyBuddies2 = edge._end2.getUnsolvedBuddies(xyBuddies2);
            linkCells = edge.getCells(linkCells);
            // Every cell of the edge is removed, so neither end nor any other cell of the link can
            // serve as an XY cell.
            xyBuddies1.removeAll(linkCells);
            xyBuddies2.removeAll(linkCells);

            // take each combination of couple of cells in xyBuddies
            for (Iterator it1 = xyBuddies1.iterator(); it1.hasNext(); ) {
                CellModel cellXY1 = (CellModel) it1.next();
                // first cell must be a bivalue cell with Z
                if ((cellXY1.countPossibilities() != 2) || !cellXY1.hasPossibility(zVal)) {
                    continue;
                }
                zmask.setSet(cellXY1._possibilities);
                // Removing Z leaves the other candidate. For example, {4,7} with zVal 7 gives xVal
                // 4.
                zmask.remove(zVal);
                int xVal = zmask.lowest(); // value to remove from possibilities
                if (xVal < 0) {
                    continue;
                }
                for (Iterator it2 = xyBuddies2.iterator(); it2.hasNext(); ) {
                    CellModel cellXY2 = (CellModel) it2.next();
                    // The second cell must be a different cell with exactly the same pair {X,Z}.
                    // It may also appear among the first end's buddies.
                    if ((cellXY2 == cellXY1) || (!cellXY2._possibilities.isEqualTo(cellXY1._possibilities))) {
                        continue;
                    }
                    // 2 seen buddies with Z and X/Y ... common buddies of XY1 and XY2
                    if (xyCells == null) {
                        xyCells = new ArrayList(2);
                        xyCells.add(cellXY1);
                        xyCells.add(cellXY2);
                    } else {
                        xyCells.set(0,cellXY1);
                        xyCells.set(1,cellXY2);
                    }
                    // Finds the unsolved cells seeing both XY cells. Removing the XY cells and the
                    // link cells leaves only cells outside the pattern as targets.
                    xyzBuddies = grid.getUnsolvedBuddiesOfCells(xyCells,xyzBuddies);
                    // exclude the XY cells and the cells of the strong link
                    xyzBuddies.remove(cellXY1);
                    xyzBuddies.remove(cellXY2);
                    xyzBuddies.removeAll(linkCells);
                    if (xyzBuddies.isEmpty()) {
                        continue;
                    }
                    GridModel.CellSet removeFrom = null;
                    for (Iterator it3 = xyzBuddies.iterator(); it3.hasNext(); ) {
                        CellModel buddy = (CellModel) it3.next();
                        if (!buddy.hasPossibility(xVal)) {
                            continue;
                        }
                        switch (mode) {
                                /* SOLVING MODE */
                                case 3:
                                    /* remove the possibility */
                                    buddy.removePossibility(xVal);
                                    break;
                                    /* CLUE MODES */
                                case 1:
                                    // xVal fills the X placeholders and zVal fills the Y
                                    // placeholders in every message built here.
                                    clueMsg(edge,cellXY1,cellXY2,xVal,zVal);
                                    return true;
                                case 2:
                                    bigClueMsg(edge,cellXY1,cellXY2,xVal,zVal);
                                    return true;
                                    /* MULTI CLUE MODES */
                                case 0:
                                case 4:
                                    break;
                                default:
                                    // Moves to the next buddy, so modes other than 0 to 4 never
                                    // fill removeFrom.
                                    continue;
                            }
                        if (removeFrom == null) {
                            removeFrom = grid.newCellSet();
                        }
                        removeFrom.add(buddy);
                    } // xyzBuddies
                    if (removeFrom == null) {
                        continue;
                    }
                    switch (mode) {
                        case 3:
                            solveMsg(edge,cellXY1,cellXY2,xVal,zVal,removeFrom);
                            _numSolve++;
                            break;
                        case 0:
                        case 4:
                            {
                                bigClueMsg(edge,cellXY1,cellXY2,xVal,zVal);
                                // linkCells is not read again because the method returns below, so
                                // it is extended with the two XY cells to highlight the whole
                                // pattern.
                                linkCells.add(cellXY1);
                                linkCells.add(cellXY2);
                                StrongChain chain = linkb.chainWithYWing(edge,cellXY1,cellXY2,xVal);
                                _doc.mGridView.highlightStrongLink(chain,linkCells,removeFrom);
                                break;
                            }
                        default:
                            break;
                    }
                    return true;
                } // cellXY2
            } // cellXY1
        }
    }
    return false;
}
}
