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
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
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
	transient DocFrame _doc;
	/**
	 * Bounding dimensions of the whole board: both equal _gridSize for a simple grid, and are
	 * larger when sub-grids overlap.
	 */
	int _gridWidth;
	int _gridHeight;
	int _gridSize;

	/**
	 * Null means a simple square grid; isSimpleGrid and hasSubGrids test only this field.
	 */
	OverlappingVariant _overlapVariant;

	int _blockWidth;
	int _blockHeight;

	/**
	 * Sorted symbol values; slot i of every per-value array refers to _intValues[i].
	 */
	transient int[] _intValues;
	transient IntValues _intValuesKey;
	/**
	 * Mask with the low _gridSize bits set, one bit per value slot; size 4 gives 15 (binary 1111).
	 */
	transient MyBitSet _allPossibilities;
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
	transient String _eachOneSumStr;
	transient String _eachOneProductStr;
	transient MyBitSet[] _eqPoss;
	transient MyBitSet[] _consPoss;
	transient int _numSolutions;

	/**
	 * Cells indexed row * _gridWidth + col; entries stay null where no sub-grid covers the
	 * position.
	 */
	transient CellModel[] _cells;
	transient CellSet _allCells;
	/**
	 * Cells reached by more than one sub-grid; a set, so a cell shared by three sub-grids appears
	 * once.
	 */
	transient CellSet _overlappingCells;
	/**
	 * Count of non-null cells; smaller than _cells.length exactly when void cells exist.
	 */
	transient int _numCells;
	transient CellSet _unsolvedCells;
	transient CellSet _givenCells;
	/**
	 * One set per value slot, initially every cell, since any value may go anywhere at the start.
	 */
	transient CellSet[] _cellsWithValue;
	transient CellSet _cellsToCheck;
	transient Set _constraints;
	transient Set _constraintsToCheck;

	/**
	 * Not transient, unlike the typed collection fields below, so the collections survive
	 * serialization through this map.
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
	transient ConstraintsCollection _uniqueRect;
		public static final String UNIQUE_RECT_ID = "uniqueRect";

	transient HashMap _allCombiners;
	transient InniesOutiesGroupList _ioGroups;

	transient File _file;
	transient String _fileName;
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
	 * Map key for a value list: hash mixes sum and length, e.g. 45 ^ (9 << 16) = 589869 for the
	 * default 9 values, while equals compares the arrays element by element.
	 */
	public static class IntValues 
	{
		private final int[] _intValues;
		private final int _hash;
		IntValues(GridModel g) {
			// Keeps a reference to the grid's array rather than a copy.
			_intValues = g._intValues;
			_hash = g._eachOneSum ^ (g._intValues.length << 16);
		}

		public int hashCode() {
			return _hash;
		}

		public boolean equals(Object o) {
			return (o instanceof IntValues) && Arrays.equals(_intValues, ((IntValues) o)._intValues);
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

	transient PropertyChangeSupport listenerList;
	/**
	 * Checked while cells are created; when false, new cells get no listener.
	 */
	private transient boolean _isObserving = true;
	transient boolean _isRestoring = false;

	transient HashSet _solveFlags;
	transient HashSet[] _solveFlagsByValue;

	public static final String NakedSubsetsDone = "NakedSubsetsDone";

	private static MyBigBitSet sTmpIdxSet;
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
	// move steps (dx, dy pairs) by move name
	static final HashMap sChessDXDY;

	public static final String CommaSeparatorString = ", ";
	public static final String RowsCoordinatesKey = "CellRows";
	public static final String ColumnsCoordinatesKey = "CellColumns";
	public static final String GroupsCoordinatesKey = "GroupsIndexes";

	private MyBitMap cellsListLabelBits;
	private transient int _nextColorIdx = 0;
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
}
