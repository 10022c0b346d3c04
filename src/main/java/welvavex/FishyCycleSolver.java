/*
 * Finds a basic fish for one candidate value in a Latin-square-style grid: a set of N rows whose
 * cells holding that value all lie in N columns, or the same with rows and columns swapped, so the
 * value can be removed from those columns in the other rows of the subgrid. runInMode builds row
 * and column bitmaps of one value's candidates for each subgrid and asks findSubset for a match.
 * Depending on the mode, it then reports a clue, highlights the pattern or removes candidates. A
 * size or value searched without result is recorded in the grid's solve flags so later runs skip
 * it.
 */
package welvavex;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

public class FishyCycleSolver extends AbstractSubSetSolver implements Serializable {

  public FishyCycleSolver() {
    super();
  }

  public FishyCycleSolver(int maxSize) {
    super(maxSize);
  }

  /**
   * runInMode repeats this check and returns false when it fails, so running on any other kind of
   * grid changes nothing.
   */
  public boolean isEnabled() {
    return _doc._grid.isKindOfLatinSquare();
  }

  public String getName() {
    return nameForCount(_maxSize);
  }

  public String getDefaultID() {
    // A size below 10 keeps its digit, e.g. 3 gives "X3"; every size of 10 or more shares "X+".
    return (_maxSize < 10) ? "X"+_maxSize : "X+";
  }

  public String getHelpPage() {
    return helpPage;
  }

  public String nameForCount(int count) {
    ResourceBundle resBundle = WelvaVex.getResBundle();
    // Counts 1 to 5 each have their own resource key, e.g. 3 looks up "FishyCycle3"; any other
    // count, such as 0 or 6, falls back to the generic name.
    if (1 <= count && count <= 5) {
      return resBundle.getString("FishyCycle"+count);
    } else {
      return resBundle.getString("FishyCycle");
    }
  }

  /**
   * Writes to the document log, while the clue methods replace the current clue message; count is
   * the number of base rows or columns and picks the name through nameForCount.
   */
  public void solveMsg(int count, int value,
                       String areaIn, String areaDel) {
    ParamString msg = new ParamString("FishyCycleSolveMsg");
    msg.replaceFirst("_CYCLE_", nameForCount(count));
    msg.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
    msg.replaceAll("_AREA_IN_", areaIn);
    msg.replaceAll("_AREA_DEL_", areaDel);
    _doc.addLogString(msg.strBuf);
  }

