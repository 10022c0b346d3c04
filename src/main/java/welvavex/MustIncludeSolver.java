/*
 * Finds one deduction about values a constraint must contain, then reports or applies it according
 * to the mode passed to runInMode. For each non-inference constraint with unsolved cells, two
 * checks run. First, for all-different constraints, subsets found among the unsolved cells'
 * candidates give values the constraint must contain. Second, for each mandatory value, if every
 * unsolved cell that can hold it lies inside an intersecting combinable constraint, that
 * constraint must hold the value in those cells. The message methods fill resource strings with
 * possibility lists and constraint display names, logging in solve mode and setting the clue
 * message otherwise.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public class MustIncludeSolver
  extends AbstractSubSetSolver
  implements Serializable
{
  /**
   * Solve flag put on a constraint when its subset check runs in mode 3, so later runs skip that
   * check for it; the intersection check still runs.
   */
  static final String solveSubSetFlag = "MustIncludeSolverSubSet";
  public static final String helpPage
    = "killerSolvers.html#forced_cages";

    /** Java object serialization
     */
  static final long serialVersionUID = 1;

  public String getName()
  {
    return WelvaVex.getResString("MustIncludeSolverName");
  }

  public String getDefaultID()
  {
    return "MI";
  }

  public String getHelpPage()
  {
    return helpPage;
  }
  
  public void foundMsg()
  {
    // The message counts the areas found, as the highlighter's does; the solver shows one.
    ParamString msg = new ParamString("MustIncludeFoundMsg");
    msg.replaceFirst("_COUNT_", "1");
    _doc.setClueMessage(msg.toString());
  }

  public void cantSolveMsg()
  {
    _doc.setWarningMessage(WelvaVex.getResString("MustIncludeCantSolveMsg"));
  }

  /**
   * Log entry for an intersection step: the values, the constraint that forces them and the
   * constraint that receives them.
   */
  public void solveInterMsg(AbstractConstraint cMustI,
                            AbstractConstraint cIn,
                            MyBitSet eVal)
  {
    ParamString mm = new ParamString("MustIncludeInterSolveMsg");
    mm.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(eVal));
    mm.replaceAll("_AREA_LOCKED_", cMustI.getDisplayName());
    mm.replaceAll("_AREA_IN_", cIn.getDisplayName());
    
    _doc.addLogString(mm.strBuf);
  }

  /**
   * Short clue with only the values; bigClueInterMsg adds both constraint names.
   */
  public void clueInterMsg(MyBitSet eVal)
  {
    ParamString mm = new ParamString("MustIncludeInterClueMsg");
    mm.replaceFirst("_POSSIBILITIES_", _doc._grid.stringForPossibilities(eVal));
    
    _doc.setClueMessage(mm.toString());
  }

  public void bigClueInterMsg(AbstractConstraint cMustI,
                              AbstractConstraint cIn,
                              MyBitSet eVal)
  {
    ParamString mm = new ParamString("MustIncludeInterBigClueMsg");
    mm.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(eVal));
    mm.replaceAll("_AREA_LOCKED_", cMustI.getDisplayName());
    mm.replaceAll("_AREA_IN_", cIn.getDisplayName());
    
    _doc.setClueMessage(mm.toString());
  }

  /**
   * Log entry for a subset step; the number of values is turned into a word through nameForCount.
   */
  public void solveSubSetMsg(AbstractConstraint cMustI,
                                    MyBitSet eVal)
  {
    ParamString mm = new ParamString("MustIncludeSubSetSolveMsg");
    int count = eVal.count();

    mm.replaceFirst("_COUNT_", nameForCount(count));
    mm.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(eVal));
    mm.replaceAll("_AREA_IN_", cMustI.getDisplayName());
    
    _doc.addLogString(mm.strBuf);
  }

  public void clueSubSetMsg(MyBitSet eVal)
  {
    ParamString mm = new ParamString("MustIncludeSubSetClueMsg");
    int count = eVal.count();

    mm.replaceFirst("_COUNT_", nameForCount(count));
    mm.replaceFirst("_POSSIBILITIES_", _doc._grid.stringForPossibilities(eVal));
    
    _doc.setClueMessage(mm.toString());
  }

  public void bigClueSubSetMsg(AbstractConstraint cMustI,
                               MyBitSet eVal)
  {
    ParamString mm = new ParamString("MustIncludeSubSetBigClueMsg");
    int count = eVal.count();

    mm.replaceFirst("_COUNT_", nameForCount(count));
    mm.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(eVal));
    mm.replaceAll("_AREA_IN_", cMustI.getDisplayName());
    
    _doc.setClueMessage(mm.toString());
  }

  /**
   * Scans constraints and returns at the first finding, so one call yields at most one step. Modes
   * 0 and 4 highlight the cells, 1 gives a short clue, 2 a clue naming the constraints, and 3
   * records the inclusion, logs it and reapplies the constraint; returns false when nothing is
   * found.
   */
  public boolean runInMode(int mode)
    throws GridModel.ConflictException
  {
    int size = _doc._grid._gridSize;

    // A copy is sorted, so the grid's own constraint list keeps its order; nonets come first, so
    // their findings are reported before the others.
    ArrayList cstrs = new ArrayList(_doc._grid._constraints);

    Collections.sort(cstrs, AbstractConstraint.getNonetsFirstComparator());

    int cstrsSize = cstrs.size();
    MyNumSet mand = null;
    MyBitSet poss = new MyBitSet();
    GridModel.CellSet[] combElim = null;

    // possibilities of each unsolved cell
    int [] combCand = new int[size];
    // used by findSubset
    MyBitSet ss_curL = new MyBitSet();
    MyBitSet ss_s = new MyBitSet();
    // to hold the result of findSubset
    MyBitSet eVal = new MyBitSet();

    for(int i1 = 0; i1 < cstrsSize; ++i1) {
      AbstractConstraint floater = (AbstractConstraint)cstrs.get(i1);
      if (floater instanceof AbstractInference)
        continue;

      GridModel.CellSet icst = floater._unsolvedCells;
      int iunsolved = icst.size();
      if (iunsolved == 0)
        // all cells of this constraint are solved
        continue;

      // The previous sets are passed in and the returned ones kept, so the same sets can serve
      // every constraint in the loop.
      mand = floater.getUnsolvedMandatoryInclusions(mand);
      poss = floater.getUnsolvedPossibilities(poss);

      if (floater.areAllNeq()
          && floater.hasSolveFlag(solveSubSetFlag) == false) {

        if (mode == 3) {
          // do not run the subset check on this constraint again
          floater.addSolveFlag(solveSubSetFlag);
        }

        // The subset search runs only when fewer values are mandatory than there are unsolved
        // cells and the cells offer more possibilities than there are cells.
        if (mand.count() < iunsolved
            && poss.count() > iunsolved) {
          
          eVal.clear();

          int i = 0;
          Iterator it = icst.iterator();
          while(it.hasNext()) {
            CellModel cell = (CellModel)it.next();
            
            // Each unsolved cell's candidate bitmask fills one slot of combCand, in iteration
            // order.
            combCand[i] = cell._possibilities._bits;
            ++i;
          }

          // Slots past the unsolved cells are zeroed so masks left from an earlier, larger
          // constraint do not reach findSubset.
          Arrays.fill(combCand, i, combCand.length, 0);

          /* look for subsets of size 'iunsolved' - 1.
          */
          while(findSubset(combCand, iunsolved, iunsolved - 1, 
                           ss_curL, ss_s, false)
                != 0)
            {
              // Each found subset is merged into eVal and its bits cleared from every candidate
              // mask, so the next findSubset call cannot report the same values; the loop stops
              // when findSubset returns 0.
              eVal.unionSet(ss_s);

              for(int k = 0; k < iunsolved; ++k)
              {
                  // remove the found subset from combCand 
                combCand[k] &= ~(ss_s.intValue());
              }
            }
          
          // Only values not already mandatory count as a finding; for example, mand {1,2} and eVal
          // {2,3} give a finding because 3 is new.
          if (eVal.subsetOf(mand) == false) {
            // something to solve
            switch(mode) {
            case 0:
            case 4:
              _doc.mGridView.highlightCells(icst);
              foundMsg();
              break;
            case 1:
              clueSubSetMsg(eVal);
              break;
            case 2:
              bigClueSubSetMsg(floater, eVal);
              break;
            case 3:
              // The values are recorded on the constraint's unsolved cells before applyConstraint
              // runs, so the reapplied constraint sees them.
              floater.addMandatoryInclusion(eVal, floater._unsolvedCells);
              solveSubSetMsg(floater, eVal);
              floater.applyConstraint(true);
              _numSolve++;
              break;
            }
	    
            return true;
          }
        }
      }
      
      if (mand.isEmpty())
        /* there is no mandatory possibility
           we are not interested
        */
        continue;

      // combElim[p] holds the unsolved cells of floater that can take value p, indexed by value.
      combElim = floater.getUnsolvedCellsByPossibility(combElim);

      int j1;
      for(j1 = 0; j1 < cstrsSize; ++j1) {
        if (j1 == i1)
          continue;

        AbstractConstraint jloater
          = (AbstractConstraint)cstrs.get(j1);

        if (jloater instanceof AbstractInference)
          continue;

        if ((jloater instanceof AbstractConstraint.Combinable) == false)
          continue;

        if (floater.intersectsConstraint(jloater) == false)
          continue;

        GridModel.CellSet jcst = jloater._unsolvedCells;
        if (jcst.isEmpty())
          continue;

        eVal.clear();
        int p;
        // Walks mandatory values from the lowest, with mand.next(p + 1) giving the next one; a
        // negative p means no value qualified. Example: if a row must contain 5 and both of its
        // cells that can take 5 lie in one box, the box must hold 5 in those cells unless its
        // combiner already records that.
        for(p = mand.lowest(); p >= 0; ) {
          GridModel.CellSet cel2 = combElim[p];
          
          if (jcst.containsAll(cel2) == false
              || jloater.getCombiner().
              isMandatoryInclusion(p, cel2))
            p = mand.next(p + 1);
          else {
            eVal.add(p);
            break;
          }
        }
        if (p < 0)
          continue;

        switch(mode) {
          case 0:
          case 4:
            _doc.mGridView.highlightCells(combElim[p]);
            foundMsg();
            break;
          case 1:
            clueInterMsg(eVal);
            break;
          case 2:
            bigClueInterMsg(floater, jloater, eVal);
            break;
          case 3:
            // Only the target constraint changes, and only on the cells of floater that can hold
            // the value.
            jloater.addMandatoryInclusion(eVal, combElim[p]);
            solveInterMsg(floater, jloater, eVal);
            jloater.applyConstraint(true);
            _numSolve++;
            break;
        }

        return true;
      }
    }

    return false;
  }
}
