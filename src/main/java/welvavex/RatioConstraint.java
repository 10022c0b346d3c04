/*
 * Constrains two cells so that their integer values stand in a fixed ratio, compared as the
 * smaller magnitude over the larger. A static cache, built once per set of grid values, maps each
 * ratio formed by two distinct values to an array indexed by value index, where each entry holds
 * the partner value indices. Each instance keeps the array for its own ratio and rebuilds it
 * whenever the ratio changes. Candidates are narrowed to partners of the other cell's candidates
 * in the step-wise solver methods and, through an inner propagator, in the DLX search, which
 * tracks how many of the two cells hold values.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RatioConstraint extends RelationalConstraint
	implements AbstractConstraint.NoDuplicate, AbstractConstraint.Combinable,
	DLXSolver.PropagatorProvider, Serializable
{
	public static final String relStr = "/";

	private Rational _ratio;
	/**
	 * Holds the partner value indices for _ratio, one entry per value index. The field is
	 * transient, so it is null after deserialization until initCombinations rebuilds it.
	 */
	private transient MyBitSet[] _allCombinations;

	static final long serialVersionUID = 1L;

	/**
	 * Maps a grid's integer value set to its ratio-to-combinations map. It is read and written
	 * only inside the synchronized getRatiosToCombinations.
	 */
	private static final Map intValsToSumsCells = new HashMap();

	// ================================================================
	// Constructors etc.
	// ================================================================

	public RatioConstraint(GridModel grid, CellModel cell1, CellModel cell2, Rational ratio) {
		super(grid, cell1, cell2);
		// A ratio of one is rejected here; didChangeValues switches equal values over to an
		// EqualConstraint instead.
		if (ratio.isOne() || ratio.isInfinity()) {
			throw new IllegalArgumentException();
		}
		_ratio = ratio;
		displayName = null; // Will be set when needed
		_allCombinations = null;

		initCombinations();
	}

	public RatioConstraint(GridModel grid, CellModel cell1, CellModel cell2, int num, int den) {
		this(grid, cell1, cell2, new Rational(num, den));
	}

	// ================================================================
	// Implementation of GridModel.Constraint, AppliedConstraint
	// ================================================================

	public String getDisplayName() {
		if (displayName == null) {
			ParamString pas = new ParamString("ratioLabel");
			pas.replaceFirst("_VALUE_", _ratio.toString());
			pas.replaceFirst("_CELLS_", _grid.getCellsListLabel(_cells).toString());
			displayName = pas.toString();
		}
		return displayName;
	}

	public String getCageLabel() {
		if (cageLabel == null) {
			cageLabel = _ratio.toString();
		}
		return cageLabel;
	}

	public String getResultStr() {
		return _ratio.toString();
	}

	public CageOperator getOperator() {
		return CageOperator.OPER_RATIO;
	}

	public String getRelStr() {
		return relStr;
	}

	// ================================================================
	// Implementation/subclass-specific
	// ================================================================

	private MyBitSet[] initCombinations() {
		// Returns the cached array when it exists. Otherwise it resets _forced, reusing it if it
		// is already a MyBitSet, and fills it with the value indices common to every entry,
		// stopping early once that intersection is empty. It returns null when there are not
		// exactly two cells or when no pair of values gives this ratio; _forced is cleared in
		// those cases too.
		if (_allCombinations == null) {
			MyBitSet totalPoss;
			// Re-use previous object if possible
			if ((_forced == null) || !(_forced instanceof MyBitSet)) {
				_forced = totalPoss = new MyBitSet();
			}
			else {
				totalPoss = (MyBitSet)_forced;
				totalPoss.clear();
			}

			if (_cells.size() != 2) {
				return null;
			}

			_allCombinations = getRatioPossibilities(_ratio, _grid);
			if ((_allCombinations == null) || (_allCombinations.length == 0)) {
				return null;
			}

			totalPoss.setSet(_allCombinations[0]);
			int idx = _allCombinations.length - 1;
			while (idx > 0) {
				totalPoss.intersectSet(_allCombinations[idx--]);
				if (totalPoss.isEmpty()) {
					break;
				}
			}
		}

		return _allCombinations;
	}

	public void checkConflicts() throws GridModel.ConflictException {
		if (!DocFrame.autoPropagateConstraints) {
			return;
		}
		// Checked only once both cells hold values. The two values are swapped so that num has the
		// larger magnitude, and den/num is then compared with the ratio by cross-multiplying. For
		// example, values 6 and 2 against 1/3 give 2*3 == 6*1.
		if (_cell1._value >= 0 && _cell2._value >= 0) {
			int num = _grid._intValues[_cell1._value];
			int den = _grid._intValues[_cell2._value];
			if (Math.abs(num) < Math.abs(den)) {
				int t = num; num = den; den = t;
			}
			if ((den * _ratio.den) != (num * _ratio.num)) {
				throw new AbstractConstraint.ConstraintConflictException();
			}
		}
	}

	public void removeInvalidPossibilities(CellModel changedCell, MyBitSet changedPoss) {
		// Acts only when the other cell is fixed, and then cuts changedPoss down to the partners
		// of that fixed value. It relies on initCombinations returning an array, which requires
		// this ratio to occur among the grid's values.
		CellModel cellToAdjust = (changedCell == _cell1) ? _cell2 : _cell1;
		if (cellToAdjust.isFixed()) {
			changedPoss.intersectSet(initCombinations()[cellToAdjust._value]);
		}
	}

	public boolean canSolve() {
		// Fixed cells are skipped; removeInvalidPossibilities narrows candidates against a fixed
		// partner.
		if (_cell1.isFixed() || _cell2.isFixed()) {
			return false;
		}
		MyBitSet poss2 = new MyBitSet();
		MyBitSet[] comb = initCombinations();
		// Reports work when the values derived from one cell's candidates would remove some
		// candidate of the other cell. Both directions are checked.
		if (getUnionRelPossibilities(comb, _cell1._possibilities, poss2) &&
			!_cell2._possibilities.subsetOf(poss2))
		{
			return true;
		}
		if (getUnionRelPossibilities(comb, _cell2._possibilities, poss2) &&
			!_cell1._possibilities.subsetOf(poss2))
		{
			return true;
		}
		return false;
	}

	public boolean doSolve() throws GridModel.ConflictException {
		if (_cell1.isFixed() || _cell2.isFixed()) {
			return false;
		}
		// The else-if applies only one direction per call, so the other cell may be narrowed on a
		// later call. Each change is logged as the source cell's candidates followed by the
		// narrowed cell's candidates, and then the whole grid is checked for conflicts.
		boolean result = false;

		MyBitSet poss2 = new MyBitSet();
		MyBitSet[] comb = initCombinations();
		// Restrict cell 2 to values compatible with cell 1
		if (getUnionRelPossibilities(comb, _cell1._possibilities, poss2) &&
			_cell2.limitToPossibilities(poss2))
		{
			StringBuffer log = new StringBuffer(_cell1.getDisplayName()).append(" = {")
				.append(_grid.stringForPossibilities(_cell1._possibilities))
				.append('}');
			log.append(" -> ").append(_cell2.getDisplayName()).append(" = {")
				.append(_grid.stringForPossibilities(_cell2._possibilities))
				.append('}');
			_grid._doc.addLogString(log);
			result = true;
		}
		// Otherwise restrict cell 1 to values compatible with cell 2
		else if (getUnionRelPossibilities(comb, _cell2._possibilities, poss2) &&
				 _cell1.limitToPossibilities(poss2))
		{
			StringBuffer log = new StringBuffer(_cell2.getDisplayName()).append(" = {")
				.append(_grid.stringForPossibilities(_cell2._possibilities))
				.append('}');
			log.append(" -> ").append(_cell1.getDisplayName()).append(" = {")
				.append(_grid.stringForPossibilities(_cell1._possibilities))
				.append('}');
			_grid._doc.addLogString(log);
			result = true;
		}
		if (result) {
			_grid.checkConflicts();
		}
		return result;
	}

	/**
	 * Left empty because every comparison orders the two values by magnitude first, so swapping
	 * the cells does not affect the ratio.
	 */
	public void reverseRelation() {
	}

	public void didChangeValues() throws GridModel.ConflictException {
		super.didChangeValues();
		// Reads both cells' values, so both must be set.
		int intVal1 = _grid._intValues[_cell1._value];
		int intVal2 = _grid._intValues[_cell2._value];
		// Equal values can only give a ratio of one, so this constraint replaces itself with an
		// EqualConstraint and returns.
		if (intVal1 == intVal2) {
			EqualConstraint cons = new EqualConstraint(_grid, _cell1, _cell2, CageOperator.OPER_RATIO);
			_collection.replaceConstraint(this, cons);
			return;
		}

		int num = intVal1;
		int den = intVal2;
		if (Math.abs(num) < Math.abs(den)) {
			int t = num; num = den; den = t;
		}

		if (den == 0) {
			throw new AbstractConstraint.ConstraintConflictException();
		}
		// When the current values do not fit the ratio, the ratio is taken from them instead.
		// Values 4 and 12 give 1/3, and the cached labels and combinations are dropped and
		// rebuilt.
		if (den * _ratio.den != num * _ratio.num) {
			_ratio = new Rational(den, num);
			cageLabel = null;
			displayName = null;
			_allCombinations = null;
			initCombinations();
		}
	}

	// ================================================================
	// Implementation of InstanceContainer
	// ================================================================

	public AbstractConstraint.SaveState saveInto(AbstractConstraint.SaveState state) {
		if ((state == null) || !(state instanceof RatioConstraint.SaveState)) {
			state = new RatioConstraint.SaveState();
		}

		RatioConstraint.SaveState mystate = (RatioConstraint.SaveState)state;
		mystate.ratio = (Rational)_ratio.clone();

		return super.saveInto(state);
	}

	public void restoreFrom(AbstractConstraint.SaveState state, boolean swapState) {
		RatioConstraint.SaveState mystate = (RatioConstraint.SaveState)state;
		// With swapState, the current ratio goes back into the state so that the same state can
		// restore the other direction later; otherwise the state's ratio is simply taken. In both
		// cases the derived labels and combinations are rebuilt before the superclass restores the
		// rest.
		boolean ratioChanged = !mystate.ratio.equals(_ratio);

		if (ratioChanged) {
			if (swapState) {
				Rational temp = _ratio;
				_ratio = mystate.ratio;
				mystate.ratio = temp;
			}
			else {
				_ratio = mystate.ratio;
			}
			cageLabel = null;
			displayName = null; // Will be set when needed
			_allCombinations = null;
			initCombinations();
		}

		super.restoreFrom(state, swapState);

		// Listeners are told only after the superclass restore, and only when the ratio actually
		// differed.
		if (ratioChanged && (_collection != null)) {
			_collection.fireCollectionChanged(8, null);
		}
	}

	// ================================================================
	// Implementation of DLXSolver.PropagatorProvider
	// ================================================================

	public DLX.Propagator getPropagator(DLXSolver solver) {
		return new DLXPropagator();
	}
	/**
	 * Connects the ratio to the DLX search. dlxNumCells counts how many of the two cells currently
	 * have a value, with fixed cells outside the problem counted from the start. isSatisfied is
	 * meaningful only once that count reaches two.
	 */
	private class DLXPropagator implements DLX.Propagator {
		private int dlxNumCells;
		private boolean isSatisfied;
		// Columns for the problem
		private DLXSolver.CellColumn col1, col2;
		// Working bitsets
		private MyBitSet poss1, poss2, relPoss;
		private MyBitSet[] relCombs;

		public void solverStarted(DLX solver) {
			DLXSolver dlxSolver = (DLXSolver) solver;
			dlxNumCells = 0;

			col1 = dlxSolver.columnForCell(_cell1);
			col2 = dlxSolver.columnForCell(_cell2);
			if ((col1 == null) && (col2 == null)) {
				// Neither cell is part of the problem -> this constraint is independent of it.
				solverFinished(solver);
				return;
			}

			// A cell outside the problem counts as set only if it is fixed. An unfixed cell
			// outside the problem gives nothing to reason about, so the propagator disables
			// itself.
			if (col1 == null) {
				if (_cell1.isFixed()) {
					++dlxNumCells;
				}
				else {
					solverFinished(solver);
					return;
				}
			}
			if (col2 == null) {
				if (_cell2.isFixed()) {
					++dlxNumCells;
				}
				else {
					solverFinished(solver);
					return;
				}
			}

			isSatisfied = false;

			poss1 = new MyBitSet();
			poss2 = new MyBitSet();
			relPoss = new MyBitSet();
			relCombs = initCombinations();
		}

		public void solverFinished(DLX solver) {
			// Clearing the columns also sends every later callback down its fast exit.
			poss1 = poss2 = relPoss = null;
			col1 = col2 = null;
			relCombs = null;

			// Place ourselves in a state where we are satisfied in any case:
			isSatisfied = true;
			dlxNumCells = 2;
		}

		// Called when a node is anywhere on the stack
		public void didInstanciate(DLX solver, DLX.Node node) {
			// Incremented before the fast exit so that the count stays in step with
			// didUninstanciate.
			++dlxNumCells;
			if ((col1 == null) && (col2 == null)) {
				// Fast exit
				return;
			}

			DLXSolver dlxSolver = (DLXSolver) solver;
			// When the first cell gets a value, the other cell's candidates are cut to the
			// partners of that value. Those candidates come from the other column, or from the
			// cell itself when it is outside the problem. An empty result flags a conflict, and a
			// narrowed column is written back to the solver.
			if (dlxNumCells == 1) {
				DLXSolver.CellColumn col = (DLXSolver.CellColumn)node.col;
				DLXSolver.CellColumn otherCol = (col == col1) ? col2 : col1;
				if (otherCol == null) {
					poss1.setSet((col == col1) ? _cell2._possibilities : _cell1._possibilities);
				}
				else {
					// We need the possibilities of the other column in poss1
					if (!dlxSolver.getCellPossibilities(otherCol, poss1)) {
						// I don't see how this could happen
						return;
					}
				}

				int value = ((DLXSolver.CellNode)node).value;
				// _bits is compared before and after the intersection to see whether anything was
				// removed.
				int oldPossCount = poss1._bits;
				poss1.intersectSet(relCombs[value]);
				if (oldPossCount != poss1._bits) {
					if (poss1.isEmpty()) {
						dlxSolver.gotConflict = true;
						return;
					}
					if (otherCol != null) {
						// We changed the allowed possibilities of the second cell! -> Update the column.
						dlxSolver.setCellPossibilities(otherCol, poss1);
					}
				}
			}
			else if (dlxNumCells == 2) {
				// With both cells set, each value comes from the column's current value or from
				// the fixed cell, and the ratio is tested the same way as in checkConflicts.
				int num = _grid._intValues[(col1 != null) ? col1.curValue : _cell1._value];
				int den = _grid._intValues[(col2 != null) ? col2.curValue : _cell2._value];
				if (Math.abs(num) < Math.abs(den)) {
					int t = num; num = den; den = t;
				}
				isSatisfied = (den * _ratio.den) == (num * _ratio.num);
			}
		}

		public void didUninstanciate(DLX solver, DLX.Node node) {
			--dlxNumCells;
			// Any removal invalidates the pair; satisfaction is recomputed when the count returns
			// to two.
			isSatisfied = false;
		}

		public boolean revise(DLX solver) {
			if ((col1 == null) && (col2 == null)) {
				// Fast exit
				return true;
			}
			if (dlxNumCells == 2) {
				// Both cells are instanciated
				return isSatisfied;
			}
			DLXSolver dlxSolver = (DLXSolver) solver;
			// With neither cell set, the two candidate sets are narrowed against each other. Cell
			// 2 goes first, so cell 1 is narrowed against the already reduced set, and an empty
			// set at any step fails the branch.
			if (dlxNumCells == 0) {
				if (col1 == null) {
					poss1.setSet(_cell1._possibilities);
				}
				else if (!dlxSolver.getCellPossibilities(col1, poss1)) {
					// I don't see how this could happen
					return false;
				}
				if (poss1.isEmpty()) {
					return false;
				}

				if (col2 == null) {
					poss2.setSet(_cell2._possibilities);
				}
				else if (!dlxSolver.getCellPossibilities(col2, poss2)) {
					// I don't see how this could happen
					return false;
				}
				if (poss2.isEmpty()) {
					return false;
				}

				// Restrict possibilities of cell 2 to those allowed by cell 1
				if (getUnionRelPossibilities(relCombs, poss1, relPoss) &&
					!poss2.subsetOf(relPoss))
				{
					poss2.intersectSet(relPoss);
					if (poss2.isEmpty()) {
						return false;
					}
					// We need to update the column state
					if (col2 != null) {
						dlxSolver.setCellPossibilities(col2, poss2);
					}
				}
				// Restrict possibilities of cell 1 to those allowed by cell 2
				if (getUnionRelPossibilities(relCombs, poss2, relPoss) &&
					!poss1.subsetOf(relPoss))
				{
					poss1.intersectSet(relPoss);
					if (poss1.isEmpty()) {
						return false;
					}
					// We need to update the column state
					if (col1 != null) {
						dlxSolver.setCellPossibilities(col1, poss1);
					}
				}
			}
			// With exactly one cell set, revise succeeds without work, because didInstanciate has
			// already narrowed the other cell.
			return true;
		}

		public boolean isValidSolution(DLX solver) {
			if ((col1 == null) && (col2 == null)) {
				// Fast exit
				return true;
			}
			return isSatisfied;
		}
	}

	// ================================================================
	// Static members
	// ================================================================

	public static class SaveState extends RelationalConstraint.SaveState {
		Rational ratio;
	}

	// ================================================================
	// Serialization
	// ================================================================

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the ratio is written and read here. The combination table is transient, and
		// initCombinations rebuilds it when it is null.
		out.writeObject(_ratio);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		_ratio = (Rational)in.readObject();
	}

	// ================================================================
	// Static methods
	// ================================================================

	/*
	 * Quick access to the possible combinations for a given ratio.
	 */

	public static MyBitSet[] getRatioPossibilities(Rational sum, GridModel grid) {
		// Returns null when no pair of the grid's values forms this ratio, because the map then
		// has no entry for it.
		Map sumToSets = getRatiosToCombinations(grid);
		if (sumToSets == null) {
			return null;
		}
		MyBitSet[] sets = (MyBitSet[])sumToSets.get(sum);
		return sets;
	}

	public static List getRatios(boolean include1, GridModel grid) {
		Map sumToSets = getRatiosToCombinations(grid);
		if (sumToSets == null) {
			return Collections.EMPTY_LIST;
		}

		// A ratio of one never appears as a key because equal values are skipped, so it is added
		// on request before sorting with Rational's ordering.
		List result = new ArrayList(sumToSets.keySet());
		if (include1) {
			result.add(Rational.ONE);
		}
		Collections.sort(result);

		return result;
	}

	public static synchronized Map getRatiosToCombinations(GridModel grid) {
		GridModel.IntValues intVals = grid.getIntValues();
		// Keyed by the grid's value set, so grids with the same values share one map. The map is
		// stored before it is filled, and the synchronized method keeps other callers out until
		// filling ends.
		Map sumToSets = (Map)intValsToSumsCells.get(intVals);
		if (sumToSets == null) {
			// Doesn't really matter if it's not an ordered map really
			int[] vals = grid._intValues;
			sumToSets = new HashMap((vals.length * 4) / 3 + 5);
			intValsToSumsCells.put(intVals, sumToSets);

			int numValues = vals.length;
			int maxIdx = vals[numValues - 1];
			// The last value is covered as the second member of every pair.
			for (int idx1 = 0; idx1 < (numValues - 1); ++idx1) {
				int val1 = vals[idx1];
				for (int idx2 = idx1 + 1; idx2 < numValues; ++idx2) {
					int val2 = vals[idx2];
					// Each pair of distinct values adds its ratio val1/val2, reduced by Rational,
					// and links the two indices both ways. For example, value 2 at index 1 and
					// value 6 at index 5 put 5 into entry 1 and 1 into entry 5 under the key 1/3.
					if (val1 != val2) {
						Rational ratio = new Rational(val1, val2);
						// We've got our ratio, now add in the bitsets.
						MyBitSet[] bitSets = (MyBitSet[])sumToSets.get(ratio);
						if (bitSets == null) {
							// A new ratio gets one empty set per value index, so its array can be
							// indexed by any value index.
							bitSets = new MyBitSet[numValues];
							sumToSets.put(ratio, bitSets);
							for (int i = 0; i < numValues; ++i) {
								bitSets[i] = new MyBitSet();
							}
						}
						bitSets[idx1].add(idx2);
						bitSets[idx2].add(idx1);
					}
				}
			}
		}

		return sumToSets;
	}
}
