/*
 * Holds one puzzle grid's size, the value shown for each digit index, and its constraint
 * collections, each kept in its own field and fetched by name through getMakeConstraintsCollection
 * the first time it is needed. Setup methods build variant rules such as less-than relations,
 * non-consecutive pairs, renbans and bossdoku groups, and some of them apply the new rules and
 * check for conflicts right away. Solver deductions (mandatory inclusions, naked subsets,
 * at-most-N-of sets) go into their own collections and clear the matching solve flags so that
 * dependent steps run again. Only the size fields are serialized. The equal and consecutive
 * possibility tables are built on first request from _intValues and then cached.
 */
package welvavex;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GridModel implements ConstraintsCollection.CollectionListener, CellModel.CellListener, Serializable {

	int _gridSize;
	/**
	 * Row and column counts, used as the loop bounds when walking cells by row and column.
	 */
	int _gridWidth, _gridHeight;
	/**
	 * Maps each digit index to the value it shows. The possibility tables compare these values for
	 * equality and for a difference of one.
	 */
	transient int[] _intValues;

	/**
	 * Lazily built caches, one bit set per digit index, filled by getEqualPossibilities and
	 * getConsecutivePossibilities.
	 */
	transient MyBitSet[] _eqPoss;
	transient MyBitSet[] _consPoss;

	transient Set _constraints;
	transient ConstraintsCollection _hidden_extra_groups;
	transient ConstraintsCollection _renban;
	transient SumCageCollection _cages, _cages2, _split_cages;
	transient ConstraintsCollection _kenken;
	transient ConstraintsCollection _bossdoku;
	transient ConstraintsCollection _same_set;

	transient ConstraintsCollection _relations;
	transient ConstraintsCollection _nonConsecutives;
	transient ConstraintsCollection _mandatoryInclusions;
	transient ConstraintsCollection _nakedSubsets;
	transient ConstraintsCollection _atMostOneOf;

	private transient boolean _isObserving = true;

	/**
	 * Names of solver steps already done for the whole grid, with a set per value index. Clearing
	 * an entry makes that step run again.
	 */
	transient HashSet _solveFlags;
	transient HashSet[] _solveFlagsByValue;

	/**
	 * Extends ConflictException, so a handler for ConflictException also catches design errors.
	 */
	public static class DesignException extends GridModel.ConflictException {
		public DesignException(String msg) {
			super(msg);
		}

		public DesignException(String msg, Throwable cause) {
			super(msg, cause);
		}

		public DesignException(Throwable cause) {
			super(cause);
		}
	}
	public static class ConflictException extends Exception {
		public ConflictException(String msg) {
			super(msg);
		}

		public ConflictException(String msg, Throwable cause) {
			super(msg, cause);
		}

		public ConflictException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Splits the digit indices into n contiguous ranges of about _gridSize/n each, rounded to
	 * nearest, and the last range takes what is left. For _gridSize 9 and n 3, sz is (9+1)/3 = 3,
	 * giving indices 0-2, 3-5 and the remainder 6-8. For n 2, sz is 5, giving 0-4 and 5-8.
	 */
	public MyBitSet[] getRangeDomains(int n) throws DesignException {
		if (n <= 1 || n >= _gridSize)
			throw new DesignException("Too many domains for the grid size");

		MyBitSet[] res = new MyBitSet[n];
		int sz;

		// the last domain is what remains after removing all the others
		MyBitSet rem = getAllPossibilities();
		// The last slot holds rem itself, so subtracting each earlier range below also shapes this
		// result.
		res[n - 1] = rem;
		sz = (_gridSize + n/2) / n;
		int st = 0, bs = (1 << sz) - 1;
		while (st < n - 1) {
			res[st] = new MyBitSet(bs);
			rem.minusSet(res[st]);
			st ++;
			bs <<= sz;
		}
		return res;
	}

	/**
	 * Puts index i into domain i % n. For _gridSize 9 and n 3 this gives {0,3,6}, {1,4,7} and
	 * {2,5,8}.
	 */
	public MyBitSet[] getCyclicDomains(int n) throws DesignException {
		if (n <= 1 || n >= _gridSize)
			throw new DesignException("Too many domains for the grid size");

		MyBitSet[] res = new MyBitSet[n];
		int i;

		for (i=0; i < n; i++) {
			res[i] = new MyBitSet();
		}
		for (i=0; i < _gridSize; i++) {
			res[i % n].add(i);
		}
		return res;
	}

	public boolean hasLessThan() {
		return _relations != null;
	}

	public List getLessThan() {
		return _relations != null ? _relations._constraints : Collections.EMPTY_LIST;
	}

	public void makeLessThan() throws DesignException {
		_relations = rebuildConstraintsCollection("relations", 8, null);
	}

	/**
	 * Swaps the arguments so that cm1 is the cell with the smaller _value, which makes the new
	 * constraint match the current grid. _relations must already be non-null here.
	 */
	private void makeLessThan(CellModel cm1, CellModel cm2) {
		if (cm1._value > cm2._value) {
			CellModel tmp = cm1;
			cm1 = cm2;
			cm2 = tmp;
		}
		LessThanConstraint cstr = new LessThanConstraint(this, cm1, cm2);
		_relations.addConstraint(cstr);
	}

	public boolean removeAllLessThan() {
		return removeConstraintsCollection("relations", true);
	}

	public void addLessThan(CellModel cm1, CellModel cm2) throws DesignException {
		if (_relations == null)
			_relations = getMakeConstraintsCollection("relations");
		_relations.addConstraint(new LessThanConstraint(this, cm1, cm2));
	}

	public void addGreaterThan(CellModel cm1, CellModel cm2) throws DesignException {
		addLessThan(cm2, cm1);
	}

	public boolean hasNonConsecutives() {
		return _nonConsecutives != null;
	}

	/**
	 * This is a substring test on the semicolon-joined kind string, so a name contained in a
	 * longer registered name also counts as present.
	 */
	public boolean hasNonConsecutives(String cons) {
		return _nonConsecutives != null && _nonConsecutives.kind != null && _nonConsecutives.kind.indexOf(cons) >= 0;
	}

	public boolean hasConsecutives() {
		if (_nonConsecutives == null)
			return false;
		return _nonConsecutives.isUserDefined();
	}

	public List getNonConsecutives() {
		return _nonConsecutives != null ? _nonConsecutives._constraints : Collections.EMPTY_LIST;
	}

	/**
	 * Returns false when the kind is already registered. Otherwise it appends the kind ("a" then
	 * "b" gives "a;b"), rebuilds the collection under the combined kind, applies it, and lets
	 * checkConflicts throw if the current values break it.
	 */
	public boolean addNonConsecutives(String kind) throws DesignException, ConflictException {
		if (_nonConsecutives != null && _nonConsecutives.kind != null) {
			if (_nonConsecutives.kind.indexOf(kind) >= 0)
				return false;
			else
				kind = _nonConsecutives.kind + ';' + kind;
		}

		_nonConsecutives = rebuildConstraintsCollection("nonConsecutives", 0, kind);
		_nonConsecutives.applyAllConstraints(true);

		_nonConsecutives.checkConflicts();
		return true;
	}

	/**
	 * Removes the whole collection when the kind is the only one. Otherwise it rejoins the other
	 * entries without it, so removing "b" from "a;b;c" rebuilds with "a;c". It returns false if
	 * the kind shows up only as a substring and not as a whole entry.
	 */
	public boolean removeNonConsecutives(String kind) throws DesignException, ConflictException {
		if (_nonConsecutives == null || _nonConsecutives.kind == null)
			return false;
		if (_nonConsecutives.kind.equals(kind)) {
			removeConstraintsCollection("nonConsecutives", true);
			return true;
		}
		if (_nonConsecutives.kind.indexOf(kind) < 0)
			return false;
		String newkind = null;
		String[] kinds = _nonConsecutives.kind.split(";");
		for (int i = 0; i < kinds.length; i ++) {
			if (! kinds[i].equals(kind)) {
				if (newkind != null)
					newkind += ';' + kinds[i];
				else
					newkind = kinds[i];
			}
		}
		if (newkind == null || _nonConsecutives.kind.equals(newkind))
			return false;

		_nonConsecutives = rebuildConstraintsCollection("nonConsecutives", 0, newkind);

		return true;
	}

	/**
	 * Replaces all existing constraints with one per pair of array entries (0-1, 2-3, and so on),
	 * and an odd last entry is ignored. On a solved grid, pairs whose values differ by exactly one
	 * become consecutive constraints. The user-defined flag, which hasConsecutives reads, is set
	 * only if at least one pair was consecutive.
	 */
	public void addNonConsecutives(CellModel[] cms) throws DesignException {
		if (_nonConsecutives == null) {
			_nonConsecutives = getMakeConstraintsCollection("nonConsecutives");
		}

		_nonConsecutives.removeAllConstraints(false);

		boolean solved = isSolved(), consec;
		consec = false;
		for (int i = 0, k = 0, len = cms.length / 2; i < len; i++) {
			CellModel cm1 = cms[k++], cm2 = cms[k++];
			RelationalConstraint cstr;
			if (
				solved && Math.abs(_intValues[cm1._value] - _intValues[cm2._value]) == 1
			) {
				cstr = new ConsecutiveConstraint(this, cm1, cm2);
				consec = true;
			} else
				cstr = new NonConsecutiveConstraint(this, cm1, cm2);

			_nonConsecutives.addConstraint(cstr);
		}
		_nonConsecutives.setUserDefined(consec);
	}

	private void addNonCons(CellModel cell1, CellModel cell2) {
		if (cell1 == null || cell2 == null)
			return;
		// Skips pairs already joined by a non-consecutive constraint, so calling this again adds
		// no duplicate.
		if (cell1.isBuddyOfCell(cell2, NonConsecutiveConstraint.class))
			return;

		NonConsecutiveConstraint cstr = new NonConsecutiveConstraint(this, cell1, cell2);
		_nonConsecutives.addConstraint(cstr);
	}

	/**
	 * For each index, sets the indices whose value is exactly one above or below. The inner loop
	 * stops at the first value more than one above, so it assumes _intValues is ascending. With
	 * values 1..9, index 0 gets {1} and index 4 gets {3,5}. The result stays cached while
	 * _consPoss is non-null.
	 */
	public MyBitSet[] getConsecutivePossibilities() {
		int i, j;
		if (_consPoss == null) {
			_consPoss = new MyBitSet[_gridSize];
			for (i=0; i < _gridSize; i++) {
				_consPoss[i] = new MyBitSet();
			}
			for (i=0; i < _gridSize - 1; i++) {
				int val = _intValues[i];
				for (j=i+1; j < _gridSize; j++) {
					int val2 = _intValues[j];
					if (val2 < val + 1)
						continue;
					if (val2 > val + 1)
						break;
					_consPoss[i].add(j);
					_consPoss[j].add(i);
				}
			}
		}
		return _consPoss;
	}

	/**
	 * Each index starts with its own bit, then is linked with every later index of the same value.
	 * The inner loop stops at the first different value, so only runs of adjacent equal entries
	 * are grouped. With values 1,2,2,3, indices 1 and 2 each hold {1,2}.
	 */
	public MyBitSet[] getEqualPossibilities() {
		int i, j;
		if (_eqPoss == null) {
			_eqPoss = new MyBitSet[_gridSize];
			for (i=0; i < _gridSize; i++) {
				_eqPoss[i] = new MyBitSet(1 << i);
			}
			for (i=0; i < _gridSize - 1; i++) {
				int val = _intValues[i];
				for (j=i+1; j < _gridSize && _intValues[j] == val; j++) {
					_eqPoss[i].add(j);
					_eqPoss[j].add(i);
				}
			}
		}
		return _eqPoss;
	}

	public boolean isKindOfKillerSudoku() {
		return hasSumCages() && isKindOfSudoku();
	}

	public boolean hasSumCages() {
		return _cages != null && ! _cages._constraints.isEmpty();
	}

	public boolean hasTwinCages() {
		return _cages2 != null && ! _cages2._constraints.isEmpty();
	}

	public boolean hasSplitCages() {
		return _split_cages != null && ! _split_cages._constraints.isEmpty();
	}

	public boolean hasAnySumCages() {
		return hasSumCages() || hasSplitCages() || hasTwinCages() || hasKenkenCages();
	}

	/**
	 * True when there are zero cages, or when checkExactCover on the sum cages finds a result.
	 */
	public boolean isZeroKiller() {
		if (_cages == null)
			return false;
		if (_cages.hasZeroCages())
			return true;
		return _cages.checkExactCover(null) != null;
	}

	public boolean hasZeroCages() {
		if (_cages == null)
			return false;
		return _cages.hasZeroCages();
	}

	public boolean removeZeroCages() {
		if (_cages == null)
			return false;
		return _cages.removeZeroCages();
	}

	/**
	 * Callers of these accessors don't declare DesignException, so a failure to get the collection
	 * is rethrown unchecked.
	 */
	public SumCageCollection getSumCagesCollection() {
		if (_cages == null)
			try {
				_cages = (SumCageCollection)getMakeConstraintsCollection("cages");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}
		return _cages;
	}

	public SumCageCollection getTwinCagesCollection() {
		if (_cages2 == null)
			try {
				_cages2 = (SumCageCollection)getMakeConstraintsCollection("cages2");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}
		return _cages2;
	}

	public SumCageCollection getSplitCagesCollection() {
		if (_split_cages == null)
			try {
				_split_cages = (SumCageCollection)getMakeConstraintsCollection("split_cages");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}
		return _split_cages;
	}

	public List getSumCages() {
		return _cages != null ? _cages._constraints : Collections.EMPTY_LIST;
	}

	public List getTwinCages() {
		return _cages2 != null ? _cages2._constraints : Collections.EMPTY_LIST;
	}

	public List getSplitCages() {
		return _split_cages != null ? _split_cages._constraints : Collections.EMPTY_LIST;
	}

	public void addCellToCage(CellModel cell, Object cageKey, int sum) {
		getSumCagesCollection().addCell(cell, cageKey, sum);
	}

	public boolean hasKenken() {
		return _kenken != null;
	}

	public boolean hasKenkenCages() {
		return _kenken != null && ! _kenken._constraints.isEmpty();
	}

	public List getKenkenCages() {
		return _kenken != null ? _kenken._constraints : Collections.EMPTY_LIST;
	}

	public boolean hasRenbans() {
		return _renban != null;
	}

	/**
	 * Accepts 1 to _gridSize cells. The constraint is added to the collection before its basic
	 * rules are applied, and checkConflicts may then throw ConflictException.
	 */
	public void addRenban(Collection cells) throws DesignException, ConflictException {
		int i = cells.size();
		if (i < 1 || i > _gridSize)
			throw new DesignException(
				"Cannot add Renban. Should first select at least 1 cell and at most "+_gridSize+" cells!"
			);
		_renban = getMakeConstraintsCollection("renban");
		RenbanConstraint cst = new RenbanConstraint(cells, this);
		_renban.addConstraint(cst);
		cst.applyBasic();
		cst.checkConflicts();
	}

	public boolean hasBossdoku() {
		return _bossdoku != null;
	}

	public boolean removeBossdoku() {
		return removeConstraintsCollection("bossdoku", true);
	}

	/**
	 * Replaces every bossdoku constraint with one per existing cell, built over that cell and its
	 * up, down, left and right neighbours that exist. The boolean is true for cells in the given
	 * set, and it is false for every cell when the set is null.
	 */
	public void addBossdoku(CellSet cells) throws DesignException, ConflictException {
		int x, y;

		_bossdoku = getMakeConstraintsCollection("bossdoku");

		_bossdoku.removeAllConstraints(false);
		boolean solved = isSolved();
		CellSet cs = newCellSet();
		// x is the row, y the column
		for (x=0; x < _gridHeight; x++)
		for (y=0; y < _gridWidth; y++) {
			// getCellAtRowColumn returning null skips missing cells. At the edges it also drops
			// neighbours, so a corner cell's group has three cells.
			CellModel cell = getCellAtRowColumn(x, y), cm2;
			if (cell == null)
				continue;
			// The cell set is cleared and refilled for each cell instead of being made anew.
			cs.clear();
			cs.add(cell);

			if ((cm2 = getCellAtRowColumn(x - 1, y)) != null)
				cs.add(cm2);
			if ((cm2 = getCellAtRowColumn(x + 1, y)) != null)
				cs.add(cm2);
			if ((cm2 = getCellAtRowColumn(x, y - 1)) != null)
				cs.add(cm2);
			if ((cm2 = getCellAtRowColumn(x, y + 1)) != null)
				cs.add(cm2);

			BossanovaConstraint bs = new BossanovaConstraint(
				cells != null && cells.contains(cell),
				cell, cs, this
			);
			// On a solved grid, each constraint gets didChangeValues before it joins the
			// collection.
			if (solved)
				bs.didChangeValues();
			_bossdoku.addConstraint(bs);
		}

		_bossdoku.applyAllConstraints(true);
	}

	public ConstraintsCollection getSameSetsCollection() {
		if (_same_set == null)
			try {
				_same_set = getMakeConstraintsCollection("same_set");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}
		return _same_set;
	}

	public boolean hasSameSets() {
		return _same_set != null;
	}

	public List getSameSets() {
		return _same_set != null ? _same_set._constraints : Collections.EMPTY_LIST;
	}

	public ConstraintsCollection getHiddenExtraGroupsCollection() {
		if (_hidden_extra_groups == null)
			try {
				_hidden_extra_groups = getMakeConstraintsCollection("hidden_extra_groups");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}
		return _hidden_extra_groups;
	}

	/**
	 * Runs under the model's lock while it walks the shared _constraints set.
	 */
	public synchronized boolean hasIrregularConstraints() {
		for (Iterator i = _constraints.iterator(); i.hasNext();) {
			AbstractConstraint acstr = (AbstractConstraint)i.next();
			if (! acstr.isRectangular())
				return true;
		}
		return false;
	}

	public synchronized boolean hasIrregularConstraints(Class clazz) {
		for (Iterator i = _constraints.iterator(); i.hasNext();) {
			AbstractConstraint acstr = (AbstractConstraint)i.next();
			if (! acstr.isRectangular() &&
				clazz.isInstance(acstr))
				return true;
		}
		return false;
	}

	/**
	 * If an inference already exists for this exact cell set, value j is added to it. doit then
	 * depends on its result, so flags are cleared only when something changed. Clearing the grid
	 * flags and the flags for value j makes solver steps that depend on j run again.
	 */
	public MustIncludeInference addMandatoryInclusion(CellSet cells, int j) {
		MustIncludeInference mi;

		if (_mandatoryInclusions == null)
			try {
				_mandatoryInclusions = getMakeConstraintsCollection("mandatoryInclusions");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}

		boolean doit = false;
		if ((mi = findMandatoryInclusion(cells)) != null) {
			doit = mi.addMandatoryInclusion(j);
		} else {
			mi = new MustIncludeInference(this, cells, j);
			_mandatoryInclusions.addConstraint(mi);
			doit = true;
		}
		if (doit) {
			_solveFlags.clear();
			_solveFlagsByValue[j].clear();
		}
		return mi;
	}

	public MustIncludeInference addMandatoryInclusion(CellSet cells, MyNumSet mns) {
		MustIncludeInference mi;

		if (_mandatoryInclusions == null)
			try {
				_mandatoryInclusions = getMakeConstraintsCollection("mandatoryInclusions");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}

		// Only bits not already in the existing inference count as new. If {1,3} exists and {3,5}
		// is added, mnsi keeps just 5, and only that value's flags are cleared.
		int mnsi = mns.intValue();
		if ((mi = findMandatoryInclusion(cells)) != null) {
			mnsi &= ~mi._numSet.intValue();
			mi.addMandatoryInclusion(mns);
		} else {
			mi = new MustIncludeInference(this, cells, mns);
			_mandatoryInclusions.addConstraint(mi);
		}
		if (mnsi != 0) {
			_solveFlags.clear();
			// Walks each set bit of mnsi from lowest upward.
			for (int k = MyNumSet.lowest(mnsi); k >= 0; k = MyNumSet.next(mnsi, k + 1))
				_solveFlagsByValue[k].clear();
		}
		return mi;
	}

	/**
	 * Linear scan that compares cell sets with equals, so the first inference over the same cells
	 * is returned.
	 */
	public MustIncludeInference findMandatoryInclusion(CellSet cells) {
		MustIncludeInference res;

		if (_mandatoryInclusions == null)
			return null;

		for (int i=0, l = _mandatoryInclusions._constraints.size(); i<l; i++) {
			res = (MustIncludeInference)_mandatoryInclusions._constraints.get(i);
			if (res._cells.equals(cells))
				return res;
		}
		return null;
	}

	/**
	 * Accepts sets of 2 up to half the grid size, so 2 to 4 cells for size 9. Larger sets return
	 * null. An existing inference for the same cells is returned unchanged, and bs is ignored for
	 * it.
	 */
	public NakedSubsetInference addNakedSubset(CellSet cells, MyBitSet bs) {
		int sz = cells.size();

		if (sz < 2 || sz + sz > _gridSize)
			return null;

		if (_nakedSubsets == null)
			try {
				_nakedSubsets = getMakeConstraintsCollection("nakedSubsets");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}

		NakedSubsetInference res = findNakedSubset(cells);
		if (res == null) {
			res = new NakedSubsetInference(this, cells, bs);
			_nakedSubsets.addConstraint(res);
		}
		return res;
	}

	public NakedSubsetInference findNakedSubset(CellSet cells) {
		NakedSubsetInference res;

		if (_nakedSubsets == null)
			return null;

		for (int i=0, l = _nakedSubsets._constraints.size(); i<l; i++) {
			res = (NakedSubsetInference)_nakedSubsets._constraints.get(i);
			if (res._cells.equals(cells))
				return res;
		}
		return null;
	}

	/**
	 * Reuses h after clearing it when given, and collects every naked subset whose cells all lie
	 * inside cells.
	 */
	public HashSet getAllNakedSubsets(Collection cells, HashSet h) {
		if (h == null)
			h = new HashSet();
		else
			h.clear();
		if (_nakedSubsets == null)
			return h;
		for (int i=0, l = _nakedSubsets._constraints.size(); i<l; i++) {
			NakedSubsetInference res = (NakedSubsetInference)_nakedSubsets._constraints.get(i);
			if (cells.containsAll(res._cells))
				h.add(res);
		}
		return h;
	}

	/**
	 * Takes out of the caller's collection the cells of each naked subset wholly inside it, and
	 * unions their number sets into removedSets. Without enforce, only subsets marked _subsetDone
	 * are used. It stops early once cells is empty.
	 */
	public boolean removeAllNakedSubsets(Collection cells, boolean enforce, MyBitSet removedSets) {
		if (removedSets != null)
			removedSets.clear();
		if (_nakedSubsets == null)
			return false;
		boolean res = false;
		for (int i=0, l = _nakedSubsets._constraints.size(); i<l; i++) {
			NakedSubsetInference nsi = (NakedSubsetInference)_nakedSubsets._constraints.get(i);

			if (! enforce && ! nsi._subsetDone)
				continue;
			if (cells.containsAll(nsi._cells)) {
				cells.removeAll(nsi._cells);
				if (removedSets != null)
					((MyBitSet)removedSets).unionSet((MyBitSet)nsi._numSet);
				res = true;
				if (cells.isEmpty())
					return res;
			}
		}
		return res;
	}

	public boolean findAllNakedSubsets() {
		// While observing, a second call returns false at once because the flag is already set.
		// When not observing, the search runs every time.
		if (! _solveFlags.add("NakedSubsetsDone") && _isObserving)
			return false;
		boolean res = false;

		Set constraints = getConstraintsOfClass(AbstractConstraint.NoDuplicate.class);

		for (Iterator it = constraints.iterator(); it.hasNext(); ) {
			AbstractConstraint cns = (AbstractConstraint)it.next();
			// Inferences are skipped for the search but still get the done flag.
			if (! (cns instanceof AbstractInference))
				res |= cns.findAllNakedSubsets();
			cns._solveFlags.add("NakedSubsetsDone");
		}

		_solveFlags.add("NakedSubsetsDone");
		return res;
	}

	/**
	 * Always makes a new inference and does not look for an existing one over the same cells.
	 */
	public AtMostOneOfInference addAtMostOneOf(Collection cells, MyNumSet ns) {
		if (_atMostOneOf == null)
			try {
				_atMostOneOf = getMakeConstraintsCollection("atMostOneOf");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}

		AtMostOneOfInference res = new AtMostOneOfInference(this, cells, ns);
		_atMostOneOf.addConstraint(res);
		return res;
	}

	public AbstractInference addAtMostNOf(Collection cells, MyNumSet ns, int n) {
		if (_atMostOneOf == null)
			try {
				_atMostOneOf = getMakeConstraintsCollection("atMostOneOf");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}

		AbstractInference res;

		// Any n of 1 or less, including 0, gives the at-most-one variant.
		if (n > 1)
			res = new AtMostNOfInference(this, cells, ns, n);
		else
			res = new AtMostOneOfInference(this, cells, ns);

		_atMostOneOf.addConstraint(res);
		return res;
	}

	public void addAtMostNOf(AbstractInference gm) {
		if (_atMostOneOf == null)
			try {
				_atMostOneOf = getMakeConstraintsCollection("atMostOneOf");
			} catch (GridModel.DesignException e) {
				throw new RuntimeException(e);
			}

		_atMostOneOf.addConstraint(gm);
	}

}
