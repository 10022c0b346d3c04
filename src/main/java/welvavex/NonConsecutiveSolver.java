/*
 * Scans the grid's list of non-consecutive relational constraints and, depending on the run mode,
 * solves one, posts a clue about one, or highlights the unsolved cells of every one that can
 * currently be solved. A constraint gets this solver's flag when it cannot be solved now or after
 * a successful solve, and flagged constraints are skipped on later runs. The message methods fill
 * resource strings and post them to the shared document as clue or warning text.
 */
package welvavex;

import java.io.Serializable;
import java.util.List;

/**
 * Solver for NonConsecutive and Consecutive constraints.<p>
 * This solver just checks each constraint's possibilities, it does no other
 * (system of equations) logicing.
 */
public class NonConsecutiveSolver
  extends AbstractSolver
  implements Serializable
// ==================================================================
{
  /**
   * Tag added to a constraint's solve flags so that later runs pass it over; the same string is
   * used for both the unsolvable and the solved case.
   */
  static final String solverFlag = "NonConsecutiveSolver";

  public static final String enabledKeys = "nonConsecutives";

  /**
   * Java likes this
   */
    static final long serialVersionUID = 1L;
  //-----------------------------------------------------------
  public String getName() {
    return WelvaVex.getResString("NonConsecutiveSolverName");
  }
  //-----------------------------------------------------------
  public String getDefaultID() {
    return "NONCONS";
  }
  //-----------------------------------------------------------
  public boolean isEnabled() {
    return _doc._grid.hasNonConsecutives();
  }
  //-----------------------------------------------------------
  public void foundMsg(int count) {
    ParamString str = new ParamString("NonConsecutiveFoundMsg");
    str.replaceFirst("_COUNT_", Integer.toString(count));
    _doc.setClueMessage(str.toString());
  }
  //-----------------------------------------------------------
  public void cantSolveMsg() {
    _doc.setWarningMessage(WelvaVex.getResString("NonConsecutiveCantSolveMsg"));
  }
  //-----------------------------------------------------------
  public void clueMsg() {
    _doc.setClueMessage(WelvaVex.getResString("NonConsecutiveClueMsg"));
  }
  //-----------------------------------------------------------
  public void bigClueMsg(RelationalConstraint relCon) {
    // Non-consecutive constraints get their own message key; any other relational constraint found
    // in the list is described with the consecutive message.
    String key = (relCon instanceof NonConsecutiveConstraint) ? "NonConsecutiveBigClueMsg" : "ConsecutiveBigClueMsg";
    ParamString str = new ParamString(key);
    str.replaceAll("_CELL1_",relCon._cell1.getDisplayName());
    str.replaceAll("_CELL2_",relCon._cell2.getDisplayName());
    _doc.setClueMessage(str.toString());
  }
  //-----------------------------------------------------------
  /**
   * Clue, big-clue and solve modes exit at the first solvable constraint;
   * highlight modes collect the unsolved cells of all solvable constraints.
   */
  public boolean runInMode(int mode)
         throws GridModel.ConflictException
  // ------------------------------------------------------------------
  {
    GridModel grid = _doc._grid;
    // With no such constraints, every mode reports that nothing was found.
    if (!grid.hasNonConsecutives()) {
      return false;
    }
    int foundCount = 0;
    GridModel.CellSet all = null;
    for (RelationalConstraint relCon : (List<RelationalConstraint>) grid.getNonConsecutives()) {
      // Solved or already flagged constraints are skipped and are not counted.
      if (relCon.isSolved() || relCon.hasSolveFlag(solverFlag)) {
        continue;
      }
      if (!relCon.canSolve()) {
        // Flagging a constraint that cannot be solved now keeps later runs from testing it again.
        relCon.addSolveFlag(solverFlag);
        continue;
      }
      // Counted before the mode switch, so in solve mode a constraint whose doSolve returns false
      // is still counted, and the loop moves on to the next one.
      foundCount++;
      switch(mode) {
        case 3: //SOLVE
          if (relCon.doSolve()) {
            _numSolve++;
            relCon.addSolveFlag(solverFlag);
            return true;
          }
          break;
        case 2: //BIG CLUE
          bigClueMsg(relCon);
          return true;
        case 1: //CLUE
          clueMsg();
          return true;
        case 0: //HIGHLIGHT
        case 4: //SET_LIST
          // The set is created lazily, only once a solvable constraint turns up in a highlight or
          // set-list run.
          if (all==null) {
            all = grid.newCellSet();
          }
          all.addAll(relCon._unsolvedCells);
      }
    }
    // Clue, big-clue and successful solve runs have already returned by this point. A solve run
    // that reaches here had doSolve return false for every candidate, yet still returns true when
    // any candidate was counted.
    if (mode==0 || mode==4) {
      if (foundCount!=0) {
        if (all!=null) {
          _doc.mGridView.highlightCells(all);
          foundMsg(foundCount);
        }
      }
    }
    return foundCount!=0;
  } // runInMode
  //-----------------------------------------------------------
} // class NonConsecutiveSolver
