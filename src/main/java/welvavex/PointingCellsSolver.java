/*
 * Finds pointing-cell eliminations: for pattern sizes from _minSize up to a cap, it walks the
 * grid's constraints (each-one constraints sorted first) and, for each value a constraint must
 * contain, collects that constraint's unsolved cells still holding it. When exactly numSize such
 * cells exist, every unsolved cell outside the constraint that sees all of them can lose that
 * value. The run mode decides whether that first hit only gives a clue, is highlighted, or really
 * removes the value and is logged. The message methods fill ParamString templates from the
 * resource bundle with the value, the pattern size name and constraint or cell labels.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Pointing Cells solver.
 * For each constraint and each value that must appear in it, when the
 * unsolved cells holding that value are exactly as many as the pattern
 * size, the value is removed from the other cells that see all of them.
 */
public class PointingCellsSolver extends AbstractSolver implements Serializable
{
    public static final String helpPage = "jigsawTechniques.html#pointing_pair";
    
    static final long serialVersionUID = 1L;
    //====================================================================
    public PointingCellsSolver () {
    }
    //====================================================================
    /**
     * Initialize a new instance of this class with a specific
     * maximum pattern size.
     */
    public PointingCellsSolver (int maxSize) {
        super(maxSize);
    }
    //====================================================================
    public boolean hasPatternSize() {
        return true;
    }
    
