/*
 * Finds "less than" constraints whose bounds can still be narrowed and, depending on the mode,
 * highlights their cells, gives a clue, or applies them. runInMode walks the grid's list of these
 * constraints and skips those already solved or carrying this solver's flag. A constraint gets the
 * flag once canSolve finds nothing to narrow, or after doSolve changes something. In solve mode
 * the whole pass repeats while any constraint changed a cell, because narrowing one cell's range
 * can let another constraint narrow further.
 */
package welvavex;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Solver for a "Less Than" (</>) constraint.
 *---------------------------------------------------------------------------*/
public class LessThanSolver extends AbstractSolver implements Serializable
{
    public String getName()
    { return WelvaVex.getResString("LessThanSolverName");
    }

    public String getDefaultID()
    { return "LTGT";
    }

    public boolean isEnabled()
    { return _doc._grid.hasLessThan();
    }

    public void foundMsg(int nbcell)
    { ParamString msg = new ParamString("LessThanFoundMsg");
      msg.replaceFirst("_COUNT_",Integer.toString(nbcell));
      _doc.setClueMessage(msg.toString());
    }

    public void cantSolveMsg()
    { _doc.setWarningMessage(WelvaVex.getResString("LessThanCantSolveMsg"));
    }

    public void clueMsg()
    { _doc.setClueMessage(WelvaVex.getResString("LessThanClueMsg"));
    }

    public void bigClueMsg(LessThanConstraint cstr)
    { ParamString msg = new ParamString("LessThanBigClueMsg");
      msg.replaceAll("_CELL1_",cstr._cell1.getDisplayName());
      msg.replaceAll("_CELL2_",cstr._cell2.getDisplayName());

      _doc.setClueMessage(msg.toString());
    }

    /**
     * Modes 0 and 4 collect the unsolved cells of each narrowable constraint, modes 1 and 2 stop
     * at the first one with a clue, and mode 3 applies each one. Returns true when at least one
     * constraint could be narrowed.
     */
    public boolean runInMode(int mode) throws GridModel.ConflictException
    { int cpt = 0;
      GridModel grid = _doc._grid;

      if (!grid.hasLessThan())
        return false;

      GridModel.CellSet cells = null;

      List lstGT = grid.getLessThan();
      boolean isModified = false;
      do
      { isModified = false;

        for (Iterator iter=lstGT.iterator(); iter.hasNext();)
        {
          LessThanConstraint cstr = (LessThanConstraint)iter.next();

          if (cstr.isSolved() || cstr.hasSolveFlag(solverFlag))
            continue;

          if (cstr.canSolve())
          { cpt++;

            switch (mode)
            {
            case 0: //collect cells
            case 4:
                if (cells==null)
                  cells = grid.newCellSet();
                cells.addAll(cstr._unsolvedCells);
                break;

            case 1: //clue
                clueMsg();
                return true;

            case 2: //big clue
                bigClueMsg(cstr);
                return true;

            case 3: //solve
                // A ConflictException thrown while applying or rechecking the grid ends the whole
                // run.
                if (cstr.doSolve())
                { _numSolve++;
                  isModified=true;
                  cstr.addSolveFlag(solverFlag);
                }
                break;
            }
          }
          else //constraint doesn't need to be examined later
            cstr.addSolveFlag(solverFlag);
        }
      }
      while (isModified && (mode==3));

      if ((mode==0 || mode==4) && cpt!=0 && cells!=null)
      { _doc.mGridView.highlightCells(cells);
        foundMsg(cpt);
      }

      return (cpt!=0);
    }

    static final String solverFlag     = "LessThanSolver";
    public static final String enabledKeys    = "relations";

    static final long serialVersionUID = 1L;
}
