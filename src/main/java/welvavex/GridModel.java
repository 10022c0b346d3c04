/*
 * Builds and holds the grid for a Sudoku-style puzzle: either a square grid of 4 to 31 cells per
 * side, or the union of several 9x9 sub-grids placed by an overlapping variant. The constructor
 * fixes the symbol values with their sum and product, creates the cells, and seeds cell sets that
 * track unsolved, given and per-value cells. Constraint collections come from builders registered
 * in the static initializer. RowsBuilder and ColumnsBuilder show the pattern, filling a collection
 * with one EachOneConstraint per row or column of every sub-grid. The constructor must call
 * initTransients before it creates any cell, because cell creation writes into the cell sets and
 * listener state allocated there. Only the dimensions, variant, block sizes, collections map and
 * metadata are serialized.
 */
package welvavex;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * A GridModel object represents the set of AbstractConstraint relationships between cells within
 * the grid, together with the values allowed in the grid and lookups of cells by possible value.
 * Implements the cell and collection listener interfaces so the constructor can register the grid
 * on each cell it creates while _isObserving is set.
 */
public class GridModel implements ConstraintsCollection.CollectionListener, CellModel.CellListener, Serializable
{
	/**
	 * The constructor and getDefaultGridSize both enforce this inclusive range for the number of
	 * values per row.
	 */
	public static final int MIN_SIZE = 4;
	public static final int MAX_SIZE = 31;
	/**
	 * May be null; fireSolvedStateChanged then sends nothing.
	 */
	transient DocFrame _doc;
	/**
	 * Bounding dimensions of the whole board: both equal _gridSize for a simple grid, and are
	 * larger when sub-grids overlap. _gridWidth is the row length of the row-major _cells array (a
	 * cell at index i ends a row when i % _gridWidth equals _gridWidth - 1), and
	 * _gridWidth*_gridHeight sizes each CellSet's bit set so it covers every cell index.
	 */
	int _gridWidth;
	int _gridHeight;
	/**
	 * Side size of the grid (of each sub-grid, for overlapping variants) and the number of
	 * values: the row and column loops within a sub-grid run from 0 to _gridSize - 1, and the
	 * per-value arrays such as _cellsWithValue have one entry per value index below it. The size
	 * fields and the overlapping variant are serialized.
	 */
	int _gridSize;

	/**
	 * Null means a simple square grid; isSimpleGrid and hasSubGrids test only this field, and the
	 * builders then use sSimpleGrid. While non-null, the index-based getRowConstraint(int) and
	 * getColumnConstraint(int) return null, and lookups must go through the SubGrid overloads.
	 */
	OverlappingVariant _overlapVariant;

	/**
	 * Rectangular block size, 0 when there are no rectangular blocks: makeRectangularBlocks and
	 * BlocksBuilder set height to rows per block and width to columns per block; both become zero
	 * for user-defined or degenerate blocks, e.g. when the first jigsaw block creates the blocks
	 * collection.
	 */
	int _blockWidth;
	int _blockHeight;

	/**
	 * Sorted symbol values; slot i of every per-value array refers to _intValues[i]. Kept sorted
	 * so that bitForNumber can binary-search it, and shared by reference with the IntValues key.
	 * These are the integers written for givens in the SumoCue and SquareWisdom formats; the
	 * possibility tables compare them for equality and for a difference of one.
	 */
	transient int[] _intValues;
	transient IntValues _intValuesKey; // A safe way to lookup a GridModel by _intValues
	/**
	 * Mask with the low _gridSize bits set, one bit per value slot; size 4 gives 15 (binary 1111).
	 */
	transient MyBitSet _allPossibilities;
	// The values allowed in this grid, as strings; transient, but writeObject still writes it
	// explicitly as a list.
	transient String[] _allValues;
	/**
	 * Set when the values differ from 1..n or contain a repeat after sorting.
	 */
	transient boolean _customValues;
	transient boolean _duplicatedValues;
	/**
	 * Sum and product of all values; the default 9x9 grid gives 45 and 362880.
	 */
	transient int _eachOneSum;
	transient long _eachOneProduct;
	// String representations of _eachOneSum and _eachOneProduct
	transient String _eachOneSumStr;
	transient String _eachOneProductStr;
	/**
	 * Lazily built caches, one bit set per value index, filled by getEqualPossibilities and
	 * getConsecutivePossibilities.
	 */
	transient MyBitSet[] _eqPoss;
	transient MyBitSet[] _consPoss;
	/**
	 * Starts at -1, which is not a count of solutions: initTransients sets it, also on
	 * deserialization, where readObject then reads it from the stream's optional trailing data; a
	 * stream without it leaves -1. removeGivens sets it back to -1.
	 */
	transient int _numSolutions;

	/**
	 * Cells indexed row * _gridWidth + col (each cell's _index); entries stay null where no
	 * sub-grid covers the position. Loops skip null entries (grid layouts print a space for them,
	 * while the compact text layouts dereference every entry), and the CellSet code that marks
	 * whole ranges clears those slots again.
	 */
	transient CellModel[] _cells;
	transient CellSet _allCells;
	/**
	 * Cells reached by more than one sub-grid; a set, so a cell shared by three sub-grids appears
	 * once.
	 */
	transient CellSet _overlappingCells;
	/**
	 * Count of non-null cells; smaller than _cells.length exactly when void cells exist, whose
	 * slots must be cleared after marking a whole range.
	 */
	transient int _numCells;
	transient CellSet _unsolvedCells;
	transient CellSet _givenCells;
	/**
	 * At index i, the cells whose possibilities contain bit i; initially every cell, since any
	 * value may go anywhere at the start. Most possibility queries read it directly instead of
	 * scanning cells.
	 */
	transient CellSet[] _cellsWithValue;
	/**
	 * Cells changed since they were last validated with their constraints: filled by cellChanged
	 * and checkConsistency, emptied by checkConflicts or clearToCheck.
	 */
	transient CellSet _cellsToCheck;
	/**
	 * Every constraint of every collection, kept in step only by constraintAdded and
	 * constraintRemoved as collections report changes; the default whenever a query method is
	 * handed a null collection of constraints.
	 */
	transient Set _constraints;
	/**
	 * Constraints to (re)apply: those of the queued cells, checked after the cells themselves in
	 * checkConflicts.
	 */
	transient Set _constraintsToCheck;

	/**
	 * Not transient, unlike the typed collection fields below, so the collections survive
	 * serialization through this map. Keyed by each collection's _id (rows, columns, blocks, ...).
	 * The typed fields are shortcuts to its entries: the make methods assign them, and removal
	 * calls the builder's setGridField with null, which is how a field can go back to null.
	 * ConstraintsBuilder finds each field by reflection as "_" + id.
	 */
	HashMap _collectionsById;
	transient ExactCoverCollection _rows;
		public static final String ROWS_ID = "rows";
	transient ExactCoverCollection _columns;
		public static final String COLUMNS_ID = "columns";
	transient ExactCoverCollection _blocks;
		public static final String BLOCKS_ID = "blocks";
	transient ConstraintsCollection _diagonals;
		public static final String DIAGONALS_ID = "diagonals";
	transient ExactCoverCollection _extra_groups;
		public static final String EXTRA_GROUPS_ID = "extra_groups";
	transient ConstraintsCollection _hidden_extra_groups;
		public static final String HIDDEN_EXTRA_GROUPS_ID = "hidden_extra_groups";
	transient ExactCoverCollection _windoku;
		public static final String WINDOKU_GROUPS_ID = "windoku";
	transient ConstraintsCollection _antiChess;
		public static final String ANTI_CHESS_ID = "antiChess";
	transient ConstraintsCollection _renban;
		public static final String RENBAN_ID = "renban";
	transient SumCageCollection _cages;
		public static final String SUM_CAGES_ID = "cages";
	transient SumCageCollection _cages2;
		public static final String TWIN_CAGES_ID = "cages2";
	transient SumCageCollection _split_cages;
		public static final String SPLIT_CAGES_ID = "split_cages";
	transient ConstraintsCollection _kenken;
		public static final String KENKEN_ID = "kenken";
	transient DomainCollection _domains;
		public static final String DOMAINS_ID = "domains";
	transient ConstraintsCollection _bossdoku;
		public static final String BOSSDOKU_ID = "bossdoku";
	transient ConstraintsCollection _same_set;
		public static final String SAME_SETS_ID = "same_set";
	// Relations that applyAllConstraints reapplies until none of them reports a change.
	transient ConstraintsCollection _relations;
		public static final String LESS_THAN_ID = "relations";
	transient ConstraintsCollection _nonConsecutives;
		public static final String NON_CONSECUTIVES_ID = "nonConsecutives";
	transient ConstraintsCollection _mandatoryInclusions;
		public static final String MANDATORY_INCLUSIONS_ID = "mandatoryInclusions";
	transient ConstraintsCollection _nakedSubsets;
		public static final String NAKED_SUBSETS_ID = "nakedSubsets";
	transient ConstraintsCollection _atMostOneOf;
		public static final String AT_MOST_ONE_OF_ID = "atMostOneOf";
	transient ConstraintsCollection _atLeastOneOf;
		public static final String AT_LEAST_ONE_OF_ID = "atLeastOneOf";
	// Marked user-defined when a cell enters or leaves the given state; checkConflicts then drops
	// its constraints.
	transient ConstraintsCollection _uniqueRect;
		public static final String UNIQUE_RECT_ID = "uniqueRect";

	// Combiners cached by their CellSet key; see getCombiner.
	transient HashMap _allCombiners;
	/**
	 * May be null; when non-null, it is given every collectionChanged event before this model
	 * handles the event itself.
	 */
	transient InniesOutiesGroupList _ioGroups;

	transient File _file;
	transient String _fileName;
	/**
	 * Serialized with the grid; readObject replaces a missing value with an empty HashMap, so code
	 * after deserialization can rely on it being non-null. Each non-null entry becomes a line of
	 * '#', key and value in the plain definition format.
	 */
	Map metaData;

	public GridModel(int gridSize)
	{
		this(gridSize, null, null, null);
	}

	public GridModel(int gridSize, int[] customValues)
	{
		this(gridSize, customValues, null, null);
	}

	public GridModel(int gridSize, int[] customValues, IntRadix intRadix, OverlappingVariant overlapVariant)
	{
		// Rejects sizes outside MIN_SIZE..MAX_SIZE before any array is sized from gridSize.
		if ( !(gridSize >= MIN_SIZE && gridSize <= MAX_SIZE) ) {
			throw new IllegalArgumentException("Unsupported grid size");
		}
		_gridSize = gridSize;
		if (intRadix == null) {
			intRadix = IntRadix.getDefaultIntRadix();
		}
		if (overlapVariant == null) {
			_gridHeight = gridSize;
			_gridWidth = gridSize;
		} else {
			// Overlapping layouts are accepted only with 9x9 sub-grids.
			if (gridSize != 9) {
				throw new IllegalArgumentException("Unsupported grid size for overlapping variant");
			}
			// The bounding box starts at 9x9 and grows to the farthest global row and column
			// reached by the last local row and column of each sub-grid.
			int maxRow = gridSize - 1;
			int maxCol = gridSize - 1;
			for (int g = 0; g < overlapVariant._subGrids.length; g++) {
				OverlappingVariant.SubGrid subGrid = overlapVariant._subGrids[g];
				maxRow = Math.max(maxRow, subGrid.globalRow(gridSize-1));
				maxCol = Math.max(maxCol, subGrid.globalColumn(gridSize-1));
			}
			_gridWidth = maxCol + 1;
			_gridHeight = maxRow + 1;
			// Either global dimension above 63 is rejected.
			if ( !(_gridWidth <= 63 && _gridHeight <= 63) ) {
				throw new IllegalArgumentException("Unsupported overlapping variant size");
			}
			_overlapVariant = overlapVariant;
		}
		_allValues = new String[_gridSize];
		_duplicatedValues = false;
		_customValues = false;
		_eachOneProduct = 1l;
		if (customValues == null) {
			_intValues = new int[_gridSize];
			// Default values are 1..n, so the sum is n(n+1)/2, e.g. 9 gives 45.
			int sum = _gridSize * (_gridSize + 1)/2;
			_eachOneSum = sum;
			for (int i = 0; i < _gridSize; i++) {
				// Labels are produced by the radix, so one value may print differently under
				// another IntRadix.
				_allValues[i] = intRadix.intToStr(i + 1);
				_intValues[i] = i + 1;
				_eachOneProduct *= (long)_intValues[i];
			}
		} else {
			// The caller's array is cloned before sorting, so it is never reordered.
			_intValues = (int[]) customValues.clone();
			Arrays.sort(_intValues);
			int sum = 0;
			for (int i = 0; i < _gridSize; i++) {
				_allValues[i] = intRadix.intToStr(_intValues[i]);
				sum += _intValues[i];
				_eachOneProduct *= (long)_intValues[i];
				// Any slot not equal to its position marks custom values, e.g. {2,3,4,5} differs
				// at slot 0.
				if (_intValues[i] != i+1)
				{
					_customValues = true;
				}
				// After sorting, a repeated value sits next to its twin, e.g. {1,1,2,3} sets the
				// flag at i = 1.
				if (i > 0 && _intValues[i] == _intValues[i - 1])
				{
					_duplicatedValues = true;
				}
			}
			_eachOneSum = sum;
		}
		// Must precede cell creation: _allCells, _overlappingCells and the listener support are
		// allocated here.
		initTransients();
		metaData = new HashMap();
		_cells = new CellModel[_gridWidth * _gridHeight];
		if (overlapVariant == null)
		{
			// A simple grid has no void positions, so every slot in _cells is filled.
			_numCells = _cells.length;
			_allCells.idxSet.setRange(_numCells);
			// Row and column advance row-major, so index i always equals row * _gridWidth + col.
			int row = 0;
			int col = 0;
			for (int i = 0; i < _numCells; i++)
			{
				CellModel cell = new CellModel(this, row, col);
				_cells[i] = cell;
				// The field initializer has already set _isObserving to true when this runs, so
				// each cell gets the grid as listener.
				if (_isObserving)
				{
					cell.addCellListener(this);
				}
				col ++;
				if (col == _gridWidth)
				{
					row++;
					col = 0;
				}
			}
		}
		else
		{
			// Visits every position of every sub-grid; the first visit creates the cell, later
			// visits record it as overlapping, and positions never visited stay null.
			_numCells = 0;
			for (int g = 0; g < overlapVariant._subGrids.length; g++)
			{
				OverlappingVariant.SubGrid subGrid = overlapVariant._subGrids[g];
				for (int r = 0; r < gridSize; r++)
				{
					int row = subGrid.globalRow(r);
					for (int c = 0; c < gridSize; c++)
					{
						int col = subGrid.globalColumn(c);
						int cellIdx = row * _gridWidth + col;
						CellModel cell = _cells[cellIdx];
						if (cell == null)
						{
							CellModel cellModel = new CellModel(this, row, col);
							_cells[cellIdx] = cellModel;
							_allCells.add(cellModel);
							if (_isObserving)
							{
								cellModel.addCellListener(this);
							}
							_numCells++;
						}
						else
						{
							_overlappingCells.add(cell);
						}
					}
				}
			}
		}
		// Every existing cell starts unsolved and eligible for every value.
		_unsolvedCells.setSet(_allCells);
		for (int i = 0; i < _gridSize; i++) {
			_cellsWithValue[i].setSet(_allCells);
		}
		_collectionsById = new HashMap(ConstraintsBuilder.sBuildersById.size() + 10);
		// The constructor ends by building rows and columns, so the collections map must exist
		// first.
		makeRowsColumns();
	}

	/**
	 * Allocates the fields marked transient; the per-value arrays are sized from _gridSize, so it
	 * runs after that is set.
	 */
	private void initTransients()
	{
		listenerList = new PropertyChangeSupport(this);
		// For size 31 the shift gives 2^31 - 1 without overflowing int.
		_allPossibilities = new MyBitSet( (1<< _gridSize) - 1 );
		_allCells = newCellSet();
		_overlappingCells = newCellSet();
		_unsolvedCells = newCellSet();
		_givenCells = newCellSet();
		_cellsWithValue = new CellSet[_gridSize];
		for (int i = 0; i < _gridSize; i++) 
		{
			_cellsWithValue[i] = newCellSet();
		}
		_cellsToCheck = newCellSet();
		_constraints = new HashSet(6* _gridSize);
		_constraintsToCheck = new HashSet(6* _gridSize);
		_allCombiners = new HashMap(6* _gridSize);
		_solveFlags = new HashSet();
		_solveFlagsByValue = new HashSet[_gridSize];
		for (int i = 0; i < _gridSize; i++)
		{
			_solveFlagsByValue[i] = new HashSet();
		}
		// Starts at -1, which is not a count of solutions.
		_numSolutions = -1;
	}

	/**
	 * A stored size outside the supported range is removed from preferences and 9 is used instead,
	 * so a bad value is reported only once.
	 */
	public static int getDefaultGridSize()
	{
		int size = Prefs.getInt("gridSize", 9);
		if (size < MIN_SIZE || size > MAX_SIZE)
		{
			Prefs.remove("gridSize");
			size = 9;
		}
		return size;
	}

	public boolean isSimpleGrid() {
		return _overlapVariant == null;
	}

	public boolean hasSubGrids() {
		return _overlapVariant != null;
	}

	/**
	 * A simple grid counts as a single sub-grid.
	 */
	public int numSubGrids() {
		return _overlapVariant != null ? _overlapVariant._subGrids.length : 1;
	}

	/**
	 * True only for overlapping variants whose sub-grids leave gaps in the bounding rectangle.
	 */
	public boolean hasVoidCells() {
		return _numCells != _cells.length;
	}

	public boolean isSolved()
	{
		return _unsolvedCells.isEmpty();
	}

	public boolean hasGivens()
	{
		return ! _givenCells.isEmpty();
	}

	public int numGivens()
	{
		return _givenCells.size();
	}

	/**
	 * Returns a clone so callers can change the set without altering the grid's mask.
	 */
	public MyBitSet getAllPossibilities()
	{
		return (MyBitSet) _allPossibilities.clone();
	}

	/**
	 * Reuses the caller's set when given, avoiding an allocation; with null it behaves like the
	 * no-argument form.
	 */
	public MyBitSet getAllPossibilities(MyBitSet providedDest)
	{
		MyBitSet dest;
		if (providedDest != null) {
			providedDest.setSet(_allPossibilities);
			dest = providedDest;
		} else {
			dest = (MyBitSet) _allPossibilities.clone();
		}
		return dest;
	}

	/**
	 * A destination that is not a MyBitSet is ignored and a fresh clone is returned, so callers
	 * must use the result rather than their argument.
	 */
	public MyNumSet getAllPossibilities(MyNumSet providedDest)
	{
		MyNumSet dest;
		if (providedDest != null && (providedDest instanceof MyBitSet) ) {
			((MyBitSet) providedDest).setSet(_allPossibilities);
			dest = providedDest;
		} else {
			dest = (MyBitSet) _allPossibilities.clone();
		}
		return dest;
	}

	/**
	 * Out-of-range coordinates return null, and so do void positions inside the bounding box.
	 */
	public CellModel getCellAtRowColumn(int row, int column)
	{
		if (row < 0 || row >= _gridHeight || column < 0 || column >= _gridWidth)
		{
			return null;
		}
		return _cells[row * _gridWidth + column ];
	}

	/**
	 * Bounds are checked in local sub-grid coordinates (0..gridSize-1) and then mapped to global
	 * ones through the sub-grid.
	 */
	public CellModel getCellAtRowColumn(OverlappingVariant.SubGrid subGrid, int row, int column)
	{
		if (row < 0 || row >= _gridSize || column < 0 || column >= _gridSize)
		{
			return null;
		}
		int globalRow = subGrid.globalRow(row);
		int globalCol = subGrid.globalColumn(column);
		return _cells[globalRow * _gridWidth + globalCol];
	}

	public CellSet newCellSet()
	{
		return new CellSet();
	}

	public CellSet newCellSet(Collection other)
	{
		return new CellSet(other);
	}

	/**
	 * Copies from the other set's index bits rather than iterating its cells.
	 */
	public CellSet newCellSet(CellSet other)
	{
		return new CellSet(other.idxSet);
	}

	public CellSet newCellSet(MyBigBitSet other)
	{
		return new CellSet(other);
	}

	/**
	 * When both arguments are CellSets, the test runs on their index bitsets; any other collection
	 * falls back to a generic element comparison.
	 */
	public static boolean cellsIntersects(Collection cells1, Collection cells2)
	{
		if (cells1 instanceof CellSet && cells2 instanceof CellSet)
		{
			return ((CellSet) cells1).idxSet.intersects( ((CellSet) cells2).idxSet);
		}
		else
		{
			return Utils.collectionsIntersects(cells1, cells2);
		}
	}

	public static boolean cellsIntersects(CellSet cells1, CellSet cells2)
	{
		return cells1.idxSet.intersects(cells2.idxSet);
	}

