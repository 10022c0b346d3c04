/*
 * Keeps two cells from holding values whose integer values differ by exactly 1. Ordinary solving
 * removes the neighbours of a fixed cell's value and uses canSolve and doSolve. Both rely on
 * getCommonConsecutivePossibilities to find values one cell cannot take whatever the other holds.
 * If the cells' values turn out consecutive, didChangeValues swaps the constraint for a
 * ConsecutiveConstraint. A DLXPropagator applies the same pruning during a DLX search by tracking
 * how many of the two cells hold a value.
 */
package welvavex;

import java.io.Serializable;

public class NonConsecutiveConstraint
	extends RelationalConstraint
	implements AbstractConstraint.Combinable,
		DLXGenerator.GeneratorPropagatorProvider,
		Serializable
{
	static final String relStr = "\u00AB\u00BB"; // << >>
	static final long serialVersionUID = 1L;

	//-----------------------------------------------------------------------

	public NonConsecutiveConstraint
	(
		GridModel grid,
		CellModel cell1,
		CellModel cell2
	)
	{
		super( grid, cell1, cell2 );
	}

	//-----------------------------------------------------------------------
	// used by canSolve(), doSolve() and the DLX propagator
	private boolean getCommonConsecutivePossibilities(
		MyBitSet firstPossib,
		MyBitSet commonConsPossib,
		MyBitSet consecutivePossib )
	{
		// Fills commonConsPossib with the values excluded for the other cell whichever value of
		// firstPossib is chosen, and returns whether there are any; consecutivePossib is scratch.
		// If the table gives {2,4} for 3 and {4,6} for 5, firstPossib {3,5} yields {4}. With
		// _allNeq and the table giving {2,4} and {3,5}, firstPossib {3,4} yields {3,4}. An empty
		// firstPossib returns false.
		commonConsPossib.clear();
		// get common consecutive values for firstPossib
		boolean first = true;
		final MyBitSet[] tmpConsec =
			_grid.getConsecutivePossibilities();
		for
		(
			int p = firstPossib.lowest();
			p >= 0;
			p = firstPossib.next( p + 1 )
		)
		{
			// Copied into the scratch set, so adding p below changes only the copy and not the
			// grid's table.
			consecutivePossib.setSet( tmpConsec[ p ] );
			if
			(
				_allNeq
			)
				// equal values are excluded too
				consecutivePossib.add( p );
			if
			(
				first
			)
			{
				commonConsPossib.setSet(
					consecutivePossib );
				first = false;
			}
			else
			{
				commonConsPossib.intersectSet(
					consecutivePossib );
				if
				(
					commonConsPossib.isEmpty()
					// nothing in common, no need to continue
				)
					return false;
			}
		}
		if
		(
			commonConsPossib.isEmpty()
		)
			return false;

		return true;
	}

	//-----------------------------------------------------------------------

	public void checkConflicts()
		throws GridModel.ConflictException
	{
		// Conflicts are raised only while automatic propagation is on.
		if
		(
			!DocFrame.autoPropagateConstraints
		)
			return;

		// Both values must be set (non-negative) before they can be compared.
		if
		(
			( _cell1._value >= 0 ) &&
			( _cell2._value >= 0 )
		)
		{
			// both cells fixed with consecutive values
			if
			(
				Math.abs( _grid._intValues[ _cell1._value ] -
					_grid._intValues[ _cell2._value ] ) == 1
			)
				throw new ConstraintConflictException();
		}
	}

	//-----------------------------------------------------------------------

	public void removeInvalidPossibilities( CellModel cell,
		MyBitSet poss )
	{
		// Removes the neighbours of a fixed other cell's value from poss; while the other cell is
		// open, nothing is removed here.
		final CellModel otherCell = ( cell == _cell1 ) ?
			_cell2 : _cell1;

		if
		(
			otherCell.isFixed()
		)
			poss.minusSet(
				_grid.getConsecutivePossibilities()[ otherCell._value ] );
	}

	//-----------------------------------------------------------------------

	public boolean canSolve()
	{
		// Returns true if either direction would remove a value the opposite cell still has, and
		// false whenever either cell is fixed.
		if
		(
			_cell1.isFixed() || _cell2.isFixed()
		)
			return false;

		final MyBitSet commonConsPossib = new MyBitSet();
		final MyBitSet consecutivePossib = new MyBitSet();

		if
		(
			getCommonConsecutivePossibilities( _cell1._possibilities,
				commonConsPossib, consecutivePossib )
		)
		{
			if
			(
				_cell2.hasPossibilities( commonConsPossib )
			)
				return true;
		}

		if
		(
			getCommonConsecutivePossibilities( _cell2._possibilities,
				commonConsPossib, consecutivePossib )
		)
		{
			if
			(
				_cell1.hasPossibilities( commonConsPossib )
			)
				return true;
		}

		return false;
	}

	//-----------------------------------------------------------------------

	public boolean doSolve() throws GridModel.ConflictException
	{
		// At most one direction is applied per call: cell2 -> cell1 is tried only when the first
		// direction removed nothing. The log reads "A = {...} -> B <> {removed} = {remaining}".
		if
		(
			_cell1.isFixed() ||
			_cell2.isFixed()
		)
			return false;

		boolean doneSomething = false;
		final MyBitSet commonConsPossib = new MyBitSet();
		final MyBitSet consecutivePossib = new MyBitSet();

		if
		(
			getCommonConsecutivePossibilities( _cell1._possibilities,
				commonConsPossib, consecutivePossib ) &&
			_cell2.removePossibilities( commonConsPossib )
		)
		{
			final StringBuffer infoStr = new StringBuffer( _cell1.getDisplayName() ).
				append( " = {" ).
				append( _grid.stringForPossibilities( _cell1._possibilities ) ).
				append( '}' );
			infoStr.append( " -> " ).
				append( _cell2.getDisplayName() ).
				append( " <> {" ).
				append( _grid.stringForPossibilities(
					commonConsPossib ) ).
				append( '}' );
			infoStr.append( " = {" ).
				append( _grid.stringForPossibilities(
						_cell2._possibilities ) ).
				append( '}' );

			_grid._doc.addLogString( infoStr );
			doneSomething = true;
		}
		else
		if
		(
			getCommonConsecutivePossibilities( _cell2._possibilities,
				commonConsPossib, consecutivePossib ) &&
			_cell1.removePossibilities( commonConsPossib )
		)
		{
			final StringBuffer infoStr = new StringBuffer( _cell2.getDisplayName() ).
				append( " = {" ).
				append( _grid.stringForPossibilities( _cell2._possibilities ) ).
				append( '}' );
			infoStr.append( " -> " ).
				append( _cell1.getDisplayName() ).
				append( " <> {" ).
				append( _grid.stringForPossibilities(
					commonConsPossib ) ).
				append( '}' );
			infoStr.append( " = {" ).
				append( _grid.stringForPossibilities(
						_cell1._possibilities ) ).
				append( '}' );

			_grid._doc.addLogString( infoStr );
			doneSomething = true;
		}

		// After any removal the grid's conflict check runs, and it can throw ConflictException out
		// of doSolve.
		if
		(
			doneSomething
		)
			_grid.checkConflicts();
		return doneSomething;
	}

	//-----------------------------------------------------------------------

	public String getRelStr()
	{
		return relStr;
	}

	//-----------------------------------------------------------------------

	public void reverseRelation()
	{
		// Replaces this constraint in its collection with a ConsecutiveConstraint on the same two
		// cells.
		final ConsecutiveConstraint constr = 
			new ConsecutiveConstraint(
				_grid, _cell1, _cell2 );

		_collection.replaceConstraint( this, constr );
	}

	//-----------------------------------------------------------------------

	public void didChangeValues()
		throws GridModel.ConflictException
	{
		super.didChangeValues();

		// Looks up the cells' current value indexes and flips the relation when their integer
		// values are consecutive.
		if
		(
			Math.abs( _grid._intValues[ _cell1._value ] -
				_grid._intValues[ _cell2._value ] ) == 1
		)
			reverseRelation();
	}

	//-----------------------------------------------------------------------
	// Propagator used by the DLX solver while it instanciates
	// possible values for cells.

	public DLX.Propagator getPropagator( DLXSolver gen )
	{
		// A new propagator per call, so each DLX solver keeps its own state.
		return new DLXPropagator();
	}

	//-----------------------------------------------------------------------

	private class DLXPropagator implements DLX.Propagator
	{
		//-----------------------------------------------------------------------

		private int dlxNumCells;
		/**
		 * dlxNumCells counts how many of the two cells hold a value. Fixed cells outside the DLX
		 * count from the start, each instantiation adds one and each undo removes one. isSatisfied
		 * means something only when the count is 2.
		 */
		private boolean isSatisfied;
		/**
		 * The DLX columns of the two cells, or null for a cell outside the DLX; both null means
		 * the propagator is inactive.
		 */
		private DLXSolver.CellColumn col1, col2;
		private MyBitSet poss1, poss2;
		private MyBitSet commonSumPossib, consPossib;

		//-----------------------------------------------------------------------

		public void solverStarted( DLX gen )
		{
			// An unfixed cell outside the DLX cannot be followed, so the propagator switches
			// itself off, as it does when neither cell is in the DLX.
			final DLXSolver dlx = (DLXSolver) gen;
			dlxNumCells = 0;

			col1 = dlx.columnForCell( _cell1 );
			col2 = dlx.columnForCell( _cell2 );
				// null means the cell is not in the DLX;
				// if neither is, there is nothing to do
			if
			(
				( col1 == null ) &&
				( col2 == null )
			)
			{
				solverFinished( gen );
				return;
			}
			if
			(
				col1 == null
			)
			{
				if
				(
					!_cell1.isFixed()
				)
				{
					solverFinished( gen );
					return;
				}
				dlxNumCells++;
			}
			if
			(
				col2 == null
			)
			{
				if
				(
					!_cell2.isFixed()
				)
				{
					solverFinished( gen );
					return;
				}
				dlxNumCells++;
			}
			isSatisfied = false;
			poss1 = new MyBitSet();
			poss2 = new MyBitSet();
			consPossib = new MyBitSet();
			commonSumPossib = new MyBitSet();
		}

		//-----------------------------------------------------------------------

		public void solverFinished( DLX gen )
		{
			// Leaves the propagator inactive: with both columns null, revise and isValidSolution
			// return true.
			col2 = null;
			col1 = null;
			commonSumPossib = null;
			consPossib = null;
			poss2 = null;
			poss1 = null;
			dlxNumCells = 2;
			isSatisfied = true;
		}

		//-----------------------------------------------------------------------

		public void didInstanciate( DLX gen, DLX.Node nod )
		{
			// Counted before the inactive check so it stays paired with the unconditional
			// decrement in didUninstanciate.
			dlxNumCells++;
			if
			(
				( col1 == null ) &&
				( col2 == null )
			)
				return;

			final DLXSolver dlx = (DLXSolver) gen;

			if
			(
				dlxNumCells == 1
			)
			{
				// The first of the two cells just got a value. The neighbours of that value are
				// removed from the other cell's options, read from the DLX or, for a cell outside
				// it, from the cell itself.
				final DLXSolver.CellColumn col = (DLXSolver.CellColumn) nod.col,
					otherCol = ( col == col1 ) ? col2 : col1;
				if
				(
					otherCol == null
				)
					poss1.setSet(
						( col == col1 ) ? _cell2._possibilities :
						_cell1._possibilities );
				else
				{
					if
					(
						!dlx.getCellPossibilities( otherCol, poss1 )
					)
						return;
				}
				final int val = ((DLXSolver.CellNode) nod).value,
					possOrigin = poss1._bits;
				poss1.minusSet(
					_grid.getConsecutivePossibilities()[ val ] );
				// Unchanged options need no update; an emptied set flags a DLX conflict.
				if
				(
					possOrigin == poss1._bits
				)
					return;
				if
				(
					poss1.isEmpty()
				)
				{
					dlx.gotConflict = true;
					return;
				}
				// Only a DLX column can be updated; a cell outside the DLX keeps its own
				// possibilities.
				if
				(
					otherCol != null
				)
					dlx.setCellPossibilities( otherCol, poss1 );
			}
			else
			if
			(
				dlxNumCells == 2
			)
			{
				// first get the values of both cells
				final int val1, val2;
				// Both cells now have values: a cell outside the DLX supplies its fixed value, a
				// cell inside its current DLX value. Values mapping to 4 and 5 give isSatisfied
				// false.
				val1 = col1 != null ? col1.curValue :
					_cell1._value;
				val2 = col2 != null ? col2.curValue :
					_cell2._value;

				isSatisfied = Math.abs(
					_grid._intValues[ val1 ] -
					_grid._intValues[ val2 ] ) != 1;
			}
		}

		//-----------------------------------------------------------------------

		public void didUninstanciate( DLX gen, DLX.Node node )
		{
			// Satisfaction is cleared and recomputed when the count next reaches 2.
			dlxNumCells--;
			isSatisfied = false;
		}

		//-----------------------------------------------------------------------

		public boolean revise( DLX gen )
		{
			// Returns false when the cells' options cannot be made consistent. At count 2 it
			// returns the stored isSatisfied, and at count 1 returns true because didInstanciate
			// already pruned. At count 0 it prunes cell2 first, then cell1 against cell2's reduced
			// options, writing each back to the DLX when the cell is in it.
			if
			(
				( col1 == null ) &&
				( col2 == null )
			)
				return true;

			if
			(
				dlxNumCells == 2
			)
				return isSatisfied;

			final DLXSolver dlx = (DLXSolver) gen;
			if
			(
				dlxNumCells == 0
			)
			{
				if
				(
					col1 == null
				)
					poss1.setSet(
						_cell1._possibilities );
				else
				if
				(
					!dlx.getCellPossibilities( col1, poss1 )
				)
					return false;
				if
				(
					poss1.isEmpty()
				)
					return false;

				if
				(
					col2 == null
				)
					poss2.setSet(
						_cell2._possibilities );
				else
				if
				(
					!dlx.getCellPossibilities( col2, poss2 )
				)
					return false;
				if
				(
					poss2.isEmpty()
				)
					return false;

				// consPossib receives the values excluded by every option of poss1;
				// commonSumPossib is only the helper's scratch set.
				if
				(
					getCommonConsecutivePossibilities( poss1,
						consPossib,	commonSumPossib ) 
					&&	poss2.intersects( consPossib )
				)
				{
					poss2.minusSet( consPossib );
					if
					(
						poss2.isEmpty()
					)
						return false;
					if
					(
						col2 != null
					)
						dlx.setCellPossibilities( col2,
							poss2 );
				}
				if
				(
					getCommonConsecutivePossibilities( poss2,
						consPossib,	commonSumPossib ) 
					&&	poss1.intersects( consPossib )
				)
				{
					poss1.minusSet( consPossib );
					if
					(
						poss1.isEmpty()
					)
						return false;
					if
					(
						col1 != null
					)
						dlx.setCellPossibilities( col1,
							poss1 );
				}
			}

			return true;
		}

		//-----------------------------------------------------------------------

		public boolean isValidSolution( DLX gen )
		{
			if
			(
				( col1 == null ) &&
				( col2 == null )
			)
				// neither cell is tracked by this propagator
				return true;

			// With a cell tracked, a solution is valid only if the pair was checked at two
			// assigned cells and found non-consecutive.
			return isSatisfied;
		}

		//-----------------------------------------------------------------------
	}

	//-----------------------------------------------------------------------
}