  public void cantSolveMsg() {
    ParamString msg = new ParamString("FishyCycleCantSolveMsg");
    // Uses the configured maximum size, since no pattern was found to give a count.
    msg.replaceFirst("_CYCLE_", getName());
    _doc.setWarningMessage(msg.toString());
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

  /**
   * Returns true as soon as the first pattern is handled: modes 1 and 2 only describe it, mode 3
   * removes candidates and counts one solve, and modes 0 and 4 highlight it. Returns false with no
   * change when no pattern exists up to the size limit.
   */
  public boolean runInMode(int mode) throws GridModel.ConflictException {
    GridModel sd = _doc._grid;
    if (!sd.isKindOfLatinSquare()) return false;
    int obCount = sd._gridSize;
    GridModel.CellSet unsolved = sd._unsolvedCells;
    // Bit c of rows[r] is set when the unsolved cell at local row r, column c still allows the
    // value; columns holds the same data transposed, one int bit per local index.
    int[] rows = new int[obCount]; // bitmaps
    int[] columns = new int[obCount]; // bitmaps
    MyBitSet subset = new MyBitSet();
    MyBitSet partners = new MyBitSet();
    // The default limit is half the grid size, e.g. 9 gives 4; a configured _maxSize from 2 up to
    // below that limit lowers it, except in mode 4. For size 9 with _maxSize 3, mode 1 searches up
    // to 3 while mode 4 goes to 4.
    int maxSize = obCount / 2;
    if (_maxSize < maxSize && _maxSize > 1 && mode != 4) {
      maxSize = _maxSize;
    }
    int minSize = _minSize;
    // Entries below 0x100 are skipped; for the rest, the low byte is the candidate value to test.
    int[] solvedValues = sd.getValuesByCellCount();
    HashSet solveFlags = sd._solveFlags;
    HashSet[] solveFlagsByValue = sd._solveFlagsByValue;
    OverlappingVariant variant = sd._overlapVariant;
    OverlappingVariant.SubGrid[] gridList = (variant != null) ?
      variant._subGrids : OverlappingVariant.sSimpleGrid;
    for (int size = minSize; size <= maxSize; ++size) {
      String flagKey = "BasicFish"+size;
      // A global flag means every value was already searched at this size without result, so the
      // whole size is skipped.
      if (!solveFlags.contains(flagKey)) {
        for (int uixi=0; uixi<obCount; ++uixi) {
          int bucket = solvedValues[uixi];
          if (bucket >= 0x100) {
            int value = bucket & 0xFF;
            if (!solveFlagsByValue[value].contains(flagKey)) {
              for (int gs=0; gs<gridList.length; ++gs) {
                OverlappingVariant.SubGrid grid = gridList[gs];
                // The bitmaps hold one value in one subgrid only, so they are cleared before each
                // subgrid is scanned.
                Arrays.fill(rows, 0);
                Arrays.fill(columns, 0);
                Iterator cellIt = unsolved.iterator();
                while (cellIt.hasNext()) {
                  CellModel cell = (CellModel)cellIt.next();
                  if (cell.hasPossibility(value)) {
                    int ribc = grid.localRow(cell._row);
                    // Cells whose local index falls outside 0..obCount-1 lie outside this subgrid
                    // and are left out.
                    if (ribc >= 0 && ribc < obCount) {
                      int cibc = grid.localColumn(cell._column);
                      if (cibc >= 0 && cibc < obCount) {
                        rows[ribc] |= (1 << cibc);
                        columns[cibc] |= (1 << ribc);
                      }
                    }
                  }
                }
                // A result of 1 means subset holds the chosen local rows and partners the columns
                // that contain all their candidates; the column bitmaps are tried only when no row
                // pattern is found.
                if (findSubset(rows, obCount, size, subset, partners, true) == 1) {
                  // Local indices become global row and column bitmaps here, so every later cell
                  // lookup uses grid coordinates.
                  long ribb = grid.globalRows(subset.longValue());
                  long cibb = grid.globalColumns(partners.longValue());
                  // For example, base rows 2 and 6 give spanCount 2, which names the pattern in
                  // every message.
                  int spanCount = MyNumSet.count(ribb);
                  ParamString areaInStr = new ParamString(DocFrame.resbundle, "rowsLabel");
                  areaInStr.replaceFirst("_IDX_", GridModel.stringForRows(ribb));
                  ParamString areaDelStr = new ParamString(DocFrame.resbundle, "columnsLabel");
                  areaDelStr.replaceFirst("_IDX_", GridModel.stringForColumns(cibb));
                  switch (mode) {
                  case 1:
                    clueMsg(spanCount, value);
                    break;
                  case 2:
                    bigClueMsg(spanCount, value, areaInStr.toString(), areaDelStr.toString());
                    break;
                  case 3:
                    solveMsg(spanCount, value, areaInStr.toString(), areaDelStr.toString());
                    // Maps each local row of the subgrid to its global row, and in rows outside
                    // the fish passes every fish-column cell to removePossibility.
                    for (int rxi = 0; rxi < obCount; ++rxi) {
                      int ri = grid.globalRow(rxi);
                      if ((ribb & (1L << ri)) == 0L) { // row not in the fish
                        for (int i = MyNumSet.lowest(cibb); i >= 0; i = MyNumSet.next(cibb, i + 1)) {
                          CellModel cell = sd.getCellAtRowColumn(ri, i);
                          cell.removePossibility(value);
                        }
                      }
                    }
                    _numSolve++;
                    break;
                  case 0:
                  case 4:
                    clueMsg(spanCount, value);
                    // The first highlight marks fish cells that still hold the value; the second,
                    // in style 2, marks the cells that mode 3 would clear.
                    GridModel.CellSet cells1 = sd.newCellSet();
                    for (int i = MyNumSet.lowest(ribb); i >= 0; i = MyNumSet.next(ribb, i + 1)) {
                      for (int k = MyNumSet.lowest(cibb); k >= 0; k = MyNumSet.next(cibb, k + 1)) {
                        CellModel cell = sd.getCellAtRowColumn(i, k);
                        if (cell.hasPossibility(value)) {
                          cells1.add(cell);
                        }
                      }
                    }
                    _doc.mGridView.highlightCells(cells1);
                    cells1.clear();
                    for (int rxi = 0; rxi < obCount; ++rxi) {
                      int ri = grid.globalRow(rxi);
                      if ((ribb & (1L << ri)) == 0L) { // row not in the fish
                        for (int i = MyNumSet.lowest(cibb); i >= 0; i = MyNumSet.next(cibb, i + 1)) {
                          CellModel cell = sd.getCellAtRowColumn(ri, i);
                          if (cell.hasPossibility(value)) {
                            cells1.add(cell);
                          }
                        }
                      }
                    }
                    _doc.mGridView.highlightCells(cells1, 2, false);
                    break;
                  }
                  return true;
                } else if (findSubset(columns, obCount, size, subset, partners, true) == 1) {
                  // Same handling with the roles swapped: ribb now holds the base columns and cibb
                  // the rows, so cell lookups take (k, i) and eliminations run down each column
                  // outside the fish.
                  long ribb = grid.globalColumns(subset.longValue());
                  long cibb = grid.globalRows(partners.longValue());
                  int spanCount = MyNumSet.count(ribb);
                  ParamString areaInStr = new ParamString(DocFrame.resbundle, "columnsLabel");
                  areaInStr.replaceFirst("_IDX_", GridModel.stringForColumns(ribb));
                  ParamString areaDelStr = new ParamString(DocFrame.resbundle, "rowsLabel");
                  areaDelStr.replaceFirst("_IDX_", GridModel.stringForRows(cibb));
                  switch (mode) {
                  case 1:
                    clueMsg(spanCount, value);
                    break;
                  case 2:
                    bigClueMsg(spanCount, value, areaInStr.toString(), areaDelStr.toString());
                    break;
                  case 3:
                    solveMsg(spanCount, value, areaInStr.toString(), areaDelStr.toString());
                    for (int cxi = 0; cxi < obCount; ++cxi) {
                      int ci = grid.globalColumn(cxi);
                      if ((ribb & (1L << ci)) == 0L) { // column not in the fish
                        for (int i = MyNumSet.lowest(cibb); i >= 0; i = MyNumSet.next(cibb, i + 1)) {
                          CellModel cell = sd.getCellAtRowColumn(i, ci);
                          cell.removePossibility(value);
                        }
                      }
                    }
                    _numSolve++;
                    break;
                  case 0:
                  case 4:
                    clueMsg(spanCount, value);
                    GridModel.CellSet cells1 = sd.newCellSet();
                    for (int i = MyNumSet.lowest(ribb); i >= 0; i = MyNumSet.next(ribb, i + 1)) {
                      for (int k = MyNumSet.lowest(cibb); k >= 0; k = MyNumSet.next(cibb, k + 1)) {
                        CellModel cell = sd.getCellAtRowColumn(k, i);
                        if (cell.hasPossibility(value)) {
                          cells1.add(cell);
                        }
                      }
                    }
                    _doc.mGridView.highlightCells(cells1);
                    cells1.clear();
                    for (int cxi = 0; cxi < obCount; ++cxi) {
                      int ci = grid.globalColumn(cxi);
                      if ((ribb & (1L << ci)) == 0L) { // column not in the fish
                        for (int i = MyNumSet.lowest(cibb); i >= 0; i = MyNumSet.next(cibb, i + 1)) {
                          CellModel cell = sd.getCellAtRowColumn(i, ci);
                          if (cell.hasPossibility(value)) {
                            cells1.add(cell);
                          }
                        }
                      }
                    }
                    _doc.mGridView.highlightCells(cells1, 2, false);
                    break;
                  }
                  return true;
                }
              }
              // Reached only when no subgrid gave a pattern for this value at this size, so later
              // runs skip the value at this size.
              solveFlagsByValue[value].add(flagKey);
            }
          }
        }
        // Set only after every value at this size was tried or skipped, because a found pattern
        // returns before reaching this line.
        solveFlags.add(flagKey);
      }
    }
    return false;
  }

  public static final String[] enabledKeys = {
    "rows",
    "columns",
  };
  public static final String helpPage = "fishesTechniques.html#fishy_cycle";

  static final long serialVersionUID = 1L;
}
