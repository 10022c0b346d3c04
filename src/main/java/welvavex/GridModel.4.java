/*
 * Keeps a grid's constraints and the allowed values, and indexes cells by the possibility values
 * they still hold. Callers query the constraint set by class, by member cells or by overlap, and
 * null collection arguments fall back to the whole-grid _constraints. Buddy queries combine each
 * cell's own buddy sets, by intersection or by union. Constraint collections, combiners,
 * innies-outies groups, the IntValues key and the sum and product strings are all built on first
 * use and then kept. Static and instance helpers turn value indexes, coordinate bitmasks and cell
 * collections into display strings, using letters from resource strings.
 */
package welvavex;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  A GridModel object represents the set of AbstractConstraint relationships between cells within the grid,
 *  together with the values allowed in the grid and lookups of cells by possible value.
 */
public class GridModel
		implements ConstraintsCollection.CollectionListener, CellModel.CellListener, Serializable {

	/**
	 * _gridSize is the number of value indexes: getValuesByCellCount makes one entry per index
	 * below it, and the innies-outies list is started with half of it. Width and height size the
	 * bitmap used for cell labels.
	 */
	int                                         _gridSize;
	int                                         _gridWidth;
	int                                         _gridHeight;

	transient String[]                          _allValues;              // The values allowed in this grid, as strings
	/**
	 * Kept sorted so that bitForNumber can binary-search it, and shared by reference with the
	 * IntValues key.
	 */
	transient int[]                             _intValues;              // The values allowed in this grid, as sorted ints
	transient IntValues                         _intValuesKey;           // A safe way to lookup a GridModel by _intValues

	transient int                               _eachOneSum;             // Sum of all legal values
	transient long                              _eachOneProduct;         // Product of all legal values
	transient String                            _eachOneSumStr;          // String representation of _eachOneSum
	transient String                            _eachOneProductStr;      // String representation of _eachOneProduct

	/**
	 * Each _cellsWithValue entry is indexed by value index and holds the cells that still allow
	 * that value; most possibility queries here read it directly instead of scanning cells.
	 */
	transient CellSet                           _unsolvedCells;
	transient CellSet[]                         _cellsWithValue;

	/**
	 * Used as the default whenever a query method is handed a null collection of constraints.
	 */
	transient Set                               _constraints;
	transient ConstraintsCollection             _atMostOneOf;
	transient ConstraintsCollection             _atLeastOneOf;
	transient ConstraintsCollection             _uniqueRect;

	/**
	 * Combiners cached by their CellSet key; see getCombiner.
	 */
	transient HashMap                           _allCombiners;
	transient InniesOutiesGroupList             _ioGroups;

              /**
               * Scratch bitmap reused by every getCellsListLabel call, so it is cleared at the
               * start of each call rather than reallocated.
               */
              private MyBitMap                  cellsListLabelBits;      // For getCellsListLabel

	/**
	 *  Holder for the int values of a grid that can act as a Map key.
	 */
	public static class IntValues {

		/**
		 * Holds the grid's own array, not a copy, so the key follows any later change to that
		 * array while the hash stays fixed.
		 */
		private final int[]     _intValues;
		private final int       _hash;

		/**
		 * The hash mixes the value sum with the value count shifted past the low bits. For
		 * example, values 1 to 9 sum to 45, and 45 ^ (9 << 16) = 589869.
		 */
		IntValues(GridModel gridView) {
			_intValues = gridView._intValues;
			_hash      = gridView._eachOneSum ^ (_intValues.length << 16);
		}

		public int hashCode() {
			return _hash;
		}

		/**
		 *  Important for Map key
		 */
		public boolean equals(Object obj) {
			// Equality compares array contents, so two grids with the same sorted values give
			// equal keys and find the same Map entry.
			return (obj instanceof IntValues) ? Arrays.equals(this._intValues, ((IntValues)obj)._intValues) : false;
		}
	}

	/**
	 *  Thrown when the GridModel design is inconsistent.
	 */
	public static class DesignException extends ConflictException {

		public DesignException(String message) {
			super(message);
		}

		public DesignException(String message, Throwable cause) {
			super(message, cause);
		}

		public DesignException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 *  Add an XOrNotYInference to the "atMostOneOf" constraints collection.
	 *
	 * @return XOrNotYInference
	 */
	public XOrNotYInference addXOrNotY(Collection xCells, int y, int z) {
		// The collection is fetched or made only on first use. The checked DesignException is
		// wrapped because this method does not declare it.
		if (_atMostOneOf == null) {
			try {
				_atMostOneOf = getMakeConstraintsCollection("atMostOneOf");
			} catch (DesignException e) {
				throw new RuntimeException(e);
			}
		}
		// The new inference is handed this grid and the cells before it is added, so the
		// collection holds it as soon as it exists.
		XOrNotYInference constraint = new XOrNotYInference(this, xCells, y, z);
		_atMostOneOf.addConstraint(constraint);
		return constraint;
	}

	/**
	 *  Add an AtLeastOneOfInference to the "atLeastOneOf" constraints collection.
	 *
	 * @return AtLeastOneOfInference
	 */
	public AtLeastOneOfInference addAtLeastOneOf(Collection atLeastOneOf, MyNumSet vpossiblities) {
		if (_atLeastOneOf == null) {
			try {
				_atLeastOneOf = getMakeConstraintsCollection("atLeastOneOf");
			} catch (DesignException e) {
				throw new RuntimeException(e);
			}
		}
		AtLeastOneOfInference constraint = new AtLeastOneOfInference(this, atLeastOneOf, vpossiblities);
		_atLeastOneOf.addConstraint(constraint);
		return constraint;
	}

	/**
	 *  Returns a List of all unique rectangle constraints defined for this GridModel.
	 *
	 * @return List
	 */
	public List getUniqueRects() {
		// Grids that are not a kind of Latin square get the shared, unmodifiable empty list and
		// never build the collection.
		if (!isKindOfLatinSquare())
			return Collections.EMPTY_LIST;
		// A collection that is missing or marked user-defined is replaced by one rebuilt from the
		// grid, so a user-defined unique-rect set is never returned.
		if ((_uniqueRect == null) || _uniqueRect.isUserDefined()) {
			try {
				_uniqueRect = rebuildConstraintsCollection("uniqueRect", 2, null);
			} catch (DesignException e) {
				throw new RuntimeException(e);
			}
		}
		// Returns the collection's own list, not a copy, so callers see later rebuilds only
		// through a new call.
		return _uniqueRect._constraints;
	}

	/**
	 *  Quick test to determine whether the grid has any constraints of a certain class
	 *
	 * @param type Class
	 * @return boolean
	 *
	 * @see #_constraints
	 */
	public boolean hasConstraintsOfClass(Class type) {
		return hasConstraintsOfClass(_constraints, type);
	}

	/**
	 *  Test to determine whether a collection has any constraints of a certain class
	 *
	 * @param collection List or Collection
	 * @param type Class
	 * @return boolean
	 */
	public synchronized boolean hasConstraintsOfClass(Collection collection, Class type) {
		// A null collection means the whole grid. The scan stops at the first instance of the
		// class.
		if (collection == null)
			collection = _constraints;
		for (Iterator i = collection.iterator(); i.hasNext(); )
			if (type.isInstance(i.next()))
				return true;
		return false;
	}

	/**
	 *  Get a Collection of constraints assignable to a class from all the constraints in the grid
	 *
	 * @param type Class
	 * @return Collection
	 *
	 * @see #_constraints
	 */
	public HashSet getConstraintsOfClass(Class type) {
		return (HashSet)getConstraintsOfClass(_constraints, type, null);
	}

	/**
	 *  Get a Collection of constraints assignable to a class from a Collection of constraints
	 *
	 * @param collection List or Collection
	 * @param type Class
	 * @return Collection
	 */
	public HashSet getConstraintsOfClass(Collection collection, Class type) {
		return (HashSet)getConstraintsOfClass(collection, type, null);
	}

	/**
	 *  Populate a Collection with constraints assignable to a class from a Collection of constraints
	 *
	 * @param collection List or Collection
	 * @param type Class
	 * @return Collection
	 */
	public Collection getConstraintsOfClass(Collection collection, Class type, Collection selected) {
		// A caller-supplied collection is cleared and refilled, so the same object is returned.
		// When selected is null a new HashSet is made, which is why the two-argument overloads can
		// cast the result to HashSet.
		if (selected == null)
			selected = new HashSet();
		else
			selected.clear();
		if (collection == null)
			collection = _constraints;
		for (Iterator i = collection.iterator(); i.hasNext(); ) {
			Object o = i.next();
			if (type.isInstance(o))
				selected.add(o);
		}
		return selected;
	}

	/**
	 *  Populate a Collection with constraints assignable to a class from a Collection of constraints
	 *  whose unsolved cells are not empty and are all contained within another Collection of cells.
	 *
	 * @param collection List or Collection
	 * @param type Class
	 * @param cells Collection
	 * @return Collection
	 */
	public Collection getConstraintsOfClass(Collection collection, Class type, Collection selected, Collection cells) {
		if (selected == null)
			selected = new HashSet();
		else
			selected.clear();
		if (collection == null)
			collection = _constraints;
		for (Iterator i = collection.iterator(); i.hasNext(); ) {
			Object o = i.next();
			if (type.isInstance(o)) {
				AbstractConstraint constraint= (AbstractConstraint) o;
				// Constraints with no unsolved cells left are skipped. The rest are kept only when
				// every one of their unsolved cells lies inside cells.
				if (!constraint._unsolvedCells.isEmpty()) {
					if (cells.containsAll(constraint._unsolvedCells))
						selected.add(o);
				}
			}
		}
		return selected;
	}

	/**
	 *  Get the AbstractConstraint from a collection whose firstCell is the cell at the given row and column.
	 *
	 * @param startRow int
	 * @param startCol int
	 * @param constraints Collection
	 * @return AbstractConstraint
	 */
	public AbstractConstraint getFirstConstraintAtTopLeft(int startRow, int startCol, Collection constraints) {
		// Searches the constraints of the top-left cell rather than the collection, because a
		// constraint starting there must include that cell. Returns null when there is no
		// collection or no such cell.
		if (constraints == null)
			return null;
		CellModel firstCell = getCellAtRowColumn(startRow, startCol);
		if (firstCell == null)
			return null;
		// Returns the first match in the cell's constraint iteration order, even if several
		// constraints in the collection start at that cell.
		for (Iterator i = firstCell._constraints.iterator(); i.hasNext(); ) {
			AbstractConstraint constraint = (AbstractConstraint)i.next();
			if (firstCell == constraint.firstCell()) {
				if (constraints.contains(constraint)) {
					return constraint;
				}
			}
		}
		return null;
	}

	/**
	 *  Get the constraints of a cell, optionally restricted to a collection of constraints.
	 *
	 * @param cell CellModel
	 * @param constraints Collection
	 * @return HashSet
	 */
	public HashSet getConstraintsOfCell(CellModel cell, Collection constraints) {
		// Without a restriction the result is a new set holding all of the cell's constraints.
		if (constraints == null)
			return new HashSet(cell._constraints);
		HashSet selected = new HashSet();
		for (Iterator i = cell._constraints.iterator(); i.hasNext(); ) {
			AbstractConstraint abstractConstraint = (AbstractConstraint)i.next();
			if (constraints.contains(abstractConstraint))
				selected.add(abstractConstraint);
		}
		return selected;
	}

	/**
	 * Get the constraints of a cell assignable to a class, optionally restricted to a collection of constraints.
	 *
	 * @param cell CellModel
	 * @param constraints Collection
	 * @param type Class
	 * @param selected HashSet to populate else new HashSet
	 * @return HashSet
	 */
	public HashSet getConstraintsOfCell(CellModel cell, Collection constraints, Class type, HashSet selected) {
		// When there is no restriction the work goes to the cell's own class filter, and selected
		// is passed on to it.
		if (constraints == null)
			return cell.getConstraints(type, selected);
		if (selected != null)
			selected.clear();
		else
			selected = new HashSet();
		for (Iterator i = cell._constraints.iterator(); i.hasNext(); ) {
			Object obj = i.next();
			if (type.isInstance(obj) && constraints.contains(obj))
				selected.add(obj);
		}
		return selected;
	}

	/**
	 *  Get the constraints that contain all of a collection of cells.
	 *
	 * @param cells Collection of CellModel
	 * @return HashSet
	 */
	public HashSet getConstraintsOfCells(Collection cells) {
		return getConstraintsOfCells(cells, (Collection)null);
	}


	/**
	 *  Get the constraints that contain all of a collection of cells, optionally restricted to a collection of constraints.
	 *
	 * @param cells Collection of CellModel
	 * @param constraints Collection
	 * @return HashSet
	 *
	 * @see #getConstraintsOfCell(CellModel, Collection)
	 */
	public HashSet getConstraintsOfCells(Collection cells, Collection constraints) {
		// Any constraint holding all the cells must hold the first one, so the search starts from
		// that cell's constraints and drops those missing any other cell.
		if (cells.isEmpty())
			return new HashSet();
		CellSet cellSet;
		// Converted to a CellSet so that firstCell() and a set-based containsAll are available.
		if (cells instanceof CellSet)
			cellSet = (CellSet)cells;
		else
			cellSet = new CellSet(cells);
		HashSet selected = getConstraintsOfCell(cellSet.firstCell(), constraints);
		for (Iterator i = selected.iterator(); i.hasNext(); ) {
			AbstractConstraint constraint = (AbstractConstraint)i.next();
			if (!constraint._cells.containsAll(cellSet))
				i.remove();
		}
		return selected;
	}

	/**
	 * Get the constraints assignable to a class that contain all of a collection of cells.
	 * @param cells Collection of CellModel
	 * @param constraints Collection
	 * @param type Class
	 * @param selected HashSet to populate
	 * @return HashSet
	 */
	public HashSet getConstraintsOfCells(Collection cells, Collection constraints, Class type, HashSet selected) {
		if (selected != null)
			selected.clear();
		else
			selected = new HashSet();
		// An empty cell collection returns the cleared or new selected set, not null.
		if (cells.isEmpty())
			return selected;
		CellSet cellSet;
		if (cells instanceof CellSet)
			cellSet = (CellSet)cells;
		else
			cellSet = new CellSet(cells);
		// Result is the same set as selected, filled with the first cell's constraints of the
		// class and then filtered in place.
		HashSet result = getConstraintsOfCell(cellSet.firstCell(), constraints, type, selected);
		for (Iterator i = result.iterator(); i.hasNext(); ) {
			AbstractConstraint constraint = (AbstractConstraint)i.next();
			if (!constraint._cells.containsAll(cellSet))
				i.remove();
		}
		return result;
	}

	/**
	 * Get a set of constraints assignable to a class for each of a collection of cells, provided the
	 * constraint contains a minimum number of these cells.
	 * @param cells Collection of CellModel
	 * @param constraints Collection
	 * @param type Class
	 * @param minCellsInCommon int
	 * @param allConstraints HashSet to populate
	 * @return HashSet
	 */
	public HashSet getAllConstraintsOfCells(Collection cells, Collection constraints, Class type, int minCellsInCommon, HashSet allConstraints) {
		if (allConstraints != null)
			allConstraints.clear();
		else
			allConstraints = new HashSet();
		// checkedOnce keeps each constraint to one evaluation even when it is reached through
		// several cells. It is added to only after the class test passes.
		HashSet checkedOnce = new HashSet();
		for (Iterator i = cells.iterator(); i.hasNext(); ) {
			CellModel cell = (CellModel)i.next();
			for (Iterator k = cell._constraints.iterator(); k.hasNext(); ) {
				Object obj = k.next();
				if ( type.isInstance(obj) &&
				     checkedOnce.add(obj) &&                              // Check each constraint only once
				     ((constraints == null) || constraints.contains(obj)) &&
				     cellsIntersectsAtLeast(cells, ((AbstractConstraint)obj)._cells, minCellsInCommon))
				{
					allConstraints.add(obj);
				}
			}
		}
		return allConstraints;
	}

	/**
	 * Returns the common buddies of a collection of cells.
	 * @param cells Collection
	 * @param vectorBuddies CellSet to populate else new CellSet
	 * @return CellSet
	 */
	public CellSet getBuddiesOfCells(Collection cells, CellSet vectorBuddies) {
		return getBuddiesOfCells(cells, vectorBuddies, AbstractConstraint.NoDuplicate.class);
	}

	/**
	 *  Calculates the common buddies of a collection of cells.
	 *
	 * @param cells Collection
	 * @param vectorBuddies CellSet to populate else new CellSet
	 * @param kindOfConstraint Class
	 * @return CellSet
	 */
	public CellSet getBuddiesOfCells(Collection cells, CellSet vectorBuddies, Class kindOfConstraint) {
		if (vectorBuddies != null)
			vectorBuddies.clear();
		else
			vectorBuddies = newCellSet();
		// tmpBuds starts as the output set, so the first cell's buddies are written straight into
		// the result.
		CellSet tmpBuds = vectorBuddies;

		// Intersect the buddies of all the cells
		for (Iterator i = cells.iterator(); i.hasNext(); ) {
			// When getBuddies hands back the same set it was given (the first pass), that set
			// already holds the first cell's buddies. tmpBuds is then cleared to null so that
			// later cells fill a separate set, which is intersected into the result.
			tmpBuds = ((CellModel)i.next()).getBuddies(tmpBuds, kindOfConstraint);
			if (tmpBuds == vectorBuddies)
				tmpBuds = null;
			else {
				vectorBuddies.retainAll(tmpBuds);
				// Once the intersection is empty no later cell can add to it, so the loop stops
				// early.
				if (vectorBuddies.isEmpty())
					break;
			}
		}
		return vectorBuddies;
	}

	/**
	 *  Get the common unsolved buddies for a Collection of cells.
	 *
	 * @param cells Collection
	 * @param vectorBuddies CellSet to populate else new CellSet
	 * @return CellSet
	 */
	public CellSet getUnsolvedBuddiesOfCells(Collection cells, CellSet vectorBuddies) {
		return getUnsolvedBuddiesOfCells(cells, vectorBuddies, AbstractConstraint.NoDuplicate.class);
	}

	/**
	 *  Get the common unsolved buddies for a Collection of cells for constraints assignable to a Class.
	 *
	 * @param cells Collection
	 * @param vectorBuddies CellSet to populate else new CellSet
	 * @param kindOfConstraint Class
	 * @return CellSet
	 */
	public CellSet getUnsolvedBuddiesOfCells(Collection cells, CellSet vectorBuddies, Class kindOfConstraint) {
		if (vectorBuddies != null)
			vectorBuddies.clear();
		else
			vectorBuddies = newCellSet();
		// Uses the same first-pass and scratch-set scheme as getBuddiesOfCells, but asks each cell
		// for its unsolved buddies only.
		CellSet tmpBuds = vectorBuddies;

		// Intersect the buddies of all the cells
		for (Iterator i = cells.iterator(); i.hasNext(); ) {
			tmpBuds = ((CellModel)i.next()).getUnsolvedBuddies(tmpBuds, kindOfConstraint);
			if (tmpBuds == vectorBuddies) {
				tmpBuds = null;
			} else {
				vectorBuddies.retainAll(tmpBuds);
				if (vectorBuddies.isEmpty())
					break;
			}
		}
		return vectorBuddies;
	}

	/**
	 *  Gets all unsolved buddies of a Collection of cells for constraints assignable to a Class,
	 *  excluding the cells themselves.
	 *
	 * @param cells Collection
	 * @param vectorBuddies CellSet to populate else new CellSet
	 * @param kindOfConstraint Class
	 * @return CellSet
	 */
	public CellSet getAllUnsolvedBuddiesOfCells(Collection cells, CellSet vectorBuddies, Class kindOfConstraint) {
		if (vectorBuddies != null)
			vectorBuddies.clear();
		else
			vectorBuddies = newCellSet();
		// Same scratch-set scheme as the intersecting versions, but each later cell's buddies are
		// added to the result instead of intersected with it.
		CellSet tmpBuds = vectorBuddies;

		// Put all of the buddies of all the cells into a single CellSet
		for (Iterator i = cells.iterator(); i.hasNext(); ) {
			tmpBuds = ((CellModel)i.next()).getUnsolvedBuddies(tmpBuds, kindOfConstraint);
			if (tmpBuds == vectorBuddies)
				tmpBuds = null;
			else
				vectorBuddies.addAll(tmpBuds);
		}
		// The input cells are taken out last, because one input cell can be a buddy of another and
		// would otherwise show up in the union.
		vectorBuddies.removeAll(cells);
		return vectorBuddies;
	}

	/**
	 *  Returns true if all of the cells are buddies of each other.
	 *
	 * @param cells Collection
	 * @return boolean
	 */
	public boolean areCellsBuddies(Collection cells) {
		int num = cells.size();
		// Zero or one cell has no pairs to check, so the result is true.
		if (num < 2)
			return true;        // Always true
		// Copied to an array so that each unordered pair (i, k with k > i) is tested exactly once.
		CellModel[] cells2 = (CellModel[])cells.toArray(new CellModel[num]);
		for (int i= 0; i < (num-1); i++) {
			CellModel cell1 = cells2[i];
			for (int k= i+1; k < num; k++)
				if (!cell1.isBuddyOfCell(cells2[k]))
					return false;
		}
		return true;
	}

	/**
	 *  Returns true if all of the cells are buddies of each other
	 *  for constraints assignable to a class
	 *
	 * @param cells Collection
	 * @param type Class
	 * @return boolean
	 */
	public boolean areCellsBuddies(Collection cells, Class type) {
		int num = cells.size();
		if (num < 2)
			return true;        // Always true
		CellModel[] cells2 = (CellModel[])cells.toArray(new CellModel[num]);
		for (int i= 0; i < (num-1); i++) {
			CellModel cell1 = cells2[i];
			for (int k= i+1; k < num; k++)
				if (!cell1.isBuddyOfCell(cells2[k], type))
					return false;
		}
		return true;
	}

	/**
	 *  Returns the longest chain of successive non-buddy pairs in a Collection of cells.
	 *
	 * @param cells Collection
	 * @return int
	 */
	public int getMaxRepeat(Collection cells) {
		int num = cells.size();
		// Fewer than two cells cannot form a pair, so the result is 0.
		if (num < 2)
			return 0;
		CellModel[] cells2 = (CellModel[])cells.toArray(new CellModel[num]);
		return getMaxRepeat(cells2, 0);
	}

	/**
	 *  Recursive subroutine for getMaxRepeat(Collection)
	 *
	 * @param cells CellModel []
	 * @param pos int
	 * @return int
	 */
	private int getMaxRepeat(CellModel[] cells, int pos) {
		int numRecurs = 0;
		// For each non-buddy pair (i, k) from pos onward, the count is 1 plus the best chain that
		// continues from k. With three cells A, B, C where no two are buddies, A–B leads to B–C,
		// which leads to 0, giving 2. If every pair is buddies the result is 0.
		for (int i= pos; i < cells.length-1; i++) {
			CellModel cell1 = cells[i];
			for (int k= i+1; k < cells.length; k++)
				if (!cell1.isBuddyOfCell(cells[k]))
					numRecurs= Math.max(numRecurs, 1 + getMaxRepeat(cells, k));
		}
		return numRecurs;
	}

	/**
	 *  Get the set of cells that contain a given possibility value.
	 *
	 * @param possibility int
	 * @param vectorCells CellSet to populate else a clone
	 * @return CellSet
	 *
	 * @see #_cellsWithValue
	 */
	public CellSet getCellsWithPossibility(int possibility, CellSet vectorCells) {
		// With no target set the caller gets a clone, so the shared _cellsWithValue entry is never
		// handed out. Otherwise the target's contents are replaced with the entry's.
		if (vectorCells == null)
			return (CellSet)_cellsWithValue[possibility].clone();
		vectorCells.setSet(_cellsWithValue[possibility]);
		return vectorCells;
	}

	/**
	 *  Get the set of cells that contain at least one of the given possibility values.
	 *
	 * @param possibilities MyBitSet
	 * @param vectorCells CellSet to populate else new CellSet
	 * @return CellSet
	 *
	 * @see #getCellsWithPossibility(int, CellSet)
	 */
	public CellSet getCellsWithPossibilities(MyBitSet possibilities, CellSet vectorCells) {
		if (vectorCells == null)
			vectorCells = newCellSet();
		else
			vectorCells.clear();
		// Walks the set bits from lowest up, and next returns a negative number after the last
		// one. The result is the union of the cell sets for those values.
		for(int val= possibilities.lowest(); val >= 0 ; val= possibilities.next(val+1)) {
			vectorCells.addAll(_cellsWithValue[val]);
		}
		return vectorCells;
	}

	/**
	 *  Returns an int array with one entry per value, sorted from lowest to highest
	 *  number of unsolved cells that contain each value. Each entry is (count << 8) | value.
	 *
	 * @return int[_gridSize]
	 *
	 * @see #_cellsWithValue
	 */
	public int[] getValuesByCellCount() {
		int[] countCells = new int[_gridSize];
		for (int i= 0; i<_gridSize; i++)
			countCells[i]= (_unsolvedCells.countIntersections(_cellsWithValue[i]) << 8) | i;
		Arrays.sort(countCells);
		return countCells;
	}

	/**
	 *  Gets the cached Combiner for a set of cells, creating it if needed.
	 *
	 * @param cells CellSet
	 * @return Combiner
	 */
	public Combiner getCombiner(CellSet cells) {
		// Looks up by CellSet equality. A new combiner has its observers attached once, when it is
		// created, before it is cached.
		Combiner combiner = (Combiner)_allCombiners.get(cells);
		if (combiner == null) {
			combiner = new Combiner(this, cells);
			combiner.addAllObservers();
			_allCombiners.put(cells, combiner);
		}
		return combiner;
	}

	/**
	 *  Returns true if any of the cells contains a particular possibility
	 *
	 * @param cells CellSet
	 * @param number int
	 * @return boolean
	 */
	public boolean cellsHavePossibility(CellSet cells, int number) {
		return cells.intersects(_cellsWithValue[number]);
	}

	/**
	 *  Keeps only the cells that contain a particular possibility.
	 *
	 * @param cells CellSet
	 * @param number int
	 * @return boolean true if the set changed
	 */
	public boolean retainCellsWithPossibility(CellSet cells, int number) {
		// Changes the caller's set in place.
		return cells.retainAll(_cellsWithValue[number]);
	}

	/**
	 *  Removes from a collection of cells those that do not have the given possibilities.
	 *
	 * @param cells Collection
	 * @param vpossiblities MyBitSet
	 * @return boolean true if any cell was removed
	 */
	public boolean retainCellsWithPossibilities(Collection cells, MyBitSet vpossiblities) {
		boolean isChanged= false;
		for (Iterator i = cells.iterator(); i.hasNext(); ) {
			// Removes through the iterator, so the collection passed in must allow removal.
			if (!((CellModel)i.next()).hasPossibilities(vpossiblities)) {
				i.remove();
				isChanged= true;
			}
		}
		return isChanged;
	}

	/**
	 *  Returns the number of cells that have the given possibilities
	 *
	 * @param cells Collection
	 * @param vpossiblities MyBitSet
	 * @return int
	 */
	public int countCellsWithPossibilities(Collection cells, MyBitSet vpossiblities) {
		int count= 0;
		for (Iterator i = cells.iterator(); i.hasNext(); ) {
			if (((CellModel)i.next()).hasPossibilities(vpossiblities))
				count++;
		}
		return count;
	}

	/**
	 *  Shared static method for calculating the bounds of a Collection of cells.
	 *
	 * @param cells Collection
	 * @return Rectangle
	 */
	public static Rectangle getBoundsOfCells(Collection cells) {
		// Starts from null, so an empty collection returns null. Otherwise each cell widens the
		// rectangle that addCellBounds returns.
		Rectangle bounds= null;
		for (Iterator j = cells.iterator(); j.hasNext(); ) {
			bounds = ((CellModel)j.next()).addCellBounds(bounds);
		}
		return bounds;
	}


	/**
	 *  Gets IOGroups for the grid.
	 *
	 * @return InniesOutiesGroupList
	 */
	public InniesOutiesGroupList getInniesOutiesGroupList() {
		if (_ioGroups == null) {
			_ioGroups = new InniesOutiesGroupList(this);
			// Built once with half the grid size, using integer division: a size of 9 gives 4.
			_ioGroups.initInniesOutiesGroups(_gridSize / 2);
		}
		return _ioGroups;
	}

	/**
	 * IOGroups for a GridModel and a given size.
	 * @param size int
	 * @return ArrayList
	 */
	public ArrayList getInniesOutiesGroups(int size) {
		// Makes sure the group list exists before it is asked for groups.
		if (_ioGroups == null)
			getInniesOutiesGroupList();
		return _ioGroups.getInniesOutiesGroups(size);
	}

	/**
	 *  Marks all IOGroups as dirty.
	 */
	public void setAllInniesOutiesGroupsDirty() {
		// Does nothing if the group list was never built.
		if (_ioGroups != null) {
			_ioGroups.setAllInniesOutiesGroupsDirty();
		}
	}

	/**
	 *  Gets IOGroup for a GridModel for a collection of cells.
	 *
	 * @param cells CellSet
	 * @return InniesOutiesGroup
	 */
	public InniesOutiesGroup getInniesOutiesGroupWithCells(CellSet cells) {
		if (_ioGroups == null)
			getInniesOutiesGroupList();
		return _ioGroups.getInniesOutiesGroupWithCells(cells);
	}

	/**
	 *  Returns a Map key for this grid's int values, created on first use.
	 * @return IntValues
	 */
	public IntValues getIntValues() {
		// Built from _intValues and _eachOneSum, so those must be set before the first call.
		if (_intValuesKey == null)
			_intValuesKey = new IntValues(this);
		return _intValuesKey;
	}

	/**
	 *  _eachOneSum is the sum of all of the cell possibility values
	 *
	 * @return String
	 */
	public String getEachOneSumStr() {
		// Cached after the first call, so a later change to _eachOneSum is not reflected.
		if (_eachOneSumStr == null)
			_eachOneSumStr = Integer.toString(_eachOneSum);
		return _eachOneSumStr;
	}

	/**
	 *  _eachOneProduct is the product of all of the cell possibility values
	 *
	 * @return String
	 */
	public String getEachOneProductStr() {
		if (_eachOneProductStr == null)
			_eachOneProductStr = Long.toString(_eachOneProduct);
		return _eachOneProductStr;
	}

	/**
	 *  Maps a value index to its string representation.
	 * @return String
	 */
	public String stringForValue(int number) {
		return _allValues[number];
	}

	/**
	 *  Maps a number to its value index in _intValues, or a negative value if not found.
	 * @return int
	 */
	public int bitForNumber(int number) {
		// Arrays.binarySearch may land on any copy of a repeated value, so the loop steps back to
		// the first one. For {1,2,2,3} and number 2 a hit at 2 becomes 1. A missing number gives
		// binarySearch's negative insertion code, which the loop leaves alone.
		int bit = Arrays.binarySearch(_intValues, number);
		// Step back to the first occurrence of a repeated value
		while ((bit > 0) && (_intValues[bit-1] == number))
			bit--;
		return bit;
	}

	/**
	 *  Get string version of a set of possible values.
	 *
	 * @param vpossiblities MyNumSet
	 * @return String
	 */
	public String stringForPossibilities(MyNumSet vpossiblities) {
		return vpossiblities.toString(_allValues);
	}

	/**
	 *  Get delimited string version of a set of possible values.
	 *
	 * @param vpossiblities MyNumSet
	 * @param delim String
	 * @return String
	 */
	public String stringForPossibilities(MyNumSet vpossiblities, String delim) {
		StringBuffer strbuf = new StringBuffer();
		MyNumSet.MyIterator iter = vpossiblities.iterator();
		int value;
		// The iterator signals the end with a negative value. hasNext decides whether a delimiter
		// follows, so none is left at the end.
		while ((value = iter.next()) >= 0) {
			strbuf.append(_allValues[value]);
			if (iter.hasNext())
				strbuf.append(delim);
		}
		return strbuf.toString();
	}

	/**
	 * Get the string representation for a row number.
	 *
	 * @param row int
	 * @return String
	 */
	public static String stringForRow(int row) {
		return stringForCoordinate("CellRows", row);
	}

	/**
	 * Get the string representation for a column number.
	 *
	 * @param column int
	 * @return String
	 */
	public static String stringForColumn(int column) {
		return stringForCoordinate("CellColumns", column);
	}

	/**
	 * Get the string representation for a group number.
	 *
	 * @param group int
	 * @return String
	 */
	public static String stringForGroup(int group) {
		return stringForCoordinate("GroupsIndexes", group);
	}

	/**
	 * Get the string representation for a coordinate, using the letters of a resource string.
	 *
	 * @param res String
	 * @param coordinate int
	 * @return String
	 *
	 * @see GridModel#stringForRow(int)
	 * @see GridModel#stringForColumn(int)
	 * @see GridModel#stringForGroup(int)
	 */
	public static String stringForCoordinate(String res, int coordinate) {
		String letters = DocFrame.getResString(res);
		// The coordinate wraps around the resource's letters. With 9 letters, coordinate 10 uses
		// index 1.
		int index= coordinate % letters.length();
		return letters.substring(index, index + 1);
	}

	/**
	 *  Gets string version of a set of row numbers.
	 *
	 * @param rows MyBitSet
	 * @return String
	 *
	 * @see #stringForColumns(MyBitSet)
	 */
	public static String stringForRows(MyBitSet rows) {
		return stringForCoordinates("CellRows", rows.longValue());
	}

	/**
	 *  Gets string version of a set of column numbers.
	 *
	 * @param columns MyBitSet
	 * @return String
	 *
	 * @see #stringForRows(MyBitSet)
	 */
	public static String stringForColumns(MyBitSet columns) {
		return stringForCoordinates("CellColumns", columns.longValue());
	}

	/**
	 *  Gets string version of a set of group numbers.
	 *
	 * @param coordinates MyBitSet
	 * @return String
	 *
	 * @see #stringForRows(MyBitSet)
	 */
	public static String stringForGroups(MyBitSet coordinates) {
        return stringForCoordinates("GroupsIndexes", coordinates.longValue());
	}

	/**
	 *  Gets string version of a set of row numbers.
	 *
	 * @param rows long
	 * @return String
	 *
	 * @see #stringForColumns(long)
	 */
	public static String stringForRows(long rows) {
		return stringForCoordinates("CellRows", rows);
	}

	/**
	 *  Gets string version of a set of column numbers.
	 *
	 * @param columns long
	 * @return String
	 *
	 * @see #stringForRows(long)
	 */
	public static String stringForColumns(long columns) {
		return stringForCoordinates("CellColumns", columns);
	}

	/**
	 *  Gets string version of a set of coordinates, one letter per coordinate, or "first..last"
	 *  for a run of more than three consecutive coordinates.
	 *
	 * @param res String
	 * @param coordinates long
	 * @return String
	 *
	 * @see #stringForRow(int)
	 */
	public static String stringForCoordinates(String res, long coordinates) {
		// An empty mask gives an empty string without a resource lookup.
		if (coordinates == 0)
			return "";
		String letters = DocFrame.getResString(res);
		StringBuffer strbuf = new StringBuffer();
		int i = MyNumSet.lowest(coordinates);
		int j = MyNumSet.count(coordinates);
		// A range form is used only for more than three members. Bits 2 to 6 give i = 2, j = 5, k
		// = 6, and 6 − 2 = 5 − 1, so the result is the letter for 2, "..", then the letter for 6.
		// Bits {0,1,2,4,5} have k − i = 5 ≠ 4, so each letter is listed.
		if (j > 3) {
			int k = MyNumSet.highest(coordinates);
			if ((k - i) == (j - 1)) {  // Consecutive run with no gaps
				int index= i % letters.length();
				strbuf.append(letters.substring(index, index + 1));
				strbuf.append("..");
				index= k % letters.length();
				strbuf.append(letters.substring(index, index + 1));
				return strbuf.toString();
			}
		}
		// Lists one letter per set bit from lowest up; next returns a negative number after the
		// highest bit.
		while (i >= 0) {
			int index= i % letters.length();
			strbuf.append(letters.substring(index, index + 1));
			i= MyNumSet.next(coordinates, i+1);
		}
		return strbuf.toString();
	}

	/**
	 *  Get a label listing a Collection of CellModel objects, grouping rows that share the same columns.
	 *
	 * @param cells Collection
	 * @return StringBuffer
	 */
	public StringBuffer getCellsListLabel(Collection cells) {
        // Uses a comma and a space as the delimiter.
        return getCellsListLabel(cells, ", ");
    }
	/**
	 * Builds a bitmap of columns per row, then forms groups. Each group joins a row's remaining
	 * columns with every later row that has all of those columns, and those columns are cleared
	 * from each joined row. Each group gives one CellLabel that lists its rows and its columns.
	 */
	public StringBuffer getCellsListLabel(Collection cells, String delim) {
		StringBuffer strbuf = new StringBuffer();
		int numCells = cells.size();
		if (numCells == 0)
			return strbuf;
		// A single cell uses its own display name instead of a row and column label.
		if (numCells == 1) {
            strbuf.append(((CellModel)cells.iterator().next()).getDisplayName());
			return strbuf;
		}

        if (cellsListLabelBits == null)
            cellsListLabelBits= MyBitMap.createBitMap(_gridWidth, _gridHeight);
        else
            cellsListLabelBits.clear();
        long rows= 0;
        long cols= 0;
		for (Iterator i = cells.iterator(); i.hasNext(); ) {
            CellModel cell= (CellModel)i.next();
            int row = cell._row;
            cellsListLabelBits.setBit(cell._column, row);
            // Rows are kept in a long mask, so row numbers must be below 64.
            rows|= (1L << row);
		}
		int lowRow = MyNumSet.lowest(rows);
		int highRow= MyNumSet.highest(rows);
        // For each low row to high row.
		for (int row= lowRow; row <= highRow; row++) {
            // 1s for columns that contain cells
            long cells2= cellsListLabelBits.getRowBits(row);
            if (cells2 == 0)
                continue;		// Skip empty rows
            if (strbuf.length() != 0)
                strbuf.append(delim);
		    long rowsInGroup= 0;
            int nextRow= row;
            // The scan starts at the current row, which always matches itself, so it always joins
            // its own group and its bits drop to zero. For cells r1c1, r1c2, r2c1, r2c2, r2c3, row
            // 1 groups rows {1,2} with columns {1,2}, then row 2's leftover {3} becomes its own
            // group.
            for (; nextRow <= highRow; nextRow++) {
                long cells3= cellsListLabelBits.getRowBits(nextRow);
                // A row joins only if it has every column in the group, not just some of them.
                if ((cells2 & cells3) == cells2) {       // All of those columns on this row
                    rowsInGroup|= 1L << nextRow;         // Add that row
                    // Clearing the used columns keeps a cell out of two labels, and rows left
                    // empty are skipped later.
                    cellsListLabelBits.setRowBits(nextRow, cells3 & ~cells2);           // Remove those columns from that row
                }
            }

            // The resource template's _ROW_ and _COLUMN_ markers are replaced with coordinate
            // strings, so a run of four or more rows or columns appears as a range.
            ParamString strCellLabel= new ParamString(DocFrame.resbundleCellRef, "CellLabel");
            strCellLabel.replaceFirst("_ROW_", GridModel.stringForCoordinates("CellRows", rowsInGroup));
            strCellLabel.replaceFirst("_COLUMN_", GridModel.stringForCoordinates("CellColumns", cells2));
            strbuf.append(strCellLabel.strBuf);
        }
		return strbuf;
	}
}
