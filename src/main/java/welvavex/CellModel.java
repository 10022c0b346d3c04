package welvavex;

import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;

public class CellModel
implements LinkEntity, java.io.Serializable
{
	// The state attribute values
	public static final int STATE_UNSOLVED		= 0;
	public static final int STATE_SOLVED		= 1;
	public static final int STATE_GIVEN			= 2;
	
	public static final int VALUE_UNSOLVED		= -1;

	public static final int NotHighlighted = 0, Highlighted = 1, RedHighlighted = 2;


	/** The Cell's index in the grid. */
	protected transient int _index;

	/** The Cell's GridModel. */
	public GridModel _grid;

	/** The Cell's unsolved/given/solved state. */
	protected int _state = STATE_UNSOLVED;

	/** The Cell's value or -1 if it is unsolved. */
	protected int _value = VALUE_UNSOLVED;

	/** The set of Cell's possible values. */
	protected MyBitSet _possibilities;

	/** A table of constraints to which this Cell belongs. */
	public transient HashSet _constraints;

	/** A table of the NoDuplicate constraints to which this Cell belongs. */
	public transient HashSet _noDupConstraints;

	/** A table of the Combinable constraints to which this Cell belongs. */
	public transient HashSet _combinableConstraints;

	/** The DomainConstraint to which this Cell belongs or null. */
	public DomainConstraint _domain;

	/** The row number of the Cell. */
	protected int _row;

	/** The column number of the Cell. */
	protected int _column;

	/** The Set of Cells that are buddies (members of the same NoDuplicate
		Constraint) with this Cell. */
	private transient GridModel.CellSet _buddies;


	/** A set of Listeners to notify when this Cell changes state. */
	protected transient HashSet listenerList;

	/** A string describing the row and column. */
	public transient String displayName;

	/** The Cell's highlight status. One of
		NotHighlighted, Highlighted, RedHighlighted
	 */
	public transient int _highlight;

	/** The Cell's background color index, based on the domain constraint color. */
	public transient int _backgroundColor;



	// Create a new Cell belonging to _grid at the specified row and column.
	public CellModel(GridModel grid, int row, int column) {
		super();
		_possibilities = grid.getAllPossibilities();
		_row = row;
		_column = column;
		_grid = grid;
		// initTransients runs last because it reads _grid, _row and _column.
		initTransients();
	}


	/** Initializes the cell's transient components, ie all those components
		*	that do not need to be saved and restored when this cell's state is
		*	read/written from/to a stream. The editor components are not created here.
		*/
	private void initTransients() {
		// With _gridWidth 9, row 2 and column 4 give index 22.
		_index = _row * _grid._gridWidth + _column;
		_constraints = new HashSet(8);
		_noDupConstraints = new HashSet(8);
		_combinableConstraints = new HashSet(4);
		listenerList = new HashSet(8);
	}



	public void addCellListener(CellListener aCellListener) {
		// Adding the same listener twice throws rather than being ignored.
		if ( !listenerList.add(aCellListener) )
			throw new RuntimeException(
					"listener already added "+ aCellListener);
	}



	public void removeCellListener(CellListener aCellListener) {
		listenerList.remove(aCellListener);
	}



	/** CellListeners.cellChanged == CellListeners[i].cellChanged(this,oldState,oldValue,oldPossibilities)
		*	where each CellListeners[i] is the listener at element i in listenerList
		*	and this is this Cell.
		*/
	protected void fireCellChanged(int oldState, int oldValue, int oldPossibilities) {
		if (listenerList.isEmpty()) return;
		// Listeners are copied to an array first so that a listener may add or remove listeners
		// while it is being notified. The order follows the HashSet and is not defined.
		CellListener[] CellListeners = (CellListener[])
				listenerList.toArray( new CellListener[listenerList.size()] );
		for (int i = CellListeners.length - 1; i >= 0; --i)
			CellListeners[i].cellChanged(this,oldState,oldValue,oldPossibilities);
	}



	/** CellListeners.cellBackgroundChanged == CellListeners[i].cellBackgroundChanged(this)
		*	where each CellListeners[i] is the listener at element i in listenerList
		*	and this is this Cell.
		*/
	protected void fireBackgroundChanged() {
		if (listenerList.isEmpty()) return;
		CellListener[] CellListeners = (CellListener[])
				listenerList.toArray( new CellListener[listenerList.size()] );
		// Only listeners that also implement CellBackgroundListener hear about background changes.
		for (int i = CellListeners.length - 1; i >= 0; --i)
			if ( CellListeners[i] instanceof CellBackgroundListener )
				((CellBackgroundListener)CellListeners[i]).cellBackgroundChanged(this);
	}



	// Change the state of the cell, maintaining value and possibilities.
	public void setState(int newState) {
		// Possibilities stay as they are, so the current bits are reported as the old ones.
		// Becoming unsolved also clears the value.
		if (_state != newState) {
			int oldState = _state;
			int oldValue = _value;
			_state = newState;
			if (newState == STATE_UNSOLVED)
				_value = VALUE_UNSOLVED;
			fireCellChanged(oldState,oldValue,_possibilities._bits);
		}
	}



	/** Changes the state to be unsolved, value to VALUE_UNSOLVED,
		*	and all possible values are still possible. */
	public void setUnsolved() {
		// No event fires when the cell is already unsolved with every possibility.
		if (_state != STATE_UNSOLVED || _value != VALUE_UNSOLVED ||
					!_possibilities.equals(_grid._allPossibilities)) {
			int oldState = _state;
			int oldValue = _value;
			int oldPossibilities = _possibilities._bits;
			_state = STATE_UNSOLVED;
			_value = VALUE_UNSOLVED;
			_possibilities.setSet(_grid._allPossibilities);
			fireCellChanged(oldState,oldValue,oldPossibilities);
		}
	}



	// True iff the cell is unsolved.
	public boolean isUnsolved() {
		return _state == STATE_UNSOLVED;
	}



	// True iff the cell is solved.
	public boolean isSolved() {
		return _state == STATE_SOLVED;
	}



	// True iff the cell is given.
	public boolean isGiven() {
		return _state == STATE_GIVEN;
	}



	// True iff the cell is solved or given.
	public boolean isFixed() {
		return _state != STATE_UNSOLVED;
	}



	/** Sets the value of the cell.
		*	A given cell stays given, otherwise the cell becomes solved.
		*/
	public boolean setValue(int newValue) {
		// A given cell stays given; any other cell becomes solved.
		return setValueState( newValue, (_state==STATE_GIVEN ? STATE_GIVEN : STATE_SOLVED) );
	}

	/** Returns value if it is possible, else the next possible value that has
		*	the same int value, else value itself.
		*/
	public int findIntValue(int value)
	{
		// Only the run of following indices with the same _intValues entry is scanned. For
		// example, if indices 3 and 4 share an int value and only 4 is possible, 3 maps to 4.
		if (!_possibilities.contains(value))
		{
			for (int next = value + 1;
					next < _grid._gridSize && _grid._intValues[next] == _grid._intValues[value];
					++next)
			{
				if (_possibilities.contains(next))
					return next;
			}
		}
		return value;
	}


	/** Sets the value and state of the cell. */
	public boolean setValueState(int value, int state) {
		if (_value == value && _state == state) return false;

		int oldState = _state;
		int oldValue = _value;
		int oldPossibilities = _possibilities._bits;
		_state = state;
		_value = value;
		// The cell keeps exactly one possibility, the bit for its value; for example value 4
		// leaves bits equal to 16.
		_possibilities._bits = 1 << value;

		// Buddies lose the new value only when the value actually changed and the grid is not
		// restoring. Their own change events fire before this cell's event below.
		if ( oldValue != _value && !_grid._isRestoring )
			for ( Iterator itor_buddies = peekBuddies().iterator();  itor_buddies.hasNext(); ) {
				CellModel buddy = (CellModel)itor_buddies.next();
				if (buddy.isUnsolved() )
					buddy.removePossibility(_value);
			}
		
		fireCellChanged(oldState,oldValue,oldPossibilities);
		return true;
	}


	/** Set the value of the cell and ensure all interested parties know
		*	about the change and check that values have no conflicts after the
		*	change.
		*/
	public boolean setValueAndCheck(int value) throws GridModel.ConflictException {
		// An unchanged value returns false before the given check, so entering a given cell's own
		// value again does not throw.
		if (_value == value) return false;
		if (_state == STATE_GIVEN) throw new GivenValueException();

		try {
			return setValueStateAndCheck(value, STATE_SOLVED);
		} catch (GridModel.ConflictException ce) {
			throw ce;
		}
	}


	/** Set the value of the cell and ensure all interested parties know
		*	about the change and check that values have no conflicts after the
		*	change.
		*/
	public boolean setIntValueAndCheck(int value) throws GridModel.ConflictException
	{

		if (_value == value) return false;
		// A different value index with the same int value counts as no change. This test comes
		// before the given check, so a given cell returns false here without an exception.
		if (_value >= 0 && _grid._intValues[_value] == _grid._intValues[value])
			return false;
		if (_state == STATE_GIVEN) throw new GivenValueException();
		try
		{
			return setValueStateAndCheck(findIntValue(value), STATE_SOLVED);
		} catch (GridModel.ConflictException ce) {
			throw ce;
		}
	}


	/** Set the value of the cell and ensure all interested parties know
		*	about the change and check that values have no conflicts after the
		*	change.
		*/
	public boolean setValueStateAndCheck(int value, int state) throws GridModel.ConflictException {
		// Conflicts are checked only when something changed. When checkConflicts throws, the new
		// value and state stay in place and the exception only reports them.
		if (setValueState(value, state)) {
			try {
				_grid.checkConflicts();
			} catch (GridModel.ConflictException ce) {
				// VALUE_UNSOLVED has no value to name, so then the original exception is rethrown
				// unwrapped.
				if (value >= 0)
					ce = new GridModel.ConflictException ("Cannot set "+ getDisplayName() +
							" to "+ _grid.stringForValue(value), ce);
				throw ce;
			}
			return true;
		}
		return false;
	}



	/** Returns a clone of this cell's set of possible values */
	public MyBitSet getPossibilities() {
		return new MyBitSet(_possibilities);
	}



	/** Returns the given NumSet with this cell's possible values set. */
	public MyBitSet getPossibilities(MyBitSet values) {
		values.setSet(_possibilities);
		return values;
	}



	/** Returns this cell's set of valid possible values
		*	obtained from all possible values by removing all invalid
		*	possible values.
		*
		*	@see #removeInvalidPossibilities
		*/
	public MyBitSet getValidPossibilities() {
		return getValidPossibilities(null);
	}



	/** Sets the given NumSet to contain this cell's set of valid possible values
		*	obtained from all possible values by removing all invalid
		*	possible values.
		*
		*	@see #removeInvalidPossibilities
		*/
	public MyBitSet getValidPossibilities(MyBitSet values) {
		if (values == null) {
			values = new MyBitSet();
		}
		if (isFixed()) {
			// A solved or given cell's only valid possibility is its own value.
			values.setSet(1 << _value);
		} else {
			values.setSet(_grid._allPossibilities);
			removeInvalidPossibilities(values);
		}
		return values;
	}



	/** Remove from the given NumSet any possible values that
		*	are not valid for this cell, eg those already assigned to another cell
		*	in the same AbstractConstraint.
		*/
	public void removeInvalidPossibilities(MyBitSet values) {
		DomainConstraint domain = _domain;

		// The loop stops as soon as values is empty. The domain constraint is applied exactly
		// once: in the loop if it is among _constraints, otherwise after it.
		for (Iterator itor = _constraints.iterator();
						itor.hasNext() && !values.isEmpty(); ) {
			AbstractConstraint aConstraint = (AbstractConstraint)itor.next();
			aConstraint.removeInvalidPossibilities(this,values);
			if (aConstraint == domain) domain = null;
		}
		// Apply the domain constraint if it was not reached above.
		if (domain != null)
			domain.removeInvalidPossibilities(this,values);
	}



	/** Sets this cell's set of possible values. */
	public boolean setPossibilities(MyBitSet newPossibilities) {
		// Any change to the bits makes the cell unsolved and clears its value, even for a solved
		// or given cell. Equal bits change nothing and fire no event.
		if (_possibilities._bits != newPossibilities._bits) {
			int oldState = _state;
			int oldValue = _value;
			int oldPossibilities = _possibilities._bits;
			_state = STATE_UNSOLVED;
			_value = VALUE_UNSOLVED;
			_possibilities._bits = newPossibilities._bits;
			fireCellChanged(oldState,oldValue,oldPossibilities);
			return true;
		}
		return false;
	}


	/** True iff val is in the set of possible values. */
	public boolean hasPossibility(int val) {
		return _possibilities.contains(val);
	}


	/** True iff any of vals' members are in the set of possible values. */
	public boolean hasPossibilities(MyNumSet vals) {
		return _possibilities.intersects(vals);
	}



	/** Returns the number of possible values in the set. */
	public int countPossibilities() {
		return _possibilities.count();
	}



	/** Removes value from the set of possible values. */
	public boolean removePossibility(int value) {
		if (_possibilities.contains(value)) {
			// The change is made on a copy so that setPossibilities can compare the old and new
			// bits and report the old ones.
			MyBitSet newPossibilities = new MyBitSet(_possibilities);
			newPossibilities.remove(value);
			return setPossibilities(newPossibilities);
		}
		return false;
	}



	/** Adds value to the set of possible values. */
	public boolean addPossibility(int value) {
		if (!_possibilities.contains(value)) {
			MyBitSet newPossibilities = new MyBitSet(_possibilities);
			newPossibilities.add(value);
			return setPossibilities(newPossibilities);
		}
		return false;
	}



	/** Toggles value in the set of possible values. Like addPossibility(aValue)
		*	if aValue was not previously in the set and otherwise like
		*	removePossibility(aValue).
		*/
	public boolean togglePossibility(int value) {
		MyBitSet newPossibilities = new MyBitSet(_possibilities);
		newPossibilities.toggle(value);
		return setPossibilities(newPossibilities);
	}



	/** Removes all members of values that are also members of the set of possible values. */
	public boolean removePossibilities(MyNumSet values) {
		if (_possibilities.intersects(values)) {
			MyBitSet newPossibilities = new MyBitSet(_possibilities);
			newPossibilities.minusSet(values);
			return setPossibilities(newPossibilities);
		}
		return false;
	}



	/** Adds all values that are not already possible to the set of possible values. */
	public boolean addPossibilities(MyNumSet values) {
		if (!values.subsetOf(_possibilities)) {
			MyBitSet newPossibilities = new MyBitSet(_possibilities);
			newPossibilities.unionSet(values);
			return setPossibilities(newPossibilities);
		}
		return false;
	}



	/** Makes the set of possible values equal to the intersection of the set
		*	of possible values and values.
		*/
	public boolean limitToPossibilities(MyNumSet values) {
		if (!_possibilities.subsetOf(values)) {
			MyBitSet newPossibilities = new MyBitSet(_possibilities);
			newPossibilities.intersectSet(values);
			return setPossibilities(newPossibilities);
		}
		return false;
	}



	/** If the value of this cell is known (ie if the cell is not unsolved)
		*	then return that value else return the lowest possible unsolved value,
		*	ie the lowest value still in this cells possibilities, or -1
		*	if _possibilities is empty.
		*/
	public int getMin() {
		if (_state != STATE_UNSOLVED) return _value;
		if (_possibilities.isEmpty()) return -1;
		return _possibilities.lowest();
	}



	/** If the value of this cell is known (ie if the cell is not unsolved)
		*	then return that value else return the highest possible unsolved value,
		*	ie the highest value still in this cells possibilities, or -1
		*	if _possibilities is empty.
		*/
	public int getMax() {
		if (_state != STATE_UNSOLVED) return _value;
		if (_possibilities.isEmpty()) return -1;
		return _possibilities.highest();
	}



	/** If newMin > the lowest possible value then remove all possibilities that
		*	are less than newMin. If newMin < the lowest possible
		*	value then add all valid possibilities from newMin to the lowest possible
		*	value to the set of possible values. If newMin == the lowest possible
		*	value then return false.
		*
		*	@see #removeInvalidPossibilities
		*/
	public boolean setMin(int newMin) {
		// Values added below the old minimum are filtered through removeInvalidPossibilities;
		// removed ones need no filtering. For example, {2,5} with setMin(4) gives {5}.
		int min = _possibilities.lowest();
		MyBitSet newPossibilities = new MyBitSet(_possibilities);

		if (newMin > min) {
			// remove possible values (min..newMin-1)
			for (int value = min; value < newMin; ++value)
				newPossibilities.remove(value);
		} else if (newMin < min) {
			// add possible values (newMin..min-1)
			for (int value = newMin; value < min; ++value)
				newPossibilities.add(value);
			removeInvalidPossibilities(newPossibilities);
		} else return false;
		return setPossibilities(newPossibilities);
	}


	/** If newMin > the lowest possible value then remove all possibilities that
		*	are less than newMin. If newMin <= the lowest possible
		*	value then do nothing.
		*/
	public boolean limitToMin(int newMin) {
		// Unlike setMin, this only ever removes values.
		int min = _possibilities.lowest();

		if (newMin > min) {
			// remove possible values (min..newMin-1)
			MyBitSet newPossibilities = new MyBitSet(_possibilities);
			for (int i = min; i < newMin; ++i)
				newPossibilities.remove(i);
			return setPossibilities(newPossibilities);
		}
		return false;
	}



	/** If newMax < the highest possible value then remove all possibilities that
		*	are greater than newMax. If newMax > the highest
		*	possible value then add all valid possibilities from the highest
		*	value up to newMax. If newMax == the highest possible value then
		*	return false.
		*
		*	@see #removeInvalidPossibilities
		*/
	public boolean setMax(int newMax) {
		// Values added above the old maximum are filtered through removeInvalidPossibilities;
		// removed ones need no filtering.
		int max = _possibilities.highest();
		MyBitSet newPossibilities = new MyBitSet(_possibilities);

		if (newMax < max) {
			// remove possible values (newMax+1..max)
			for (int i = newMax + 1; i <= max; ++i)
				newPossibilities.remove(i);
		} else if (newMax > max) {
			// add possible values (max+1..newMax)
			for (int i = max + 1; i <= newMax; ++i)
				newPossibilities.add(i);
			removeInvalidPossibilities(newPossibilities);
		} else return false;
		return setPossibilities(newPossibilities);
	}



	/** If newMax < the highest possible value then remove all possibilities that
		*	are greater than newMax. Otherwise do nothing.
		*/
	public boolean limitToMax(int newMax) {
		int max = _possibilities.highest();

		if (newMax < max) {
			// remove possible values (newMax+1..max)
			MyBitSet newPossibilities = new MyBitSet(_possibilities);
			for (int i = newMax + 1; i <= max; ++i)
				newPossibilities.remove(i);
			return setPossibilities(newPossibilities);
		}
		return false;
	}



	public static class SaveState {
		int _state;
		int _value;
		int _possibilities;
	}



	public SaveState saveInto(SaveState state) {
		if (state == null) state = new SaveState();
		state._state = _state;
		state._value = _value;
		state._possibilities = _possibilities._bits;
		return state;
	}


	/** Restores the saved state and returns whether anything needed restoring.
		*	@param swap if true, then v receives the values this Cell had
		*	before restoring.
		*/
	public boolean restoreFrom(SaveState v, boolean swap) {
		if ( _value != v._value || _state != v._state ||
							_possibilities._bits != v._possibilities) {
			int oldState = _state;
			int oldValue = _value;
			int oldPossibilities = _possibilities._bits;
			_state = v._state;
			_value = v._value;
			_possibilities._bits = v._possibilities;
			// With swap, v receives the replaced values, so a second restoreFrom with the same
			// object switches back. Buddies are not updated here.
			if (swap) {
				v._state = oldState;
				v._value = oldValue;
				v._possibilities = oldPossibilities;
			}
			fireCellChanged(oldState,oldValue,oldPossibilities);
			return true;
		}
		return false;
	}



	/** Associate the specified Constraint with the set of constraints that
		*	govern this cell.
		*/
	public void addConstraint(AbstractConstraint constraint)
	{
		_constraints.add(constraint);
		if (constraint instanceof AbstractConstraint.NoDuplicate)
		{
			_noDupConstraints.add(constraint);
			// Buddies are extended in place only if they were already built; otherwise they are
			// built on first use.
			if (_buddies != null)
			{
				_buddies.addAll( constraint._cells );
				_buddies.remove(this);
			}
		}
		if (constraint instanceof AbstractConstraint.Combinable)
			_combinableConstraints.add(constraint);
	}



	/** Dissociate the specified Constraint with the set of constraints that
		*	govern this cell.
		*/
	public void removeConstraint(AbstractConstraint constraint)
	{
		_constraints.remove(constraint);
		// Cells of the removed constraint may still share another NoDuplicate constraint with this
		// cell, so buddies are rebuilt rather than reduced.
		if (_noDupConstraints.remove(constraint) && _buddies != null)
			updateBuddies();
		_combinableConstraints.remove(constraint);
		if (constraint == _domain)  _domain = null;
		
		// When the removed constraint supplied the color, the first non-zero color among the
		// remaining constraints takes over, or 0 if none has one. Which one counts as first
		// follows HashSet order.
		if (_backgroundColor != 0 && constraint._backgroundColor == _backgroundColor) {
			_backgroundColor = 0;
			for (
					Iterator itor_constraints = _constraints.iterator();
					itor_constraints.hasNext() &&
						(_backgroundColor = ((AbstractConstraint)itor_constraints.next())._backgroundColor) == 0;
				)
				continue;
			fireBackgroundChanged();
		}
	}



	/** @return True if and only if this Cell belongs to constraint. */
	public boolean isConstrainedBy(AbstractConstraint constraint) {
		return _constraints.contains(constraint);
	}



	/** @return HashSet of Constraints that contain this Cell. */
	public HashSet getConstraints(HashSet aSet) {
		if (aSet == null) return (HashSet) _constraints.clone();
		aSet.clear();
		aSet.addAll(_constraints);
		return aSet;
	}



	/** @return HashSet of Constraints (of the given Class) that contain this Cell. */
	public HashSet getConstraints(Class aClass) {
		// Classes are compared by identity. Only exactly NoDuplicate or Combinable take the
		// precomputed sets; any other class, subclasses included, is filtered from _constraints.
		if ( aClass == ((noDuplicateClass == null)
					? (noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate"))
					: noDuplicateClass) )
			return (HashSet) _noDupConstraints.clone();
		else if ( aClass == ((combinableClass == null)
					? (combinableClass =  classForName("welvavex.AbstractConstraint$Combinable"))
					: combinableClass) )
			return (HashSet) _combinableConstraints.clone();
		else return appendConstraints( aClass,
				new HashSet( (_constraints.size() * 4 / 3) + 5 ) );
	}



	/** @return the provided HashSet with Constraints (of the given Class) that
		*	contain this Cell added to it.
		*/
	public HashSet getConstraints(Class aClass, HashSet aSet) {
		// A supplied set is cleared first, unlike appendConstraints, which only adds to it.
		if (aSet == null) {
			if ( aClass == ((noDuplicateClass == null)
						? (noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate"))
						: noDuplicateClass) )
				return (HashSet) _noDupConstraints.clone();
			else if ( aClass == ((combinableClass == null)
						? (combinableClass =  classForName("welvavex.AbstractConstraint$Combinable"))
						: combinableClass) )
				return (HashSet) _combinableConstraints.clone();
			// The capacity size*4/3+5 keeps the set under the default 0.75 load factor; for
			// example 6 constraints give 13.
			aSet = new HashSet( (_constraints.size() * 4 / 3) + 5 );
		}
		else aSet.clear();
		return appendConstraints(aClass, aSet);
	}



	/** Adds Constraints (of the given Class) that
		*	contain this Cell to the provided HashSet.
		*/
	public HashSet appendConstraints(Class aClass, HashSet aSet) {
		if ( aClass == ((noDuplicateClass == null)
					? (noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate"))
					: noDuplicateClass) ) {
			aSet.addAll(_noDupConstraints);
		} else if ( aClass == ((combinableClass == null)
					? (combinableClass =  classForName("welvavex.AbstractConstraint$Combinable"))
					: combinableClass) ) {
			aSet.addAll(_combinableConstraints);
		} else for ( Iterator itor = _constraints.iterator();  itor.hasNext(); ) {
			Object element = itor.next();
			if ( aClass.isInstance(element) ) aSet.add(element);
		}

		return aSet;
	}


	/** @return a AbstractConstraint from this Cell's _constraints that is in the given
		*	ConstraintsCollection or null if none exists or null is provided.
		*/
	public AbstractConstraint getFirstConstraintInCollection(ConstraintsCollection cc) {
		if ( cc == null ) return null;

		for ( Iterator itor_constraints = _constraints.iterator();
				itor_constraints.hasNext(); ) {
			AbstractConstraint cstr = (AbstractConstraint)itor_constraints.next();
			// With several matches, the one HashSet iteration reaches first is returned.
			if ( cstr._collection == cc ) return cstr;
		}
		return null;
	}



	/** Updates _buddies from _noDupConstraints. */
	public void updateBuddies() {
		if ( _buddies == null ) _buddies = _grid.newCellSet();
		else _buddies.clear();

		for ( Iterator itor_cstrs = _noDupConstraints.iterator();  itor_cstrs.hasNext(); )
			_buddies.addAll( ((AbstractConstraint)itor_cstrs.next())._cells );
		// Each NoDuplicate constraint of this cell contains the cell itself, so the cell is
		// removed after the union.
		_buddies.remove(this);
	}



	/** True iff this Cell is in the same NoDuplicate AbstractConstraint as cll. */
	public boolean isBuddyOfCell(CellModel cll) {
		if ( _buddies == null ) updateBuddies();
		return _buddies.contains(cll);
	}



	/** True iff this Cell is in the same specific AbstractConstraint as cll. */
	public boolean isBuddyOfCell(CellModel cll, Class aClass) {
		if ( aClass == ((noDuplicateClass == null)
					? (noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate"))
					: noDuplicateClass) )
			return isBuddyOfCell(cll);

		for (Iterator itor_cstrs = _constraints.iterator(); itor_cstrs.hasNext(); ) {
			AbstractConstraint cstr = (AbstractConstraint)itor_cstrs.next();
			// Both cells must belong to one and the same constraint of the given class.
			if ( aClass.isInstance(cstr) && cll._constraints.contains(cstr) ) return true;
		}
		return false;
	}



	/** @return the Set of Cells that are buddies (members of the same NoDuplicate
		*	AbstractConstraint) with this Cell. */
	protected GridModel.CellSet peekBuddies() {
		// This returns the cached set itself, so callers must not modify it.
		if ( _buddies == null ) updateBuddies();
		return _buddies;
	}



	/** @return the provided Set of Cells that are buddies (members of the same
		*	NoDuplicate AbstractConstraint) with this Cell.
		*/
	public GridModel.CellSet getBuddies(GridModel.CellSet aSet) {
		if ( _buddies == null ) updateBuddies();
		// A supplied set is overwritten with the buddies; otherwise a clone is returned, so the
		// cached set is not handed out.
		if ( aSet == null ) aSet = (GridModel.CellSet)_buddies.clone();
		else aSet.setSet(_buddies);
		return aSet;
	}



	/** @return the Set of Cells that are buddies (members of the same AbstractConstraint
		*	of the given Class) with this Cell.
		*/
	public GridModel.CellSet getBuddies(GridModel.CellSet aSet, Class aClass) {
		if ( aClass == ((noDuplicateClass == null)
					? (noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate"))
					: noDuplicateClass) )
			return getBuddies(aSet);

		if (aSet == null) aSet = _grid.newCellSet();
		else aSet.clear();

		for (Iterator itor_cstrs = _constraints.iterator(); itor_cstrs.hasNext(); ) {
			AbstractConstraint cstr = (AbstractConstraint)itor_cstrs.next();
			if ( aClass.isInstance(cstr) ) aSet.addAll(cstr._cells);
		}
		aSet.remove(this);
		return aSet;
	}



	/** Returns the Cells that are buddies (members of the same
		*	NoDuplicate AbstractConstraint) with this Cell and that are currently
		*	unsolved.
		*/
	public GridModel.CellSet getUnsolvedBuddies(GridModel.CellSet aSet) {
		aSet = getBuddies(aSet);
		// Only buddies that are also in the grid's unsolved set are kept.
		aSet.retainAll( _grid._unsolvedCells );
		return aSet;
	}



	/** Returns the Cells that are buddies (members of the same
		*	AbstractConstraint of the given Class) with this Cell and that are currently
		*	unsolved.
		*/
	public GridModel.CellSet getUnsolvedBuddies(GridModel.CellSet aSet, Class aClass) {
		if ( aClass == ((noDuplicateClass == null)
					? (noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate"))
					: noDuplicateClass) )
			return getUnsolvedBuddies(aSet);

		if (aSet == null) aSet = _grid.newCellSet();
		else aSet.clear();

		for (Iterator itor_cstrs = _constraints.iterator(); itor_cstrs.hasNext(); ) {
			AbstractConstraint cstr = (AbstractConstraint)itor_cstrs.next();
			// Only the unsolved cells of each matching constraint are collected.
			if ( aClass.isInstance(cstr) ) aSet.addAll(cstr._unsolvedCells);
		}
		aSet.remove(this);
		return aSet;
	}



	public interface CellListener extends EventListener {

		/** Prior to calling this, this cell's _value, possibilities
			*	and state have been changed.
			*	@param cll 	is the WelvaVex cell that changed.
			*	@param oldState	is the state before the change.
			*	@param oldValue is the value of the Cell before the change.
			*	@param oldPossibilities is the set of possibility bits before
			*								the change.
			*/
		public void cellChanged(CellModel cll,
					int oldState, int oldValue, int oldPossibilities);
	}



	public interface CellBackgroundListener extends CellListener {

		/**	@param cll 	is the WelvaVex cell whose background changed.
			*/
		public void cellBackgroundChanged(CellModel cll);
	}



	public void setRowColumn(int newRow, int newColumn) {
		if (_row != newRow || _column != newColumn) {
			_row = newRow;
			_column = newColumn;
			_index = _row * _grid._gridWidth + _column;
			// The cached name is cleared so it is rebuilt for the new position.
			displayName = null;
		}
	}


	/**
	 * The static methods below mutate these shared scratch objects, which is why they are
	 * synchronized.
	 */
	private static final java.awt.Rectangle sCellBounds = new java.awt.Rectangle (1,1);
	private static final java.awt.geom.Area sCellArea = new java.awt.geom.Area (sCellBounds);
	private static int sCellAreaTop = 0;
	private static int sCellAreaLeft = 0;
	private static final java.awt.geom.AffineTransform sCellAreaAT = new java.awt.geom.AffineTransform();

	public static synchronized java.awt.Rectangle addCellBounds(
					int row, int column, java.awt.Rectangle intoRect)  {
		// x is the column and y the row. A null intoRect yields a new rectangle; otherwise
		// intoRect grows to cover the cell.
		sCellBounds.setLocation(column, row);
		if (intoRect == null)
			intoRect = new java.awt.Rectangle(sCellBounds);
		else
			intoRect.add(sCellBounds);
		return intoRect;
	}


	public java.awt.Rectangle addCellBounds(java.awt.Rectangle intoRect) {
		return addCellBounds(_row, _column, intoRect);
	}


	public static synchronized void addSubCellArea(int row, int column,
						java.awt.geom.Area intoArea, boolean add) {
		// The shared unit Area is moved by the difference from where the previous call left it
		// instead of being rebuilt. For example, a call at row 2, column 3 followed by row 5,
		// column 1 translates by (-2, 3).
		sCellAreaAT.setToTranslation(column - sCellAreaLeft, row - sCellAreaTop);
		sCellArea.transform(sCellAreaAT);
		sCellAreaTop = row;
		sCellAreaLeft = column;
		if (add)
			intoArea.add(sCellArea);
		else
			intoArea.subtract(sCellArea);
	}


	/** Removes or adds the boundary of this cell to the given Area. */
	public void addSubCellArea(java.awt.geom.Area intoArea, boolean add) {
		addSubCellArea(_row, _column, intoArea, add);
	}


	public String getDisplayName() {
		// The name is built once and cached until the row or column changes.
		if (displayName == null) {
			ParamString pstr = new ParamString (DocFrame.resbundleCellRef, "CellLabel");
			pstr.replaceFirst ("_ROW_", GridModel.stringForRow(_row));
			pstr.replaceFirst ("_COLUMN_", GridModel.stringForColumn(_column));
			displayName = pstr.toString();
		}
		return displayName;
	}


	public String toString() {
		return getDisplayName();
	}


	public void setDomain(DomainConstraint domain) {
		if (domain == _domain)  return;
		int oldBackgroundColor = _backgroundColor;

		// The old domain is detached before the possibilities are recomputed, so its values no
		// longer restrict them. The new domain is not yet in _domain, so its values are applied by
		// the intersection below.
		if (_domain != null)  {
			// remove _backgroundColor
			_domain.removeCell(this);
			_domain = null;
			_backgroundColor = 0;
		}

		// Only unsolved cells get new possibilities; solved and given cells keep their value.
		if (_state == STATE_UNSOLVED) {
			// remove all possible values not in new _domain
			MyBitSet newPossibilities = getValidPossibilities();
			if (domain != null)
				newPossibilities.intersectSet(domain._domain);
			setPossibilities(newPossibilities);
		}

		if (domain != null) {
			domain.addCell(this);
			_backgroundColor = domain._backgroundColor;
		}
		_domain = domain;

		if (_backgroundColor != oldBackgroundColor)
			fireBackgroundChanged();
	}


	public void setBackgroundColor(int colorIndex) {
		if (_backgroundColor != colorIndex) {
			_backgroundColor = colorIndex;
			fireBackgroundChanged();
		}
	}


	/** Sets highlight=Highlighted or NotHighlighted. */
	public boolean setHighlighted(boolean highlight) {
		return setHighlighted( (highlight ? Highlighted : NotHighlighted) );
	}


	/** Sets _highlight to the given state and returns whether it changed. */
	public boolean setHighlighted(int highlight) {
		if (_highlight != highlight) {
			_highlight = highlight;
			// Highlight changes are reported through the background notification.
			fireBackgroundChanged();
			return true;
		}
		return false;
	}


	/**
	 * The write order here must match the read order in readObject.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.writeObject(_grid);
		out.writeInt(_state);
		out.writeInt(_value);
		out.writeUnshared(_possibilities);
		out.writeInt(_row);
		out.writeInt(_column);
		out.writeObject(_domain);
		GridModel.writeColor(out, _backgroundColor);
	}


	private void readObject(java.io.ObjectInputStream in)
													throws java.io.IOException, ClassNotFoundException {
		_grid = (GridModel)in.readObject();
		_state = in.readInt();
		_value = in.readInt();
		// readUnshared pairs with writeUnshared and gives this cell its own bit set object.
		_possibilities = (MyBitSet)in.readUnshared();
		_row = in.readInt();
		_column = in.readInt();
		// initTransients reads _grid, _row and _column, so it runs after they are read. Constraint
		// sets, listeners and buddies then start empty, and _highlight is NotHighlighted.
		initTransients();
		_domain = (DomainConstraint)in.readObject();
		_backgroundColor = GridModel.readColor(in);
	}


	static final long serialVersionUID = 1L;



	/** For checking consistency after AbstractConstraint change.
		*	May be overridden to do more checking.
		*/
	public void checkConflicts() throws GridModel.ConflictException {
		// A cell with no possibilities left is always a conflict.
		if ( _possibilities.isEmpty() )
			throw new EmptyPossibilitiesException();

		if ( _domain != null ) {
			_domain.checkConflicts(this);
		}
	}


	public void checkGiven() throws GivenValueException {
		if ( _state == STATE_GIVEN )
			throw new GivenValueException();
	}


	public class EmptyPossibilitiesException extends GridModel.ConflictException {
		public EmptyPossibilitiesException() {
			super("Cannot remove all possibilities of "+ CellModel.this.getDisplayName());
		}

		public String getLocalizedMessage() {
			ParamString pstr = new ParamString ( "EmptyPossibilitiesException" );
			pstr.replaceFirst ("_CELL_", CellModel.this.getDisplayName());
			return pstr.toString();
		}
	}


	public class GivenValueException extends GridModel.ConflictException {
		public GivenValueException() {
			super("Cannot change the given value of "+ CellModel.this.getDisplayName());
		}

		public String getLocalizedMessage() {
			ParamString pstr = new ParamString ( "GivenValueException" );
			pstr.replaceFirst ("_CELL_", CellModel.this.getDisplayName());
			return pstr.toString();
		}
	}


	static Comparator getRowColumnComparator() {
		if ( sRowColumnComparator == null )
			sRowColumnComparator = new RowColumnComparator();
		return sRowColumnComparator;
	}



	private static RowColumnComparator sRowColumnComparator;


	/** Compares two Cells by row then column. */
	private static class RowColumnComparator implements Comparator {
		
		public int compare(Object cell1, Object cell2) {
			// Row decides the order; column only breaks ties.
			int rowDiff = ((CellModel)cell1)._row - ((CellModel)cell2)._row;
			if (rowDiff != 0) return rowDiff;
			return ((CellModel)cell1)._column - ((CellModel)cell2)._column;
		}
		
	}



	static Class noDuplicateClass, combinableClass;

	/** Loads the named class, failing with a NoClassDefFoundError. */
	static Class classForName (String name) {

		try {

			return Class.forName(name);

		} catch ( ClassNotFoundException cnfExc ) {

			// The checked exception becomes a NoClassDefFoundError with the original as cause, so
			// callers need not declare it.
			throw (NoClassDefFoundError)( new NoClassDefFoundError() ).initCause(cnfExc);

		}

	}


}
