package welvavex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Computes the valid value combinations for a set of cells with the DLX
 * solver and answers questions about them: valid possibilities per cell,
 * mandatory inclusions, odd possibilities, mandatory subsets and pairs that
 * never occur together.
 */
public class Combiner implements DLX.SolverListener, DLX.SolutionListener,
		CellModel.CellListener, AbstractConstraint.ConstraintListener, Comparable {
	final GridModel _grid;
	/** contains all cells of the region */
	GridModel.CellSet _overCells;
	/** Sorted distinct value combinations. */
	private MyNumSet[] _combinations;
	/**
	 * Combinations restricted to sub sets of the cells, keyed by the sub set.
	 */
	private HashMap _combinationsWithinCells;

	/** the cells from _overCells */
	CellModel[] _cells;

	/** valid possibilities for all cells of the region */
	MyBitSet[] _validPoss;
	private int _numOrderedCombinations;
	/** Values contained in every combination. */
	private MyNumSet _mandatoryInclusions;
	/** Extra constraint passed to the solver, or null. */
	final AbstractConstraint _additionalConstraint;
	/** All cells of region are buddies */
	private boolean _allNeq;
	private boolean _dirty;
	private boolean _solving;
	boolean _listCombinations;
	private boolean _isObserving;

	/**
	 * Constructor for an arbitrary set of cells.
	 * 
	 * @param grid
	 *            owning GridModel
	 * @param cellSet
	 *            cells
	 */
	public Combiner(GridModel grid, GridModel.CellSet cellSet) {
		_grid = grid;
		_additionalConstraint = null;
		// List combinations only for sets smaller than the grid size
		_listCombinations = cellSet.size() < grid._gridSize;
		initVars(cellSet);
	}

	/**
	 * Constructor for the cells of a constraint.
	 * 
	 * @param constraint
	 */
	public Combiner(AbstractConstraint constraint) {
		_grid = constraint._grid;
		_additionalConstraint = constraint;
		_listCombinations = true;
		initVars(constraint._cells);
	}

	public Combiner(AbstractConstraint constraint,
			AbstractConstraint additionalConstraint) {
		_grid = constraint._grid;
		_additionalConstraint = additionalConstraint;
		_listCombinations = true;
		initVars(constraint._cells);
	}

	private void initVars(GridModel.CellSet cellSet) {
		_dirty = true;
		_overCells = (GridModel.CellSet) cellSet.clone();
		_allNeq = _grid.areCellsBuddies(_overCells);
		int size = _overCells.size();
		_cells = (CellModel[]) _overCells.toArray(new CellModel[size]);
		_validPoss = new MyBitSet[size];
	}

	/**
	 * Register as listener on all cells.
	 * 
	 * @return false if allready observing.
	 */
	public boolean addAllObservers() {
		// Returns whether observers were added, so callers can undo exactly what they did.
		if (!_isObserving) {
			for (int ix = _cells.length; --ix >= 0;) {
				CellModel cell = _cells[ix];
				cell.addCellListener(this);
			}
			_isObserving = true;
			return true;
		}
		return false;
	}

	/**
	 * Remove listener from all cells.
	 * 
	 * @return false if not observing.
	 */
	public boolean removeAllObservers() {
		if (_isObserving) {
			for (int ix = _cells.length; --ix >= 0;) {
				CellModel cell = _cells[ix];
				cell.removeCellListener(this);
			}
			_isObserving = false;
			return true;
		}
		return false;
	}

	/** CellListener interface */
	public void cellChanged(CellModel cell, int deltaPossOff,
			int deltaPlacedOff, int cellOffset) {
		// Any cell change only marks the results stale; the solve is deferred to the next query.
		_dirty = true;
	}

	/**
	 * ConstraintListener interface
	 * 
	 * @param constraint
	 *            changed
	 * @param Reason
	 *            type of change
	 */
	public void constraintChanged(AbstractConstraint constraint, int Reason) {
		_dirty = true;
	}

	/**
	 * @return true if the results are stale or a solve is in progress.
	 */
	public boolean isDirty() {
		// Results are also treated as stale while a solve is running, because they are only partly
		// filled.
		return _dirty || _solving;
	}

	public boolean isSoving() {
		return _solving;
	}

	public boolean isListingCombinations() {
		return _listCombinations;
	}

	public void setDirty() {
		_dirty = true;
	}
	private void solveIfDirty() {
		// _solving blocks reentry, since listeners and queries called during a solve would
		// otherwise start another solve.
		if (_dirty && !_solving) {
			_solving = true;
			DLXSolver solver = new DLXSolver(this);
			// Every cached sub set listens to the same solver run, so one solve refreshes the
			// whole region and all of its sub sets together.
			if (_combinationsWithinCells != null) {
				Collection collC = _combinationsWithinCells.values();
				Iterator iter = collC.iterator();
				while(iter.hasNext()) {
					WinthinCells comb = (WinthinCells)iter.next();
					solver.addSolverListener(comb);
					solver.addSolutionListener(comb);					
				}
			}
			solver.run();
			_solving = false;
		}
	}
	private MyNumSet solverComb;
	private HashSet solverCombSet;

	/**
	 * Get a MyBitSet if all cells are buddies, else a MyCountedBitSet.
	 * 
	 * @return a new Set instance.
	 */
	private MyNumSet newNumSet() {
		// When all cells are buddies no digit can repeat, so a plain bit set describes a
		// combination; otherwise a counted set keeps how often each digit occurs.
		return _allNeq ? (MyNumSet) new MyBitSet() : new MyCountedBitSet(
				_grid._gridSize);
	}

	/**
	 * DLX.SolverListener interface
	 */
	public void solverStarted(DLX dancing) {
		DLXSolver solver = (DLXSolver) dancing;
		_numOrderedCombinations = 0;
		_combinations = null;
		if (_listCombinations) {
			solverCombSet = new HashSet();
			solverComb = newNumSet();
		} else {
			solverCombSet = null;
			solverComb = null;
		}
		// The solver may order cells differently from the region's set, so _cells is overwritten
		// with the solver's order; from here on _validPoss[ix] and _cells[ix] always refer to the
		// same cell.
		System.arraycopy(solver.cells, 0, _cells, 0, _cells.length);
		for (int ix = solver.cellColumns.length; --ix >= 0;) {
			DLXSolver.CellColumn column = solver.cellColumns[ix];
			// A null column means the solver built no column for this cell, so the cell's own
			// possibilities stand as its valid ones.
			_validPoss[ix] = (column != null)? column.allSolutions : _cells[ix]._possibilities;  
  		}
	}

	/**
	 * DLX.SolverListener interface
	 */
	public void solverFinished(DLX dancing) {
		DLXSolver solver = (DLXSolver) dancing;
		_numOrderedCombinations = solver.numSolutions;
		for (int ix = solver.cellColumns.length; --ix >= 0;) {
			DLXSolver.CellColumn column = solver.cellColumns[ix];
			_validPoss[ix] = (column != null)? column.allSolutions : _cells[ix]._possibilities;  
  		}
		_dirty = false;
		if (_listCombinations) {
			// The set holds distinct combinations only, while _numOrderedCombinations counts every
			// solution, so the two counts can differ.
			_combinations = (MyNumSet[]) solverCombSet
					.toArray(new MyNumSet[solverCombSet.size()]);
			Arrays.sort(_combinations);
			// Runs after _combinations is set, because it reads them through getCombinations; the
			// previous instance is reused when its class matches.
			_mandatoryInclusions = getMandatoryInclusions(_mandatoryInclusions,
					null);
		}
		solverCombSet = null;
		solverComb = null;
	}

	/**
	 * DLX.SolutionListener interface
	 */
	public void foundSolution(DLX dancing) {
		if (_listCombinations) {
			DLXSolver solver = (DLXSolver) dancing;
			solverComb.clear();
			for (int ix = solver.cellColumns.length; --ix >= 0;) {
				DLXSolver.CellColumn column = solver.cellColumns[ix];
				int value = column != null ? column.curValue
						: solver.cells[ix]._value;
				solverComb.add(value);
			}
			// The set keeps the added instance as a key, so a fresh buffer is needed before the
			// next solution; a duplicate is not kept, and the same buffer is reused.
			if (solverCombSet.add(solverComb)) {
				solverComb = newNumSet();
			}
		}
	}

	/**
	 * Get the cells within the Combiner's co-region.
	 * 
	 * @param cells
	 *            region to intersect with.
	 * @return null or a CellSet with all redundant elements removed.
	 */
	private GridModel.CellSet intersectWithinCells(Collection cells) {
		// Null means the whole region; an empty set means the cells do not overlap it.
		if (cells == null || cells.containsAll(_overCells)) {
			return null;
		}
		/* remove redundant elements */
		GridModel.CellSet cellSet = _grid.newCellSet(cells);
		cellSet.retainAll(_overCells);
		return cellSet;
	}

	/** Get the valid possibilities for a given cell when cell is part of area. */
	public MyBitSet getCellPossibilities(CellModel cell) {
		if (!_overCells.contains(cell)) {
			return null;
		}
		if (cell.isFixed()) {
			return cell._possibilities;
		}
		solveIfDirty();
		int ix = _cells.length;
		while (--ix >= 0) {
			CellModel thisCell = _cells[ix];
			if (thisCell == cell) {
				return _validPoss[ix];
			}
		}
		return null;
	}

	/** Get the variants of combinations of digits. */
	public MyNumSet[] getCombinations() {
		if (!_listCombinations)
			return null;
		solveIfDirty();
		return _combinations;
	}

	/**
	 * Get the variants of combinations of digits.
	 * 
	 * @param cells
	 *            intersect with Combiner's co-region.
	 */
	public MyNumSet[] getCombinations(Collection cells) {
		if (!_listCombinations)
			return null;
		GridModel.CellSet cellSet = intersectWithinCells(cells);
		if (cellSet == null) {
			solveIfDirty();
			return _combinations;
		}
		if (cellSet.isEmpty())
			return null;
		WinthinCells comb = (_combinationsWithinCells != null) ? (WinthinCells) _combinationsWithinCells
				.get(cellSet) : null;
		if (_dirty || comb == null) {
			if (comb == null) {
				comb = new WinthinCells(cellSet);
				if (_combinationsWithinCells == null) {
					_combinationsWithinCells = new HashMap();
				}
				// The entry must be in the map before solveIfDirty runs, so that the full solve
				// registers it as a listener and fills it in the same pass.
				_combinationsWithinCells.put(cellSet, comb);
			}
			if (_dirty) {
				// Get up to date with the whole co-region
				solveIfDirty();
			} else if (!_solving) {
				// Solve only for the new sub set
				_solving = true;
				DLXSolver solver = new DLXSolver(_grid, _overCells,
						_additionalConstraint);
				solver.addSolverListener(comb);
				solver.addSolutionListener(comb);
				solver.run();
				_solving = false;
			}
		}
		return comb._combinationsWithin;
	}

	/**
	 * Get the variant count of combinations of digits.
	 */
	public int countCombinations() {
		if (!_listCombinations)
			return 0;
		solveIfDirty();
		return _combinations.length;
	}

	/**
	 * Get the variant count of combinations of digits within the cells.
	 * 
	 * @param cells
	 *            intersect with Combiner's co-region.
	 */
	public int countCombinations(Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		return (allCombs == null) ? 0 : allCombs.length;
	}

	/** Get the count of ordered solutions found by the solver. */
	public int countOrderedCombinations() {
		solveIfDirty();
		return _numOrderedCombinations;
	}

	/** Has any unsolved cell possibilities that no valid solution uses? */
	public boolean hasOddPossibilities(Collection cells) {
		// While solving, _validPoss is only partly filled, so no odd possibilities are reported.
		if (_solving)
			return false;
		solveIfDirty();
		GridModel.CellSet cellSet = intersectWithinCells(cells);
		for (int ix = _cells.length; --ix >= 0;) {
			CellModel cell = _cells[ix];
			if ((cellSet == null || cellSet.contains(cell)) && 
				cell.isUnsolved() && 
				!_validPoss[ix].isEqualTo(cell._possibilities)) {
				return true;
			}
		}
		return false;
	}

	/** Count the unsolved cells with possibilities that no valid solution uses. */
	public int countCellsWithOddPossibilities(Collection cells) {
		if (_solving)
			return 0;
		solveIfDirty();
		GridModel.CellSet cellSet = intersectWithinCells(cells);
		int count = 0;
		for (int ix = _cells.length; --ix >= 0;) {
			CellModel cell = _cells[ix];
			if ((cellSet == null || cellSet.contains(cell)) && 
				cell.isUnsolved() &&
				!_validPoss[ix].isEqualTo(cell._possibilities)) {
					count++;
			}
		}
		return count;
	}

	/** Count the possibilities of unsolved cells that no valid solution uses. */
	public int countOddPossibilities(Collection cells) {
		if (_solving)
			return 0;
		solveIfDirty();
		GridModel.CellSet cellSet = intersectWithinCells(cells);
		int count = 0;
		MyBitSet buf = new MyBitSet();
		for (int ix = _cells.length; --ix >= 0;) {
			CellModel cell = _cells[ix];
			if (cellSet == null || cellSet.contains(cell)) {
				MyBitSet validPoss = _validPoss[ix];
				if (cell.isUnsolved() &&
					!validPoss.isEqualTo(cell._possibilities)) {
					// Counts digits the cell still allows but no solution uses. Example:
					// possibilities {1,2,5} with valid {1,5} add 1.
					buf.setSet(cell._possibilities);
					buf.minusSet(validPoss);
					count += buf.count();
				}
			}
		}
		return count;
	}

	/**
	 * Limit each unsolved cell to its valid possibilities.
	 * 
	 * @return true if any cell was changed.
	 */
	public boolean removeOddPossibilities(String fields, boolean logDeduce) {
		if (_solving)
			return false;
		solveIfDirty();
		// Observers are detached so that limiting the cells does not mark this Combiner dirty; the
		// cells end up equal to _validPoss, so the results stay current.
		boolean obsSave = removeAllObservers();
		boolean changed = false;
		try {
			StringBuffer stringBuf = null;
			for (int ix = _cells.length; --ix >= 0;) {
				CellModel cell = _cells[ix];
				if (cell.isUnsolved() && 
					cell.limitToPossibilities(_validPoss[ix])) {
					changed = true;
					if (logDeduce) {
						stringBuf = AbstractSolver.appendDeduceMsg(fields,
								cell, stringBuf);
					}
				}
			}
			if (stringBuf != null)
				_grid._doc.addLogString(stringBuf);
		} finally {
			// Observers are restored only when this call removed them, so a Combiner that was not
			// observing stays that way.
			if (obsSave) {
				addAllObservers();
			}
		}
		return changed;
	}

	/** Is digit among all sets of possible combinations for the cell-set ? */
	public boolean isMandatoryInclusion(int possIX, Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null)
			return false;
		int ix = allCombs.length;
		// With zero combinations no digit fails the test, so every digit is reported as mandatory.
		while (--ix >= 0) {
			MyNumSet numSet = allCombs[ix];
			if (!numSet.contains(possIX))
				return false;
		}
		return true;
	}

	/** Is digit contained in any combination for the cells? */
	public boolean mayInclude(int possIX, Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null)
			return false;
		for (int ix = allCombs.length; --ix >= 0;) {
			MyNumSet numSet = allCombs[ix];
			if (numSet.contains(possIX)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if all valid combinations contain at least one digit inside
	 * filterMask.
	 */
	public boolean isMandatorySubset(MyBitSet filterMask, Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null)
			return false;
		int ix = allCombs.length;
		while (--ix >= 0) {
			MyNumSet numSet = allCombs[ix];
			if (!numSet.intersects(filterMask))
				return false;
		}
		return true;
	}

	/**
	 * Get the smallest number of digits inside filterMask that any
	 * combination contains.
	 */
	public int countMandatorySubset(MyNumSet filterMask, Collection cells) {
		int count = 0;
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null || allCombs.length == 0)
			return 0;
		count = filterMask.count();
		MyNumSet buf = null;
		// Starts from the mask's size and keeps the minimum; stops early at 0. Example: mask
		// {1,2,3} with combinations {1,4} and {2,3} gives min(1,2) = 1.
		for (int ix = allCombs.length; --ix >= 0 && count != 0;) {
			MyNumSet numSet = allCombs[ix];
			if (buf == null) {
				buf = (MyNumSet) numSet.clone();
			} else {
				buf.setSet(numSet);
			}
			buf.intersectSet(filterMask);
			count = Math.min(count, buf.count());
		}
		return count;
	}

	/**
	 * Check if some combination contains all of the given digits.
	 * 
	 * @param possBits flag for each digit index.
	 * @param cells cells
	 * @return true if some combination contains all digits of possBits.
	 */
	public boolean mayHaveAllPossibilities(MyNumSet possBits, Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null)
			return false;
		for (int ix = allCombs.length; --ix >= 0;) {
			MyNumSet inSet = allCombs[ix];
			if (possBits.subsetOf(inSet)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if some combination contains at least minCount of the given
	 * digits.
	 * 
	 * @param possBits flag for each digit index.
	 * @param minCount number of digits needed
	 * @param cells cells
	 * @return true if some combination contains at least minCount digits of
	 *         possBits
	 */
	public boolean mayHaveAtLeastNPossibilities(MyNumSet possBits, int minCount,
			Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null)
			return false;
		for (int iy = allCombs.length; --iy >= 0;) {
			MyNumSet inSet = allCombs[iy];
			int count = possBits.countIntersections(inSet);
			if (count >= minCount) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if some combination contains none of the given digits.
	 * 
	 * @param inSet
	 *            digits to look for none inside.
	 * @param cells
	 *            intersect with Combiner's region
	 * @return true if at least one combination has none of the inSet digits,
	 *         false if there are no combinations
	 */
	public boolean mayHaveNonePossibilities(MyNumSet inSet, Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null)
			return false;
		for (int ix = allCombs.length; --ix >= 0;) {
			MyNumSet numSet = allCombs[ix];
			if (!numSet.intersects(inSet)) {
				return true;
			}
		}
		return false;
	}
	
	/** Is there a combination that contains possX but not possY? */
	public boolean mayHaveXWithoutY(int possX, int possY, Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null)
			return false;
		int ix = allCombs.length;
		while (--ix >= 0) {
			MyNumSet numSet = allCombs[ix];
			if (numSet.contains(possX) && !numSet.contains(possY)) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Get the digits that are contained in every combination.
	 * 
	 * @note numSet is reused if it has the matching class.
	 */
	public MyNumSet getMandatoryInclusions(MyNumSet numSet) {
		solveIfDirty();
		if (_mandatoryInclusions != null) {
			// A clone or copy is returned so callers never alter the cached set.
			if (numSet == null || _mandatoryInclusions.getClass() != numSet.getClass()) {
			numSet = (MyNumSet) _mandatoryInclusions.clone();
			} else {
				numSet.setSet(_mandatoryInclusions);
			}
			return numSet;
		}
		// Nothing is cached when combinations are not listed; this then yields an empty set.
		return getMandatoryInclusions(numSet, null);
	}

	/**
	 * Get the digits that are contained in every combination.
	 * 
	 * @param numSet reused if it has the matching class, may be null.
	 * @param cells
	 *            intersect with Combiner's co-region
	 * @return the mandatory digits, empty if there are no combinations.
	 */
	public MyNumSet getMandatoryInclusions(MyNumSet numSet,
			Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		if (allCombs == null || allCombs.length == 0) {
			if (numSet == null)
				return new MyBitSet();
			numSet.clear();
			return numSet;
		}
		// Start with the first combination.
		if (numSet == null || allCombs[0].getClass() != numSet.getClass()) {
			numSet = (MyNumSet)allCombs[0].clone();
		} else {
			numSet.setSet(allCombs[0]);
		}
		int ix = allCombs.length;
		// Index 0 is already in numSet, so the loop stops at 1; an empty intersection cannot grow,
		// so it ends early.
		while (--ix >= 1) {
			numSet.intersectSet(allCombs[ix]);
			if (numSet.isEmpty())
				break;
		}
		return numSet;
	}

	/**
	 * Get the count of possibilities that are mandatory inclusions.
	 */
	public int countMandatoryInclusions() {
		solveIfDirty();
		if (_mandatoryInclusions != null) {
			return _mandatoryInclusions.count();
		}
		return getMandatoryInclusions(null, null).count();
	}

	/**
	 * Get the count of possibilities that are mandatory in combinations. 
	 * @param cells that intersects with Combiner's co-region.
	 * @return count of mandatory inclusions
	 */
	public int countMandatoryInclusions(Collection cells) {
		return getMandatoryInclusions(null, cells).count();
	}

	/**
	 * Get the possibilities from the grid's possibilities for filterMask that
	 * no combination contains.
	 */
	public MyBitSet getNeverInclusions(MyBitSet filterMask,
			Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		// Starts from the grid's possibilities for filterMask and removes the digits of each
		// combination, stopping once nothing is left.
		MyBitSet result = _grid.getAllPossibilities(filterMask);
		if (allCombs == null)
			return result;
		for (int ix = allCombs.length; --ix >= 0;) {
			MyNumSet numSet = allCombs[ix];
			result.minusSet(numSet);
			if (!result.isEmpty())
				continue;
			return result;
		}
		return result;
	}

	/**
	 * Get the pairs of non-mandatory digits of which every combination
	 * contains at least one.
	 */
	public ArrayList getMandatoryPairs(ArrayList pairs,
			Collection cells) {
		MyNumSet[] combsNumSets = getCombinations(cells);
		if (pairs == null) {
			pairs = new ArrayList();
		} else {
			pairs.clear();
		}
		if (combsNumSets == null)
			return pairs;
		int numSetsCount = combsNumSets.length;

		if (numSetsCount < 2)
			return pairs;
		MyNumSet buf = null;
		MyNumSet commonSet = null;
		MyNumSet allValidPs = null;
		commonSet = (MyNumSet)combsNumSets[0].clone();
		allValidPs = (MyNumSet)combsNumSets[0].clone();
		for (int ix = 1; ix < numSetsCount; ++ix) {
			MyNumSet numSet = combsNumSets[ix];
			commonSet.intersectSet(numSet);
			allValidPs.unionSet(numSet);
		}
		// Digits in every combination meet any pair trivially, so only the remaining digits are
		// paired.
		allValidPs.minusSet(commonSet);
		if (allValidPs.isEmpty())
			return pairs;
		// oddValids holds its own bits, which leaves allValidPs free to serve as the scratch
		// buffer below.
		MyBitSet oddValids = new MyBitSet(allValidPs.intValue());
		buf = allValidPs;
		MyBitSet curPair = new MyBitSet();
		int highInd = oddValids.highest();
		// The outer digit stops below the highest, since a pair needs a larger second digit.
		for (int ix1 = oddValids.lowest(); ix1 >= 0 && ix1 < highInd; ix1 = oddValids.next(ix1+1)) {
			curPair.add(ix1);
			for (int ix2 = oddValids.next(ix1+1); ix2 >= 0; ix2 = oddValids.next(ix2+1)) {
				curPair.add(ix2);
				// curPair represent at least pair of digits
				boolean isValidPair = true;
				// Example: for combinations {1,2,3}, {1,2,4} and {1,3,4}, commonSet is {1}, and
				// {2,3} is valid because {2,3}, {2,4} and {3,4} each meet it.
				for (int ix = 0; ix < numSetsCount; ++ix) {
					MyNumSet numSet = combsNumSets[ix];
					buf.setSet(numSet);
					buf.minusSet(commonSet);
					if (!buf.intersects(curPair)) {
						isValidPair = false;
						break;
					}
				}
				if (isValidPair) {
					pairs.add((MyBitSet)curPair.clone());
				}
				curPair.remove(ix2);
			}
			curPair.remove(ix1);
		}
		return pairs;
	}

	/**
	 * Get the sub sets of up to setSize non-mandatory digits of which every
	 * combination contains at least one.
	 */
	public ArrayList getMandatorySubsets(ArrayList pairs, int setSize,
			Collection cells) {
		MyNumSet[] combsNumSets = getCombinations(cells);
		if (pairs == null) {
			pairs = new ArrayList();
		} else {
			pairs.clear();
		}
		if (combsNumSets == null)
			return pairs;
		int numSetsCount = combsNumSets.length;
		if (numSetsCount < 2 || setSize < 2)
			return pairs;
		if (setSize == 2)
			return getMandatoryPairs(pairs, cells);
		MyNumSet commonSet = null;
		MyNumSet allValidPs = null;
		commonSet = (MyNumSet) combsNumSets[0].clone();
		allValidPs = (MyNumSet) combsNumSets[0].clone();
		for (int ix = 1; ix < numSetsCount; ++ix) {
			MyNumSet numSet = combsNumSets[ix];
			commonSet.intersectSet(numSet);
			allValidPs.unionSet(numSet);
		}
		allValidPs.minusSet(commonSet);
		if (allValidPs.isEmpty())
			return pairs;
		MyBitSet oddValids = new MyBitSet(allValidPs.intValue());
		MyNumSet buf = allValidPs;
		MyBitSet curPair = new MyBitSet();
		MyNumSet.MyIterator itersSub[] = new MyNumSet.MyIterator[setSize];
		for (int ix = 0; ix < setSize; ++ix) {
			itersSub[ix] = oddValids.iterator();
		}
		int posIs[] = new int[setSize];
		int posIX = 0;
		// Depth-first walk over sub sets with one iterator per level; posIs[posIX] holds the digit
		// chosen at that level.
		while ((posIs[posIX] = itersSub[posIX].next()) >= 0) {
			int ix1 = posIs[posIX];
			curPair.add(ix1);
			// Sub sets of more than one digit are tested.
			boolean isValidPair = false;
			if (posIX > 0) {
				isValidPair = true;
				for (int ix = 0; ix < numSetsCount; ++ix) {
					MyNumSet numSet = combsNumSets[ix];
					buf.setSet(numSet);
					buf.minusSet(commonSet);
					if (!buf.intersects(curPair)) {
						isValidPair = false;
						break;
					}
				}
			}
			// A valid sub set is recorded without descending further, so no superset of it with
			// the same prefix is reported.
			if (isValidPair) {
				pairs.add((MyBitSet) curPair.clone());
			} else if (posIX < setSize - 1 && itersSub[posIX].hasNext()) {
				// Descent
				++posIX;
				// The deeper iterator continues from the position of the one above, so digits rise
				// with depth and each sub set is built once.
				itersSub[posIX].resetWith(itersSub[posIX - 1]);
				continue;
			}
			curPair.remove(ix1);
			// Step to next [posIX] or one level up.
			if (itersSub[posIX].hasNext()) {
				continue;
			}
			if (posIX == 0) {
				break;
			}
			--posIX;
			// Going one level up also drops the digit chosen at that level before its iterator
			// moves on.
			curPair.remove(posIs[posIX]);
		}
		return pairs;
	}

	/**
	 * Find pairs of non-mandatory digits that no combination contains both
	 * of.
	 *  
	 * @param numSets Can be null. 
	 * @param cells to filter the possibly of possibilities with.
	 * @return an ArrayList with each pair only once.
	 */
	public ArrayList getNotBothPairs(ArrayList numSets, Collection cells) {
		MyNumSet[] combsNumSets = getCombinations(cells);
		if (numSets == null) {
			numSets = new ArrayList();
		} else {
			numSets.clear();
		}
		if (combsNumSets == null)
			return numSets;
		int numSetsCount = combsNumSets.length;
		if (numSetsCount < 2)
			return numSets;
		MyNumSet commonSet = (MyNumSet) combsNumSets[0].clone();
		MyNumSet unionSet = (MyNumSet) combsNumSets[0].clone();
		for (int ix = 1; ix < numSetsCount; ++ix) {
			MyNumSet numSet = combsNumSets[ix];
			commonSet.intersectSet(numSet);
			unionSet.unionSet(numSet);
		}
		MyNumSet oddSet = unionSet;
		oddSet.minusSet(commonSet);
		if (oddSet.isEmpty())
			return numSets;
		// commonSet is no longer needed, so it is cleared and reused as the pair buffer.
		MyNumSet oddSet2 = commonSet;
		MyNumSet.MyIterator ixP1 = oddSet.iterator();
		MyNumSet.MyIterator ixP2 = oddSet.iterator();
		MyNumSet curOD = null;
		boolean isBitSet = oddSet instanceof MyBitSet;
		oddSet2.clear();
		ixP1.resetWith(oddSet);
		int val1;
		while ((val1 = ixP1.next()) >= 0) {
			oddSet2.add(val1);
			ixP2.resetWith(ixP1);
			int val2;
			while ((val2 = ixP2.next()) >= 0) {
				oddSet2.add(val2);
				// MyBitSet pairs are distinct by construction; for other sets the list is searched
				// so each pair is added only once.
				if (isBitSet || !numSets.contains(oddSet2)) {
					boolean ok = false;
					for (int ix = 0; ix < numSetsCount; ++ix) {
						curOD = (MyNumSet) combsNumSets[ix];
						if (oddSet2.subsetOf(curOD)) {
							ok = true;
							break;
						}
					}
					// The pair is reported only when no combination contains both digits.
					if (!ok) {
						numSets.add(oddSet2.clone());
					}
				}
				oddSet2.remove(val2);
			}
			oddSet2.remove(val1);
		}
		return numSets;
	}

	public MyNumSet getXImpliesMandatoryInclusions(int possIX0,
			MyNumSet numSet, Collection cells) {
		MyNumSet[] allCombs = getCombinations(cells);
		boolean firstSet = true;
		for (int ix = (allCombs == null) ? 0 : allCombs.length; --ix >= 0;) {
			MyNumSet numSet2 = allCombs[ix];
			if (numSet2.contains(possIX0)) {
				if (firstSet) {
					firstSet = false;
					if (numSet == null ||
						numSet2.getClass() != numSet.getClass()) {
						numSet = (MyNumSet) numSet2.clone();
					} else {
						numSet.setSet(numSet2);
					}
					continue;
				} else {
					numSet.intersectSet(numSet2);
					// An empty intersection cannot grow, so it returns at once.
					if (numSet.isEmpty())
						return numSet;
				}
			}
		}
		if (firstSet) {
			if (numSet == null)
				return new MyBitSet();
			numSet.clear();
		} else {
			// possIX0 is in every intersected set, so it is removed; the result is what possIX0
			// implies. No combination with possIX0 gives an empty set.
			numSet.remove(possIX0);
		}
		return numSet;
	}

	/**
	 * Order by cell count with empty Combiners last, then by more mandatory
	 * inclusions, fewer ordered combinations and more odd possibilities.
	 */
	public int compareTo(Object obj) {
		Combiner other = (Combiner) obj;
		int length1 = _cells.length;
		int length2 = other._cells.length;
		if (length1 != length2) {
			// Empty Combiners sort after all others; otherwise the smaller cell count comes first.
			return (length1 == 0 || length2 == 0) ? 
					(length1 == 0)? 1 : -1
					: length1 - length2;
		} else if (length1 == 0) {
			return 0;
		}
		if (_solving || other._solving) {
			System.err.println("Warning Combiner.compareTo during solve");
			return 0;
		}
		// Each count below may trigger a solve of either Combiner.
		int count1 = countMandatoryInclusions();
		int count2 = other.countMandatoryInclusions();
		if (count1 != count2) {
			// More mandatory inclusions sort first, fewer ordered combinations next, then more odd
			// possibilities.
			return count2 - count1;
		}
		count1 = countOrderedCombinations();
		count2 = other.countOrderedCombinations();
		if (count1 != count2) {
			return count1 - count2;
		}
		count1 = countOddPossibilities(null);
		count2 = other.countOddPossibilities(null);
		if (count1 != count2) {
			return count2 - count1;
		}
		return 0;
	}
	
	class WinthinCells implements DLX.SolverListener, DLX.SolutionListener {
		GridModel.CellSet _withinCells;
		boolean _allNeqWithin;

		public WinthinCells(GridModel.CellSet cells) {
			_withinCells = cells;
			// A sub set may be all buddies even when the whole region is not, so the choice of set
			// class is made per sub set.
			_allNeqWithin = _grid.areCellsBuddies(_withinCells);
		}

		private MyNumSet newNumSetWithin() {
			return _allNeqWithin ? (MyNumSet) new MyBitSet()
					: new MyCountedBitSet(
							_grid._gridSize);
		}
		private MyNumSet solverCombWithin;
		private HashSet solverCombSetWithin;

		private MyNumSet[] _combinationsWithin;

		public void solverStarted(DLX dancing) {
			_combinationsWithin = null;
			solverCombSetWithin = new HashSet();
			solverCombWithin = newNumSetWithin();
		}

		public void solverFinished(DLX dancing) {
			_combinationsWithin = (MyNumSet[]) solverCombSetWithin
					.toArray(new MyNumSet[solverCombSetWithin.size()]);
			Arrays.sort(_combinationsWithin);
			solverCombSetWithin = null;
			solverCombWithin = null;
		}

		public void foundSolution(DLX dancing) {
			DLXSolver solver = (DLXSolver) dancing;
			solverCombWithin.clear();
			for (int ix = solver.cellColumns.length; --ix >= 0;) {
				CellModel cell = solver.cells[ix];
				// Only the solver's cells inside this sub set add to the combination; the others
				// are ignored.
				if (_withinCells.contains(cell)) {
					DLXSolver.CellColumn column = solver.cellColumns[ix];
					int value = column != null ? column.curValue
							: cell._value;
					solverCombWithin.add(value);
				}
			}
			// Same buffer rule as the outer foundSolution: allocate a new buffer only when the set
			// kept this one.
			if (solverCombSetWithin.add(solverCombWithin)) {
				solverCombWithin = newNumSetWithin();
			}
		}

	}
}
