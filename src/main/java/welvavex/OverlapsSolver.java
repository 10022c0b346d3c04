/*
 * Solver step that searches the grid's innies-outies groups for the overlaps formula with the
 * fewest cells within the size bounds, then reports or applies it according to the mode passed to
 * runInMode. The formula and the message texts come from the group and from resource templates.
 * Results go to the document's log, clue or warning messages and to the grid view.
 */
package welvavex;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class OverlapsSolver
        extends InniesOutiesSolver
        implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * Same array as the parent's keys, not a copy.
     */
    public static final String[] enabledKeys = InniesOutiesSolver.enabledKeys;

    public static final String helpPage = "killerIOSolvers.html#overlaps";

    public OverlapsSolver() {
    }

    public OverlapsSolver(final int min) {
        super(min);
    }

    public String getName() {
        final ParamString paramres = new ParamString("OverlapsSolverName");
        paramres.replaceFirst("_COUNT_", nameForCount(_maxSize));
        return paramres.toString();
    }

    /**
     * A size under 10, such as 3, gives OV3; 10 or more gives OV+.
     */
    public String getDefaultID() {
        return (_maxSize < 10) ? "OV" + _maxSize : "OV+";
    }
    public String getHelpPage() {
        return helpPage;
    }

    /**
     * Shared by solveMsg and bigClueMsg, so the log entry and the clue show the same text with
     * area, formula and sum.
     */
    StringBuffer getSolveMsg(final InniesOutiesGroup io, final AbstractIOFormula f) {
        final int result = f.getSum();
        final String grpName = io.getAreaLabel();
        final ParamString paramString = new ParamString("OverlapsSolveMsg");
        paramString.replaceFirst("_AREA_", grpName);
        paramString.replaceFirst("_CELLS_", f.formulaString());
        paramString.replaceFirst("_SUM_", Integer.toString(result));
        return paramString.strBuf;
    }

    public void solveMsg(final InniesOutiesGroup io, final AbstractIOFormula f) {
        _doc.addLogString(getSolveMsg(io, f));
    }

    public void bigClueMsg(final InniesOutiesGroup io, final AbstractIOFormula f) {
        _doc.setClueMessage(getSolveMsg(io, f).toString());
    }

    public void foundMsg(final InniesOutiesGroup io, final AbstractIOFormula f) {
        final int sum = f.getSum();
        final String grpName = io.getAreaLabel();
        final ParamString paramString = new ParamString("OverlapsSumMsg");
        paramString.replaceFirst("_AREA_", grpName);
        paramString.replaceFirst("_SUM_", Integer.toString(sum));
        _doc.setClueMessage(paramString.toString());
    }

    public void cantSolveMsg() {
        final String msg = WelvaVex.getResString("OverlapsCantSolveMsg");
        _doc.setWarningMessage(msg);
    }

    /**
     * Loaded on first use by runInMode and reused afterwards.
     */
    static Class classOfSummable = null;

    public boolean runInMode(final int mode)
            throws GridModel.ConflictException {
        final GridModel grid = _doc._grid;
        // The binary name with $ is what Class.forName needs to find the nested Summable class.
        final Class summableClass = (classOfSummable == null) ? (classOfSummable = classForName("welvavex.AbstractConstraint$Summable"))
                : classOfSummable;

        if (!grid.hasConstraintsOfClass(summableClass)) {
            return false;
        }

        InniesOutiesGroup best = null; // the best solution found
        AbstractIOFormula bestFormula = null; // the best solution found
        // The upper size bound is half the grid size rounded up, 5 for a 9 grid. A positive
        // smaller _maxSize narrows it, except in mode 4, which always uses the full bound.
        int iMaxSize = (grid._gridSize + 1) / 2;
        if (_maxSize < iMaxSize && _maxSize > 0 && mode != 4) {
            iMaxSize = _maxSize;
        }
        final int iMinSize = _minSize;
        // Group sizes run from 2 to half the grid size rounded down, 4 for a 9 grid. The first
        // usable formula is kept and replaced by any that compares lower, and a one-cell formula
        // ends the whole search at once.
        outer: for (int iSize = 2, iMaxSizeObtained = grid._gridSize / 2; iSize <= iMaxSizeObtained; ++iSize) {
            final List checkList = grid.getInniesOutiesGroups(iSize);
            for (Iterator iter = checkList.iterator(); iter.hasNext();) {
                final InniesOutiesGroup io = (InniesOutiesGroup) iter.next();
                final AbstractIOFormula f = io.getOverlaps();
                if (f == null || f.isSolvedOrEmpty()) {
                    continue;
                }
                final int iNbCells = f.getNumCells();
                if (iNbCells < iMinSize || iNbCells > iMaxSize) {
                    continue;
                }
                if (bestFormula == null // first solution
                        || (iNbCells == 1) // ideal solution found
                        || f.compareTo(bestFormula) < 0 // select "better" formula
                ) {
                    best = io;
                    bestFormula = f;
                    if (iNbCells == 1) {
                        break outer;
                    }
                }
            }
        }
        if (bestFormula != null) {
            // Modes 0 and 4 highlight cells, 1 only reports, 2 gives the formula as a clue and 3
            // applies it; any other mode does nothing but still returns true.
            switch (mode) {
                case 0:
                case 4: {
                    // highlight cells
                    final GridModel.CellSet pos = bestFormula.getCellsWithCoeffSign(1, null);
                    _doc.mGridView.highlightCells(pos);
                    final GridModel.CellSet neg = bestFormula.getCellsWithCoeffSign(-1, pos);
                    _doc.mGridView.highlightCells(neg, 2, false);
                    foundMsg(best, bestFormula);
                    break;
                }
                case 1: {
                    foundMsg(best, bestFormula);
                    break;
                }
                case 3: {
                    // The sign is normalised before the message is built, so the logged text shows
                    // the same formula that doSolve applies.
                    bestFormula.makePositiveSum();
                    solveMsg(best, bestFormula);
                    bestFormula.doSolve(grid.getSplitCagesCollection());
                    _numSolve++;
                    break;
                }
                case 2: {
                    bigClueMsg(best, bestFormula);
                    break;
                }
            }
        } else {
            return false;
        }
        return true;
    }
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * it as the cause.
     */
    static Class classForName(final String string) {
        try {
            return Class.forName(string);
        } catch (final ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
        }
    }
}
