/*
 * Searches the grid's combinable constraints for one whose combination analysis leaves cell
 * possibilities that fit no valid combination. It prefers the combiner that ranks lowest under
 * compareTo, and after a find it drops constraints with more unsolved cells. Depending on the
 * mode, it removes those odd possibilities, names the constraint, reports one cell with its odd
 * values, or highlights every affected cell. The minimum and maximum pattern sizes from the base
 * solver limit which constraint sizes are tried. The combinable interface's class is loaded by
 * name on first use and cached in a static field shared by all instances.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Solver for Odd Combinations in Killer Sudokus<br>
 * Works on all combinable constraints of the grid.
 */
public class OddCombinationsSolver
  extends AbstractSolver
  implements Serializable
// ================================================================
{
	/**
	 * Filled lazily through loadClass by whichever of isEnabled or runInMode runs first.
	 */
	static Class combinableClass;

  public OddCombinationsSolver() {
  }

  public OddCombinationsSolver(int size) {
    super(size);
  }

  public boolean hasPatternSize() {
    return true;
  }

    static final long serialVersionUID = 1L;

  public static final String helpPage = "killerSolvers.html#odd_combinations";
    //-----------------------------------------------------------
  public String nameForCount(int count) {
    ResourceBundle bundle = WelvaVex.getResBundle();
    // Counts 1 to 5 have their own resource keys, for example "SubSet3"; any other count uses the
    // general combination word.
    if (1 <= count && count <= 5) {
      return bundle.getString("SubSet" + count);
    }
    return bundle.getString("Combination");
  }

  public String getName() {
    ParamString str = new ParamString("OddCombinationsSolverName");
    str.replaceFirst("_COUNT_", nameForCount(_maxSize));
    return str.toString();
  }

  public String getDefaultID() {
    // A maximum below 10 gives an ID such as "OC4" for size 4; larger maximums all share "OC+".
    return
      _maxSize < 10
        ? ("OC" + _maxSize)
        : "OC+";
  }

  public String getHelpPage() {
    return helpPage;
  }


  public static final String[] enabledKeys = {"cages", "cages2", "split_cages", "combinable"};

  public boolean isEnabled() {
    return _doc._grid.hasAnySumCages() || _doc._grid.hasConstraintsOfClass(combinableClass==null? (combinableClass = loadClass("welvavex.AbstractConstraint$Combinable")) : combinableClass);
  }

  public void foundMsg(int count) {
    ParamString str = new ParamString("OddCombinationsFoundMsg");
    str.replaceFirst("_COUNT_", nameForCount(count));
    _doc.setClueMessage(str.toString());
  }

  public void cantSolveMsg() {
    _doc.setWarningMessage(WelvaVex.getResString("OddCombinationsCantSolveMsg"));
  }

  public void clueMsg(AbstractConstraint constraint) {
    int count = constraint._unsolvedCells.size();
    ParamString str = new ParamString("OddCombinationsClueMsg");
    str.replaceFirst("_CAGE_", constraint.getDisplayName());
    str.replaceFirst("_COUNT_", nameForCount(count));
    _doc.setClueMessage(str.toString());
  }

  public void bigClueMsg(CellModel cell, AbstractConstraint constraint, MyBitSet oddPossibilities) {
    int count = constraint._unsolvedCells.size();
    ParamString str = new ParamString("OddCombinationsBigClueMsg");
    str.replaceFirst("_CELL_", cell.getDisplayName());
    str.replaceFirst("_CAGE_", constraint.getDisplayName());
    str.replaceFirst("_COUNT_", nameForCount(count));
    str.replaceFirst("_POSSIBILITIES_", _doc._grid.stringForPossibilities(oddPossibilities));
    _doc.setClueMessage(str.toString());
  }

  public boolean runInMode(int mode)
         throws GridModel.ConflictException
  // ------------------------------------------------------------------
  {
    GridModel grid = _doc._grid;
    ArrayList combinables = new ArrayList();
    grid.getConstraintsOfClass(null, combinableClass==null? (combinableClass = loadClass("welvavex.AbstractConstraint$Combinable")) : combinableClass, combinables);
    if (combinables.isEmpty()) {
      return false;
    }
    GridModel.CellSet oddCells = null;
    AbstractConstraint oddCon = null;
    Combiner oddCombiner = null;
    // Set-list mode and a maximum of zero or less search every size; otherwise the maximum caps
    // the number of unsolved cells. For example, _maxSize 3 in highlight mode gives limit 3.
    int limit = (_maxSize >= 1 && mode != 4) ? _maxSize : Integer.MAX_VALUE;
    int minSize = _minSize;
    // Sorted so that the loop can stop at the first constraint whose unsolved-cell count exceeds
    // the limit.
    Collections.sort(combinables, AbstractConstraint.getNumCellsPossComparator());
    for (Iterator it = combinables.iterator();it.hasNext();) {
      AbstractConstraint constraint = (AbstractConstraint)it.next();
      // Re-checked because the list is untyped; anything that is not Combinable is skipped.
      if (!(constraint instanceof AbstractConstraint.Combinable)) {
        continue;
      }
      int size = constraint._unsolvedCells.size();
      if (size < minSize) {
        continue;
      }
      if (size > limit) {
        break;
      }
      Combiner combiner = constraint.getCombiner();
      // A candidate replaces the current one only if it has odd possibilities and its combiner
      // compares lower.
      if (combiner.hasOddPossibilities(null)
           && (oddCombiner==null || combiner.compareTo(oddCombiner)<0)) {
        oddCombiner = combiner;
        oddCon = constraint;
        // Narrowing the limit to the found size makes any later, larger constraint end the loop,
        // while constraints of equal size are still compared.
        limit = size;
      }
    }
    if (oddCombiner != null) {
      switch (mode) {
        case 3: //SOLVE
          _numSolve++;
          // Returns whatever the combiner reports for removing the odd values, passing along the
          // constraint's display name; the solve count is increased before that result is known.
          return oddCombiner.removeOddPossibilities(oddCon.getDisplayName(), true);
        case 1: //CLUE
          clueMsg(oddCon);
          return true;
        case 0: //HIGHLIGHT
        case 4: //SET_LIST
          oddCells = grid.newCellSet();
          break;
      }
      // The combiner's _cells and _validPoss arrays run in parallel: entry i of one belongs to
      // entry i of the other.
      int sz = oddCombiner._cells.length;
      for (int i=0; i<sz; i++) {
        CellModel cell = oddCombiner._cells[i];
        if (cell.isFixed()) {
          continue;
        }
        MyBitSet valid = oddCombiner._validPoss[i];
        // A cell whose possibilities already equal its valid set holds no odd values and is
        // skipped.
        if (cell._possibilities.isEqualTo(valid)) {
          continue;
        }
        switch (mode) {
          case 2: { //BIG CLUE
            // The odd values are the cell's possibilities minus the valid ones; for example,
            // possibilities {1,2,5} with valid {1,2} give {5}. Only the first such cell is
            // reported.
            MyBitSet odd = new MyBitSet(cell._possibilities);
            odd.minusSet(valid);
            bigClueMsg(cell, oddCon, odd);
            return true;
          }
          case 0: //HIGHLIGHT
          case 4: //SET_LIST
            oddCells.add(cell);
            break;
        } // switch
      } // for each cells in combiner
    } // if (there is an oddCombiner)
    if (mode==0 || mode==4) {
      if (oddCombiner!=null) {
        _doc.mGridView.highlightCells(oddCells);
        foundMsg(oddCon._unsolvedCells.size());
      }
    }
    // A big-clue run that finds no differing cell falls through to here and still returns true,
    // because a combiner was found.
    return oddCombiner!=null;
  } // runInMode

    /**
     * A missing class is rethrown as NoClassDefFoundError with the original exception as its
     * cause, so callers need not catch a checked exception.
     */
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException ex) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
      }
    }
  //-----------------------------------------------------------
} // class OddCombinationsSolver
