/*
 * Finds one elimination driven by non-consecutive constraints. When an unsolved constraint has
 * exactly patternSize cells left for a value it must place, the unsolved non-consecutive buddies
 * of those cells lose that value's entry from the grid's consecutive-possibilities table. When two
 * or three cells are locked, a locked cell can lose those possibilities too, if it sees the others
 * through a NonConsecutiveConstraint. runInMode tries sizes from 2 upward over all constraints,
 * EachOne constraints first, and stops at the first hit, which the mode then highlights, describes
 * or applies.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import welvavex.GridModel.CellSet;
import welvavex.GridModel.ConflictException;

public class LockedNonConsSolver
	extends AbstractSolver
	implements Serializable
{
	// Serializable
	static final long serialVersionUID	= 1L;

	public LockedNonConsSolver()
	{ super(); }
	public LockedNonConsSolver(int minSize)
	{ super(minSize); }

	public boolean hasPatternSize()
	{ return true; }

	public String getName()
	{ return WelvaVex.getResString("LockedNonConsSolverName"); }

	public String getDefaultID()
	{ return "NONCONSLOCK"; }

	public static final String enabledKeys	= "nonConsecutives";

	public boolean isEnabled()
	{ return _doc._grid.hasNonConsecutives(); }

	/**
	 * The log template depends on whether the locking constraint is an EachOneConstraint. The
	 * locked cells, the removed cells and the consecutive values each fill only their first
	 * placeholder.
	 */
	public void solveMsg(int value, MyBitSet consPossibilities,
		AbstractConstraint constraintLocked, CellSet cellsLocked,
		CellSet cellsToRemove)
	{
		ParamString paramStr = new ParamString((constraintLocked instanceof EachOneConstraint) ?
			"LockedNonConsSolveMsg" : "LockedNonConsMustSolveMsg");
		paramStr.replaceAll("_VALUE_",
			_doc._grid.stringForValue(value));
		paramStr.replaceAll("_AREA_LOCKED_",
			constraintLocked.getDisplayName());
		paramStr.replaceFirst("_CELLS_LOCKED_",
			_doc._grid.getCellsListLabel(cellsLocked).toString());
		paramStr.replaceFirst("_CELLS_REMOVE_",
			_doc._grid.getCellsListLabel(cellsToRemove).toString());
		paramStr.replaceFirst("_CONS_VALUES_",
			_doc._grid.stringForPossibilities(consPossibilities));
		
		_doc.addLogString(paramStr.strBuf);
	}
	public void foundMsg()
	{
		_doc.setClueMessage(
			WelvaVex.getResString("LockedNonConsFoundMsg"));
	}
	public void cantSolveMsg()
	{
		_doc.setWarningMessage(
			WelvaVex.getResString("LockedNonConsCantSolveMsg"));
	}
	public void clueMsg(int value, int patterSize)
	{
		ParamString paramStr = new ParamString("LockedNonConsClueMsg");
		paramStr.replaceFirst("_VALUE_",
			_doc._grid.stringForValue(value));
		_doc.setClueMessage(paramStr.toString());
	}
	public void bigClueMsg(int value, int patterSize,
		AbstractConstraint constraint)
	{
		ParamString paramStr = new ParamString("LockedNonConsBigClueMsg");
		paramStr.replaceAll("_VALUE_",
			_doc._grid.stringForValue(value));
		paramStr.replaceAll("_AREA_LOCKED_",
			constraint.getDisplayName());
		_doc.setClueMessage(paramStr.toString());
	}


	/**
	 * Returns true after acting on the first elimination found: modes 0 and 4 highlight, 1 and 2
	 * give clues, and 3 applies the removal and logs it. Returns false when the grid has no
	 * non-consecutives or nothing is found.
	 */
	public boolean runInMode(int mode)
		throws ConflictException
	{
		GridModel grid = _doc._grid;
		if (!grid.hasNonConsecutives())
			return (false);
		MyNumSet valuesImpliedImmut = null;
		// Indexed by value; each entry holds the possibilities that affected cells lose when that
		// value is locked.
		MyBitSet[] consecutivePossibilities =
			grid.getConsecutivePossibilities();
		ArrayList sortedConstraints =
			new ArrayList(grid._constraints);
		// Sorting EachOne constraints first means their locks are reported before those of other
		// constraint types.
		Collections.sort(sortedConstraints,
			AbstractConstraint.getEachOneFirstComparator());
		CellSet cellsWithValue = null;
		CellSet cellsToRemove = grid.newCellSet();
		CellSet unsolvedBuddies = null;

		// Pattern sizes here ignore _minSize and _maxSize and run from 2 up to (9+1)/2 = 5 for a
		// grid size of 9.
		int maxPatternSize = (grid._gridSize + 1) / 2;
		for (int patternSize = 2;
			patternSize <= maxPatternSize;
			++patternSize)
		{
			Iterator itConstraint = sortedConstraints.iterator();
			while (itConstraint.hasNext())
			{
				AbstractConstraint constraint =
					(AbstractConstraint)itConstraint.next();
				if (constraint.isSolved())
					continue;
				valuesImpliedImmut =
					constraint.getUnsolvedMandatoryInclusions(valuesImpliedImmut);
				if (valuesImpliedImmut.isEmpty())
					continue;

				for (int value = valuesImpliedImmut.lowest();
					value >= 0;
					value = valuesImpliedImmut.next(value + 1))
				{
					cellsWithValue =
						constraint.getUnsolvedCellsWithPossibility(value, cellsWithValue);
					int numLockedCells = cellsWithValue.size();
					if (numLockedCells != patternSize)
						continue;

					MyBitSet consPossibilities =
						consecutivePossibilities[value];
					// Reset for each value, because the set is shared across all the loops.
					cellsToRemove.clear();
					// Only buddies linked through NonConsecutiveConstraint count. Among them, each
					// cell for which hasPossibilities is true for the value's set is marked.
					unsolvedBuddies = grid.getUnsolvedBuddiesOfCells(cellsWithValue,
						unsolvedBuddies,
						(nonConsecutiveClass == null) ?
							(nonConsecutiveClass = classForName(
								"welvavex.NonConsecutiveConstraint"))
							: nonConsecutiveClass);
					Iterator itUnsolvedBuddy = unsolvedBuddies.iterator();
					while (itUnsolvedBuddy.hasNext())
					{
						CellModel cell = (CellModel)itUnsolvedBuddy.next();
						if (cell.hasPossibilities(consPossibilities))
							cellsToRemove.add(cell);
					}

					// Sizes above 3 add only the buddy cells found above.
					switch (numLockedCells)
					{
					case 2:
						// When the two locked cells are non-consecutive buddies of each other,
						// each one is also marked if it holds the value's set.
						if (!grid.areCellsBuddies(cellsWithValue,
							(nonConsecutiveClass == null) ?
								(nonConsecutiveClass = classForName(
									"welvavex.NonConsecutiveConstraint"))
								: nonConsecutiveClass))
						{
							break;
						}
						itUnsolvedBuddy = cellsWithValue.iterator();
						while (itUnsolvedBuddy.hasNext())
						{
							CellModel cell = (CellModel)itUnsolvedBuddy.next();
							if (cell.hasPossibilities(consPossibilities))
								cellsToRemove.add(cell);
						}
						break;
					case 3:
						// With three locked cells, only the first one whose non-consecutive
						// buddies, with itself added, cover all three is checked. The loop stops
						// there whether or not that cell was marked.
						itUnsolvedBuddy = cellsWithValue.iterator();
						while (itUnsolvedBuddy.hasNext())
						{
							CellModel cell = (CellModel)itUnsolvedBuddy.next();
							unsolvedBuddies =
								cell.getUnsolvedBuddies(unsolvedBuddies,
									(nonConsecutiveClass == null) ?
										(nonConsecutiveClass = classForName(
											"welvavex.NonConsecutiveConstraint"))
										: nonConsecutiveClass);
							// Adding the cell itself lets containsAll succeed when the cell sees
							// the other two.
							unsolvedBuddies.add(cell);
							if (!unsolvedBuddies.containsAll(cellsWithValue))
								continue;
							if (cell.hasPossibilities(consPossibilities))
								cellsToRemove.add(cell);
							break;
						}
						break;
					}
					if (!cellsToRemove.isEmpty())
					{
						switch (mode)
						{
						case 0:
						case 4:
							// highlight affected cells
							_doc.mGridView.highlightCells(cellsWithValue);
							_doc.mGridView.highlightCells(cellsToRemove,
								2, false);
							foundMsg();
							break;
						case 1:
							clueMsg(value, patternSize);
							break;
						case 2:
							bigClueMsg(value, patternSize, constraint);
							break;
						case 3:
							{
								// Collects appendDeduceMsg text only for cells where
								// removePossibilities returns true, and is logged after the solve
								// message.
								StringBuffer deduceBuf = null;
								solveMsg(value,
									consPossibilities,
									constraint,
									cellsWithValue,
									cellsToRemove);
								Iterator itRemove = cellsToRemove.iterator();
								while (itRemove.hasNext())
								{
									CellModel cellRemove = (CellModel)itRemove.next();
									if (cellRemove.removePossibilities(consPossibilities))
										deduceBuf = appendDeduceMsg(cellRemove, deduceBuf);
								}
								++_numSolve;
								if (deduceBuf != null)
									_doc.addLogString(deduceBuf);
							}
							break;
						}
						return (true);
					}
				}
			}
		}
		return (false);
	}

	/**
	 * Cached NonConsecutiveConstraint class, shared by every lookup in runInMode.
	 */
	static Class nonConsecutiveClass;

	// looks up a class by name, failing like an unresolved class literal
	static Class classForName(String className)
	{
		try
		{ return Class.forName(className); }
		catch (ClassNotFoundException e)
		{ throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); }
	}
}
