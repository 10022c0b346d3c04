/*
 * Searches innies-outies groups, taking sub-grid sizes from 2 to gridSize/2, for the first
 * unsolved extra group that covers gridSize cells. Depending on the mode, it highlights the cells,
 * shows a clue or applies the formula. It runs only with fewer than five sub-grids and with
 * irregular blocks, sub-grids or irregular EachOne constraints.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;

public class ExtraGroupSolver extends AbstractSolver
                implements Serializable
{

    public static final String helpPage = "jigsawTechniques.html#hidden_xtra";
    public static final String[] enabledKeys = { "blocks", "irregularEach1" };
    
    public ExtraGroupSolver()
    {
    }
    
    public ExtraGroupSolver(boolean flag)
    {
        // -2 has every bit set except bit 0, so a false flag clears only the lowest bit of _flags.
        if ( !flag )
            _flags &= -2;
    }
    
    
    public String getName()
    {
        return WelvaVex.getResString("ExtraGroupSolverName");
    }
    
    public String getDefaultID()
    {
        return "XG";
    }
    
    public String getHelpPage()
    {
        return helpPage;
    }
    
    StringBuffer getSolveMsg(InniesOutiesGroup group, AbstractIOFormula formula)
    {
        ParamString msg = new ParamString("ExtraGroupSolveMsg");
        msg.replaceFirst("_AREA_", group.getAreaLabel());
        msg.strBuf.append( formula.formulaString() );
        return msg.strBuf;
    }
    
    public void solveMsg(InniesOutiesGroup group, AbstractIOFormula formula)
    {
        _doc.addLogString( getSolveMsg(group, formula) );
    }

    public void bigClueMsg(InniesOutiesGroup group, AbstractIOFormula formula)
    {
        _doc.setClueMessage( getSolveMsg(group, formula).toString() );
    }

    public void clueMsg(InniesOutiesGroup group, int count)
    {
        ParamString msg = new ParamString("ExtraGroupClueMsg");
        msg.replaceFirst("_COUNT_", Integer.toString(count) );
        _doc.setClueMessage(msg.toString());
    }

    public void cantSolveMsg()
    {
        _doc.setWarningMessage(WelvaVex.getResString("ExtraGroupCantSolveMsg"));
    }
    
    public boolean isEnabled()
    {
        GridModel gridData = _doc._grid;
        return ( ( gridData.numSubGrids() < 5 ) && (gridData.hasIrregularBlocks() || gridData.hasSubGrids()
                    || gridData.hasIrregularConstraints(EachOneConstraint.class) ));
    }

    public boolean runInMode(int solverMode) throws GridModel.ConflictException
    {
        if (!isEnabled())
            return false;

        GridModel grid = _doc._grid;
        AbstractIOFormula solverFormula = null;
        InniesOutiesGroup solverGroup = null;
        int gridSize = grid._gridSize;
        int maxFormulaSize = 2*gridSize/3;
        if ( _maxSize < maxFormulaSize && _maxSize > 0 && solverMode != 4 )
                maxFormulaSize = _maxSize;
        loop:
        for (int subGridSize = 2; subGridSize <= gridSize/2; subGridSize++) {
            ArrayList groups = grid.getInniesOutiesGroups(subGridSize);
            int nGroups = groups.size();
            for (int i = 0; i < nGroups; i++) {
                InniesOutiesGroup group = (InniesOutiesGroup) groups.get(i);
                AbstractIOFormula formula = group.getExtraGroup();
                if (formula != null && !formula.isSolvedOrEmpty()) {
                    if ( formula.getNumCells() == gridSize ) {
                        solverFormula = formula;
                        solverGroup = group;
                        break loop;
                    }
                    // Formulas of any other size are marked solved, so later runs skip them.
                    formula.setSolved();
                }
            }
        }


        if (solverFormula == null)
            return false;

        // Modes 0 and 4 highlight the cells, then fall into mode 1's count clue. Mode 2 shows the
        // whole formula as a clue. Mode 3 logs it, applies it and counts the solve. A found
        // formula returns true in every mode.
        switch(solverMode) {
        case 0: 
        case 4:
            _doc.mGridView.highlightCells(solverFormula.getCells() );
        case 1:
            clueMsg(solverGroup, solverGroup._constraints.size());
            break;
        case 2:
            bigClueMsg( solverGroup, solverFormula );
            break;
        case 3:
            solveMsg( solverGroup, solverFormula);
            solverFormula.doSolve(grid.getHiddenExtraGroupsCollection());
            _numSolve++;
        }
        
        return true;
    }
    
    static final long serialVersionUID = 1L;
}
