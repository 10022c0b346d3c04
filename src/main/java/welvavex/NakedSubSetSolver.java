/*
 * Finds naked subsets and either reports them as clues or applies them. runInMode tries subset
 * sizes in increasing order. For each size it scans the grid's constraints nonets-first and asks a
 * reusable NakedSubSetGetter to find a subset whose common buddies would lose values. Each find is
 * scored, and the best-scoring getter for the smallest size that yields any is reported or applied
 * according to the mode. A constraint with nothing at a size gets a solve flag so later runs skip
 * it. Every subset found is registered with the grid through addNakedSubset.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class NakedSubSetSolver extends AbstractSubSetSolver
	implements Serializable
{
	/**
	 * Holds the search state for one constraint and subset size, plus the score of the subset it
	 * found. Collections are allocated once per instance and cleared per search, so runInMode can
	 * keep reusing two instances by swapping them.
	 */
	class NakedSubSetGetter implements Comparable
	{
		/**
		 * Unsolved cells of the constraint, which removeAllNakedSubsets may shrink. cellsArray and
		 * flags hold the same cells by index, up to numCells.
		 */
		final GridModel.CellSet cells;
		final CellModel[] cellsArray;
		/**
		 * Possibility bits of each cell as passed to findSubset. The values of rejected candidates
		 * are cleared from these as the search goes on.
		 */
		final int[] flags;
		final MyBitSet subSetIndexes;

		/**
		 * Values and cells of the current candidate. cellBuddies is per-cell scratch, and
		 * commonBuddies ends as the outside cells that see every subset cell and would be changed.
		 */
		final MyBitSet nakedPossibilities;
		final GridModel.CellSet subSetCells;
		final GridModel.CellSet cellBuddies;
		final GridModel.CellSet commonBuddies;
		/**
		 * Non-inference constraints, other than the searched one, that contain every subset cell.
		 * They are excluded from constraintsRemoved when scoring.
		 */
		final HashSet constraintsLocked;
		final HashSet constraintsRemoved;

		AbstractConstraint constraint;
		NakedSubsetInference infer;
		/**
		 * Score read by compareTo. numSingles counts cells or placements left with one option,
		 * minPossLeft and minCellLeft are the smallest such counts (99 means none seen yet), and
		 * numPossRemoved totals the possibilities removed.
		 */
		int numSingles;
		int minPossLeft;
		int minCellLeft;
		int numPossRemoved;

		NakedSubSetGetter()
		{
			final GridModel grid = _doc._grid;

			cells = grid.newCellSet();
			cellsArray = new CellModel[ grid._gridSize ];
			flags = new int[ grid._gridSize ];
			subSetIndexes = new MyBitSet();

			nakedPossibilities = new MyBitSet();
			subSetCells = grid.newCellSet();
			cellBuddies = grid.newCellSet();
			commonBuddies = grid.newCellSet();
			constraintsLocked = new HashSet();
			constraintsRemoved = new HashSet();
		}

		//------------------------------------------------------------------

		boolean findNakedSubset( AbstractConstraint constraint,
			int subSetSize )
		{
			// Returns true with this getter filled in for the first candidate whose common buddies
			// would lose a value. Returns false when findSubset runs out of candidates or the
			// constraint has fewer unsolved cells than subSetSize.
			final GridModel grid = _doc._grid;

			this.constraint = constraint;
			infer = null;
			cells.clear();
			//cellsArray: no need to clear
			//flags: no need to clear
			//subSetIndexes: no need to clear
			nakedPossibilities.clear();
			subSetCells.clear();
			//cellBuddies: no need to clear
			commonBuddies.clear();
			constraintsLocked.clear();
			constraintsRemoved.clear();
			numPossRemoved = 0;
			numSingles = 0;
			minPossLeft = minCellLeft = 99;

			int numCells = constraint._unsolvedCells.size();
			if
			(
				numCells < subSetSize
			)
				return false;
			cells.setSet( constraint._unsolvedCells );

			// Inference constraints are searched as they are. For others removeAllNakedSubsets may
			// shrink cells, so when it reports a change the count is taken again and rechecked
			// against subSetSize.
			if
			(
				!( constraint instanceof NakedSubsetInference )
				&& grid.removeAllNakedSubsets( cells, false, null )
			)
			{
				numCells = cells.size();
				if
				(
					numCells < subSetSize
				)
					return false;
			}
			// flags is sized for the whole grid and reused between constraints, so entries past
			// numCells are zeroed to leave no bits from an earlier constraint.
			cells.toArray( cellsArray );
			int iCell;
			for
			(
				iCell = 0;
				iCell < numCells;
				iCell++
			)
				flags[ iCell ] =
					cellsArray[ iCell ]._possibilities._bits;
			Arrays.fill( flags, numCells, flags.length, 0 );

			// Each nonzero return leaves a candidate's cell indexes in subSetIndexes and their
			// combined values in nakedPossibilities.
			while
			(
				AbstractSubSetSolver.findSubset( flags,
					numCells, subSetSize, subSetIndexes,
					nakedPossibilities, false ) != 0
			)
			{
				infer = null;
				subSetCells.clear();
				commonBuddies.clear();
				constraintsLocked.clear();
				constraintsRemoved.clear();

				CellModel cell;

				// Intersects the unsolved buddies of the subset cells, breaking out as soon as the
				// intersection is empty.
				for
				(
					iCell = subSetIndexes.lowest();
					iCell >= 0;
					iCell = subSetIndexes.next(
						iCell + 1 )
				)
				{
					cell = cellsArray[ iCell ];
					subSetCells.add( cell );
					cell.getUnsolvedBuddies( cellBuddies );
					if
					(
						commonBuddies.isEmpty()
					)
						commonBuddies.setSet( cellBuddies );
					else
					{
						commonBuddies.retainAll(
							cellBuddies );
						if
						(
							commonBuddies.isEmpty()
						)
							break;
					}
				}
				// A negative iCell means the intersection loop ran to its end without breaking.
				if
				(
					iCell < 0
				)
				{
					// The subset is registered with the grid before it is known to remove
					// anything; if it removes nothing, its inference is marked done below.
					infer = grid.addNakedSubset( subSetCells,
						nakedPossibilities );

					commonBuddies.removeAll( subSetCells );
					grid.retainCellsWithPossibilities(
						commonBuddies,
						nakedPossibilities );

					if
					(
						!commonBuddies.isEmpty()
					)
					{
						// take all common constraints of
						// subSetCells
						AbstractConstraint c;
						// The first subset cell's constraints are enough to find the shared ones,
						// since each is kept only if its unsolved cells contain every subset cell.
						for
						(
							Iterator it = subSetCells.
								firstCell().
								_noDupConstraints.
								iterator();
							it.hasNext();
						)
						{
							c = (AbstractConstraint)
								it.next();
							if
							(
								c == constraint
								|| c instanceof AbstractInference
								|| !c._unsolvedCells.
									containsAll(
										subSetCells )
							)
								continue;
							constraintsLocked.add( c );
						}

						int numPoss;
						for
						(
							Iterator it = commonBuddies.iterator();
							it.hasNext();
						)
						{
							cell = (CellModel) it.next();
							// Example: naked values {2,5} and a buddy holding {2,5,7} give removed
							// 2 and numPoss 1.
							int removed =
								nakedPossibilities.
								countIntersections(
									cell._possibilities );
							numPossRemoved += removed;
							// Left count is what stays after the naked values are removed.
							// Reaching 1 counts as a would-be single.
							numPoss = cell._possibilities.
								count() - removed;
							if
							(
								numPoss == 1
							)
								numSingles++;
							minPossLeft = Math.min(
								minPossLeft, numPoss );

							constraintsRemoved.addAll(
								cell._noDupConstraints );
						}

						// What remains are the constraints touching the changed buddies, other
						// than the locked ones and the searched one, whose placements for the
						// subset values can shrink.
						constraintsRemoved.removeAll(
							constraintsLocked );
						constraintsRemoved.remove(
							constraint );
						for
						(
							Iterator it =
							constraintsRemoved.
							iterator();
							it.hasNext();
						)
						{
							c = (AbstractConstraint)
								it.next();
							if
							(
								c instanceof AbstractInference
							)
								continue;
							for
							(
								int val =
									nakedPossibilities.
									lowest();
								val >= 0;
								val =
									nakedPossibilities.
									next( val + 1 )
							)
								if
								(
									c.
									isUnsolvedMandatoryInclusion(
										val )
								)
								{
									// Cells of c that can hold val, minus those about to lose it.
									// For example, 3 candidate cells with 2 of them in
									// commonBuddies leave 1, which counts as a single.
									numPoss =
										grid._cellsWithValue[ val ].
										countIntersections(
											c._unsolvedCells ) -
										commonBuddies.
										countIntersections(
											c._unsolvedCells );
									if
									(
										numPoss == 1
									)
										numSingles++;
									minCellLeft = Math.min(
										minCellLeft, numPoss );
								}
						}

						// Returns at the first useful candidate; later candidates for this
						// constraint are never scored.
						return true;
					}

					if
					(
						infer != null
					)
						infer._subsetDone = true;
				}
				// Clears this candidate's values from every cell's flags before the next
				// findSubset call, so the search continues over the remaining values.
				for
				(
					iCell = 0;
					iCell < numCells;
					iCell++
				)
					flags[ iCell ] &=
						~nakedPossibilities._bits;
			}

			return false;
		}

		//------------------------------------------------------------------

		public int compareTo( Object obj )
		{
			// Sorts better subsets first: more would-be singles, then more possibilities removed,
			// then more affected buddies, then a smaller minPossLeft + minCellLeft. For example,
			// this with 2 singles against one with 1 gives 1 - 2 = -1, so this comes first.
			final NakedSubSetGetter oa =
				(NakedSubSetGetter) obj;

			int val;

			val = oa.numSingles - numSingles;
			if
			(
				val != 0
			)
				return val;

			val = oa.numPossRemoved - numPossRemoved;
			if
			(
				val != 0
			)
				return val;

			val = oa.commonBuddies.size() -
				commonBuddies.size();
			if
			(
				val != 0
			)
				return val;

			val = ( minPossLeft + minCellLeft ) -
				( oa.minPossLeft + oa.minCellLeft );
			return val;
		}
	}

	//----------------------------------------------------------------------

	public static final String helpPage =
		"simpleTechniques.html#naked_subset";
	static final long serialVersionUID = 1L;

	//----------------------------------------------------------------------

	public NakedSubSetSolver()
	{
		super();
	}

	public NakedSubSetSolver( int maxSize )
	{
		super( maxSize );
	}

	//----------------------------------------------------------------------

	public String getName()
	{
		final ParamString str =
			new ParamString( "NakedSubSetSolverName" );
		str.replaceFirst( "_COUNT_",
			nameForCount( _maxSize ) );

		return str.toString();
	}

	public String getDefaultID()
	{
		// Caps below 10 give IDs like N3; any larger cap gives N+.
		return ( _maxSize < 10 ) ?
			( "N" + _maxSize ) :
			( "N+" );
	}

	//----------------------------------------------------------------------

	public String getHelpPage()
	{
		return helpPage;
	}

	//----------------------------------------------------------------------

	public void solveMsg
	(
		final GridModel.CellSet subSetCells,
		final MyBitSet nakedPossibilities,
		final AbstractConstraint constraint,
		final GridModel.CellSet commonBuddies
	)
	{
		// Logs an applied step by filling the message template. Every _POSSIBILITIES_ occurrence
		// is replaced, while the other placeholders are replaced once.
		final StringBuffer cellsStr =
			_doc._grid.getCellsListLabel( subSetCells );
		final StringBuffer buddiesStr =
			_doc._grid.lockedCellsBuddiesString(
				subSetCells, commonBuddies );
		final ParamString str =
			new ParamString( "NakedSubSetSolveMsg" );

		str.replaceFirst( "_CELLS_", cellsStr.toString() );
		str.replaceFirst( "_COUNT_",
			nameForCount(
				nakedPossibilities.count() ) );
		str.replaceAll( "_POSSIBILITIES_",
			_doc._grid.stringForPossibilities(
				nakedPossibilities ) );
		str.replaceFirst( "_AREA_IN_",
			constraint.getDisplayName() );
		str.replaceFirst( "_AREA_DEL_",
			buddiesStr.toString() );

		_doc.addLogString( str.strBuf );
	}

	public void foundMsg( int count )
	{
		final ParamString str =
			new ParamString( "NakedSubSetFoundMsg" );
		str.replaceFirst( "_COUNT_",
			nameForCount( count ) );

		_doc.setClueMessage( str.toString() );
	}

	public void cantSolveMsg()
	{
		_doc.setWarningMessage(
			WelvaVex.getResString(
				"NakedSubSetCantSolveMsg" ) );
	}

	public void bigClueMsg
	(
		final GridModel.CellSet subSetCells,
		final MyBitSet nakedPossibilities,
		final AbstractConstraint constraint
	)
	{
		// Names the cells, values and constraint, but not which buddies lose the values.
		final StringBuffer cellsStr =
			_doc._grid.getCellsListLabel( subSetCells );
		final ParamString str =
			new ParamString( "NakedSubSetBigClueMsg" );

		str.replaceFirst( "_CELLS_", cellsStr.toString() );
		str.replaceFirst( "_COUNT_",
			nameForCount(
				nakedPossibilities.count() ) );
		str.replaceFirst( "_POSSIBILITIES_",
			_doc._grid.stringForPossibilities(
				nakedPossibilities ) );
		str.replaceFirst( "_AREA_IN_",
			constraint.getDisplayName() );

		_doc.setClueMessage( str.toString() );
	}

	//----------------------------------------------------------------------

	public boolean runInMode( final int mode )
		throws GridModel.ConflictException
	{
		// Mode 0 and mode 4 highlight the subset and its buddies, then post a clue. Mode 1 posts
		// only the clue, mode 2 posts a fuller clue, and mode 3 removes the values and logs.
		// Returns true after the first size that yields a find, false if none does.
		final GridModel grid = _doc._grid;
		final int gridSize = grid._gridSize;

		NakedSubSetGetter naSubSetGetter =
			new NakedSubSetGetter();
		NakedSubSetGetter naSubSetFound = null;

		// Sizes run up to gridSize - 1 unless _maxSize caps them, and mode 4 ignores the cap. With
		// gridSize 9 and _maxSize 4, sizes go to 4, or to 8 in mode 4.
		int maxSize = gridSize - 1;
		final int halfGridSize = gridSize / 2;

		if
		(
			_maxSize < maxSize &&
			_maxSize > 1 &&
			mode != 4
		)
			maxSize = _maxSize;

		final int minSize = _minSize;

		final ArrayList constraints = new ArrayList(
			grid._constraints );
		// Nonets come first, and a later find replaces the best only when it compares strictly
		// lower, so ties go to nonets.
		Collections.sort( constraints,
			AbstractConstraint.getNonetsFirstComparator() );
		final int nbConst = constraints.size();

		int iSubSetSize;
		int iConst;
		AbstractConstraint cor;
		String solveFlag;

		for
		(
			iSubSetSize = minSize;
			iSubSetSize <= maxSize;
			iSubSetSize++
		)
		{
			// Per-size flag recording that a constraint had no subset of this size.
			solveFlag =
				"NakedSubSet" + iSubSetSize;

			for
			(
				iConst = 0;
				iConst < nbConst;
				iConst++
			)
			{
				cor = (AbstractConstraint)
					constraints.get( iConst );
				// With gridSize 9, halfGridSize is 4, so EachOne constraints skip sizes 5 to 8.
				if
				(
					cor.isSolved() ||
					!cor.areAllNeq()
					||
					( ( cor instanceof AbstractInference ) &&
					!( cor instanceof NakedSubsetInference ) )
						// skips all inferences
						// except NakedSubsets
					||
					(
						(cor instanceof EachOneConstraint) &&
						iSubSetSize > halfGridSize
					)
						// limits the subset size
						// in EachOne constraints
				)
					continue;

				// The flag is set just below when a search fails, so a constraint with nothing at
				// this size is not searched again.
				if
				(
					cor.hasSolveFlag( solveFlag )
				)
					continue;

				if
				(
					!naSubSetGetter.findNakedSubset(
						cor, iSubSetSize )
				)
					cor.addSolveFlag( solveFlag );
				else if
				(
					naSubSetFound == null
					|| naSubSetGetter.compareTo(
						naSubSetFound ) < 0
				)
				{
					// Swaps so naSubSetFound holds the best getter and the other object is reused
					// for the next search. On the first find the spare slot is null, so a new
					// getter is made.
					NakedSubSetGetter swap =
						naSubSetGetter;
					naSubSetGetter = naSubSetFound;
					naSubSetFound = swap;

					// A subset that creates a single is taken at once, without scanning the
					// remaining constraints.
					if
					(
						naSubSetFound.numSingles != 0
					)
						break;
					if
					(
						naSubSetGetter == null
					)
						naSubSetGetter =
							new NakedSubSetGetter();
				}
			}

			// Nothing found at this size, so the loop tries the next larger one.
			if
			(
				naSubSetFound == null
			)
				continue;

			final AbstractConstraint constraint =
				naSubSetFound.constraint;
			CellModel cell;

			switch
			(
				mode
			)
			{
				case 0:
				case 4:
					_doc.mGridView.highlightCells( naSubSetFound.subSetCells );
					_doc.mGridView.highlightCells( naSubSetFound.commonBuddies, 2, false );
					// no break
				case 1:
					foundMsg( naSubSetFound.subSetCells.size() );
					break;

				case 2:
					bigClueMsg( naSubSetFound.subSetCells,
						naSubSetFound.nakedPossibilities,
						constraint );
					break;

				case 3:
					// The subset values are removed from the common buddies only; the subset cells
					// keep them.
					for
					(
						Iterator it = naSubSetFound.commonBuddies.iterator();
						it.hasNext();
					)
					{
						cell = (CellModel) it.next();
						cell.removePossibilities(
							naSubSetFound.nakedPossibilities );
					}

					solveMsg( naSubSetFound.subSetCells,
						naSubSetFound.nakedPossibilities,
						constraint,
						naSubSetFound.commonBuddies );

					_numSolve++;

					if
					(
						naSubSetFound.infer != null
					)
						naSubSetFound.infer._subsetDone = true;
					// Adds the subset values to the constraint's mandatory inclusions unless they
					// are already covered by them.
					MyNumSet mandIncl =
						constraint.getMandatoryInclusions(
							null, true );
					if
					(
						!naSubSetFound.nakedPossibilities.
						subsetOf( mandIncl )
					)
						constraint.addMandatoryInclusion(
							naSubSetFound.nakedPossibilities,
							constraint._unsolvedCells );

					break;
			}

			// Any find at a size ends the call, so larger sizes are reached only when smaller ones
			// yield nothing.
			return true;
		}

		return false;
	}
	//----------------------------------------------------------------------
}
