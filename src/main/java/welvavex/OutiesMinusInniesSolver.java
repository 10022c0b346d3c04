/*
 * Searches innies/outies groups of increasing size for an outies-minus-innies formula. It keeps
 * the lowest-ranked formula whose cell count falls within the allowed range, and stops at once on
 * any single-cell formula. Depending on the mode, it makes the sum positive, logs the formula and
 * applies it; shows the sum as a clue or the full formula as a big clue; or highlights the
 * positive-coefficient cells and then the negative ones in a second style. It runs only when the
 * grid has summable constraints, whose class is loaded by name and cached in a static field.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Manages the implementation of the solver that will search the grid for
 * outies-minus-innies formulas.
 */
public class OutiesMinusInniesSolver
  extends InniesOutiesSolver implements Serializable
// ================================================================
{

  public static final String helpPage = "killerIOSolvers.html#outies_innies";
  public static final String[] enabledKeys = InniesOutiesSolver.enabledKeys;

  public OutiesMinusInniesSolver() {
  }

  public OutiesMinusInniesSolver(int size) {
    super(size);
  }

    static final long serialVersionUID = 1L;
  //-----------------------------------------------------------
  public String getName() {
    ParamString str = new ParamString("OutiesMinusInniesSolverName");
    str.replaceFirst("_COUNT_", nameForCount(_maxSize));
    return str.toString();
  }

  public String getDefaultID() {
    return
      _maxSize < 10
        ? ("O-I" + _maxSize)
        : "O-I+";
  }

  public String getHelpPage() {
    return helpPage;
  }

  //-----------------------------------------------------------
  StringBuffer getSolveMsg(InniesOutiesGroup group, AbstractIOFormula formula) {
    int sum = formula.getSum();
    String groupName = group.getAreaLabel();
    ParamString str = new ParamString("OutiesMinusInniesSolveMsg");
    str.replaceFirst("_AREA_", groupName);
    str.replaceFirst("_CELLS_", formula.formulaString());
    str.replaceFirst("_SUM_", Integer.toString(sum));
    // Returns the buffer itself, so solveMsg can hand it to the log while bigClueMsg converts it
    // to a String.
    return str.strBuf;
  }

  public void solveMsg(InniesOutiesGroup group, AbstractIOFormula formula) {
    _doc.addLogString(getSolveMsg(group, formula));
  }

  public void bigClueMsg(InniesOutiesGroup group, AbstractIOFormula formula) {
    _doc.setClueMessage(getSolveMsg(group, formula).toString());
  }

  public void foundMsg(InniesOutiesGroup group, AbstractIOFormula formula) {
    int sum = formula.getSum();
    String groupName = group.getAreaLabel();
    ParamString str = new ParamString("OutiesMinusInniesSumMsg");
    str.replaceFirst("_AREA_", groupName);
    str.replaceFirst("_SUM_", Integer.toString(sum));
    _doc.setClueMessage(str.toString());
  }

  public void cantSolveMsg() {
    _doc.setWarningMessage(WelvaVex.getResString("OutiesMinusInniesCantSolveMsg"));
  }
  //-----------------------------------------------------------
  static Class summableClass;

  public boolean runInMode(int mode)
         throws GridModel.ConflictException
  // ------------------------------------------------------------------
  {
    GridModel grid = _doc._grid;

    // Without summable constraints no formula can apply, so every mode reports nothing found.
    if (!grid.hasConstraintsOfClass(summableClass==null? (summableClass = loadClass("welvavex.AbstractConstraint$Summable")) : summableClass)) {
      return false;
    }
    InniesOutiesGroup foundGroup = null;
    AbstractIOFormula foundFormula = null;
    //get biggest region size to check (with good possibilities)
    int limit = (grid._gridSize + 1) / 2;
    // The default cap on formula cells is half the grid size rounded up, for example (9+1)/2 = 5
    // for a 9-grid. A positive _maxSize below that replaces the cap, except in set-list mode.
    if (_maxSize < limit && _maxSize > 0 && mode != 4) {
      limit = _maxSize;
    }
    int minSize = _minSize;
    // Group sizes run from 1 up to half the grid size rounded down, for example 4 for a 9-grid.
    int half = grid._gridSize / 2;
    outerLoop:
          for (int size = 1; size <= half; size++) {
      ArrayList groups = grid.getInniesOutiesGroups(size);
      int sz = groups.size();
      for (int i = 0; i < sz; i++) {
        InniesOutiesGroup group = (InniesOutiesGroup) groups.get(i);
        AbstractIOFormula formula = group.getOutiesMinusInnies();
        // Groups with no formula, or with one already solved or empty, are skipped.
        if (formula==null || formula.isSolvedOrEmpty()) {
          continue;
        }
        int szFormula = formula.getNumCells();
        if (szFormula < minSize || szFormula > limit) {
          continue;
        }
        // A single-cell formula is taken regardless of ranking and ends both loops through the
        // outer label.
        if (foundFormula==null
             || szFormula==1 /*always 1st...*/
             || formula.compareTo(foundFormula)<0) {
          foundFormula = formula;
          foundGroup = group;
          if (szFormula==1) {
            break outerLoop;
          }
        }
      } // for each group
    }
    if (foundFormula != null) {
      GridModel.CellSet posCells;
      switch (mode) {
        case 3: //SOLVE
          // The sum is made positive before the formula is logged and applied.
          foundFormula.makePositiveSum();
          solveMsg(foundGroup, foundFormula);
          foundFormula.doSolve(grid.getSplitCagesCollection());
          _numSolve++;
          break;
        case 1: //CLUE
          foundMsg(foundGroup, foundFormula);
          break;
        case 2: //BIG CLUE
          bigClueMsg(foundGroup, foundFormula);
          break;
        case 0: //HIGHLIGHT
        case 4: //SET_LIST
          // Positive-coefficient cells get the normal highlight; the same set object is then
          // handed to the second call, which gathers the negative ones, drawn in style 2.
          posCells = foundFormula.getCellsWithCoeffSign(1, null);
          _doc.mGridView.highlightCells(posCells);
          posCells = foundFormula.getCellsWithCoeffSign(-1, posCells);
          _doc.mGridView.highlightCells(posCells,2,false);
          foundMsg(foundGroup, foundFormula);
          break;
      } // switch
      // Every mode returns true once a formula was found; solve mode does not check any outcome of
      // doSolve.
      return true;
    } // if (foundFormula!=null)
    return false;
  } // runInMode
    /**
     * A missing class is rethrown as NoClassDefFoundError with the original exception as its
     * cause, keeping the lookup free of checked exceptions.
     */
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException ex) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
      }
    }
} // class OutiesMinusInniesSolver
