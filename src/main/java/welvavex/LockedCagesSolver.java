/*
 * Finds one locked-cages elimination per call. For a value that an unsolved EachOneConstraint must
 * still place, it looks for two non-overlapping Combinable constraints that split that value's
 * candidate cells between them, one holding some of the cells and the other the rest. Any value
 * that both constraints would then be forced to include is removed from the unsolved buddies of
 * the cells where it could land. runInMode scans pattern sizes smallest first and stops at the
 * first hit, which the mode then highlights, describes or applies. The Class objects it queries
 * are resolved once by classForName and cached in static fields.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import welvavex.GridModel.CellSet;
import welvavex.GridModel.ConflictException;

public class LockedCagesSolver
		extends AbstractSolver
		implements Serializable
{
	// Serializable
	static final long serialVersionUID	= 1L;

	public LockedCagesSolver()
	{ super(); }
	public LockedCagesSolver(int minSize)
	{ super(minSize); }

	public boolean hasPatternSize()
	{ return true; }

	public int getDefaultMinSize()
	{ return 2; }

	public String getName()
	{ return WelvaVex.getResString("LockedCagesSolverName"); }

	/**
	 * For example, a _maxSize of 4 gives KLOCK4, while 10 or more gives KLOCK+.
	 */
	public String getDefaultID()
	{ return (_maxSize < 10) ? "KLOCK" + _maxSize : "KLOCK+"; }

	public static final String[] enabledKeys	= new String[]
		{"cages", "cages2", "split_cages", "combinable"};

	/**
	 * True when the grid has any sum cage or any constraint of the Combinable class. The class
	 * object is resolved on first use and kept in combinableClass.
	 */
	public boolean isEnabled()
	{
		return _doc._grid.hasAnySumCages()
			|| _doc._grid.hasConstraintsOfClass(
				((combinableClass == null) ?
					(combinableClass = classForName(
						"welvavex.AbstractConstraint$Combinable"))
					: combinableClass)
				);
	}

	/**
	 * Shared by all instances and filled lazily through classForName, by isEnabled or runInMode,
	 * whichever runs first.
	 */
	static Class combinableClass;


	/**
	 * Every placeholder except the cell list is replaced at each of its occurrences, and the two
	 * cages are joined with " or ".
	 */
	public void solveMsg(int valueSolved, int valueRemove,
		AbstractConstraint constraint, HashSet cages, CellSet cellsRemove)
	{
		ParamString paramStr = new ParamString("LockedCagesSolveMsg");
		paramStr.replaceAll("_VALUE_LOCKED_",
			_doc._grid.stringForValue(valueSolved));
		paramStr.replaceAll("_VALUE_IMPLIED_",
			_doc._grid.stringForValue(valueRemove));
		paramStr.replaceAll("_AREA_LOCKED_",
			constraint.getDisplayName());
		paramStr.replaceAll("_CAGES_LOCKED_",
			GridModel.getConstraintsListLabel(cages, " or ").toString());
		paramStr.replaceFirst("_CELLS_REMOVE_",
			_doc._grid.getCellsListLabel(cellsRemove).toString());
		_doc.addLogString(paramStr.strBuf);
	}
	public void foundMsg()
	{
		_doc.setClueMessage(
			WelvaVex.getResString("LockedCagesFoundMsg"));
	}
	public void cantSolveMsg()
	{
		_doc.setWarningMessage(
			WelvaVex.getResString("LockedCagesCantSolveMsg"));
	}
	public void clueMsg(int value)
	{
		ParamString paramStr = new ParamString("LockedCagesClueMsg");
		paramStr.replaceFirst("_VALUE_LOCKED_",
			_doc._grid.stringForValue(value));
		_doc.setClueMessage(paramStr.toString());
	}
	public void bigClueMsg(int valueSolved,
		AbstractConstraint constraint, HashSet cages)
	{
		ParamString paramStr = new ParamString("LockedCagesBigClueMsg");
		paramStr.replaceAll("_VALUE_LOCKED_",
			_doc._grid.stringForValue(valueSolved));
		paramStr.replaceAll("_AREA_LOCKED_",
			constraint.getDisplayName());
		paramStr.replaceAll("_CAGES_LOCKED_",
			GridModel.getConstraintsListLabel(cages).toString());
		_doc.setClueMessage(paramStr.toString());
	}

	/**
	 * Returns true as soon as one elimination is found, after acting on it by mode: 0 and 4
	 * highlight, 1 and 2 give clues of increasing detail, and 3 logs the step, removes the
	 * candidates and counts a solve. Any other mode reports the find but takes no action. Returns
	 * false when the solver is disabled or nothing is found.
	 */
	public boolean runInMode(int mode)
		throws ConflictException
	{
		if (!isEnabled())
			return (false);
		GridModel grid = _doc._grid;
		MyNumSet valuesImpliedImmut = null;
		CellSet cellsWithValue = null;
		CellSet cellsToRemove = grid.newCellSet();
		CellSet unsolvedBuddies = null;
		AbstractConstraint[] intersections = null;
		CellSet valueSet = grid.newCellSet();	// cells inside cageAA
		CellSet valueGroup = grid.newCellSet();	// cells outside cageAA
		MyNumSet valuesImplied = null;
		MyNumSet valuesImplied2 = null;
		CellSet cellsRemove = null;
		HashSet cageConstraints = null;

		// Largest pattern size tried; a _gridSize of 9 gives (9+1)/2 = 5.
		int eachOneSize = (grid._gridSize + 1) / 2;

		// A positive _maxSize below that lowers the cap, except in mode 4, which always searches
		// to the full size. For example, _maxSize 3 against a cap of 5 limits patterns to sizes
		// _minSize through 3.
		if ((_maxSize < eachOneSize)
			&& (_maxSize > 0)
			&& (mode != 4))
		{
			eachOneSize = _maxSize;
		}
		int minPatternSize = _minSize;

		ArrayList sortedConstraints = new ArrayList();
		grid.getConstraintsOfClass(grid._constraints,
			(eachOneClass == null) ?
				(eachOneClass = classForName(
					"welvavex.EachOneConstraint"))
				: eachOneClass,
			sortedConstraints);
		// The nonets-first order decides which elimination is reported when several exist at the
		// same pattern size.
		Collections.sort(sortedConstraints,
			AbstractConstraint.getNonetsFirstComparator());
		int numEachOnes = sortedConstraints.size();

		for (int patternSize = minPatternSize;
			patternSize <= eachOneSize;
			++patternSize)
		{
			for (int zz = 0; zz < numEachOnes; ++zz)
			{
				AbstractConstraint constraint =
					(AbstractConstraint)sortedConstraints.get(zz);
				if ((constraint.isSolved())
					|| !(constraint instanceof EachOneConstraint))
				{ continue; }
				// These are the values the constraint must still place in an unsolved cell. The
				// previous result is passed back in on each call.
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
					// Only a value with exactly patternSize candidate cells forms a lock of this
					// size.
					if (cellsWithValue.size() != patternSize)
						continue;
					cageConstraints = grid.getAllConstraintsOfCells(cellsWithValue,
						null,
						((combinableClass == null) ?
							(combinableClass = classForName(
								"welvavex.AbstractConstraint$Combinable"))
							: combinableClass),
						1, cageConstraints);

					// Removed the locked eachOne from the list
					cageConstraints.remove(constraint);
					int numIntersections = cageConstraints.size();
					// Two distinct constraints are needed to split the candidate cells between
					// them.
					if (numIntersections < 2)
						continue;
					// The array is kept across iterations. toArray returns a new array when the
					// set is larger, and puts a null after the last element when the array is
					// bigger, so only the first numIntersections entries are read.
					if (intersections == null)
						intersections = new AbstractConstraint[numIntersections];
					intersections =
						(AbstractConstraint[])cageConstraints.toArray(intersections);
					for (int aa = 0; aa < numIntersections - 1; ++aa)
					{
						AbstractConstraint cageAA =
							intersections[aa];
						if (cageAA.isSolved())
							continue;
						// These are the values cageAA must contain if value falls in it, as given
						// by getXImpliesMandatoryInclusions, then trimmed by
						// removeFixedPossibilities.
						valuesImplied =
							cageAA.getXImpliesMandatoryInclusions(value, valuesImplied);
						cageAA.removeFixedPossibilities(valuesImplied);

						// If cageAA holds every candidate cell, there is nothing left for a second
						// cage to cover.
						if (valuesImplied.isEmpty()
							|| (cageAA._unsolvedCells.containsAll(cellsWithValue)))
						{ continue; }
						// Splits the candidates: valueSet lies in cageAA, and valueGroup lies
						// outside it and must fall wholly in cageBB. For example, candidates r1c1,
						// r1c2 and r1c5, with cageAA holding the first two, give sizes 2 and 1.
						valueSet.setSet(cellsWithValue);
						valueSet.retainAll(cageAA._unsolvedCells);
						int cellsInSetsize = valueSet.size();
						valueGroup.setSet(cellsWithValue);
						valueGroup.removeAll(cageAA._unsolvedCells);
						int cellsOutSizeStart = valueGroup.size();

						for (int bb = aa + 1; bb < numIntersections; ++bb)
						{
							AbstractConstraint cageBB = intersections[bb];
							// cageBB must cover every outside candidate and share no cell with
							// cageAA, so value lands in exactly one of the two cages.
							if (cageBB.isSolved()
								|| !cageBB._unsolvedCells.containsAll(valueGroup)
								|| cageAA.intersectsConstraint(cageBB))
							{ continue; }

							valuesImplied2 =
								cageBB.getXImpliesMandatoryInclusions(value,valuesImplied2);
							cageBB.removeFixedPossibilities(valuesImplied2);

							// Only a value forced in both cases is certain to appear in cageAA or
							// cageBB.
							valuesImplied2.intersectSet(valuesImplied);
							if (valuesImplied2.isEmpty())
								continue;
							for (int valueClear = valuesImplied2.lowest();
								valueClear >= 0;
								valueClear = valuesImplied2.next(valueClear + 1))
							{
								// Gathers every cell of either cage that could still take
								// valueClear.
								cellsRemove =
									cageBB.addUnsolvedCellsWithPossibility(valueClear,
										cageAA.getUnsolvedCellsWithPossibility(valueClear, cellsRemove));
								// A cage side holding a single candidate cell has that cell left
								// out of cellsRemove, which shrinks the set whose buddies are
								// searched.
								if (cellsInSetsize == 1)
									cellsRemove.removeAll(valueSet);
								if (cellsOutSizeStart == 1)
									cellsRemove.removeAll(valueGroup);
								unsolvedBuddies =
									grid.getUnsolvedBuddiesOfCells(cellsRemove, unsolvedBuddies);
								// Cleared here because the same set is reused for every
								// valueClear.
								cellsToRemove.clear();
								Iterator itBuddies = unsolvedBuddies.iterator();
								while (itBuddies.hasNext())
								{
									CellModel cellUnsolved = (CellModel)itBuddies.next();
									if (cellUnsolved.hasPossibility(valueClear))
										cellsToRemove.add(cellUnsolved);
								}
								if (!cellsToRemove.isEmpty())
								{
									HashSet cagesList = new HashSet(2);
									cagesList.add(cageAA);
									cagesList.add(cageBB);

									switch (mode)
									{
									// Mode 4 acts like mode 0 here; it differs only by ignoring
									// _maxSize above.
									case 0:
									case 4:
										// highlight affected cells
										_doc.mGridView.highlightCells(cellsWithValue);
										_doc.mGridView.highlightCells(cellsToRemove,
											2, false);
										foundMsg();
										break;
									case 1:
										clueMsg(value);
										break;
									case 2:
										bigClueMsg(value, constraint, cagesList);
										break;
									// Only mode 3 changes the grid: it logs the step first, then
									// removes valueClear from each cell found.
									case 3:
										solveMsg(value, valueClear, constraint, cagesList, cellsToRemove);
										Iterator itDoIt = cellsToRemove.iterator();
										while (itDoIt.hasNext())
										{
											CellModel cellUnsolved = (CellModel)itDoIt.next();
											cellUnsolved.removePossibility(valueClear);
										}
										++_numSolve;
										break;
									}
									return (true);
								}
							}
						}
					}
				}
			}
		}
		return (false);
	}

	static Class eachOneClass;

	// looks up a class by name, failing like an unresolved class literal
	static Class classForName(String className)
	{
		// A missing class becomes a NoClassDefFoundError that carries the ClassNotFoundException
		// as its cause.
		try
		{ return Class.forName(className); }
		catch (ClassNotFoundException e)
		{ throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); }
	}
}
