package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Combines two combinable constraints sharing or touching cells and removes
 * the possibilities which fit no combination of the union of their cells.
**/
public class CageGroupingSolver extends AbstractSolver
                            implements Serializable {
    // relative url of the help page
    public static final String helpPage = "killerAdvancedSolvers.html"
                                                + "#cages_grouping";
    public static final String enabledKeys[] = new String[] {
                                    "cages", "cages2",
                                    "split_cages", "combinable"};
    static final long serialVersionUID = 1;

    public CageGroupingSolver() {}
    public CageGroupingSolver(int maxSize) { super(maxSize); }

    /**
     * Returns true because this solver limits the number of combined cells
     * to the maximum pattern size.
     */
    public boolean hasPatternSize() { return true; }
    
    /**
     * Returns the user visible name of this solver.
     */
    public String getName() {
        return WelvaVex.getResString("CageGroupingSolverName");
    }
    
    /**
     * Example: a maximum of 4 gives "CG4", and 10 or more gives "CG+".
     */
    public String getDefaultID() {
        return (_maxSize < 10) ? "CG"+_maxSize : "CG+";
    }
    
    /**
     * Returns the help page.
     */
    public String getHelpPage() { return helpPage; }
    
    /**
     * Returns true if this solver can be run in the current Document.
     */
    public boolean isEnabled() {
        return _doc._grid.hasAnySumCages()
                || _doc._grid.hasConstraintsOfClass(AbstractConstraint.Combinable.class);
    }

    /**
     * Notify user that the solver can't provide hard hints.
     */
    public void cantSolveMsg() {
        _doc.setWarningMessage(WelvaVex.getResString("CageGroupingCantSolveMsg"));
    }

    /**
     * Notify user that two cages can be combined.
     */
    public void clueMsg(AbstractConstraint cage1, AbstractConstraint cage2) {
        ParamString paramStr = new ParamString("CageGroupingClueMsg");

        paramStr.replaceFirst("_CAGE1_", cage1.getDisplayName());
        paramStr.replaceFirst("_CAGE2_", cage2.getDisplayName());

        _doc.setClueMessage(paramStr.toString());
    }

    /**
     * Notify user which possibilities of a cell can be removed.
     * @param cage1 Cannot be null
     */
    public void bigClueMsg(AbstractConstraint cage1, AbstractConstraint cage2,
                                    CellModel cell, MyBitSet notValidPoss) {
        ParamString paramStr = new ParamString("CageGroupingBigClueMsg");

        paramStr.replaceFirst("_CAGE1_", cage1.getDisplayName());
        paramStr.replaceFirst("_CAGE2_", cage2.getDisplayName());
        paramStr.replaceFirst("_CELL_", cell.getDisplayName());
        paramStr.replaceFirst("_POSSIBILITIES_",
                        _doc._grid.stringForPossibilities(notValidPoss));

        _doc.setClueMessage(paramStr.toString());
    }

    /**
     * Returns true if some possibilities can be removed by combining two cages.
     * @exception GridModel.ConflictException
     * We encountered a 'cell' without any value (but not necesarily detected as
     * invalid earlier).
     */
    public boolean runInMode(int mode) throws GridModel.ConflictException {
        // each constraint must implement AbstractConstraint.Combinable

        GridModel grid = _doc._grid;
        ArrayList<AbstractConstraint> constraints = new ArrayList<AbstractConstraint>();

        grid.getConstraintsOfClass(null, AbstractConstraint.Combinable.class, constraints);

        if (constraints.isEmpty())
            return false;

        GridModel.CellSet combinedCells = grid.newCellSet();
        HashSet<AbstractConstraint> adjacentCombinables = new HashSet<AbstractConstraint>();
        AbstractConstraint mainCage = null, smallCage = null;
        Combiner combiner = null, c;

        int maxPoss = _maxSize;
        // A maximum below 1, or mode 4, lifts the cell limit.
        if (maxPoss < 1 || mode == 4)
            maxPoss = Integer.MAX_VALUE;
        int minPoss = _minSize;

        Collections.sort(constraints, AbstractConstraint.getNumCellsPossComparator());
        final int size = constraints.size();

        // The last constraint is skipped because its partners must come after it in sort order.
        for (int n0 = 0; n0 < size - 1; n0++) {
            AbstractConstraint main = constraints.get(n0);

            if (!(main instanceof AbstractConstraint.Combinable))
                continue;

            final int mainSize = main._unsolvedCells.size();
            if (mainSize < 1)
                continue;   // no unsolved cells left
            if (mainSize > maxPoss)  // because sorting, next main cages are larger too
                break;

            adjacentCombinables.clear();

            combinedCells.setSet(main._unsolvedCells);
            // combinedCells first serves as scratch: the main cage's unsolved cells plus the cells
            // around it. Their combinable constraints become candidate partners, and the set is
            // then refilled with each pair's union.
            combinedCells.addAll(main.getCellsAround());

            for (CellModel cell0 : (Iterable<CellModel>) combinedCells) {
                adjacentCombinables.addAll(cell0._combinableConstraints);
            }

            // Removing the main cage and every one before it pairs each constraint only with later
            // ones, never with itself.
            adjacentCombinables.removeAll(constraints.subList(0, n0 + 1));

            for (AbstractConstraint small : adjacentCombinables) {
                if (!(small instanceof AbstractConstraint.Combinable))
                    continue;

                final int smallSize = small._unsolvedCells.size();
                if (smallSize < 1)
                    continue;

                combinedCells.setSet(main._unsolvedCells);
                combinedCells.addAll(small._unsolvedCells);

                int nCells = combinedCells.size();

                // A union equal in size to one cage means that cage holds the other. Example: main
                // has 3 cells and small has 2 of them, so nCells is 3, equal to mainSize, and the
                // pair is skipped.
                if (nCells < minPoss || nCells > maxPoss
                        // skip when one cage contains the other
                    || nCells == smallSize
                    || nCells == mainSize) {
                    continue;
                }

                c = new Combiner(grid, combinedCells);
                c._listCombinations = true;   // because we need Combiner to build _validPoss

                // compareTo ranks candidates; a lower result replaces the best so far.
                if (c.hasOddPossibilities(null)
                    // keep the best combination found so far
                    && (combiner == null || c.compareTo(combiner) < 0)) {
                    combiner = c;
                    mainCage = main;
                    smallCage = small;
                    // Later pairs may then have no more cells than the best found, which also
                    // makes the break at the top of the loop come sooner.
                    maxPoss = nCells;
                }
            }
        }

        if (combiner != null) {
            switch (mode) {
                // Modes 0 and 4 highlight the over cells, then fall through to the plain clue of
                // mode 1.
                case 0:
                case 4:
                    _doc.mGridView.highlightCells(combiner._overCells);

                case 1:
                    clueMsg(mainCage, smallCage);
                    break;
                
                case 2:
                    {
                        // Only the first non-fixed cell whose possibilities differ from the valid
                        // ones is reported.
                        final int n = combiner._cells.length;
                        for (int nn = 0; nn < n; nn++) {
                            CellModel cell = combiner._cells[nn];

                            if (cell.isFixed())
                                continue;

                            final MyBitSet validPoss = combiner._validPoss[nn];

                            if (!cell._possibilities.isEqualTo(validPoss)) {
                                // Example: possibilities {1,2,5} with valid {1,5} leave {2} to
                                // report.
                                MyBitSet notValidPoss = new MyBitSet(cell._possibilities);

                                notValidPoss.minusSet(validPoss);
                                bigClueMsg(mainCage, smallCage, cell, notValidPoss);

                                // one cell is enough for the hint
                                break;
                            }
                        }
                    }
                    break;

                case 3:
                    {
                        _numSolve++;

                        // The removal is labelled with both cage names joined by " & ".
                        combiner.removeOddPossibilities(mainCage.getDisplayName()
                                                    + " & "
                                                    + smallCage.getDisplayName(),
                                                    true);
                    }
                    break;
            }

            return true;
        }

        return false;
    }
}
