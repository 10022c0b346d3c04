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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Constraint for sum cages.
 * Values in the cells are multiplied by their coefficient, respecting
 * its sign, and the total must be equal to the sum of the cage.
 */
public class PlusMinusConstraint extends AbstractConstraint
implements AbstractConstraint.Summable, AbstractConstraint.Combinable, Serializable {
	// The coefficients for the cells sum
	HashMap _coeffByCells = new HashMap();
	
	// The cells sum (target)
	private int _sum;
	
	// Is the sum complex? If so, it has cells with different coefficients.
	// Computed lazily in updtFlags().
	private transient boolean _complexSum;
	
	// Are all the cells different? This flag is useful for solvers.
	private transient boolean _allNeq;
	
	// The min coefficient when sum is complex
	private transient int _minCoeff;
	
	// The max coefficient when sum is complex
	private transient int _maxCoeff;
	
	// Set this flag when new cells/coeffs are added
	// and we need to recalculate some things in updtFlags()
	private transient boolean _flagsDirty;
	
	static final long serialVersionUID = 1L;
	// Cache of the combinations maps, keyed by the grid int values
	private final static Map intValsToNumCells = new HashMap();


	//====================================================================
	public PlusMinusConstraint(GridModel grid, int sum) {
		super(grid);
		_sum = sum;
		// further calculations will be lazy
		_flagsDirty = true;
	}
	//====================================================================
	public PlusMinusConstraint(Collection cells, GridModel grid, int sum) {
		super(grid);
		addCells(cells);
		_sum = sum;
		
		// the formulas for this constructor are non-complex
		_complexSum = false;
		// cache calculations for simple formulas
		_allNeq = _grid.areCellsBuddies(cells);
		_maxCoeff = 1;
		_minCoeff = 1;
		_flagsDirty = false;
	}
	
	//====================================================================
	/**
	 * Initialize this constraint with the contents of an AbstractIOFormula
	 */
	public PlusMinusConstraint(GridModel grid, AbstractIOFormula formula) {
		super(formula.getCells(), grid);
		_coeffByCells.clear();
		_coeffByCells.putAll(formula.getCoeffByCells());
		_sum = formula.getSum();
		_complexSum = formula.isComplexSum();
		_allNeq = ! formula.mayDuplicate();
		_minCoeff = formula._minCoeff;
		_maxCoeff = formula._maxCoeff;
		_flagsDirty = false;
	}
	
	//====================================================================
	/**
	 * Add a cell to the sum with a certain coefficient.
	 * The coefficient is added to the one the cell already has;
	 * when the result is zero the cell is removed from the sum.
	 * @param coeff should be != 0
	 */
	public void addSubCell(CellModel cell, int coeff) {
		// A zero coefficient would leave the cell in the sum with no effect, so it is refused.
		if (coeff == 0)
			throw new IllegalArgumentException();
		// The cell is registered in the superclass before its coefficient is stored; it is removed
		// again below if the coefficients cancel out.
		super.addCell(cell);
		// An overridden method called from a superclass constructor runs before this class's field
		// initializers, so the map can still be null here. The cell is then kept without a
		// coefficient.
		if (_coeffByCells == null)
			return;
		Integer oldCoeff = (Integer) _coeffByCells.get(cell);
		if (oldCoeff == null) {
			Integer newCoeff = Utils.getInteger(coeff);
			_coeffByCells.put(cell, newCoeff);
		} else {
			// Coefficients accumulate. For example, 2 then 1 gives 3, and 2 then -2 gives 0, which
			// drops the cell from both the map and the cell list.
			int sum = oldCoeff.intValue() + coeff;
			if (sum != 0) {
				Integer newCoeff = Utils.getInteger(sum);
				_coeffByCells.put(cell, newCoeff);
			} else {
				_coeffByCells.keySet().remove(cell);
				super.removeCell(cell);
			}
		}
		// Any change to the cells makes the cached name and the lazy flags stale.
		displayName = null;
		_flagsDirty = true;
	}
	/**
	 * Add with a weight of 1
	 */
	public void addCell(CellModel cell) {
		addSubCell(cell, 1);
	}
	
	//====================================================================
	/**
	 * Add a collection of cells to the sum with
	 * a unique coefficient for all cells. This coefficient
	 * should be != 0, else what would be the point of adding
	 * those cells?
	 */
	public void addSubCells(Collection newCells, int coeff) {
		if (coeff == 0)
			throw new IllegalArgumentException();
		// Same accumulation rule as addSubCell, applied to each cell with the shared coefficient.
		for (Iterator iter = newCells.iterator(); iter.hasNext(); ) {
			CellModel cell = (CellModel) iter.next();
			super.addCell(cell);
			Integer oldCoeff = (Integer) _coeffByCells.get(cell);
			if (oldCoeff == null) {
				Integer newCoeff = Utils.getInteger(coeff);
				_coeffByCells.put(cell, newCoeff);
			} else {
				int sum = oldCoeff.intValue() + coeff;
				if (sum != 0) {
					Integer newCoeff = Utils.getInteger(sum);
					_coeffByCells.put(cell, newCoeff);
				} else {
					_coeffByCells.keySet().remove(cell);
					super.removeCell(cell);
				}
			}
		}
		displayName = null;
		_flagsDirty = true;
	}
	
	//====================================================================
	/**
	 * Get the coefficient of this cell in the sum,
	 * or 0 if the cell is not in the sum.
	 */
	public int getCellCoeff(CellModel cell) {
		Integer coeffObj = (Integer) _coeffByCells.get(cell);
		if (coeffObj != null)
			return coeffObj.intValue();
		else
			return 0;
	}
	
	/**
	 * Get the map of cells=>coefficients.
	 * Check the complexity of the sum to know if the map should be used.
	 */
	public HashMap getCoeffByCells() {
		return _coeffByCells;
	}
	
	//====================================================================
	/**
	 * Get the target sum
	 */
	public int getSum() {
		return _sum;
	}
	
	//====================================================================
	/**
	 * When this is not a complex sum, then the coefficient
	 * is a constant for every cell. This method returns that coefficient.
	 * If this returned value is == 0, it either means that this
	 * formula is complex or that the list is empty.
	 */
	public int getSimpleSumCoeff() {
		updtFlags();
		// After updtFlags an empty sum has _minCoeff 0, so this returns 0 both for complex and for
		// empty sums.
		return _complexSum ? 0 : _minCoeff;
	}
	
	/**
	 * Indicates if this formula contains cells with differents
	 * coefficients. If so, a call to getCoeffByCells() will
	 * probably be interesting.
	 */
	public boolean isComplexSum() {
		updtFlags();
		return _complexSum;
	}
	
	//====================================================================
	/**
	 * Does the solver have to make sure that the values are
	 * distinct in this constraint?
	 */
	public boolean areAllNeq() {
		updtFlags();
		return _allNeq;
	}
	
	//====================================================================
	/**
	 * Update the boolean indicating wether this cage sum is complex
	 * which means that not all coefficients are equal.
	 */
	private void updtFlags() {
		if (! _flagsDirty)
			return;
		// The flag is cleared first, so if the exception below is thrown, later calls return the
		// rolled-back state instead of throwing again.
		_flagsDirty = false;
		_complexSum = false;
		_allNeq = true;
		// An empty sum counts as simple and all-distinct, with both coefficients at 0.
		_maxCoeff = _minCoeff = 0;
		if (_coeffByCells.isEmpty()) {
			return;
		}
		_allNeq = _grid.areCellsBuddies(_coeffByCells.keySet());

		boolean firstCell = true;
		for (Iterator iter = _coeffByCells.values().iterator(); iter.hasNext(); ) {
			int cellCoeff = ((Integer) iter.next()).intValue();
			if (firstCell) {
				firstCell = false;
				_maxCoeff = cellCoeff;
				_minCoeff = cellCoeff;
			} else {
				if (_minCoeff > cellCoeff)
					_minCoeff = cellCoeff;
				if (_maxCoeff < cellCoeff)
					_maxCoeff = cellCoeff;
			}
		}
		// When every cell has the same coefficient k, the formula is divided by k so all
		// coefficients become 1. For example, 2*(A+B)=10 becomes A+B=5, and -(A+B)=-7 becomes
		// A+B=7.
		if (_minCoeff == _maxCoeff) {
			if (_minCoeff == 1) {
				// the formula is "normal"
				return;
			}
			// Transform to have coefficients = 1 :
			int originalSum = _sum;
			_sum /= _minCoeff;
			
			// if this division is exact, then transform else roll back :
			if (_sum * _minCoeff != originalSum) {
				_sum = originalSum;
				_complexSum = true;
				throw new IllegalStateException("Inconsistent formula");
			}
			// The sum and coefficients change in place here, so the cached label is dropped.
			// Holders of getCoeffByCells() see the map rewritten.
			cageLabel = null;
			Integer integer1 = Utils.getInteger(1);
			for (Iterator iter = _coeffByCells.entrySet().iterator(); iter.hasNext(); )
				((java.util.Map.Entry) iter.next()).setValue(integer1);
			_maxCoeff = _minCoeff = 1;
		} else {
			_complexSum = true;
		}
	}

	//====================================================================
	public CageOperator getOperator() {
		return CageOperator.OPER_SUM;
	}
	
	// =====================================================================
	/**
	 * Get the readable name of this cage formula
	 */
	public String getDisplayName()
	{
		if (displayName == null) {
			// Use the builder of the collection, or the default
			// "split_cages" builder when there is none.
			ConstraintsBuilder builder = _collection != null ? _collection._builder : null;
			if (builder == null)
				builder = ConstraintsBuilder.getBuilder("split_cages");
			displayName = builder.getDisplayName(_collection, this);
		}
		return displayName;
	}

	//====================================================================
	/**
	 * Return the formula as a readable string.
	 */
	public String formulaString() {
		updtFlags();
		// For a simple sum every coefficient is 1 at this point, so the plain cell list joined by
		// '+' is the whole formula.
		if (! _complexSum) {
			StringBuffer sb = _grid.getCellsListLabel(_cells, "+");
			return sb.toString();
		}
		StringBuffer sb = new StringBuffer();
		ArrayList cellWithCoeff = getCellsWithCoeff(1, null);
		if (! cellWithCoeff.isEmpty())
			sb.append(_grid.getCellsListLabel(cellWithCoeff, "+"));
		// Each integer coefficient between 2 and _maxCoeff is tried in turn, and the same list is
		// reused. Coefficients 1, 2, -1 and -3 give "A+2*(B)-C-3*(D)".
		for (int coeff = 2; coeff <= _maxCoeff; coeff++) {
			cellWithCoeff = getCellsWithCoeff(coeff, cellWithCoeff);
			if (! cellWithCoeff.isEmpty()) {
				if (sb.length() != 0)
					sb.append('+');
				sb.append(coeff).append("*(");
				sb.append(_grid.getCellsListLabel(cellWithCoeff, "+"));
				sb.append(')');
			}
		}
		if (_minCoeff < 0) {
			cellWithCoeff = getCellsWithCoeff(-1, cellWithCoeff);
			if (! cellWithCoeff.isEmpty())
				sb.append('-').append(_grid.getCellsListLabel(cellWithCoeff, "-"));
			for (int coeff = -2; coeff >= _minCoeff; coeff--) {
				cellWithCoeff = getCellsWithCoeff(coeff, cellWithCoeff);
				if (! cellWithCoeff.isEmpty()) {
					// The coefficient is printed with its own minus sign, so no separator is added
					// before it.
					sb.append(coeff).append("*(");
					sb.append(_grid.getCellsListLabel(cellWithCoeff, "+"));
					sb.append(')');
				}
			}
		}
		return sb.toString();
	}
	
	//====================================================================
	/**
	 * Place in the variable list all cells whose coefficient
	 * is equal to the coefficient given in argument.
	 */
	public ArrayList getCellsWithCoeff(int coeff, ArrayList cells) {
		// A list passed in is cleared and refilled, which lets loops reuse one buffer.
		if (cells == null)
			cells = new ArrayList();
		else
			cells.clear();
		for (Iterator iter = _coeffByCells.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (((Integer) entry.getValue()).intValue() == coeff)
				cells.add(entry.getKey());
		}
		return cells;
	}
	
	//====================================================================
	/**
	 * Order the cells for this plusminus constraint.
	 * Complex sums are ordered according to the coefficients
	 * and then the labels.
	 */
	public ArrayList getOrderedCells() {
		updtFlags();
		// The ordered list is cached once built. Simple sums use the superclass ordering.
		if (_orderedCells == null) {
			if (! _complexSum) {
				return super.getOrderedCells();
			}
			_orderedCells = new ArrayList(_cells.size());
			ArrayList cells = null;

			// First add the positives :
			for (int coeff = 1; coeff <= _maxCoeff; coeff++) {
				cells = getCellsWithCoeff(coeff, cells);
				if (! cells.isEmpty()) {
					_grid.sortCellsAsLabel(cells);
					_orderedCells.addAll(cells);
				}
			}
			// And now add the negatives
			for (int coeff = -1; coeff >= _minCoeff; coeff--) {
				cells = getCellsWithCoeff(coeff, cells);
				if (! cells.isEmpty()) {
					_grid.sortCellsAsLabel(cells);
					_orderedCells.addAll(cells);
				}
			}
		}
		return _orderedCells;
	}

	//====================================================================
	/**
	 * Get the bit set containing all possibilities found in the
	 * combinations of this cage, minus the fixed possibilities.
	 */
	public MyBitSet getUnsolvedPossibilities(MyBitSet result) {
		if (result != null)
			result.clear();
		else
			result = new MyBitSet();

		MyNumSet[] allPossibilities = getCombinations();
		for (int i = allPossibilities.length; --i >= 0; )
			result.unionSet(allPossibilities[i]);
		
		// Values already fixed in the cage are not reported as unsolved possibilities.
		removeFixedPossibilities(result);
		return result;
	}
	
	//====================================================================
	/**
	 * Notify the constraint that some values have been assigned
	 * to its cells. The target sum is recomputed from the values.
	 */
	public void didChangeValues() throws GridModel.ConflictException {
		super.didChangeValues();
		int realSum = 0;
		for (Iterator iter = _cells.iterator(); iter.hasNext(); ) {
			CellModel cell = (CellModel) iter.next();
			// The target becomes the weighted total of the current values, with _intValues mapping
			// each cell's value index to its number.
			realSum += _grid._intValues[cell._value] * getCellCoeff(cell);
		}
		if (_sum != realSum) {
			_sum = realSum;
			cageLabel = null;
			displayName = null;
		}
	}

	//====================================================================
	/**
	 * Save the current state of the constraint into the argument
	 * save state object.
	 * If the save state given in argument is null, then create
	 * a new one and return it. If the save state given in argument
	 * is not from the same subclass than the save of this constraint
	 * then the save is considered as null. Otherwise, the old
	 * save state is refreshed with the current data of this constraint.
	 *
	 * @return a modified saveState (maybe the same instance
	 *	 given in argument which has been refreshed)
	 */
	public AbstractConstraint.SaveState saveInto(AbstractConstraint.SaveState saveState) {
		if (saveState == null || ! (saveState instanceof SaveState))
			saveState = new SaveState();
		((SaveState) saveState)._sum = _sum;
		return super.saveInto(saveState);
	}

	//====================================================================
	/**
	 * Restore the state of this constraint with the given object,
	 * then call the same method on the AbstractConstraint super class.
	 *
	 * @param swap if true then the saved content will be retrieved and
	 *	 the original content of the constraint will be saved into the
	 *	 given save state. This feature is useful for undo/redo
	 *	 actions.
	 */
	public void restoreFrom(AbstractConstraint.SaveState state, boolean swap) {
		SaveState saveState = (SaveState) state;
		// The comparison is made before any swap, because the swap overwrites saveState._sum.
		boolean sumSwapped = saveState._sum != _sum;
		if (sumSwapped) {
			if (swap) {
				// We need to keep references on values
				// since we exchange saveState contents
				// with this object
				int sumTmp = _sum;
				_sum = saveState._sum;
				saveState._sum = sumTmp;
			} else {
				_sum = saveState._sum;
			}
			cageLabel = null;
			displayName = null;
		}
		
		// The superclass state is restored before listeners are told about a sum change.
		super.restoreFrom(state, swap);
		
		if (sumSwapped) {
			if (_collection != null)
				_collection.fireCollectionChanged(8, null);
		}
	}
	
	//====================================================================
	/**
	 * In this propagator, I keep aside the solved cells values and
	 * coefficients. The number of solved cells is also saved.
	 */
	public DLX.Propagator getPropagator(DLXSolver solver) {
		return new DLXPropagator();
	}
	
	//====================================================================
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Only the sum and the coefficients are written. readObject must read them in the same
		// order, and the transient flags are rebuilt from them.
		stream.writeInt(_sum);
		stream.writeObject(_coeffByCells);
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		_sum = stream.readInt();
		_coeffByCells = (HashMap) stream.readObject();
		// the transient flags will be recalculated lazily
		_flagsDirty = true;
	}
	
	//====================================================================
	/**
	 * Propagator enforcing the sum of this PlusMinus cage.
	 * When the solver starts, I cache a ref on the solver columns
	 * of the cells and on their coefficients.
	 */
	private class DLXPropagator implements DLX.Propagator {
		// The number of unsolved cells in this dlxConstraint
		private int dlxNumCells;
		// The sum already reached with solved cells
		private int dlxSum;
		// For the solver
		private DLXSolver.CellColumn [] _solverCellCol;
		private int [] _solverCoeff;

		private MyBitSet dlxInEnabledPoss;
		
		public void solverStarted(DLX solver) {
			DLXSolver dlxSolver = (DLXSolver) solver;
			// Columned cells are packed at the start of the arrays. Fixed cells without a column
			// only add to dlxSum and leave null slots at the end.
			dlxNumCells = _cells.size();
			dlxSum = 0;
			_solverCellCol = new DLXSolver.CellColumn[dlxNumCells];
			_solverCoeff = new int[dlxNumCells];
			dlxInEnabledPoss = new MyBitSet();
			
			int idx = 0;
			for (Iterator iter = _cells.iterator(); iter.hasNext(); ) {
				CellModel cell = (CellModel) iter.next();
				int cellCoeff = getCellCoeff(cell);
				DLXSolver.CellColumn cellCol = dlxSolver.columnForCell(cell);
				if (cellCol != null) {
					_solverCellCol[idx] = cellCol;
					_solverCoeff[idx] = cellCoeff;
					idx++;
				} else {
					if (cell.isFixed()) {
						dlxSum += cellCoeff * _grid._intValues[cell._value];
						dlxNumCells--;
					} else {
						// The cell has no column in the solver and is not
						// fixed: disable this propagator.
						solverFinished(solver);
						return;
					}
				}
			}
		}
		
		public void solverFinished(DLX solver) {
			// Time to get rid of our references in the heap
			_solverCellCol = null;
			_solverCoeff = null;
			dlxInEnabledPoss = null;
		}

		public void didInstanciate(DLX solver, DLX.Node node) {
			// This must stay the exact inverse of didUninstanciate, or dlxSum and dlxNumCells
			// drift during backtracking.
			dlxNumCells--;
			DLXSolver.CellColumn cellCol = (DLXSolver.CellColumn) node.col;
			dlxSum += getCellCoeff(cellCol.cell) * _grid._intValues[((DLXSolver.CellNode) node).value];
		}
		public void didUninstanciate(DLX solver, DLX.Node node) {
			dlxNumCells++;
			DLXSolver.CellColumn cellCol = (DLXSolver.CellColumn) node.col;
			dlxSum -= getCellCoeff(cellCol.cell) * _grid._intValues[((DLXSolver.CellNode) node).value];
		}
		
		// Checks that the target sum lies between the minimum and
		// maximum sums reachable with the remaining possibilities.
		public boolean revise(DLX solver) {
			if (_solverCellCol == null) {
				// solver is finished
				return true;
			}
			if (dlxNumCells == 0)
				return dlxSum == _sum;
			
			DLXSolver dlxSolver = (DLXSolver) solver;
			// Checking min and max for the cage
			int minSum = dlxSum;
			int maxSum = dlxSum;
			// The sum is bounded by adding each unsolved cell's smallest and largest weighted
			// contribution.
			for (int i = 0; i < _solverCellCol.length; i++) {
				DLXSolver.CellColumn cellCol = _solverCellCol[i];
				// Null slots appear only after all columned cells, so the loop can stop at the
				// first one.
				if (cellCol == null) {
					// Remaining slots are unused (fixed cells)
					break;
				}
				// Only columns in state 0 are bounded here.
				if (cellCol.state == 0) {
					int coeff = _solverCoeff[i];
					if (! dlxSolver.getCellPossibilities(cellCol, dlxInEnabledPoss))
						return false;
					if (dlxInEnabledPoss.isEmpty())
						return false;
					int minVal = coeff * _grid._intValues[dlxInEnabledPoss.lowest()];
					int maxVal = coeff * _grid._intValues[dlxInEnabledPoss.highest()];
					// A negative coefficient swaps the ends. With coeff -2 and values 3..7 the
					// cell adds between -14 and -6: -14 goes to minSum and -6 to maxSum.
					if (coeff > 0) {
						minSum += minVal;
						maxSum += maxVal;
					} else {
						maxSum += minVal;
						minSum += maxVal;
					}
				}
			}
			return minSum <= _sum && _sum <= maxSum;
		}
		
		public boolean isValidSolution(DLX solver) {
			if (_solverCellCol == null) {
				// solver is finished
				return true;
			}
			return dlxNumCells == 0 && dlxSum == _sum;
		}
	}

	//====================================================================
	public static class SaveState extends AbstractConstraint.SaveState {
		protected int _sum;
	}


	//========================================================================
	/**
	 * Return a filtered set composed of the combinations
	 * of maxSize values which sum to sum.
	 */
	public static MyCountedBitSet[]
	getCombinations(int maxSize, int sum, int minSize, GridModel grid) {
		Map sumToCombinations = getSumToCombinations(maxSize, grid);
		if (sumToCombinations == null)
			return null;

		MyCountedBitSet[] combs = (MyCountedBitSet[])
		sumToCombinations.get(new Integer(sum));
		if (combs == null)
			return null;
		// minSize is raised by one and used as the highest allowed repeat count for a value. With
		// maxSize 3 and minSize 0, only combinations of distinct values are kept. Once the bound
		// reaches maxSize nothing can exceed it, so the cached array is returned as is.
		if (++minSize < maxSize) {
			ArrayList result = new ArrayList(combs.length);
			for (int i = 0; i < combs.length; i++) {
				MyCountedBitSet comb = combs[i];
				if (comb.getMaxCount() <= minSize)
					result.add(comb);
			}
			combs = (MyCountedBitSet[]) 
			result.toArray(new MyCountedBitSet[result.size()]);
		}
		return combs;
	}

	//========================================================================
	/**
	 * Return the sorted list of sums that can be obtained with a combination
	 * of maxSize values.
	 */
	public static List
	getSums(int maxSize, int minSize, GridModel grid) {
		Map sumToCombinations = getSumToCombinations(maxSize, grid);
		if (sumToCombinations == null) 
			return Collections.EMPTY_LIST;

		ArrayList sums = new ArrayList(sumToCombinations.keySet());
		Collections.sort(sums);
		// Same filter as getCombinations: a sum is kept when at least one of its combinations
		// passes.
		if (++minSize < maxSize) {
			nextKey: for (Iterator iter = sums.iterator(); iter.hasNext(); ) {
				MyCountedBitSet [] combs = (MyCountedBitSet[]) sumToCombinations.get((Integer) iter.next());
				for (int i = 0; i < combs.length; i++) {
					if (combs[i].getMaxCount() <= minSize)
						continue nextKey;
				}
				iter.remove();
			}
		}
		return sums;
	}
	
	//====================================================================
	/**
	 * Search for the combinations of maxSize values.
	 * The method returns a map whose keys are sum values and whose
	 * mapped values are array of combinations stored in bit sets.
	 */
	public synchronized static Map getSumToCombinations(int maxSize, GridModel grid)
	{
		int [] intValues = grid._intValues;
		// Sizes run from 1 to the number of values. Slot 0 of the per-size array stays unused.
		if (maxSize <= 0 || maxSize >= intValues.length + 1)
			return null;
		Map [] numCellsMaps =
		(Map[]) intValsToNumCells.get(grid.getIntValues());
		if (numCellsMaps == null) {
			numCellsMaps = new Map[intValues.length + 1];
			intValsToNumCells.put(grid.getIntValues(), numCellsMaps);
			// Get the size 1 cells sets, meaning one map whose keys are the
			// values and the mapped entities are list of MyCountedBitSet
			// representing bits set to 1 once per bit set :
			Map oneNumCells;
			numCellsMaps[1] = oneNumCells =
			(Map) new HashMap(4 * intValues.length / 3 + 5);
			for (int i = 0; i < intValues.length; i++) {
				Integer value = new Integer(intValues[i]);
				MyCountedBitSet bits = new MyCountedBitSet(intValues.length);
				bits.add(i);
				Object mapEntity = oneNumCells.get(value);
				Set set;
				if (mapEntity == null) {
					set = new HashSet(4);
					oneNumCells.put(value, set);
				} else {
					set = (Set) mapEntity;
				}
				set.add(bits);
			}
			combListToArray(oneNumCells);
		}
		Map numCellsMap = numCellsMaps[maxSize];
		if (numCellsMap == null) {
			Map oldNumCellsMap = numCellsMaps[1];
			// Each size is built from the one below it, and intermediate sizes are cached along
			// the way.
			for (int numSize = 2; numSize <= maxSize; numSize++) {
				numCellsMap = numCellsMaps[numSize];
				if (numCellsMap == null) {
					int mapSize = 2 * intValues.length + 4 * oldNumCellsMap.size() / 3 + 5;
					numCellsMaps[numSize] = numCellsMap = (Map) new HashMap(mapSize);

					// Extend each combination of numSize - 1 values with every
					// index from its highest one upwards, so each combination
					// is built only once.
					for (Iterator oldEntries = oldNumCellsMap.entrySet().iterator(); oldEntries.hasNext(); ) {
						Map.Entry entry = (Map.Entry) oldEntries.next();
						int sum = ((Integer) entry.getKey()).intValue();
						MyCountedBitSet [] oldBitSets = (MyCountedBitSet[]) entry.getValue();
						for (int bitsIdx = 0; bitsIdx < oldBitSets.length; bitsIdx++) {
							MyCountedBitSet oldBitSet = oldBitSets[bitsIdx];
							// Extension starts at the highest index already present, including
							// that index, so indexes never decrease. Values can repeat, and each
							// multiset is produced once. From {3}, size 2 yields {3,3}, {3,4} and
							// so on.
							int lowestValue = oldBitSet.highest();
							for (int i = lowestValue; i < intValues.length; i++) {
								MyCountedBitSet bits = (MyCountedBitSet) oldBitSet.clone();
								bits.add(i);
								int newSum = sum + intValues[i];
								Integer sumObj = new Integer(newSum);
								Set sumSet = (Set) numCellsMap.get(sumObj);
								if (sumSet == null) {
									sumSet = new HashSet();
									numCellsMap.put(sumObj, sumSet);
								}
								sumSet.add(bits);
							}
						}
					}
					
					// Replace the full lists of possibilities to speed up
					// the iteration on sets in other methods.
					combListToArray(numCellsMap);
				}
				oldNumCellsMap = numCellsMap;
			}
			numCellsMap = numCellsMaps[maxSize];
		}
		return numCellsMap;
	}
	//========================================================================
	private static void combListToArray(Map numCellsMap) {
		for (Iterator iter = numCellsMap.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object mapEntity = entry.getValue();
			// A map is always converted as a whole, so finding an array means the conversion was
			// already done.
			if (mapEntity instanceof Collection) {
				
				Collection setList = (Collection) mapEntity;
				MyCountedBitSet[] combArray =
				(MyCountedBitSet[]) setList.toArray(new MyCountedBitSet[setList.size()]);
				// Arrays.sort needs MyCountedBitSet to be Comparable and gives each sum a stable
				// order of combinations.
				Arrays.sort(combArray);
				entry.setValue(combArray);
			}
			else {
				// Replacement has already been done on this map
				// so, we have to stop here.
				return;
			}
		}
	}
	//========================================================================
	//========================================================================
	//========================================================================
}
