package welvavex;

import java.io.Serializable;

/**
 * The ConsecutiveConstraint models the following relation:
 * |cell1 - cell2| = 1
 */
public class ConsecutiveConstraint
	extends RelationalConstraint
	implements AbstractConstraint.NoDuplicate, AbstractConstraint.Combinable, DLXSolver.PropagatorProvider, Serializable
{
	/**
	 * Version 1 of the serialized form.
	 */
	static final long serialVersionUID = 1L;

	public ConsecutiveConstraint(GridModel grid, CellModel cell1, CellModel cell2)
	{
		super(grid, cell1, cell2);
	}

	public void checkConflicts() throws GridModel.ConflictException
	{
		// With automatic propagation switched off, no conflict is ever reported here.
		if (!DocFrame.autoPropagateConstraints)
			return;

		// A negative _value means the cell is still open, so the check needs both cells set.
		if (_cell1._value >= 0 && _cell2._value >= 0)
		{
			// Values are compared through _grid._intValues, so "consecutive" means the mapped
			// integers differ by 1, not the value indexes.
			if (Math.abs(_grid._intValues[_cell1._value] - _grid._intValues[_cell2._value]) != 1)
				throw new AbstractConstraint.ConstraintConflictException();
		}
	}

	public void removeInvalidPossibilities(CellModel cell, MyBitSet changedPoss)
	{
		// Any cell other than _cell1 is treated as _cell1's partner.
		CellModel otherCell = (cell == _cell1) ? _cell2 : _cell1;
		// Only a fixed partner narrows the set: it keeps the values consecutive with the partner's
		// value.
		if (otherCell.isFixed() == true)
			changedPoss.intersectSet(_grid.getConsecutivePossibilities()[otherCell._value]);
	}

	/**
	 * figures out if this is a Constraint we can solve
	 */
	public boolean canSolve()
	{
		// A fixed cell is already handled by removeInvalidPossibilities, so there is nothing left
		// to solve.
		if (_cell1.isFixed() || _cell2.isFixed())
			return false;

		MyBitSet foo = new MyBitSet(); // Consecutive cell
		MyBitSet[] relCombs = _grid.getConsecutivePossibilities();
			
		// if _cell1's possibilities were limited by a consecutive cell then we can solve this cage
		if (getUnionRelPossibilities(relCombs, _cell1._possibilities, foo) == true &&
		   _cell2._possibilities.subsetOf(foo) == false)
		{
			return true;
		}
			
		if (getUnionRelPossibilities(relCombs, _cell2._possibilities, foo) == true &&
		    _cell1._possibilities.subsetOf(foo) == false)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Solves this Constraint. Returns true if changes were made to some cells' possibilities
	 */
	public boolean doSolve() throws GridModel.ConflictException
	{
		if (_cell1.isFixed() || _cell2.isFixed())
			return false;

		boolean result = false;
		MyBitSet foo = new MyBitSet(); // Consecutive cell
		MyBitSet[] relCombs = _grid.getConsecutivePossibilities();

		// if _cell1's possibilities were limited by a consecutive cell then we can solve this cage
		if (getUnionRelPossibilities(relCombs, _cell1._possibilities, foo) == true &&
		    _cell2.limitToPossibilities(foo) == true)
		{
			StringBuffer logStr = new StringBuffer(_cell1.getDisplayName());
			logStr.append(" = {").append(_grid.stringForPossibilities(_cell1._possibilities)).append('}');
			logStr.append(" -> ").append(_cell2.getDisplayName());
			logStr.append(" = {").append(_grid.stringForPossibilities(_cell2._possibilities)).append('}');
			_grid._doc.addLogString(logStr);
			result = true;
		}
		else if (getUnionRelPossibilities(relCombs, _cell2._possibilities, foo) == true &&
		         _cell1.limitToPossibilities(foo) == true)
		{
			StringBuffer logStr = new StringBuffer(_cell2.getDisplayName());
			logStr.append(" = {").append(_grid.stringForPossibilities(_cell2._possibilities)).append('}');
			logStr.append(" -> ").append(_cell1.getDisplayName());
			logStr.append(" = {").append(_grid.stringForPossibilities(_cell1._possibilities)).append('}');
			_grid._doc.addLogString(logStr);
			result = true;
		}

		// Narrowing can empty a cell, so the grid is rechecked and may throw ConflictException.
		if (result)
			_grid.checkConflicts();

		return result;
	}

	static final String relStr = "|";

	public String getRelStr()
	{
		return relStr;
	}

	public CageOperator getOperator()
	{
		// Shown as a difference cage whose result is "1".
		return CageOperator.OPER_DIFFERENCE;
	}

	public String getResultStr()
	{
		return "1";
	}

	public void reverseRelation()
	{
		NonConsecutiveConstraint cstr = new NonConsecutiveConstraint(_grid, _cell1, _cell2);
		// This object leaves the collection and the non-consecutive form takes its place.
		_collection.replaceConstraint(this, cstr);
	}

	public void didChangeValues() throws GridModel.ConflictException 
	{
		super.didChangeValues();
		// If the new values are no longer consecutive, the relation flips rather than staying
		// false.
		if (Math.abs(_grid._intValues[_cell1._value] - _grid._intValues[_cell2._value]) != 1)
			reverseRelation();
	}

	public DLX.Propagator getPropagator(DLXSolver solver)
	{
		return new DLXPropagator();
	}

	/**
	 * A propagator for a ConsecutiveConstraint
	 */
	private class DLXPropagator implements DLX.Propagator
	{
		/** number of cells belonging to the constraint and selected */
		private int dlxNumCells;

		/** flag for done-ness */
		private boolean isSatisfied;

		/** first cell column */
		private DLXSolver.CellColumn col1;

		/** second cell column */
		private DLXSolver.CellColumn col2;

		/** scratch possibilities for col1 */
		private MyBitSet poss1;

		/** scratch possibilities for col2 */
		private MyBitSet poss2;

		/** result of getUnionRelPossibilities() */
		private MyBitSet consPoss;

		/** the relCombs for getUnionRelPossibilities() */
		private MyBitSet[] relCombs;

		/**
		 * Initialize the state of this constraint
		 */
		public void solverStarted(DLX solver_)
		{
			DLXSolver solver = (DLXSolver)solver_;
			// The count covers both cells: fixed cells outside the solver count at once, and each
			// instantiation adds one.
			dlxNumCells = 0;

			col1 = solver.columnForCell(ConsecutiveConstraint.this._cell1);
			col2 = solver.columnForCell(ConsecutiveConstraint.this._cell2);
			// With neither cell in the solver there is nothing to track, so the propagator is made
			// inert.
			if (col1 == null && col2 == null)
			{
				solverFinished(solver_);
				return;
			}

			// if one of the cols is null we must check for fixed cells
			if (col1 == null)
			{
				// An open cell with no column cannot be followed, so the constraint is disabled
				// for this run.
				if (!ConsecutiveConstraint.this._cell1.isFixed())
				{
					solverFinished(solver_);
					return;
				}
				dlxNumCells++;
			}
			if (col2 == null)
			{
				if (!ConsecutiveConstraint.this._cell2.isFixed())
				{
					solverFinished(solver_);
					return;
				}
				dlxNumCells++;
			}

			// The constraint is unsatisfied until both cells are decided.
			isSatisfied = false;
			poss1 = new MyBitSet();
			poss2 = new MyBitSet();
			consPoss = new MyBitSet();
			relCombs = ConsecutiveConstraint.this._grid.getConsecutivePossibilities();
		}

		/**
		 * Clear the state of this constraint
		 */
		public void solverFinished(DLX solver_)
		{
			// help the gc
			col1 = col2 = null;
			poss1 = poss2 = consPoss = null;
			relCombs = null;

			// A count of 2, isSatisfied true and null columns make every later callback accept.
			dlxNumCells = 2;
			isSatisfied = true;
		}

		/**
		 * Step update
		 */
		public void didInstanciate(DLX solver_, DLX.Node node)
		{
			// The counter moves even when inert, so it stays paired with the decrement in
			// didUninstanciate.
			dlxNumCells++;
			if (col1 == null && col2 == null)
				return;

			DLXSolver solver = (DLXSolver)solver_;
			// With the first cell decided, the other cell keeps only values consecutive with it.
			if (dlxNumCells == 1)
			{
				// restrict the alternate cell's possible values
				DLXSolver.CellColumn curCol = (DLXSolver.CellColumn)node.col;
				DLXSolver.CellColumn otherCol = curCol == col1 ? col2 : col1;
				if (otherCol == null)
				{
					// cell is fixed, use initial possibilities
					poss1.setSet(curCol == col1 ?
								 ConsecutiveConstraint.this._cell2._possibilities :
								 ConsecutiveConstraint.this._cell1._possibilities);
				}
				else
				{
					// must get the most recent possibilities
					if (!solver.getCellPossibilities(otherCol, poss1))
						return;
				}

				// intersect the cell possibilities inplace
				int val = ((DLXSolver.CellNode)node).value;
				// The raw bits are kept so the solver is updated only when the set actually
				// shrank.
				int before = poss1._bits;
				poss1.intersectSet(relCombs[val]);

				// if the set changed then we must update
				if (before != poss1._bits)
				{
					// An empty set means no consecutive value remains for the other cell.
					if (poss1.isEmpty())
					{
						solver.gotConflict = true;
						return;
					}

					if (otherCol != null)
						solver.setCellPossibilities(otherCol, poss1);
				}
			}
			else if (dlxNumCells == 2)
			{
				// ALWAYS set isSatisfied...
				int v1 = col1 != null ? col1.curValue : ConsecutiveConstraint.this._cell1._value;
				int v2 = col2 != null ? col2.curValue : ConsecutiveConstraint.this._cell2._value;
				isSatisfied = Math.abs(ConsecutiveConstraint.this._grid._intValues[v1] -
									   ConsecutiveConstraint.this._grid._intValues[v2]) == 1;
			}
		}

		/**
		 * Backtracks rejected a previous step which was made earlier */
		public void didUninstanciate(DLX solver_, DLX.Node node)
		{
			dlxNumCells--;
			// Any backtrack clears the result; it is recomputed once the count is back at 2.
			isSatisfied = false;
		}

		/**
		 * Called to let the constraint remove all the invalid possibilities its aware of.
		 *
		 * Returns false if a conflict was found.
		 */
		public boolean revise(DLX solver_)
		{
			if (col1 == null && col2 == null)
				return true;

			// anything to do?
			if (dlxNumCells == 2)
				return isSatisfied;

			DLXSolver solver = (DLXSolver)solver_;
			// Full pruning runs only when neither cell is decided; at count 1, didInstanciate has
			// already narrowed.
			if (dlxNumCells == 0)
			{
				// cell1
				if (col1 == null)
					poss1.setSet(ConsecutiveConstraint.this._cell1._possibilities);
				else if (!solver.getCellPossibilities(col1, poss1))
					return false;
				if (poss1.isEmpty())
					return false;

				// cell2
				if (col2 == null)
					poss2.setSet(ConsecutiveConstraint.this._cell2._possibilities);
				else if (!solver.getCellPossibilities(col2, poss2))
					return false;
				if (poss2.isEmpty())
					return false;

				// check and correct for cell2
				if (ConsecutiveConstraint.this.getUnionRelPossibilities(relCombs, poss1, consPoss) &&
				    !poss2.subsetOf(consPoss))
				{
					poss2.intersectSet(consPoss);
					if (poss2.isEmpty())
						return false;
					if (col2 != null)
						solver.setCellPossibilities(col2, poss2);
				}

				// check and correct for cell1
				if (ConsecutiveConstraint.this.getUnionRelPossibilities(relCombs, poss2, consPoss) &&
				    !poss1.subsetOf(consPoss))
				{
					poss1.intersectSet(consPoss);
					if (poss1.isEmpty())
						return false;
					if (col1 != null)
						solver.setCellPossibilities(col1, poss1);
				}
			}

			return true;
		}

		/**
		 * Returns a flag indicating whether the current possible solution is valid or not.
		 */
		public boolean isValidSolution(DLX solver_)
		{
			if (col1 == null && col2 == null)
				return true;
			return isSatisfied;
		}
	}
}
