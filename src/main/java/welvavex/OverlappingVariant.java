/*
 * Defines the fixed set of overlapping grid layouts. Each layout is a list of sub-grids that map
 * their local 9x9 rows and columns onto one larger global grid, and the constructor registers
 * every layout it builds in a static map by id. The static block at the end builds all layouts
 * when the class loads, so lookups by id or by the stored preference need no prior setup. Sizes
 * and cell counts of a layout are derived lazily from its sub-grids' coordinate mappings and
 * cached on the instance. Sub-grid display labels are cached too; they are cleared for every
 * registered layout when the cell reference notation preference changes, once installListeners has
 * been called.
 */
package welvavex;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class OverlappingVariant {

    /**
     * Key under which the constructor registers this layout, and the value that
     * getDefaultOverlappingVariant looks up after reading it from the preferences.
     */
    public final String _id;

    /** the sub grids composing this variant. */
    public final SubGrid[] _subGrids;

    /** bit mask of the symmetries of the variant. */
    public final int _selfSymmetries;

    /**
     * Index into _subGrids of the sub-grid returned by getMostOverlappingSubGrid, or -1 when the
     * layout names none. For samurai it is 2, the grid at (6, 6), which shares a 3x3 block with
     * each of the four corner grids.
     */
    public final int _mostOverlappingSubGrid;

    /** caches */
    int _numCells, _numOverlappingCells = -1, _gridWidth, _gridHeight;

    /**
     * Preference key holding the id of the default layout; the value SINGLE_GRID_VARIANT_ID means
     * a plain grid and makes getDefaultOverlappingVariant return null.
     */
    public static final String OVERLAPPING_VARIANT_KEY = "overlapping-variant";
    /**
     * No layout is registered under this id in the static block, so getOverlappingVariant returns
     * null for it.
     */
    public static final String SINGLE_GRID_VARIANT_ID = "single";
    public static final String SENSEI_VARIANT_ID = "sensei";
    public static final String DOUBLE_DOKU_VARIANT_ID = "double-doku";
    public static final String GATTAI_NEAR_2_VARIANT_ID = "gattai-near-2";
    public static final String GATTAI_3_VARIANT_ID = "gattai-3";
    public static final String WING_3_VARIANT_ID = "wing-3";
    public static final String SOHEI_VARIANT_ID = "sohei";
    public static final String BUTTERFLY_VARIANT_ID = "butterfly";
    public static final String FLOWER_4_VARIANT_ID = "flower-4";
    public static final String SAMURAI_VARIANT_ID = "samurai";
    public static final String WING_VARIANT_ID = "wing";
    public static final String KAZAGURUMA_VARIANT_ID = "kazaguruma";
    public static final String GATTAI_8_VARIANT_ID = "gattai-8";
    public static final String SHOGUN_VARIANT_ID = "shogun";
    public static final String SUMO_VARIANT_ID = "sumo";
    public static final String SHAOLIN_VARIANT_ID = "shaolin";
    public static final String CLUELESS_SPECIAL_VARIANT_ID = "clueless-special";
    public static final String CLUELESS_EXPLOSION_VARIANT_ID = "clueless-explosion";

    /**
     * Registry filled by the constructor and keyed by id; a second layout with the same id
     * replaces the first. The notation listener iterates over it.
     */
    private static final HashMap sOverlappingVariants = new HashMap(24);

    /**
     * Registers the new instance as a side effect, so creating one is enough to make it reachable
     * by id; the sub-grid array is stored as given.
     */
    public OverlappingVariant(final String id, final int selfSymmetries, final SubGrid[] subGrids,
            final int mostOverlappingSubGrid) {
        _id = id;
        _selfSymmetries = selfSymmetries;
        _subGrids = subGrids;
        _mostOverlappingSubGrid = mostOverlappingSubGrid;
        sOverlappingVariants.put(id, this);
    }
    /**
     * Label caches follow notation changes only after this has run. On each cellRefNotation change
     * it nulls the cached display name of every sub-grid of every registered layout, so the next
     * getDisplayName call rebuilds the label. Sub-grid instances shared between layouts are simply
     * cleared more than once.
     */
    public static void installListeners() {
        Prefs.sPropertyChangeSupport.addPropertyChangeListener("cellRefNotation",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        final Iterator it = sOverlappingVariants.values().iterator();
                        while (it.hasNext()) {
                            final OverlappingVariant ov = (OverlappingVariant) it.next();
                            int i = ov._subGrids.length;
                            while (--i >= 0) {
                                ov._subGrids[i]._displayName = null;
                            }
                        }
                    }
                });
    }
    /**
     * update _numCells, _numOverlappingCells, _gridWidth, _gridHeight.
     * @param gridSize
     */
    private void updtSizes(final int gridSize) {
        // A layout with one sub-grid, or none, is taken as one plain gridSize x gridSize grid with
        // no overlaps, without consulting its mapping.
        if (_subGrids.length <= 1) {
            _gridHeight = _gridWidth = gridSize;
            _numCells = gridSize * gridSize;
            _numOverlappingCells = 0;
            return;
        }
        // Layouts with several sub-grids are defined with 9x9 offsets, so any other size is
        // rejected with IllegalArgumentException before any cache is written.
        if (gridSize != 9) {
            throw new IllegalArgumentException("Unsupported grid size " + gridSize);
        }
        // compute size
        int maxY = gridSize - 1;
        int maxX = gridSize - 1;
        // The bounding box starts as one grid and grows to the global position of each sub-grid's
        // last local row and column. For samurai, the grids at offset 12 reach 12 + 8 = 20, so
        // width and height are 21.
        for (int s = 0; s < _subGrids.length; s++) {
            SubGrid subGrid = _subGrids[s];
            maxY = Math.max(maxY, subGrid.globalRow(gridSize - 1));
            maxX = Math.max(maxX, subGrid.globalColumn(gridSize - 1));
        }
        _gridWidth = maxX + 1;
        _gridHeight = maxY + 1;
        _numOverlappingCells = 0;
        _numCells = 0;
        // Every local cell of every sub-grid is mapped to the flat global index y * width + x. A
        // cell for which b1.add reports true is counted once in _numCells, and each later hit on
        // the same index counts as an overlap. For samurai, 5 x 81 = 405 references with four
        // shared 3x3 blocks give 369 cells and 36 overlaps.
        final MyBigBitSet b1 = new MyBigBitSet(_gridWidth * _gridHeight);
        final MyBigBitSet b2 = new MyBigBitSet(_gridWidth * _gridHeight);
        for (int s = 0; s < _subGrids.length; s++) {
            SubGrid subGrid = _subGrids[s];
            for (int y = 0; y < gridSize; y++) {
                final int globalY = subGrid.globalRow(y);
                for (int x = 0; x < gridSize; x++) {
                    final int globalX = subGrid.globalColumn(x);
                    final int globalIndice = globalY * _gridWidth + globalX;
                    if (b1.add(globalIndice)) {
                        _numCells++;
                    } else {
                        _numOverlappingCells++;
                        b2.add(globalIndice);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached width, computing all sizes on first use. The cache is kept whatever
     * gridSize later calls pass, and the single-grid case bypasses it.
     */
    public int getWidth(final int gridSize) {
        if (_subGrids.length <= 1) {
            return gridSize;
        }
        if (_gridWidth <= 0) {
            updtSizes(gridSize);
        }
        return _gridWidth;
    }

    /**
     * Same lazy scheme as getWidth, using the height cache.
     */
    public int getHeight(final int gridSize) {
        if (_subGrids.length <= 1) {
            return gridSize;
        }
        if (_gridHeight <= 0) {
            updtSizes(gridSize);
        }
        return _gridHeight;
    }

    public int getNumberOfCells(final int gridSize) {
        if (_subGrids.length <= 1) {
            return gridSize * gridSize;
        }
        // Zero means not yet computed, since every layout with two or more 9x9 sub-grids has at
        // least 81 cells.
        if (_numCells <= 0) {
            updtSizes(gridSize);
        }
        return _numCells;
    }

    /**
     * Gets the number of references to cells already referenced by a previous subGrid.
     * @return number of extra references of cells shared by several subGrids.
     */
    public int getNumberOfOverlappingCells(final int gridSize) {
        if (_subGrids.length <= 1) {
            return 0;
        }
        // Tests _numCells rather than the -1 initial overlap count, because updtSizes fills both
        // in the same pass.
        if (_numCells <= 0) {
            updtSizes(gridSize);
        }
        return _numOverlappingCells;
    }

    /**
     * Counts the sub-grids whose givens are to be read and written. DisjoinedSubGrid always
     * answers false, so each clueless layout counts 9 of its 10 sub-grids.
     */
    public int getNumberOfGridsToReadWrite() {
        int counter = 0;
        int i = _subGrids.length;
        while (--i >= 0) {
            if (_subGrids[i].shouldReadWriteGivens()) {
                counter++;
            }
        }
        return counter;
    }

    public SubGrid getMostOverlappingSubGrid() {
        // An index of -1 maps to null, so callers get null for layouts without a designated
        // sub-grid.
        return (_mostOverlappingSubGrid < 0) ? null : _subGrids[_mostOverlappingSubGrid];
    }

    /**
     * Unknown ids give null. The id flower-5 is looked up as flower-4, because no layout is
     * registered under flower-5.
     */
    public static OverlappingVariant getOverlappingVariant(Object id) {
        if ("flower-5".equals(id)) {
            id = FLOWER_4_VARIANT_ID;
        }
        return (OverlappingVariant) sOverlappingVariants.get(id);
    }

    /**
     * Reads the preferred layout id and returns null for the plain single grid. A stored flower-5
     * is rewritten to flower-4 in the preferences, so later reads find it directly; any other
     * unregistered id yields null.
     */
    public static OverlappingVariant getDefaultOverlappingVariant() {
        String id = Prefs
                .get(OVERLAPPING_VARIANT_KEY, SINGLE_GRID_VARIANT_ID);
        if (SINGLE_GRID_VARIANT_ID.equals(id)) {
            return null;
        }
        if ("flower-5".equals(id)) {
            id = FLOWER_4_VARIANT_ID;
            Prefs.put(OVERLAPPING_VARIANT_KEY, FLOWER_4_VARIANT_ID);
        }
        return (OverlappingVariant) sOverlappingVariants.get(id);
    }

    /**
     * Maps coordinates and row or column bit masks unchanged, placing the grid at the global
     * origin; one shared instance is used by many layouts.
     */
    public static final class IdentitySubGrid extends SubGrid {

        public int globalRow(final int localRow) {
            return localRow;
        }
        public int globalColumn(final int localColumn) {
            return localColumn;
        }
        public int localRow(final int globalRow) {
            return globalRow;
        }
        public int localColumn(final int globalColumn) {
            return globalColumn;
        }
        public long globalRows(final long lRows) {
            return lRows;
        }
        public long globalColumns(final long lColumns) {
            return lColumns;
        }
    }

    /** to use as default sub grid. */
    public static final IdentitySubGrid sIdentitySubGrid = new IdentitySubGrid();

    public static final SubGrid[] sSimpleGrid = new SubGrid[] { sIdentitySubGrid };

    /**
     * Places a sub-grid with its top-left local cell at global row _top and column _left. For (6,
     * 3), local (0, 0) is global (6, 3) and local row 8 is global row 14.
     */
    public static class TranslatedSubGrid extends SubGrid {
        final int _top, _left;

        public TranslatedSubGrid(final int top, final int left) {
            _top = top;
            _left = left;
        }

        /**
         * Lets a layout mark a translated grid whose givens are not read or written; the
         * two-argument constructor keeps the default of true.
         */
        public TranslatedSubGrid(final int top, final int left, final boolean readWriteGivens) {
            _top = top;
            _left = left;
            _readWriteGivens = readWriteGivens;
        }

        public int globalRow(final int localRow) {
            return localRow + _top;
        }
        public int globalColumn(final int localColumn) {
            return localColumn + _left;
        }
        /**
         * There is no range check: a global row outside this sub-grid gives a local value outside
         * 0 to 8, for example global row 2 with _top 6 gives -4.
         */
        public int localRow(final int globalRow) {
            return globalRow - _top;
        }
        public int localColumn(final int globalColumn) {
            return globalColumn - _left;
        }
        /**
         * Moves a mask of local rows, bit i for row i, to global rows by shifting by the offset:
         * with _top 6, local row 0 (bit 0) becomes bit 6. Global indices must stay below 64 to fit
         * in the long.
         */
        public long globalRows(final long lRows) {
            return lRows << _top;
        }
        public long globalColumns(final long lColumns) {
            return lColumns << _left;
        }
    }

    /**
     * Sub-grid whose local rows and columns map through lookup tables to arbitrary global rows and
     * columns, so it can join scattered cells; it never reads or writes givens.
     */
    public static class DisjoinedSubGrid extends SubGrid {
        final int[] _gobalRows, _globalColumns;

        public DisjoinedSubGrid(final int[] allLocalCells) {
            // With a single table, rows and columns share the same array, and the clone keeps
            // later changes to the caller's array from altering this mapping.
            _gobalRows = _globalColumns = (int[]) allLocalCells.clone();
            _readWriteGivens = false;
        }

        public DisjoinedSubGrid(final int[] globalRows, final int[] globalColumns) throws CloneNotSupportedException {
            _gobalRows = (int[]) globalRows.clone();
            _globalColumns = (int[]) globalColumns.clone();
            _readWriteGivens = false;
        }

        public int globalRow(final int localRow) {
            return _gobalRows[localRow];
        }
        public int globalColumn(final int localColumn) {
            return _globalColumns[localColumn];
        }

        /**
         * Arrays.binarySearch needs the table sorted ascending, as the tables built in the static
         * block are; a global row not in the table gives a negative result.
         */
        public int localRow(final int globalRow) {
            return Arrays.binarySearch(_gobalRows, globalRow);
        }
        public int localColumn(final int globalColumn) {
            return Arrays.binarySearch(_globalColumns, globalColumn);
        }

        /**
         * Sets bit _gobalRows[i] for each set bit i of the local mask, walking the set bits with
         * MyNumSet.lowest and next until a negative index ends the loop. With the table 3, 4, 5,
         * ..., local bits 0 and 2 give global bits 3 and 5.
         */
        public long globalRows(final long lRows) {
            long sum = 0;
            for (int globRow = MyNumSet.lowest(lRows); globRow >= 0; globRow = MyNumSet
                    .next(lRows, globRow + 1)) {
                sum |= 1l << _gobalRows[globRow];
            }
            return sum;
        }
        public long globalColumns(final long lColumns) {
            long sum = 0;
            for (int globColumns = MyNumSet.lowest(lColumns); globColumns >= 0; globColumns = MyNumSet
                    .next(lColumns, globColumns + 1)) {
                sum |= 1l << _globalColumns[globColumns];
            }
            return sum;
        }

        public boolean shouldReadWriteGivens() {
            return false;
        }

        /**
         * The label is a fixed resource string that does not depend on the sub-grid index, cached
         * until the notation listener clears it.
         */
        public String getDisplayName(final int iOverlappingVariant) {
            if (_displayName == null) {
                _displayName = DocFrame.getResString("cluelessLabel");
            }
            return _displayName;
        }
    }

    /**
     * Base mapping between a sub-grid's local 9x9 coordinates and the global grid. Subclasses
     * define the mapping, and this class holds the cached label and the givens flag.
     */
    public abstract static class SubGrid {
        /** access with <code>getDisplayName(,)</code> */
        transient String _displayName;

        /**
         * to determine whether the given values in the sub grid should be read and written.
         * Default value is true.
         */
        transient boolean _readWriteGivens = true;

        /**
         * Gets the row index in global coordinates frame.
         *
         * @param localRow
         *            index of a row in sub-grid coordinates frame.
         * @return index of this row in the main grid coordinates frame.
         */
        public abstract int globalRow(int localRow);
        /**
         * Gets the column index in global coordinates frame.
         *
         * @param localColumn index of a column in sub-grid coordinates frame.
         * @return index of this column in the main grid coordinates frame.
         */
        public abstract int globalColumn(int localColumn);
        /**
         * Inverse of globalRow and globalColumn for coordinates inside this sub-grid.
         */
        public abstract int localRow(int globalRow);
        public abstract int localColumn(int globalColumn);
        /**
         * Map a bit mask of local rows or columns, bit i standing for index i, to the matching
         * mask of global indices.
         */
        public abstract long globalRows(long lRows);
        public abstract long globalColumns(long lColumns);

        public boolean shouldReadWriteGivens() {
            return _readWriteGivens;
        }

        /**
         * Builds the label from the subgridLabel resource with _IDX_ replaced by the one-based
         * index, so index 0 shows 1. The result is cached, so a later call with another index
         * returns the first label until the cache is cleared.
         */
        public String getDisplayName(final int iOverlappingVariant) {
            if (_displayName == null) {
                final ParamString paramres = new ParamString(DocFrame.resbundleCellRef,
                        "subgridLabel");
                paramres.replaceFirst("_IDX_", Integer.toString(iOverlappingVariant + 1));
                _displayName = paramres.toString();
            }
            return _displayName;
        }
    }

    static {
        // Each constructor call registers itself, so the instances need not be kept. The arguments
        // are the id, the symmetry bit mask, the sub-grids and the most-overlapping index (-1 for
        // none); offsets are the top-left corners of 9x9 grids, and sensei, for example, places
        // its second grid at row 6, column 3.
        new OverlappingVariant(SENSEI_VARIANT_ID, 8, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid, new TranslatedSubGrid(6, 3), }, -1);
        new OverlappingVariant(DOUBLE_DOKU_VARIANT_ID, 8 + 16 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid, new TranslatedSubGrid(3, 3), }, -1);
        new OverlappingVariant(GATTAI_NEAR_2_VARIANT_ID, 8 + 16 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid, new TranslatedSubGrid(6, 6), }, -1);
        // There is no identity grid here: the three grids start at (0, 3), (3, 6) and (6, 0), so
        // the layout is 15 wide and 15 tall.
        new OverlappingVariant(GATTAI_3_VARIANT_ID, 128, new OverlappingVariant.SubGrid[] {
                new TranslatedSubGrid(0, 3), new TranslatedSubGrid(3, 6),
                new TranslatedSubGrid(6, 0), }, -1);

        // Index 2, the grid at (6, 6), overlaps both others: rows 6-8 with columns 6-8 of the
        // first grid, and with columns 12-14 of the second.
        new OverlappingVariant(WING_3_VARIANT_ID, 2, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid, new TranslatedSubGrid(0, 12), new TranslatedSubGrid(6, 6), },
                        2);
        new OverlappingVariant(SOHEI_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                new TranslatedSubGrid(0, 6),
                new TranslatedSubGrid(6, 0),
                new TranslatedSubGrid(6, 12),
                new TranslatedSubGrid(12, 6), }, -1);
        new OverlappingVariant(BUTTERFLY_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid,
                new TranslatedSubGrid(0, 3),
                new TranslatedSubGrid(3, 0),
                new TranslatedSubGrid(3, 3), }, -1);
        new OverlappingVariant(FLOWER_4_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                new TranslatedSubGrid(0, 3),
                new TranslatedSubGrid(3, 0),
                new TranslatedSubGrid(3, 6),
                new TranslatedSubGrid(6, 3), }, -1);
        new OverlappingVariant(SAMURAI_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid,
                new TranslatedSubGrid(0, 12),
                new TranslatedSubGrid(6, 6),
                new TranslatedSubGrid(12, 0),
                new TranslatedSubGrid(12, 12), }, 2);
        new OverlappingVariant(WING_VARIANT_ID, 2, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid,
                new TranslatedSubGrid(0, 18),
                new TranslatedSubGrid(6, 3),
                new TranslatedSubGrid(6, 15),
                new TranslatedSubGrid(12, 9), }, 2);
        new OverlappingVariant(KAZAGURUMA_VARIANT_ID, 8 + 32 + 64, new OverlappingVariant.SubGrid[] {
                new TranslatedSubGrid(0, 3),
                new TranslatedSubGrid(3, 12),
                new TranslatedSubGrid(6, 6),
                new TranslatedSubGrid(9, 0),
                new TranslatedSubGrid(12, 9), }, 2);
        new OverlappingVariant(GATTAI_8_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid,
                new TranslatedSubGrid(0, 12), new TranslatedSubGrid(0, 24),
                new TranslatedSubGrid(6, 6), new TranslatedSubGrid(6, 18),
                new TranslatedSubGrid(12, 0), new TranslatedSubGrid(12, 12),
                new TranslatedSubGrid(12, 24), }, 3);
        new OverlappingVariant(SHOGUN_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid,
                new TranslatedSubGrid(0, 12), new TranslatedSubGrid(0, 24), new TranslatedSubGrid(0, 36),
                new TranslatedSubGrid(6, 6), new TranslatedSubGrid(6, 18), new TranslatedSubGrid(6, 30),
                new TranslatedSubGrid(12, 0), new TranslatedSubGrid(12, 12), new TranslatedSubGrid(12, 24), new TranslatedSubGrid(12, 36), }, 5);
        new OverlappingVariant(SUMO_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid,
                new TranslatedSubGrid(0, 12), new TranslatedSubGrid(0, 24),
                new TranslatedSubGrid(6, 6), new TranslatedSubGrid(6, 18),
                new TranslatedSubGrid(12, 0), new TranslatedSubGrid(12, 12), new TranslatedSubGrid(12, 24),
                new TranslatedSubGrid(18, 6), new TranslatedSubGrid(18, 18),
                new TranslatedSubGrid(24, 0), new TranslatedSubGrid(24, 12), new TranslatedSubGrid(24, 24),
        }, 6);
        // Twenty-five grids reach row and column 36 + 8 = 44, so the layout is 45 x 45 and its
        // global row and column masks still fit in a long.
        new OverlappingVariant(SHAOLIN_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128, new OverlappingVariant.SubGrid[] {
                sIdentitySubGrid,
                new TranslatedSubGrid(0, 12), new TranslatedSubGrid(0, 24), new TranslatedSubGrid(0, 36),
                new TranslatedSubGrid(6, 6), new TranslatedSubGrid(6, 18), new TranslatedSubGrid(6, 30),
                new TranslatedSubGrid(12, 0), new TranslatedSubGrid(12, 12), new TranslatedSubGrid(12, 24), new TranslatedSubGrid(12, 36),
                new TranslatedSubGrid(18, 6), new TranslatedSubGrid(18, 18), new TranslatedSubGrid(18, 30),
                new TranslatedSubGrid(24, 0), new TranslatedSubGrid(24, 12), new TranslatedSubGrid(24, 24), new TranslatedSubGrid(24, 36),
                new TranslatedSubGrid(30, 6), new TranslatedSubGrid(30, 18), new TranslatedSubGrid(30, 30),
                new TranslatedSubGrid(36, 0), new TranslatedSubGrid(36, 12), new TranslatedSubGrid(36, 24), new TranslatedSubGrid(36, 36),
        }, 12);
        {
            // Rows and columns 3, 4, 5, 12, 13, 14, 21, 22, 23 are the middle three of each of the
            // nine 9x9 grids in the 27x27 layout, so the extra sub-grid joins the centre 3x3 block
            // of each grid.
            final int[] newSubGrid = { 3, 4, 5, 12, 13, 14, 21, 22, 23, };

            final SubGrid[] subgrids = new SubGrid[] { sIdentitySubGrid,
                    new TranslatedSubGrid(0, 9), new TranslatedSubGrid(0, 18),
                    new TranslatedSubGrid(9, 0), new TranslatedSubGrid(9, 9),
                    new TranslatedSubGrid(9, 18), new TranslatedSubGrid(18, 0),
                    new TranslatedSubGrid(18, 9), new TranslatedSubGrid(18, 18),
                    new DisjoinedSubGrid(newSubGrid) };
            // Index 9, the most-overlapping sub-grid, is the disjoined grid.
            new OverlappingVariant(CLUELESS_SPECIAL_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128,
                    subgrids, 9);

            // The table 1, 4, 7, ..., 25 holds the middle row and column of each 3-row band, so
            // the extra grid takes the centre cell of every 3x3 box of the 27x27 layout.
            final int[] subGridExplosion = new int[9];
            for (int idx = 0; idx < 9; idx++) {
                subGridExplosion[idx] = 1 + 3 * idx;
            }
            // A shallow copy: the identity and translated sub-grid instances are shared with
            // clueless-special, and only index 9 gets a new disjoined grid.
            final SubGrid[] r9c9grids = new SubGrid[subgrids.length];
            System.arraycopy(subgrids, 0, r9c9grids, 0, subgrids.length);
            r9c9grids[9] = new DisjoinedSubGrid(subGridExplosion);
            new OverlappingVariant(CLUELESS_EXPLOSION_VARIANT_ID, 2 + 4 + 8 + 16 + 32 + 64 + 128,
                    r9c9grids, 9);
        }
    }
}
