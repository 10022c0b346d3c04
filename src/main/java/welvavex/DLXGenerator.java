/*
 * Generates a puzzle for the current grid: optionally first builds jigsaw regions or cages with a
 * DLXPolyomino search, then searches with dancing links for one random complete solution, then
 * picks which cells to reveal as givens. A second DLXSolver, the checker, shares the cell columns
 * by index with this search; givens are imposed on it by disabling the rows of every other value
 * in a given cell and re-appending them when the given is removed. Each candidate set of givens is
 * accepted only if the checker finds exactly one solution within the guess limits, and optionally
 * if the configured human-style solvers reach the required outcome. Grids whose clues are cages or
 * less-than relations skip the givens phase, and their uniqueness is checked directly. Progress
 * messages, the retry counter and the stop flag tie the steps together, and `run` always clears
 * the working state and fires the finished event at the end.
 */
package welvavex;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

/**
 * 
 * The DLX generator class.
 *
 */
public class DLXGenerator extends DLXSolver implements Runnable {

    /**
     * Cell column that also belongs to a circular ring of cells linked by the chosen symmetries,
     * so that givens are added and removed a whole ring at a time. It also carries a weighted
     * count of given buddies, which steers which givens are removed first.
     */
    public class FullCellColumn extends CellColumn {
        /**
         * Next member of this cell's circular symmetry ring. A cell alone in its ring points to
         * itself.
         */
        FullCellColumn symNext;
        /**
         * Weighted count of the buddies that are currently givens: 3 for each orthogonally
         * adjacent buddy and 2 for any other buddy. The cells with the highest count are removed
         * first.
         */
        int numGivenBuddies;

        /**
         * Every column starts as a ring of one. setupSymmetries resets rings to this state before
         * it links them again.
         */
        public FullCellColumn(CellModel cell) {
            super(cell);
            symNext = this;
        }

        /**
         * Merges the ring that holds `c` into this ring, unless `c` is already in it. When `c` is
         * in a separate ring, swapping the two `symNext` pointers joins both rings into one loop.
         */
        void addSymmetric(FullCellColumn c) {
            // add 'c' to the circular 'sym' list
            FullCellColumn d = this;
            // Walks the whole ring once. Without this membership check, splicing a cell that is
            // already in the ring would split the ring in two.
            do {
                if (d == c)
                    return; // already a member of list
                d = d.symNext;
            } while (d != this);
            // add 'c' to this list
            d = c.symNext;
            // Example: with A->A and B->B, d becomes B, B.symNext becomes A and A.symNext becomes
            // B, which gives the ring A->B->A.
            c.symNext = this.symNext;
            this.symNext = d;
        }

        /**
         * Each cell column starts with every value of the grid as a possibility.
         */
        public MyBitSet getInitialPossibilities() {
            return grid._allPossibilities;
        }

        /**
         * Adds `delta` times a weight to each buddy's numGivenBuddies. addOneGiven passes +1 and
         * removeOneSubGiven passes -1, so adding a given and then removing it leaves the counts
         * unchanged.
         */
        public void addSubGivenBuddies(int delta) {
            GridModel.CellSet buddies = cell.peekBuddies();
            for (int b = buddies.idxSet.lowest(); b >= 0; b = buddies.idxSet.next(b + 1)) {
                FullCellColumn buddy = (FullCellColumn)cellColumns[b];
                // Manhattan distance between the two cells. For a cell at (0,0), a buddy at (0,1)
                // gives 1 and gets weight 3, while a buddy at (0,5) gives 5 and gets weight 2.
                int diff = Math.abs(cell._row - buddy.cell._row) + Math.abs(cell._column - buddy.cell._column);
                // direct neighbours weigh more than other buddies
                buddy.numGivenBuddies += (diff == 1) ? 3 * delta : 2 * delta;
            }
        }

    }

    /**
     * Marker type. getPropagatorClass returns it to identify which propagators this solver uses.
     */
    public interface GeneratorPropagatorProvider extends PropagatorProvider {
    }

    // Parameters
    final boolean generateAll;
    /**
     * Step number shown in the "Step N:" progress messages. Each polyomino stage advances it.
     */
    protected int curStep;

    // State
    protected DLXPolyomino polyomino; // polyomino solver.
    /**
     * Solver used to test whether the current givens or constraints give a unique solution. It
     * exists only while generate() is running and is reset to null afterwards.
     */
    protected DLXSolver checker; // if verifying uniqueness.
    /**
     * `generating` is true while a search is running. `verified` is set only once the checker has
     * confirmed a unique puzzle. `batch` makes the generator keep producing puzzles and print each
     * one instead of stopping at the first.
     */
    protected boolean generating, hasDomains, verified, batch;
    /**
     * Cell pairs of the non-consecutive constraints, stored two entries per constraint. The
     * constraints are removed from the grid while the search runs and are added back by
     * storeSolutions once a full solution is written.
     */
    protected CellModel[] savedConsecutives; // array of cells in consecutive constraints.

    // Parameters for definitions with givens.
    protected int numGivens; // number of givens in the current grid.
    /**
     * Cells that are currently givens, indexed like cellColumns.
     */
    protected MyBigBitSet currentGivens; // bitmap of given cells
    /**
     * Givens that were put back after a rejected removal. They are excluded from later removal
     * attempts. The set is cleared once the grid has been fully filled with givens.
     */
    protected MyBigBitSet requiredGivens; // given cells that could not be removed.
    /**
     * Cells that may never become givens. It is null when there is no such restriction.
     */
    protected MyBigBitSet prohibitedGivens; // cells not allowed to be givens.
    /**
     * Scratch set, rebuilt on each removal step as current givens minus required and prohibited
     * cells.
     */
    protected MyBigBitSet removableGivens;
    /**
     * Scratch set of the removable cells that share the highest numGivenBuddies. The next removal
     * starts from one of them.
     */
    protected MyBigBitSet givensCluster;
    /**
     * Symmetry indices that tie givens together. They come from the polyomino step or are chosen
     * at random before the givens are picked.
     */
    protected MyBitSet symmetries;

    // Parameters for forcing preference to some constraints.
    protected GridModel.CellSet mostConstrainedCells; // cells having preference.
    /**
     * True while only the most constrained cells and their constraints are mandatory.
     * didInstanciate clears it once those columns are all covered.
     */
    protected boolean mostConstrainedPass1;

    /**
     * Reflective handle to undoPass2. It is resolved once and registered as an undo action when
     * the search leaves the first pass.
     */
    static Method undoPass2Method;
    /**
     * Classes resolved lazily by name through classForName and cached for reuse.
     */
    static Class urlClass, dlxGeneratorClass, propagatorProviderClass;

    /**
     * Alt held on the triggering event turns on batch mode. Example: an Alt-click on a menu item
     * arrives as an ActionEvent with ALT_MASK set, so batch becomes true.
     */
    public DLXGenerator(GridModel grid, boolean generateAll) {
        super(grid);
        this.generateAll = generateAll;
        generating = true;
        // figure out if dealing with a "batch" request.
        boolean altDown;
        // Reads the event being dispatched right now on the AWT event queue. It is null when no
        // event is being dispatched, and then none of the instanceof tests match.
        AWTEvent event = EventQueue.getCurrentEvent();
        if (event instanceof ActionEvent && (((ActionEvent)event).getModifiers() & ActionEvent.ALT_MASK) != 0) {
            altDown = true;
        } else if (event instanceof MouseEvent && (((MouseEvent)event).getModifiersEx() & (MouseEvent.ALT_DOWN_MASK | MouseEvent.ALT_MASK)) != 0) {
            altDown = true;
        } else {
            altDown = false;
        }
        // Batch mode raises the try limit to a million and keeps generating after each success.
        batch = altDown;
    }

