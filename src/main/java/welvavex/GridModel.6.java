/*
 * Turns a Sudoku grid model into text (puzzle definitions, solutions and candidate listings) and
 * writes it to a binary object stream. toDefinitionString picks one of three encodings. Irregular
 * blocks or kenken constraints give a per-cell operator/value format. Sum cages alone give an
 * arrow grid or a colon-separated cage format. Anything else lists plain givens. Every text method
 * walks cells either straight through the row-major _cells array or per subgrid through
 * getCellAtRowColumn, and uses the system line separator, falling back to "\n".
 */
package welvavex;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Model class for a Sudoku grid.
public class GridModel
	implements ConstraintsCollection.CollectionListener, CellModel.CellListener, Serializable {

    /**
     * Number of rows and columns walked per subgrid; for non-overlapping grids the cell array is
     * _gridSize by _gridSize.
     */
    int _gridSize;
    /**
     * Row length of the row-major _cells array; a cell at index i ends a row when i % _gridWidth
     * equals _gridWidth - 1.
     */
    int _gridWidth;
    int _gridHeight;
    OverlappingVariant _overlapVariant;
    int _blockWidth;
    int _blockHeight;
    /**
     * Marked transient, but writeObject still writes it explicitly as a list.
     */
    transient String[] _allValues;
    /**
     * Maps a cell's value index to the integer written for givens in the SumoCue and SquareWisdom
     * formats.
     */
    transient int[] _intValues;
    transient int _numSolutions;
    /**
     * Entries may be null in grid layouts, which print a space for them; the compact layouts
     * dereference every entry.
     */
    transient CellModel[] _cells;
    HashMap _collectionsById;
    transient ExactCoverCollection _blocks;
    transient SumCageCollection _cages;
    transient ConstraintsCollection _kenken;
    /**
     * Each non-null entry becomes a line of '#', key and value in the plain definition format.
     */
    Map metaData;
    /**
     * Thrown by toSolutionString when the grid is not solved.
     */
    public static class DesignException extends ConflictException {
	public DesignException(String s) { super(s); }
	public DesignException(String s, Throwable c) { super(s, c); }
	public DesignException(Throwable c) { super(c); }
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

}