	/**
	 * Same dispatch as cellsIntersects, but counts the shared cells.
	 */
	public static int countIntersectingCells(Collection cells1, Collection cells2)
	{
		if (cells1 instanceof CellSet && cells2 instanceof CellSet)
		{
			return ((CellSet) cells1).idxSet.countIntersections( ((CellSet) cells2).idxSet);
		}
		else
		{
			return Utils.countIntersections(cells1, cells2);
		}
	}

	public static int countIntersectingCells(CellSet cells1, CellSet cells2)
	{
		return cells1.idxSet.countIntersections(cells2.idxSet);
	}

	/**
	 * Passes when at least minimumCount cells are shared, e.g. 2 shared with minimumCount 2 is
	 * true.
	 */
	public static boolean cellsIntersectsAtLeast(Collection cells1, Collection cells2, int minimumCount)
	{
		if (cells1 instanceof CellSet && cells2 instanceof CellSet)
		{
			return ((CellSet) cells1).idxSet.countIntersections( ((CellSet) cells2).idxSet) >= minimumCount;
		}
		else
		{
			return Utils.collectionsIntersectsAtLeast(cells1, cells2, minimumCount);
		}
	}

	public static boolean cellsIntersectsAtLeast(CellSet cells1, CellSet cells2, int minimumCount)
	{
		return cells1.idxSet.countIntersections(cells2.idxSet) >= minimumCount;
	}

	/**
	 *  Holder for the int values of a grid that can act as a Map key: it makes hashCode() and
	 *  equals() easy without traversing the whole grid hierarchy.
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

// Constraints collections classes
	public static class BossdokuBuilder extends ConstraintsBuilder {
		public BossdokuBuilder() {
			super(GridModel.BOSSDOKU_ID, 
				ConstraintsCollection.class, 
				0, 260);
		}
	}

	public static class RenbansBuilder extends ConstraintsBuilder {
		public RenbansBuilder() {
			super(GridModel.RENBAN_ID, 
				ConstraintsCollection.class, 
				0, 250);
		}
	}

	/**
	 * One class serves several inference collections, each registered with its own id and index in
	 * the static initializer.
	 */
	public static class InferencesBuilder extends ConstraintsBuilder
	{
		public InferencesBuilder(String id, int collectionIndex)
		{
			super(id,
				ConstraintsCollection.class, 
				2, collectionIndex);
		}
	}

	/**
	 * Builds the column exact-cover collection.
	 */
	public static class ColumnsBuilder extends ExactCoverBuilder
	{
		public ColumnsBuilder() {
			super(GridModel.COLUMNS_ID, 0, 1, GridModel.ColumnsCoordinatesKey);
		}

		/**
		 * Clears the collection, then for each sub-grid adds one EachOneConstraint per local
		 * column, walking rows inside each column. The single cells1 set is reused, so it is
		 * cleared after every constraint. Cells shared by sub-grids join a column constraint for
		 * each sub-grid that contains them; five 9x9 sub-grids give 45 constraints.
		 */
		public void rebuildCollection(ConstraintsCollection col)
		{
			GridModel grid = col._grid;
			col.removeAllConstraints(false);

			int dim = grid._gridSize;
			CellSet cells1 = grid.newCellSet();
			OverlappingVariant overlapVariant = grid._overlapVariant;
			OverlappingVariant.SubGrid[] subGrids = overlapVariant != null? overlapVariant._subGrids : OverlappingVariant.sSimpleGrid;
			for (int g = 0; g < subGrids.length; g++)
			{
				OverlappingVariant.SubGrid subGrid = subGrids[g];

				for (int x = 0; x < dim; x++)
				{
					for (int y = 0; y < dim; y++)
					{
						cells1.add(grid.getCellAtRowColumn(subGrid, y, x));
					}
					EachOneConstraint constraint = new EachOneConstraint(cells1, grid);
					col.addConstraint(constraint);
					cells1.clear();
				}
			}
		}
	}

	/**
	 * Builds the row exact-cover collection.
	 */
	public static class RowsBuilder extends ExactCoverBuilder
	{
		public RowsBuilder() {
			super(GridModel.ROWS_ID, 0, 0, GridModel.RowsCoordinatesKey);
		}

		/**
		 * Mirrors the columns builder with loops swapped, so each constraint holds one local row
		 * of a sub-grid.
		 */
		public void rebuildCollection(ConstraintsCollection col)
		{
			GridModel grid = col._grid;
			col.removeAllConstraints(false);

			int dim = grid._gridSize;
			CellSet cells1 = grid.newCellSet();
			OverlappingVariant overlapVariant = grid._overlapVariant;
			OverlappingVariant.SubGrid[] subGrids = overlapVariant != null? overlapVariant._subGrids : OverlappingVariant.sSimpleGrid;
			for (int g = 0; g < subGrids.length; g++)
			{
				OverlappingVariant.SubGrid subGrid = subGrids[g];

				// Constraints are added sub-grid by sub-grid and row by row, so row y of sub-grid
				// g sits at position g*dim + y, the layout getDisplayName decodes.
				for (int y = 0; y < dim; y++)
				{
					for (int x = 0; x < dim; x++)
					{
						cells1.add(grid.getCellAtRowColumn(subGrid, y, x));
					}
					EachOneConstraint constraint = new EachOneConstraint(cells1, grid);
					col.addConstraint(constraint);
					cells1.clear();
				}
			}
		}
	}

	/**
	 * The property name is the collection id; an addition fires (id, null, collection) and a
	 * removal fires (id, collection, null).
	 */
	transient PropertyChangeSupport listenerList;
	/**
	 * True while this model and its constraints listen to the cells; it guards repeated add and
	 * remove calls. Checked while cells are created (when false, new cells get no listener) and by
	 * constraintAdded (when false, it links the new constraint to its cells but does not attach its
	 * observers). Field initializers are skipped when an instance is deserialized, so readObject
	 * sets this explicitly just before calling addAllObservers.
	 */
	private transient boolean _isObserving = true;
	/**
	 * Set only for the duration of restoreFrom; the previous value is put back, so nested restores
	 * keep the outer flag.
	 */
	transient boolean _isRestoring = false;

	/**
	 * Names of solver steps already done for the whole grid, with a set per value index. Clearing
	 * an entry makes that step run again; cellChanged clears the set of each value whose
	 * possibility bit changed in a cell.
	 */
	transient HashSet _solveFlags;
	transient HashSet[] _solveFlagsByValue;

	public static final String NakedSubsetsDone = "NakedSubsetsDone";

	// scratch index set reused by transformCellSet()
	private static MyBigBitSet sTmpIdxSet;
	// indexed by grid order minus 4
	private static final byte[] sBlockHeightBySize;

	public static final String kAdjacent = "adjacent";
	public static final String kChessFerz = "ferz";
	public static final String kChessKing = "king";
	public static final String kChessKnight = "knight";
	public static final String kChessCamel = "camel";
	public static final String kChessGiraffe = "giraffe";
	public static final String kChessOstrich = "ostrich";
	public static final String kChessFlamingo = "flamingo";
	public static final String kChessElephant = "elephant";
	public static final String kChessZebra = "zebra";
	public static final String kChessAntelope = "antelope";
	public static final String kChessRoot50 = "root50";
	// move steps (dx, dy pairs) by move name, looked up by anti-chess and nonconsecutive kinds:
	// each value is a flat int array read two at a time, dx (column offset) at even indexes and
	// dy (row offset) at the odd index after it.
	static final HashMap sChessDXDY;

	public static final String CommaSeparatorString = ", ";
	public static final String RowsCoordinatesKey = "CellRows";
	public static final String ColumnsCoordinatesKey = "CellColumns";
	public static final String GroupsCoordinatesKey = "GroupsIndexes";

	/**
	 * Scratch bitmap reused by getCellsListLabel and sortCellsAsLabel, allocated on first use and
	 * cleared at the start of each call rather than reallocated.
	 */
	private MyBitMap cellsListLabelBits;
	// last color index handed out by getNextColor; DomainsBuilder and ExtraGroupsBuilder reset it
	// to 0 at the start of each rebuild, and being transient it is not restored by deserialization.
	private transient int _nextColorIdx = 0;
	// Color index i > 0 maps to _colorList[(i-1) % _colorList.length]; index 0 means no color.
	private static final Color[] _colorList;

	static final long serialVersionUID = 1L;

	/**
	 * Builder construction order fixes the order of registration.
	 */
	static
	{
		// creating a builder registers it
		new RowsBuilder();
		new ColumnsBuilder();
		new BlocksBuilder();
		new WindokuGroupsBuilder();
		new ExtraGroupsBuilder();
		new DiagonalsBuilder();
		new AntiChessBuilder();
		new DomainsBuilder();
		new LessThanBuilder();
		new NonConsecutivesBuilder();
		new SumCagesBuilder(SUM_CAGES_ID, 0, 200);
		new SumCagesBuilder(TWIN_CAGES_ID, 0, 201);
		new RenbansBuilder();
		new BossdokuBuilder();
		new KenkenBuilder();
		new InferencesBuilder(HIDDEN_EXTRA_GROUPS_ID, 1000);
		new InferencesBuilder(SAME_SETS_ID, 1001);
		new SumCagesBuilder(SPLIT_CAGES_ID, 2, 1010);
		new UniqueRectBuilder();
		new InferencesBuilder(MANDATORY_INCLUSIONS_ID, 2000);
		new InferencesBuilder(NAKED_SUBSETS_ID, 2001);
		new InferencesBuilder(AT_MOST_ONE_OF_ID, 2002);
		new InferencesBuilder(AT_LEAST_ONE_OF_ID, 2003);

		sBlockHeightBySize = new byte[] {2, 1, 2, 1, 2, 3, 2, 1, 3, 1, 2, 3, 4, 1, 3, 1, 4, 3, 2, 1, 4, 5, 2, 3, 4, 1, 5,
			1, 4};

		sChessDXDY = new HashMap();
		sChessDXDY.put(kAdjacent, new int[] {1, 0});
		sChessDXDY.put(kChessFerz, new int[] {1, 1});
		sChessDXDY.put(kChessKing, new int[] {1, 1, 1, 0});
		sChessDXDY.put(kChessKnight, new int[] {2, 1});
		sChessDXDY.put(kChessCamel, new int[] {3, 1});
		sChessDXDY.put(kChessGiraffe, new int[] {4, 1});
		sChessDXDY.put(kChessOstrich, new int[] {5, 1});
		sChessDXDY.put(kChessFlamingo, new int[] {6, 1});
		sChessDXDY.put(kChessElephant, new int[] {2, 2});
		sChessDXDY.put(kChessZebra, new int[] {3, 2});
		sChessDXDY.put(kChessAntelope, new int[] {4, 3});
		sChessDXDY.put(kChessRoot50, new int[] {5, 5, 7, 1});

		_colorList = new Color[] {
			new Color(16759739), new Color(12320699), new Color(12303359), new Color(16777147),
			new Color(16759807), new Color(12320767), new Color(12303291), new Color(16768477), new Color(14548957),
			new Color(14540287), new Color(16777181), new Color(16768511), new Color(14548991), new Color(14540253),
			new Color(16751001), new Color(10092441), new Color(10066431), new Color(16777113), new Color(16751103),
			new Color(10092543), new Color(10066329), new Color(16742263), new Color(7864183), new Color(7829503),
			new Color(16777079), new Color(16742399), new Color(7864319), new Color(7829367)
		};
	}
    
    /**
     * Listener notified when constraints collections are added or removed
     */
    public static interface ConstraintsCollectionListener extends PropertyChangeListener {
    }

    /**
     * Thrown when the GridModel design is inconsistent: by the builders when a kind token cannot
     * be parsed or the grid's shape does not suit the requested constraints (for example unique
     * rectangles without rows and columns, or chess nonconsecutives on a solved grid), and by
     * transformValues and toSolutionString when the grid is not solved. A subclass of
     * ConflictException, so a handler that catches ConflictException also catches design errors;
     * all three constructors pass straight through.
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
     * Thrown for inconsistent grid problems; checkConsistency turns its message and cause chain
     * into text. DesignException narrows it.
     */
    public static class ConflictException extends Exception {

        /**
         * A checked exception whose constructors pass straight through to Exception.
         */
        public ConflictException(String message) {
            super(message);
        }
        
        public ConflictException(String message, Throwable cause) {
            super(message, cause);
        }
        
        public ConflictException(Throwable cause) {
            super(cause);
        }
        
    }
    
    /**
     * Stores the CellModel objects rather than the bit indices, so readCellSet can rebuild the set
     * from the cells themselves.
     */
    protected void writeCellSet(ObjectOutputStream out, CellSet cellSet) throws IOException {
        MyBigBitSet idxSet = cellSet.idxSet;
        int count = idxSet.count();
        // Sized so that HashSet's default 0.75 load factor holds every cell without rehashing; for
        // example, 81 cells give 81*4/3+5 = 113 buckets, which holds about 84 entries.
        HashSet cells = new HashSet(count * 4 / 3 + 5);
        // Walks the set bits in ascending order: next(idx + 1) finds the next bit at or after idx
        // + 1, and a negative result ends the loop.
        for (int idx = idxSet.lowest(); idx >= 0; idx = idxSet.next(idx + 1))
            cells.add(_cells[idx]);
        out.writeObject(cells);
    }
    
    protected CellSet readCellSet(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Rebuilds a CellSet from the deserialized CellModel objects that writeCellSet wrote.
        HashSet cells = (HashSet) in.readObject();
        return new CellSet(cells);
    }
    
    /**
     * Maps every cell index of cellSet through the given index table.
     * @param cellSet
     * @param idxMap new index for each old index
     */
    public static synchronized void transformCellSet(CellSet cellSet, int[] idxMap) {
        // An empty set needs no mapping and leaves the shared scratch set untouched.
        if (cellSet.isEmpty())
            return;
        MyBigBitSet idxSet = cellSet.idxSet;
        // The old indices are copied into the static scratch set, which is allocated on first use
        // and reused afterwards; that shared scratch is why the method is static synchronized.
        if (sTmpIdxSet == null)
            sTmpIdxSet = new MyBigBitSet(idxSet);
        else
            sTmpIdxSet.setSet(idxSet);
        // The copy is needed because the set is cleared and refilled in place. For example, {0,5}
        // with idxMap[0]=3 and idxMap[5]=0 becomes {0,3}. If two old indices map to the same new
        // one, the set shrinks.
        idxSet.clear();
        for (int idx = sTmpIdxSet.lowest(); idx >= 0; idx = sTmpIdxSet.next(idx + 1))
            idxSet.add(idxMap[idx]);
    }
    
    /**
     * Reports the solved state as flipped, passing wasSolved as the old value and its negation as
     * the new one.
     */
    protected void fireSolvedStateChanged(boolean wasSolved) {
        if (_doc != null)
            _doc.solvedStateChanged(wasSolved, !wasSolved);
    }
    
    public void addConstraintsCollectionListener(ConstraintsCollectionListener cl) {
        // Such a listener hears additions and removals of every collection id.
        listenerList.addPropertyChangeListener(cl);
    }
    
    public void removeConstraintsCollectionListener(ConstraintsCollectionListener cl) {
        listenerList.removePropertyChangeListener(cl);
    }
    
    public void addConstraintsCollectionListener(String id, ConstraintsCollectionListener l) {
        // This listener only hears events whose property name equals id.
        listenerList.addPropertyChangeListener(id, l);
    }

    public void removeConstraintsCollectionListener(String id, ConstraintsCollectionListener l) {
        listenerList.removePropertyChangeListener(id, l);
    }

    protected void fireCollectionAdded(ConstraintsCollection newCC) {
        // The old value is null and the new value is the collection, so the two values always
        // differ and the event always fires.
        listenerList.firePropertyChange(newCC._id, null, newCC);
    }
    
    protected void fireCollectionRemoved(ConstraintsCollection oldCC) {
        listenerList.firePropertyChange(oldCC._id, oldCC, null);
    }
    
    /**
     * @param id
     * @return true if there is a collection with this id
     */
    public boolean hasConstraintsCollection(String id) {
        // Only tests whether the id has a map entry; the cast plays no part in the result.
        return ((ConstraintsCollection) _collectionsById.get(id)) != null;
    }
    
    /**
     * @param id
     * @return the collection with this id
     */
    public ConstraintsCollection getConstraintsCollection(String id) {
        return (ConstraintsCollection) _collectionsById.get(id);
    }
    
    /**
     * @param id
     * @return the kind of the collection with this id
     */
    public String getConstraintsCollectionKind(String id) {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        // Returns null both when no collection has this id and when the collection has no kind.
        return cc != null ? cc.kind : null;
    }

    /**
     * Allocates a collection through its builder if the id was not used yet.
     * @param id
     * @return the existing or newly allocated collection with this id
     * @throws DesignException
     */
    public ConstraintsCollection getMakeConstraintsCollection(String id) throws DesignException {
        // An existing collection is returned as it is, with no rebuild. Otherwise the builder for
        // the id allocates one with its default flags and a null kind.
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        if (cc == null) {
            ConstraintsBuilder builder = ConstraintsBuilder.getBuilder(id);
            cc = builder.allocCollection(this, builder.flags, null);
        }
        return cc;
    }

    /**
     * Allocates the collection if needed, then rebuilds it with the given flags and kind.
     * @param id
     * @param newFlags
     * @param newKind
     * @return the collection
     * @throws DesignException
     */
    public ConstraintsCollection rebuildConstraintsCollection(String id, int newFlags, String newKind) throws DesignException {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        if (cc == null) {
            ConstraintsBuilder builder = ConstraintsBuilder.getBuilder(id);
            cc = builder.allocCollection(this, newFlags, newKind);
        }
        // assigning before to propagate them to builder
        cc.flags = newFlags;
        cc.kind = newKind;
        // The rebuild runs for existing collections too, and their previous flags and kind are
        // overwritten first.
        cc._builder.rebuildCollection(cc);
        return cc;
    }
    
    void addConstraintsCollection(ConstraintsCollection cc) {
        // Setting the typed field and the map entry before firing lets listeners find the
        // collection through getConstraintsCollection or the fields while the add event is
        // handled.
        cc._builder.setGridField(this, cc);
        _collectionsById.put(cc._id, cc);
        cc.addCollectionListener(this);
        fireCollectionAdded(cc);
    }
    
