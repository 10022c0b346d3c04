/*
 * Searches for naked-subset eliminations in grids with cage-style Combinable constraints. It looks
 * for a small set of hot cells, tied together by buddy links and by constraints, that the
 * constraint checks mark as mandatory holders of two or three digits. Those digits can then be
 * cleared from unsolved cells that see every hot cell. runInMode tries several size-2 searches and
 * then several size-3 searches over the sorted Combinable constraints, and stops at the first
 * pattern that usefulSubSet accepts. usefulSubSet acts on that pattern according to the solver
 * mode, and the message methods turn the hot zones and digits into log, clue or warning text for
 * the document.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Adds one flag to the size limits inherited from AbstractSubSetSolver. runInMode uses _maxSize
 * and _minSize to choose which subset sizes it tries, and _numSolve to count applied eliminations.
 */
public class KillerNakedSubSetSolver extends AbstractSubSetSolver
        implements Serializable {
    /**
     * Turns on the pseudo-cage search around NoDuplicate constraints in runInMode. Solver mode 4
     * runs that search whatever this flag is set to. The flag also picks the ID prefix and is
     * compared by sameKind and equals.
     */
    boolean _lookByNoDup;

    /**
     * Keeps the superclass default size limits and enables the NoDuplicate pseudo-cage search.
     */
    public KillerNakedSubSetSolver() {
        _lookByNoDup = true;
    }

    /**
     * Sets the largest subset size and leaves the NoDuplicate pseudo-cage search on, as the
     * no-argument constructor does.
     */
    public KillerNakedSubSetSolver(int maxSize) {
        super(maxSize);
        _lookByNoDup = true;
    }

    /**
     * The only constructor that lets a caller switch off the NoDuplicate pseudo-cage search.
     */
    public KillerNakedSubSetSolver(int maxSize, boolean lookByNoDup) {
        super(maxSize);
        _lookByNoDup = lookByNoDup;
    }

    /**
     * The _COUNT_ token in the resource text is filled from _maxSize through nameForCount, so each
     * configured size gets its own display name.
     */
    public String getName() {
        ParamString s = new ParamString("KillerNakedSubSetSolverName");
        s.replaceFirst("_COUNT_", nameForCount(_maxSize));
        return s.toString();
    }

    /**
     * Combines a prefix with the size limit. With the flag on and _maxSize 3 the result is "CN3",
     * and with the flag off it is "PCN3". Solvers that differ only in the flag therefore get
     * distinct IDs.
     */
    public String getDefaultID() {
        StringBuffer sb = new StringBuffer();
        sb.append(_lookByNoDup ? "CN" : "PCN");
        sb.append(_maxSize);
        return sb.toString();
    }

    public String getHelpPage() {
        return helpPage;
    }

    /**
     * Help anchor for this technique, also returned by getHelpPage.
     */
    public static final String helpPage = "killerAdvancedSolvers.html#killer_naked_subset";

    /**
     * Four key strings exposed as a public constant array.
     */
    public static final String[] enabledKeys =
            {"cages", "cages2", "split_cages", "combinable"};

    /**
     * Either sum cages or Combinable constraints are enough to enable the solver. runInMode still
     * returns false straight away when the grid has no Combinable constraint.
     */
    public boolean isEnabled() {
        return (_doc._grid.hasAnySumCages()
                || _doc._grid.hasConstraintsOfClass(AbstractConstraint.Combinable.class));
    }

    public StringBuffer getEntitiesString(ArrayList entities) {
        StringBuffer s = new StringBuffer();
        int i, sz = entities.size();
        // Joins the display names in a readable list. Three entities A, B and C give "A, B & C",
        // two give "A & B", and a single one gets no separator at all.
        for (i = 0; i < sz; i++) {
            if (i > 0)  // not first item
                s.append((i == sz - 1 ? " & " : ", "));
            LinkEntity hotZone = (LinkEntity) entities.get(i);
            // A unique rectangle zone gets its rectangle digits in parentheses in front of its
            // display name, so the message shows which pair it relies on.
            if (hotZone instanceof UniqueRectInference) {
                // Prepend UR possibilities
                MyBitSet rpos = ((UniqueRectInference) hotZone).getUniqueRectPossibilities(null);
                String rposs = _doc._grid.stringForPossibilities(rpos);
                s.append('(');
                s.append(rposs);
                s.append(')');
            }
            s.append(hotZone.getDisplayName());
        }
        return s;
    }

    /**
     * Builds the log line for an applied elimination. It changes the given elimination set: cells
     * belonging to any NoDuplicate constraint that covers the hot cells are removed from it, so
     * that constraint can be named as an area and only the leftover cells are listed one by one.
     */
    public void solveMsg(GridModel.CellSet hotCells, ArrayList hotZones,
                         MyBitSet hotPoss, GridModel.CellSet elimination) {
        StringBuffer hzStr = getEntitiesString(hotZones);
        // Gathers the NoDuplicate constraints returned for the hot cells. Each one is a candidate
        // area name in the _AREA_DEL_ part of the message.
        HashSet cstr = _doc._grid.getConstraintsOfCells(hotCells, null,
                AbstractConstraint.NoDuplicate.class, null);
        StringBuffer elimStrBuf = new StringBuffer();
        for (AbstractConstraint c : (HashSet<AbstractConstraint>) cstr) {
            // Runs before the skip test, so cells of a constraint that is itself a hot zone still
            // drop out of the per-cell list, even though that constraint is not named.
            elimination.removeAll(c._unsolvedCells);
            // A constraint that is already listed as a hot zone, or whose unsolved cells are
            // exactly the hot cells, would only repeat the _CELLS_ part, so it is left out of the
            // area list.
            if (hotZones.contains(c) || hotCells.equals(c._unsolvedCells))
                continue;
            if (elimStrBuf.length() != 0) {
                elimStrBuf.append(", ");
            }
            elimStrBuf.append(c.getDisplayName());
        }
        // Cells outside every covering constraint are appended after the area names as a single
        // cell-list label, separated by a comma when areas were listed.
        if (!elimination.isEmpty()) {
            if (elimStrBuf.length() != 0) {
                elimStrBuf.append(", ");
            }
            elimStrBuf.append(_doc._grid.getCellsListLabel(elimination));
        }

        ParamString s = new ParamString("KillerNakedSubSetSolveMsg");
        s.replaceFirst("_CELLS_", hzStr.toString());
        s.replaceFirst("_COUNT_", nameForCount(hotPoss.count()));
        // replaceAll is used here, unlike the other tokens, so every _POSSIBILITIES_ placeholder
        // in this message text gets the digit string.
        s.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(hotPoss));
        s.replaceFirst("_AREA_DEL_", elimStrBuf.toString());
        // Added to the document log, whereas the found and clue messages are set as the current
        // clue.
        _doc.addLogString(s.strBuf);
    }

    /**
     * using is the number of hot digits, turned into a size word for the _COUNT_ token.
     */
    public void foundMsg(int using) {
        ParamString s = new ParamString("KillerNakedSubSetFoundMsg");
        s.replaceFirst("_COUNT_", nameForCount(using));
        _doc.setClueMessage(s.toString());
    }

    /**
     * Shown as a warning when the solver is run but no subset is found. Nothing in this class
     * calls it.
     */
    public void cantSolveMsg() {
        _doc.setWarningMessage(WelvaVex.getResString("KillerNakedSubSetCantSolveMsg"));
    }

    /**
     * Names the hot zones and the hot digits but not the cells to clear. This gives a stronger
     * hint than foundMsg without giving the whole answer.
     */
    public void bigClueMsg(ArrayList hotZones, MyBitSet hotPoss) {
        StringBuffer hzStr = getEntitiesString(hotZones);

        ParamString s = new ParamString("KillerNakedSubSetBigClueMsg");
        s.replaceFirst("_CELLS_", hzStr.toString());
        s.replaceFirst("_COUNT_", nameForCount(hotPoss.count()));
        s.replaceFirst("_POSSIBILITIES_", _doc._grid.stringForPossibilities(hotPoss));
        _doc.setClueMessage(s.toString());
    }

    /**
     * Checks candidates, the cells outside the subset, for any that hold hotPoss and acts by mode.
     * Mode 3 removes the digits and logs them. Modes 0 and 4 collect and highlight the cells. Mode
     * 1 gives a short clue and mode 2 a big clue, both returning on the first hit. Returns whether
     * any candidate held the digits, and runInMode stops when this is true.
     */
    protected boolean usefulSubSet(
            int solverMode, ArrayList hotZones, GridModel.CellSet hotCells,
            MyBitSet hotPoss, GridModel.CellSet candidates) {
        boolean found = false;
        GridModel.CellSet elimination = null;
        for (CellModel cell : (Iterable<CellModel>) candidates) {
            // Cells that do not hold hotPoss are skipped, so a pattern with nothing to remove
            // returns false and runInMode keeps searching.
            if (cell.hasPossibilities(hotPoss)) {
                switch (solverMode) {
                    // Removes the hot digits from the cell, then falls through so the cell is also
                    // recorded for the log message.
                    case 3:
                        cell.removePossibilities(hotPoss);
                    // fall through
                    case 0:
                    case 4:
                        if (elimination == null)
                            elimination = _doc._grid.newCellSet();
                        elimination.add(cell);
                        break;
                    // Modes 1 and 2 only need to know that a useful subset exists, so they report
                    // at the first matching cell without collecting the rest.
                    case 1:
                        foundMsg(hotPoss.count());
                        return true;
                    case 2:
                        bigClueMsg(hotZones, hotPoss);
                        return true;
                }
                found = true;
            }
        }
        // Reporting happens once per subset after all candidates have been seen, so the message
        // and highlight cover every cell that changed or would change.
        if (found) {
            switch (solverMode) {
                case 0:
                case 4:
                    foundMsg(hotPoss.count());
                    // Hot cells use the default highlight, and the elimination cells use style 2
                    // so the two groups look different on the grid view.
                    _doc.mGridView.highlightCells(hotCells);
                    _doc.mGridView.highlightCells(elimination, 2, false);
                    break;
                case 3:
                    // _numSolve goes up once per applied subset, not once per cleared cell.
                    solveMsg(hotCells, hotZones, hotPoss, elimination);
                    _numSolve++;
                    break;
            }
        }
        return found;
    }
    //---------------------------------------------------------------------

    /**
     * Look for special patterns and determine allowed and disallowed solutions.
     * @param solverMode solver mode to use
     */
    public boolean runInMode(int solverMode) throws GridModel.ConflictException {
        GridModel grid = _doc._grid;
        ArrayList constraints = new ArrayList();
        // Collects every Combinable constraint in the grid. Every search below takes its
        // constraints from this list.
        grid.getConstraintsOfClass(null,
                AbstractConstraint.Combinable.class, constraints);
        if (constraints.isEmpty())
            return false;
        final int numDigits = grid._gridSize;
        GridModel.CellSet unsolvedCells = grid._unsolvedCells;
        final int numUnsolvedCells = unsolvedCells.size();
        // Snapshot of the unsolved cells, taken once so the loops below can index them by
        // position.
        final CellModel[] unsolved = (CellModel[]) unsolvedCells.toArray(
                new CellModel[numUnsolvedCells]);

        // Shared fields
        GridModel.CellSet sharedBuddies = grid.newCellSet();
        // These sets are reused by every search. Several calls below take one as a target and hand
        // back the set to use, so the variables are reassigned from their results rather than
        // allocated in each loop.
        GridModel.CellSet tempSet = grid.newCellSet();
        GridModel.CellSet eliminations = grid.newCellSet();
        GridModel.CellSet candidates = grid.newCellSet();
        // The constraints are sorted by the comparator's cell-count and combination order, so the
        // pair and partner loops meet constraints in that order and the first hit returned depends
        // on it.
        Collections.sort(constraints, AbstractConstraint.getNumCellsCombComparator());
        // Subsets can have at most one digit fewer than the grid size. For example, with 9 digits
        // the cap is 8; _maxSize 3 lowers it to 3 unless the mode is 4, and a _maxSize of 0 or 1
        // leaves it at 8.
        int maxSubSetSize = (numDigits - 1);
        if (_maxSize < maxSubSetSize && _maxSize > 1 && solverMode != 4)
            maxSubSetSize = _maxSize;
        int minSubSetSize = _minSize;

        final int numConstraints = constraints.size();
        ArrayList goodPairs = null;
        ArrayList hotZones = null;
        GridModel.CellSet hiddenCells = null;
        boolean checkUR = false;
        // Looks up the unique rectangle solver with the argument 3. The rectangle search runs only
        // when that solver is active and the document reports a unique solution, since the
        // rectangle reasoning depends on uniqueness.
        AbstractSolver urSol = _doc.getSolver(UniqueRectSolver.class, 3);
        if (urSol != null && urSol.isActive() && _doc.hasUniqueSolution(false, false))
            checkUR = true;

            // Check pairs of size 2 from total empty population
            if (minSubSetSize <= 2 && 2 <= maxSubSetSize) {
                // First size-2 search: a bivalue cell joined with cells of one Combinable
                // constraint that lie among its buddies.
                for (int i = 0; i < numUnsolvedCells; i++) {
                    CellModel cell = unsolved[i];
                    MyBitSet possibilities = cell._possibilities;  // do not alter this
                    // Only cells with exactly two digits qualify, and those two digits become the
                    // hot pair.
                    if (possibilities.count() != 2)
                        continue;
                    sharedBuddies = cell.getBuddies(sharedBuddies);

                    // For each non-taxicab constraint
                    for (int cn = 0; cn < numConstraints; cn++) {
                        AbstractConstraint con = (AbstractConstraint) constraints.get(cn);
                        GridModel.CellSet constraintCells = con._unsolvedCells;
                        // The constraint must have unsolved cells, must not already contain the
                        // bivalue cell, and must share at least one cell with its buddies.
                        if (constraintCells.isEmpty()
                                || constraintCells.contains(cell)
                                || !con.intersectsCells(sharedBuddies))
                            continue;
                        // Keeps the constraint cells that hold the pair and also see the bivalue
                        // cell. These are the possible partners.
                        candidates = con.getUnsolvedCellsWithPossibilities(possibilities, candidates);
                        candidates.retainAll(sharedBuddies);
                        if (candidates.isEmpty())
                            continue;

                        // Must contain this cell's buddies and be consistent with hot possibilities
                        if (!con.isMandatorySubset(possibilities, candidates))
                            continue;
                        candidates.add(cell);  // candidates is now full set of hotCells

                        // Any possibilities excluded from all candidates are hot elsewhere
                        eliminations.clear();
                        // Builds the cells seen by every hot cell. When getUnsolvedBuddies hands
                        // back eliminations itself, the first cell's buddies went straight into
                        // it. From then on tempSet is the scratch target, and each later cell's
                        // buddies are intersected in.
                        GridModel.CellSet buddies = eliminations;
                        for (CellModel scell : (Iterable<CellModel>) candidates) {
                            buddies = scell.getUnsolvedBuddies(buddies);
                            if (buddies == eliminations) {
                                buddies = tempSet;
                                continue;
                            }
                            eliminations.retainAll(buddies);
                            if (eliminations.isEmpty())
                                break;
                        }
                        if (eliminations.isEmpty())
                            continue;
                        // The hot cells can be buddies of one another, so they are removed from
                        // the target list.
                        eliminations.removeAll(candidates);
                        if (eliminations.isEmpty())
                            continue;

                        // Handle any found subset
                        if (hotZones == null)
                            hotZones = new ArrayList(3);
                        else
                            hotZones.clear();
                        // The bivalue cell and the constraint are the zones named in the messages.
                        hotZones.add(cell);
                        hotZones.add(con);

                        // Perform the actions required for the solver mode
                        if (usefulSubSet(solverMode, hotZones, candidates,
                                possibilities, eliminations))
                            return true;
                    }
                }

                // Check for subsets of size 2 from mandatory pairs
                for (int cn = 0; cn < numConstraints - 1; cn++) {
                    AbstractConstraint con = (AbstractConstraint) constraints.get(cn);
                    GridModel.CellSet cells = con._unsolvedCells;
                    if (cells.isEmpty())
                        continue;
                    // goodPairs is refilled for each constraint. The null argument passes no cell
                    // restriction, unlike the call in the pseudo-cage search.
                    goodPairs = con.getMandatoryPairs(goodPairs, null);
                    final int numPairs = goodPairs.size();
                    for (int j = 0; j < numPairs; ++j) {
                        MyBitSet pair = (MyBitSet) goodPairs.get(j);

                        // This pair is mandatory within this constraint
                        // Collect cells containing pair if _not_ taxicab
                        candidates.clear();
                        sharedBuddies.clear();
                        GridModel.CellSet buddies = sharedBuddies;
                        // Collects the constraint's cells that hold the pair and intersects their
                        // unsolved buddies, with the same first-call pattern as above. The loop
                        // breaks as soon as no common buddy is left.
                        for (CellModel scell : (Iterable<CellModel>) cells) {
                            if (!scell.hasPossibilities(pair))
                                continue;
                            candidates.add(scell);
                            buddies = scell.getUnsolvedBuddies(buddies);
                            if (buddies == sharedBuddies) {
                                buddies = tempSet;
                                continue;
                            }
                            sharedBuddies.retainAll(buddies);
                            if (sharedBuddies.isEmpty())
                                break;
                        }
                        // Without a cell seen by all pair holders, no second constraint can
                        // complete the subset.
                        if (sharedBuddies.isEmpty())
                            continue;  // cannot use taxicabs

                        // Is there another constraint with pair and all cells buddies?
                        for (int scn = cn + 1; scn < numConstraints; scn++) {
                            AbstractConstraint scon = (AbstractConstraint) constraints.get(scn);
                            if (scon._unsolvedCells.isEmpty())
                                continue;
                            // The partner must not overlap the first group and must reach some of
                            // their common buddies.
                            if (scon.intersectsCells(candidates)
                                    || !scon.intersectsCells(sharedBuddies))
                                continue;
                            hiddenCells = scon.getUnsolvedCellsWithPossibilities(pair, hiddenCells);
                            hiddenCells.retainAll(sharedBuddies);
                            if (hiddenCells.isEmpty())
                                continue;
                            if (!scon.isMandatorySubset(pair, hiddenCells))
                                continue;

                            // Subset found at hiddenCells - find eliminations outside taxicab
                            // Euclid eliminations are buddies of taxicab and scon cells
                            eliminations.setSet(sharedBuddies);
                            buddies = tempSet;
                            for (CellModel scell : (Iterable<CellModel>) hiddenCells) {
                                buddies = scell.getUnsolvedBuddies(buddies);
                                eliminations.retainAll(buddies);
                                if (eliminations.isEmpty())
                                    break;  // no eliminations besides hidden and taxicab
                            }

                            // Subtract scon and taxicab cells from eliminations
                            eliminations.removeAll(candidates);
                            eliminations.removeAll(hiddenCells);

                            if (eliminations.isEmpty())
                                continue;  // need at least one elimination

                            // Handle the hidden subset found
                            if (hotZones == null)
                                hotZones = new ArrayList(3);
                            else
                                hotZones.clear();
                            hotZones.add(con);
                            hotZones.add(scon);
                            // The hot cells are the union of both groups, and the union is passed
                            // as the hot set to usefulSubSet.
                            hiddenCells.addAll(candidates);

                            if (usefulSubSet(solverMode, hotZones, hiddenCells,
                                    pair, eliminations))
                                return true;
                        }
                    }
                }

                // Check for subsets of size 2 using a Unique Rectangle
                if (checkUR) {
                    // Look for UR cells and e.g. AB constraint in non-locked buddy
                    List urs = grid.getUniqueRects();
                    MyBitSet urPoss = null;
                    MyBitSet rPoss = null;
                    GridModel.CellSet hiddenCells2 = null;
                    for (UniqueRectInference ur : (List<UniqueRectInference>) urs) {
                        // Rectangles with givens or already solved are skipped.
                        if (ur.hasGivens() || ur.isSolved())
                            continue;

                        // Need either full UR or safe 2-for-1 UR
                        final int size = ur._unsolvedCells.size();
                        // Accepts a rectangle with four unsolved cells, or one with two.
                        if (size != 4 && size != 2)
                            continue;

                        // Get non-UR candidates in UR cells
                        urPoss = ur.getUniqueRectPossibilities(urPoss);
                        if (urPoss.count() != 2)
                            continue;
                        rPoss = ur.getUnsolvedPossibilities(rPoss);
                        // The extra digits are what the unsolved rectangle cells hold beyond the
                        // rectangle pair. For example, unsolved digits {1,2,5,7} minus rectangle
                        // pair {1,2} leave rPoss {5,7}, which passes the two-digit test.
                        rPoss.minusSet(urPoss);
                        if (rPoss.count() != 2)
                            continue;  // can have only one locked pair

                        // Interleaving UR constraint gives hotCells
                        hiddenCells2 = ur.getUnsolvedCellsWithPossibilities(rPoss, hiddenCells2);
                        // Exactly two rectangle cells must hold the extra pair, and they must
                        // share a unit to act as one half of the subset.
                        if (hiddenCells2.size() != 2)
                            continue;  // can have only one pair of UR buddies
                        if (!grid.areCellsBuddies(hiddenCells2))
                            continue;  // MUST have a common unit

                        // Find all possible buddies from possible UR solutions
                        // Intersect with cells holding rPoss to find candidates
                        sharedBuddies = grid.getUnsolvedBuddiesOfCells(hiddenCells2, sharedBuddies);
                        tempSet = grid.getCellsWithPossibilities(rPoss, tempSet);
                        sharedBuddies.retainAll(tempSet);
                        if (sharedBuddies.isEmpty())
                            continue;

                        // Is there a constraint with rPoss and all cells buddies?
                        for (int cn = 0; cn < numConstraints; cn++) {
                            AbstractConstraint con = (AbstractConstraint) constraints.get(cn);
                            // A constraint touching any rectangle cell, solved or not, cannot be
                            // the outside partner.
                            if (con._unsolvedCells.isEmpty() || con.intersectsCells(ur._cells))
                                continue;
                            if (!con.intersectsCells(sharedBuddies))
                                continue;
                            candidates = con.getUnsolvedCellsWithPossibilities(rPoss, candidates);
                            candidates.retainAll(sharedBuddies);
                            if (candidates.isEmpty())
                                continue;
                            if (!con.isMandatorySubset(rPoss, candidates))
                                continue;

                            // Candidates plus UR pair cells form the hot cells
                            candidates.addAll(hiddenCells2);

                            // Find any eliminations outside UR and hot cells
                            eliminations.clear();
                            GridModel.CellSet buddies = eliminations;
                            for (CellModel cc : (Iterable<CellModel>) candidates) {
                                buddies = cc.getUnsolvedBuddies(buddies);
                                if (buddies == eliminations) {
                                    buddies = tempSet;
                                    continue;
                                }
                                eliminations.retainAll(buddies);
                                if (eliminations.isEmpty())
                                    break;
                            }

                            // Remove all expected elimination candidates
                            eliminations.removeAll(candidates);
                            // Rectangle cells are removed as well as the hot cells, since their
                            // digits depend on how the rectangle resolves.
                            eliminations.removeAll(ur._cells);

                            if (eliminations.isEmpty())
                                continue;

                            // Handle UR subset found
                            if (hotZones == null)
                                hotZones = new ArrayList(3);
                            else
                                hotZones.clear();
                            hotZones.add(ur);
                            hotZones.add(con);

                            if (usefulSubSet(solverMode, hotZones, candidates,
                                    rPoss, eliminations))
                                return true;
                        }
                    }
                }

                // Check for subsets of size 2 from pseudo-constraints around noDups
                if (_lookByNoDup || solverMode == 4) {
                    ArrayList noDups = new ArrayList();
                    ArrayList pseudos = new ArrayList();
                    grid.getConstraintsOfClass(null,
                            AbstractConstraint.NoDuplicate.class, noDups);
                    // NoDuplicate constraints are sorted with nonets first, so box units are
                    // searched before the other units.
                    Collections.sort(noDups, AbstractConstraint.getNonetsFirstComparator());
                    final int numNoDups = noDups.size();

                    // Pre-allocated temporaries
                    HashSet cuc = new HashSet(); // common unsolved constraints
                    for (int noDup = 0; noDup < numNoDups; noDup++) {
                        AbstractConstraint noDupCon = (AbstractConstraint) noDups.get(noDup);
                        GridModel.CellSet constraintCells = noDupCon._unsolvedCells;
                        // Units with fewer than five unsolved cells are skipped, which leaves room
                        // for two overlapping pseudo-cages and at least three other cells.
                        if (constraintCells.size() < 5)
                            continue;

                        // Find all Combinables sharing cells with noDup as pseudo-cages
                        cuc.clear();
                        for (CellModel cell : (Iterable<CellModel>) constraintCells)
                            cell.appendConstraints(AbstractConstraint.Combinable.class, cuc);
                        cuc.remove(noDupCon);

                        pseudos.clear();
                        for (AbstractConstraint pc : (HashSet<AbstractConstraint>) cuc) {
                            if (pc.isSolved())
                                continue;  // must not be Solved

                            // The filters below need the pseudo-cage to have at least two unit
                            // cells, at least one cell outside the unit, and at least three unit
                            // cells outside it. For example, a 9-cell unit with a 4-cell cage that
                            // has 3 cells inside it gives 3, 1 and 6, so it passes.
                            final int subCount = pc.countIntersectingUnsolvedCells(noDupCon._unsolvedCells);
                            if (subCount < 2)
                                continue;  // must be on similar constraintCells
                            if (pc._unsolvedCells.size() - subCount < 1)
                                continue;  // must have some outside
                            if (noDupCon._unsolvedCells.size() - subCount < 3)
                                continue;  // must have enough constraint eliminations

                            pseudos.add(pc);
                        }

                        // Look for pairs of pseudo-cages with same common possibilities pair
                        final int numPseudos = pseudos.size();
                        if (numPseudos < 2)
                            continue;
                        // Each pseudo-cage is paired only with those later in the list, so each
                        // pair of pseudo-cages is looked at once.
                        for (int cn = 0; cn < numPseudos - 1; cn++) {
                            AbstractConstraint con = (AbstractConstraint) pseudos.get(cn);
                            GridModel.CellSet cells = con._unsolvedCells;
                            // Mandatory pairs are asked for with the unit's unsolved cells as the
                            // restriction.
                            goodPairs = con.getMandatoryPairs(goodPairs, noDupCon._unsolvedCells);
                            final int numPairs = goodPairs.size();
                            for (int j = 0; j < numPairs; ++j) {
                                MyBitSet pair = (MyBitSet) goodPairs.get(j);

                                // Cells of noDupCon holding the pair but outside con
                                sharedBuddies = noDupCon.getUnsolvedCellsWithPossibilities(pair,
                                        sharedBuddies);
                                eliminations.setSet(sharedBuddies);
                                eliminations.removeAll(cells);
                                if (eliminations.size() < 3)
                                    continue;

                                // Is there another PC with pair not intersecting hot cells?
                                for (int scn = cn + 1; scn < numPseudos; scn++) {
                                    AbstractConstraint scon = (AbstractConstraint) pseudos.get(scn);
                                    GridModel.CellSet scellSet = scon._unsolvedCells;
                                    // Both sets start afresh for each partner, as the one before
                                    // may have changed them. candidates are con's cells that
                                    // hold the pair.
                                    eliminations.setSet(sharedBuddies);
                                    eliminations.removeAll(cells);
                                    candidates.setSet(cells);
                                    candidates.retainAll(sharedBuddies);

                                    // The partner may not share any of con's pair-holding cells.
                                    if (scon.intersectsCells(candidates))
                                        continue;
                                    // The partner is checked against the unit's cells, so the pair
                                    // must be mandatory for it within the unit.
                                    if (!scon.isMandatorySubset(pair, noDupCon._unsolvedCells))
                                        continue;

                                    // Complete special subset found, remove from eliminations
                                    if (scon.countIntersectingUnsolvedCells(eliminations)
                                            == eliminations.size())
                                        continue;  // eliminations must have unique elements
                                    eliminations.removeAll(scellSet);
                                    if (eliminations.isEmpty())
                                        continue;
                                    // The hot cells are the pair holders of both pseudo-cages
                                    // within the unit.
                                    candidates.addAll(scellSet);
                                    candidates.retainAll(sharedBuddies);

                                    // Handle the found difference
                                    if (hotZones == null)
                                        hotZones = new ArrayList(3);
                                    else
                                        hotZones.clear();
                                    hotZones.add(con);
                                    hotZones.add(scon);

                                    if (usefulSubSet(solverMode, hotZones, candidates,
                                            pair, eliminations))
                                        return true;
                                } // scn
                            }  // j
                        }  // cn
                    }  // noDup
                }  // look by noDup
            }  // minSubSetSize <= 2

            // Check for subsets of size 3 from total empty population
            if (minSubSetSize <= 3 && 3 <= maxSubSetSize) {
                // hotBuddies is allocated once here and reused by the third size-3 search below.
                GridModel.CellSet hotBuddies = grid.newCellSet();
                MyBitSet tempPoss = new MyBitSet();

                // Look for two buddy cells with a total of 3 possibilities
                for (int i = 0; i < numUnsolvedCells; i++) {
                    CellModel cell1 = unsolved[i];
                    if (cell1._possibilities.count() > 3)
                        continue;

                    sharedBuddies = cell1.getUnsolvedBuddies(sharedBuddies);
                    for (CellModel cell2 : (Iterable<CellModel>) sharedBuddies) {
                        if (cell2._possibilities.count() > 3)
                            continue;
                        tempPoss.setSet(cell1._possibilities);
                        tempPoss.unionSet(cell2._possibilities);
                        if (tempPoss.count() != 3)
                            continue;

                        candidates.clear();
                        candidates.add(cell1);
                        candidates.add(cell2);
                        // The partner cells must see both seed cells, so the buddies of the pair
                        // are used rather than those of cell1 alone.
                        hotBuddies = grid.getUnsolvedBuddiesOfCells(candidates, hotBuddies);

                        // For each non-taxicab constraint
                        for (int cn = 0; cn < numConstraints; cn++) {
                            AbstractConstraint con = (AbstractConstraint) constraints.get(cn);
                            GridModel.CellSet constraintCells = con._unsolvedCells;
                            // The constraint may contain neither seed cell.
                            if (constraintCells.isEmpty()
                                    || constraintCells.contains(cell1)
                                    || constraintCells.contains(cell2)
                                    || !con.intersectsCells(hotBuddies))
                                continue;
                            candidates = con.getUnsolvedCellsWithPossibilities(tempPoss, candidates);
                            candidates.retainAll(hotBuddies);
                            if (candidates.isEmpty())
                                continue;

                            // Must contain the buddies and be consistent with hot possibilities
                            if (!con.isMandatorySubset(tempPoss, candidates))
                                continue;
                            // Both seed cells join the partners to form the hot set before the
                            // common buddies are found.
                            candidates.add(cell1);  // candidates is now full set
                            candidates.add(cell2);

                            // Any possibilities excluded from all candidates are hot elsewhere
                            eliminations.clear();
                            GridModel.CellSet buddies = eliminations;
                            for (CellModel cell : (Iterable<CellModel>) candidates) {
                                buddies = cell.getUnsolvedBuddies(buddies);
                                if (buddies == eliminations) {
                                    buddies = tempSet;
                                    continue;
                                }
                                eliminations.retainAll(buddies);
                                if (eliminations.isEmpty())
                                    break;
                            }
                            if (eliminations.isEmpty())
                                continue;
                            eliminations.removeAll(candidates);
                            if (eliminations.isEmpty())
                                continue;

                            // Handle the found difference
                            if (hotZones == null)
                                hotZones = new ArrayList(3);
                            else
                                hotZones.clear();
                            hotZones.add(cell1);
                            hotZones.add(cell2);
                            hotZones.add(con);

                            if (usefulSubSet(solverMode, hotZones, candidates, tempPoss, eliminations))
                                return true;
                        }
                    }
                }

                // Check for subsets of size 3
                for (int i = 0; i < numUnsolvedCells; i++) {
                    CellModel cell1 = unsolved[i];
                    MyBitSet possibilities = cell1._possibilities;  // do not alter this
                    if (possibilities.count() != 3)
                        continue;
                    sharedBuddies = cell1.getBuddies(sharedBuddies);

                    // For each non-taxicab constraint
                    for (int cn = 0; cn < numConstraints; cn++) {
                        AbstractConstraint con = (AbstractConstraint) constraints.get(cn);
                        GridModel.CellSet constraintCells = con._unsolvedCells;
                        if (constraintCells.isEmpty()
                                || constraintCells.contains(cell1)
                                || !con.intersectsCells(sharedBuddies))
                            continue;

                        candidates = con.getUnsolvedCellsWithPossibilities(possibilities, candidates);
                        candidates.retainAll(sharedBuddies);
                        if (candidates.isEmpty())
                            continue;
                        // Unlike the isMandatorySubset tests elsewhere, this branch goes on only
                        // when countMandatorySubset reports exactly 2.
                        if (con.countMandatorySubset(possibilities, candidates) == 2) {

                            candidates.add(cell1);  // candidates is now full set

                            // Any possibilities excluded from all candidates are hot elsewhere
                            eliminations.clear();
                            GridModel.CellSet buddies = eliminations;
                            for (CellModel cell : (Iterable<CellModel>) candidates) {
                                buddies = cell.getUnsolvedBuddies(buddies);
                                if (buddies == eliminations) {
                                    buddies = tempSet;
                                    continue;
                                }
                                eliminations.retainAll(buddies);
                                if (eliminations.isEmpty())
                                    break;
                            }
                            if (eliminations.isEmpty())
                                continue;
                            eliminations.removeAll(candidates);
                            if (eliminations.isEmpty())
                                continue;

                            // Handle the found difference
                            if (hotZones == null)
                                hotZones = new ArrayList(3);
                            else
                                hotZones.clear();
                            // The seed cell and the constraint are the zones named in the
                            // messages.
                            hotZones.add(cell1);
                            hotZones.add(con);

                            if (usefulSubSet(solverMode, hotZones, candidates, possibilities, eliminations))
                                return true;
                        }
                    }
                }

                // Check for subsets of size 3 from a cell and two constraints
                for (int i = 0; i < numUnsolvedCells; i++) {
                    CellModel cell1 = unsolved[i];
                    if (cell1._possibilities.count() > 3)
                        continue;
                    sharedBuddies = cell1.getUnsolvedBuddies(sharedBuddies);

                    for (int cn = 0; cn < numConstraints; cn++) {
                        AbstractConstraint con = (AbstractConstraint) constraints.get(cn);
                        GridModel.CellSet constraintCells = con._unsolvedCells;
                        if (constraintCells.isEmpty()
                                || constraintCells.contains(cell1)
                                || !con.intersectsCells(sharedBuddies))
                            continue;

                        // goodPairs is reused for subsets of up to three digits, limited by the
                        // cell's buddies. Each subset is tried against the seed cell.
                        goodPairs = con.getMandatorySubsets(goodPairs, 3, sharedBuddies);
                        final int numSubsets = goodPairs.size();
                        for (int j = 0; j < numSubsets; ++j) {
                            MyBitSet subset = (MyBitSet) goodPairs.get(j);
                            // The seed digits and the subset must join to exactly three. For
                            // example, seed {4,6} and subset {6,8} give {4,6,8}.
                            tempPoss.setSet(cell1._possibilities);
                            tempPoss.unionSet(subset);
                            if (tempPoss.count() != 3)
                                continue;

                            // Collect con cells holding the subset and their common buddies
                            candidates.clear();
                            candidates.add(cell1);
                            // Starts from the seed's buddies and narrows to cells seen by every
                            // constraint cell that holds the subset. The loop breaks once that set
                            // is empty.
                            hotBuddies.setSet(sharedBuddies);
                            for (CellModel cell2 : (Iterable<CellModel>) constraintCells) {
                                if (!cell2.hasPossibilities(subset))
                                    continue;
                                candidates.add(cell2);
                                tempSet = cell2.getUnsolvedBuddies(tempSet);
                                hotBuddies.retainAll(tempSet);
                                if (hotBuddies.isEmpty())
                                    break;
                            }
                            if (hotBuddies.isEmpty())
                                continue;

                            // Is there another constraint with the 3 possibilities among the buddies?
                            for (int scn = cn + 1; scn < numConstraints; scn++) {
                                AbstractConstraint scon = (AbstractConstraint) constraints.get(scn);
                                if (scon._unsolvedCells.isEmpty()
                                        || scon.intersectsCells(candidates)
                                        || !scon.intersectsCells(hotBuddies))
                                    continue;
                                hiddenCells = scon.getUnsolvedCellsWithPossibilities(tempPoss, hiddenCells);
                                hiddenCells.retainAll(hotBuddies);
                                if (hiddenCells.isEmpty())
                                    continue;
                                if (!scon.isMandatorySubset(tempPoss, hiddenCells))
                                    continue;
                                hiddenCells.addAll(candidates);

                                // Eliminations are common buddies of all hot cells
                                eliminations = grid.getUnsolvedBuddiesOfCells(hiddenCells, eliminations);
                                if (eliminations.isEmpty())
                                    continue;
                                eliminations.removeAll(hiddenCells);
                                if (eliminations.isEmpty())
                                    continue;

                                // Handle the found difference
                                if (hotZones == null)
                                    hotZones = new ArrayList(3);
                                else
                                    hotZones.clear();
                                // Three zones are named in the messages: the seed cell and both
                                // constraints.
                                hotZones.add(cell1);
                                hotZones.add(con);
                                hotZones.add(scon);

                                if (usefulSubSet(solverMode, hotZones, hiddenCells, tempPoss, eliminations))
                                    return true;
                            }  // scn
                        }  // j
                    }  // cn
                }  // i
            }  // minSubSetSize <= 3

        // Reached when no search found a subset with any elimination.
        return false;
    }

    /**
     * Two solvers count as the same kind only when both the class and the NoDuplicate flag match,
     * so the limited and unlimited variants stay distinct.
     */
    public boolean sameKind(AbstractSolver solver) {
        return (solver.getClass() == getClass()
                && _lookByNoDup == ((KillerNakedSubSetSolver) solver)._lookByNoDup);
    }

    /**
     * Adds the NoDuplicate flag to the superclass comparison. The cast runs only after
     * super.equals has accepted the object.
     */
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        return _lookByNoDup == ((KillerNakedSubSetSolver) o)._lookByNoDup;
    }

    /**
     * Fixed serialization version for this Serializable solver.
     */
    static final long serialVersionUID = 1L;
}
