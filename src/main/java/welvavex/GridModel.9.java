/*
 * Models a sudoku grid as an array of cells, each found by its _index, plus named constraint
 * collections kept in _collectionsById. CellSet is an inner set of cells backed by a bit set of
 * cell indexes. Its membership tests and bulk operations work on bits, and it maps bits back to
 * cells through the owning grid's _cells array, so each CellSet belongs to exactly one grid. The
 * static builders regenerate a ConstraintsCollection: each clears it, walks every sub-grid (or the
 * single simple grid when there is no overlapping variant), gathers the cells of each row, column,
 * block or extra group into a reused CellSet, and adds an EachOneConstraint built from it.
 * BlocksBuilder also records block dimensions on the grid and then rebuilds every other
 * blocks-based collection, so those depend on blocks being built first.
 */
package welvavex;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

//////////////////////////////////////////////////////////////
//
//	GridModel is a mathematical representation of a sudoku grid.
//
//	A grid contains of list of cells, each with an associated list of possibilities,
//	and a list of constraints defined by the puzzle.
//
//////////////////////////////////////////////////////////////


public class GridModel implements ConstraintsCollection.CollectionListener, CellModel.CellListener, Serializable
{
	/**
	 * _gridSize is the side length used for every row and column loop within a sub-grid, while
	 * _gridWidth*_gridHeight sizes each CellSet's bit set so it covers every cell index of the
	 * whole grid.
	 */
	int _gridSize, _gridWidth, _gridHeight;
	OverlappingVariant _overlapVariant;
	/**
	 * BlocksBuilder writes these: both become zero for user-defined or degenerate blocks,
	 * otherwise height is rows per block and width is columns per block.
	 */
	int _blockWidth, _blockHeight; 		// rectangular block size, 0 when there are no rectangular blocks
	/**
	 * Indexed by each cell's _index; slots may be null, and the CellSet code that marks whole
	 * ranges clears those slots again.
	 */
	transient CellModel[] _cells; 			// an array of cells
	/**
	 * Compared with _cells.length to tell whether any null slots exist and must be cleared after
	 * marking a whole range.
	 */
	transient int _numCells; 				// maintain number of non-null cells

	// constraints of the grid
	transient Set _constraints;
	// hashed collections available by id (rows, columns, blocks, ...)
	HashMap _collectionsById;

	/**
	 * Reset to 0 by ExtraGroupsBuilder each time it regenerates its constraints.
	 */
	transient private int _nextColorIdx = 0;

	//////////////////////////////////////////////////////////////////////////
	//
	//	Misc. Primitives
	//
	//////////////////////////////////////////////////////////////////////////

	public interface ConstraintsCollectionListener extends PropertyChangeListener {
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
			// clears null ones. It reports no change only when every slot is already counted.
			if (set.size() == len && set.equals(Arrays.asList(_cells))) {
				if (idxSet.count() == _cells.length)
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

	/**
	 * DesignException below narrows this; the builders throw it when a requested layout cannot be
	 * built for the grid.
	 */
	public static class ConflictException extends Exception {
		public ConflictException(String msg) { super(msg); }
		public ConflictException(String msg, Throwable cause) { super(msg, cause); }
		public ConflictException(Throwable cause) { super(cause); }
	}

	public static class DesignException extends ConflictException {
		public DesignException(String msg) { super(msg); }
		public DesignException(String msg, Throwable cause) { super(msg, cause); }
		public DesignException(Throwable cause) { super(cause); }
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

	static public class RowsBuilder extends ExactCoverBuilder {

		public RowsBuilder() { super("rows", 0, 0, "CellRows"); }

		// construct regular collections
		public void rebuildCollection(ConstraintsCollection collection) {

			GridModel model = collection._grid;
			collection.removeAllConstraints(false);
			int gridSize = model._gridSize;
			CellSet set = model.newCellSet();
			OverlappingVariant vOL = model._overlapVariant;
			OverlappingVariant.SubGrid[] subGrids = (vOL != null) ? vOL._subGrids : OverlappingVariant.sSimpleGrid;

			for (int n = 0; n < subGrids.length; n++) {
				OverlappingVariant.SubGrid grid = subGrids[n];

				// Constraints are added sub-grid by sub-grid and row by row, so row i of sub-grid
				// n sits at position n*gridSize + i, the layout getDisplayName decodes.
				for (int i = 0; i < gridSize; i++) {
					for (int j = 0; j < gridSize; j++) {
						set.add(model.getCellAtRowColumn(grid, i, j));
					}
					EachOneConstraint constraint = new EachOneConstraint(set, model);

					collection.addConstraint(constraint);
					set.clear();
				}
			}
		}
	}

	static public class ColumnsBuilder extends ExactCoverBuilder {
		public ColumnsBuilder() { super("columns", 0, 1, "CellColumns"); }

		// construct regular collections
		public void rebuildCollection(ConstraintsCollection collection) {
			GridModel model = collection._grid;
			collection.removeAllConstraints(false);
			int gridSize = model._gridSize;
			CellSet set = model.newCellSet();
			OverlappingVariant vOL = model._overlapVariant;
			OverlappingVariant.SubGrid[] subGrids = (vOL != null) ? vOL._subGrids : OverlappingVariant.sSimpleGrid;

			for (int n = 0; n < subGrids.length; n++) {
				OverlappingVariant.SubGrid grid = subGrids[n];

				// Same as rows with the loops swapped: j selects the column and i walks down it.
				for (int j = 0; j < gridSize; j++) {
					for (int i = 0; i < gridSize; i++) {
						set.add(model.getCellAtRowColumn(grid, i, j));
					}
					EachOneConstraint constraint = new EachOneConstraint(set, model);

					collection.addConstraint(constraint);
					set.clear();
				}
			}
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