    /**
     * Entry point for the generator thread. It runs the optional layout steps and then generate().
     * Every step that stops or is interrupted sets `stopped` and jumps to the shared cleanup.
     */
    public void run() {
        generating = true;
        verified = false;
        checker = null;
        polyomino = null;
        curStep = 1;
        Thread t = Thread.currentThread();
        super.fireSolverStarted();
        // Labelled block: `break prepare` skips the rest of the preparation but still reaches the
        // cleanup and fireSolverFinished below.
        prepare: {
            if (generateAll) {
                // Variant preferences decide which layouts must be generated before the grid
                // itself.
                final String cluesVariant = Prefs.get("clues-variant", "givens");
                final String blocksVariant = Prefs.get("blocks", "rectangular");
                final String extraVariant = Prefs.get("extra_groups", "none");

                // Disjoint groups and less-than clues are added only on top of freshly generated
                // jigsaw blocks.
                if (blocksVariant.equals("jigsaw")) {
                    generateJigsaw("blocks");
                    if (stopped || t.isInterrupted()) {
                        stopped = true;
                        break prepare;
                    }
                    if (extraVariant.equals("disjoint-groups")) {
                        try {
                            grid.addDisjointGroups();
                        } catch (Exception ex) {
                            // Failure removes the offending preference, so the next run does not
                            // fail on it again, and aborts this run.
                            Prefs.remove("extra_groups");
                            stopped = true;
                            break prepare;
                        }
                    }
                    if (cluesVariant.equals("greater-than")) {
                        try {
                            grid.makeLessThan();
                        } catch (Exception ex) {
                            Prefs.remove("clues-variant");
                            stopped = true;
                            break prepare;
                        }
                    }
                }
                // Extra groups may be jigsaw-shaped on their own, whatever the block variant is.
                if (extraVariant.equals("jigsaw")) {
                    generateJigsaw("extra_groups");
                    if (stopped || t.isInterrupted()) {
                        stopped = true;
                        break prepare;
                    }
                }
                // Matches both "killer" and "twin-killer". Twin-killer adds a second, independent
                // cage layer in "cages2".
                if (cluesVariant.indexOf("killer") >= 0) {
                    generatePolyominoes("cages");
                    if (stopped || t.isInterrupted()) {
                        stopped = true;
                        break prepare;
                    }
                    if (cluesVariant.equals("twin-killer")) {
                        generatePolyominoes("cages2");
                        if (stopped || t.isInterrupted()) {
                            stopped = true;
                            break prepare;
                        }
                    }
                }
                setProgressMessage("Step " + curStep + ": generating grid");
            }
            // Reached even after `break prepare`, so an interrupt that arrives after the
            // preparation still stops the run here.
            if (!stopped && !t.isInterrupted()) {
                generate();
            } else {
                stopped = true;
            }
        }
        // The cleanup runs on every path, so that no inferences, checker or polyomino solver
        // outlive the run.
        grid.removeAllInferences();
        generating = false;
        checker = null;
        polyomino = null;
        // Records whether the thread was interrupted, for listeners that react to the finished
        // event.
        interruped = t.isInterrupted();
        super.fireSolverFinished();
    }

    /**
     * Returns the pending progress message and clears it, so each message is returned at most once
     * and a later call gives null until a new message is set.
     */
    public synchronized String getProgressMessage() {
        String msg = progressMessage;
        progressMessage = null;
        return msg;
    }

    /**
     * Jigsaw regions come from the same polyomino search as cages. The slot names the constraint
     * group to fill.
     */
    void generateJigsaw(String slot) {
        generatePolyominoes(slot);
    }

    /**
     * Runs a DLXPolyomino search on this thread for the given slot. It shares the listeners and
     * the traversed-node counter, and flags a stop unless exactly one layout results.
     */
    void generatePolyominoes(String slot) {
        // The builder is used only for the display name in the progress message.
        ConstraintsBuilder b = ConstraintsBuilder.getBuilder(slot);
        setProgressMessage("Step " + curStep + ": generating " + b.getDisplayName());
        ++curStep;
        // The null third argument is passed as it stands. The solver receives this generator so
        // that it can report back to it.
        polyomino = new DLXPolyomino(grid, slot, null);
        polyomino.listenerList = listenerList;
        polyomino.generator = this;
        // Hands the node count over and back, so progress keeps a running total across the nested
        // searches.
        polyomino.numNodesTraversed = numNodesTraversed;
        polyomino.run();
        numNodesTraversed = polyomino.numNodesTraversed;
        // Symmetries used by the polyomino layout are kept, but the givens phase in generate()
        // chooses its own at random.
        symmetries = polyomino.symmetries;
        // Zero or several layouts leave nothing usable, so the whole generation stops.
        if (polyomino.numSolutions != 1)
            stopped = true;
    }

