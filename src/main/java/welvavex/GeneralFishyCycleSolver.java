/*
 * Extends the fish search to cycles of strong links for one candidate value, optionally with
 * grouped links, up to five links long. runInMode grows chains one length at a time for each value
 * through LinkBuilder objects kept in a per-value table. For each strong loop, it collects the
 * cells outside the loop that hold the value in the loop's weak-link constraints and removes the
 * value from them. In mode 3, those constraints also gain the value as a mandatory inclusion when
 * they lacked it.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class GeneralFishyCycleSolver extends FishyCycleSolver implements Serializable {

  public GeneralFishyCycleSolver() {
    // The default instance searches up to maxStrongLinks, and the other constructor caps any
    // larger size, e.g. 7 becomes 5.
    super(maxStrongLinks);
  }

  public GeneralFishyCycleSolver(int maxSize) {
    super(Math.min(maxSize, maxStrongLinks));
  }

  public int getDefaultMaxSize() {
    return maxStrongLinks;
  }

  public String getName() {
    return nameForCount(_maxSize);
  }

  public String getDefaultID() {
    // For example, size 4 gives "GX4" in the plain form and "GGX4" in the grouped form.
    return ((includeGroupedLinks) ? "GGX" : "GX")
           + Integer.toString(_maxSize);
  }

  public String getHelpPage() {
    return helpPage;
  }

  public String nameForCount(int count) {
    // Counts above maxStrongLinks are capped; a capped count above 2 appends one '2' per link,
    // e.g. 3 gives the base name followed by " (222)".
    int code = Math.min(count, maxStrongLinks);
    ParamString msg = new ParamString((includeGroupedLinks) ?
                                      "GroupedFishyCycle" : "GeneralizedFishyCycle");
    msg.replaceFirst("_CYCLE_", super.nameForCount(code));
    if (code > 2) {
      msg.strBuf.append(" (");
      while (code-- != 0) msg.strBuf.append('2');
      msg.strBuf.append(')');
    }
    return msg.toString();
  }

  public void solveMsg(int count, int value,
                       String areaIn, String areaDel) {
    ParamString msg = new ParamString("FishyCycleSolveMsg");
    msg.replaceFirst("_CYCLE_", nameForCount(count));
    msg.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
    msg.replaceAll("_AREA_IN_", areaIn);
    msg.replaceAll("_AREA_DEL_", areaDel);
    _doc.addLogString(msg.strBuf);
  }

  public void clueMsg(int count, int value) {
    ParamString msg = new ParamString("FishyCycleClueMsg");
    msg.replaceFirst("_CYCLE_", nameForCount(count));
    msg.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
    _doc.setClueMessage(msg.toString());
  }

  public void bigClueMsg(int count, int value,
                         String areaIn, String areaDel) {
    ParamString msg = new ParamString("FishyCycleBigClueMsg");
    msg.replaceFirst("_CYCLE_", nameForCount(count));
    msg.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
    msg.replaceAll("_AREA_IN_", areaIn);
    msg.replaceAll("_AREA_DEL_", areaDel);
    _doc.setClueMessage(msg.toString());
  }

  public boolean runInMode(int mode) throws GridModel.ConflictException {
    GridModel sd = _doc._grid;
    int obCount = sd._gridSize;
    // Unlike the parent, the default limit is maxStrongLinks rather than half the grid; outside
    // mode 4, a _maxSize from 2 to 4 lowers it.
    int maxSize = maxStrongLinks;
    if (_maxSize < maxSize && _maxSize > 1 && mode != 4) {
      maxSize = _maxSize;
    }
    int minSize = _minSize;
    ArrayList constraints = new ArrayList(sd._constraints);
    Collections.sort(constraints, AbstractConstraint.getEachOneFirstComparator());
    // builders[value][1] holds one value's strong links and is built once; builders[value][size]
    // holds chains of that length, each grown from the entry for size-1.
    LinkBuilder[][] builders = new LinkBuilder[obCount][maxSize+1];
    GridModel.CellSet startCells = sd.newCellSet();
    GridModel.CellSet cellsWithPoss = sd.newCellSet();
    GridModel.CellSet competingCells = sd.newCellSet();
    HashSet loopLinks = new HashSet();
    HashSet inLinks = new HashSet();
    MyNumSet mandatory = null;
    int[] solvedValues = sd.getValuesByCellCount();
    HashSet[] solveFlagsByValue = sd._solveFlagsByValue;
    String flagID = (includeGroupedLinks) ?
      "GroupedFishCycle" : "FishCycle";
    // Starts at 2 whatever _minSize says, because each length is grown from the one before it;
    // shorter cycles are built but never reported.
    for (int size = 2; size <= maxSize; ++size) {
      String flagKey = flagID+size;
      for (int uixi = 0; uixi < obCount; ++uixi) {
        int bucket = solvedValues[uixi];
        if (bucket >= 0x100) {
          int value = bucket & 0xFF;
          LinkBuilder linkBuilder = builders[value][1];
          if (linkBuilder == null) { // size 1
            linkBuilder = builders[value][1] = new LinkBuilder(sd);
            linkBuilder.addStrongLinks(constraints, value);
            if (includeGroupedLinks) {
              linkBuilder.addGroupedStrongLinks(constraints, value);
            }
          }
          LinkBuilder prevBuilder = builders[value][size-1];
          // With no strong links at the previous length, no builder is stored at this length
          // either, so the value is skipped at this size and all larger ones.
          if (prevBuilder != null && !prevBuilder._strongLinks.isEmpty()) {
            LinkBuilder thisBuilder = builders[value][size] = new LinkBuilder(linkBuilder);
            List cycles = thisBuilder.findStrongChains(linkBuilder, prevBuilder, null);
            // The builder is stored even when this size is below _minSize or already flagged for
            // the value, so larger sizes can still grow from it.
            if (!cycles.isEmpty() && size >= minSize
                && !solveFlagsByValue[value].contains(flagKey)) {
              Iterator iter = cycles.iterator();
              while (iter.hasNext()) {
                StrongChain cycle = (StrongChain) iter.next();
                if (!cycle.isStrongLoop()) continue; // not actually a cycle
                loopLinks.clear();
                cycle.addStrongLinks(loopLinks);
                inLinks.clear();
                cycle.addWeakLinks(inLinks);
                competingCells.clear();
                boolean hasMandatory = true;
                Iterator linkIt = inLinks.iterator();
                while (linkIt.hasNext()) {
                  Object linkObj = linkIt.next();
                  // Any weak link that is not a no-duplicate constraint empties the competing
                  // cells and stops the scan; hasMandatory keeps what was gathered up to that
                  // point.
                  if (!(linkObj instanceof AbstractConstraint.NoDuplicate)) {
                    competingCells.clear();
                    break;
                  }
                  AbstractConstraint link = (AbstractConstraint) linkObj;
                  link.getCellsWithPossibility(value, cellsWithPoss);
                  competingCells.addAll(cellsWithPoss);
                  // hasMandatory stays true only while each checked non-each-one link lists the
                  // value among its unsolved mandatory inclusions, and checking stops once it is
                  // false; the returned set is handed back to the next call.
                  if (hasMandatory && !(link instanceof EachOneConstraint)) {
                    mandatory = link.getUnsolvedMandatoryInclusions(mandatory);
                    hasMandatory = mandatory.contains(value);
                  }
                }
                startCells = cycle.getCells(startCells);
                // Cells of the loop itself are never eliminated, only other cells in its weak-link
                // constraints.
                competingCells.removeAll(startCells);
                if (!competingCells.isEmpty() || !hasMandatory) {
                  boolean eliminationFound = false;
                  GridModel.CellSet orphanCells = null;
                  Iterator cellIt = competingCells.iterator();
                  // Only cells that still hold the value count: modes 1 and 2 return on the first
                  // one, mode 3 clears each, and modes 0 and 4 collect them for highlighting.
                  while (cellIt.hasNext()) {
                    CellModel cell = (CellModel) cellIt.next();
                    if (cell.hasPossibility(value)) {
                      eliminationFound = true;
                      switch (mode) {
                      default:
                        break;
                      case 0:
                      case 4:
                        if (orphanCells == null) {
                          orphanCells = sd.newCellSet();
                        }
                        orphanCells.add(cell);
                        break;
                      case 1:
                        clueMsg(size, value);
                        return true;
                      case 2:
                        StringBuffer orphans = GridModel.getConstraintsListLabel(loopLinks);
                        StringBuffer remotes = GridModel.getConstraintsListLabel(inLinks);
                        bigClueMsg(size, value,
                                   orphans.toString(), remotes.toString());
                        return true;
                      case 3:
                        cell.removePossibility(value);
                        break;
                      }
                    }
                  }
                  if (eliminationFound) {
                    switch (mode) {
                    case 3:
                      StringBuffer orphans = GridModel.getConstraintsListLabel(loopLinks);
                      StringBuffer remotes = GridModel.getConstraintsListLabel(inLinks);
                      solveMsg(size, value, orphans.toString(), remotes.toString());
                      ++_numSolve;
                      // The missing mandatory inclusion is added only here, so it also needs at
                      // least one elimination; each link that gains it is then reapplied.
                      if (!hasMandatory) {
                        linkIt = inLinks.iterator();
                        while (linkIt.hasNext()) {
                          AbstractConstraint link = (AbstractConstraint) linkIt.next();
                          if (link instanceof EachOneConstraint) continue;
                          mandatory = link.getUnsolvedMandatoryInclusions(mandatory);
                          if (!mandatory.contains(value)) {
                            link.addMandatoryInclusion(value, null);
                            link.applyConstraint(true);
                          }
                        }
                      }
                      break;
                    case 0:
                    case 4:
                      clueMsg(size, value);
                      _doc.mGridView.highlightStrongLink(cycle, startCells, orphanCells);
                      break;
                    }
                    // Returns after the first cycle that eliminated something; a cycle with no
                    // live competing cells moves on to the next cycle.
                    return true;
                  }
                }
              }
              // Reached only when no cycle of this size removed anything for the value, so later
              // runs skip the value at this size.
              solveFlagsByValue[value].add(flagKey);
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Needs both the same class and the same grouped setting, so a plain instance and a grouped
   * instance differ.
   */
  public boolean sameKind(AbstractSolver other) {
    return (other.getClass() == this.getClass()
            && this.includeGroupedLinks == ((GeneralFishyCycleSolver) other).includeGroupedLinks);
  }

  public boolean equals(Object other) {
    if (!super.equals(other)) return false;
    return this.includeGroupedLinks == 
      ((GeneralFishyCycleSolver) other).includeGroupedLinks;
  }

  static final int maxStrongLinks = 5;

  /**
   * When set, grouped strong links are added to the links, and the grouped name, ID and solve-flag
   * keys are used.
   */
  boolean includeGroupedLinks = false;

  public static final String helpPage = "fishesTechniques.html#general_x_wing";

  static final long serialVersionUID = 1L;
}
