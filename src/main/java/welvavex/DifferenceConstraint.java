package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** constraint for two cells joined together by a difference. */
public class DifferenceConstraint extends RelationalConstraint
	implements	AbstractConstraint.NoDuplicate,
		AbstractConstraint.Combinable,
		DLXSolver.PropagatorProvider,
		Serializable {
	/** relation string */
	public static final String relStr = "-";
	
	// --------------------------------------------------------------------
	// Instance members
	// -------------------------------------------------------------------
	/** difference value for the two cells */
	private int _value;
	
	/** the combinations of possible values.
	* Each MyBitSet in this array contains the values that are compatible
	* with the matching cell value.
	*/
	private transient MyBitSet[] _allCombinations;
	
	static final long serialVersionUID = 1L;
	
	// --------------------------------------------------------------------
	// Class members
	// -------------------------------------------------------------------
	/** cache of the combinations for each value/grid */
	private static final Map intValsToSumsCells = new HashMap();
	
	// --------------------------------------------------------------------
	// Construction/destruction
	// --------------------------------------------------------------------

	public DifferenceConstraint(GridModel grid, CellModel cell1, CellModel cell2, int value) {
		// A zero or negative difference is rejected here; a zero difference is instead carried by
		// an EqualConstraint, as in didChangeValues.
		super(grid, cell1, cell2);
		if (value <=0 )
			throw new IllegalArgumentException();
		_value = value;
		displayName = null;
		_allCombinations = null;
		initCombinations();
	}
	
	// --------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------
	
	/** returns the display name of the constraint (with cell locations). */
	public String getDisplayName() {
		// Built lazily and reset to null whenever _value changes, so the name is rebuilt with the
		// new difference.
		if (displayName == null) {
			// Falls back to the "kenken" builder when the constraint has no collection or the
			// collection has no builder.
			ConstraintsBuilder builder = (_collection != null) ? _collection._builder : null;
			if (builder == null)
				builder = ConstraintsBuilder.getBuilder("kenken");
			displayName = builder.getDisplayName(_collection, this);
		}
		return displayName;
	}

	/** returns the relation string (specific to each derived constraint). */
	public String getRelStr() {
		return relStr;
	}

	/** returns the result string (cage result, sum, difference...). */
	public String getResultStr() {
		return Integer.toString(_value);
	}

	
	/** returns the cage operator (specific to each derived constraint). */
	public CageOperator getOperator() {
		return CageOperator.OPER_DIFFERENCE;
	}
	
	/** initializes the combinations/forced possibilities if needed */
	private MyBitSet[] initCombinations() {
		// _allCombinations is transient, so after deserialization or a value change it is null and
		// is rebuilt here on first use.
		if (_allCombinations == null) {
			// init/reset the forced possibilities if needed
			MyBitSet forced;
			// An existing MyBitSet is cleared and reused rather than replaced.
			if (_forced != null && _forced instanceof MyBitSet) {
				forced = (MyBitSet)_forced;
				forced.clear();				
			} else
				_forced = forced = new MyBitSet();
			// fill the combination array
	  		if (_cells.size() != 2)
	  			return null;
	  		// Reached only with exactly two cells. Each entry is indexed by one cell's value index
	  		// and holds the indices of the other cell's compatible values.
	  		_allCombinations = getConsecutivePossibilities(_value, _grid);
	  		{
		  		// force the possibilities that are common to all combinations.
		  		if (_allCombinations == null || _allCombinations.length==0)
		  			return null;
		  		// _forced becomes the intersection of all entries. Any value with no partner has
		  		// an empty entry, which makes _forced empty.
		  		forced.setSet(_allCombinations[0]); // start with the first combination
		  		// Stops once the set is empty, since further intersections cannot add back values.
		  		for (int i=_allCombinations.length-1; i>0; i--) {
		  			forced.intersectSet(_allCombinations[i]);
		  			if (forced.isEmpty())
		  				break;
		  		}
	  		}
			return _allCombinations;
		} else
			return _allCombinations;
		
	}
	
	// --------------------------------------------------------------------
	// AbstractConstraint Methods
	// --------------------------------------------------------------------

	/** throws an exception if one of the cells is invalid */
	public void checkConflicts() throws GridModel.ConflictException {
		// No checking at all while automatic propagation is off.
		if (!DocFrame.autoPropagateConstraints)
			return;

		// A negative value index means the cell is not set; the check waits until both cells are
		// set.
		if (_cell1._value < 0 || _cell2._value < 0)
			return;
		// Compares the real values through _intValues, not the indices. abs makes cell order
		// irrelevant.
		if (Math.abs(_grid._intValues[_cell1._value] - _grid._intValues[_cell2._value]) != _value) {
			throw new AbstractConstraint.ConstraintConflictException();
		}
	}

	/** removes from the possibility set of one cell that are not valid
	* according to the other cell.
	*/
	public void removeInvalidPossibilities(CellModel cell, MyBitSet possibilities) {
		// Any cell other than _cell1 gets _cell1 as its partner.
		CellModel otherCell = (cell == _cell1) ? _cell2 : _cell1;
		// Narrowing happens only when the partner is fixed; its value index selects the compatible
		// set.
		if (otherCell.isFixed())
			possibilities.intersectSet(initCombinations()[otherCell._value]);
	}
		
	/** returns true if there are "obvious" valid possibilities that can be removed
	* from the cells. Makes it possible to optimize the solving process.
	*/
	public boolean canSolve() {
		// Fixed cells are handled by removeInvalidPossibilities, so this only reports narrowing
		// between two open cells.
		if (_cell1.isFixed() || _cell2.isFixed())
			return false;
		MyBitSet tmp = new MyBitSet();
		MyBitSet[] combs = initCombinations();
		if (getUnionRelPossibilities(combs, _cell1._possibilities, tmp) && !_cell2._possibilities.subsetOf(tmp))
			return true;
		if (getUnionRelPossibilities(combs, _cell2._possibilities, tmp) && !_cell1._possibilities.subsetOf(tmp))
			return true;
		return false;		
	}
		
	/** solves the constraint, settings helpful possibilities on cells.
	 * Returns true if one of the cell's possibilities have changed (but doesn't refresh the grid!).<p>
	 * Should be overriden by derived constraints.
	 */
	public boolean doSolve() throws GridModel.ConflictException {
		if (_cell1.isFixed() || _cell2.isFixed())
			return false;
		boolean result = false;
		StringBuffer strb;
		MyBitSet tmp = new MyBitSet();
		MyBitSet[] combs = initCombinations();
		// Because of the else-if, at most one cell is narrowed per call; the other direction waits
		// for a later call.
		if (getUnionRelPossibilities(combs, _cell1._possibilities, tmp) && _cell2.limitToPossibilities(tmp)) {
        	strb = new StringBuffer(_cell1.getDisplayName()).append(" = {").append(_grid.stringForPossibilities(_cell1._possibilities)).append('}');
        	strb.append(" -> ").append(_cell2.getDisplayName()).append(" = {").append(_grid.stringForPossibilities(_cell2._possibilities)).append('}');
        	_grid._doc.addLogString(strb);
			result = true;
		} else if (getUnionRelPossibilities(combs, _cell2._possibilities, tmp) && _cell1.limitToPossibilities(tmp)) {
        	strb = new StringBuffer(_cell2.getDisplayName()).append(" = {").append(_grid.stringForPossibilities(_cell2._possibilities)).append('}');
        	strb.append(" -> ").append(_cell1.getDisplayName()).append(" = {").append(_grid.stringForPossibilities(_cell1._possibilities)).append('}');
        	_grid._doc.addLogString(strb);
			result = true;			
		}
		// May throw a ConflictException after narrowing.
		if (result)
			_grid.checkConflicts();
		return result;		
	}
	
	/** does nothing: a difference is the same both ways */
	public void reverseRelation() {
	}

	/** updates the difference value after the grid values have changed;
	 * a zero difference replaces this constraint with an equality.
	 */
	public void didChangeValues() throws GridModel.ConflictException {
		// Recomputes the difference from the cells' current values after the grid values changed.
		super.didChangeValues();
		int val = Math.abs( _grid._intValues[_cell1._value] - _grid._intValues[_cell2._value] );
		if (val != _value) {
			// The cached label, name and combinations depend on _value, so they are dropped.
			if (val != 0) {
				_value = val;
				cageLabel = null;
				displayName = null;
				_allCombinations = null;
			} else {
				// A zero difference cannot be kept here because the constructor rejects it. The
				// replacement keeps the difference operator.
				EqualConstraint equal = new EqualConstraint(_grid, _cell1, _cell2, CageOperator.OPER_DIFFERENCE);
				_collection.replaceConstraint(this, equal);
			}
		}
	}

	
	/** saves the constraint's values into a SaveState instance. */
	public AbstractConstraint.SaveState saveInto(AbstractConstraint.SaveState svs) {
		// Any other SaveState type is replaced by one of this class.
		if (svs == null || !(svs instanceof SaveState))
			svs = new SaveState();
		((SaveState)svs)._value = _value;
		return super.saveInto(svs);
	}

	/** restores the combinator's values from a SaveState instance. */
	public void restoreFrom(AbstractConstraint.SaveState svs, boolean redo) {
		SaveState save = (SaveState)svs;

		// On redo the saved and current values are swapped, so the same SaveState holds the value
		// to return to.
		boolean valueChanged = (save._value != _value);
		if ( valueChanged ) {
			// swap the current and saved values when redoing
			if( redo )
			{
				int tmp = _value;
				_value = save._value;
				save._value = tmp;
			}
			else
			{
				_value = save._value;
			}
			cageLabel = null;
			displayName = null;
			_allCombinations = null;
			// Rebuilt at once, which also resets _forced to the new combinations.
			initCombinations();
		}
		super.restoreFrom(svs, redo);

		if (valueChanged && _collection != null)
			_collection.fireCollectionChanged(8, null);
	}

	
	// --------------------------------------------------------------------
	// DLX AbstractSolver
	// --------------------------------------------------------------------

	/** custom propagator for DLX based solvers */
	private class DLXPropagator implements DLX.Propagator {
		/**
		 * Counts the cells that have a value, 0 to 2; a fixed cell without a column counts from
		 * the start.
		 */
		private int dlxNumCells; // number of instantiated or fixed cells
		private boolean isSatisfied;
		// columns for the 2 cells
		private DLXSolver.CellColumn col1;
		private DLXSolver.CellColumn col2;
		// work vars
		private MyBitSet poss1;
		private MyBitSet poss2;
		private MyBitSet relPoss;
		private MyBitSet[] relCombs;
		// code
		public void solverStarted(DLX solver) {
			DLXSolver dlxSolver = (DLXSolver)solver;
			this.dlxNumCells = 0;
			this.col1 = dlxSolver.columnForCell(_cell1);
			this.col2 = dlxSolver.columnForCell(_cell2);
			// If neither cell is in the solver, or one is outside it and not fixed, the propagator
			// goes neutral. Revise and isValidSolution then accept everything.
			if (this.col1==null && this.col2==null) {
				solverFinished(solver);
				return;
			} else if (this.col1==null) {
				if (!_cell1.isFixed()) {
					solverFinished(solver);
					return;
				} else
					this.dlxNumCells++;
			} else if (this.col2==null) {
				if (!_cell2.isFixed()) {
					solverFinished(solver);
					return;
				} else
					this.dlxNumCells++;				
			}
			this.isSatisfied = false;
			// work vars
			this.poss1 = new MyBitSet();
			this.poss2 = new MyBitSet();
			this.relPoss = new MyBitSet();
			this.relCombs = initCombinations();
		}
		
		/**
		 * Neutral state: no columns and counted as two cells that are satisfied.
		 */
		public void solverFinished(DLX solver) {
			this.col1 = this.col2 = null;
			this.relCombs = null;
			this.poss1 = this.poss2 = this.relPoss = null;
			this.dlxNumCells = 2;
			this.isSatisfied = true;
		}
		
		public void didInstanciate(DLX solver, DLX.Node node) {
			this.dlxNumCells++;
			if (col1 == null && col2 == null)
				return;
			DLXSolver dlxSolver = (DLXSolver)solver;
			// First set cell: the other cell is limited to the values compatible with it. A fixed
			// other cell without a column is only checked, not written back.
			if (this.dlxNumCells == 1) {
				// first cell: limit the other cell's possibilities
				DLXSolver.CellColumn col = (DLXSolver.CellColumn)node.col;
				DLXSolver.CellColumn otherCell = (col == this.col1) ? this.col2 : this.col1;
				if (otherCell == null) {
					this.poss1.setSet((col == this.col1) ? _cell2._possibilities : _cell1._possibilities);
				} else {
					if (!dlxSolver.getCellPossibilities(otherCell, this.poss1)) {
						return;
					}
				}
				int value = ((DLXSolver.CellNode)node).value;
				// _bits is compared before and after to detect whether the intersection removed
				// anything.
				int oldNumBits = this.poss1._bits;
				this.poss1.intersectSet(this.relCombs[value]);
				if (oldNumBits != this.poss1._bits) {
					if (this.poss1.isEmpty()) {
						// No compatible value is left for the other cell.
						dlxSolver.gotConflict = true;
						return;
					}
					if (otherCell != null)
						dlxSolver.setCellPossibilities(otherCell, this.poss1);
				}
			} else if (this.dlxNumCells == 2) {
				// Both cells are set: the constraint holds only if their real values differ by
				// exactly _value.
				int set1 = (col1 != null) ? col1.curValue : _cell1._value;
				int set2 = (col2 != null) ? col2.curValue : _cell2._value;
				this.isSatisfied = (Math.abs( _grid._intValues[set1] - _grid._intValues[set2] ) == _value);
			}
		}
		
		public void didUninstanciate(DLX solver, DLX.Node node) {
			this.dlxNumCells--;
			// Satisfaction is unknown until both cells are set again.
			this.isSatisfied = false;
		}

		public boolean revise(DLX solver) {
			if (col1 == null && col2 == null)
				return true;
			if (this.dlxNumCells == 2)
				return this.isSatisfied;
			DLXSolver dlxSolver = (DLXSolver)solver;
			// Two-way narrowing runs only with no cell set. With one cell set, didInstanciate has
			// already narrowed the other.
			if (this.dlxNumCells == 0) {
				// revise based on the other constraints
				// get the possibilities of both cells
				if (col1==null) {
					this.poss1.setSet(_cell1._possibilities);
				} else {
					if (!dlxSolver.getCellPossibilities(this.col1, this.poss1))
						return false;
				}
				if (this.poss1.isEmpty()) {
					return false;
				}
				if (col2==null) {
					this.poss2.setSet(_cell2._possibilities);
				} else {
					if (!dlxSolver.getCellPossibilities(this.col2, this.poss2))
						return false;
				}
				if (this.poss2.isEmpty()) {
					return false;
				}
				// limit to cell1 possible values and compute the new possibilities for cell2
				if (getUnionRelPossibilities(this.relCombs, this.poss1, this.relPoss) && !this.poss2.subsetOf(this.relPoss)) {
					this.poss2.intersectSet(this.relPoss);
					if (this.poss2.isEmpty())
						return false;
					else if (this.col2 != null)
						dlxSolver.setCellPossibilities(this.col2, this.poss2);
				}
				// limit to cell2 possible values and compute the new possibilities for cell1
				if (getUnionRelPossibilities(this.relCombs, this.poss2, this.relPoss) && !this.poss1.subsetOf(this.relPoss)) {
					this.poss1.intersectSet(this.relPoss);
					if (this.poss1.isEmpty())
						return false;
					else if (this.col1 != null)
						dlxSolver.setCellPossibilities(this.col1, this.poss1);
				}
			}
			return true;
		}
		
		public boolean isValidSolution(DLX solver) {
			if (col1 == null && col2 == null)
				return true;
			return this.isSatisfied;
		}
		

	} // class DLXPropagator	
	
	/** returns a custom propagator to use with a given DLX solver. */
	public DLX.Propagator getPropagator(DLXSolver solver) {
		// A new instance per call, so per-solver state is never shared.
		return new DLXPropagator();
	}
	
	// --------------------------------------------------------------------
	// Serialization
	// --------------------------------------------------------------------
	// overriden to customize the format
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only this class's own field is written. _allCombinations is transient and is rebuilt
		// lazily after reading.
		out.writeInt(_value);
	}

	// overriden to customize the format
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		_value = in.readInt();		
	}

	// --------------------------------------------------------------------
	// Static Methods
	// --------------------------------------------------------------------
	/** gets the "consecutive" possibilities for a given difference with a grid */
	public static synchronized MyBitSet[] getConsecutivePossibilities(final int value, final GridModel grid) {
		GridModel.IntValues key = grid.getIntValues();
		final int[] intValues = grid._intValues;
		
		Map sumsCells = (Map)intValsToSumsCells.get(key);
		if (sumsCells == null) {
			// About 4/3 of the value count plus slack, so the default 0.75 load factor avoids
			// rehashing. For 9 values: 4*9/3+5 = 17.
			int size = 4*intValues.length/3 + 5;
			sumsCells = new HashMap(size);
			intValsToSumsCells.put(key, sumsCells);
		}
		Integer intKey = new Integer(value);

		MyBitSet[] result =	(MyBitSet[])sumsCells.get(intKey);		
		if(result == null) {
			final int length = intValues.length;
			// Assumes intValues is ascending: max is the last entry and the inner loop breaks once
			// it passes otherValue.
			final int max = intValues[length-1];
			int otherValue;
			result = new MyBitSet[length];
			sumsCells.put(intKey, result);
			for(int i=0; i<length; i++)
				result[i] = new MyBitSet();
			// Example: values {1,2,3,4} with difference 2 give result[0]={2}, result[1]={3},
			// result[2]={0}, result[3]={1}. These are indices, not values.
			for (int min=0; min<length-1; min++) {
				otherValue = intValues[min] + value;
				if(otherValue > max)
					break;
				for (int max2=min+1; max2<length; max2++) {
					if (intValues[max2] > otherValue)
						break;
					if (intValues[max2] == otherValue) {
						result[min].add(max2);
						result[max2].add(min);
					}						
				}
			}
		}
		return result;
	}


	// --------------------------------------------------------------------
	// Inner Classes
	// --------------------------------------------------------------------
	public static class SaveState extends RelationalConstraint.SaveState {
		protected int _value;
	}
	
}
