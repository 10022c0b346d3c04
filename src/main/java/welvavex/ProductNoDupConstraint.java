/*
 * Specialises the product cage for cells whose values must all differ, pinning the repeat limit to
 * zero so that only combinations using each index once come from the parent's cache. applyBasic
 * and checkConflicts both build the required indices from fixed cells plus the parent's _forced
 * set. They then ask getAllCombPossibilities which indices some compatible combination still
 * allows. Its DLX propagator narrows the allowed and mandatory indices of the constraint's solver
 * column instead of bounding a product per cell.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ProductNoDupConstraint
	extends ProductConstraint
	implements AbstractConstraint.NoDuplicate, AbstractConstraint.Combinable, DLXSolver.PropagatorProvider, Serializable
{
	static final long serialVersionUID = 1L;

	public ProductNoDupConstraint(GridModel aGrid, long aProduct) {
		super(aGrid, aProduct);
		_maxRepeat = 0;
	}

	public ProductNoDupConstraint(Collection aCollection, GridModel aGrid, long aProduct) {
		super(aCollection, aGrid, aProduct);
		_maxRepeat = 0;
	}

	public void addCell(CellModel aCell) {
		super.addCell(aCell);
		_maxRepeat = 0;
	}

	public boolean areAllNeq() {
		return true;
	}

	/**
	 * The limit is never recomputed, so unlike the parent this never drops the cached
	 * combinations.
	 */
	protected void updtFlags() {
		_maxRepeat = 0;
	}

	/**
	 * Unions every combination that contains all of aForcedExtInclusions and lies within
	 * aPossibilities; e.g. index sets {1,6} and {2,3} with {2} forced give {2,3}. Returns an empty
	 * set when no combinations exist.
	 */
	public MyBitSet getAllCombPossibilities(MyBitSet aForcedExtInclusions, MyBitSet aPossibilities) {

		MyBitSet result = new MyBitSet();
		MyCountedBitSet[] allCombinations = initCombinations();
		if (allCombinations == null || allCombinations.length == 0)
			return result;
		// When the required values already fill every cell, they are the only answer if they
		// form a combination.
		if (aForcedExtInclusions.count() >= _cells.size()) {
			for (int cpt=0, max=allCombinations.length; cpt<max; cpt++)
				if (allCombinations[cpt].isEqualTo(aForcedExtInclusions))
					return new MyBitSet(aForcedExtInclusions);
			return result;
		}
		for (int cpt=0, max=allCombinations.length; cpt<max; cpt++) {
			MyCountedBitSet comb = allCombinations[cpt];
			if (aForcedExtInclusions.subsetOf(comb) && comb.subsetOf(aPossibilities))
				result.unionSet(comb);
		}
		return result;
	}

	public boolean applyBasic() {

		// A fully solved cage has nothing left to narrow.
		if (_unsolvedCells.isEmpty())
			return false;
		boolean hasChanged = false;
		initCombinations();

		// Required indices are those of the fixed cells plus _forced; the clone keeps fixedPoss
		// intact for the subtraction below.
		MyBitSet fixedPoss = (MyBitSet)getFixedPossibilities();
		MyBitSet forcedExtInclusions;
		if (_forced == null || _forced.isEmpty())
			forcedExtInclusions = fixedPoss;
		else {
			forcedExtInclusions = (MyBitSet)fixedPoss.clone();
			forcedExtInclusions.unionSet(_forced);
		}
		MyBitSet allCombPoss = getAllCombPossibilities(forcedExtInclusions, super.getAllPossibilities(null));
		// Indices already placed in fixed cells are removed, since no two cells may share a value.
		allCombPoss.minusSet(fixedPoss);
		for (CellModel cell : (Iterable<CellModel>)_unsolvedCells) {
			hasChanged |= cell.limitToPossibilities(allCombPoss);
		}

		return hasChanged;
	}

	//----------------------------------------------------------------
	// Validation
	//
	public void checkConflicts()
		throws GridModel.ConflictException
	{
		super.checkConflicts();
		// Combination checking runs only when automatic propagation is on.
		if (! DocFrame.autoPropagateConstraints)
			return;

		initCombinations();
		if (_allCombinations != null) {
			MyBitSet fixedPoss = new MyBitSet();
			getFixedPossibilities(fixedPoss);
			MyBitSet forcedExtInclusions;
			if (_forced != null) {
				forcedExtInclusions = new MyBitSet(fixedPoss);
				forcedExtInclusions.unionSet(_forced);
			} else {
				forcedExtInclusions = fixedPoss;
			}

			MyBitSet allCombPoss = getAllCombPossibilities(forcedExtInclusions, super.getAllPossibilities(null));

			if (! allCombPoss.isEmpty())
				return;
		}
		// Reached both when no combination exists and when none fits the fixed and forced indices.
		throw new NoCombinationException();
	}

	//------------------------------------------------------------------------
	// Handle against external constraint
	//
	public DLX.Propagator getPropagator(DLXSolver aSolver) {

		return new ProductNoDupConstraint.DLXPropagator();
	}

	private class DLXPropagator
		implements DLX.Propagator
	{
		private int dlxNumCells;
		private long dlxProduct;
		/**
		 * dlxColIdx is this constraint's solver column, negative when there is none; dlxCombs
		 * holds the usable combinations, and a null array disables the propagator.
		 */
		private int dlxColIdx;
		private MyBitSet[] dlxCombs;
		private MyBitSet dlxFixedPoss;
		private MyBitSet dlxOutEnabledPoss;
		private MyBitSet dlxOutMandatoryPoss;
		private MyBitSet dlxInEnabledPoss;
		private MyBitSet dlxInMandatoryPoss;

		public void solverStarted(DLX aSolver) {
			DLXSolver solver = (DLXSolver)aSolver;
			dlxNumCells = _cells.size();
			dlxProduct = 1;
			dlxColIdx = solver.columnIdxForConstraint(ProductNoDupConstraint.this);
			dlxFixedPoss = new MyBitSet();
			dlxOutEnabledPoss = new MyBitSet();
			dlxOutMandatoryPoss = new MyBitSet();
			dlxInEnabledPoss = new MyBitSet();
			dlxInMandatoryPoss = new MyBitSet();
			for (CellModel cell : (Iterable<CellModel>)_cells) {
				// There is a posibility optimization here
				// for now only support for simple combinations (the most
				// frequent case => not very optimized anyway).
				dlxInEnabledPoss.unionSet(cell._possibilities);
				// A cell outside the solver must be fixed: its value joins the starting product
				// and the mandatory set; otherwise the propagator is disabled.
				if (! solver.cellToIdx.containsKey(cell)) {
					if (cell.isFixed()) {
						dlxProduct *= (long)_grid._intValues[cell._value];
						dlxNumCells--;
						dlxFixedPoss.add(cell._value);
						dlxInMandatoryPoss.add(cell._value);
					} else {
						solverFinished(aSolver);
						return;
					}
				}
			}

			MyBitSet cellComb = new MyBitSet();
			MyCountedBitSet[] allCombs = initCombinations();
			// No combinations leaves an empty list rather than null, so the propagator stays
			// active.
			if (allCombs == null) {
				dlxCombs = new MyBitSet[0];
				return;
			}
			ArrayList usedCombs = new ArrayList(allCombs.length);
			for(int cpt=0; cpt<allCombs.length; cpt++) {
				// Keeps simple-count combinations that lie within the union of the cells'
				// possibilities and contain every fixed index; the clone is needed because
				// cellComb is reused.
				if (allCombs[cpt].isSimpleCount()) {
					cellComb.setSet(allCombs[cpt]);
					if (cellComb.subsetOf(dlxInEnabledPoss))
						if (dlxInMandatoryPoss.subsetOf(cellComb))
							usedCombs.add(cellComb.clone());
				}
			}
			dlxCombs = (MyBitSet[])usedCombs.toArray(new MyBitSet[usedCombs.size()]);
		}
		public void solverFinished(DLX aSolver) {
			dlxCombs = null;
			dlxInMandatoryPoss = null;
			dlxInEnabledPoss = null;
			dlxOutMandatoryPoss = null;
			dlxOutEnabledPoss = null;
			dlxFixedPoss = null;
		}
		public void didInstanciate(DLX aSolver, DLX.Node aCell) {
			dlxNumCells--;
			dlxProduct *= (long)_grid._intValues[((DLXSolver.CellNode)aCell).value];
		}
		public void didUninstanciate(DLX aSolver, DLX.Node aCell) {
			dlxNumCells++;
			dlxProduct /= (long)_grid._intValues[((DLXSolver.CellNode)aCell).value];
		}

		public boolean revise(DLX aSolver) {
			if (dlxCombs == null)
				return true;
			// Once every cell is assigned, only the exact product counts; without a constraint
			// column nothing can be narrowed earlier.
			if (dlxNumCells == 0)
				return dlxProduct == _product;
			else if (dlxColIdx < 0)
				return true;
			DLXSolver solver = (DLXSolver)aSolver;
			if (! solver.getConstraintPossibilities(dlxColIdx, dlxInEnabledPoss, dlxInMandatoryPoss))
				return false;
			// Fixed indices are added so that combinations containing them still match.
			dlxInEnabledPoss.unionSet(dlxFixedPoss);
			dlxInMandatoryPoss.unionSet(dlxFixedPoss);

			// Compute all the possibilities for the column
			int nbCombs = dlxCombs.length;
			int count=0;
			dlxOutEnabledPoss.clear();
			dlxOutMandatoryPoss.clear();
			// The union of compatible combinations gives the indices still allowed, and their
			// intersection gives the indices all of them need.
			for(int cpt=0; cpt<nbCombs; cpt++) {
				MyBitSet comb = dlxCombs[cpt];
				if (comb.subsetOf(dlxInEnabledPoss))
					if (dlxInMandatoryPoss.subsetOf(comb)) {
						dlxOutEnabledPoss.unionSet(comb);
						if (count++ == 0)
							dlxOutMandatoryPoss.setSet(comb);
						else
							dlxOutMandatoryPoss.intersectSet(comb);
					}
			}
			// Nothing to narrow when every allowed index stays allowed and the mandatory set is
			// unchanged.
			if (dlxInEnabledPoss.subsetOf(dlxOutEnabledPoss) && dlxOutMandatoryPoss.isEqualTo(dlxInMandatoryPoss))
				return true;
			// What remains are indices no compatible combination uses; if any of them is
			// mandatory, the branch fails.
			dlxInEnabledPoss.minusSet(dlxOutEnabledPoss);
			if (dlxInEnabledPoss.intersects(dlxInMandatoryPoss))
				return false;
			// Only newly mandatory indices are passed on with the indices to disable; returning
			// count != 0 fails the branch when no combination fit.
			dlxOutMandatoryPoss.minusSet(dlxInMandatoryPoss);
			solver.setConstraintPossibilities(
				dlxColIdx,
				dlxInEnabledPoss,
				dlxOutMandatoryPoss);

			return count != 0;
		}

		public boolean isValidSolution(DLX aSolver) {
			if (dlxCombs == null)
				return true;
			return (dlxNumCells == 0 && dlxProduct == _product);
		}
	}
}