    //====================================================================
    public int getDefaultMinSize() {
        return 2;
    }
    //====================================================================
    /**
     * Creates a name given the size
     */
    public String nameForCount(int count) {
        ResourceBundle resBundle = WelvaVex.getResBundle();
        if (1 <= count && count <= 5)
            return resBundle.getString("SubSet"+count);
        else
            return resBundle.getString("Multiple");
    }
    //====================================================================
    public String getName() {
        // The solver name uses the configured maximum size, so a solver built with maxSize 2 takes
        // the "SubSet2" wording.
        ParamString paramName = new ParamString("PointingCellsSolverName");
        paramName.replaceFirst("_NUM_", nameForCount(_maxSize));
        return paramName.toString();
    }
    //====================================================================
    public String getDefaultID() {
        // For example, maxSize 3 gives "CPE3", while any size of 10 or more shares the single ID
        // "CPE+".
        return _maxSize < 10 ? "CPE"+_maxSize : "CPE+";
    }
    //====================================================================
    public String getHelpPage() {
        return helpPage;
    }
    //====================================================================
    public void solveMsg(int value, AbstractConstraint locked, GridModel.CellSet lockedCells, GridModel.CellSet cells2RemovePossValue) {
        // Each-one constraints and other constraints that only force a value to appear use
        // different log templates.
        ParamString paramMsg = new ParamString(locked instanceof EachOneConstraint ? "PointingCellsSolveMsg" : "PointingCellsMustSolveMsg");
        paramMsg.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
        paramMsg.replaceAll("_AREA_LOCKED_", locked.getDisplayName());
        paramMsg.replaceFirst("_CELLS_LOCKED_", _doc._grid.getCellsListLabel(lockedCells).toString());
        paramMsg.replaceFirst("_CELLS_REMOVE_", _doc._grid.getCellsListLabel(cells2RemovePossValue).toString());
        _doc.addLogString(paramMsg.strBuf);
    }
    //====================================================================
    public void foundMsg(int value, int count) {
        ParamString paramMsg = new ParamString("PointingCellsFoundMsg");
        paramMsg.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
        paramMsg.replaceFirst("_NUM_", nameForCount(count));
        _doc.setClueMessage(paramMsg.toString());
    }
    //====================================================================
    public void cantSolveMsg() {
        ParamString paramMsg = new ParamString("PointingCellsCantSolveMsg");
        paramMsg.replaceFirst("_NUM_", nameForCount(_maxSize));
        _doc.setWarningMessage(paramMsg.toString());
    }
    //====================================================================
    public void clueMsg(int value, int count) {
        ParamString paramMsg = new ParamString("PointingCellsClueMsg");
        paramMsg.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
        paramMsg.replaceFirst("_NUM_", nameForCount(count));
        _doc.setClueMessage(paramMsg.toString());
    }
    //====================================================================
    public void bigClueMsg(int value, int count, AbstractConstraint locked) {
        ParamString paramMsg = new ParamString("PointingCellsBigClueMsg");
        paramMsg.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
        paramMsg.replaceFirst("_NUM_", nameForCount(count));
        paramMsg.replaceAll("_AREA_LOCKED_", locked.getDisplayName());
        _doc.setClueMessage(paramMsg.toString());
    }
    //====================================================================
    /**
     * @see AbstractSolver#runInMode(int)
     */
    public boolean runInMode(int mode) throws GridModel.ConflictException {
        GridModel grid = _doc._grid;
        // commonPossibility, similarCellsSet and supportCells are passed back into the getters on
        // each pass so their containers can be reused instead of rebuilt.
        MyNumSet commonPossibility = null;
        ArrayList sortedConstraints =
                new ArrayList(grid._constraints);
        Collections.sort(sortedConstraints, AbstractConstraint.getEachOneFirstComparator());

        GridModel.CellSet similarCellsSet = null;
        GridModel.CellSet supportCells = null;
        // The default cap is half the grid size rounded up, e.g. 5 for a 9-wide grid; a positive
        // smaller _maxSize lowers it, except in mode 4, which always searches up to the full cap.
        // With _maxSize 3 a 9-wide grid is searched up to size 3, or up to 5 in mode 4.
        int maxSize = (grid._gridSize + 1) / 2;
        if (_maxSize < maxSize && _maxSize > 0 && mode != 4)
            maxSize = _maxSize;
        // Sizes are tried in increasing order, so the smallest pattern that yields an elimination
        // is the one reported.
        for (int numSize = _minSize; numSize <= maxSize; numSize++) {
            for (Iterator iterator = sortedConstraints.iterator(); iterator.hasNext(); ) {
                AbstractConstraint constraint = (AbstractConstraint) iterator.next();
                if (constraint.isSolved())
                    continue;
                commonPossibility = constraint.getUnsolvedMandatoryInclusions(commonPossibility);
                // The loop ends when the set reports a negative index, meaning no further value.
                for (int value = commonPossibility.lowest();
                value >= 0;
                value = commonPossibility.next(value + 1)) {
                    similarCellsSet = constraint.getUnsolvedCellsWithPossibility(value, similarCellsSet);
                    // The pattern only applies when the count is exactly the size being tried;
                    // larger groups are left for a later, bigger numSize pass.
                    if (similarCellsSet.size() == numSize) {
                        // Cells outside the constraint seeing all the cells holding the value
                        supportCells = grid.getUnsolvedBuddiesOfCells(similarCellsSet, supportCells);
                        // Cells of the constraint itself are removed so the cells holding the
                        // value are never the ones eliminated.
                        supportCells.removeAll(constraint._unsolvedCells);
                        
                        GridModel.CellSet pointedCells = null;
                        for (Iterator iter = supportCells.iterator(); iter.hasNext(); ) {
                            CellModel cell = (CellModel) iter.next();
                            // Only cells that still hold the value give an elimination; others are
                            // skipped.
                            if (! cell.hasPossibility(value))
                                continue;
                            switch (mode) {
                                case 0 :
                                case 4 :
                                    break;
                                // Clue modes stop at the first cell that could lose the value,
                                // without changing the grid.
                                case 1 :
                                    clueMsg(value, numSize);
                                    return true;
                                case 2 :
                                    bigClueMsg(value, numSize, constraint);
                                    return true;
                                // Only mode 3 actually removes the value; it then keeps going so
                                // every pointed cell is handled in the same step.
                                case 3 :
                                    cell.removePossibility(value);
                                    break;
                                // For any other mode the cell is skipped, so pointedCells stays
                                // null and nothing is reported for that pattern.
                                default :
                                    continue;
                            }
                            if (pointedCells == null)
                                pointedCells = grid.newCellSet();
                            pointedCells.add(cell);
                        }
                        if (pointedCells != null) {
                            // Modes 0 and 4 show the pattern cells and the pointed cells with a
                            // second highlight style; mode 3 logs the removal and counts one solve
                            // step.
                            switch (mode) {
                                case 0 :
                                case 4 :
                                    _doc.mGridView.highlightCells(similarCellsSet);
                                    _doc.mGridView.highlightCells(pointedCells, 2, false);
                                    foundMsg(value, numSize);
                                    break;
                                case 3 :
                                    solveMsg(value, constraint, similarCellsSet, pointedCells);
                                    _numSolve++;
                                    break;
                                default :
                                    break;
                            }
                            // The search stops after the first pattern that affects at least one
                            // cell, whatever the mode.
                            return true;
                        } // else continue the search with other values
                    }
                }
            }
        }
        // Reached when no size, constraint or value yields a pointed cell.
        return false;
    }
}
