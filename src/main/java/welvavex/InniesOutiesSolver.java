/*
 * Searches a grid's innies/outies groups for one usable sum formula and, depending on the run
 * mode, highlights it, reports it as a clue, or applies it to the grid. runInMode scans groups by
 * increasing size, keeping the formula whose cell count lies between _minSize and a cap and that
 * compares lowest, and stops at the first single-cell formula. The message methods then turn the
 * chosen group, formula and innies/outies flag into localized text through ParamString. The
 * Summable constraint class is looked up by name once and cached in a static field that isEnabled
 * and runInMode share.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ResourceBundle;

public class InniesOutiesSolver extends AbstractSolver implements Serializable
{
    public static final String helpPage = "killerIOSolvers.html#innies";
    public static final String enabledKeys[] = {"cages", "cages2", "split_cages", "summable"};
    static final long serialVersionUID = 1L;
    /**
     * Filled lazily on first use by isEnabled or runInMode and shared by all instances; a failed
     * lookup surfaces as NoClassDefFoundError from classForName.
     */
    static Class summableClass;

    public InniesOutiesSolver()
    {
        super();
    }

    
    public InniesOutiesSolver(int maxSize)
    {
        super(maxSize);
    }

    public String getName()
    {
        ParamString pstr = new ParamString("InniesOutiesSolverName");
        pstr.replaceFirst("_COUNT_", nameForCount(_maxSize));
        return pstr.toString();
    }

    public String getDefaultID()
    {
        // Sizes below 10 give a one-digit ID, such as "IO4" for 4; any size of 10 or more
        // collapses to "IO+".
        return _maxSize < 10 ? "IO" + _maxSize : "IO+";
    }

    public String getHelpPage()
    {
        return "killerIOSolvers.html#innies";
    }
    
    public boolean hasPatternSize()
    {
        return true;
    }

    public String nameForCount(int count)
    {
        ResourceBundle rb = WelvaVex.getResBundle();
        // Counts 1 to 5 get their own word; zero, negative counts and counts above 5 all fall
        // through to "Multiple", so a size of 7 reads as "Multiple".
        switch (count)
        {
            case 1:
                return rb.getString("Single");
            case 2:
                return rb.getString("Double");
            case 3:
                return rb.getString("Triple");
            case 4:
                return rb.getString("Quadruple");
            case 5:
                return rb.getString("Quintuple");
            default:
                return rb.getString("Multiple");
        }
    }

    public boolean isEnabled()
    {
        // We're enabled if the grid has sum cages or Summable constraints.
        return _doc._grid.hasAnySumCages()
               || _doc._grid.hasConstraintsOfClass(summableClass == null ? (summableClass = classForName("welvavex.AbstractConstraint$Summable")) : summableClass);
    }
    
    /**
     * Builds the full explanation naming the area, the formula's cells and its sum, and returns
     * the ParamString's buffer after the three placeholders are replaced, so solveMsg and
     * bigClueMsg share one wording.
     */
    StringBuffer getSolveMsg(InniesOutiesGroup group, AbstractIOFormula formula, boolean innies)
    {
        int sum = formula.getSum();
        String areaLabel = group.getAreaLabel();
        ParamString pstr = new ParamString(innies ? "InniesSolveMsg" : "OutiesSolveMsg");
        pstr.replaceFirst("_AREA_", areaLabel);
        pstr.replaceFirst("_CELLS_", formula.formulaString());
        pstr.replaceFirst("_SUM_", Integer.toString(sum));
        return pstr.strBuf;
    }

    public void solveMsg(InniesOutiesGroup group, AbstractIOFormula formula, boolean innies)
    {
        _doc.addLogString(getSolveMsg(group, formula, innies));
    }

    public void bigClueMsg(InniesOutiesGroup group, AbstractIOFormula formula, boolean innies)
    {
        _doc.setClueMessage(getSolveMsg(group, formula, innies).toString());
    }

    /**
     * Unlike getSolveMsg, this gives only the area and the sum, without the cell list.
     */
    public void foundMsg(InniesOutiesGroup group, AbstractIOFormula formula, boolean innies)
    {
        int sum = formula.getSum();
        String areaLabel = group.getAreaLabel();
        ParamString pstr = new ParamString(innies ? "InniesSumMsg" : "OutiesSumMsg");
        pstr.replaceFirst("_AREA_", areaLabel);
        pstr.replaceFirst("_SUM_", Integer.toString(sum));
        _doc.setClueMessage(pstr.toString());
    }

    public void cantSolveMsg()
    {
        _doc.setWarningMessage(WelvaVex.getResString("InniesOutiesCantSolveMsg"));
    }
    
    public boolean runInMode(int mode) throws GridModel.ConflictException
    {
        GridModel grid = _doc._grid;
        // Only Summable constraints are checked here, so a grid with sum cages but no Summable
        // constraint returns false without searching.
        if (!grid.hasConstraintsOfClass(summableClass == null ? (summableClass = classForName("welvavex.AbstractConstraint$Summable")) : summableClass))
            return false;
        
        InniesOutiesGroup bestGroup = null;
        AbstractIOFormula bestFormulae = null;
        boolean bestIsInnies = false;
        
        // The '+ 1) / 2' calculation is the maximum number of cells we would want to deal
        // with if there aren't any max limits.
        int bestCount = (grid._gridSize + 1) / 2;
        // Mode 4 ignores the solver's own size limit. In other modes a positive _maxSize below the
        // default cap tightens it: gridSize 9 gives a cap of 5, which a _maxSize of 3 lowers to 3.
        if (_maxSize < bestCount  &&  _maxSize > 0  &&  mode != 4)
            bestCount = _maxSize;
        int sizeToFind = _minSize;
        
        outerLoop:
        for (int curSize=1; curSize<=(grid._gridSize/2); curSize++)
        {
            ArrayList classList = grid.getInniesOutiesGroups(curSize);
            int len = classList.size();
            for (int idx=0; idx<len; idx++)
            {
                InniesOutiesGroup cls = (InniesOutiesGroup)classList.get(idx);
                AbstractIOFormula formulae = cls.getInnies();
                if (formulae != null  &&  !formulae.isSolvedOrEmpty())
                {
                    int numCells = formulae.getNumCells();
                    if (numCells >= sizeToFind  &&  numCells <= bestCount)
                    {
                        // If we've already got a best formulae, then this formulae is only interesting if it has only one cell,
                        // OR it compares less than the previously saved best formulae.
                        if (bestFormulae == null  ||  numCells == 1  ||  formulae.compareTo(bestFormulae) < 0)
                        {
                            bestFormulae = formulae;
                            bestGroup = cls;
                            bestIsInnies = true;
                            // A single-cell formula ends the whole search at once, even if a later
                            // one would compare lower.
                            if (numCells == 1)
                                break outerLoop;
                        }
                    }
                }
                formulae = cls.getOuties();
                if (formulae != null  &&  !formulae.isSolvedOrEmpty())
                {
                    int numCells = formulae.getNumCells();
                    if (numCells >= sizeToFind  &&  numCells <= bestCount)
                    {
                        // If we've already got a best formulae, then this formulae is only interesting if it has only one cell,
                        // OR it compares less than the previously saved best formulae.
                        if (bestFormulae == null  ||  numCells == 1  ||  formulae.compareTo(bestFormulae) < 0)
                        {
                            bestFormulae = formulae;
                            bestGroup = cls;
                            bestIsInnies = false;
                            if (numCells == 1)
                                break outerLoop;
                        }
                    }
                }
            }
        }

        if (bestFormulae != null)
        {
            // Modes 0 and 4 highlight the cells and give the short message, 1 gives only the short
            // message, 2 gives the full explanation as a clue, and 3 applies the formula; any
            // other mode does nothing here but still returns true.
            switch (mode)
            {
                case 0:
                case 4:
                    _doc.mGridView.highlightCells(bestFormulae.getCells());
                    foundMsg(bestGroup, bestFormulae, bestIsInnies);
                    break;

                case 1:
                    foundMsg(bestGroup, bestFormulae, bestIsInnies);
                    break;

                case 2:
                    bigClueMsg(bestGroup, bestFormulae, bestIsInnies);
                    break;

                case 3:
                    // The formula is adjusted before the message is built, so the logged text
                    // matches the form that doSolve then applies with the split-cage collection.
                    bestFormulae.makePositiveSum();
                    solveMsg(bestGroup, bestFormulae, bestIsInnies);
                    bestFormulae.doSolve(grid.getSplitCagesCollection());
                    ++_numSolve;
                    break;

            } // end of switch (mode)

            return true;
            
        } // end of if (bestFormulae != null)
        
        return false;
    }

    /**
     * Wraps a missing class in an unchecked NoClassDefFoundError that carries the original
     * exception as its cause, so callers need no try block.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
        }
    }

} // end of class InniesOutiesSolver