    public boolean removeConstraintsCollection(String id, boolean wasRemoved) {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        if (cc != null) {
            // Constraints are removed while this model is still a listener of the collection, so
            // any removal events it sends still update cells and the check sets. Only then are its
            // listeners cleared and the id dropped.
            cc.removeAllConstraints(wasRemoved);
            cc.listenerList.clear();
            _collectionsById.remove(id);            
            cc._builder.setGridField(this, null);
            fireCollectionRemoved(cc);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Same steps as the id-based removal, but removes the map entry through the caller's iterator
     * so that _collectionsById can be changed during iteration; it always passes false to
     * removeAllConstraints.
     */
    private void removeConstraintsCollection(ConstraintsCollection cc, Iterator ccIter) {
        cc.removeAllConstraints(false);
        cc.listenerList.clear();
        ccIter.remove();
        cc._builder.setGridField(this, null);
        fireCollectionRemoved(cc);
    }
    
    public List getConstraints(String id) {
        ConstraintsCollection cc = (ConstraintsCollection) _collectionsById.get(id);
        // Returns the collection's live constraint list, or the immutable empty list when no
        // collection has this id.
        return cc != null ? cc._constraints: Collections.EMPTY_LIST;
    }
    
    /**
     * Action 1 means added and 2 means removed; other actions, or a null constraint, are only
     * passed on to _ioGroups.
     */
    public void collectionChanged(ConstraintsCollection cc, int action, AbstractConstraint c)
    {
        if (_ioGroups != null)
            _ioGroups.collectionChanged(cc, action, c);
        if (c != null)
        switch (action) {
        case 1: // constraint added
            constraintAdded(c);
            break;
        case 2: // constraint removed
            constraintRemoved(c);
            break;
        }
    }
    
    private synchronized void constraintAdded(AbstractConstraint c)
    {
        _constraints.add(c);
        
        // The new constraint's cells and the constraint itself are queued, so the next validation
        // pass checks them against it.
        _cellsToCheck.addAll(c._cells);
        _constraintsToCheck.add(c);
        for (CellModel ci : (Iterable<CellModel>) c._cells) {
            ci.addConstraint(c);
        }
        if (_isObserving)
            c.addAllObservers();
        
        // if user-made we need to not reuse the last applying inference chain
        if (!(c instanceof AbstractInference)) {
            // A constraint that is not an inference drops its "NakedSubsetsDone" solve flag, and
            // the unique-rectangle collection, if present, is marked user-defined.
            c._solveFlags.remove("NakedSubsetsDone");
            if (_uniqueRect != null)
                _uniqueRect.setUserDefined(true);
        }
        // Runs on every addition, whether or not the constraint is an inference.
        clearSolveFlags();
    }
    
    /**
     * Unlike constraintAdded, the constraint's cells are not queued for rechecking; its observers
     * are detached and its cache invalidated before it is unlinked from each cell.
     */
    private synchronized void constraintRemoved(AbstractConstraint c)
    {
        _constraints.remove(c);
        
        _constraintsToCheck.remove(c);
        c.removeAllObservers();
        c.invalidateCache();
        
        for (CellModel ci : (Iterable<CellModel>) c._cells)
            ci.removeConstraint(c);

        // if user-made we need to not reuse the last applying inference chain
        if (_uniqueRect != null && !(c instanceof AbstractInference))
            _uniqueRect.setUserDefined(true);
        clearSolveFlags();
    }

    /**
     * @return true if the grid has both rows and columns
     */
    public boolean isKindOfLatinSquare() {
        // True when both collections exist, even if blocks or other groups are absent.
        return (_rows != null && _columns != null);
    }
    
    public EachOneConstraint getRowConstraint(int row) {
        // Relies on row i being the i-th constraint of the rows collection, which only holds when
        // there is no overlapping variant.
        return _rows != null && _overlapVariant == null ? 
                (EachOneConstraint) _rows._constraints.get(row) : null;
    }
    
    public EachOneConstraint getRowConstraint(OverlappingVariant.SubGrid wind, int row) {
        // Looks the row up by the given row and the sub-grid's global column 0 through
        // getFirstConstraintAtTopLeft; returns null only when there is no rows collection.
        return _rows == null ? null
                : (EachOneConstraint)getFirstConstraintAtTopLeft (
                        row, wind.globalColumn(0), _rows._constraints);
    }
    
    public EachOneConstraint getColumnConstraint(int column) {
        return _columns != null && _overlapVariant == null ? 
                (EachOneConstraint) _columns._constraints.get(column) : null;
    }
    
    public EachOneConstraint getColumnConstraint(OverlappingVariant.SubGrid wind, int column) {
        // Mirror of the row case: the sub-grid's global row 0 and the given column.
        return _columns == null ? null
                : (EachOneConstraint)getFirstConstraintAtTopLeft (
                        wind.globalRow(0), column, _columns._constraints);
    }

    /**
     * Uses flags 0 and a null kind. It does not apply constraints or check conflicts, and a
     * DesignException comes out wrapped in an unchecked RuntimeException.
     */
    public void makeRowsColumns() {
        try {
            _rows = (ExactCoverCollection) rebuildConstraintsCollection("rows", 0, null);
            _columns = (ExactCoverCollection) rebuildConstraintsCollection("columns", 0, null);
        } catch (DesignException e) {
            throw new RuntimeException(e);
        }
    }
 
    public boolean hasBlocks() {
        return _blocks != null;
    }
    
    /**
     * Rectangular and jigsaw blocks share the "blocks" id and are told apart only by the
     * collection's user-defined state.
     */
    public boolean hasRectangularBlocks() {
        return _blocks != null && !_blocks.isUserDefined();
    }
    
    public boolean hasIrregularBlocks() {
        return _blocks != null && _blocks.isUserDefined();
    }
    
    public boolean isKindOfSudoku() {
        return hasRectangularBlocks() && isKindOfLatinSquare();
    }
    
    /**
     * The table is indexed from order 4, so order 4 reads index 0 and order 9 reads index 5; an
     * order below 4 throws ArrayIndexOutOfBoundsException.
     */
    public static int getDefaultBlockHeight(int order) {
        return sBlockHeightBySize[order-4];
    }
    /**
     * @param bw
     * @param bh
     * @throws DesignException, ConflictException
     */
    public void makeRectangularBlocks(int bw, int bh) throws DesignException, ConflictException {
        // The dimensions are stored before the rebuild, which receives this grid.
        _blockWidth = bw;
        _blockHeight = bh;
        // kind of rectangular
        _blocks = (ExactCoverCollection) rebuildConstraintsCollection("blocks", 0, "rectangular");
        // The blocks are already installed when checkConflicts runs, so a ConflictException
        // reaches the caller with the new blocks still in place.
        _blocks.applyAllConstraints(true);
        _blocks.checkConflicts();
    }
    
    public boolean removeRectangularBlocks() {
        // Jigsaw blocks are never removed here; the method then returns false.
        if (hasRectangularBlocks())
            return removeConstraintsCollection("blocks", true);
        else
            return false;
    }
    
    /**
     * The first jigsaw block creates the blocks collection with flags 1 and kind "jigsaw" and
     * zeroes the block dimensions; later blocks reuse it, and existing rectangular blocks cause a
     * DesignException.
     */
    private void willAddIrregularBlock () throws DesignException {
        if (_blocks == null) {
            _blockHeight = 0;
            _blockWidth = 0;
            // kind of jigsaw
            _blocks = (ExactCoverCollection) rebuildConstraintsCollection("blocks", 1, "jigsaw");
        }
        else if (!_blocks.isUserDefined())
            throw new DesignException("Cannot mix rectangular and jigsaw blocks");
    }
        
    /**
     * Add an irregular block, as an EachOneConstraint that is added to the blocks.
     * @param cells
     * @throws DesignException, ConflictException
     */
    public void addIrregularBlock(Collection cells) throws DesignException, ConflictException {
        willAddIrregularBlock();
        // A jigsaw block must hold exactly _gridSize cells, for example 9 on a 9x9 grid. The size
        // is checked after willAddIrregularBlock, so a rejected first block still leaves an empty
        // jigsaw collection behind.
        if (cells.size() != _gridSize)
            throw new DesignException("Cannot add jigsaw block of " + cells.size() + " cells");
        EachOneConstraint gc = new EachOneConstraint(cells, this);
        _blocks.addConstraint(gc);

        // Applies and checks only this new constraint, not the whole collection.
        gc.applyBasic();
        gc.checkConflicts();
    }

    /**
     * @param dupType kind of groups
     * @return true if the extra groups kind contains dupType
     */
    public boolean hasExtraGroups(String dupType) {
        // A substring test on the semicolon-joined kind, so a type that is part of another kind's
        // name also matches.
        return _extra_groups != null && _extra_groups.kind != null
                && _extra_groups.kind.indexOf(dupType) >= 0;
    }
    
    /**
     * @param dupOrder flags added to the collection flags
     * @param dupType kind of groups
     * @return true if the collection was rebuilt with the new kind
     * @throws DesignException, ConflictException
     */
    public boolean addExtraGroups(int dupOrder, String dupType) throws DesignException, ConflictException {
        // Kinds accumulate: with kind "A", adding "B" rebuilds the collection as "A;B". Adding a
        // type already present returns false without rebuilding. The flags are 4 | dupOrder, so
        // addDisjointGroups passes 12.
        if (_extra_groups != null && _extra_groups.kind != null) {
            if (_extra_groups.kind.indexOf(dupType) >= 0)
                return false;
            dupType = _extra_groups.kind + ';' + dupType;
        }        
        _extra_groups = (ExactCoverCollection) rebuildConstraintsCollection("extra_groups", 4 | dupOrder, dupType);
        _extra_groups.applyAllConstraints(true);
        _extra_groups.checkConflicts();
        return true;
    }

    /**
     * @param dupType kind of groups
     * @return true if the collection was removed or rebuilt without this kind
     * @throws DesignException, ConflictException
     */
    public boolean removeExtraGroups(String dupType) throws DesignException, ConflictException {
        if (_extra_groups != null && _extra_groups.kind != null) {
            // An exact match removes the whole collection. Otherwise the matching token is dropped
            // and the rest rebuilt, for example "A;B" without "B" gives "A", keeping the current
            // flags. No apply or conflict check follows that rebuild.
            if (_extra_groups.kind.equals(dupType)) {
                removeConstraintsCollection("extra_groups", true);
                return true;
            }
            else if (_extra_groups.kind.indexOf(dupType) >= 0) {
                String newDupType = null;
                String[] split = _extra_groups.kind.split(";");
                for (int ti=0; ti<split.length; ti++)
                    if (!split[ti].equals(dupType))
                        newDupType = newDupType != null ? newDupType + ';' + split[ti] : split[ti];
                // The new kind is null when every token equalled dupType, and equal to the old
                // kind when dupType only matched as part of another token; in both cases nothing
                // changes and the method returns false.
                if (newDupType != null && !_extra_groups.kind.equals(newDupType)) {
                    _extra_groups = (ExactCoverCollection) rebuildConstraintsCollection("extra_groups", _extra_groups.flags, newDupType);
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean addDisjointGroups() throws DesignException, ConflictException {
        return addExtraGroups(8, "disjoint-groups");
    }
    
    /**
     * Creates the collection with flags 5 and a null kind; an existing collection that is not
     * user-defined causes a DesignException.
     */
    private void willAddExtraGroup() throws DesignException {
        if (_extra_groups == null) {
            _extra_groups = (ExactCoverCollection) rebuildConstraintsCollection("extra_groups", 5, null);
        }
        else if (!_extra_groups.isUserDefined())
            throw new DesignException("Cannot mix custom extra groups and disjoint groups");
    }
    
    /**
     * @param group
     * @throws DesignException, ConflictException
     */
    public void addExtraGroup(Collection group) throws DesignException, ConflictException {
        willAddExtraGroup();
        // Like jigsaw blocks, a custom group must have exactly _gridSize cells, and the size is
        // checked only after the collection exists.
        if (group.size() != _gridSize)
            throw new DesignException("Cannot add extra group of " + group.size() + " cells");
        EachOneConstraint cn = new EachOneConstraint(group, this);
        _extra_groups.addConstraint(cn);

        cn.applyBasic();
        cn.checkConflicts();
    }
    
    /**
     * @return true if this grid has Windoku groups
     */
    public boolean hasWindokuGroups() {
        return _windoku != null;
    }
    
    /**
     * Add the groups for Windoku flavor
     * @throws DesignException, ConflictException
     */
    public void makeWindokuGroups() throws DesignException, ConflictException {
        // Always rebuilds with flags 0 and kind "windoku", then applies and checks the whole
        // collection.
        _windoku = (ExactCoverCollection) rebuildConstraintsCollection("windoku", 0, "windoku");
        _windoku.applyAllConstraints(true);
        _windoku.checkConflicts();
    }
    
    public boolean removeWindokuGroups() {
        // Returns false when no windoku collection exists.
        return removeConstraintsCollection("windoku", true);
    }

    /**
     * @return true if this grid has a diagonals collection
     */
    public boolean hasDiagonals() {
        return _diagonals != null;
    }
    
    public boolean hasMainDiagonals() {
        return hasDiagonals("2-main");
    }
    
    /**
     * Uses exact equality with the kind, unlike the substring tests used for the multi-kind
     * collections.
     */
    public boolean hasDiagonals(String kind) {
        return _diagonals != null && kind.equals(_diagonals.kind);
    }
    
    public void makeMainDiagonals() throws DesignException, ConflictException {
        makeDiagonals("2-main");
    }
    
    /**
     * @param diagKind kind of diagonals
     * @return true if the diagonals were rebuilt with this kind
     * @throws DesignException, ConflictException
     */
    public boolean makeDiagonals(String diagKind) throws DesignException, ConflictException {
        // On the first call the collection is obtained and the method falls through to the
        // rebuild; asking again for the current kind returns false without rebuilding.
        if (_diagonals == null)
            _diagonals = (ConstraintsCollection) getMakeConstraintsCollection("diagonals");
        else if (diagKind.equals(_diagonals.kind))
            return false;
        
        rebuildConstraintsCollection("diagonals", 0, diagKind);
        _diagonals.applyAllConstraints(true);
        _diagonals.checkConflicts();
        return true;
    }

    /**
     * Adds a user-defined diagonal; with only its 2 end cells selected, the cells between are added.
     */
    public void addExtraDiagonal(CellSet cellSet) throws DesignException, ConflictException {
        // Accepts 2.._gridSize selected cells. firstCell and lastCell are taken as the two ends of
        // the diagonal.
        int size = cellSet.size();
        if (size < 2 || size > _gridSize) {
            throw new DesignException("Should first select at least 2 cells and at most " + _gridSize + " cells");
        }
        CellModel ci1 = (CellModel)cellSet.firstCell();
        CellModel ci2 = (CellModel)cellSet.lastCell();
        int rslt_column = 1 + Math.abs(ci2._column - ci1._column);
        // The row span is not made absolute, so a last cell above the first cell gives a span of 0
        // or less, never matches, and ends in the DesignException.
        int rslt_row = 1 + ci2._row - ci1._row;
        // Equal row and column spans mean a 45-degree line; for example, (0,0) to (3,3) spans 4 by
        // 4, and at most 4 cells may be selected.
        if (rslt_column == rslt_row && size <= rslt_column) {
            if (rslt_column > 2) {
                // dc is the column step (+1 or -1), and the walk starts at the first interior cell
                // after ci1.
                int dc = ci1._column < ci2._column ? 1 : -1;
                int rs = ci1._row + 1;
                int cs = ci1._column + dc;
                // When every cell of the span is selected, each interior diagonal cell is checked;
                // a missing one sets size to 0 so the span test below fails.
                if (rslt_column == size) {
                    for (int i = 1; i < rslt_column - 1; i++, rs++, cs += dc) {
                        if (!cellSet.contains(getCellAtRowColumn(rs, cs))) {
                            size = 0;
                            break;
                        }
                    }
                }
                else if (size == 2) {
                    for (int i = 1; i < rslt_column - 1; i++, rs++, cs += dc) {
                        cellSet.add(getCellAtRowColumn(rs, cs));
                    }
                    size = cellSet.size();
                }
            }
            if (rslt_column == size) {
                if (_diagonals == null)
                    _diagonals = getMakeConstraintsCollection("diagonals");
                // The new constraint is added and the diagonals collection marked user-defined
                // before only this constraint is applied and checked.
                NoDuplicateConstraint nc = (size < _gridSize)
                        ? new NoDuplicateConstraint(cellSet, this)
                        : new EachOneConstraint(cellSet, this); // must have same size as row
                _diagonals.addConstraint(nc);
                _diagonals.setUserDefined(true);
                nc.applyBasic();
                nc.checkConflicts();
                return;
            }
        }
        throw new DesignException("Should first select cells diagonally aligned");
    }

    public boolean hasAntiChess() {
        return _antiChess != null;
    }
    
    public boolean hasAntiChess(String type) {
        return _antiChess != null && _antiChess.kind != null
                 && _antiChess.kind.indexOf(type) >= 0;
    }

    /**
     * @param type
     * @return true if the collection was rebuilt with the new type
     * @throws DesignException, ConflictException
     */
    public boolean addAntiChess(String type) throws DesignException, ConflictException {
        // Kinds accumulate as semicolon-joined tokens, as with extra groups, and the collection is
        // always rebuilt with flags 0.
        if (_antiChess != null && _antiChess.kind != null) {
            if (_antiChess.kind.indexOf(type) >= 0)
                return false;
            type = _antiChess.kind + ';' + type;
        }        
        _antiChess = (ConstraintsCollection) rebuildConstraintsCollection("antiChess", 0, type);
        _antiChess.applyAllConstraints(true);
        _antiChess.checkConflicts();
        return true;
    }
    
    /**
     * @param type
     * @return true if the collection was removed or rebuilt without this type
     * @throws DesignException, ConflictException
     */
    public boolean removeAntiChess(String type) throws DesignException, ConflictException {
        // Same token removal as removeExtraGroups, but the rebuild always uses flags 0.
        if (_antiChess != null && _antiChess.kind != null) {
            if (_antiChess.kind.equals(type)) {
                removeConstraintsCollection("antiChess", true);
                return true;
            }
            else if (_antiChess.kind.indexOf(type) >= 0) {
                String newType = null;
                String[] split = _antiChess.kind.split(";");
                for (int ti=0; ti<split.length; ti++)
                    if (!split[ti].equals(type))
                        newType = newType != null ? newType + ';' + split[ti] : split[ti];
                if (newType != null && !_antiChess.kind.equals(newType)) {
                    _antiChess = (ConstraintsCollection) rebuildConstraintsCollection("antiChess", 0, newType);
                    return true;
                }
            }
        }
        return false;
    }

    private void addNoDup(ConstraintsCollection cc, CellModel c3, CellModel c4) {
        // Skips a missing cell and any pair for which isBuddyOfCell is true; otherwise adds a
        // two-cell constraint displayed as "<first> <> <second>".
        if (c3 == null || c4 == null || c3.isBuddyOfCell(c4))
            return;
        NoDuplicateConstraint nd = new NoDuplicateConstraint(this);
        nd.addCell(c3);
        nd.addCell(c4);
        nd.displayName = c3.getDisplayName() + " <> " + c4.getDisplayName();
        cc.addConstraint(nd);
    }
    
    public boolean hasDomains() {
        // Requires at least one domain constraint, unlike hasDomains(String), which only tests the
        // kind string.
        return _domains != null && !_domains._constraints.isEmpty();
    }
    
    public boolean hasDomains(String domaKind) {
        return _domains != null && _domains.kind != null
                && _domains.kind.indexOf(domaKind) >= 0;
    }
    
    /**
     * @param value : int in [0.._gridSize[
     * @return the domain constraint that contains value, or null
     */
    public DomainConstraint getDomain(int value) {
        // A linear scan that returns the first domain whose set contains the value index; for
        // example, value 3 is checked against each domain in list order. A negative value returns
        // null.
        if (_domains == null || value < 0)
            return null;
        int i = 0, len = _domains._constraints.size();
        while (i < len) {
            DomainConstraint dc = (DomainConstraint) _domains._constraints.get(i);
            if (dc._domain.contains(value))
                return dc;
            i++;
        }
        return null;
    }

    /**
     * @param domK
     * @return true if the collection was rebuilt with the new kind
     * @throws DesignException, ConflictException
     */
    public boolean addDomains(String domK) throws DesignException, ConflictException {
        // Same accumulation as the other multi-kind collections, with flags 4.
        if (_domains != null && _domains.kind != null) {
            if (_domains.kind.indexOf(domK) >= 0)
                return false;
            domK = _domains.kind + ';' + domK;
        }
        _domains = (DomainCollection) rebuildConstraintsCollection("domains", 4, domK);
        _domains.applyAllConstraints(true);
        _domains.checkConflicts();
        return true;
    }

    /**
     * @param domK
     * @return true if the collection was removed or rebuilt without this kind
     * @throws DesignException, ConflictException
     */
    public boolean removeDomains(String domK) throws DesignException, ConflictException {
        // Same token removal as removeExtraGroups; the rebuild always uses flags 4.
        if (_domains != null && _domains.kind != null) {
            if (_domains.kind.equals(domK)) {
                removeConstraintsCollection("domains", true);
                return true;
            }
            else if (_domains.kind.indexOf(domK) >= 0) {
                String newDomK = null;
                String[] split = _domains.kind.split(";");
                for (int ti=0; ti<split.length; ti++)
                    if (!split[ti].equals(domK))
                        newDomK = newDomK != null ? newDomK + ';' + split[ti] : split[ti];
                if (newDomK != null && !_domains.kind.equals(newDomK)) {
                    _domains = (DomainCollection) rebuildConstraintsCollection("domains", 4, newDomK);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bits are value indices, classed by the parity of the number stored at that index; for
     * example, if _intValues[0] is 1, index 0 goes to the odd set.
     */
    public MyBitSet [] getEvenOddDomains() {
        MyBitSet evenBS = new MyBitSet();
        MyBitSet oddBS = new MyBitSet();
        for (int ti=0; ti<_gridSize; ti++) {
            if ((_intValues[ti] & 1) != 0)
                oddBS.add(ti);
            else
                evenBS.add(ti);
        }
        return new MyBitSet [] {evenBS, oddBS};
    }

    public MyBitSet [] getLowHighDomains() {
        // The low set is built from the mask of the lowest _gridSize/2 bits and the high set is
        // the rest of getAllPossibilities; for example, size 9 gives colSize 4 and mask 0b1111, so
        // the low set is indices 0-3 and the high set indices 4-8.
        int colSize = _gridSize/2;
        MyBitSet lowBS = new MyBitSet((1<<colSize) - 1);
        MyBitSet highBS = getAllPossibilities();
        highBS.minusSet(lowBS);
        return new MyBitSet [] {lowBS, highBS};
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


  /**
   * Reorders the list in place so that cells sharing column patterns across rows come out grouped.
   * Lists with fewer than two cells are left as they are. Rows are collected in a long mask, so
   * row numbers must be below 64. Appended cells are taken from _cells by position, not from the
   * input list.
   */
  public void sortCellsAsLabel(List cells) {
    int numCells = cells.size();
    if (numCells < 2)  return;
    if (cellsListLabelBits == null) {
      cellsListLabelBits = MyBitMap.createBitMap(_gridWidth,_gridHeight);
    } else {
      cellsListLabelBits.clear();
    }
    CellModel cell;
    long rowBits;
    int row;
    long allRowBits = 0;
    for (int iCell = 0;  iCell < numCells;  iCell++) {
      cell = (CellModel) cells.get(iCell);
      row = cell._row;
      cellsListLabelBits.setBit(cell._column, row);
      // Example: cells r0c1, r0c2, r1c1, r1c2 and r1c5 give row masks {1,2} and {1,2,5}.
      allRowBits |= 1L << row;
    }
    int lowest = MyNumSet.lowest(allRowBits);
    int highest = MyNumSet.highest(allRowBits);
    cells.clear();
    for (int i = lowest;  i <= highest;  i++) {
      rowBits = cellsListLabelBits.getRowBits(i);
      if (rowBits == 0)  continue;
      // j starts at i, so row i always takes its own cells first. Every later row whose remaining
      // bits contain the same columns also emits those cells and loses those bits. In the example
      // this yields r0c1, r0c2, r1c1, r1c2, and then row 1 is left with {5} and emits r1c5.
      for (int j = i;  j <= highest;  j++) {
        long nextRowBits = cellsListLabelBits.getRowBits(j);
        if ((rowBits & nextRowBits) == rowBits) {
          int idx = MyNumSet.lowest(rowBits);
          while (idx >= 0) {
            cells.add(_cells[j*_gridWidth+idx]);
            idx = MyNumSet.next(rowBits,idx+1);
          }
          cellsListLabelBits.setRowBits(j,nextRowBits & ~rowBits);
        }
      }
    }
  }


  public static StringBuffer getConstraintsListLabel(Collection constraints) {
    return getConstraintsListLabel(constraints,", ");
  }


  /**
   * Joins display names in collection-priority order; an empty collection gives an empty buffer.
   */
  public static StringBuffer getConstraintsListLabel(Collection constraints, String separator) {
    StringBuffer buff = new StringBuffer();
    int size = constraints.size();
    if (size == 0)  return buff;
    AbstractConstraint[] construixArray =
        (AbstractConstraint[]) constraints.toArray(new AbstractConstraint[size]);
    Arrays.sort(construixArray, AbstractConstraint.getCollectionPriorityComparator());
    for (int i = 0;  i < size;  i++) {
      AbstractConstraint construix = construixArray[i];
      String construixLabel = construix.getDisplayName();
      if (i > 0) {
        if (construix._collection == construixArray[i-1]._collection &&
            construix._collection instanceof ExactCoverCollection) {
          // The resource text for the collection id plus "Label" fixes how long the shared prefix
          // is: everything before its '_'.
          String resConstraixx = DocFrame.getResString(
              new StringBuffer().append(construix._collection._id).
              append("Label").toString());
          int labelPfxLen = resConstraixx.indexOf('_');
          // same exact-cover collection as the previous one: append only the part from the '_' on
          buff.append(construixLabel.substring(labelPfxLen));
          continue;
        }
        buff.append(separator);
      }
      buff.append(construixLabel);
    }
    return buff;
  }


  /**
   * Builds a "buddies" label for lockedCells. It asks getConstraintsOfCells for the NoDuplicate
   * constraints related to those cells and sorts them each-one-first. It names every non-inference
   * constraint that covers some of closedCells, unless that constraint's unsolved cells are
   * exactly lockedCells. Any closedCells still uncovered are listed as cells. closedCells is
   * emptied of every covered cell, so callers must pass a set they can lose.
   */
  public StringBuffer lockedCellsBuddiesString(CellSet lockedCells, CellSet closedCells) {
    HashSet relatedConstruix = getConstraintsOfCells(lockedCells, null,
                               AbstractConstraint.NoDuplicate.class, null);
    AbstractConstraint[] constraix = new AbstractConstraint[relatedConstruix.size()];
    constraix = (AbstractConstraint[]) relatedConstruix.toArray(constraix);
    Arrays.sort(constraix, AbstractConstraint.getEachOneFirstComparator());
    StringBuffer buff = new StringBuffer();
    int i = 0;
    for (;  i < constraix.length;  i++) {
      AbstractConstraint construix = constraix[i];
      if (construix instanceof AbstractInference)  continue;
      // removeAll returns false when this constraint covers none of the remaining closed cells, so
      // the constraint is not named.
      if (!closedCells.removeAll(construix._unsolvedCells))  continue;
      if (!lockedCells.equals(construix._unsolvedCells)) {
        if (buff.length() != 0)  buff.append(", ");
        buff.append(construix.getDisplayName());
      }
    }
    if (!closedCells.isEmpty()) {
      if (buff.length() != 0)  buff.append(", ");
      buff.append(getCellsListLabel(closedCells));
    }
    return buff;
  }


  /**
   * Clears each cell's cached displayName so it is rebuilt in the new notation, then lets each
   * collection's builder refresh its own labels.
   */
  public void cellRefNotationChanged() {
    CellModel cell;
    ConstraintsCollection colleccion;

    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell != null)
        cell.displayName = null;
    }

    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      colleccion._builder.cellRefNotationChanged(colleccion);
    }
  }


  public int getNextColor() {
    // Pre-increment makes the first index handed out 1, so 0 keeps meaning no color.
    return ++_nextColorIdx;
  }

  // color indexes wrap around the color list; index 0 means no color.
  public static void writeColor(ObjectOutputStream out, int colorIdx) throws IOException {
    Color col = null;
    if (colorIdx != 0)  col = _colorList[(colorIdx-1) % _colorList.length];
    out.writeObject(col);
  }


  /**
   * Inverse of writeColor: a color missing from _colorList reads back as 0. Indexes above the list
   * length wrap on write, so with a list of n colors, index n+1 is read back as 1.
   */
  public static int readColor(ObjectInputStream in) throws IOException, ClassNotFoundException {
    Color col = (Color) in.readObject();
    if (col != null) {
      int i = Arrays.asList(_colorList).indexOf(col);
      if (i >= 0)  return i + 1;
    }
    return 0;
  }


  /**
   * Reattaches listeners after removeAllObservers and rebuilds the unsolved, given and per-value
   * sets from scratch, because cellChanged did not maintain them while detached. _isObserving is
   * set only after the rebuild. An event fires only if "all solved" differs before and after.
   */
  public void addAllObservers() {
    if (_isObserving)  return;
    boolean wereAllSolved = _unsolvedCells.isEmpty();
    _unsolvedCells.clear();
    _givenCells.clear();
    for (int i = 0;  i < _gridSize;  i++) {
      _cellsWithValue[i].clear();
    }
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      cell.addCellListener(this);
      if (cell.isUnsolved())  _unsolvedCells.add(cell);
      if (cell.isGiven())  _givenCells.add(cell);
      for (int v = cell._possibilities.lowest();  v >= 0;  v = cell._possibilities.next(v+1)) {
        _cellsWithValue[v].add(cell);
      }
    }
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.addAllObservers();
    }
    _isObserving = true;
    if (wereAllSolved != _unsolvedCells.isEmpty())  fireSolvedStateChanged(wereAllSolved);
  }


  /**
   * Returns true only if it actually detached. Callers reattach only in that case, so a nested
   * detach does not reattach early.
   */
  public boolean removeAllObservers() {
    if (!_isObserving)  return false;
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      cell.removeCellListener(this);
    }
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.removeAllObservers();
    }
    _isObserving = false;
    return true;
  }


  /**
   * Keeps the caches in step with one cell edit. A cell already queued does not requeue its
   * constraints.
   */
  public synchronized void cellChanged(
         CellModel cell, int prevState, int prevValue, int prevPossibilities) {
    if (_cellsToCheck.add(cell)) {
      _constraintsToCheck.addAll(cell._constraints);
    }
    _solveFlags.clear();
    int idxPoss;
    // XOR gives exactly the values whose possibility flipped. For example, previous bits 0b0110
    // and current 0b0100 give 0b0010, so only value 1 is toggled out of _cellsWithValue[1]. This
    // is correct only if that set matched the previous bits.
    int changedPossibilities = prevPossibilities ^ cell._possibilities._bits;
    idxPoss = MyNumSet.lowest(changedPossibilities);
    while (idxPoss >= 0) {
      _solveFlagsByValue[idxPoss].clear();
      _cellsWithValue[idxPoss].idxSet.toggle(cell._index);
      idxPoss = MyNumSet.next(changedPossibilities, idxPoss + 1);
    }
    if (prevState != cell._state) {
      boolean wereAllSolved = _unsolvedCells.isEmpty();
      // state 0: unsolved, state 2: given
      if (cell._state == 0)  _unsolvedCells.add(cell);
      else  _unsolvedCells.remove(cell);
      if (cell._state == 2)  _givenCells.add(cell);
      else  _givenCells.remove(cell);
      if (wereAllSolved != _unsolvedCells.isEmpty())  fireSolvedStateChanged(wereAllSolved);
      // A change into or out of the given state invalidates unique-rectangle deductions.
      if (_uniqueRect != null && (cell._state == 2 || prevState == 2)) {
        _uniqueRect.setUserDefined(true);
      }
    }
  }


  /**
   * Cells are checked before their constraints. The queues are cleared in finally, so a
   * ConflictException midway also discards the items not yet checked.
   */
  public synchronized void checkConflicts() throws ConflictException {
    if (_uniqueRect != null && _uniqueRect.isUserDefined()) {
      _uniqueRect.removeAllConstraints(false);
    }
    try {
      if (!_cellsToCheck.isEmpty()) {
        for (Iterator iCells = _cellsToCheck.iterator();  iCells.hasNext();) {
          ((CellModel) iCells.next()).checkConflicts();
        }
      }
      if (!_constraintsToCheck.isEmpty()) {
        for (Iterator iConstraints = _constraintsToCheck.iterator();  iConstraints.hasNext();) {
          ((AbstractConstraint) iConstraints.next()).checkConflicts();
        }
      }
    } finally {
      _cellsToCheck.clear();
      _constraintsToCheck.clear();
    }
  }


  public synchronized void clearToCheck() {
    _cellsToCheck.clear();
    _constraintsToCheck.clear();
  }


  public void clearSolveFlags() {
    _solveFlags.clear();
    int iFlag = _solveFlagsByValue.length;
    while (--iFlag >= 0) {
      _solveFlagsByValue[iFlag].clear();
    }
  }



  /**
   * Bundles saved cell states with two maps of per-collection and per-constraint information:
   * _oldCells is indexed like _cells; the two maps are keyed by the collection and constraint
   * objects themselves.
   */
  public static class SaveState {
    CellModel.SaveState[] _oldCells;
    HashMap _collectionsInfo;
    HashMap _constraintsInfo;
  }


  public SaveState getSaveState() {
    CellModel cell;
    SaveState save = new SaveState();
    save._oldCells = new CellModel.SaveState[_cells.length];
    for (int i = 0;  i < _cells.length;  i++) {
      cell = _cells[i];
      if (cell == null)  continue;
      save._oldCells[i] = cell.saveInto(null);
    }
    ConstraintsCollection colleccion;
    // Capacity size*4/3+5 keeps the map below the default 0.75 load factor, so it does not rehash
    // while filled.
    save._collectionsInfo = new HashMap(_collectionsById.size()*4/3+5);
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      save._collectionsInfo.put(colleccion, colleccion.saveInto(null));
    }
    save._constraintsInfo = new HashMap(_constraints.size()*4/3+5);
    AbstractConstraint construix;
    for (Iterator iCon = _constraints.iterator();  iCon.hasNext();) {
      construix = (AbstractConstraint) iCon.next();
      save._constraintsInfo.put(construix, construix.saveInto(null));
    }
    return save;
  }


  /**
   * Restores cells, then collections, then constraints. Objects present in the save are restored
   * and re-added if missing; objects absent from it are removed. When onlyIfSaved is true, the
   * save is edited as it goes: re-added objects are dropped from it and removed ones are saved
   * into it, so it can afterwards describe the state before this restore.
   */
  public void restoreFrom(SaveState save, boolean onlyIfSaved) {
    clearSolveFlags();
    boolean wasRestoring = _isRestoring;
    _isRestoring = true;
    try {
      CellModel cell;
      for (int i = 0;  i < _cells.length;  i++) {
        cell = _cells[i];
        if (cell == null)  continue;
        cell.restoreFrom(save._oldCells[i], onlyIfSaved);
      }
      // The union of current and saved collections means collections added since the snapshot are
      // found as well and removed.
      HashSet allCollections = new HashSet(_constraints.size()*4/3+5);
      allCollections.addAll(_collectionsById.values());
      allCollections.addAll(save._collectionsInfo.keySet());
      HashSet thoseToRemove = null;
      for (Iterator iter1 = allCollections.iterator();  iter1.hasNext();) {
        ConstraintsCollection collexx = (ConstraintsCollection) iter1.next();
        ConstraintsCollection.SaveState saveCollex =
            (ConstraintsCollection.SaveState) save._collectionsInfo.get(collexx);
        if (saveCollex != null) {
          collexx.restoreFrom(saveCollex, onlyIfSaved);
          if (!_collectionsById.containsKey(collexx._id)) {
            addConstraintsCollection(collexx);
            if (onlyIfSaved)  save._collectionsInfo.remove(collexx);
          }
          continue;
        }
        if (onlyIfSaved)  save._collectionsInfo.put(collexx, collexx.saveInto(null));
        if (!collexx._constraints.isEmpty()) {
          if (thoseToRemove == null)  thoseToRemove = new HashSet();
          // Constraints of removed collections are remembered so the constraint pass still visits
          // them, even though they are no longer in _constraints.
          thoseToRemove.addAll(collexx._constraints);
        }
        removeConstraintsCollection(collexx._id, false);
      }
      allCollections.clear();
      allCollections.addAll(_constraints);
      if (thoseToRemove != null)  allCollections.addAll(thoseToRemove);
      allCollections.addAll(save._constraintsInfo.keySet());
      for (Iterator iter1 = allCollections.iterator();  iter1.hasNext();) {
        AbstractConstraint construix = (AbstractConstraint) iter1.next();
        ConstraintsCollection collexx = construix._collection;
        AbstractConstraint.SaveState saveConstraix =
            (AbstractConstraint.SaveState) save._constraintsInfo.get(construix);
        if (saveConstraix != null) {
          construix.restoreFrom(saveConstraix, onlyIfSaved);
          if (!_constraints.contains(construix)) {
            collexx.addConstraint(construix);
            if (onlyIfSaved) save._constraintsInfo.remove(construix);
          }
          continue;
        }
        if (onlyIfSaved) save._constraintsInfo.put(construix, construix.saveInto(null));
        collexx.removeConstraint(construix, false);
      }
      // Collection and constraint membership may have changed, so every innies-outies group is
      // marked for recomputation.
      setAllInniesOutiesGroupsDirty();
    } finally {
      _isRestoring = wasRestoring;
    }
  }


  /**
   * With basicOnly, only applyBasic runs on each constraint. Otherwise each constraint is applied
   * once and the relations are repeated to a fixpoint, using the boolean each applyConstraint
   * returns.
   */
  public void applyAllConstraints(boolean basicOnly) {
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      if (basicOnly)  construix.applyBasic();
      else  construix.applyConstraint(false);
    }
    if (_relations == null || basicOnly)  return;
    ArrayList allRelex = _relations._constraints;
    int size = allRelex.size();
    boolean changed;
    // repeat until no relation changes anything any more
    do {
      changed = false;
      for (int i = 0;  i < size;  i++) {
        changed |= ((AbstractConstraint) allRelex.get(i)).applyConstraint(false);
      }
    } while (changed);
  }


  /**
   * Recomputes every unsolved cell's possibilities while detached, so the edits bypass
   * cellChanged. Caches are invalidated first, so getValidPossibilities sees the current state.
   * Reattaching then rebuilds the per-value sets.
   */
  public void resetPossibilities() {
    boolean wereObservingCells = removeAllObservers();
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.invalidateCache();
    }
    CellModel cell;
    MyBitSet newPossibilities = null;
    for (Iterator iCell = _unsolvedCells.iterator();  iCell.hasNext();) {
      cell = (CellModel) iCell.next();
      // The previous result is passed back in on each call.
      newPossibilities = cell.getValidPossibilities(newPossibilities);
      cell.setPossibilities(newPossibilities);
    }
    if (wereObservingCells)  addAllObservers();
  }


  /**
   * Drops innies-outies groups and all combiners, detaches the combiners, and clears every
   * constraint's _combiner link, so none points to a discarded combiner.
   */
  public void removeAllCombiners() {
    if (_ioGroups != null) {
      _ioGroups.removeAllInniesOutiesGroups();
      _ioGroups = null;
    }
    clearSolveFlags();
    Combiner combiner;
    for (Iterator iC = _allCombiners.values().iterator();  iC.hasNext();) {
      combiner = (Combiner) iC.next();
      combiner.removeAllObservers();
    }
    _allCombiners.clear();
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix._combiner = null;
    }
  }


