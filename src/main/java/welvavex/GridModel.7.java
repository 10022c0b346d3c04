/*
 * Holds a puzzle grid: its size, the values that may go in cells, the cells, and the constraint
 * collections that apply to them. The custom readObject rebuilds every transient field from a
 * compact stream. It reads a header, an optional overlapping variant, the dimensions and values,
 * the cells, the collections and optional trailing data, then relinks each collection to the grid.
 * The nested builders regenerate a collection's constraints. Each one clears the collection, scans
 * the grid's cells in row-major order and adds one constraint per qualifying cell pair or pattern.
 */
package welvavex;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A GridModel holds the cells of a grid, the values that may be put on
 * them, and the collections of constraints that apply to them.
 */
public class GridModel implements ConstraintsCollection.CollectionListener,
		CellModel.CellListener, Serializable {

	/** Side size of the grid (of each sub-grid, for overlapping variants) */
	int _gridSize;
	/** Grid width and height */
	int _gridWidth;
	int _gridHeight;
	/** OverlappingVariant instance */
	OverlappingVariant _overlapVariant;
	/** Block width & height */
	int _blockWidth;
	int _blockHeight;
	/** All values to put on the grid */
	transient String[] _allValues;
	/** Array with int values of _allValues[] */
	transient int[] _intValues;
	/** True when the int values are not simply 1..size */
	transient boolean _customValues;
	/**
	 * Set by readObject when an entry of _intValues equals the entry just before it in the values
	 * list.
	 */
	transient boolean _duplicatedValues;
	/** Sum each one of the int values of _allValues[] */
	transient int _eachOneSum;
	/** Product each one of the int values of _allValues[] */
	transient long _eachOneProduct;
	/**
	 * Read after metaData in readObject; stays 0 when the stream ends before it, because transient
	 * fields start at their defaults after deserialization.
	 */
	transient int _numSolutions;

	/** The cell array */
	transient CellModel[] _cells;
	/** All cells on the grid */
	transient CellSet _allCells;
	/** Cells shared by more than one sub-grid */
	transient CellSet _overlappingCells;
	/** Number of distinct cells on the grid */
	transient int _numCells;
	/** All cells with given value */
	transient CellSet _givenCells;
	/** Constraints of all the collections of the grid */
	transient Set _constraints;

	/** Collections of contraints associated with the grid, indexed by id */
	HashMap _collectionsById;
	/**
	 * Serialized with the grid; readObject replaces a missing value with an empty HashMap, so code
	 * after deserialization can rely on it being non-null.
	 */
	Map metaData;

	/**
	 * Field initializers are skipped when an instance is deserialized, so readObject sets this
	 * explicitly just before calling addAllObservers.
	 */
	private transient boolean _isObserving = true;

	/**
	 * Looked up by a nonconsecutive kind name; each value is an int array read as (dx, dy) pairs,
	 * with dx at even indexes and dy at the odd index after it.
	 */
	static final HashMap sChessDXDY;

	/**
	 * Thrown by builders when a constraint kind cannot be laid on the grid's design, for example
	 * unique rectangles without rows and columns, or chess nonconsecutives on a solved grid.
	 */
	public static class DesignException extends ConflictException {

		public DesignException( String msg ) {
			super( msg );
		}
		public DesignException( String msg, Throwable cause ) {
			super( msg, cause );
		}
		public DesignException( Throwable cause ) {
			super( cause );
		}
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
			// _numSolutions at 0.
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



	public static class InferencesBuilder extends ConstraintsBuilder {

		public InferencesBuilder( String id, int order ) {
			super(	id, ConstraintsCollection.class, 2, order );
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



	/** Bossdoku
	 */
	public static class BossdokuBuilder extends ConstraintsBuilder {

		public BossdokuBuilder() {
			super(	"bossdoku", ConstraintsCollection.class, 0, 260 );
		}
	}



	/** Renban
	 */
	public static class RenbansBuilder extends ConstraintsBuilder {

		public RenbansBuilder() {
			super(	"renban", ConstraintsCollection.class, 0, 250 );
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



	/** This makes easy to calculate hashCode() and test equals() without having
	 * to traverse all the grid hierachy
	 */
	public static class IntValues {
		private final int[] _intValues;
		private final int _hash;

		/**
		 * The hash uses the values' sum and count, so equal arrays always hash alike. For values
		 * 1..9 it is 45 ^ (9 << 16) = 589869.
		 */
		IntValues( GridModel grid ) {
			// shares the grid's array
			_intValues = grid._intValues;
			_hash = grid._eachOneSum ^ (_intValues.length << 16);
		}
		public int hashCode() {
			return _hash;
		}
		public boolean equals( Object o ) {
			return (o instanceof IntValues) &&
				Arrays.equals( _intValues, ((IntValues)o)._intValues );
		}
	}



	/**
	 * Bundles saved cell states with two maps of per-collection and per-constraint information.
	 */
	public static class SaveState {
		CellModel.SaveState[] _oldCells;
		HashMap _collectionsInfo;
		HashMap _constraintsInfo;
	}

}
