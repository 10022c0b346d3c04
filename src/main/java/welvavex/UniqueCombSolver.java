/*
 * Applies the unique-combination rule to cages and other Combinable constraints. When a
 * constraint's unsolved cells can take only one combination of values, its odd candidates are
 * removed, and those values are removed from the unsolved buddies of its cells that match.
 * runInMode sorts the constraints and keeps the best one within the size range. It then reports
 * that constraint as a clue, highlights it, or, in mode 3, removes candidates, marks the
 * constraint with a solve flag and logs the result. The Combinable class is looked up on first use
 * and cached in a static field that isEnabled and runInMode share.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

// For Killer
public class UniqueCombSolver extends NakedSubSetSolver implements Serializable
{
	static final String	solverFlag = "UniqueCombSolver";

	public static final String helpPage =
		"killerSolvers.html#unique_combinations";

  public static final String[] enabledKeys =
  {
		"cages", 
		"cages2", 
		"split_cages",
		"combinable"
    };

	static final long serialVersionUID = 1L;
	
	/**
	 * Filled through classForName by whichever of isEnabled or runInMode runs first.
	 */
	static Class		combinableClass;

	public UniqueCombSolver()
	{
		super();
	}

	/**
	 * @param maxSize
	 */
	public UniqueCombSolver(int maxSize)
	{
		super(maxSize);
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#hasPatternSize()
	 */
	public boolean hasPatternSize()
	{
		return true;
	}

	/**
	 * Maps counts 1 to 5 to the resource keys SubSet1 to SubSet5; any other count, including 0 or
	 * a negative one, uses Combination.
	 */
	public String nameForCount(int count)
	{
		ResourceBundle		resource = WelvaVex.getResBundle();
		return 1 <= count && count <= 5 
			? resource.getString(new StringBuffer()
				.append("SubSet")
				.append(count)
				.toString())
			: resource.getString("Combination");
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getName()
	 */
	public String getName()
	{
		ParamString	s = new ParamString("UniqueCombSolverName");
		s.replaceFirst("_COUNT_", nameForCount(_maxSize));
		return s.toString();
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getDefaultID()
	 */
	public String getDefaultID()
	{
		// For example, a _maxSize of 3 gives UC3, while 10 or more gives UC+.
		return (_maxSize < 10) ? 
			"UC" + _maxSize :
			"UC+";
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getHelpPage()
	 */
	public String getHelpPage()
	{
		return helpPage;
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#isEnabled()
	 */
	public boolean isEnabled()
	{
		return _doc._grid.hasAnySumCages() 
			|| _doc._grid.hasConstraintsOfClass(combinableClass == null ? 
			(combinableClass = classForName("welvavex.AbstractConstraint$Combinable"))
			: combinableClass);
	}

	public void solveMsg(
		AbstractConstraint	c, 
		Combiner	comb, 
		MyBitSet	setSolve, 
		GridModel.CellSet		cellsRemove)
	{
		ParamString			s;
		String					combString;

		// With one ordered combination each cell's value is known. A cell with a single candidate
		// uses it, any other cell asks the combiner for its candidates, and the lowest one is
		// written, in the constraint's cell order.
		if (comb.countOrderedCombinations() == 1)
		{
			s = new ParamString("UniqueOrderedCombSolveMsg");
			// solved cells
			StringBuffer		combStr = new StringBuffer();
			ArrayList			cellL = c.getOrderedCells();
			final int				cc = cellL.size();
			for (int i = 0; i < cc; i++)
			{
				CellModel	cell = (CellModel) cellL.get(i);
				MyBitSet	poss = cell._possibilities; 
				if (poss.count() != 1)
				{
					// ambiguous, so we compute the combination Nth 
					// 	ordered CellPossibilities 
					poss = comb.getCellPossibilities(cell);
				}
				combStr.append(_doc._grid.stringForValue(poss.lowest()));
			}
			combString = combStr.toString();
		}
		else
		{
			// unordered
			s = new ParamString("UniqueCombSolveMsg");
			
			// In the unordered case only the first combination is shown, and the count name comes
			// from the inherited nameForCount, not from the override in this class.
			MyNumSet	combins = comb.getCombinations()[0]; 
			combString = _doc._grid.stringForPossibilities(combins);

			s.replaceFirst("_COUNT_", super.nameForCount(setSolve.count()));
			s.replaceFirst("_AREA_DEL_",
				_doc._grid.lockedCellsBuddiesString(c._unsolvedCells, cellsRemove).toString());
		}
		
		s.replaceFirst("_CAGE_", c.getDisplayName());
		s.replaceFirst("_POSSIBILITIES_", combString);
		
		_doc.addLogString(s.strBuf);
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#cantSolveMsg()
	 */
	public void cantSolveMsg()
	{
		_doc.setWarningMessage(WelvaVex.getResString("UniqueCombCantSolveMsg"));
	}

	public void clueMsg(AbstractConstraint	c, boolean bBigClue)
	{
		final int	cellCount = c._unsolvedCells.size();
		ParamString		s = new ParamString(
			(bBigClue) ? "UniqueCombBigClueMsg" : "UniqueCombClueMsg");
		s.replaceFirst("_CAGE_", c.getDisplayName());
		s.replaceFirst("_COUNT_", nameForCount(cellCount));

		_doc.setClueMessage(s.toString());
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#runInMode(int)
	 */
	public boolean runInMode(int runMode) 
		throws GridModel.ConflictException
	{
		final GridModel	grid = _doc._grid;
		
		final ArrayList		cellsList = new ArrayList();
		grid.getConstraintsOfClass(null,
			combinableClass == null ? 
				(combinableClass = classForName("welvavex.AbstractConstraint$Combinable"))
				: combinableClass,
			cellsList);
		// cellsList holds constraints, not cells.
		if (cellsList.isEmpty())	return false;

		// Killer Sudoku case:
		// UniqueSignitureCell first, then by ascending AllPossibilities bottom count
		AbstractConstraint	best = null;
		Combiner		bestComb = null;
		MyBitSet			comb = new MyBitSet();	// reusable Combination
		int						countBuddies = 0;
		GridModel.CellSet 			buddies = null;
		GridModel.CellSet 			idents = null;
		boolean 			bSpecialCase = false;	// UniqueSignitureCell

		// Sub-Sets Size Filter
		int						maxSize = _maxSize,
									minSize = _minSize;
		// A max size below 1, or mode 4, removes the upper size limit.
		if (maxSize < 1 || runMode == 4)
			maxSize = Integer.MAX_VALUE;


		Collections.sort(cellsList, AbstractConstraint.getNumCellsPossComparator());
		
		cellL_loop:
		for (AbstractConstraint	c : (ArrayList<AbstractConstraint>) cellsList)
		{
			if (!(c instanceof AbstractConstraint.Combinable)
				|| c.isSolved())	continue;

			final int		cellCount = c._unsolvedCells.size();
			if (cellCount < minSize)	continue;
			
			// Past maxSize the scan stops instead of skipping, so entries later in the sorted
			// order are not examined; the special case lowers maxSize to end the scan sooner.
			if (cellCount > maxSize)	break;
			// Constraints already handled by a mode 3 run carry solverFlag and are skipped.
			if (c.hasSolveFlag(solverFlag))	continue;
	
			Combiner	currComb = c.getCombiner();
			if (currComb.countCombinations() != 1)	continue;

			// Without odd candidates, a constraint is scored by how many unsolved buddies pass
			// hasPossibilities against its combination minus the values already fixed. Only a
			// strictly higher score wins, so ties keep the earlier constraint and a score of 0
			// never wins. Once a constraint with odd candidates is seen, this branch no longer
			// competes.
			if (!currComb.hasOddPossibilities(null))
			{
				if (!bSpecialCase)
				{
					comb.setSet(currComb.getCombinations()[0].intValue());
					c.removeFixedPossibilities(comb);	// locked cells cleared

					int	countBi = 0;
					buddies = grid.getUnsolvedBuddiesOfCells(
						c._unsolvedCells, buddies);
					for (CellModel bi : (Iterable<CellModel>) buddies)
					{
						if (bi.hasPossibilities(comb))	// BitSet inclusion test
							countBi++;
					}
					if (countBi > countBuddies)
					{
						countBuddies = countBi;
						bestComb = currComb;
						best = c;
					}
				}
			}
			else
			{
				// A constraint with odd candidates replaces the current best when it compares
				// lower. maxSize then shrinks to this cell count, and a single ordered combination
				// ends the scan.
				bSpecialCase = true;
				if (bestComb == null ||
					currComb.compareTo(bestComb) < 0)
				{
					bestComb = currComb;
					best = c;
					maxSize = cellCount;

					// velocity optimisation
					if (currComb.countOrderedCombinations() == 1)
						break cellL_loop;
				}
			}
		}
		if (bestComb != null)
		{
			// Solving step:
			switch (runMode)
			{
				case 0:
				case 4:
					clueMsg(best, false);
					break;
				case 2:
					clueMsg(best, true);
					return true;
				case 1:
					clueMsg(best, false);
					return true;
				case 3:
					_numSolve++;
					// The solve flag makes later runs skip this constraint.
					bestComb.removeOddPossibilities(best.getDisplayName(), false);
					best.addSolveFlag(solverFlag);
					break;
			}

			// Intersections:
			comb.setSet(bestComb.getCombinations()[0].intValue());
			best.removeFixedPossibilities(comb);	// pencil marks cleared

			buddies = grid.getUnsolvedBuddiesOfCells(
				best._unsolvedCells, buddies);
			idents = grid.newCellSet();
			// no need to remove cells in the combination CellSet
			// because they don't contain values in combination
			for (CellModel bi : (Iterable<CellModel>) buddies)
			{
				if (bi.hasPossibilities(comb))
				{
					// Mode 3 removes the combination's values from each matching buddy, and modes
					// 0 and 4 only collect them; other modes skip, which leaves idents empty.
					switch (runMode)
					{
						case 0:
						case 4:
							break;
						case 3:
							bi.removePossibilities(comb);
							break;
						default:
							continue;	// filter cells
					}
					idents.add(bi);
				}
			}
			
			if (runMode == 3)
			{
				solveMsg(best, bestComb, comb, idents);
				return true;	// hit
			}
		}

		if ((runMode == 0 
			|| runMode == 4)
			&& bestComb != null)
		{
			_doc.mGridView.highlightCells(best._unsolvedCells);
			_doc.mGridView.highlightCells(idents, 2, false);
		}
		// Modes 0 and 4 highlight the constraint's unsolved cells and the matched buddies; any
		// mode that reaches here reports a hit whenever a best constraint was found.
		return bestComb != null;
	}

	/**
	 * Turns a missing class into a NoClassDefFoundError that keeps the lookup failure as its
	 * cause.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe)
		{
			NoClassDefFoundError	error = new NoClassDefFoundError();
			throw(NoClassDefFoundError) error.initCause(cnfe);
		}
	}
}