  public void removeAllInferences() {
    removeAllCombiners();
    ConstraintsCollection colleccion;
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      if (colleccion.isInferences()) {
        // The iterator is passed along with the collection being removed while iterating the map.
        removeConstraintsCollection(colleccion, iC);
      }
    }
  }


  public void removeAllCombinables() {
    removeAllCombiners();
    ConstraintsCollection colleccion;
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      colleccion = (ConstraintsCollection) iC.next();
      // Removes inference, sum-cage and domain collections, empty collections, and collections
      // whose first constraint is Combinable or relational.
      if (colleccion.isInferences() || colleccion instanceof SumCageCollection ||
            colleccion instanceof DomainCollection || colleccion._constraints.isEmpty() ||
            colleccion._constraints.get(0) instanceof AbstractConstraint.Combinable ||
            colleccion._constraints.get(0) instanceof RelationalConstraint) {
        removeConstraintsCollection(colleccion, iC);
      }
    }
  }


  /**
   * Inferences go first. Solved cells are then set back to state 0, possibilities are recomputed,
   * and all constraints are applied in full.
   */
  public void resetGrid() {
    removeAllInferences();
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      if (cell.isSolved())
        cell.setState(0);
    }
    resetPossibilities();
    applyAllConstraints(false);
  }


  /**
   * Every cell is made unsolved while detached. Reattaching rebuilds _unsolvedCells and fires a
   * solved-state change if needed. _numSolutions becomes -1 because the old count no longer
   * applies.
   */
  public void removeGivens() {
    boolean wereObservingCells = removeAllObservers();

    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      cell.setUnsolved();
    }
    _givenCells.clear();
    AbstractConstraint construix;
    for (Iterator iC = _constraints.iterator();  iC.hasNext();) {
      construix = (AbstractConstraint) iC.next();
      construix.invalidateCache();
    }
    _numSolutions = -1;
    if (wereObservingCells)  addAllObservers();
  }


  /**
   * Order matters: combinables and givens are cleared before the file reference and metaData,
   * leaving an empty grid to read into.
   */
  public void clearForReading() {
    removeAllCombinables();
    removeGivens();
    _file = null;
    _fileName = null;
    metaData.clear();
  }


  /**
   * Returns null when nothing is wrong. Non-inference collections are asked first, and checking
   * stops at the first error. If they pass, every unsolved cell and every constraint is queued and
   * checkConflicts runs.
   */
  public StringBuffer checkConsistency() {
    StringBuffer err = null;
    for (Iterator iC = _collectionsById.values().iterator();  err == null && iC.hasNext();) {
      ConstraintsCollection colleccion = (ConstraintsCollection) iC.next();
      if (!colleccion.isInferences())
        err = colleccion.checkConsistency(err);
    }
    if (err == null) {
      synchronized (this) {
        _cellsToCheck.addAll(_unsolvedCells);
        _constraintsToCheck.addAll(_constraints);
      }
      try {
        checkConflicts();
      } catch (ConflictException conflyx) {
        String msg = conflyx.getLocalizedMessage();
        if (msg == null)  msg = conflyx.toString();
        err = new StringBuffer(msg);
        Throwable cause = conflyx;
        // Each cause's message is appended until a cause has none or the chain ends.
        while (true) {
          cause = cause.getCause();
          if (cause == null)  break;
          msg = cause.getLocalizedMessage();
          if (msg == null)  break;
          err.append(DocFrame.becauseString(msg));
        }
      }
    }
    if (err != null)  err.append("\nProceed with caution.");
    return err;
  }


  /**
   * Relabels a solved grid through valueChangeTable, indexed by old value. For example, if
   * table[3] is 5, every cell holding 3 gets 5. Entries equal to their index leave cells
   * untouched. The table must cover every value present.
   */
  public void transformValues(int[] valueChangeTable) throws
                 GridModel.DesignException, GridModel.ConflictException {
    if (!isSolved())  throw new DesignException("Cannot change values of unsolved grids");
    removeAllInferences();
    CellModel cell;
    for (int i = _cells.length;  --i >= 0;) {
      cell = _cells[i];
      if (cell == null)  continue;
      int oldValue = cell._value;
      int newValue = valueChangeTable[oldValue];
      if (newValue != oldValue) {
        cell.setValue(newValue);
      }
    }
    didChangeValues();
  }


  /**
   * While detached, a non-empty _unsolvedCells is cleared and a solved-state change is fired; then
   * every collection is told that values changed.
   */
  public void didChangeValues() throws ConflictException {
    if (!_isObserving && !_unsolvedCells.isEmpty()) {
      _unsolvedCells.clear();
      fireSolvedStateChanged(false);
    }
    for (Iterator iC = _collectionsById.values().iterator();  iC.hasNext();) {
      ConstraintsCollection colleccion = (ConstraintsCollection) iC.next();
      colleccion.didChangeValues();
    }
  }


  @SneakyThrows
  public void affineTransform(byte code) throws DesignException {
    removeAllCombiners();
    MyTransform transform = new MyTransform(code, _gridWidth, _gridHeight);
    // The clone keeps the original positions readable while _cells is overwritten in place.
    CellModel[] oldCells = (CellModel[]) _cells.clone();
    int oldSize = _cells.length;
    int[] newIdxs = new int[oldSize];
    byte[] rc = new byte[2];
    rc = transform.transformSize(_gridWidth, _gridHeight, rc);
    // transformSize may give negative extents, so only their magnitude is kept.
    int newWidth = Math.abs(rc[0]);
    int newHeight = Math.abs(rc[1]);
    int oldIdx = 0;
    for (int oldRow = 0;  oldRow < _gridHeight;  oldRow++) {
      for (int oldColumn = 0;  oldColumn < _gridWidth;  oldColumn++, oldIdx++) {
        rc = transform.transformPoint(oldColumn, oldRow, rc);
        // Uses the new width, so newIdxs maps each old index to its row-major index in the
        // reshaped grid.
        int newIdx = rc[1] * newWidth + rc[0];
        newIdxs[oldIdx] = newIdx;
        // Cells that stay in place are neither copied nor updated.
        if (oldRow == rc[1] && oldColumn == rc[0])  continue;
        CellModel movingCell = oldCells[oldIdx];
        _cells[newIdx] = movingCell;
        if (movingCell != null)  movingCell.setRowColumn(rc[1],rc[0]);
      }
    }
    _gridWidth = newWidth;
    _gridHeight = newHeight;
    // Every index-based cell set is remapped with the same table so it still names the same cells.
    transformCellSet(_unsolvedCells, newIdxs);
    transformCellSet(_givenCells, newIdxs);
    for (int i = 0;  i < _gridSize;  i++) {
      transformCellSet(_cellsWithValue[i], newIdxs);
    }
    transformCellSet(_cellsToCheck, newIdxs);

    ConstraintsCollection thisOne;
    ArrayList allColleccions = new ArrayList(_collectionsById.values());
    Collections.sort(allColleccions); // collections are transformed in sorted order
    for (Iterator iC = allColleccions.iterator();  iC.hasNext();) {
      thisOne = (ConstraintsCollection) iC.next();
      thisOne._builder.affineTransform(thisOne, transform, newIdxs);
    }
  }


  /**
   * Any transform is allowed without an overlap variant. Otherwise bit code of _selfSymmetries
   * must be set; for example, code 3 tests mask 8.
   */
  public boolean canAffineTransform(byte code) {
    if (_overlapVariant == null)  return true;
    return (_overlapVariant._selfSymmetries & (1 << code)) != 0;
  }
    /**
     * Returns the puzzle definition; asGrid selects a boxed or spaced layout, and appendMetaData
     * adds metadata lines and per-row breaks, but only in the plain-givens branch.
     */
    public String toDefinitionString(boolean asGrid, boolean appendMetaData) {
	StringBuffer buffer = new StringBuffer();
	String separator = Utils.getSystemProperty("line.separator");
	if (separator == null) {
	    separator = "\n";
	}
	// Without an overlapping variant, the single simple subgrid lets the same per-subgrid loops
	// serve ordinary grids.
	OverlappingVariant.SubGrid[] subGrids = (_overlapVariant != null)?
	    _overlapVariant._subGrids : OverlappingVariant.sSimpleGrid;
	boolean includeCages = (_cages != null && !_cages._constraints.isEmpty());
	boolean includeKenken = (_kenken != null && !_kenken._constraints.isEmpty());
	boolean irregularBlocks = hasIrregularBlocks();
	// Irregular blocks must record each cell's block, so even cage puzzles with irregular blocks
	// take this token format.
	if (irregularBlocks || includeKenken) {
	    // Null when only irregular blocks are present, in which case givens are written instead of
	    // cage data.
	    ConstraintsCollection collection = (includeKenken)? _kenken : (includeCages)? _cages : null;
	    for (int i = 0; i < subGrids.length; i++) {
		OverlappingVariant.SubGrid subGrid = subGrids[i];
		if (subGrid.shouldReadWriteGivens()) {
		    buffer.append((includeKenken)? "SquareWisdomV1" : "SumoCueV1");
		    if (hasMainDiagonals()) {
			buffer.append('D');
		    }
		    for (int row = 0; row < _gridSize; row++) {
			for (int col = 0; col < _gridSize; col++) {
			    CellModel cell = getCellAtRowColumn(subGrid, row, col);
			    String operator = "=";
			    String what = null;
			    int block = -1;
			    // Scans the cell's constraints for up to two facts: its cage or kenken membership
			    // and, for irregular blocks, its block index.
			    Iterator citerator = cell._constraints.iterator();
			    while (citerator.hasNext()) {
				AbstractConstraint constraint = (AbstractConstraint)citerator.next();
				if (collection != null && constraint._collection == collection) {
				    CellModel other = constraint.firstCell();
				    if (cell == other) {
					// the first cell of the cage/block
					// holds its result/sum.
					what = constraint.getResultStr();
					if (what == null) {
					    what = "0";
					}
				    } else {
					// any other cell holds the operator
					// and the index of the first cell.
					operator = constraint.getOperatorStr(true);
					if (operator == null) {
					    operator = "+";
					}
					what = Integer.toString(other._index);
				    }
				    // Stops at the first cage match unless a block index is still needed; without
				    // irregular blocks the block stays -1 and is never written.
				    if (!irregularBlocks || block >= 0) {
					break;
				    }
				}
				if (irregularBlocks && constraint._collection == _blocks) {
				    block = _blocks._constraints.indexOf(constraint);
				    // Stops once the block is known and either there is no cage collection or the
				    // cage data is already found.
				    if (collection == null || what != null) {
					break;
				    }
				}
			    }
			    if (collection == null) {
				// without cages, write the given value or 0.
				what = (cell.isGiven())? Integer.toString(_intValues[cell._value]) : "0";
			    }
			    if (what == null) {
				what = "0";
			    }
			    // Each token is operator plus value, optionally followed by 'J' and the block
			    // index; for example "=12J0" heads a cage with result 12 in block 0, and "+5J0" is
			    // a member whose head cell has index 5.
			    buffer.append(operator);
			    buffer.append(what);
			    if (irregularBlocks) {
				buffer.append('J');
				buffer.append(block);
			    }
			}
		    }
		    buffer.append(separator);
		}
	    }
	} else if (includeCages) {
	    // One character per cell, valid only for a plain 9x9 grid; any cage whose shape cannot be
	    // traced abandons this layout.
	    if (asGrid && _overlapVariant == null && _gridSize == 9) { // HACK
		// create a cage block summary grid string that only works for 9x9.
		char[] chars = new char[_cells.length];
		Arrays.fill(chars, '0');
		CellSet set = newCellSet();
		CellSet markedSet = newCellSet();
		int width = _gridWidth;
		// Each arrow pairs with the index offset at the same position; with width 9, '^' points to
		// index - 9 and '.' to index + 10.
		char[] arrows = new char[] { '^', '<', '>', 'v', '`', '\'', ',', '.' };
		int[] arrowDirections = new int[] { -width, -1, 1, width, -width-1, -width+1, width-1, width+1 };
		Iterator iterator = _cages._constraints.iterator();
		while (iterator.hasNext()) {
		    AbstractConstraint constraint = (AbstractConstraint)iterator.next();
		    if (constraint._cells.isEmpty()) {
			continue;
		    }
		    CellModel cell = constraint._cells.firstCell();
		    int sum = constraint.getSum();
		    // Sums 0 to 9 are digits, 10 to 35 are 'A' onward, and larger sums are 'a' onward; for
		    // example a sum of 23 gives 'N'.
		    if (sum < 10) {
			chars[cell._index] = (char)('0' + sum);
		    } else if (sum < 36) {
			chars[cell._index] = (char)('A' + sum - 10);
		    } else {
			chars[cell._index] = (char)('a' + sum - 36);
		    }
		    // set holds cage cells still without an arrow, and markedSet starts with the head
		    // cell, which carries the sum.
		    set.setSet(constraint._cells);
		    set.remove(cell);
		    markedSet.clear();
		    markedSet.add(cell);
		    boolean found;
		    // Repeatedly attaches an unmarked cell to a neighbouring marked cell, trying
		    // directions in array order, until no cell can be attached.
		    do {
			if (set.isEmpty()) {
			    break;
			}
			found = false;
			// A match in any direction other than the first ends the pass, so the search restarts
			// from '^' once more cells are marked.
			for (int i = 0; i < arrowDirections.length && !found; i++) {
			    Iterator iterator2 = set.iterator();
			    while (iterator2.hasNext()) {
				CellModel srcCell = (CellModel)iterator2.next();
				int adj = srcCell._index + arrowDirections[i];
				if (adj >= 0 && adj < _cells.length) {
				    CellModel adjCell = _cells[adj];
				    if (adjCell != null && markedSet.contains(adjCell)) {
					chars[srcCell._index] = arrows[i];
					markedSet.add(srcCell);
					iterator2.remove();
					found = true;
					// the first direction marks every
					// matching cell in one pass.
					if (i != 0) {
					    break;
					}
				    }
				}
			    }
			}
		    } while (found);
		    // A leftover cell had no marked neighbour, so the cage cannot be drawn as arrows and
		    // the colon format below is used instead.
		    if (!set.isEmpty()) {
			// cage block shape could not be determined,
			// so fall out of this specialized case.
			chars = null;
			break;
		    }
		}
		if (chars != null) {
		    buffer.append(chars);
		    buffer.append(separator);
		    return buffer.toString();
		}
	    }
	    // Source of fresh cage ids for cells outside every cage.
	    int nextCageId = _cages.getUniqueId();
	    for (int i = 0; i < subGrids.length; i++) {
		OverlappingVariant.SubGrid subGrid = subGrids[i];
		if (subGrid.shouldReadWriteGivens()) {
		    // Header such as "3x3:" for rectangular blocks, otherwise "1x" and the grid size,
		    // treating each row as a block.
		    if (hasRectangularBlocks()) {
			buffer.append(_blockHeight).append('x').append(_blockWidth);
		    } else {
			buffer.append("1x").append(_gridSize);
		    }
		    buffer.append(':');
		    if (hasWindokuGroups() || hasNonConsecutives()) {
			// Bit flags: 1 for main diagonals, 2 for windoku groups, 4 for non-consecutive;
			// diagonals with windoku write 3.
			int flags = 0;
			if (hasMainDiagonals()) {
			    flags |= 1;
			}
			if (hasWindokuGroups()) {
			    flags |= 2;
			}
			if (hasNonConsecutives()) {
			    flags |= 4;
			}
			buffer.append(flags);
		    } else if (hasMainDiagonals()) {
			buffer.append('d');
		    }
		    buffer.append(":k:");
		    for (int row = 0; row < _gridSize; row++) {
			for (int col = 0; col < _gridSize; col++) {
			    CellModel cell = getCellAtRowColumn(subGrid, row, col);
			    int cageIdPlusSum = 0;
			    Iterator citerator = cell._constraints.iterator();
			    while (citerator.hasNext()) {
				AbstractConstraint constraint = (AbstractConstraint)citerator.next();
				if (constraint._collection == _cages) {
				    int cageId = (constraint._id instanceof Integer)? ((Integer)constraint._id).intValue() :
					Integer.parseInt(constraint._id.toString());
				    // The sum sits above the low 8 bits and the id fills them; sum 15 with id 7
				    // gives 3840 | 7 = 3847.
				    cageIdPlusSum = (constraint.getSum() << 8) | cageId;
				    break;
				}
			    }
			    // Zero means no cage constraint was found for this cell.
			    if (cageIdPlusSum == 0) {
				// this cell is not in a cage.  give it
				// its own unused cage id.
				cageIdPlusSum = nextCageId;
				// Advances past every id already in _constraintsById, so each uncaged cell gets a
				// distinct unused id.
				do {
				    nextCageId++;
				} while (_cages._constraintsById.containsKey(new Integer(nextCageId)));
			    }
			    buffer.append(cageIdPlusSum).append(':');
			}
		    }
		    buffer.append(separator);
		}
	    }
	} else {
	    if (appendMetaData && metaData != null && !metaData.isEmpty()) {
		Iterator iterator = metaData.entrySet().iterator();
		while (iterator.hasNext()) {
		    Map.Entry entry = (Map.Entry)iterator.next();
		    Object value = entry.getValue();
		    if (value != null) {
			buffer.append('#').append(entry.getKey()).append(value).append(separator);
		    }
		}
	    }
	    if (asGrid) {
		int len = _cells.length;
		// Boxed layout: border lines at block boundaries; each block adds "+-" and each cell "--",
		// matching the "| " and two characters per cell of value rows.
		if (hasRectangularBlocks()) {
		    // i walks _cells row-major across the whole grid while row and col drive the borders.
		    for (int i = 0, row = 0; row < _gridHeight; row++) {
			if ((row % _blockHeight) == 0) {
			    for (int col = 0; col < _gridWidth; col++) {
				if ((col % _blockWidth) == 0) {
				    buffer.append("+-");
				}
				buffer.append("--");
			    }
			    buffer.append('+').append(separator);
			}
			for (int col = 0; col < _gridWidth; col++) {
			    if ((col % _blockWidth) == 0) {
				buffer.append("| ");
			    }
			    CellModel cell = _cells[i++];
			    if (cell == null) {
				buffer.append(' ');
			    } else if (cell.isGiven()) {
				buffer.append(stringForValue(cell._value));
			    } else {
				buffer.append('.');
			    }
			    buffer.append(' ');
			}
			buffer.append('|').append(separator);
		    }
		    // Bottom border; the loop variable counts columns despite its name.
		    for (int row = 0; row < _gridWidth; row++) {
			if ((row % _blockWidth) == 0) {
			    buffer.append("+-");
			}
			buffer.append("--");
		    }
		    buffer.append('+').append(separator);
		} else {
		    // Space-separated values with a line break after each row's last column.
		    for (int i = 0; i < len; i++) {
			CellModel cell = _cells[i];
			if (cell == null) {
			    buffer.append(' ');
			} else if (cell.isGiven()) {
			    buffer.append(stringForValue(cell._value));
			} else {
			    buffer.append('.');
			}
			if ((i % _gridWidth) == (_gridWidth - 1)) {
			    buffer.append(separator);
			} else {
			    buffer.append(' ');
			}
		    }
		}
	    } else if (_overlapVariant == null) {
		// Compact form, one character per cell; with appendMetaData rows are split onto lines,
		// otherwise the whole grid is one line.
		int len = _cells.length;
		for (int i = 0; i < len; i++) {
		    CellModel cell = _cells[i];
		    if (cell.isGiven()) {
			buffer.append(stringForValue(cell._value));
		    } else {
			buffer.append('.');
		    }
		    if (appendMetaData) {
			if ((i % _gridWidth) == (_gridWidth - 1)) {
			    buffer.append(separator);
			}
		    }
		}
		if (!appendMetaData) {
		    buffer.append(separator);
		}
	    } else {
		// One line per subgrid that reads or writes givens; cells shared by subgrids appear in
		// each subgrid's line.
		for (int i = 0; i < _overlapVariant._subGrids.length; i++) {
		    OverlappingVariant.SubGrid subGrid = _overlapVariant._subGrids[i];
		    if (subGrid.shouldReadWriteGivens()) {
			for (int row = 0; row < _gridSize; row++) {
			    for (int col = 0; col < _gridSize; col++) {
				CellModel cell = getCellAtRowColumn(subGrid, row, col);
				if (cell.isGiven()) {
				    buffer.append(stringForValue(cell._value));
				} else {
				    buffer.append('.');
				}
			    }
			}
			buffer.append(separator);
		    }
		}
	    }
	}
	return buffer.toString();
    }
    /**
     * Writes every cell's value in the same layouts as toDefinitionString's plain branch, and
     * fails with DesignException unless isSolved holds.
     */
    public String toSolutionString(boolean asGrid) throws DesignException {
	if (!isSolved()) {
	    throw new DesignException("The grid is not solved");
	}
	StringBuffer buffer = new StringBuffer();
	String separator = Utils.getSystemProperty("line.separator");
	if (separator == null) {
	    separator = "\n";
	}
	int len = _cells.length;
	if (asGrid) {
	    if (hasRectangularBlocks()) {
		for (int i = 0, row = 0; row < _gridHeight; row++) {
		    if ((row % _blockHeight) == 0) {
			for (int col = 0; col < _gridWidth; col++) {
			    if ((col % _blockWidth) == 0) {
				buffer.append("+-");
			    }
			    buffer.append("--");
			}
			buffer.append('+').append(separator);
		    }
		    for (int col = 0; col < _gridWidth; col++) {
			if ((col % _blockWidth) == 0) {
			    buffer.append("| ");
			}
			CellModel cell = _cells[i++];
			if (cell == null) {
			    buffer.append(' ');
			} else {
			    buffer.append(stringForValue(cell._value));
			}
			buffer.append(' ');
		    }
		    buffer.append('|').append(separator);
		}
		for (int row = 0; row < _gridWidth; row++) {
		    if ((row % _blockWidth) == 0) {
			buffer.append("+-");
		    }
		    buffer.append("--");
		}
		buffer.append('+').append(separator);
	    } else {
		for (int i = 0; i < len; i++) {
		    CellModel cell = _cells[i];
		    if (cell == null) {
			buffer.append(' ');
		    } else {
			buffer.append(stringForValue(cell._value));
		    }
		    if ((i % _gridWidth) == (_gridWidth - 1)) {
			buffer.append(separator);
		    } else {
			buffer.append(' ');
		    }
		}
	    }
	} else if (_overlapVariant == null) {
	    for (int i = 0; i < len; i++) {
		CellModel cell = _cells[i];
		buffer.append(stringForValue(cell._value));
	    }
	    buffer.append(separator);
	} else {
	    for (int i = 0; i < _overlapVariant._subGrids.length; i++) {
		OverlappingVariant.SubGrid subGrid = _overlapVariant._subGrids[i];
		if (subGrid.shouldReadWriteGivens()) {
		    for (int row = 0; row < _gridSize; row++) {
			for (int col = 0; col < _gridSize; col++) {
			    CellModel cell = getCellAtRowColumn(subGrid, row, col);
			    buffer.append(stringForValue(cell._value));
			}
		    }
		    buffer.append(separator);
		}
	    }
	}
	return buffer.toString();
    }
    /**
     * Lists every cell's candidate set, or its value for fixed cells, in a padded grid or in
     * compact space-separated lines.
     */
    public String toCandidatesString(boolean asGrid) {
	StringBuffer buffer = new StringBuffer();
	String separator = Utils.getSystemProperty("line.separator");
	if (separator == null) {
	    separator = "\n";
	}
	int len = _cells.length;
	if (asGrid) {
	    boolean rectangular = hasRectangularBlocks();
	    int max = 0;
	    int[] widths = new int[_gridWidth];
	    String[] strs = new String[len];
	    // Candidate strings are built first so the column width can be fixed before anything is
	    // written.
	    for (int i = 0; i < strs.length; i++) {
		CellModel cell = _cells[i];
		if (cell == null) {
		    continue;
		}
		strs[i] = stringForPossibilities(cell._possibilities);
		int w = strs[i].length();
		if (w > widths[cell._column]) {
		    widths[cell._column] = w;
		}
		if (w > max) {
		    max = w;
		}
	    }
	    // All columns share one width: the longest string, plus one when it exceeds one character,
	    // plus one for spacing; a longest string "1234" gives 6, single characters give 2.
	    if (max > 1) {
		max++;
	    }
	    max++;
	    Arrays.fill(widths, max);
	    char[] dashes = null;
	    if (rectangular) {
		dashes = new char[max];
		Arrays.fill(dashes, '-');
	    }
	    char[] spaces = new char[max];
	    Arrays.fill(spaces, ' ');
	    for (int i = 0, row = 0; row < _gridHeight; row++) {
		if (rectangular && ((row % _blockHeight) == 0)) {
		    for (int col = 0; col < _gridWidth; col++) {
			if ((col % _blockWidth) == 0) {
			    buffer.append("+-");
			}
			buffer.append(dashes, 0, widths[col]);
		    }
		    buffer.append('+').append(separator);
		}
		for (int col = 0; col < _gridWidth; col++) {
		    if (rectangular && ((col % _blockWidth) == 0)) {
			buffer.append("| ");
		    }
		    String str = strs[i++];
		    int width = widths[col];
		    if (str != null) {
			width -= str.length();
			buffer.append(str);
		    }
		    // Pads each cell to the column width; null cells become pure padding.
		    buffer.append(spaces, 0, width);
		}
		if (rectangular) {
		    buffer.append('|');
		}
		buffer.append(separator);
	    }
	    if (rectangular) {
		for (int row = 0; row < _gridWidth; row++) {
		    if ((row % _blockWidth) == 0) {
			buffer.append("+-");
		    }
		    buffer.append(dashes, 0, widths[row]);
		}
		buffer.append('+').append(separator);
	    }
	} else if (_overlapVariant == null) {
	    for (int i = 0; i < len; i++) {
		CellModel cell = _cells[i];
		// Fixed cells show their value, prefixed by 'u' when isSolved holds.
		if (cell.isFixed()) {
		    if (cell.isSolved()) {
			buffer.append('u');
		    }
		    buffer.append(stringForValue(cell._value));
		} else {
		    buffer.append(stringForPossibilities(cell._possibilities));
		}
		if ((i % _gridWidth) == (_gridWidth - 1)) {
		    buffer.append(separator);
		} else {
		    buffer.append(' ');
		}
	    }
	} else {
	    for (int i = 0; i < _overlapVariant._subGrids.length; i++) {
		OverlappingVariant.SubGrid subGrid = _overlapVariant._subGrids[i];
		if (subGrid.shouldReadWriteGivens()) {
		    for (int row = 0; row < _gridSize; row++) {
			for (int col = 0; col < _gridSize; col++) {
			    CellModel cell = getCellAtRowColumn(subGrid, row, col);
			    // A space precedes every cell except the first of each subgrid line.
			    if (row != 0 || col != 0) {
				buffer.append(' ');
			    }
			    if (cell.isFixed()) {
				if (cell.isSolved()) {
				    buffer.append('u');
				}
				buffer.append(stringForValue(cell._value));
			    } else {
				buffer.append(stringForPossibilities(cell._possibilities));
			    }
			}
		    }
		    buffer.append(separator);
		}
	    }
	}
	return buffer.toString();
    }
    /**
     * Stream layout: flagged grid size, then overlap id and full dimensions only when flagged,
     * block sizes, values, cells, collections, metadata and solution count.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	// the top bit of the written grid size marks an overlapping variant.
	boolean hasOverlap = (_overlapVariant != null);
	int gridSizeFlags = _gridSize;
	if (hasOverlap) {
	    gridSizeFlags |= 0x80000000;
	}
	out.writeInt(gridSizeFlags);
	if (hasOverlap) {
	    out.writeObject(_overlapVariant._id);
	    out.writeInt(_gridWidth);
	    out.writeInt(_gridHeight);
	}
	out.writeInt(_blockWidth);
	out.writeInt(_blockHeight);
	// The arrays are wrapped in ArrayLists before being written.
	out.writeObject(new ArrayList(Arrays.asList(_allValues)));
	out.writeObject(new ArrayList(Arrays.asList(_cells)));
	out.writeObject(_collectionsById);
	out.writeObject(metaData);
	out.writeInt(_numSolutions);
    }

	private void readObject( ObjectInputStream in )
		throws IOException, ClassNotFoundException {
			int n;
			ArrayList list;
			boolean isOverlap;

			// The low 24 bits give the side size and the high 8 bits must be zero or exactly the
			// sign bit. For example 9 reads as a plain 9x9 grid, and (1 << 31) | 9 reads as an
			// overlapping grid with 9-wide sub-grids; any other high bits are rejected.
			n = in.readInt();
			// the high bits flag an overlapping grid
			isOverlap = true;
			if ( (n & ~0xffffff) == 0 ) isOverlap = false;
			else if ( (n & ~0xffffff) != (1 << 31) ) {
				throw new RuntimeException( "Please update WelvaVex. This older version " +
					"cannot read this newer format" );
			}
			if ( isOverlap ) {
				_gridSize = n & 0xffffff;
				// read overlapping variant name
				String className = (String) in.readObject();
				// The variant is found by its serialized name, and a null result means the name is
				// not known here, so reading stops.
				_overlapVariant = OverlappingVariant.
					getOverlappingVariant( className );
				if ( _overlapVariant == null ) {
					throw new RuntimeException( "Please update WelvaVex. " +
						"This older version cannot read this newer overlapping " +
						"variant" );
				}
				// overlapping grid
				_gridWidth = in.readInt();
				_gridHeight = in.readInt();
			} else {
				// A plain grid is square, so one number gives side, width and height.
				_gridWidth = _gridHeight = _gridSize = n;
			}

			// read the block infos
			_blockWidth = in.readInt();
			_blockHeight = in.readInt();
			// read the list with all the values
			list = (ArrayList) in.readObject();
			// The loop below reads _gridSize entries, so the stored list must hold at least that
			// many values.
			_allValues = (String[]) list.toArray( new String[_gridSize] );
			_intValues = new int[_gridSize];
			_duplicatedValues = false;
			_customValues = false;
			_eachOneSum = 0;
			_eachOneProduct = 1;
			for ( int i = 0; i < _gridSize; ++i ) {
				try {
					// Single characters are parsed in base 36 so letters can stand for values
					// above 9, for example "A" gives 10 and "7" gives 7; longer strings are
					// decimal, so "12" gives 12.
					int radix = ( _allValues[i].length() == 1 ? 36 : 10 );
					_intValues[i] = Integer.parseInt( _allValues[i],radix );
				} catch ( NumberFormatException exc ) {
					throw new NumberFormatException(
						"Could not read int values " + list );
				}
				_eachOneSum += _intValues[i];
				// The product is kept in a long; for values 1..9 it is 362880 and the sum is 45.
				_eachOneProduct *= _intValues[i];
				// Any value not at its 1-based position marks the set as custom, so 1..9 leaves
				// the flag false while 0..8 sets it at the first entry.
				if ( _intValues[i] != (i + 1) ) _customValues = true;
				if ( i > 0 && _intValues[i] == _intValues[i-1] ) {
					_duplicatedValues = true;
				}
			}

			// Must run before the cell sets and _constraints are used below, since those transient
			// fields are touched right after it.
			initTransients();

			// read the cells
			list = (ArrayList) in.readObject();
			// Cells are stored row-major, so the cell at (row, column) sits at index row *
			// _gridWidth + column.
			_cells = (CellModel[])
				list.toArray( new CellModel[list.size()] );
			_overlappingCells.clear();
			// Each sub-grid's cells are mapped to global positions, and a cell already in
			// _allCells is recorded as overlapping instead of counted again. For example, two 9x9
			// sub-grids sharing one 3x3 block visit 162 positions, find 9 collisions and count 153
			// distinct cells.
			if ( isOverlap ) {
				_numCells = 0;
				_allCells.clear();
				for ( int i = 0; i < _overlapVariant._subGrids.length; ++i ) {
					OverlappingVariant.SubGrid subGrid =
						_overlapVariant._subGrids[i];
					int row, column;
					// keep looping the cell array, line by line.
					for ( int curRow = 0; curRow < _gridSize; ++curRow ) {
						row = subGrid.globalRow( curRow );
						for ( int curColumn = 0; curColumn < _gridSize;
								++curColumn ) {
							column = subGrid.globalColumn( curColumn );
							int idx = row * _gridWidth + column;
							CellModel cell = _cells[idx];
							// noticing an overlapping collision
							if ( ! _allCells.add( cell ) ) {
								_overlappingCells.add( cell );
							} else {
								_numCells++;
							}
						}
					}
				}
			} else {
				// In a plain grid every position counts, so a 9x9 grid gives 81.
				_numCells = _gridWidth * _gridHeight;
				// initialize _allCells.idxSet
				_allCells.idxSet.setRange( _numCells );
			}

			// read collections
			_collectionsById = (HashMap) in.readObject();
			// metaData and _numSolutions are optional trailing data. A stream without them throws
			// OptionalDataException or EOFException, which is ignored, leaving metaData null and
			// _numSolutions at the -1 that initTransients set.
			try {
				metaData = (Map) in.readObject();
				_numSolutions = in.readInt();
			} catch ( OptionalDataException exc ) {
			} catch ( EOFException exc ) {
			}
			if ( metaData == null ) {
				metaData = new HashMap();
			}
			// Runs only after _collectionsById is read and initTransients has created
			// _constraints. Each collection's constraints are merged into the grid-wide set, its
			// builder is bound back to this grid, and the grid listens to the collection again.
			for ( Iterator iter = _collectionsById.values().iterator();
					iter.hasNext(); ) {
				ConstraintsCollection collection =
					(ConstraintsCollection) iter.next();
				_constraints.addAll( collection._constraints );
				collection._builder.setGridField( this, collection );
				collection.addCollectionListener( this );
			}
			_isObserving = false;
			addAllObservers();
	 	}



	/**
	 * Builds inference constraints for unique-rectangle patterns, and only on grids that pass
	 * isKindOfLatinSquare.
	 */
	public static class UniqueRectBuilder extends ConstraintsBuilder {

		public UniqueRectBuilder() {
			super(	"uniqueRect", ConstraintsCollection.class, 2, 1020 );
		}

		protected ConstraintsCollection allocCollection( GridModel grid, int id,
				String key ) throws DesignException {
			// Refuses to create the collection on a grid without rows and columns, rather than
			// producing an empty one.
			if ( ! grid.isKindOfLatinSquare() ) {
				String detail = "Unique Rectangles require rows and columns";
				throw new DesignException( detail );
			}
			return super.allocCollection( grid, id, key );
		}


		// the ungiven buddies of a cell that come after it (within its domain)
		private void getUngivenBuddies( CellModel cell, CellSet buf ) {
			// Fills buf with the cell's buddies, then keeps only ungiven ones past the cell's own
			// index. Pairs are therefore searched in one direction only.
			cell.getBuddies( buf );
			buf.idxSet.removeRange( cell._index + 1 );
			buf.removeAll( cell._grid._givenCells );
			// A cell without a domain keeps all remaining buddies; otherwise the buddies are
			// limited to cells of the same domain.
			if ( cell._domain != null ) {
				buf.retainAll( cell._domain._cells );
			}
		}

		/**
		 * Scans ungiven cells in row-major order. Each one is paired with a later ungiven buddy in
		 * the same row (homologous). The next step takes a buddy of the cell that is not a buddy
		 * of homologous (other), then the cell in other's row and homologous's column (corner).
		 * The four must be mutually linked buddies. Any rectangle that also passes the parity test
		 * on neighbouring rules becomes one UniqueRectInference.
		 */
		public void rebuildCollection( ConstraintsCollection collection ) throws
				DesignException {
			CellModel cell, homologous, other, corner;
			CellModel[] gridCells;
			int i, n, row, column, otherRow, otherColumn, width, height;
			CellSet s1, s2, outsideCells, rectCells;
			AbstractConstraint consObj;
			GridModel grid;
			HashSet neighborConstraints;

			collection.removeAllConstraints( false );
			grid = collection._grid;
			if ( ! grid.isKindOfLatinSquare() ) {
				return;
			}
			width = grid._gridWidth;
			height = grid._gridHeight;
			gridCells = grid._cells;
			n = gridCells.length;
			s1 = grid.newCellSet();
			s2 = grid.newCellSet();
			outsideCells = grid.newCellSet();
			rectCells = grid.newCellSet();
			neighborConstraints = new HashSet();

			// find all unique rectangles of ungiven cells:
				// - cell and homologous are located in the same row;
				// - other is a buddy of cell but not of homologous;
				// - corner is in the row of other and the column of homologous
			for ( i = 0; i < n; ++i ) {
				cell = gridCells[i];
				if ( cell == null ) continue;
				if ( cell.isGiven() ) continue;
				row = cell._row;
				column = cell._column;
				// Since cells are row-major, reaching the last row means no rectangle can start
				// below, so the scan stops entirely.
				if ( row == height - 1 ) {
					break;
				}
				// A cell in the last column has no cell to its right to pair with.
				if ( column == width - 1 ) {
					continue;
				}
				getUngivenBuddies( cell, s1 );
				for ( otherColumn = column+1; otherColumn < width; ++otherColumn ) {
					homologous = grid.getCellAtRowColumn( row, otherColumn );
					if ( homologous == null ) continue;
					if ( homologous.isGiven() ) continue;
					if ( ! s1.contains( homologous ) ) {
						continue;
					}
					getUngivenBuddies( homologous, s2 );
					outsideCells.setSet( s1 );
					// outsideCells keeps the cell's later ungiven buddies that are not buddies of
					// homologous; these are the candidates for the rectangle's second row.
					outsideCells.removeAll( homologous.peekBuddies() );
					nextOther:
					for ( Iterator it = outsideCells.iterator(); it.hasNext(); ) {
						other = (CellModel) it.next();
						if ( other.isGiven() ) continue;
						otherRow = other._row;
						corner = grid.getCellAtRowColumn( otherRow, otherColumn );
						if ( corner == null ) continue;
						if ( corner.isGiven() ) continue;
						// The corner must be a later ungiven buddy of homologous, within the same
						// domain when one is set.
						if ( ! s2.contains( corner ) ) continue;
						if ( ! other.isBuddyOfCell( corner ) ) continue;
						rectCells.clear();
						rectCells.add( cell );
						rectCells.add( homologous );
						rectCells.add( other );
						rectCells.add( corner );
						neighborConstraints.clear();
						neighborConstraints.addAll( cell._constraints );
						neighborConstraints.addAll( corner._constraints );
						neighborConstraints.addAll( homologous._constraints );
						neighborConstraints.addAll( other._constraints );
						for ( Iterator it2 = neighborConstraints.iterator(); it2.hasNext(); ) {
							consObj = (AbstractConstraint) it2.next();
							if ( consObj._collection == null ) continue;
							if ( consObj._collection.isInferences() ) continue;
							// a rule covering an odd number of the rectangle
							// cells breaks the pattern
							if ( (rectCells.countIntersections( consObj._cells ) & 1) != 0 ) {
								continue nextOther;
							}
						}
						collection.addConstraint(
							new UniqueRectInference( grid, row, otherRow, column,
								otherColumn ) );
					}
				}
			}

			// Capacity is trimmed once all constraints are added, and the collection is marked as
			// generated rather than user defined.
			collection._constraints.trimToSize();
			collection.setUserDefined( false );
		}
	}



	public static class KenkenBuilder extends ConstraintsBuilder {

		public KenkenBuilder() {
			super(	"kenken", ConstraintsCollection.class, 0, 270 );
		}

		/**
		 * Returns an empty string for constraints without an operator. Otherwise it fills the
		 * kenkenLabel template with the result, the operator and the cell list joined by that
		 * operator.
		 */
		public String getDisplayName( ConstraintsCollection consColl,
				AbstractConstraint cons ) {
			String opStr = cons.getOperatorStr( false );
			if ( opStr == null ) {
				return "";
			}
			GridModel grid = (GridModel) consColl._grid;
			String str = grid.
				getCellsListLabel( cons._cells, opStr ).
				toString();
			ParamString paramStr = new ParamString( "kenkenLabel" );
			paramStr.replaceFirst( "_VALUE_", cons.getResultStr() );
			paramStr.replaceFirst( "_OPER_", opStr );
			paramStr.replaceFirst( "_CELLS_", str );
			return paramStr.toString();
		}

		/**
		 * A single-cell cage shows only its result, while larger cages show the result followed by
		 * the operator; cages without an operator get no label.
		 */
		public String getCageLabel( ConstraintsCollection consColl,
				AbstractConstraint cons ) {
			String opStr = cons.getOperatorStr( false );
			if ( opStr == null ) {
				return null;
			}
			String label = cons.getResultStr();
			if ( cons._cells.size() > 1 ) {
				label = label + opStr;
			}
			return label;
		}
	}



	/** Sum cages
	 */
	public static class SumCagesBuilder extends ConstraintsBuilder {

		public SumCagesBuilder( String id, int mode, int order ) {
			super(	id, SumCageCollection.class, mode, order );
		}

		/**
		 * PlusMinusConstraint cages use the complex-cage kind and their formula string. Other
		 * cages use the resource named by this builder's id plus "Kind", with their cells joined
		 * by the operator, or by a comma when there is none.
		 */
		public String getDisplayName( ConstraintsCollection consColl,
				AbstractConstraint cons ) {
			String cageKind;
			String opStr;
			String cageCells;
			if ( cons instanceof PlusMinusConstraint ) {
				cageKind = WelvaVex.getResString( "ComplexCageKind" );
				cageCells = ( (PlusMinusConstraint) cons ).formulaString();
			} else {
				cageKind = WelvaVex.getResString( _id + "Kind" );
				opStr = cons.getOperatorStr( false );
				if ( opStr == null ) {
					opStr = ",";
				}
				GridModel grid = (GridModel) consColl._grid;
				cageCells = grid.
					getCellsListLabel( cons._cells, opStr ).
					toString();
			}
			ParamString paramStr = new ParamString( "CageLabel" );
			paramStr.replaceFirst( "_CAGE_KIND_", cageKind );
			paramStr.replaceFirst( "_SUM_", cons.getResultStr() );
			paramStr.replaceFirst( "_COUNT_", Integer.toString( cons._cells.size() ) );
			paramStr.replaceFirst( "_CELLS_", cageCells );
			return paramStr.toString();
		}

		public String getCageLabel( ConstraintsCollection consColl,
				AbstractConstraint cons ) {
			String opStr = cons.getOperatorStr( false );
			if ( opStr == null ) {
				return null;
			}
			String label = cons.getResultStr();
			// Fixed-sum and single-cell cages show the bare result, and other cages append the
			// operator.
			if ( ! cons.isFixedSum() && cons._cells.size() > 1 ) {
				label = label + opStr;
			}
			return label;
		}
	}



	/** Non-Consecutives
	 */
	public static class NonConsecutivesBuilder extends ConstraintsBuilder {

		public NonConsecutivesBuilder() {
			super(	"nonConsecutives", ConstraintsCollection.class, 0, 160 );
		}

		/**
		 * Resets flags and sets the kind to adjacent; a collection that already holds a
		 * ConsecutiveConstraint is marked user defined so its solved-grid pairs are kept apart
		 * from plain nonconsecutive ones.
		 */
		protected void initCollectionAttrs( ConstraintsCollection consColl ) {
			consColl.flags = 0;
			consColl.kind = "adjacent";
			GridModel grid = (GridModel) consColl._grid;
			if ( grid.hasConstraintsOfClass( consColl._constraints,
					ConsecutiveConstraint.class ) ) {
				consColl.setUserDefined( true );
			}
		}

		/** On a solved grid, adjacent cells holding consecutive values get a
		 * ConsecutiveConstraint instead of a NonConsecutiveConstraint, and the
		 * collection is then marked as user defined.
		 * @throws DesignException
		 * @param consColl
		 */
		public void rebuildCollection( ConstraintsCollection consColl ) throws DesignException {
			String[] kinds;
			// indicates ConsecutiveConstraint were added
			boolean solvedConsMode;
			GridModel grid;
			int width, height;

			consColl.removeAllConstraints( false );
			solvedConsMode = false;
			grid = (GridModel) consColl._grid;
			width = grid._gridWidth;
			height = grid._gridHeight;
			boolean solved = grid.isSolved();
			if ( consColl.kind == null ) {
				consColl.kind = "adjacent";
			}
			// The kind is a semicolon-separated list. Each part is either adjacent or a key into
			// sChessDXDY, and a part matching neither adds nothing.
			kinds = consColl.kind.split( ";" );
			for ( int i = 0; i < kinds.length; ++i ) {
				if ( kinds[i].equals( "adjacent" ) ) {
					int[] values = grid._intValues;
					int row, column;
					CellModel cell, other;
					for ( row = 0; row < height; ++row ) {
						for ( column = 0; column < width; ++column ) {
							cell = grid.getCellAtRowColumn( row, column );
							if ( cell == null ) continue;

							// Each cell is paired only with the cell below and the cell to its
							// right, so every orthogonal pair gets exactly one constraint.
							if ( row < (height-1) ) {
								other = grid.getCellAtRowColumn( row + 1, column );
								if ( other != null ) {
									RelationalConstraint cons;
									// Cell values are indexes into _intValues. With values 1..9,
									// value indexes 3 and 4 give 4 and 5, which differ by one, so
									// a ConsecutiveConstraint is added.
									if ( solved &&
											Math.abs( values[cell._value] -
											values[other._value] ) == 1 ) {
										cons = new ConsecutiveConstraint( grid, cell, other );
										solvedConsMode = true;
									} else {
										cons = new NonConsecutiveConstraint( grid, cell, other );
									}
									consColl.addConstraint( cons );
								}
							}
							if ( column < (width-1) ) {
								other = grid.getCellAtRowColumn( row, column + 1 );
								if ( other != null ) {
									RelationalConstraint cons;
									if ( solved &&
											Math.abs( values[cell._value] -
											values[other._value] ) == 1 ) {
										cons = new ConsecutiveConstraint( grid, cell, other );
										solvedConsMode = true;
									} else {
										cons = new NonConsecutiveConstraint( grid, cell, other );
									}
									consColl.addConstraint( cons );
								}
							}
						}
					}
				} else {
					int[] distances = (int[]) GridModel.sChessDXDY.get( kinds[i] );
					if ( distances != null ) {
						// Chess kinds have no consecutive form, so they are rejected outright on a
						// solved grid.
						if ( solved ) {
							String s = "Cannot use consecutive chess over solved grids";
							throw new DesignException( s );
						}
						int row, column;
						CellModel cell, left, right;
						for ( row = 0; row < height; ++row ) {
							for ( column = 0; column < width; ++column ) {
								cell = grid.getCellAtRowColumn( row, column );
								if ( cell == null ) continue;

								// For each (dx, dy) pair the cell is joined to the cells at row +
								// dy and column ∓ dx. When dx differs from dy, it is also joined
								// to those at row + dx and column ∓ dy. For example (1, 2) reaches
								// two rows down one column across, and one row down two columns
								// across; null lookups are skipped.
								for( int j = 0; j < distances.length - 1; j+=2 ) {
									if ( (left = grid.getCellAtRowColumn( row + distances[j+1], column - distances[j] ))
											!= null ) {
										grid.addNonCons( cell, left );
									}
									if ( (right = grid.getCellAtRowColumn( row + distances[j+1], column + distances[j] ))
											!= null ) {
										grid.addNonCons( cell, right );
									}
									// with equal offsets the swapped move
									// reaches the same cells
									if ( distances[j] == distances[j+1] ) {
										continue;
									}
									if ( (left = grid.getCellAtRowColumn( row + distances[j], column - distances[j+1] ))
											!= null ) {
										grid.addNonCons( cell, left );
									}
									if ( (right = grid.getCellAtRowColumn( row + distances[j], column + distances[j+1] ))
											!= null ) {
										grid.addNonCons( cell, right );
									}
								}
							}
						}
					}
				}
			}
			// The collection counts as user defined only when at least one ConsecutiveConstraint
			// was placed.
			consColl.setUserDefined( solvedConsMode );
		}
	}



	/** Less-Than
	 */
	public static class LessThanBuilder extends ConstraintsBuilder {

		public LessThanBuilder() {
			super(	"relations", ConstraintsCollection.class, 0, 150 );
		}

		/**
		 * User-defined relations are returned untouched. Otherwise constraints are cleared and
		 * rebuilt for every right and lower neighbour pair, limited to pairs inside one block when
		 * the collection is blocks based.
		 */
		public void rebuildCollection( ConstraintsCollection consColl ) throws DesignException {
			if ( consColl.isUserDefined() ) {
				// user defined relations are not rebuilt
				return;
			}
			GridModel grid;
			int idx, width, height;
			CellModel cell, other;
			int[] blockIndexes;

			consColl.removeAllConstraints( false );
			blockIndexes = null;
			grid = (GridModel) consColl._grid;
			if ( consColl.isBlocksBased() ) {
				ExactCoverCollection blocksColl = (ExactCoverCollection)
					grid.getConstraintsCollection( "blocks" );
				if ( blocksColl != null && ! blocksColl._constraints.isEmpty() ) {
					// A block index per cell lets the loop compare neighbours' blocks by array
					// lookup. Without a usable blocks collection, flag bit 8 is cleared and all
					// neighbour pairs are used.
					blockIndexes = blocksColl.getIndexesByCells();
				} else {
					consColl.flags &= ~8;
				}
			}
			width = grid._gridWidth;
			height = grid._gridHeight;
			// the less than constraints (adjacent relations)
			idx = 0;
			for ( int i = 0; i < height; ++i ) {
				for ( int j = 0; j < width; ++j, ++idx ) {
					cell = grid._cells[idx];
					if ( cell == null ) continue;
					if ( j < width - 1 ) {
						// only pairs within the same block when blocks based
						if ( ( blockIndexes == null ) || blockIndexes[idx] ==
								blockIndexes[idx + 1] ) {
							other = grid._cells[idx + 1];
							if ( other != null ) {
								// The current cell is passed first and its right or lower
								// neighbour second.
								grid.makeLessThan( cell, other );
							}
						}
					}
					if ( i < height - 1 ) {
						if ( (blockIndexes == null) || blockIndexes[idx] ==
								blockIndexes[idx + width] ) {
							other = grid._cells[idx + width];
							if ( other != null ) {
								grid.makeLessThan( cell, other );
							}
						}
					}
				}
			}
		}
	}

    public static class DomainsBuilder extends ConstraintsBuilder
    {

        /**
         * Returns at once for user-defined collections or a null kind, leaving their constraints
         * untouched; otherwise it rebuilds from scratch, so calling it twice yields the same set
         * rather than doubling it.
         */
        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            if (coll.isUserDefined() || coll.kind == null)
                return;
            GridModel model = coll._grid;
            int dim = model._gridSize;

            coll.removeAllConstraints(false);
            // The grid's _nextColorIdx is reset before any new constraint is created, so the
            // counter starts from zero on every rebuild.
            model._nextColorIdx = 0;

            // Tokens are handled independently, e.g. "even-odd;3-ranges" adds the two parity
            // domains and then the range domains; a token matching none of the forms is skipped
            // silently.
            String kinds[] = coll.kind.split(";");
            for (int i = 0; i < kinds.length; i++)
                if ("even-odd".equals(kinds[i]))
                {
                    // Index 0 is labelled as the even set and index 1 as the odd set, each label
                    // being the resource text followed by the set's values in braces.
                    MyBitSet domains[] = model.getEvenOddDomains();
                    coll.addConstraint(new DomainConstraint(model, domains[0],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainEvenLabel")))).append(" {").append(model.stringForPossibilities(domains[0])).append('}').toString()));
                    coll.addConstraint(new DomainConstraint(model, domains[1],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainOddLabel")))).append(" {").append(model.stringForPossibilities(domains[1])).append('}').toString()));
                } else
                if ("low-high".equals(kinds[i]))
                {
                    MyBitSet domains[] = model.getLowHighDomains();
                    coll.addConstraint(new DomainConstraint(model, domains[0],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainLowLabel")))).append(" {").append(model.stringForPossibilities(domains[0])).append('}').toString()));
                    coll.addConstraint(new DomainConstraint(model, domains[1],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainHighLabel")))).append(" {").append(model.stringForPossibilities(domains[1])).append('}').toString()));
                } else
                {
                    int idx;
                    // indexOf must be greater than 0, so a numeric prefix is required: "3-cyclic"
                    // gives idx 1 and parses "3", while a bare "-cyclic" matches neither branch
                    // and is ignored.
                    if ((idx = kinds[i].indexOf("-cyclic")) > 0)
                    {
                        try
                        {
                            dim = Integer.parseInt(kinds[i].substring(0, idx));
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric prefix such as "x-cyclic" is reported with the whole
                            // token in the message instead of leaking a NumberFormatException.
                            throw new DesignException((new StringBuilder("Unsupported domain kind ")).append(kinds[i]).toString());
                        }
                        MyBitSet domains[] = model.getCyclicDomains(dim);
                        for (int j = 0; j < domains.length; j++)
                            coll.addConstraint(new DomainConstraint(model, domains[j]));

                    } else
                    if ((idx = kinds[i].indexOf("-ranges")) > 0)
                    {
                        try
                        {
                            dim = Integer.parseInt(kinds[i].substring(0, idx));
                        }
                        catch (NumberFormatException e)
                        {
                            throw new DesignException((new StringBuilder("Unsupported domain kind ")).append(kinds[i]).toString());
                        }
                        MyBitSet domains[] = model.getRangeDomains(dim);
                        for (int j = 0; j < domains.length; j++)
                            coll.addConstraint(new DomainConstraint(model, domains[j]));

                    }
                }
        }

        /**
         * These strings are the literal forms tested above; k3Cyclic and k3Ranges are particular
         * cases of the N-cyclic and N-ranges forms, whose prefix may be any integer.
         */
        public static final String kEvenOdd = "even-odd";
        public static final String kLowHigh = "low-high";
        public static final String k3Cyclic = "3-cyclic";
        public static final String k3Ranges = "3-ranges";

        public DomainsBuilder()
        {
            super("domains", DomainCollection.class, 4, 100);
        }
    }

    public static class AntiChessBuilder extends ConstraintsBuilder
    {

        /**
         * The collection moves its cells first, and only then are names recomputed, because a
         * two-cell constraint's name is built from its cells' current display names in the form "A
         * <> B".
         */
        public void affineTransform(ConstraintsCollection coll, MyTransform trans, int size[])
            throws DesignException
        {
            coll.affineTransform(trans, size);
            if (coll._constraints.isEmpty())
                return;
            CellModel pair[] = new CellModel[2];
            int i = 0;
            for (int cnt = coll._constraints.size(); i < cnt; i++)
            {
                AbstractConstraint cons = (AbstractConstraint)coll._constraints.get(i);
                if (cons._cells.size() == 2)
                {
                    // toArray reuses the two-slot array, which fits because only constraints with
                    // exactly two cells reach this line.
                    pair = (CellModel[])cons._cells.toArray(pair);
                    cons.displayName = (new StringBuilder(String.valueOf(pair[0].getDisplayName()))).append(" <> ").append(pair[1].getDisplayName()).toString();
                }
            }

        }

        /**
         * Each token is looked up in sChessDXDY; a token with no entry adds nothing.
         */
        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            if (coll.isUserDefined() || coll.kind == null)
                return;
            coll.removeAllConstraints(false);
            
            GridModel model = coll._grid;
            int width = model._gridWidth;
            int height = model._gridHeight;
            String kinds[] = coll.kind.split(";");
            for (int i = 0; i < kinds.length; i++)
            {
                int basis[] = (int[])sChessDXDY.get(kinds[i]);
                if (basis != null)
                {
                    // The basis is read as consecutive (column, row) offset pairs; the bound
                    // basis.length - 1 drops a trailing unpaired element.
                    for (int j = 0; j < basis.length - 1; j += 2)
                    {
                        int c0 = basis[j];
                        int r0 = basis[j + 1];
                        // orthogonal moves are already excluded by rows and columns of a simple latin square
                        if ((c0 == 0 || r0 == 0) && model.isSimpleGrid() && model.isKindOfLatinSquare())
                            continue;
                        // Every existing cell is paired with up to four partners at (r+r0, c∓c0)
                        // and the transposed (r+c0, c∓r0). For offset (1,2), cell (0,0) gets (2,1)
                        // and (1,2), while (2,-1) and (1,-2) fall outside the grid, return null
                        // and are skipped.
                        for (int r = 0; r < height; r++)
                        {
                            for (int c = 0; c < width; c++)
                            {
                                CellModel c1 = model.getCellAtRowColumn(r, c);
                                if (c1 == null)
                                    continue;
                                CellModel c2 = model.getCellAtRowColumn(r + r0, c - c0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                                c2 = model.getCellAtRowColumn(r + r0, c + c0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                                // With equal offsets, e.g. (1,1), the transposed positions
                                // coincide with the two just tried, so they are skipped.
                                if (c0 == r0)
                                    continue;
                                c2 = model.getCellAtRowColumn(r + c0, c - r0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                                c2 = model.getCellAtRowColumn(r + c0, c + r0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                            }

                        }

                    }

                }
            }

        }

        public AntiChessBuilder()
        {
            super("antiChess", ConstraintsCollection.class, 0, 40);
        }
    }

    public static class DiagonalsBuilder extends ConstraintsBuilder
    {

        /**
         * The name is computed once and cached in con.displayName. A constraint without cells
         * returns "" and caches nothing.
         */
        public String getDisplayName(ConstraintsCollection coll, AbstractConstraint con)
        {
            if (con.displayName == null)
            {
                CellModel start = con.firstCell();
                if (start == null)
                    return "";
                CellModel end = con.lastCell();
                GridModel model = con._grid;
                ParamString format = new ParamString(DocFrame.resbundle, "diagonalsLabel");
                // "\" is chosen when the diagonal runs to a higher column, e.g. from (0,0) to
                // (8,8), and "/" otherwise. Only a full-length EachOneConstraint on a simple grid
                // shows the bare symbol; other diagonals add their end cells' names.
                String c0 = start._column < end._column ? "\\" : "/";
                if ((con instanceof EachOneConstraint) && model.isSimpleGrid())
                    format.replaceFirst("_IDX_", c0);
                else
                    format.replaceFirst("_IDX_", (new StringBuilder(String.valueOf(c0))).append(start.getDisplayName()).append('-').append(end.getDisplayName()).toString());
                con.displayName = format.toString();
            }
            return con.displayName;
        }

        /**
         * Two constraints including an EachOneConstraint are read as the main pair and given kind
         * "2-main". Anything else gets a null kind, which makes rebuildCollection leave it
         * unchanged.
         */
        protected void initCollectionAttrs(ConstraintsCollection coll)
        {
            if (coll._constraints.size() == 2 && coll._grid.hasConstraintsOfClass(coll._constraints, EachOneConstraint.class))
            {
                coll.flags = 0;
                coll.kind = "2-main";
            } else
            {
                coll.flags = 1;
                coll.kind = null;
            }
        }

        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            if (coll.isUserDefined() || coll.kind == null)
                return;
            // An unknown kind returns before anything is removed, so the existing constraints
            // stay.
            int ddispl[] = (int[])sDiagonalsDX.get(coll.kind);
            if (ddispl == null)
                return;
            GridModel model = coll._grid;
            int dim = model._gridSize;
            int displlen = ddispl.length;
            // The largest offset is checked before removeAllConstraints, so a grid that is too
            // small throws while the old constraints are still in place.
            if (ddispl[displlen - 1] > dim)
                throw new DesignException("The grid size is too small");
             
            coll.removeAllConstraints(false);
            // Four scratch sets are reused for every subgrid and offset and cleared after each
            // constraint is built from them.
            CellSet ss[] = {
                model.newCellSet(), model.newCellSet(), model.newCellSet(), model.newCellSet()
            };
            OverlappingVariant variant = model._overlapVariant;
            OverlappingVariant.SubGrid subgrids[];
            
            // With no overlapping variant, sSimpleGrid supplies the subgrid list, so the same loop
            // serves plain and overlapping grids.
            if (variant != null)
                subgrids = variant._subGrids;
            else
                subgrids = OverlappingVariant.sSimpleGrid;
            
            for (int s = 0; s < subgrids.length; s++)
            {
                OverlappingVariant.SubGrid subGrid = subgrids[s];
                for (int c = 0; c < displlen; c++)
                {
                    int rowinc = ddispl[c];
                    // Offset 0 means the two full diagonals, which must hold every value once. On
                    // a 9-grid the second runs (0,8), (1,7) … (8,0).
                    if (rowinc == 0)
                    {
                        for (int r = 0; r < dim; r++)
                        {
                            ss[0].add(model.getCellAtRowColumn(subGrid, r, r));
                            ss[1].add(model.getCellAtRowColumn(subGrid, r, dim - r - 1));
                        }

                        EachOneConstraint main0 = new EachOneConstraint(ss[0], model);
                        if (variant == null) // ID for main diagonals
                            main0._id = "D\\";
                        coll.addConstraint(main0);
                        ss[0].clear();

                        EachOneConstraint main1 = new EachOneConstraint(ss[1], model);
                        if (variant == null)
                            main1._id = "D/";
                        coll.addConstraint(main1);
                        ss[1].clear();
                    } else
                    {
                        // Offset k gives four shorter diagonals of dim - k cells, parallel to the
                        // main ones. For dim 9 and k 3: (0,3)…(5,8), (0,5)…(5,0), (3,0)…(8,5) and
                        // (3,8)…(8,3). A range below 2 would produce a single cell and is skipped.
                        int range = dim - rowinc;
                        if (range >= 2)
                        {
                            for (int i0 = 0; i0 < range; i0++)
                            {
                                ss[0].add(model.getCellAtRowColumn(subGrid, i0, rowinc + i0));
                                ss[1].add(model.getCellAtRowColumn(subGrid, i0, dim - (1 + rowinc + i0)));
                                ss[2].add(model.getCellAtRowColumn(subGrid, rowinc + i0, i0));
                                ss[3].add(model.getCellAtRowColumn(subGrid, rowinc + i0, dim - (1 + i0)));
                            }

                            for (int i0 = 0; i0 < 4; i0++)
                            {
                                // Shorter diagonals only forbid repeats, and a cell set already
                                // holding a NoDuplicateConstraint in this collection is not added
                                // a second time.
                                if (coll.getConstraint(ss[i0], NoDuplicateConstraint.class) == null)
                                    coll.addConstraint(new NoDuplicateConstraint(ss[i0], model));
                                ss[i0].clear();
                            }

                        }
                    }
                }

            }

        }

        public static final String kDiagonals2Main = "2-main";
        public static final String kDiagonalsBoldX = "bold-x";
        public static final String kDiagonalsLargeX = "large-x";
        public static final String kDiagonalsSnowflake = "snowflake";
        public static final String kDiagonalsArgyle = "argyle";
        /**
         * Maps a diagonals kind to its offsets: 0 stands for the two main diagonals, and k > 0
         * stands for the four diagonals k cells away. The last entry is the largest, which is the
         * one compared with the grid size.
         */
        static final HashMap sDiagonalsDX = new HashMap();
        static 
        {
            sDiagonalsDX.put("2-main", new int[] {
                0
            });
            sDiagonalsDX.put("bold-x", new int[] {
                0, 1
            });
            sDiagonalsDX.put("large-x", new int[] {
                0, 2
            });
            sDiagonalsDX.put("snowflake", new int[] {
                0, 3
            });
            sDiagonalsDX.put("argyle", new int[] {
                1, 4
            });
        }

        public DiagonalsBuilder()
        {
            super("diagonals", ConstraintsCollection.class, 0, 30);
        }
    }

    public static class WindokuGroupsBuilder extends ExactCoverBuilder
    {

        /**
         * Creating the collection is refused unless the default block height squared equals the
         * grid size and is at least 2, e.g. a 9-grid whose block height is 3.
         */
        protected ConstraintsCollection allocCollection(GridModel grid, int ord, String kind)
            throws DesignException
        {
            int size = grid._gridSize;
            int blkheight = GridModel.getDefaultBlockHeight(size);
            if (blkheight < 2 || blkheight * blkheight != size)
                throw new DesignException("Windoku groups requires a square grid (2x2, 3x3, 4x4...)");
            else
                return super.allocCollection(grid, ord, kind);
        }

        /**
         * Unlike the other builders it ignores isUserDefined and kind and always rebuilds. The
         * constraints are removed before the shape check, so a failing check leaves the collection
         * empty.
         */
        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            GridModel model = coll._grid;
            coll.removeAllConstraints(false);
            
            int size = model._gridSize;
            int blkheight = GridModel.getDefaultBlockHeight(size);
            if (blkheight < 2 || blkheight * blkheight != size)
                throw new DesignException("Windoku groups requires a square grid (2x2, 3x3, 4x4...)");
            
            CellSet domain = model.newCellSet();
            OverlappingVariant variant = model._overlapVariant;
            OverlappingVariant.SubGrid subgrids[];
            if (variant != null)
                subgrids = variant._subGrids;
            else
                subgrids = OverlappingVariant.sSimpleGrid;
            for(int g=0; g<subgrids.length; ++g)
            {
                OverlappingVariant.SubGrid subGrid = subgrids[g];
                // the first band is spread over the grid, the others are the windows offset by one
                for (int sr=0, rowbase=0, rowinc=blkheight+1; sr < blkheight; rowbase += sr == 0 ? 1 : blkheight+1, sr++, rowinc=1)
                {
                    for (int sc=0, colbase=0, colinc=blkheight+1; sc < blkheight; colbase += sc == 0 ? 1 : blkheight+1, sc++, colinc=1)
                    {
                        for (int r=0, rr=rowbase; r < blkheight; r++, rr += rowinc)
                            for (int c=0, cc=colbase; c < blkheight; c++, cc += colinc)
                                domain.add(model.getCellAtRowColumn(subGrid, rr, cc));
                        coll.addConstraint(new EachOneConstraint(domain, model));
                        domain.clear();
                    }
                }
            }
        }

        public WindokuGroupsBuilder()
        {
            super("windoku", 0, 10, "GroupsIndexes");
        }
    }

	// like a BitSet, but holds cells only
	//
	public class CellSet extends AbstractSet  implements Set, Cloneable {
		/**
		 * Bit i set means _cells[i] is a member.
		 */
		transient MyBigBitSet idxSet;

		/**
		 * Creates an empty set with room for every cell index of the owning grid.
		 */
		public CellSet() { idxSet = new MyBigBitSet(_gridWidth*_gridHeight); }

		public CellSet(MyBigBitSet set) { idxSet = new MyBigBitSet(set); }

		/**
		 * Takes one of three paths: another CellSet copies its bits directly; a collection equal
		 * to the full _cells list is treated as "every cell" and marked in one range; anything
		 * else is added cell by cell through add.
		 */
		public CellSet(Collection set) {
			int len = _gridWidth*_gridHeight;
			idxSet = new MyBigBitSet(len);
			if (set instanceof CellSet)
				idxSet.setSet(((CellSet)set).idxSet);
			else if (set.size() == len && set.equals(Arrays.asList(_cells))) {
				// Marks the whole index range, then clears null slots only when holes exist. For
				// example, with 81 slots and 3 nulls, 81 bits are marked and 3 removed, leaving
				// size 78.
				idxSet.setRange(_cells.length);
				if (_numCells < _cells.length) {
					for (int i = _cells.length; --i >= 0;) {
						if (_cells[i] == null)
							idxSet.remove(i);
					}
				}
			} else super.addAll(set);
		}

		/**
		 * super.clone copies only the field reference, so the bit set is cloned too; otherwise the
		 * copy and the original would share and change the same bits.
		 */
		public Object clone() {
			try {
				CellSet copy = (CellSet) super.clone();
				copy.idxSet = (MyBigBitSet)idxSet.clone();
				return copy;
			} catch (java.lang.CloneNotSupportedException e) {	// never catch
				throw new java.lang.RuntimeException(e);
			}
		}

		public int hashCode() { return idxSet.hashCode(); }

		/**
		 * Two CellSets compare by their bits; any other Set falls back to AbstractSet.equals.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof CellSet)
				return idxSet.isEqualTo(((CellSet)obj).idxSet);
			else return super.equals(obj);
		}

		public boolean equals(CellSet obj) { return idxSet.isEqualTo(obj.idxSet); }

		public String toString() { return getCellsListLabel(this, ", ").toString(); }

		// set operations

		public int size() { return idxSet.count(); }

		public boolean isEmpty() {return idxSet.isEmpty();}

		public boolean contains(Object obj) {
			// Any object that is not a CellModel, including null, is reported as absent.
			return (obj instanceof CellModel) && idxSet.contains(((CellModel)obj)._index);
		}
		public boolean contains(CellModel cell) { return idxSet.contains(cell._index); }

		public void clear() { idxSet.clear(); }

		/**
		 * A null cell is refused with false; a non-CellModel argument fails on the cast.
		 */
		public boolean add(Object cell) {
			if (cell == null)
				return false;
			return idxSet.add(((CellModel)cell)._index);
		}

		/**
		 * The Object overload rejects non-cells, while the CellModel overload below rejects null;
		 * both return whether the bit was present.
		 */
		public boolean remove(Object cell) {
			if (!(cell instanceof CellModel))
				return false;
			return idxSet.remove(((CellModel)cell)._index);
		}

		public boolean remove(CellModel cell) {
			if (cell == null)
				return false;
			return idxSet.remove(cell._index);
		}

		// bulk operations

		public boolean containsAll(Collection coll) {
			// For another CellSet this reduces to a bit subset test; other collections use
			// AbstractSet's per-element check.
			if (coll instanceof CellSet)
				 return ((CellSet)coll).idxSet.subsetOf(idxSet);
			return super.containsAll(coll);
		}
		public boolean containsAll(CellSet cells) { return cells.idxSet.subsetOf(idxSet); }

		public boolean addAll(Collection set) {
			if (set instanceof CellSet)
				return idxSet.unionSet(((CellSet)set).idxSet);
			int len = _gridWidth*_gridHeight;
			// Same "all cells" shortcut as the collection constructor: it marks every slot and
			// clears null ones. It reports no change only when every cell is already in the set.
			if (set.size() == len && set.equals(Arrays.asList(_cells))) {
				if (idxSet.count() == _numCells)
					return false;
				idxSet.setRange(len);
				if (_numCells < _cells.length) {
					for (int i = _cells.length; --i >= 0;) {
						if (_cells[i] == null)
							idxSet.remove(i);
					}
				}
				return true;
			}
			return super.addAll(set);
		}
		public boolean addAll(CellSet cells) { return idxSet.unionSet(cells.idxSet); }

		/**
		 * removeAll and retainAll take bitwise fast paths for CellSets and fall back to
		 * AbstractSet otherwise.
		 */
		public boolean removeAll(Collection set) {
			if (set instanceof CellSet)
				return idxSet.minusSet(((CellSet)set).idxSet);
			return super.removeAll(set);
		}
		public boolean removeAll(CellSet cells) { return idxSet.minusSet(cells.idxSet); }

		public boolean retainAll(Collection coll) {
			if (coll instanceof CellSet)
				return idxSet.intersectSet(((CellSet)coll).idxSet);
			return super.retainAll(coll);
		}
		public boolean retainAll(CellSet cells) { return idxSet.intersectSet(cells.idxSet); }

		// iterator

		public Iterator iterator() {
			return new CellIterator();
		}

		/**
		 * curIdx is the index last returned (-1 before the first call), and nextIdx caches the
		 * lookahead (-1 when not yet computed). With bits {3,7}, the calls return _cells[3] and
		 * then _cells[7]. The next lookup then finds no index, so curIdx < nextIdx fails and
		 * hasNext returns false.
		 */
		class CellIterator implements Iterator
		{
			int curIdx = -1;
			int nextIdx = -1;
			public boolean hasNext() {
				if (nextIdx < 0)
					nextIdx = idxSet.next(curIdx+1);
				return curIdx < nextIdx;
			}
			public Object next() {
				if (nextIdx < 0)
					nextIdx = idxSet.next(curIdx+1);
				if (curIdx < nextIdx) {
					curIdx = nextIdx;
					nextIdx = -1;
					return _cells[curIdx];
				}
				throw new NoSuchElementException();
			}
			/**
			 * Clears the bit of the last returned cell. It throws IllegalStateException when that
			 * bit is not set, as before the first next or after a second remove.
			 */
			public void remove() {
				if(!idxSet.remove(curIdx))
					throw new java.lang.IllegalStateException();
			}
		}

		// additional

		public CellModel firstCell() { return _cells[idxSet.lowest()]; }

		public CellModel lastCell() { return _cells[idxSet.highest()]; }

		public boolean intersects(CellSet cells) { return idxSet.intersects(cells.idxSet); }

		public int countIntersections(CellSet cells) { return idxSet.countIntersections(cells.idxSet); }

		public boolean intersectsAtLeast(CellSet cells, int count) { return idxSet.countIntersections(cells.idxSet) >= count; }

		public void setSet(CellSet cells) { idxSet.setSet(cells.idxSet); }

		/**
		 * cellIdxs holds positions into the given cells array, not grid indexes; each is
		 * translated through that cell's _index.
		 */
		public void setSet(MyBitSet cellIdxs, CellModel[] cells) {
			idxSet.clear();
			for (int i = cellIdxs.lowest(); i >= 0; i = cellIdxs.next(i+1))
				idxSet.add(cells[i]._index);
		}

		/**
		 * Reuses and clears the caller's bit set when one is given, then unions the _possibilities
		 * of every member. An empty CellSet yields an empty result.
		 */
		public MyBitSet getPossibilities(MyBitSet possibilities) {
			if (possibilities == null)
				possibilities = new MyBitSet();
			else possibilities.clear();
			for (int i = idxSet.lowest(); i >= 0; i = idxSet.next(i+1))
				possibilities.unionSet(_cells[i]._possibilities);
			return possibilities;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//	Collections of Constraints
	//
	//////////////////////////////////////////////////////////////////////////

	static abstract public class ExactCoverBuilder extends ConstraintsBuilder {
		/**
		 * Passed to stringForCoordinate to produce each constraint's label.
		 */
		final String coordinatesKey;

		public ExactCoverBuilder(String id, int min, int max, String coordKey) {
			super(id, ExactCoverCollection.class, min, max);
			coordinatesKey = coordKey;
		}

		/**
		 * The collection is transformed and then fully regenerated, so constraints come back in
		 * the standard order for the new geometry.
		 */
		public void affineTransform(ConstraintsCollection collection, MyTransform transform, int[] gridSize) throws DesignException {
			collection.affineTransform(transform, gridSize);
			rebuildCollection(collection);
		}

		public abstract void rebuildCollection(ConstraintsCollection collection) throws DesignException;

		/**
		 * The constraint's position modulo gridSize gives its coordinate within its sub-grid. When
		 * the count equals gridSize times the number of sub-grids, the quotient picks the sub-grid
		 * name to prefix. For example, with gridSize 9 and 5 sub-grids (45 rows), position 20
		 * gives coordinate 2 in sub-grid 2.
		 */
		public String getDisplayName(ConstraintsCollection collection, AbstractConstraint constraint) {
			ParamString label = new ParamString(DocFrame.resbundle, _id + "Label");
			final String key = label.getParamKey();
			int idx = collection._constraints.indexOf(constraint);
			GridModel model = collection._grid;
			int gridSize = model._gridSize;
			idx = idx % gridSize;
			label.replaceFirst(key, GridModel.stringForCoordinate(coordinatesKey, idx));
			if (model._overlapVariant != null &&
				collection._constraints.size() == gridSize * model._overlapVariant._subGrids.length) {
				idx = collection._constraints.indexOf(constraint) / gridSize;
				String gridName = model._overlapVariant._subGrids[idx].getDisplayName(idx);
				label.strBuf.insert(0, gridName + ':');
			}
			return label.toString();
		}
	}


	static public class BlocksBuilder extends ExactCoverBuilder {

		public BlocksBuilder() { super("blocks", 0, 2, "GroupsIndexes"); }

		// construct regular collections
		public void rebuildCollection(ConstraintsCollection collection) throws DesignException {

			GridModel model = collection._grid;
			collection.removeAllConstraints(false);
			// User-defined blocks get no rectangular dimensions; their constraints are cleared
			// here and nothing is generated.
			if (collection.isUserDefined()) {
				model._blockHeight = model._blockWidth = 0;
				return;
			}
			int gridSize = model._gridSize;
			int width = model._blockWidth, height = model._blockHeight;
			// With no stored dimensions, the height comes from getDefaultBlockHeight and the width
			// is whatever fills the side; for example, a height of 2 on size 6 gives width 3.
			if (width == 0 && height == 0) {
				height = GridModel.getDefaultBlockHeight(gridSize);
				width = gridSize/height;
			}
			// The block must tile the side exactly; for example, 2x4 on size 9 is rejected.
			if (width*height != gridSize)
				throw new DesignException("Cannot make rectangular blocks " + height + 'x' + width + " for grid size " + gridSize);
			// A block only one cell wide or high is not treated as rectangular: dimensions are
			// zeroed and the collection is switched to user-defined.
			if ((width > 1) && (height > 1))
				model._blockWidth = width;
			else {
				model._blockHeight = model._blockWidth = 0;
				collection.setUserDefined(true);
				return;
			}

			// The height is stored only after validation, so a failed design leaves the previous
			// height in place.
			model._blockHeight = height;

			// construct one collection for each block in the grid

			CellSet set = model.newCellSet();
			OverlappingVariant vOL = model._overlapVariant;
			OverlappingVariant.SubGrid[] subGrids = (vOL != null) ? vOL._subGrids : OverlappingVariant.sSimpleGrid;

			for (int n = 0; n < subGrids.length; n++) {
				OverlappingVariant.SubGrid grid = subGrids[n];

				// Block origins step by height and width; on 9x9 with 3x3 blocks they are (0,0),
				// (0,3), through (6,6), giving 9 constraints per sub-grid.
				for (int i1 = 0; i1 < gridSize; i1 += height) {

					for (int j1 = 0; j1 < gridSize; j1 += width) {

						for (int i = 0; i < height; i++)
							for (int j = 0; j < width; j++)
								set.add(model.getCellAtRowColumn(grid, i + i1, j + j1));
						EachOneConstraint constraint = new EachOneConstraint(set, model);

						collection.addConstraint(constraint);
						set.clear();
					}
				}
			}

			// recompute the other collections based on blocks

			for (Iterator i = model._collectionsById.values().iterator(); i.hasNext();) {
				// The collection being built is skipped so it is not rebuilt from inside its own
				// rebuild.
				ConstraintsCollection other = (ConstraintsCollection)i.next();
				if (other != collection && other.isBlocksBased())
					model.rebuildConstraintsCollection(other._id, other.flags, other.kind);
			}
		}

		/**
		 * User-defined blocks are transformed cell by cell and reordered by top-left. Rectangular
		 * blocks are regenerated, and non-square sizes pass through transformSize first. The signs
		 * are dropped because only the lengths matter, so a rotation swaps 2x3 into 3x2.
		 */
		public void affineTransform(ConstraintsCollection collection, MyTransform transform, int[] gridSize) throws DesignException {
			collection.affineTransform(transform, gridSize);
			if (collection.isUserDefined())
				collection.sortOnTopLeft();
			else {
				GridModel model = collection._grid;
				if (model._blockWidth != model._blockHeight) {
					byte[] trans = transform.transformSize(model._blockWidth, model._blockHeight, null);
					model._blockWidth = Math.abs(trans[0]);
					model._blockHeight = Math.abs(trans[1]);
				}
				rebuildCollection(collection);
			}
		}
	}


	static public class ExtraGroupsBuilder extends ExactCoverBuilder {
		/**
		 * These identifiers appear in the collection's kind string, which may join several with
		 * ';'.
		 */
		public static final String kDisjointGroups = "disjoint-groups";
		public static final String kDiagonalsWrapUp = "warp-up";
		public static final String kDiagonalsWrapDown = "warp-down";
		public static final String kCenterDot = "center-dot";
		public static final String kAsterisk = "asterisk";
		public static final String kGirandola = "girandola";

		public ExtraGroupsBuilder() { super("extra_groups", 5, 20, "GroupsIndexes"); }

		// construct regular collections
		public void rebuildCollection(ConstraintsCollection collection) throws DesignException {
			// Without a kind there is nothing to generate, and a user-defined collection is left
			// exactly as it is, not even cleared.
			if (collection.isUserDefined() || collection.kind == null)			return;

			GridModel model = collection._grid;
			int gridSize = model._gridSize;
			CellModel cells[] = model._cells;
			collection.removeAllConstraints(false);
			model._nextColorIdx = 0;
			OverlappingVariant vOL = model._overlapVariant;
			OverlappingVariant.SubGrid[] subGrids = (vOL != null) ? vOL._subGrids : OverlappingVariant.sSimpleGrid;
			// Each listed type appends its own constraints to the same collection, in the order
			// listed.
			String[] types = collection.kind.split(";");

			for (int t = 0; t < types.length; ++t) {
				if (kDisjointGroups.equals(types[t])) { 	// simple/jigsaw
					int len, size, idx;

					// is a jigsaw puzzle?
					ExactCoverCollection blocks =
							(ExactCoverCollection)model.getConstraintsCollection("blocks");
					CellSet set[];

					// Rectangular case: len starts as the block height and becomes the block
					// width. A cell goes to group n*gridWidth + (j % width) + (i % height)*width.
					// For example, on 9x9 with 3x3 blocks, cell (4,5) goes to group 2 + 1*3 = 5,
					// gathering the cells at offset (1,2) of every block.
					if (blocks == null || model.hasRectangularBlocks()) {
						// rectangular blocks: one group per position inside a block
						len = blocks != null ? model._blockHeight : 0;
						if (len == 0)
							len = getDefaultBlockHeight(gridSize);
						int height = len;
						len = gridSize/len;
						// Groups need real blocks of at least 2x2 that tile the side exactly.
						if (len <= 1 || height <= 1 || len*height != gridSize)
							throw new DesignException("Cannot make disjoint groups for grid size " + height + "x" + len);
						int gridWidth = gridSize;
						size = subGrids.length*gridWidth;   // one set of groups per sub-grid
						set = new CellSet[size];

						for (int j = 0; j < size; j++)
							set[j] = model.newCellSet();

						for (int n = 0; n < subGrids.length; n++) {
							OverlappingVariant.SubGrid grid = subGrids[n];

							for (int j = 0; j < gridWidth; j++) {
								int w = j % len;

								for (int i = 0; i < gridSize; i++)
									set[n*gridWidth + w + (i % height)*len].add(model.getCellAtRowColumn(grid, i, j));
							}
						}
					} else {
						// Jigsaw case: indexes maps each cell index to its block. Scanning cells
						// in index order, the k-th cell met in a block goes to group k; for a
						// block holding cells 0, 1 and 9, cell 9 goes to group 2.
						if (vOL != null)
							throw new DesignException("Disjoint groups not available for overlapping grids with jigsaw blocks");
						// jigsaw blocks: the n-th cell of each block goes to the n-th group
						int indexes[] = blocks.getIndexesByCells();
						size = blocks._constraints.size();
						set = new CellSet[size];
						int counts[] = new int[size];

						for (idx = 0; idx < cells.length; idx++) {
							CellModel cell = cells[idx];
							if (cell != null) {
								int block = indexes[idx];
								// A negative block index means the cell belongs to no block, so no
								// group position can be assigned.
								if (block < 0)
									throw new DesignException("Cannot make disjoint groups because there is no block for " + cell.getDisplayName());
								int group = counts[block]++;
								if (set[group] == null)
									set[group] = model.newCellSet();
								set[group].add(cell);
							}
						}
					}

					// In the jigsaw case, groups numbered beyond the largest block's size are
					// never created and are skipped.
					for (idx = 0; idx < size; ++idx)

						if (set[idx] != null) {
							EachOneConstraint constraint = new EachOneConstraint(set[idx], model);

							collection.addConstraint(constraint);
						}

				} else if (kCenterDot.equals(types[t])) {
					// Takes the centre cell of each 3x3 block: rows and columns 1, 4 and 7.
					if (gridSize != 9)
						throw new DesignException("Center dot requires 3x3 sudoku");
					CellSet set = model.newCellSet();

					for (int n = 0; n < subGrids.length; n++) {
						OverlappingVariant.SubGrid grid = subGrids[n];

						for (int i = 1; i < gridSize; i += 3)
							for (int j = 1; j < gridSize; j += 3)
								set.add(model.getCellAtRowColumn(grid, i, j));
						EachOneConstraint constraint = new EachOneConstraint(set, model);

						collection.addConstraint(constraint);
						set.clear();
					}
				} else if (kAsterisk.equals(types[t])) {
					if (gridSize != 9)
						throw new DesignException("Asterisk requires 3x3 sudoku");
					CellSet set = model.newCellSet();

					for (int n = 0; n < subGrids.length; n++) {
						OverlappingVariant.SubGrid grid = subGrids[n];

						// Centres on the middle row or column are kept, and the four corner-block
						// centres move one step toward the grid centre, so (1,1) becomes (2,2) and
						// (7,7) becomes (6,6).
						for (int i = 1; i < gridSize; i += 3) {
							for (int j = 1; j < gridSize; j += 3) {
								if (i == 4 || j == 4)
									set.add(model.getCellAtRowColumn(grid, i, j));
								else set.add(model.getCellAtRowColumn(grid, i < 4 ? i + 1 : i - 1, j < 4 ? j + 1 : j - 1));
							}
						}
						EachOneConstraint constraint = new EachOneConstraint(set, model);

						collection.addConstraint(constraint);
						set.clear();
					}
				} else if (kGirandola.equals(types[t])) {
					if (gridSize != 9)
						throw new DesignException("Girandola requires 3x3 sudoku");
					CellSet set = model.newCellSet();

					for (int n = 0; n < subGrids.length; n++) {
						OverlappingVariant.SubGrid grid = subGrids[n];

						// Like the asterisk, but corner-block centres move one step outward
						// instead, so (1,1) becomes (0,0) and (7,1) becomes (8,0).
						for (int i = 1; i < gridSize; i += 3) {
							for (int j = 1; j < gridSize; j += 3) {
								if (i == 4 || j == 4)
									set.add(model.getCellAtRowColumn(grid, i, j));
								else set.add(model.getCellAtRowColumn(grid, i < 4 ? i - 1 : i + 1, j < 4 ? j - 1 : j + 1));
							}
						}
						EachOneConstraint constraint = new EachOneConstraint(set, model);

						collection.addConstraint(constraint);
						set.clear();
					}
				} else if (kDiagonalsWrapDown.equals(types[t]) || kDiagonalsWrapUp.equals(types[t])) {
					CellSet set = model.newCellSet();
					boolean wrapDown = kDiagonalsWrapDown.equals(types[t]);

					for (int n = 0; n < subGrids.length; n++) {
						OverlappingVariant.SubGrid grid = subGrids[n];

						// Each start column i1 yields one wrapping diagonal: row i uses column
						// (i1+i) mod size for down, or (i1+size-1-i) mod size for up. On size 9
						// with i1 = 3 going up, rows 0 to 3 use columns 2, 1, 0, 8.
						for (int i1 = 0; i1 < gridSize; i1++) {

							for (int i = 0; i < gridSize; i++)
								set.add(model.getCellAtRowColumn(grid, i, ((wrapDown ? i1 + i :
									i1 + gridSize - 1 - i) + gridSize)%gridSize));
							EachOneConstraint constraint = new EachOneConstraint(set, model);
							collection.addConstraint(constraint);
							set.clear();
						}
					}
				}
			}
		}

		/**
		 * User-defined groups are transformed and reordered by top-left; generated ones are
		 * rebuilt for the new geometry.
		 */
		public void affineTransform(ConstraintsCollection collection, MyTransform transform, int[] gridSize) throws DesignException {
			collection.affineTransform(transform, gridSize);
			if (collection.isUserDefined())
				collection.sortOnTopLeft();
			else rebuildCollection(collection);
		}

		/**
		 * Blocks-based collections are labelled as disjoint groups using the raw constraint
		 * position, with no sub-grid prefix.
		 */
		public String getDisplayName(ConstraintsCollection collection, AbstractConstraint constraint) {
			if (collection.isBlocksBased()) {
				ParamString label = new ParamString(DocFrame.resbundle, "disjoint_groupsLabel");
				final String key = label.getParamKey();
				int idx = collection._constraints.indexOf(constraint);
				label.replaceFirst(key, GridModel.stringForCoordinate(coordinatesKey, idx));
				return label.toString();
			}
			return super.getDisplayName(collection, constraint);
		}
	}
}