    /**
     * Finds a random complete solution, then reduces the givens, or, for clue-only grids, verifies
     * uniqueness. It loops until a puzzle meets every limit or the try budget runs out. On return,
     * `verified` and the grid's solution count tell the outcome.
     */
    void generate() {
        DocFrame frame = grid._doc;
        boolean svWarnMsg = frame.msgOff;
        boolean svErrLog = frame.logOff;
        Thread t = Thread.currentThread();
        // Default guess range from preferences. Generator settings loaded below may override it.
        int minGuesses = Prefs.getInt("guesses.min", 0);
        int maxGuesses = Prefs.getInt("guesses.max", 20);
        int minBottleneckSingles = Prefs.getInt("bottleneck-singles", 0);
        GeneratorSettings settings = null;
        AbstractSolver[] solvers = null;
        GeneratorSettings.SolversSet[] solversSets = null;
        boolean anyGenerateMin = false;
        boolean anyGenerateMax = false;
        boolean shouldNotSolve = false;

        /*
         * Test if valid generator settings exist. If not, clear bad preferences.
         */

        Object temp = Prefs.get("generator-settings", urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass);
        // Settings apply only when the preference holds a URL and its settings load. A stored
        // value that yields no settings is deleted below.
        if (temp instanceof URL) {
            settings = GeneratorSettings.getSettings((URL)temp);
            if (settings != null) {
                solvers = settings.solvers;
                if (settings.solversSets != null && !settings.solversSets.isEmpty())
                    solversSets = (GeneratorSettings.SolversSet[])settings.solversSets.toArray(new GeneratorSettings.SolversSet[settings.solversSets.size()]);
                minBottleneckSingles = settings.minBottleneckSingles;
                shouldNotSolve = settings.shouldNotSolve;
                // When only one bound is set, the other bound is moved to keep min <= max.
                // Example: prefs give 0..20 and settings give minGuesses 25, so max becomes 25 and
                // the range is 25..25.
                if (settings.minGuesses >= 0) {
                    minGuesses = settings.minGuesses;
                    if (maxGuesses < minGuesses)
                        maxGuesses = minGuesses;
                }
                if (settings.maxGuesses >= 0) {
                    maxGuesses = settings.maxGuesses;
                    if (maxGuesses < minGuesses)
                        minGuesses = maxGuesses;
                }
            }
        }
        // Drops a generator-settings preference that could not be turned into settings.
        if (temp != null && settings == null)
            Prefs.remove("generator-settings");

        // Requiring bottleneck singles forces puzzles that need no guessing at all.
        if (minBottleneckSingles > 0) {
            maxGuesses = minGuesses = 0;
        }
        // Solvers are attached to the current document before they run on it.
        if (solvers != null) {
            for (int i = solvers.length; --i >= 0;)
                solvers[i]._doc = frame;
            if (solversSets != null) {
                // Scans the solver sets from the end and records whether any set has a lower bound
                // and whether any has an upper bound.
                int ssi = solversSets.length;
                // The scan ends as soon as both flags are set.
                while (--ssi >= 0 && !(anyGenerateMin && anyGenerateMax)) {
                    if (solversSets[ssi]._generateMin > 0)
                        anyGenerateMin = true;
                    if (solversSets[ssi]._generateMax < Integer.MAX_VALUE)
                        anyGenerateMax = true;
                }
            }
        }

        // One solution is enough for the first search, because any full grid serves as the
        // puzzle's answer.
        this.maxSolutions = 1;
        this.generating = true;
        boolean useGivens = true;
        boolean hasUniqueRects = false;
        int numberOfCells, cellIndex;
        // Starts from a bare grid: no inferences and no domain membership.
        grid.removeAllInferences();
        this.hasDomains = this.grid.hasDomains();
        if (hasDomains)
            this.grid._domains.removeAllCells();

        // all options will respect consecutive cells.
        if (this.grid.hasConsecutives()) {
            // Flattens each constraint into two consecutive entries. Three constraints fill a
            // six-element array.
            List consList = grid._nonConsecutives._constraints;
            int n = consList.size();
            savedConsecutives = new CellModel[n + n];
            n = 0;
            for (cellIndex = 0; cellIndex < savedConsecutives.length;) {
                RelationalConstraint c = (RelationalConstraint)consList.get(n++);
                savedConsecutives[cellIndex++] = c._cell1;
                savedConsecutives[cellIndex++] = c._cell2;
            }
            // The non-consecutive constraints must be off the grid during the search, because
            // storeSolutions adds them back from savedConsecutives.
            grid._nonConsecutives.removeAllConstraints(false); // we use savedConsecutives.
        }

        // Givens are removed so the first search fills every cell freely.
        grid.removeGivens();
        numberOfCells = grid._cells.length;
        GridModel.CellSet gvnSet = grid.newCellSet();
        // Every cell takes part in the search.
        gvnSet.idxSet.setRange(numberOfCells);
        super.initSolver(gvnSet, null);

        /*
         * Unique rect.
         */

        if (grid.hasAnySumCages()) {
            // Cages and less-than relations are the clues, so no givens are picked for such grids.
            // Cages also get unique-rectangle propagators.
            useGivens = false;
            hasUniqueRects = makeUniqueRects();
        } else if (grid.hasLessThan()) {
            useGivens = false;
        } else if (settings != null && settings.unavoidableRect) {
            hasUniqueRects = makeUniqueRects();
        }

        // Fallback bounds. They are not used when givens are off.
        int minGivens = 15;
        int maxGivens = 40;
        int symms = 0;
        if (useGivens) {
            currentGivens = new MyBigBitSet(numberOfCells);
            requiredGivens = new MyBigBitSet(numberOfCells);
            removableGivens = new MyBigBitSet(numberOfCells);
            givensCluster = new MyBigBitSet(numberOfCells);
            // Given bounds are preference percentages of the cell count. With 81 cells the factor
            // is 0.81, so 15 rounds to 12 and 40 rounds to 32.
            double gridFactor = this.grid._numCells * 0.01;
            minGivens = Prefs.getInt("givens.min", 15);
            maxGivens = Prefs.getInt("givens.max", 40);
            minGivens = (int)Math.round(gridFactor * minGivens);
            maxGivens = (int)Math.round(gridFactor * maxGivens);
            // One bit per known symmetry. A stored value that shares no bit with this mask is
            // deleted, and all symmetries are allowed instead.
            int allSymms = (1 << MyTransform.SymmetriesInfos.length) - 1;
            symms = Prefs.getInt("givens.symmetries", allSymms) & allSymms;
            if (symms == 0) {
                Prefs.remove("givens.symmetries");
                // use default symmetries
                symms = allSymms;
            }
            // Rectangular grids cannot use symmetries that need equal width and height.
            if (this.grid._gridWidth != this.grid._gridHeight) {
                // no square-only symmetries with non-square grids
                symms &= ~0x3b0;
            }
            // Overlapping grids keep only the symmetries that map the whole layout onto itself.
            OverlappingVariant ov = this.grid._overlapVariant;
            if (ov != null) {
                // For this exact value of the self-symmetry set, the per-symmetry filter is
                // skipped.
                if (ov._selfSymmetries != 254) {
                    int sym = MyNumSet.lowest(symms);
                    while (sym >= 0) {
                        if (!MyTransform.SymmetriesInfos[sym].symmetry.subsetOf(ov._selfSymmetries))
                            symms &= ~(1 << sym);
                        sym = MyNumSet.next(symms, sym + 1);
                    }
                }
                // Asking for no givens in overlaps is ignored when overlaps cover more than a
                // third of the cells. Example: 3 * 30 overlaps = 90 > 81 cells turns it off.
                boolean noGivensInOverlaps = Prefs.getBoolean("givens.not-in-overlaps", false);
                if (noGivensInOverlaps) {
                    if (3 * this.grid._overlappingCells.size() > this.grid._numCells)
                        noGivensInOverlaps = false;
                } else {
                    // vanilla Windoku: no givens in overlaps.
                    OverlappingVariant.SubGrid[] subGrids = ov._subGrids;
                    // This layout gets the restriction even without the preference: ten subgrids,
                    // the last a disjoined one, 9-value cells and a width of 27.
                    if (subGrids.length == 10 && subGrids[9] instanceof OverlappingVariant.DisjoinedSubGrid && this.grid._gridSize == 9 && this.grid._gridWidth == 27)
                        noGivensInOverlaps = true;
                }
                // Prohibited cells are the overlapping cells, or none at all when the option is
                // off.
                prohibitedGivens = noGivensInOverlaps ? grid._overlappingCells.idxSet : null;
            }
        }

        // Reused to build each localised progress message.
        ParamString message = new ParamString();
        verified = false;
        checker = null;
        mBottleneckSingles = 0;
        numGuesses = 0;
        numGivens = 0;
        // Try budget: effectively unlimited in batch mode, 1000 when picking givens, and 100 when
        // only constraints are verified.
        int n = batch ? 1000000 : useGivens ? 1000 : 100; // number of tries
        int p = Prefs.getInt("generate-retry", 20);
        // A retry percentage of 100 or more means no time limit (0). Smaller values give a budget
        // that grows with the search size.
        if (p < 100) {
            // Example: 3000 nodes and no propagators with p = 20 gives 600, plus 1000 makes 1600,
            // which is above the floor of 1500.
            maxRunTime = this.numNodesCreated;
            maxRunTime += 400L * this.numPropagators;
            maxRunTime = maxRunTime * p / 100L;
            maxRunTime += 1000L;
            maxRunTime = Math.max(maxRunTime, 1500L);
        } else {
            maxRunTime = 0L;
        }
        // Timeouts are tracked per attempt and change the retry message and the budget.
        gotTimeout = false;
        mostConstrainedPass1 = false;
        mostConstrainedCells = null;

        // Get the most constrained cells, if any.
        if (grid._overlapVariant != null) {
            // The subgrid that overlaps most supplies the cells to settle first, taken as every
            // row and column position of that subgrid.
            OverlappingVariant.SubGrid sugrid = grid._overlapVariant.getMostOverlappingSubGrid();
            if (sugrid != null) {
                mostConstrainedPass1 = true;
                mostConstrainedCells = grid.newCellSet();
                for (int r = 0; r < grid._gridSize; r++) {
                    for (int c = 0; c < grid._gridSize; c++) {
                        CellModel cm = grid.getCellAtRowColumn(sugrid, r, c);
                        mostConstrainedCells.add(cm);
                    }
                }
            }
        }
        // Diagonal grids with more than four diagonal constraints settle the cells of their
        // all-different diagonal groups first.
        if (mostConstrainedCells == null && grid.hasDiagonals()) {
            java.util.List cons = grid.getConstraints("diagonals");
            int i, k = cons.size();
            // Four or fewer diagonal constraints do not trigger the preference.
            if (k > 4) {
                mostConstrainedPass1 = true;
                mostConstrainedCells = grid.newCellSet();
                for (i = 0; i < k; i++) {
                    Object o = cons.get(i);
                    if (o instanceof EachOneConstraint)
                        mostConstrainedCells.addAll(((AbstractConstraint)o)._cells);
                }
                // The central block is added only when there is exactly one block per value.
                if (this.grid.hasBlocks()) {
                    java.util.List blks = grid.getConstraints("blocks");
                    if (blks.size() == grid._gridSize) {
                        // add the central block:
                        Object o = blks.get(grid._gridSize / 2);
                        // Example: gridSize 9 gives index 4, the fifth of nine blocks.
                        mostConstrainedCells.addAll(((AbstractConstraint)o)._cells);
                    }
                }
                // Nothing to favour, so the normal single-pass search is used.
                if (mostConstrainedCells.isEmpty()) {
                    mostConstrainedPass1 = false;
                    mostConstrainedCells = null;
                }
            }
        }
        // didInstanciate needs the undo method only when a first pass exists, so it is resolved
        // only in that case.
        if (mostConstrainedCells != null && undoPass2Method == null) {
            try {
                Class[] parms = new Class[0];
                // A failed lookup is turned into an unchecked exception, because undo registration
                // cannot work without this method.
                undoPass2Method = (dlxGeneratorClass == null ? (dlxGeneratorClass = classForName("welvavex.DLXGenerator")) : dlxGeneratorClass).getDeclaredMethod("undoPass2", parms);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // Each pass searches for a new random full grid and tries to derive a puzzle from it.
        // `continue retry` starts over with a fresh grid, and a plain `break` ends generation.
        retry: for (int l = 0;; ++l) {
            checker = null;
            mBottleneckSingles = 0;
            numGuesses = 0;
            numGivens = 0;
            // Out of tries or interrupted: the generation counts as stopped.
            if (!(l < n && !t.isInterrupted())) {
                this.stopped = true;
                break;
            }
            // Retries after the first report their number and the reason for the retry.
            if (l != 0) {
                message.initWithLocalString(gotTimeout ? "GenerateTimeoutRetryMsg" : useGivens ? "GenerateGivensRetryMsg" : "GenerateRetryMsg");
                message.replaceFirst("_NUM_", Integer.toString(l));
                setProgressMessage(message.toString());
            }
            // Clears what the previous attempt left in the grid before a new search.
            this.grid.removeAllInferences();
            // The constraints are removed again, because storeSolutions restored them in the
            // previous pass.
            if (savedConsecutives != null)
                this.grid._nonConsecutives.removeAllConstraints(false);
            if (hasDomains)
                clearDomains();
            // mess things up:
            setupMandatoryColumns(null);
            // Shuffling makes each pass return a different full grid.
            this.shuffleRowsAndColumns();
            // First pass: only the favoured cells are mandatory until they are covered.
            if (mostConstrainedCells != null)
                setupMandatoryColumns(mostConstrainedCells);

            this.generating = true;
            this.maxSolutions = 1;

            // Searches for one full solution. The counters and `gotTimeout` it leaves behind are
            // read below.
            super.run();

            this.generating = false;
            if (t.isInterrupted()) {
                this.stopped = true;
                break;
            }
            // A timeout enlarges the budget by a quarter, at least 200, and retries. Example: 1600
            // grows to 2000.
            if (gotTimeout) {
                this.stopped = false;
                // The unsigned shift divides by four.
                maxRunTime += Math.max(maxRunTime >>> 2, 200L);
                continue;
            }
            // Any other count than one means no usable full grid.
            if (numSolutions != 1) {
                if (!this.stopped) {
                    // Reports the failure once unless the search was already stopped. The message
                    // depends on whether unique-rectangle propagators were active.
                    frame.setWarningMessage(WelvaVex.getResString(hasUniqueRects ? "GenerateKillerMultipleSolutionsException" : "GenerateInvalidConstraintsException"));
                    this.stopped = true;
                }
                break;
            }
            // A full grid was found. Messages and logging are muted while it is stored and the
            // checker is built.
            this.stopped = false;
            frame.logOff = true;
            frame.msgOff = true;
            // Writes the solution into the cells, and resetGrid then clears the grid state.
            storeSolutions();
            grid.resetGrid();
            // The checker covers every cell. Two solutions are enough to tell a unique puzzle from
            // an ambiguous one.
            this.checker = new DLXSolver(grid, gvnSet, null);
            // Two is the smallest limit that can reveal ambiguity.
            this.checker.maxSolutions = 2;
            this.checker.listenerList = this.listenerList;
            this.checker.generator = this;
            if (p < 100) {
                // Same budget formula as the main search, but with 200 per propagator instead of
                // 400.
                this.checker.maxRunTime = this.checker.numNodesCreated;
                this.checker.maxRunTime += 200L * this.checker.numPropagators;
                this.checker.maxRunTime = this.checker.maxRunTime * p / 100L;
                this.checker.maxRunTime += 1000L;
                this.checker.maxRunTime = Math.max(this.checker.maxRunTime, 1500L);
            } else {
                this.checker.maxRunTime = 0L;
            }
            frame.msgOff = svWarnMsg;
            frame.logOff = svErrLog;
            // Givens phase: start with every cell given, then remove rings of symmetric givens
            // while the checker still reports a unique answer.
            if (useGivens) {
                // Starts at 2 so that the final test fails unless some check in the loop accepted
                // the givens.
                int solutionCount = 2;
                message.initWithLocalString("GenerateChooseGivensMsg");
                message.replaceFirst("_NUM_", Integer.toString(l + 1));
                setProgressMessage(message.toString());
                mBottleneckSingles = 0;
                numGuesses = 0;
                numGivens = 0;
                currentGivens.clear();
                // The buddy weights are rebuilt from zero by the addOneGiven calls below.
                for (int i = 0; i < numberOfCells; i++) {
                    FullCellColumn col = (FullCellColumn)cellColumns[i];
                    if (col != null)
                        col.numGivenBuddies = 0;
                }
                // randomly choose symmetries.
                symmetries = MyTransform.chooseRandomSymmetries(symms);
                // Links cells into rings for the chosen symmetries before any given is touched.
                setupSymmetries();
                // start with all cells given, then remove givens while the solution stays unique.
                for (int i = 0; i < numberOfCells; i++) {
                    // Prohibited cells are skipped, so numGivens counts only the cells that really
                    // became givens.
                    if (addOneGiven(i))
                        numGivens++;
                }
                // Each removal check gets a fifth of the budget, with a floor of 1000. Example:
                // 2500 gives 500, which is raised to 1000.
                checker.maxRunTime = Math.max(checker.maxRunTime / 5L, 1000L);
                // The fill above marked every cell required. Clearing the set makes them all
                // removable again.
                requiredGivens.clear();
                int numAddedBack = 0;
                // Stops once the put-back count reaches the current number of givens, once
                // guessing exceeds the limit, or once the minimum number of givens is reached.
                while (numAddedBack < numGivens && numGuesses <= maxGuesses && numGivens > minGivens) {
                    int mostNeighbours = -1;
                    // Candidates are the current givens that are neither required nor prohibited.
                    removableGivens.setSet(currentGivens);
                    removableGivens.minusSet(requiredGivens);
                    if (prohibitedGivens != null)
                        removableGivens.minusSet(prohibitedGivens);
                    // cells having the most given buddies form the cluster to remove from.
                    for (int gi = removableGivens.lowest(); gi >= 0; gi = removableGivens.next(gi + 1)) {
                        // Keeps only the candidates with the highest numGivenBuddies. A new
                        // maximum discards the earlier cluster.
                        FullCellColumn col = (FullCellColumn)cellColumns[gi];
                        if (col == null)
                            continue;
                        int neighbour = col.numGivenBuddies;
                        // A strictly higher count starts a new cluster. An equal count joins the
                        // existing one.
                        if (neighbour > mostNeighbours) {
                            mostNeighbours = neighbour;
                            givensCluster.clear();
                        }
                        if (neighbour == mostNeighbours)
                            givensCluster.add(gi);
                    }
                    // No removable given is left, so this full grid is abandoned for a new one.
                    if (mostNeighbours < 0 || givensCluster.isEmpty())
                        continue retry;
                    // start the search in a random cell.
                    cellIndex = WelvaVex.random.nextInt(numberOfCells);
                    // Takes the first cluster cell at or after a random index and wraps to the
                    // lowest one. Example: cluster {3,40} with random 50 gives none, so 3 is used.
                    cellIndex = givensCluster.next(cellIndex);
                    if (cellIndex < 0)
                        cellIndex = givensCluster.lowest();
                    // Removes the whole symmetry ring. Members that are not givens count nothing.
                    int removed = removeSymmetricSubGivens(cellIndex);
                    if (removed == 0)
                        continue;
                    numGivens -= removed;
                    // Falling below the minimum rejects the removal at once.
                    boolean reject = numGivens < minGivens;
                    // The checker runs only when the removal may be kept. Before anything has been
                    // put back, it also runs when the minimum was undercut.
                    if (!reject || numAddedBack == 0) {
                        runChecker();
                        // A timed-out check enlarges the checker's budget, reshuffles it and
                        // treats the removal as unsafe.
                        if (checker.gotTimeout) {
                            checker.maxRunTime += 200L;
                            checker.shuffleColumns();
                            reject = true;
                        } else {
                            // A checker that stopped before reaching its solution limit, or a stop
                            // or interrupt here, ends generation entirely.
                            if (checker.stopped && checker.numSolutions < checker.maxSolutions || this.stopped || t.isInterrupted()) {
                                this.stopped = true;
                                break retry;
                            }
                            // Ambiguity or too much guessing keeps the removed givens out.
                            reject = checker.numSolutions > 1 || checker.numGuesses > maxGuesses;
                        }
                        // A minimum of bottleneck singles must also be met.
                        if (!reject && minBottleneckSingles > 0 && checker.mBottleneckSingles < minBottleneckSingles)
                            reject = true;
                        // Human-style solvers are tried only when the puzzle needs guessing or
                        // when bottleneck singles are required.
                        if (!reject && solvers != null && (checker.numGuesses > 0 || minBottleneckSingles > 0)) {
                            frame.logOff = true;
                            frame.msgOff = true;
                            try {
                                // Puts the candidate givens into the grid so the solvers work on
                                // the real puzzle.
                                storeGivens();
                                grid.resetGrid();
                                // The solvers read the checker's solution count from the grid.
                                grid._numSolutions = checker.numSolutions;
                                for (int i = solvers.length; --i >= 0;)
                                    solvers[i]._numSolve = 0;
                                boolean solved = true;
                                // Each round applies the first solver in order that is active, has
                                // a non-zero generate limit and succeeds in mode 3, then restarts
                                // from the first. The loop fails once any solver exceeds its
                                // limit.
                                solve_loop: while (!grid.isSolved()) {
                                    boolean moved = false;
                                    for (int si = 0; si < solvers.length; si++) {
                                        if (this.stopped || t.isInterrupted()) {
                                            this.stopped = true;
                                            break retry;
                                        }
                                        AbstractSolver solver = solvers[si];
                                        // Solvers with a zero or negative upper limit never take
                                        // part.
                                        if (!solver.isActive() || solver._generateMax <= 0 || !solver.runInMode(3))
                                            continue;
                                        // a solver found a deduction: start over with the first.
                                        moved = true;
                                        // Exceeding a solver's limit counts as not solved.
                                        if (solver._numSolve > solver._generateMax) {
                                            solved = false;
                                            break solve_loop;
                                        }
                                        break;
                                    }
                                    if (!moved)
                                        break;
                                }
                                // The puzzle also counts as unsolved when the solvers stall or
                                // when any solver set has been used too often.
                                if (solved) {
                                    if (!grid.isSolved()) {
                                        solved = false;
                                    } else if (anyGenerateMax) {
                                        // Only checked when some set has an upper bound.
                                        for (int ssi = solversSets.length; --ssi >= 0;) {
                                            if (solversSets[ssi].usedTooManyTimes()) {
                                                solved = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Acceptance depends on shouldNotSolve: normally an unsolved
                                // puzzle is rejected, but with shouldNotSolve a puzzle the solvers
                                // can solve is rejected.
                                reject = solved == shouldNotSolve;
                            } catch (GridModel.ConflictException ex) {
                                reject = true;
                            }
                            frame.msgOff = svWarnMsg;
                            frame.logOff = svErrLog;
                        }
                        // An accepted removal updates the puzzle's statistics to the checker's
                        // results.
                        if (!reject) {
                            numGuesses = checker.numGuesses;
                            mBottleneckSingles = checker.mBottleneckSingles;
                            solutionCount = checker.numSolutions;
                        }
                    }
                    // Rejected removals are put back through addOneGiven, which also marks them
                    // required so they are never tried again.
                    if (reject) {
                        // put the removed givens back; they are required now.
                        int added = addSymmetricGivens(cellIndex);
                        // Only the members of the ring that really became givens are counted.
                        numGivens += added;
                        numAddedBack += added;
                        // Having put back too many givens means this grid will not reach the
                        // bounds, so a new grid is tried.
                        if (numAddedBack > maxGivens) {
                            // In batch mode the decrement keeps this failure from using up a try.
                            if (batch)
                                --l;
                            continue retry;
                        }
                    }
                }
                // Leaves the checker holding the last accepted count, so the final verification
                // after the loop reads it.
                checker.stopped = false;
                checker.numSolutions = solutionCount;
                grid._numSolutions = solutionCount;
                // Final gate: the answer is unique and the givens and guesses lie in their ranges.
                // The solvers are then checked again on the final puzzle.
                if (solutionCount == 1 && numGivens >= minGivens && numGivens <= maxGivens && numGuesses >= minGuesses && numGuesses <= maxGuesses) {
                    // Writes the final givens into the grid.
                    storeGivens();
                    if (solvers != null) {
                        boolean solved = true;
                        frame.logOff = true;
                        frame.msgOff = true;
                        try {
                            grid.resetGrid();
                            for (int i = solvers.length; --i >= 0;)
                                solvers[i]._numSolve = 0;
                            // Same solver loop as during removal, but run on the finished puzzle
                            // so each solver's use count can be checked.
                            solve_loop: while (!grid.isSolved()) {
                                boolean moved = false;
                                for (int si = 0; si < solvers.length; si++) {
                                    if (this.stopped || t.isInterrupted()) {
                                        this.stopped = true;
                                        break retry;
                                    }
                                    AbstractSolver solver = solvers[si];
                                    if (!solver.isActive() || solver._generateMax <= 0 || !solver.runInMode(3))
                                        continue;
                                    moved = true;
                                    if (solver._numSolve > solver._generateMax) {
                                        solved = false;
                                        break solve_loop;
                                    }
                                    break;
                                }
                                if (!moved)
                                    break;
                            }
                        } catch (GridModel.ConflictException ex) {
                            frame.msgOff = svWarnMsg;
                            frame.logOff = svErrLog;
                            continue retry;
                        }
                        frame.msgOff = svWarnMsg;
                        frame.logOff = svErrLog;
                        if (solved)
                            solved = grid.isSolved();
                        // Same rule as during removal: the solved outcome must differ from
                        // shouldNotSolve.
                        if (solved == shouldNotSolve) {
                            if (batch)
                                --l;
                            continue retry;
                        }
                        // Per-solver and per-set usage bounds are enforced only for puzzles that
                        // are meant to be solvable.
                        if (!shouldNotSolve) {
                            for (int i = solvers.length; --i >= 0;) {
                                // Each solver must have been used between its minimum and maximum
                                // number of times.
                                if (solvers[i]._numSolve < solvers[i]._generateMin || solvers[i]._numSolve > solvers[i]._generateMax) {
                                    if (batch)
                                        --l;
                                    continue retry;
                                }
                            }
                            // Solver sets are checked against their own minimum and maximum usage.
                            if (solversSets != null) {
                                for (int ssi = solversSets.length; --ssi >= 0;) {
                                    int numberOfSolve = solversSets[ssi].numberOfSolve();
                                    if (numberOfSolve < solversSets[ssi]._generateMin || numberOfSolve > solversSets[ssi]._generateMax) {
                                        if (batch)
                                            --l;
                                        continue retry;
                                    }
                                }
                            }
                        }
                    }
                    // Outside batch mode the first puzzle that passes ends generation.
                    if (!batch)
                        break;
                    // Batch mode prints each puzzle definition and continues. Grids with subgrids
                    // get a blank separator line.
                    System.out.print(this.grid.toDefinitionString(false, false));
                    if (this.grid.hasSubGrids())
                        System.out.println();
                } else if (batch) {
                    // A batch failure does not use up a try.
                    --l;
                }
            } else {
                // No-givens phase: the clues are already fixed, so the checker only verifies
                // uniqueness.
                message.initWithLocalString("GenerateStartVerifyMsg");
                message.replaceFirst("_NUM_", Integer.toString(l + 1));
                setProgressMessage(message.toString());

                // runChecker copies the given flags before searching.
                runChecker();
                if (t.isInterrupted()) {
                    this.stopped = true;
                    break;
                }
                // A timed-out verification sets the flag and the loop retries with a new grid.
                if (checker.gotTimeout) {
                    gotTimeout = true;
                } else {
                    // A checker stopped before reaching its limit, or a stopped generator, ends
                    // generation.
                    if (checker.stopped && checker.numSolutions < checker.maxSolutions || this.stopped) {
                        this.stopped = true;
                        break;
                    }
                    // The puzzle is accepted when the checker finds exactly one solution and the
                    // guesses lie in the allowed range.
                    numGuesses = checker.numGuesses;
                    mBottleneckSingles = checker.mBottleneckSingles;
                    // Found it?
                    if (checker.numSolutions == 1 && numGuesses >= minGuesses && numGuesses <= maxGuesses)
                        break;
                }
            }
        }
        // The checker must have been created, must have found exactly one solution and must not
        // have stopped, with this generator still running, before the grid is marked verified.
        if (checker != null && checker.numSolutions == 1 && !checker.stopped && !this.stopped) {
            this.verified = true;
            this.grid._numSolutions = 1;
            this.grid.resetGrid();
        } else {
            // On failure the solution count is -1 and the limit returns to 2 for later searches.
            this.verified = false;
            this.grid._numSolutions = -1;
            this.stopped = true;
            this.maxSolutions = 2;
        }
        this.checker = null;
        frame.msgOff = svWarnMsg;
        frame.logOff = svErrLog;
    }

    /**
     * Copies each cell's given flag into the matching checker column by index, runs the checker
     * and carries the node counter over so progress stays cumulative.
     */
    void runChecker() {
        int i = this.cellColumns.length;
        while (--i >= 0) {
            CellColumn col = checker.cellColumns[i];
            if (col == null)
                continue;
            // The checker's rows were already disabled by addOneGiven. This flag marks the same
            // cells as given on the checker's side.
            col.isGiven = this.cellColumns[i].isGiven;
        }
        // Passes the shared node counter into the checker before the search.
        checker.numNodesTraversed = numNodesTraversed;
        checker.run();
        numNodesTraversed = checker.numNodesTraversed;
    }

    /**
     * Empty override: no innies/outies step runs during generation.
     */
    protected void solveInniesOuties() {
    }

    /**
     * Clears every cell's domain and background colour, then empties the domain set, before each
     * retry.
     */
    void clearDomains() {
        CellModel[] cells = grid._cells;
        int i = cells.length;
        CellModel cm;
        while (--i >= 0) {
            cm = cells[i];
            if (cm == null)
                continue;
            // The domain and its colour go together, so a regenerated grid shows no stale
            // colouring.
            cm._domain = null;
            cm._backgroundColor = 0;
        }
        grid._domains.removeAllCells();
    }

    /**
     * With no propagators, every row after the first in the leftmost column is disabled, so the
     * search commits to that column's first row.
     */
    protected void fireSolverStarted() {
        if (numPropagators == 0) {
            DLX.Column col = (DLX.Column)root.right;
            // Starts at the second row. The first row stays enabled.
            DLX.Node node = col.down.down;
            while (node != col) {
                node.disableRow();
                node = node.down;
            }
        }
        super.fireSolverStarted();
    }

    /**
     * Chooses the mandatory columns for the next search. With a cell set, only those cells, and
     * all-different constraints fully inside it, stay mandatory. With null, every cell is
     * mandatory again.
     */
    public void setupMandatoryColumns(GridModel.CellSet mustHaveBuddies) {
        CellColumn cellCol;
        ConstraintColumn constrCol;
        // Also ends or begins the first pass, according to whether a set was given.
        mostConstrainedPass1 = mustHaveBuddies != null;
        int ci = this.cellColumns.length;
        while (--ci >= 0) {
            cellCol = (FullCellColumn)cellColumns[ci];
            // Only columns in state 0 are changed. Columns in any other state are left alone.
            if (cellCol != null && cellCol.state == 0) {
                cellCol.isGiven = false;
                // Cells outside the favoured set are optional in the first pass.
                if (mustHaveBuddies != null && !mustHaveBuddies.contains(cellCol.cell)) {
                    cellCol.setOptional();
                } else {
                    cellCol.setMandatory();
                }
            }
        }
        // Constraint columns: Renban ones are left as they are. Other mandatory constraints become
        // optional. Optional all-different ones become mandatory. Mandatory all-different ones
        // become optional only when the favoured set leaves some of their cells out.
        ci = this.constrColumns.length;
        while (--ci >= 0) {
            constrCol = constrColumns[ci];
            if (constrCol != null && constrCol.state == 0) {
                // The column's mandatory status before this call decides the toggle below.
                boolean isNowMandatory = constrCol.isMandatory();
                AbstractConstraint c = constrCol.constraint;
                // Non-all-different constraints get here only when they are mandatory, and then
                // the toggle below makes them optional.
                if (!(c instanceof EachOneConstraint)) {
                    if (c instanceof RenbanConstraint)
                        continue;
                    if (!isNowMandatory)
                        continue;
                } else if (isNowMandatory) {
                    // All-different groups that stretch outside the favoured cells are not
                    // required in the first pass.
                    if (mustHaveBuddies != null && !mustHaveBuddies.containsAll(c._cells)) {
                        constrCol.setOptional();
                    }
                    continue;
                }
                // Toggle: a mandatory non-all-different column becomes optional, and an optional
                // all-different column becomes mandatory.
                if (isNowMandatory)
                    constrCol.setOptional();
                else
                    constrCol.setMandatory();
            }
        }
    }

    /**
     * Undo action registered by didInstanciate. Backtracking past the end of the first pass sets
     * the first-pass flag again.
     */
    void undoPass2() {
        mostConstrainedPass1 = true;
    }

    /**
     * Once every first-pass column is covered (the header list is empty), switches to the full
     * search and registers undoPass2 so backtracking sets the first-pass flag again.
     */
    protected DLX.Node didInstanciate(DLX.Node x) {
        // `root.right == root` means no column is left in the header list.
        if (mostConstrainedPass1 && this.root.right == this.root) {
            mostConstrainedPass1 = false;
            setupMandatoryColumns(null);
            // Registered as an undo entry, so undoPass2 runs when the search backtracks past this
            // point.
            this.addUndoEntry(this, undoPass2Method, null);
        }
        return super.didInstanciate(x);
    }

    /**
     * Rebuilds the symmetry rings. Each cell is linked with its image under every chosen symmetry.
     */
    private void setupSymmetries() {
        MyTransform trans;
        int ci;
        CellColumn cell;
        FullCellColumn fullCell;
        byte point[];
        int cellCount = this.cellColumns.length;
        // reset each circular 'sym' list to itself.
        ci = cellCount;
        // Clears any rings left from the previous attempt.
        while (--ci >= 0) {
            fullCell = (FullCellColumn)this.cellColumns[ci];
            if (fullCell != null) {
                fullCell.symNext = fullCell;
            }
        }
        // Without symmetries every cell stays a ring of one, and givens are removed one at a time.
        if (!symmetries.isEmpty()) {
            int width = grid._gridWidth;
            int height = grid._gridHeight;
            point = new byte[2];
            // Each chosen symmetry has its own transform for this grid size.
            for (int sym = symmetries.lowest(); sym >= 0; sym = symmetries.next(sym + 1)) {
                trans = new MyTransform((byte)sym, width, height);
                for (ci = 0; ci < cellCount; ++ci) {
                    cell = cellColumns[ci];
                    if (cell == null)
                        continue;
                    // Maps column and row to the image point (x, y).
                    trans.transformPoint(cell.cell._column, cell.cell._row, point);
                    // Row-major index of the image. Example: width 9 and point (2,6) give 6 * 9 +
                    // 2 = 56.
                    int r = point[1] * width + point[0];
                    // Links each pair only once, from the lower index.
                    if (ci < r)
                        ((FullCellColumn)cellColumns[ci]).addSymmetric((FullCellColumn)cellColumns[r]);
                }
            }
        }
    }

    /**
     * Re-adds every member of the cell's symmetry ring as a given and returns how many actually
     * became givens.
     */
    private int addSymmetricGivens(int cellIndex) {
        FullCellColumn col = (FullCellColumn)cellColumns[cellIndex];
        if (col == null)
            return 0;
        int count = 0;
        FullCellColumn c = col;
        // One full trip around the ring, back to the start.
        do {
            if (addOneGiven(c.cell._index))
                ++count;
            c = c.symNext;
        } while (c != col);
        return count;
    }

    /**
     * Makes cell `i` a given fixed to its solution value by disabling the checker rows of every
     * other value. It returns false when the cell is prohibited, has no column or is already
     * given.
     */
    private boolean addOneGiven(int i) {
        // Prohibited cells never become givens, even when their ring is added back.
        if (prohibitedGivens != null && prohibitedGivens.contains(i))
            return false;
        int r, poss;
        FullCellColumn col = (FullCellColumn)this.cellColumns[i];
        // An already given cell must not be disabled twice.
        if (col == null || col.isGiven)
            return false;
        col.isGiven = true;
        // curValue is the value storeSolutions wrote from the full solution.
        poss = col.curValue;
        // Disable all other rows for this column.

        r = i * this.numPoss;
        // Rows are laid out numPoss per cell. Example: numPoss 9 and i = 10 cover rows 90..98, and
        // row 90 + poss stays enabled.
        for (int j = 0; j < this.numPoss; ++j) {
            DLX.Node node = checker.rows[r + j];
            if (node != null && j != poss) {
                node.disableRow();
            }
        }
        // Each given is also marked required. The caller clears that after the first fill, so
        // later additions keep it.
        currentGivens.add(i);
        requiredGivens.add(i);
        // Counts this cell as a given for each of its buddies.
        col.addSubGivenBuddies(+1);
        return true;
    }

    /**
     * Removes every given member of the cell's symmetry ring and returns how many were removed.
     */
    private int removeSymmetricSubGivens(int cellIndex) {
        FullCellColumn col = (FullCellColumn)cellColumns[cellIndex];
        if (col == null)
            return 0;
        int count = 0;
        FullCellColumn c = col;
        do {
            if (removeOneSubGiven(c.cell._index))
                ++count;
            c = c.symNext;
        } while (c != col);
        return count;
    }

    /**
     * Reverses addOneGiven: re-appends the checker rows of the other values. It returns false when
     * the cell is not a given.
     */
    private boolean removeOneSubGiven(int i) {
        int r, poss;
        FullCellColumn col = (FullCellColumn)this.cellColumns[i];
        if (col == null || !col.isGiven)
            return false;
        col.isGiven = false;
        // The solution value's row was never disabled, so it is skipped again here.
        poss = col.curValue;
        // Enable all other rows for this column.

        r = i * this.numPoss;
        // Same row block as in addOneGiven, numPoss rows per cell.
        for (int j = 0; j < this.numPoss; ++j) {
            DLX.Node node = checker.rows[r + j];
            if (node != null && j != poss) {
                node.appendRow();
            }
        }
        // The cell stays in requiredGivens if it was there. Only currentGivens and the buddy
        // weights change.
        currentGivens.remove(i);
        col.addSubGivenBuddies(-1);
        return true;
    }

    /**
     * Writes the unique solution into the cells. Each column must hold exactly one value,
     * otherwise the writing stops at that column. On full success the grid is notified and the
     * non-consecutive constraints are restored.
     */
    public void storeSolutions() {
        if (this.numSolutions != 1)
            return;
        // Observers are detached while cells are written and reattached in the finally block, but
        // only if they were attached before.
        boolean svObs = this.grid.removeAllObservers();
        DocFrame frame = this.grid._doc;
        boolean svWarnMsg = frame.msgOff;
        frame.msgOff = true;

        boolean hasSoltn = true;
        MyBitSet colSoltn;
        CellModel cell;
        int i, cv;
        CellColumn col;
        try {
            // Goes through all columns, from the last to the first.
            for (i = this.cellColumns.length; --i >= 0;) {
                col = this.cellColumns[i];
                if (col == null)
                    continue;
                cell = col.cell;
                colSoltn = col.allSolutions;
                // A column without exactly one solution value stops the write-back, and the grid
                // update below is skipped.
                hasSoltn = colSoltn.count() == 1;
                if (!hasSoltn)
                    break;
                // Exactly one bit is set, so the lowest one is the value.
                cv = colSoltn.lowest();
                col.curValue = cv;
                if (hasDomains)
                    cell.setDomain(this.grid.getDomain(cv));
                // State 1 marks a solved cell.
                cell._state = 1;
                cell._value = cv;
                cell._possibilities.setSet(colSoltn);
            }
            // The non-consecutive constraints come back only when every cell was written.
            if (hasSoltn) {
                this.grid.didChangeValues();
                // Rebuilds the constraints from the saved cell pairs.
                if (savedConsecutives != null) {
                    grid.addNonConsecutives(savedConsecutives);
                }
            }
        } catch (Exception ex) {
            // Errors are shown to the user and stop generation.
            frame.msgOff = svWarnMsg;
            frame.setErrorMessage(ex);
            ex.printStackTrace();
            this.stopped = true;
        } finally {
            // Reattaches the observers only if they were attached before.
            if (svObs)
                this.grid.addAllObservers();
            frame.msgOff = svWarnMsg;
        }
    }

    /**
     * Writes the chosen givens into the grid with state 2 and resets every other cell to state 0.
     */
    public void storeGivens() {
        // Nothing is written without a unique solution or without any given.
        if (this.numSolutions != 1 || this.numGivens == 0)
            return;
        int i;
        CellColumn col;
        for (i = this.cellColumns.length; --i >= 0;) {
            col = (FullCellColumn)this.cellColumns[i];
            if (col == null)
                continue;
            // Givens take their solution value. All other cells become empty.
            if (col.isGiven) {
                col.cell.setValueState(col.curValue, 2);
            } else {
                col.cell.setState(0);
            }
        }
    }

    /**
     * Resolved once by name and cached.
     */
    public Class getPropagatorClass() {
        return propagatorProviderClass == null ? (propagatorProviderClass = classForName("welvavex.DLXGenerator$GeneratorPropagatorProvider")) : propagatorProviderClass;
    }

    /**
     * Every cell column this solver creates is a FullCellColumn, so the casts elsewhere in this
     * class hold.
     */
    public CellColumn newCellColumn(CellModel c) {
        return new FullCellColumn(c);
    }

    /**
     * Create unique rect propagators for each unique rect found in grid.
     */
    public boolean makeUniqueRects() {
        // Propagators are created only once, so existing ones are never replaced. The method
        // returns true only when new ones were made.
        if (this.numPropagators != 0)
            return false;
        // One propagator is made per unique-rectangle inference the grid reports.
        java.util.List urs = grid.getUniqueRects();
        if (urs.isEmpty())
            return false;
        UniqueRect pr;
        // Index i of the propagators array is what each corner registers.
        numPropagators = urs.size();
        propagators = new DLX.Propagator[numPropagators];
        for (int i = 0; i < numPropagators; ++i) {
            pr = new UniqueRect((UniqueRectInference)urs.get(i));
            propagators[i] = pr;
            // All four corners report to the same propagator, so it can count them.
            pr.r1c1.addPropagator(i);
            pr.r1c2.addPropagator(i);
            pr.r2c1.addPropagator(i);
            pr.r2c2.addPropagator(i);
        }
        return true;
    }

    /**
     * Propagator for one rectangle of four cells. When three corners have values it forbids the
     * value that would complete a swappable two-value pattern in the fourth.
     */
    public class UniqueRect implements DLX.Propagator {
        /**
         * Rows and columns of the rectangle's corners.
         */
        final int r1, r2, c1, c2;
        CellColumn r1c1, r1c2, r2c1, r2c2;
        /**
         * Number of corner instantiations the search has reported and not yet undone.
         */
        int numInstances;

        /**
         * Looks up the corner columns for the rectangle's row and column numbers.
         */
        public UniqueRect(UniqueRectInference c) {
            r1 = c.r1;
            r2 = c.r2;
            c1 = c.c1;
            c2 = c.c2;
            r1c1 = columnForCell(grid.getCellAtRowColumn(r1, c1));
            r1c2 = columnForCell(grid.getCellAtRowColumn(r1, c2));
            r2c1 = columnForCell(grid.getCellAtRowColumn(r2, c1));
            r2c2 = columnForCell(grid.getCellAtRowColumn(r2, c2));
        }

        /**
         * Looks up the corner columns again and resets the count at each search start, because
         * columns can differ between solver runs.
         */
        public void solverStarted(DLX search) {
            numInstances = 0;
            r1c1 = columnForCell(grid.getCellAtRowColumn(r1, c1));
            r1c2 = columnForCell(grid.getCellAtRowColumn(r1, c2));
            r2c1 = columnForCell(grid.getCellAtRowColumn(r2, c1));
            r2c2 = columnForCell(grid.getCellAtRowColumn(r2, c2));
        }

        public void solverFinished(DLX search) {
        }

        /**
         * Counts instantiations. At the third, if two diagonal corners share a value, the empty
         * corner may not take the value of its opposite corner.
         */
        public void didInstanciate(final DLX search, DLX.Node row) {
            ++numInstances;
            // with three corners set, forbid the value completing a deadly pattern in the fourth
            if (numInstances == 3) {
                // Example: r1c1 = 5, r2c2 = 5, r2c1 = 3 and r1c2 empty. Then 3 is forbidden in
                // r1c2, since 5/3/3/5 could be swapped.
                if (r1c1.curValue == r2c2.curValue) {
                    if (r1c2.curValue == -1)
                        disableValueForCell(r1c2.cell, r2c1.curValue);
                    else if (r2c1.curValue == -1)
                        disableValueForCell(r2c1.cell, r1c2.curValue);
                } else if (r1c2.curValue == r2c1.curValue) {
                    if (r1c1.curValue == -1)
                        disableValueForCell(r1c1.cell, r2c2.curValue);
                    else if (r2c2.curValue == -1)
                        disableValueForCell(r2c2.cell, r1c1.curValue);
                }
            }
        }

        /**
         * Keeps the count in step when the search backtracks.
         */
        public void didUninstanciate(final DLX search, DLX.Node row) {
            --numInstances;
        }

        /**
         * Adds no pruning of its own during revision.
         */
        public boolean revise(DLX dlx) {
            return true;
        }

        /**
         * Never rejects a complete solution. All pruning happens in didInstanciate.
         */
        public boolean isValidSolution(DLX dlx) {
            return true;
        }
    }

    /**
     * Resolves a class by name. A missing class is rethrown as NoClassDefFoundError with the
     * original exception as its cause, so callers need no checked handling.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(ex);
            throw error;
        }
    }
}
