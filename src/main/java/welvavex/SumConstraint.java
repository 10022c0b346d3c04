package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A cage whose cells hold distinct values adding up to _sum. Each combination is a MyBitSet of
 * value indices, and a value's numeric weight is _grid._intValues[index].
 */
public class SumConstraint extends NoDuplicateConstraint
	implements AbstractConstraint.NoDuplicate, AbstractConstraint.Summable, AbstractConstraint.Combinable, Serializable {
	private int _sum;
	/**
	 * Transient: rebuilt by initCombinations after deserialization. Setting it to null is what
	 * forces the next initCombinations call to recompute.
	 */
	private transient MyBitSet[] _allCombinations;
	private transient MyBitSet _unionCombinations;
	
	static final long serialVersionUID = 1;
	
	
	/**
	 * No cells yet, so combinations are not computed here. They are built lazily once cells exist.
	 */
	public SumConstraint(GridModel grid, int sum) {
		super(grid);
		_sum = sum;
	}


	public SumConstraint(Collection cells, GridModel grid, int sum) {
		super(cells, grid);
		_sum = sum;
		
		initCombinations();
	}


	public SumConstraint(GridModel grid, AbstractIOFormula cageDesc) {
		super(cageDesc.getCells(), grid);
		_sum = cageDesc.getSum();
		
		initCombinations();
	}
	

	public void addCell(CellModel cell) {
		super.addCell(cell);
		
		// The cell count selects which combination table applies, so the cached display name and
		// combinations are no longer valid.
		displayName = null;
		_allCombinations = null;
	}


	public int getSum() { return _sum; }
	public int getSimpleSumCoeff() { return 1; }	
	/** Coefficient of a particular cell */
	public int getCellCoeff(CellModel cell) { return 1; }
	public CageOperator getOperator() { return CageOperator.OPER_SUM; }


	public String getDisplayName() {
		
		// the actually printed string depends on the SplitCage mode used by the collection;
		// it is cached until the cells or the sum change
		if (displayName == null) {
			ConstraintsBuilder builder = _collection != null ? _collection._builder : null;
			if(builder == null)
				builder = ConstraintsBuilder.getBuilder("split_cages");
			displayName = builder.getDisplayName(_collection, this);
		}
		return displayName;
	}


	/**
	 * The target sum is re-derived from the values currently in the cells. Caches are dropped only
	 * when that sum differs; otherwise initCombinations returns its cached result.
	 */
	public void didChangeValues() throws GridModel.ConflictException {
		super.didChangeValues();
		int sum = 0;
		for(CellModel cell : (Iterable<CellModel>)_cells) {
			sum += _grid._intValues[cell._value];
		}
		if(_sum != sum) {
			_sum = sum;
			cageLabel = null;
			displayName = null;
			_allCombinations = null;
		}
		
		initCombinations();
	}


	/*
	 * Compute all possible combinations of values in this SumConstraint.
	 * Once this is done, use it to compute forced values.
	 */
	private MyBitSet[] initCombinations() {
		// Recompute only when either cache was dropped. Clearing _allCombinations alone is enough
		// to trigger a rebuild.
		if(_allCombinations!=null && _forced!=null) {
			// nothing to change
			return _allCombinations;
		}
		// First, initialize _forced
		MyBitSet forced;
		// The existing _forced set is cleared and refilled in place rather than replaced.
		if(_forced instanceof MyBitSet) {
			forced = (MyBitSet)_forced;
			forced.clear();
		} else {
			forced = new MyBitSet();
			_forced = forced;
		}
		if(_unionCombinations==null) {
			_unionCombinations = new MyBitSet();
		}
		else _unionCombinations.clear();
		
		int numCells = _cells.size();
		// With no cells, or no combination for the sum, _forced and _unionCombinations are left
		// empty. removeInvalidPossibilities then leaves no value in any cell.
		if(numCells==0) return null;
		_allCombinations = getCombinations(numCells, _sum, _grid);
		if(_allCombinations==null || _allCombinations.length==0)
			return null;
		
		// then, forced values are the ones required by all combinations
		// and we compute the union of all possibilities, too
		forced.setSet(_allCombinations[0]);
		_unionCombinations.setSet(_allCombinations[0]);
		// Index 0 already seeded both sets, so the loop runs from the last index down to 1.
		for(int i=_allCombinations.length; --i>0;) {
			forced.intersectSet(_allCombinations[i]);
			_unionCombinations.unionSet(_allCombinations[i]);
		}
		
		return _allCombinations;
	}
	
	/**
	 * @param fixed	the fixed values
	 * @param allowed	all allowed (uninstanciated) possibilities
	 * @return possibilities in at least one combination
	 */
	public MyBitSet getAllCombPossibilities(MyBitSet fixed, MyBitSet allowed) {
		MyBitSet allPossibilities = new MyBitSet();
		MyBitSet[] combs = initCombinations();
		int n;
		if(combs==null || (n=combs.length)==0)
			return allPossibilities;	// empty
		// With at least one fixed value per cell, and no duplicates allowed, the cells can only
		// hold the fixed values, if they form a combination.
		if(fixed.count() >= _cells.size()) {
			for(int i=0; i<n; i++) {
				if(combs[i].isEqualTo(fixed))
					return new MyBitSet(fixed);			// optimization
			}
			return allPossibilities;	// empty
		}
		
		// select combinations compatible with restrictions
		for(int i=0; i<n; i++) {
			MyBitSet curComb = combs[i];
			// A combination qualifies if it contains every required value and uses only allowed
			// values.
			if(fixed.subsetOf(curComb) && curComb.subsetOf(allowed))
				allPossibilities.unionSet(curComb);
		}
		return allPossibilities;
	}
	
	
	public boolean isMandatoryInclusion(int value, boolean useCombiner) {
		initCombinations();
		if(_forced.contains(value))
			return true;
		if(useCombiner)
			return getCombiner().isMandatoryInclusion(value, null);
		return false;
	}
	
	
	public MyNumSet getMandatoryInclusions(MyNumSet result, boolean useCombiner) {
		initCombinations();
		if(useCombiner)
			return getCombiner().getMandatoryInclusions(result);
		// The result object is reused only when it has the same concrete class as _forced.
		// Otherwise a clone is returned.
		if(result!=null && result.getClass()==_forced.getClass())
			result.setSet(_forced);
		else result = (MyNumSet)_forced.clone();
		return result;
	}
	
	
	public void removeInvalidPossibilities(CellModel cell, MyBitSet possibilities) {
		super.removeInvalidPossibilities(cell, possibilities);
		// only values appearing in some combination are valid
		initCombinations();
		possibilities.intersectSet(_unionCombinations);
	}
	

	public boolean applyBasic() {
		if(_unsolvedCells.isEmpty())
			return false;
		boolean modified = false;
		
		// check all possibilities in all combinations
		initCombinations();
		
		MyBitSet fixed = new MyBitSet();
		getFixedPossibilities(fixed);
		MyBitSet allowed;
	    // Forced values must appear in any solution, so they are required together with the fixed
	    // ones. The result is passed as the "fixed" argument.
	    if(_forced!=null && !_forced.isEmpty()) {
	    	allowed = new MyBitSet(fixed);
	    	allowed.unionSet(_forced);
	    } else allowed = fixed;
	    MyBitSet allPossibilities = getAllCombPossibilities(allowed, super.getAllPossibilities(null));
		// Fixed values are already placed, and duplicates are forbidden, so unsolved cells cannot
		// take them.
		allPossibilities.minusSet(fixed);
		
		for(CellModel curCell : (Iterable<CellModel>)_unsolvedCells)
			modified |= curCell.limitToPossibilities(allPossibilities);
		return modified;
	}

	/** Raise NoCombinationException if no combination fits; after first-level checks are passed. */
	public void checkConflicts() throws GridModel.ConflictException {
		super.checkConflicts();
		// combinations are only checked when auto-propagating
		if(!DocFrame.autoPropagateConstraints) {
			return;
		}
		
		// there should be a combination of values with all current possibilities
		initCombinations();
		// A null combination array, meaning a wrong cell count or an unreachable sum, is itself a
		// conflict.
		if(_allCombinations!=null) {
			MyBitSet fixed = (MyBitSet)getFixedPossibilities();
			MyBitSet allowed;
			if(_forced!=null) {
				allowed = (MyBitSet)fixed.clone();
				allowed.unionSet(_forced);
			} else allowed = fixed;
			MyBitSet allPossibilities = getAllCombPossibilities(allowed, super.getAllPossibilities(null));
			if(!allPossibilities.isEmpty())
				return;				// ok
		}
		throw new NoCombinationException();
	}
	
	
	
	public MyBitSet getUnsolvedPossibilities(MyBitSet result) {
		if(result==null) result = new MyBitSet();
		else result.clear();
		MyNumSet[] combinations = getCombinations();
		for(int i=combinations.length; --i>=0; ) {
			result.unionSet((MyBitSet)combinations[i]);
		}
		removeFixedPossibilities(result);
		return result;
	}


	public AbstractConstraint.SaveState saveInto(AbstractConstraint.SaveState save) {
		// extract needed info into save
		if(save==null || !(save instanceof SumConstraint.SaveState)) {
			save = new SumConstraint.SaveState();
		}
		
		((SumConstraint.SaveState)save)._sum = _sum;
		
		return super.saveInto(save);
	}
	
	
	public void restoreFrom(AbstractConstraint.SaveState save, boolean swapSave) {
		SumConstraint.SaveState sumSave = (SumConstraint.SaveState)save;
		// When swapSave is true the save receives the previous sum, so restoring from it again
		// reverts the change.
		boolean sumChanged = sumSave._sum != _sum;
		if(sumChanged) {
			if(swapSave) {
				int sum = _sum;
				_sum = sumSave._sum;
				sumSave._sum = sum;
			}
			else _sum = sumSave._sum;
			cageLabel = null;
			displayName = null;
			_allCombinations = null;
			// Combinations are rebuilt before the superclass restore and before listeners are
			// notified.
			initCombinations();
		}
	
		super.restoreFrom(save, swapSave);
		if(sumChanged && _collection!=null) {
			_collection.fireCollectionChanged(8, null);
		}
	}
	
	
	public DLX.Propagator getPropagator(DLXSolver solver) {
		return ( new DLXPropagator() );
	}
	
	
	// custom serialization: only the sum is stored, combinations are recomputed
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(_sum);
	}
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		_sum = stream.readInt();
		initCombinations();
	}


	/**
	 * Returns all possible combinations of size numCells summing to given value; 
	 * Results are sensitive to current allowed cell values in _grid.
	 */
	public static synchronized MyBitSet[] getCombinations(int numCells, int sum, GridModel grid) {
		GridModel.IntValues intValues = grid.getIntValues();
		Map[] combs = (Map[])intValsToNumCells.get(intValues);
		
		if(combs == null) {
			int[] intVals = grid._intValues;
			combs = new Map[intVals.length+1];
			intValsToNumCells.put(intValues, combs);
			// initial case: combinations of size 1, each value on its own
			int finalSum = 0;
			// The map is presized so it is not expected to rehash.
			int hashSize = 4*intVals.length/3+5;	// assuming load fact is 3/4 *and*
												// not growing beyond this
			Map curSum = new HashMap(hashSize);
			combs[1] = curSum;
			for(int i=0; i < intVals.length; i++) {
				finalSum += intVals[i];
			
				Integer intVal = new Integer(intVals[i]);
				MyBitSet initComb = new MyBitSet(1<<i);
				
				ArrayList listComb = (ArrayList)curSum.get(intVal);
				if(listComb==null) {
					listComb = new ArrayList(1);
					curSum.put(intVal, listComb);
				}
				listComb.add(initComb);
			}
		
			// we only need to compute the first half of combinations
			// then, we compute the second half by complement
			int midSum = intVals.length / 2;
		
			// we always derive from a size-1 set
			Map prevSum = curSum;
			// Subsets are built directly only up to half the value count. With 9 values, sizes 2
			// to 4 are built here and sizes 5 to 8 are complements.
			for(int s=2; s <= midSum; s++) {
				hashSize = intVals.length+4*prevSum.size()/3+5;
				curSum = new HashMap(hashSize);
				combs[s] = curSum;
			
				for(Iterator ite = prevSum.entrySet().iterator(); ite.hasNext(); ) {
					Map.Entry e = (Map.Entry)ite.next();
					
					int lastV = ((Integer)e.getKey()).intValue();
					ArrayList comb1 = (ArrayList)e.getValue();
					// Each list is sorted and turned into an array as it is read. This also
					// converts combs[1] on the first pass.
					Collections.sort(comb1);
					int m = comb1.size();
					MyBitSet[] comb = new MyBitSet[m];
					comb = (MyBitSet[])comb1.toArray(comb); 
					// put array instead of ArrayList for speedup
					e.setValue(comb);
				
					for(int i=0; i < m; i++) {
						// extend each combination with every higher value
						MyBitSet curComb = comb[i];
						// Only indices above the current highest are added, so each subset is
						// produced exactly once.
						int prevV = curComb.highest()+1;
						for( ; prevV < intVals.length; prevV++) {
							MyBitSet newComb = new MyBitSet(curComb);
							newComb.add(prevV);
							Integer intVal = new Integer(lastV + intVals[prevV]);
					
							ArrayList listComb = (ArrayList)curSum.get(intVal);
							if(listComb==null) {
								listComb = new ArrayList();
								curSum.put(intVal, listComb);
							}
							listComb.add(newComb);
						}
					}
				}
			
				prevSum = curSum;
			}
		
			// the last computed size is still made of lists,
			// switch to arrays
			for(Iterator ite = prevSum.entrySet().iterator(); ite.hasNext(); ) {
				Map.Entry e = (Map.Entry)ite.next();
				ArrayList comb = (ArrayList)e.getValue();
				Collections.sort(comb);
				MyBitSet[] combArr = new MyBitSet[comb.size()];
				combArr = (MyBitSet[])comb.toArray(combArr);
				e.setValue(combArr);
			}
		
			// now complete with symmetrical combinations
			for(int s=midSum+1; s < intVals.length; s++) {
				Map prevSumSym = combs[intVals.length-s];
				hashSize = intVals.length + 4*prevSumSym.size()/3 + 5;
				curSum = new HashMap(hashSize);
				combs[s] = curSum;
				
				// map-to-map pass
				for(Iterator ite = prevSumSym.entrySet().iterator(); ite.hasNext(); ) {
					Map.Entry e = (Map.Entry)ite.next();
					int lastV = ((Integer)e.getKey()).intValue();
					MyBitSet[] comb = (MyBitSet[])e.getValue();
					
					int m = comb.length;
					Integer intVal = new Integer(finalSum - lastV);
				
					MyBitSet[] curSumComb = new MyBitSet[m];
					curSum.put(intVal, curSumComb);
					// By symmetry, combinations of the current size are
					// the complements of combinations of the symmetrical size
					for(int i=0; i<m; i++) {
						MyBitSet newComb = (MyBitSet)comb[i].clone();
						// Flips bits 0..n-1, giving the complement.
						newComb.toggleRange(intVals.length);
						curSumComb[i] = newComb;
					}
					Arrays.sort(curSumComb);
				}
			}
		
			// last combination => all values
			Integer intVal = new Integer(finalSum);
			MyBitSet mustBeAll = new MyBitSet();
			mustBeAll.setRange(intVals.length);
			MyBitSet[] curSumComb = new MyBitSet[1];
			curSumComb[0] = mustBeAll;
			// Only one subset has all n values: every value, summing to finalSum.
			combs[intVals.length] = Collections.singletonMap(intVal, curSumComb);
		}
		
		// Sizes outside 1..n-1 of the table, and sums absent from the map, both yield null.
		if(numCells <= 0 || numCells >= combs.length) return null;
		Integer intSum = new Integer(sum);
		return (MyBitSet[])combs[numCells].get(intSum);
	}
	// cache of lists of possible combinations for each possible Grid
	//  => maps all possible intValues to results
	private static final Map intValsToNumCells = new HashMap();

	
	
	
	/**
	 * Prunes candidate values of this cage's DLX column, using only the combinations compatible
	 * with the current search state.
	 */
	private class DLXPropagator implements DLX.Propagator {
		private int dlxNumCells;			// remaining uninstanciated cells
		private int dlxSum;					// sum of values in cells instanciated so far
		private int dlxColIdx;				// column for values usable by the constraint
		private MyBitSet[] dlxCombs;		// current combinations returned by initCombinations
		// variables for the revise method:
		private MyBitSet dlxFixedPoss;		// fixed values
		private MyBitSet dlxOutEnabledPoss;	// temporary set that will store input in the back DLXSolver
		private MyBitSet dlxOutMandatoryPoss;
		private MyBitSet dlxInEnabledPoss;	// temporary set for the result of DLXSolver's returned values
		private MyBitSet dlxInMandatoryPoss;
		
		public void solverStarted(DLX aSolver) {
			DLXSolver solver = (DLXSolver)aSolver;
			dlxNumCells = _cells.size();
			dlxSum = 0;
			dlxColIdx = solver.columnIdxForConstraint(SumConstraint.this);
			dlxCombs = initCombinations();
			dlxFixedPoss = new MyBitSet();
			dlxOutEnabledPoss = new MyBitSet();
			dlxOutMandatoryPoss = new MyBitSet();
			dlxInEnabledPoss = new MyBitSet();
			dlxInMandatoryPoss = new MyBitSet();
			
			// Cells absent from the DLX matrix must already be fixed. Their values count toward
			// dlxSum and become mandatory.
			for(CellModel curCell : (Iterable<CellModel>)_cells) {
				dlxInEnabledPoss.unionSet(curCell._possibilities);
				if(!solver.cellToIdx.containsKey(curCell)) {
					if(curCell.isFixed()) {
						dlxSum += _grid._intValues[curCell._value];
						dlxNumCells--;
						dlxFixedPoss.add(curCell._value);
						dlxInMandatoryPoss.add(curCell._value);
					}
					else {
						// corner case: this cell is not in the DLX matrix
						// and is not fixed -- so the propagator disables itself
						solverFinished(solver);
						return;
					}
				}
			}
			
			// reduce array of combinations
			if(dlxCombs==null || (_unionCombinations.subsetOf(dlxInEnabledPoss) && dlxInMandatoryPoss.isEmpty()))
				return;		// no effect
			ArrayList validCombs = new ArrayList(dlxCombs.length);
			for(int curCombIdx = 0; curCombIdx < dlxCombs.length; curCombIdx++) {
				MyBitSet curComb = dlxCombs[curCombIdx];
				if(curComb.subsetOf(dlxInEnabledPoss) && dlxInMandatoryPoss.subsetOf(curComb))
					validCombs.add(curComb);
			}
			// A filtered copy; the cached array itself is not changed.
			dlxCombs = (MyBitSet[])validCombs.toArray(new MyBitSet[validCombs.size()]);
		}
		
		public void solverFinished(DLX aSolver) {
			// release memory
			dlxCombs = null;
			dlxInMandatoryPoss = null;
			dlxInEnabledPoss = null;
			dlxOutMandatoryPoss = null;
			dlxOutEnabledPoss = null;
			dlxFixedPoss = null;
		}
		
		public void didInstanciate(DLX aSolver, DLX.Node aNode) {
			dlxNumCells--;
			dlxSum += _grid._intValues[((DLXSolver.CellNode)aNode).value];
		}
		
		public void didUninstanciate(DLX aSolver, DLX.Node aNode) {
			dlxNumCells++;
			dlxSum -= _grid._intValues[((DLXSolver.CellNode)aNode).value];
		}
		
		/** Send to incoming solver possibilities in possible combinations, 
		 * and removes impossible possibilities in validCells accordingly
		 * (ie. matching previously removed combinations). */
		public boolean revise(DLX aSolver) {
			if(dlxCombs==null)
				return true;			// trivial
			
			// All cells are placed, so only the total remains to check.
			if(dlxNumCells == 0) {
				// assertion: since column does not appear as uninstanciated,  I must be solved
				return dlxSum==_sum;
			}
			
			if(dlxColIdx < 0)
				return true;			// nothing to do
			DLXSolver solver = (DLXSolver)aSolver;
			
			if( ! solver.getConstraintPossibilities(dlxColIdx, dlxInEnabledPoss, dlxInMandatoryPoss))
				return false;			// fail immediately
			// Values fixed outside the matrix are not in the column, so they are added back before
			// matching.
			dlxInEnabledPoss.unionSet(dlxFixedPoss);	// also consider instanciated values as semi-candidates
			dlxInMandatoryPoss.unionSet(dlxFixedPoss);
			
			// search valid combinations
			int m = dlxCombs.length;
			dlxOutEnabledPoss.clear();		// union of all possible combinations
			dlxOutMandatoryPoss.clear();	// empty if no combinations has been found
			boolean feasible = false;		// whether there is at least one combination
			for(int curCombIdx = 0; curCombIdx < m; curCombIdx++) {
				MyBitSet curComb = dlxCombs[curCombIdx];
				if(	curComb.subsetOf(dlxInEnabledPoss) &&
					dlxInMandatoryPoss.subsetOf(curComb) ) {
					// is this combination possible ?
					
					dlxOutEnabledPoss.unionSet(curComb);
					
					if(feasible) {
						dlxOutMandatoryPoss.intersectSet(curComb);
					}
					else {
						dlxOutMandatoryPoss.setSet(curComb);
						feasible = true;
					}
				}
			}
			
			// check satisfiability of calculated possibilities
			if(dlxInEnabledPoss.subsetOf(dlxOutEnabledPoss) && dlxOutMandatoryPoss.isEqualTo(dlxInMandatoryPoss))
				return true;			// no modification
			// is some removal invalid ?
			dlxInEnabledPoss.minusSet(dlxOutEnabledPoss);
			if(dlxInEnabledPoss.intersects(dlxInMandatoryPoss))
				return false;
			// is some binding invalid ?
			dlxOutMandatoryPoss.minusSet(dlxInMandatoryPoss);
			solver.setConstraintPossibilities(dlxColIdx, dlxInEnabledPoss, dlxOutMandatoryPoss);
			// False when no combination matched.
			return feasible;
		}
	
		public boolean isValidSolution(DLX aSolver) {
			if(dlxCombs==null)
				return true;			// constraint trivially satisfied
			return (dlxNumCells==0 && dlxSum==_sum);
		}
	
	}	// end class

	
	/**
	 * Holds the sum so restoreFrom can undo a sum change.
	 */
	public static class SaveState extends AbstractConstraint.SaveState {
		protected int _sum;
	}

}
