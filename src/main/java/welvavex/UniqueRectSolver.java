/*
 * Finds Unique Rectangle patterns and related deductions in the current puzzle and, depending on
 * the run mode, highlights them, posts a clue, or applies the deduction and logs it. runInMode
 * walks the grid's list of rectangle inferences and skips any that are solved, contain givens or
 * already carry this type's flag. For each remaining rectangle it derives the two rectangle
 * values, the extra candidates, and the cells that hold those extras. A switch on _type then
 * applies that type's rule; types 2 and 5 only filter there and share one elimination step after
 * the switch. The document's unique-solution test runs before any found pattern is used, and a
 * rectangle that yields nothing is flagged so later runs skip it.
 */
package welvavex;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** Concrete solver class that solves all types of Unique Rectangle and some closely-related techniques. */
public class UniqueRectSolver extends AbstractSolver implements
        AbstractSolver.Uniqueness, Serializable {

    //{{{ _type
    /** Unique Rectangle type: 0 is the Hidden Unique Rectangle, 1 to 6 are the numbered types. */
    protected int _type = 1;
    //}}}
    /** @see #getHelpPage() */
    public static final String helpPage = "uniquenessTechniques.html#unique_rect";
    /**
     * Collection ids "rows" and "columns", the same ids the Hidden and Type 6 searches compare
     * against a house's collection id.
     */
    public static final String[] enabledKeys = { "rows", "columns" };

    //{{{ uniqueRectTypeProperties
    /** Number of extra cells each type needs, indexed by type; 0 means any number. */
    private static final int[] sNeededExtraCells = { 0, 1, 2, 2, 2, 0, 2 };
    //}}}

    //{{{ constructors
    UniqueRectSolver() { _type = 1; }
    /** @param type Unique Rectangle Type.   @see #_type */
    public UniqueRectSolver(int type) { this._type = type; }
    //}}}

    //{{{ getName
    /** @return Name of solver. 
     * @see AbstractSolver#getName() */
    @Override
    public String getName() {
        // The Hidden variant has its own resource name; every numbered type shares one template
        // and fills in its number, so type 4 replaces _TYPE_ with "4".
        if (_type == 0) return WelvaVex.getResString("HiddenUniqueRectSolverName");
        // ParamString is built from a resource key, and its placeholders are replaced in place
        // before toString gives the final text.
        ParamString str = new ParamString("UniqueRectSolverName");
        str.replaceFirst("_TYPE_", Integer.toString(_type));
        return str.toString();
    }
    //}}}

    //{{{ hasPatternSize
    /** @return true only for Type 3.
     * @see AbstractSolver#hasPatternSize() */
    @Override
    public boolean hasPatternSize() { return (_type == 3); }
    //}}}

    //{{{ getDefaultID
    @Override
    public String getDefaultID() { return new StringBuffer("UR").append(_type).toString(); }
    //}}}

    //{{{ getHelpPage
    /** @return Name of help file excluding path but including internal 
     *          named anchor, if any. 
     * @see AbstractSolver#getHelpPage() */
    @Override
    public String getHelpPage() { return new StringBuffer("uniquenessTechniques.html#UR").append(_type).toString(); }
    //}}}

    //{{{ equals
    /** @param o Another object to compare this solver to.
     * @see AbstractSolver#equals(Object)*/
    @Override
    public boolean equals(Object o) { 
        // Two solvers are equal only when the base comparison holds and their types match, so a
        // Type 1 solver and a Type 2 solver are not equal.
        if (!super.equals(o)) return false;
        return (_type == ((UniqueRectSolver) o)._type);
    }
    //}}}

    //{{{ isEnabled
    /** @see AbstractSolver#isEnabled()  */
    @Override
    public boolean isEnabled() {
        // Both conditions are needed: the grid must report itself as a kind of Latin square, and
        // the type must index sNeededExtraCells without going out of range.
        return _doc._grid.isKindOfLatinSquare()
                && _type >= 0 && _type <= 6;
    }
    //}}}

    //{{{ cantSolveMsg
    /** @see AbstractSolver#cantSolveMsg()  */
    @Override
    public void cantSolveMsg() {
        // Inserts this solver's display name into the shared "cannot solve" template and shows it
        // as a warning on the document.
        ParamString str = new ParamString("UniqueRectCantSolveMsg");
        str.replaceFirst("_UR_TYPE_", getName());
        _doc.setWarningMessage(str.toString());
    }
    //}}}

    //{{{ clueMsg
    /** @see AbstractSolver#clueMsg()  */
    public void clueMsg() {
        // Short clue that names only the technique; runInMode posts it for run modes 0, 1 and 4
        // after a pattern is found.
        ParamString str = new ParamString("UniqueRectClueMsg");
        str.replaceFirst("_UR_TYPE_", getName());
        _doc.setClueMessage(str.toString());
    }
    //}}}

    //{{{ bigClueMsg
    public void bigClueMsg(UniqueRectInference rect, MyBitSet urPossibilities) {
        // Longer clue that also names the rectangle and its two values; runInMode uses it for run
        // mode 2 and then returns without changing the grid.
        ParamString str = new ParamString("UniqueRectBigClueMsg");
        str.replaceFirst("_UR_TYPE_", getName());
        str.replaceFirst("_RECT_", rect.getDisplayName());
        // replaceAll rather than replaceFirst, so the template may show the rectangle values more
        // than once.
        str.replaceAll("_UR_POSSIBILITIES_", _doc._grid.stringForPossibilities(urPossibilities));
        _doc.setClueMessage(str.toString());
    }
    //}}}

    //{{{ solveMsg
    /* Creates the solve log message with the rectangle, its possibilities and
    ** the extra cells and extra possibilities filled in.
    */
    private ParamString solveStr(UniqueRectInference rect, MyBitSet urPossibilities,
            GridModel.CellSet extraCells, MyBitSet extraPossibilities) {
        // The key is built from the type, so type 3 reads "UniqueRect3SolveMsg"; the caller then
        // fills any type-specific placeholders such as _VALUE_LOCKED_ or _EXTRA_BUDDIES_ on the
        // returned object.
        ParamString str = new ParamString(new StringBuffer("UniqueRect").append(_type).append("SolveMsg").toString());
        str.replaceAll("_RECT_", rect.getDisplayName());
        str.replaceAll("_UR_POSSIBILITIES_", _doc._grid.stringForPossibilities(urPossibilities));
        // The extra cells passed in may be the real extra cells or a single target cell, depending
        // on which caller builds the message.
        str.replaceAll("_EXTRA_CELLS_", _doc._grid.getCellsListLabel(extraCells).toString());
        str.replaceAll("_EXTRA_POSSIBILITIES_",
                _doc._grid.stringForPossibilities(extraPossibilities));
        return str;
    }
    //}}}

    //{{{ runInMode
    /** Looks for a unique rectangle of this solver's type and acts on it
     * according to the run mode.
     * @return true if a unique rectangle was found.
     * @see AbstractSolver#runInMode(int)
     */
    @Override
    public boolean runInMode(int runMode) throws GridModel.ConflictException {
        // Guards the sNeededExtraCells lookup below, since an attribute can set _type to any
        // integer.
        if (_type < 0 || _type > 6) return false;
        GridModel grid = _doc._grid;
        // The grid supplies the candidate rectangles as a raw List of UniqueRectInference objects.
        List rects = grid.getUniqueRects();
        if (rects.isEmpty()) return false;
        // Per-type flag name, for example "UniqueRectType2", so the same rectangle can still be
        // checked by solvers of the other types.
        String flagStr = new StringBuffer("UniqueRectType").append(_type).toString();
        // These sets and arrays are reused across rectangles: each is handed back to the getter
        // that fills it, and the arrays are replaced only when a larger size is needed.
        MyBitSet urPossibilities = null;
        MyBitSet extraPossibilities = null;
        GridModel.CellSet extraCells = null;
        GridModel.CellSet buddyCells = null;
        GridModel.CellSet matchCells1 = null;
        HashSet housesSet = null;
        CellModel[] subsetCells = null;
        int[] possibilitiesArray = null;
        MyBitSet workPossibilities = null;
        MyBitSet subsetMembers = null;
        MyBitSet subsetPoss = null;
        // Fixed number of extra cells for this type, or 0 when the type accepts any count; for
        // example type 3 needs exactly 2 and type 5 has no fixed count.
        final int maxLockedCells = sNeededExtraCells[_type];
        for (Iterator it1 = rects.iterator(); it1.hasNext(); ) {
            UniqueRectInference uRect = (UniqueRectInference) it1.next();
            // Rectangles with givens, already solved rectangles, and rectangles already flagged
            // for this type are never examined.
            if (uRect.hasGivens()) continue;
            if (uRect.isSolved()) continue;
            if (uRect.hasSolveFlag(flagStr)) continue;
            // Count of rectangle cells that are still unsolved, used both for the size filter and
            // by the Hidden and Type 6 rules, which need all four.
            int numUnsolvedRectCells = uRect._unsolvedCells.size();
            // Leaving this block without a result marks the rectangle as checked.
            search: {
                // With a fixed extra-cell count, a rectangle must either have four unsolved cells
                // or exactly that many; for type 2 (fixed count 2), a rectangle with three
                // unsolved cells is skipped.
                if (numUnsolvedRectCells != 4 && maxLockedCells > 0
                        && numUnsolvedRectCells != maxLockedCells) break search;
                final GridModel.CellSet rectCellSet = uRect._cells;
                urPossibilities = uRect.getUniqueRectPossibilities(urPossibilities);
                // The pattern needs exactly two rectangle values; any other count ends the search
                // for this rectangle.
                if (urPossibilities.count() != 2) break search;
                // The extra candidates are the unsolved cells' candidates minus the two rectangle
                // values; for example, cells holding {2,5}, {2,5}, {2,5,8} and {2,5,9} with
                // rectangle values {2,5} give extras {8,9}.
                extraPossibilities = uRect.getUnsolvedPossibilities(extraPossibilities);
                extraPossibilities.minusSet(urPossibilities);
                int extraPossCount = extraPossibilities.count();
                if (extraPossCount == 0) break search;
                // extraCells receives the unsolved rectangle cells holding any extra candidate; in
                // the example above, these are the two cells holding 8 and 9.
                extraCells = uRect.getUnsolvedCellsWithPossibilities(extraPossibilities, extraCells);
                int numUnsolvedExtraCells = extraCells.size();
                // The second half of the fixed-count rule: the number of cells carrying extras
                // must match the type exactly.
                if (maxLockedCells > 0 && numUnsolvedExtraCells != maxLockedCells) break search;
                switch (_type) {
                    case 0:
                        // Three extra cells: the one opposite the single plain cell
                        // is checked against its row and column.
                        if (numUnsolvedRectCells == 4 && numUnsolvedExtraCells == 3 && extraPossCount >= 2) {
                            // Cloned so that removing the extra cells leaves the rectangle's own
                            // set untouched.
                            GridModel.CellSet otherCells = (GridModel.CellSet) uRect._unsolvedCells.clone();
                            otherCells.removeAll(extraCells);
                            // Exactly one plain cell (holding only the rectangle values) must
                            // remain, with the other three cells all carrying extras.
                            if (otherCells.size() != 1) break search;
                            CellModel cornerCell = otherCells.firstCell();
                            CellModel oppositeCell = null;
                            for (Iterator it2 = extraCells.iterator(); it2.hasNext(); ) {
                                CellModel cell = (CellModel) it2.next();
                                // In a rectangle, the only corner that shares no house with a
                                // given corner is the diagonal one, so this picks the extra cell
                                // opposite the plain corner.
                                if (!cell.isBuddyOfCell(cornerCell)) {
                                    oppositeCell = cell;
                                    break;
                                }
                            }
                            if (oppositeCell == null) break search;
                            AbstractConstraint[] houses = new AbstractConstraint[2];
                            int numHouses = 0;
                            // Collects up to two row or column houses of the opposite cell that
                            // each contain two extra cells; because of operator precedence, a
                            // house is skipped if it is neither a row nor a column, or if it does
                            // not hold exactly two extra cells.
                            for (Iterator it2 = oppositeCell._noDupConstraints.iterator(); it2.hasNext(); ) {
                                AbstractConstraint h1 = (AbstractConstraint) it2.next();
                                if (!"rows".equals(h1._collection._id)
                                        && !"columns".equals(h1._collection._id)
                                        || extraCells.countIntersections(h1._cells) != 2) continue;
                                houses[numHouses++] = h1;
                                if (numHouses == 2) break;
                            }
                            if (numHouses != 2) break search;
                            // Iterates the two rectangle values in ascending order until next
                            // returns a negative index.
                            for (int value = urPossibilities.lowest(); value >= 0;
                                    value = urPossibilities.next(value+1)) {
                                if (!oppositeCell.hasPossibility(value)) continue;
                                // A value qualifies only if, in both the row and the column
                                // through the opposite cell, its unsolved holders are exactly two
                                // extra cells of the rectangle.
                                matchCells1 = houses[0].getUnsolvedCellsWithPossibility(value, matchCells1);
                                if (matchCells1.size() != 2 || matchCells1.countIntersections(extraCells) != 2) continue;
                                matchCells1 = houses[1].getUnsolvedCellsWithPossibility(value, matchCells1);
                                if (matchCells1.size() != 2 || matchCells1.countIntersections(extraCells) != 2) continue;
                                // Returns false for the whole method, not just this rectangle,
                                // when the document does not report a unique solution, because the
                                // deduction depends on uniqueness.
                                if (!_doc.hasUniqueSolution(true, true)) return false;
                                switch (runMode) {
                                    case 0:
                                    case 4: {
                                        // Modes 0 and 4 highlight the rectangle's unsolved cells,
                                        // then the opposite cell in a second style, and fall out
                                        // of the switch to post the short clue.
                                        _doc.mGridView.highlightCells(uRect._unsolvedCells);
                                        extraCells.clear();
                                        extraCells.add(oppositeCell);
                                        _doc.mGridView.highlightCells(extraCells, 2, false);
                                        break; }
                                    case 1:
                                        break;
                                    case 2:
                                        bigClueMsg(uRect, urPossibilities);
                                        return true;
                                    case 3: {
                                        ++_numSolve;
                                        // The other rectangle value is the one to remove: with
                                        // rectangle values {3,7} and 3 locked in both houses, 7 is
                                        // removed from the opposite cell. extraPossibilities is
                                        // reused here to hold that single value for removal and
                                        // for the log.
                                        extraPossibilities.setSet(urPossibilities);
                                        extraPossibilities.remove(value);
                                        oppositeCell.removePossibility(extraPossibilities.lowest());
                                        // The flag is set when a deduction is applied, so a later
                                        // call moves on to other rectangles.
                                        uRect.addSolveFlag(flagStr);
                                        extraCells.clear();
                                        extraCells.add(oppositeCell);
                                        ParamString str = solveStr(uRect, urPossibilities, extraCells, extraPossibilities);
                                        str.replaceAll("_VALUE_LOCKED_", _doc._grid.stringForValue(value));
                                        str.replaceFirst("_HOUSE_LOCKED_", new StringBuffer()
                                                .append(houses[0].getDisplayName())
                                                .append(" & ").append(houses[1].getDisplayName()).toString());
                                        _doc.addLogString(str.strBuf);
                                        return true; }
                                    default:
                                        return true;
                                }
                                // Reached from modes 0, 1 and 4, which leave the grid unchanged
                                // and report only the short clue.
                                clueMsg();
                                return true;
                            }
                        }
                        // Two extra cells that are buddies: each plain cell is
                        // checked against the house leading to the other pair.
                        if (numUnsolvedRectCells == 4 && numUnsolvedExtraCells == 2 && extraPossCount >= 2
                                && grid.areCellsBuddies(extraCells)) {
                            GridModel.CellSet otherCells = (GridModel.CellSet) uRect._unsolvedCells.clone();
                            otherCells.removeAll(extraCells);
                            if (otherCells.size() == 2) {
                                CellModel[] cells = (CellModel[]) otherCells.toArray(new CellModel[2]);
                                String conCollectionId;
                                // Plain cells on the same row mean each plain corner is checked
                                // along its column; plain cells on the same column mean it is
                                // checked along its row. Plain cells sharing neither end the
                                // search.
                                if (cells[0]._row == cells[1]._row) {
                                    conCollectionId = "columns";
                                } else {
                                    if (cells[0]._column != cells[1]._column) break search;
                                    conCollectionId = "rows";
                                }
                                for (Iterator it2 = otherCells.iterator(); it2.hasNext(); ) {
                                    CellModel cornerCell = (CellModel) it2.next();
                                    CellModel oppositeCell = null;
                                    for (Iterator it3 = extraCells.iterator(); it3.hasNext(); ) {
                                        CellModel cell = (CellModel) it3.next();
                                        // For each plain corner, the diagonal extra cell is the
                                        // one that shares no house with it.
                                        if (!cell.isBuddyOfCell(cornerCell)) {
                                            oppositeCell = cell;
                                            break;
                                        }
                                    }
                                    if (oppositeCell == null) continue;
                                    AbstractConstraint hBuddy = null;
                                    for (Iterator it3 = cornerCell._noDupConstraints.iterator(); it3.hasNext(); ) {
                                        AbstractConstraint h1 = (AbstractConstraint) it3.next();
                                        // The house through the plain corner must be of the chosen
                                        // kind and contain two rectangle cells, meaning it runs
                                        // along the side toward the other extra cell.
                                        if (conCollectionId.equals(h1._collection._id)
                                                && rectCellSet.countIntersections(h1._cells) == 2) {
                                            hBuddy = h1;
                                            break;
                                        }
                                    }
                                    if (hBuddy == null) continue;
                                    for (int value = urPossibilities.lowest(); value >= 0;
                                            value = urPossibilities.next(value+1)) {
                                        if (!oppositeCell.hasPossibility(value)) continue;
                                        matchCells1 = hBuddy.getUnsolvedCellsWithPossibility(value, matchCells1);
                                        // The value must be confined to exactly two unsolved cells
                                        // in that house, both inside the rectangle; then the other
                                        // rectangle value is removed from the diagonal extra cell,
                                        // as in the three-cell case.
                                        if (matchCells1.size() != 2 || matchCells1.countIntersections(rectCellSet) != 2) continue;
                                        if (!_doc.hasUniqueSolution(true, true)) return false;
                                        switch (runMode) {
                                            case 0:
                                            case 4: {
                                                _doc.mGridView.highlightCells(uRect._unsolvedCells);
                                                extraCells.clear();
                                                extraCells.add(oppositeCell);
                                                _doc.mGridView.highlightCells(extraCells, 2, false);
                                                break; }
                                            case 1:
                                                break;
                                            case 2:
                                                bigClueMsg(uRect, urPossibilities);
                                                return true;
                                            case 3: {
                                                ++_numSolve;
                                                extraPossibilities.setSet(urPossibilities);
                                                extraPossibilities.remove(value);
                                                oppositeCell.removePossibility(extraPossibilities.lowest());
                                                uRect.addSolveFlag(flagStr);
                                                extraCells.clear();
                                                extraCells.add(oppositeCell);
                                                ParamString str = solveStr(uRect, urPossibilities, extraCells, extraPossibilities);
                                                str.replaceAll("_VALUE_LOCKED_", _doc._grid.stringForValue(value));
                                                // Names only one house, unlike the three-cell case,
                                                // which names a row and a column.
                                                str.replaceFirst("_HOUSE_LOCKED_", hBuddy.getDisplayName());
                                                _doc.addLogString(str.strBuf);
                                                return true; }
                                            default:
                                                return true;
                                        }
                                        clueMsg();
                                        return true;
                                    }
                                }
                            }
                        }
                        // Reached when neither Hidden case yields a deduction, so the rectangle is
                        // flagged as checked.
                        break search;
                    case 1:
                        // Type 1: a single cell holds all the extras, so it cannot take either
                        // rectangle value without leaving two solutions.
                        if (numUnsolvedExtraCells == 1 && extraPossCount >= 1) {
                            if (!_doc.hasUniqueSolution(true, true)) return false;
                            switch (runMode) {
                                case 0:
                                case 4: {
                                    _doc.mGridView.highlightCells(rectCellSet);
                                    _doc.mGridView.highlightCells(extraCells, 2, false);
                                    break; }
                                case 1:
                                    break;
                                case 2:
                                    bigClueMsg(uRect, urPossibilities);
                                    return true;
                                case 3: {
                                    ++_numSolve;
                                    CellModel setCell = extraCells.firstCell();
                                    // With one extra candidate, that value is placed directly;
                                    // with more than one, only the two rectangle values are
                                    // removed from the cell.
                                    if (extraPossCount == 1) {
                                        int value = extraPossibilities.lowest();
                                        setCell.setValue(value);
                                    } else {
                                        setCell.removePossibilities(urPossibilities);
                                    }
                                    uRect.addSolveFlag(flagStr);
                                    ParamString str = solveStr(uRect, urPossibilities, extraCells, extraPossibilities);
                                    _doc.addLogString(str.strBuf);
                                    return true; }
                                default:
                                    return true;
                            }
                            clueMsg();
                            return true;
                        }
                        break search;
                    case 2:
                        // Type 2 only checks that its two extra cells share a house here; the
                        // elimination itself happens after the switch.
                        if (!grid.areCellsBuddies(extraCells)) break search;
                        break;
                    case 3:
                        // Type 3 treats the extra cells as one combined cell holding
                        // extraPossibilities, with at least two and at most _maxSize values;
                        // hasPatternSize returns true for this type because _maxSize bounds the
                        // subset search.
                        if (extraPossCount >= 2 && extraPossCount <= _maxSize && grid.areCellsBuddies(extraCells)) {
                            // Houses containing all the extra cells, limited to no-duplicate
                            // constraints; inference objects are skipped below, so only real
                            // houses are searched.
                            housesSet = grid.getAllConstraintsOfCells(extraCells, null,
                                    AbstractConstraint.NoDuplicate.class, numUnsolvedExtraCells, housesSet);
                            for (Iterator it2 = housesSet.iterator(); it2.hasNext(); ) {
                                AbstractConstraint h1 = (AbstractConstraint) it2.next();
                                if (h1 instanceof AbstractInference) continue;
                                final int totalElems = h1._unsolvedCells.size();
                                // A house needs more unsolved cells than there are extra values,
                                // or no subset could leave any cell to eliminate from.
                                if (totalElems <= extraPossCount) continue;
                                // Setup subsetCells, possibilitiesArray
                                final int maxElems = Math.max(grid._gridSize, totalElems);
                                // The scratch arrays are sized for the larger of the grid size and
                                // this house's unsolved count, and grown only when too small.
                                if (subsetCells == null || subsetCells.length < maxElems) {
                                    subsetCells = new CellModel[maxElems];
                                }
                                if (possibilitiesArray == null || possibilitiesArray.length < maxElems) {
                                    possibilitiesArray = new int[maxElems];
                                }
                                if (workPossibilities == null) {
                                    workPossibilities = new MyBitSet();
                                    subsetMembers = new MyBitSet();
                                    subsetPoss = new MyBitSet();
                                }
                                // Entry 0 stands for the extra cells taken together.
                                possibilitiesArray[0] = extraPossibilities._bits;
                                subsetCells[0] = null;
                                int cellIdx = 1;
                                for (Iterator it3 = h1._unsolvedCells.iterator(); it3.hasNext(); ) {
                                    CellModel setCell = (CellModel) it3.next();
                                    if (extraCells.contains(setCell)) continue;
                                    subsetCells[cellIdx] = setCell;
                                    possibilitiesArray[cellIdx++] = setCell._possibilities._bits;
                                }
                                // Clears entries left over from a previous, larger house so
                                // findSubset does not see stale masks.
                                Arrays.fill(possibilitiesArray, cellIdx, possibilitiesArray.length, 0);
                                // Subset sizes run from the number of extra values up to _maxSize,
                                // and never above the count of real cells after the combined
                                // entry.
                                final int subsetMaxSize = Math.min(cellIdx-1, _maxSize);
                                for (int subsetSize = extraPossCount; subsetSize <= subsetMaxSize;
                                        ++subsetSize) {
                                    while (AbstractSubSetSolver.findSubset(possibilitiesArray, 
                                          cellIdx, subsetSize, subsetMembers, 
                                          workPossibilities, false)
                                            != 0) {
                                        // Only subsets that include the combined entry 0 use the
                                        // rectangle; subsets made only of plain house cells are
                                        // handled by other solvers.
                                        if (subsetMembers.contains(0)) {
                                            if (matchCells1 == null) {
                                                matchCells1 = (GridModel.CellSet) extraCells.clone();
                                            } else {
                                                matchCells1.setSet(extraCells);
                                            }
                                            subsetPoss.clear();
                                            // next(1) skips index 0, so only real house cells are
                                            // added to the matched set, and their candidates form
                                            // the subset values reported in the log.
                                            for (int hp1 = subsetMembers.next(1); hp1 >= 0;
                                                    hp1 = subsetMembers.next(hp1+1)) {
                                                CellModel setCell = subsetCells[hp1];
                                                matchCells1.add(setCell);
                                                subsetPoss.unionSet(setCell._possibilities);
                                            }
                                            // Targets are unsolved buddies of all matched cells
                                            // that hold any of the subset's values, excluding the
                                            // matched cells and the rectangle itself.
                                            buddyCells = grid.getUnsolvedBuddiesOfCells(matchCells1, buddyCells);
                                            grid.retainCellsWithPossibilities(buddyCells, workPossibilities);
                                            buddyCells.removeAll(matchCells1);
                                            buddyCells.removeAll(rectCellSet);
                                            if (!buddyCells.isEmpty()) {
                                                if (!_doc.hasUniqueSolution(true, true)) return false;
                                                switch (runMode) {
                                                    case 0:
                                                    case 4: {
                                                        matchCells1.addAll(rectCellSet);
                                                        _doc.mGridView.highlightCells(matchCells1);
                                                        _doc.mGridView.highlightCells(buddyCells, 2, false);
                                                        break; }
                                                    case 1:
                                                        break;
                                                    case 2:
                                                        bigClueMsg(uRect, urPossibilities);
                                                        return true;
                                                    case 3: {
                                                        ++_numSolve;
                                                        for (Iterator it3 = buddyCells.iterator(); it3.hasNext(); ) {
                                                            CellModel setCell = (CellModel) it3.next();
                                                            // Removes every subset value held by each target;
                                                            // for example, a combined {8,9} plus a house cell
                                                            // {8,9} clears 8 and 9 from the other buddies.
                                                            setCell.removePossibilities(workPossibilities);
                                                        }
                                                        uRect.addSolveFlag(flagStr);
                                                        ParamString str = solveStr(uRect, urPossibilities, extraCells, extraPossibilities);
                                                        str.replaceFirst("_EXTRA_BUDDIES_", _doc._grid.getCellsListLabel(buddyCells).toString());
                                                        // Removing the extra cells leaves only the house
                                                        // cells of the subset for the _ALS_CELLS_
                                                        // placeholder.
                                                        matchCells1.removeAll(extraCells);
                                                        str.replaceFirst("_ALS_CELLS_", _doc._grid.getCellsListLabel(matchCells1).toString());
                                                        str.replaceFirst("_ALS_POSSIBILITIES_", grid.stringForPossibilities(subsetPoss));
                                                        str.replaceFirst("_NAKED_POSSIBILITIES_", grid.stringForPossibilities(workPossibilities));
                                                        _doc.addLogString(str.strBuf);
                                                        return true; }
                                                    default:
                                                        return true;
                                                }
                                                clueMsg();
                                                return true;
                                            }
                                        }
                                        // Look for other subsets too
                                        for (int idx = 0; idx < cellIdx; ++idx) {
                                            // Clears the found subset's values from every entry so
                                            // the repeated findSubset call searches the remaining
                                            // values; the loop ends when findSubset returns 0.
                                            possibilitiesArray[idx] &= ~workPossibilities._bits;
                                        }
                                    }
                                }
                            }
                        }
                        break search;
                    case 4:
                        // Type 4: both extra cells must share a house, and there must be at least
                        // one extra value.
                        if (extraPossCount < 1 || !grid.areCellsBuddies(extraCells)) break search;
                        housesSet = grid.getAllConstraintsOfCells(extraCells, null,
                                AbstractConstraint.NoDuplicate.class, numUnsolvedExtraCells, housesSet);
                        for (Iterator it3 = housesSet.iterator(); it3.hasNext(); ) {
                            AbstractConstraint h1 = (AbstractConstraint) it3.next();
                            if (h1 instanceof AbstractInference) continue;
                            for (int value = urPossibilities.lowest(); value >= 0;
                                    value = urPossibilities.next(value+1)) {
                                matchCells1 = h1.getUnsolvedCellsWithPossibility(value, matchCells1);
                                // A rectangle value qualifies when, in a shared house, its
                                // unsolved holders are exactly the two extra cells, and
                                // isMandatoryInclusion confirms it for that house.
                                if (!matchCells1.equals(extraCells)) continue;
                                if (!h1.isMandatoryInclusion(value, true)) continue;
                                if (!_doc.hasUniqueSolution(true, true)) return false;
                                switch (runMode) {
                                    case 0:
                                    case 4: {
                                        _doc.mGridView.highlightCells(rectCellSet);
                                        _doc.mGridView.highlightCells(extraCells, 2, false);
                                        break; }
                                    case 1:
                                        break;
                                    case 2:
                                        bigClueMsg(uRect, urPossibilities);
                                        return true;
                                    case 3: {
                                        ++_numSolve;
                                        // Since the locked value must occupy one of the extra
                                        // cells, the other rectangle value is removed from both;
                                        // with rectangle values {1,6} and 1 locked, 6 is removed.
                                        extraPossibilities.setSet(urPossibilities);
                                        extraPossibilities.remove(value);
                                        int lockedValue = extraPossibilities.lowest();
                                        for (Iterator it4 = extraCells.iterator(); it4.hasNext(); ) {
                                            CellModel setCell = (CellModel) it4.next(); 
                                            setCell.removePossibility(lockedValue);
                                        }
                                        uRect.addSolveFlag(flagStr);
                                        ParamString str = solveStr(uRect, urPossibilities, extraCells, extraPossibilities);
                                        str.replaceAll("_VALUE_LOCKED_", _doc._grid.stringForValue(value));
                                        _doc.addLogString(str.strBuf);
                                        return true; }
                                    default:
                                        return true;
                                }
                                clueMsg();
                                return true;
                            }
                        }
                        break search;
                    case 5:
                        break;
                    case 6:
                        // Type 6 needs all four rectangle cells unsolved and two extra cells that
                        // do not share a house, which places them on a diagonal.
                        if (numUnsolvedRectCells != 4) break search;
                        if (grid.areCellsBuddies(extraCells)) break search;
                        {
                            // Reads the four corners in the set's order; the two row lookups below
                            // depend on cells 0 and 1 sharing a row, and on cells 2 and 3 sharing
                            // a row.
                            CellModel[] cells = (CellModel[]) uRect._cells.toArray(new CellModel[4]);
                            AbstractConstraint hBuddy = null; //  row of cells 0, 1
                            for (Iterator it2 = cells[0]._noDupConstraints.iterator(); it2.hasNext(); ) {
                                AbstractConstraint h1 = (AbstractConstraint) it2.next();
                                if ("rows".equals(h1._collection._id)) {
                                    if (h1._cells.contains(cells[1])) {
                                        hBuddy = h1;
                                        break;
                                    }
                                }
                            }
                            if (hBuddy == null) break search;
                            AbstractConstraint hBuddy2 = null; //  row of cells 2, 3
                            for (Iterator it2 = cells[2]._noDupConstraints.iterator(); it2.hasNext(); ) {
                                AbstractConstraint h1 = (AbstractConstraint) it2.next();
                                if ("rows".equals(h1._collection._id)) {
                                    if (h1._cells.contains(cells[3])) {
                                        hBuddy2 = h1;
                                        break;
                                    }
                                }
                            }
                            if (hBuddy2 == null) break search;
                            for (int value = urPossibilities.lowest(); value >= 0;
                                    value = urPossibilities.next(value+1)) {
                                // A value qualifies only if, in both rows, its unsolved holders
                                // are exactly the two rectangle cells of that row.
                                matchCells1 = hBuddy.getUnsolvedCellsWithPossibility(value, matchCells1);
                                if (matchCells1.size() != 2) continue;
                                if (!matchCells1.contains(cells[0])) continue;
                                if (!matchCells1.contains(cells[1])) continue;
                                matchCells1 = hBuddy2.getUnsolvedCellsWithPossibility(value, matchCells1);
                                if (matchCells1.size() != 2) continue;
                                if (!matchCells1.contains(cells[2])) continue;
                                if (!matchCells1.contains(cells[3])) continue;
                                if (!_doc.hasUniqueSolution(true, true)) return false;
                                switch (runMode) {
                                    case 0:
                                    case 4: {
                                        _doc.mGridView.highlightCells(rectCellSet);
                                        _doc.mGridView.highlightCells(extraCells, 2, false);
                                        break; }
                                    case 1:
                                        break;
                                    case 2:
                                        bigClueMsg(uRect, urPossibilities);
                                        return true;
                                    case 3: {
                                        ++_numSolve;
                                        // The plain corners are the rectangle's unsolved cells
                                        // minus the extra cells; each receives the locked value.
                                        // For example, with rectangle values {4,9} and 4 confined
                                        // to the rectangle in both rows, both plain corners are
                                        // set to 4.
                                        GridModel.CellSet setCells = (GridModel.CellSet) uRect._unsolvedCells.clone();
                                        setCells.removeAll(extraCells);
                                        for (Iterator it3 = setCells.iterator(); it3.hasNext(); ) {
                                            CellModel setCell = (CellModel) it3.next();
                                            setCell.setValue(value);
                                        }
                                        uRect.addSolveFlag(flagStr);
                                        // Unlike the other types, the log's _EXTRA_CELLS_
                                        // placeholder is filled with the plain cells that were
                                        // set.
                                        ParamString str = solveStr(uRect, urPossibilities, setCells, extraPossibilities);
                                        str.replaceAll("_VALUE_LOCKED_", _doc._grid.stringForValue(value));
                                        _doc.addLogString(str.strBuf);
                                        return true; }
                                    default:
                                        return true;
                                }
                                clueMsg();
                                return true;
                            }
                        }
                        break search;
                    default:
                        // Any other type value ends the search; the range check at the top keeps
                        // _type within 0 to 6.
                        break search;
                }
                // Types 2 and 5: the single extra possibility can be eliminated
                // from the unsolved buddies of all extra cells.
                if (extraPossCount == 1 && numUnsolvedExtraCells >= 2 && numUnsolvedExtraCells <= 3) {
                    // Eliminations need two or three extra cells holding one single extra value.
                    // Targets are the unsolved cells that are buddies of all extra cells, hold
                    // that value, and lie outside the rectangle.
                    buddyCells = grid.getUnsolvedBuddiesOfCells(extraCells, buddyCells);
                    if (!buddyCells.isEmpty()) {
                        int value = extraPossibilities.lowest();
                        // Keeps only cells listed under that value in grid._cellsWithValue; for
                        // example, extra value 8 narrows the buddies to those that grid table
                        // lists for 8.
                        buddyCells.retainAll(grid._cellsWithValue[value]);
                        buddyCells.removeAll(rectCellSet);
                        if (!buddyCells.isEmpty()) {
                            if (!_doc.hasUniqueSolution(true, true)) return false;
                            switch (runMode) {
                                case 0:
                                case 4: {
                                    _doc.mGridView.highlightCells(rectCellSet);
                                    _doc.mGridView.highlightCells(buddyCells, 2, false);
                                    break; }
                                case 1:
                                    break;
                                case 2:
                                    bigClueMsg(uRect, urPossibilities);
                                    return true;
                                case 3: {
                                    ++_numSolve;
                                    for (Iterator it2 = buddyCells.iterator(); it2.hasNext(); ) {
                                        CellModel setCell = (CellModel) it2.next();
                                        setCell.removePossibility(value);
                                    }
                                    uRect.addSolveFlag(flagStr);
                                    ParamString str = solveStr(uRect, urPossibilities, extraCells, extraPossibilities);
                                    str.replaceFirst("_EXTRA_BUDDIES_",
                                            grid.lockedCellsBuddiesString(extraCells, buddyCells).toString());
                                    _doc.addLogString(str.strBuf);
                                    return true; }
                                default:
                                    return true;
                            }
                            clueMsg();
                            return true;
                        }
                    }
                }
            }
            // Reached when no rule fired for this rectangle, so the type flag stops it from being
            // checked again. Clue and highlight modes return before this point without setting the
            // flag.
            uRect.addSolveFlag(flagStr);
        }
        return false;
    }
    //}}}

    //{{{ setAttr and appendAttrs
    /** Sets attribute of this solver.
     *  @param attr Attribute name.
     *  @param value Value of the attribute.
     *  @see AbstractSolver#setAttr(String, String)  */
    @Override
    void setAttr(String attr, String value) throws Exception {
        // The "type" attribute sets _type from its decimal text; a non-numeric value throws from
        // parseInt, and other attributes go to the base class.
        if ("type".equals(attr)) {
            this._type = Integer.parseInt(value);
            return;
        }
        super.setAttr(attr, value);
    }

    /** @see AbstractSolver#appendAttrs(StringBuffer)  */
    @Override
    void appendAttrs(StringBuffer buf) {
        // Writes the type as an XML-style attribute before the base attributes, the same form that
        // setAttr reads back.
        buf.append(" type=\"").append(_type).append("\"");
        super.appendAttrs(buf);
    }
    //}}}

    // Serialization constants
    static final long serialVersionUID = 1L;
}
