/*
 * Searches for candidate sets that one group of cells must supply but that a second combinable
 * constraint among their shared buddies would also need, and turns each such conflict into an
 * at-most inference. runInMode gathers every combinable constraint and then tries candidate counts
 * from the minimum pattern size upward. Each count is tried against single cells, cage subsets,
 * unique rectangles and, for three candidates, pairs of cells or a cell with a cage. Each hit is
 * written into a scratch ConflictingCombination, ranked against the best so far and swapped in
 * when better, and a productive hit ends the search. The run mode then decides whether the best
 * hit is only shown or also applied. The two flags filter hits, and every way of setting them
 * keeps the rule that whole-cages mode implies productive-only.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 *	A <b>ConflictingCombinationSolver</b> is used to determine if any combinations
 *	of cells and possibilities contradict a killer cage or another combinable constraint.
 */
public class ConflictingCombinationSolver
	extends AbstractSolver
	implements Serializable
{
	/**
	 * When true, a second constraint is rejected if any of its cells holding the candidates lies
	 * outside the shared buddy region, and log messages omit the partial-cell wording.
	 */
	boolean	_wholeCagesOnly;
	/**
	 * Not serialized, so readObject rebuilds it from _wholeCagesOnly alone: true when that flag is
	 * set, otherwise left at the default false.
	 */
	transient boolean	_productiveOnly;
	
	public static final String	helpPage = "killerAdvancedSolvers.html#conflicting_combinations";
	public static final String[]	enabledKeys = {"cages", "cages2", "split_cages", "combinable"};
	
	/**
	 * Fixed id that serialization checks when reading stored instances back.
	 */
	static final long	serialVersionUID = 1;
	
	/**
	 * Both filters are on by default.
	 */
	public ConflictingCombinationSolver()
	{
		super();
		_wholeCagesOnly = _productiveOnly = true;
	}
	
	public ConflictingCombinationSolver(final int maxSize)
	{
		super(maxSize);
		_wholeCagesOnly = _productiveOnly = true;
	}
	
	/**
	 * complexOnly || wholeCages keeps the invariant: wholeCages=true with complexOnly=false still
	 * yields _productiveOnly=true.
	 */
	public ConflictingCombinationSolver(final int maxSize, final boolean wholeCages, final boolean complexOnly)
	{
		super(maxSize);
		_wholeCagesOnly = wholeCages;
		_productiveOnly = complexOnly || wholeCages;
	}
	
	/**
	 * Re-establishes the whole-cages-implies-productive rule, because the transient flag comes
	 * back false after default reading.
	 */
	private void readObject(final ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (_wholeCagesOnly)
			_productiveOnly = true;
	}
	
	public boolean hasPatternSize() { return true; }
	/**
	 * The smallest pattern tried by default has two candidates.
	 */
	public int getDefaultMinSize() { return 2; }
	
	/**
	 * Counts 1 to 5 map to resource keys "SubSet1" to "SubSet5"; any other count, such as 0 or 7,
	 * falls back to the generic "Combination" text.
	 */
	public String nameForCount(final int count)
	{
		final ResourceBundle	resBundle = WelvaVex.getResBundle();
		return ((1 <= count) && (count <= 5)) ? resBundle.getString("SubSet" + count) : resBundle.getString("Combination");
	}
	
	public String getName()
	{
		// The name key depends on the whole-cages flag, and the size wording comes from
		// nameForCount.
		final ParamString	str = new ParamString(_wholeCagesOnly ? "ConflictingCombinationSolverName" : "ConflictingCombinationWithinSolverName");
		str.replaceFirst("_COUNT_", nameForCount(_maxSize));
		return str.toString();
	}
	/**
	 * For example, whole-cages mode with max size 3 gives "CC3", and partial mode with max size 12
	 * gives "PCC+"; every size of 10 or more shares the "+" suffix.
	 */
	public String getDefaultID()
	{ return new StringBuffer().append(_wholeCagesOnly ? "CC" : "PCC").append((_maxSize < 10) ? Integer.toString(_maxSize) : "+").toString(); }
	
	public String getHelpPage()
	{ return helpPage; }
	
	/**
	 * Enabled by any sum cage or by any Combinable constraint; that class object is looked up once
	 * and cached in the static field.
	 */
	public boolean isEnabled()
	{ return _doc._grid.hasAnySumCages() || _doc._grid.hasConstraintsOfClass((combinableClass != null) ? combinableClass : (combinableClass = loadClass("welvavex.AbstractConstraint$Combinable"))); }
	
	/**
	 * The "within" variant of the message is used only in partial mode and only when the inference
	 * cells leave some of the cage's unsolved cells out. _AT_MOST_ is the candidate count minus
	 * atLeast: three candidates with atLeast 2 give "at most 1", matching the AtMostOneOf
	 * inference of the three-candidate pair pattern.
	 */
	public void solveMsg(final String entityName, final AbstractConstraint cage, final MyBitSet atLeastNPoss, final int atLeast, GridModel.CellSet withinCells)
	{
		if (_wholeCagesOnly)
			withinCells = null;
		else
		if ((withinCells != null) && withinCells.containsAll(cage._unsolvedCells))
			withinCells = null;
		
		final ParamString	str = new ParamString((withinCells == null) ? "ConflictingCombinationSolveMsg" : "ConflictingCombinationWithinSolveMsg");
		str.replaceFirst("_ENTITY_", entityName);
		str.replaceFirst("_AT_LEAST_", Integer.toString(atLeast));
		str.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(atLeastNPoss));
		str.replaceFirst("_CAGE_", cage.getDisplayName());
		str.replaceFirst("_AT_MOST_", Integer.toString(atLeastNPoss.count() - atLeast));
		
		if (withinCells != null)
			str.replaceFirst("_WITHIN_", _doc._grid.getCellsListLabel(withinCells).toString());
		
		_doc.addLogString(str.strBuf);
	}
	/**
	 * Uses the same rule as solveMsg for when the within-cells wording applies, but this message
	 * carries no at-least or at-most counts.
	 */
	public void solveUR3Msg(final String entityName, final AbstractConstraint cage, final MyBitSet allPoss, GridModel.CellSet withinCells)
	{
		if (_wholeCagesOnly)
			withinCells = null;
		else
		if ((withinCells != null) && withinCells.containsAll(cage._unsolvedCells))
			withinCells = null;
		
		final ParamString	str = new ParamString((withinCells == null) ? "ConflictingCombinationUR3SolveMsg" : "ConflictingCombinationUR3WithinSolveMsg");
		str.replaceFirst("_ENTITY_", entityName);
		str.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(allPoss));
		str.replaceFirst("_CAGE_", cage.getDisplayName());
		
		if (withinCells != null)
			str.replaceFirst("_WITHIN_", _doc._grid.getCellsListLabel(withinCells).toString());
		
		_doc.addLogString(str.strBuf);
	}
	/**
	 * Reports only the size of the pattern found, without saying where it is.
	 */
	public void foundMsg(final int count)
	{
		final ParamString	str = new ParamString("ConflictingCombinationFoundMsg");
		str.replaceFirst("_COUNT_", nameForCount(count));
		_doc.setClueMessage(str.toString());
	}
	public void cantSolveMsg()
	{
		_doc.setWarningMessage(WelvaVex.getResString("ConflictingCombinationCantSolveMsg"));
	}
	/**
	 * Names the entity, the candidates and the constraint, but applies nothing.
	 */
	public void bigClueMsg(final String entityName, final AbstractConstraint cage, final MyBitSet allPoss)
	{
		final ParamString	str = new ParamString("ConflictingCombinationBigClueMsg");
		str.replaceFirst("_ENTITY_", entityName);
		str.replaceAll("_POSSIBILITIES_", _doc._grid.stringForPossibilities(allPoss));
		str.replaceFirst("_CAGE_", cage.getDisplayName());
		_doc.setClueMessage(str.toString());
	}
	
	/**
	 * Returns false when there are no combinable constraints or no acceptable hit; otherwise it
	 * reports or applies the best hit according to runMode and returns true.
	 */
	public boolean runInMode(final int runMode)
	throws GridModel.ConflictException
	{
		final GridModel	model = _doc._grid;
		
		final ArrayList	combinables = new ArrayList();
		// Collects every Combinable constraint in the grid, loading and caching the class object
		// on first use.
		model.getConstraintsOfClass(null, (combinableClass != null) ? combinableClass : (combinableClass = loadClass("welvavex.AbstractConstraint$Combinable")), combinables);
		if (combinables.isEmpty())
			return false;
		
		/* check cells */
		CellModel	cell;
		
		AbstractConstraint	cage, cage2;
		
		final int	gridSize = model._gridSize;
		final GridModel.CellSet	allUnsolved = model._unsolvedCells;
		final int	numCells = allUnsolved.size();
		// Snapshot of the unsolved cells, so the loops below walk a fixed array by index.
		final CellModel[]	unsolvedCells = (CellModel[])allUnsolved.toArray(new CellModel[numCells]);
		// These sets are reusable buffers: each is passed into a getter and replaced by the set it
		// returns, so one variable can hold different contents at each stage.
		GridModel.CellSet	buddies = model.newCellSet();
		GridModel.CellSet	otherBuddies = model.newCellSet();
		final GridModel.CellSet	possCellSet = model.newCellSet();
		GridModel.CellSet	havingPoss = model.newCellSet();
		
		// Because a later hit must compare strictly lower to replace the best, hits that rank
		// equal keep whichever constraint comes first in this order.
		Collections.sort(combinables, AbstractConstraint.getNumCellsCombComparator());
		// Sizes run up to one less than the grid size unless a smaller max above 1 is set. On a
		// 9x9 grid, a max of 0, 1 or 12 becomes 8, while a max of 4 stays 4.
		final int	maxSize = (_maxSize < (gridSize - 1)) && (_maxSize > 1) ? _maxSize : (gridSize - 1);
		final int	minSize = _minSize;
		final int	numCombinables = combinables.size();
		
		/* reused buffer for the mandatory subsets of a cage */
		ArrayList	cageSubSets = null;
		
		final AbstractSolver	uniqueRectSolver = _doc.getSolver(uniqueRectSolverClass != null ? uniqueRectSolverClass : (uniqueRectSolverClass = loadClass("welvavex.UniqueRectSolver")), 3);
		// Unique-rectangle patterns are tried only when the level-3 unique rectangle solver exists
		// and is active and the puzzle has a unique solution.
		final boolean	hasUniqueRectSolver = (uniqueRectSolver != null) && uniqueRectSolver.isActive() && _doc.hasUniqueSolution(false, false);
		
		ConflictingCombination	bestFound = null;
		// Two objects take turns as scratch and best, so a new hit reuses the old loser instead of
		// allocating; the only null scratch appears after the first swap, when bestFound was still
		// null.
		ConflictingCombination	thisCombo = new ConflictingCombination();
		
clueSize_loop:	for (int clueSize = minSize; clueSize <= maxSize; ++clueSize)
		{
			// Three candidates also allow two patterns that spread them over two sources instead
			// of one cell or one subset.
			if (clueSize == 3)
			{
				GridModel.CellSet	cageCellSet = otherBuddies;
				final MyBitSet	allPoss = new MyBitSet();
				
				/* attempt to use all 3 pts by finding 2 valid cells and a conflicting rule */
				for (int i = 0; i < numCells; ++i)
				{
					cell = unsolvedCells[i];
					
					if (cell._possibilities.count() > 3)
						continue;
					
					buddies = cell.getUnsolvedBuddies(buddies);
					for (CellModel cell2: (Iterable<CellModel>)buddies)
					{
						if (cell2._possibilities.count() > 3)
							continue;
						
						// Two buddy cells whose candidates together make exactly three, such as
						// {1,2} and {2,3}, must take two different digits of those three, leaving
						// at most one of them for cells seeing both.
						allPoss.setSet(cell._possibilities);
						allPoss.unionSet(cell2._possibilities);
						if (allPoss.count() != 3)
							continue;
						
						possCellSet.clear();
						possCellSet.add(cell);
						possCellSet.add(cell2);
						
						/* find a cage among the common buddies that needs at least 2 of the 3 possibilities */
						
						cageCellSet = model.getUnsolvedBuddiesOfCells(possCellSet, cageCellSet);
						for (int j = 0; j < numCombinables; ++j)
						{
							cage = (AbstractConstraint)combinables.get(j);
							
							final GridModel.CellSet	cageCells = cage._unsolvedCells;
							
							/* skip cages outside circle of influence */
							if (cageCells.isEmpty()
							|| cageCells.contains(cell)
							|| cageCells.contains(cell2)
							|| (!cage.intersectsCells(cageCellSet)))
								continue;
							
							// Looks up the constraint's unsolved cells that hold any of the three
							// candidates.
							havingPoss = cage.getUnsolvedCellsWithPossibilities(allPoss, havingPoss);
							
							// In whole-cages mode, every such cell must see both pair cells;
							// otherwise the conflict is skipped.
							if (_wholeCagesOnly && !cageCellSet.containsAll(havingPoss))
								continue;
							
							/* matches must be within cageCells */
							havingPoss.retainAll(cageCellSet);
							// The conflict needs the constraint to be able to place at least two
							// of the three candidates within the shared buddies.
							if (havingPoss.isEmpty() || !cage.mayHaveAtLeastNPossibilities(allPoss, 2, havingPoss))
								continue;
							
							// The resulting rule allows at most one of the three candidates across
							// those cells.
							final AbstractInference	threeHasMatch = new AtMostOneOfInference(model, havingPoss, allPoss);
							
							thisCombo.foundConflict(possCellSet, model.getCellsListLabel(possCellSet).toString(), 2, cage, threeHasMatch);
							
							// In productive-only mode, unproductive hits are dropped before
							// ranking.
							if (_productiveOnly && !thisCombo.isProductive())
								continue;
							
							// Only a strictly better rank replaces the current best.
							if ((bestFound != null) && (thisCombo.compareTo(bestFound) >= 0))
								continue;
							
							/* swap this with best found so far... */
							final ConflictingCombination	swap = thisCombo;
							thisCombo = bestFound;
							bestFound = swap;
							
							/* if a "big clue" was found, then immediately stop searching... */
							if (bestFound.isProductive())
								break clueSize_loop;
							
							// Reached only after the very first swap, when the scratch became the
							// old null best.
							if (thisCombo == null)
								thisCombo = new ConflictingCombination();
						} /* foreach combo */
					}
				}

				// Second three-candidate pattern: a cell with at most three candidates plus a
				// three-candidate mandatory subset of one constraint that together cover exactly
				// three digits.
				final GridModel.CellSet	ur3Cells = model.newCellSet();
				{
					for (int i = 0; i < numCells; ++i)
					{
						cell = unsolvedCells[i];
						if (cell._possibilities.count() > 3)
							continue;
						
						buddies = cell.getUnsolvedBuddies(buddies);
						for (int j = 0; j < numCombinables; ++j)
						{
							cage = (AbstractConstraint)combinables.get(j);
							final GridModel.CellSet	cageCells = cage._unsolvedCells;
							
							/* skip cages outside circle of influence */
							if (cageCells.isEmpty()
							|| cageCells.contains(cell)
							|| !cage.intersectsCells(buddies))
								continue;
							
							// Mandatory subsets of size 3 for this constraint, computed with the
							// cell's buddies as the limiting region.
							cageSubSets = cage.getMandatorySubsets(cageSubSets, 3, buddies);
							for (int cageSubSetCount = cageSubSets.size(), subSetIndex = 0; subSetIndex < cageSubSetCount; ++subSetIndex)
							{
								final MyBitSet	subSet = ((MyBitSet)cageSubSets.get(subSetIndex));
								allPoss.setSet(cell._possibilities);
								allPoss.unionSet(subSet);
								if (allPoss.count() != 3)
									continue;
								
								possCellSet.clear();
								possCellSet.add(cell);
								// ur3Cells starts as the cell's buddies and shrinks to the cells
								// that also see every cage cell holding the candidates; the loop
								// stops as soon as it becomes empty.
								ur3Cells.setSet(buddies);
								for (CellModel cell2: (Iterable<CellModel>)cageCells)
								{
									if (!cell2.hasPossibilities(allPoss))
										continue;
									
									possCellSet.add(cell2);
									otherBuddies = cell2.getUnsolvedBuddies(otherBuddies);
									ur3Cells.retainAll(otherBuddies);
									if (ur3Cells.isEmpty())
										break;
								}
								if (ur3Cells.isEmpty())
									continue;

								// Every other cage is tried, so either cage of a pair may
								// supply the subset.
								for (int k = 0; k < numCombinables; ++k)
								{
									// The second constraint must differ from the one that supplied
									// the subset.
									if (k == j)
										continue;
									
									cage2 = (AbstractConstraint)combinables.get(k);
									final GridModel.CellSet	cage2Cells = cage2._unsolvedCells;
									
									/* skip cages outside circle of influence */
									if (cage2Cells.isEmpty()
									|| cage2.intersectsCells(possCellSet)
									|| !cage2.intersectsCells(ur3Cells))
										continue;
									
									// The second constraint has to lie clear of the pattern cells
									// but reach the common buddies, then pass the same whole-cages
									// and at-least-two tests as the pair pattern.
									havingPoss = cage2.getUnsolvedCellsWithPossibilities(allPoss, havingPoss);
									if (_wholeCagesOnly && !ur3Cells.containsAll(havingPoss))
										continue;
									
									havingPoss.retainAll(ur3Cells);
									if (havingPoss.isEmpty() || !cage2.mayHaveAtLeastNPossibilities(allPoss, 2, havingPoss))
										continue;
									
									final AbstractInference	threeHasMatch = new AtMostOneOfInference(model, havingPoss, allPoss);
									
									// The entity label combines the cell name with the first
									// constraint's name.
									thisCombo.foundConflict(possCellSet, new StringBuffer().append(cell.getDisplayName()).append(" & ").append(cage.getDisplayName()).toString(), 2, cage2, threeHasMatch);
									
									if (_productiveOnly && !thisCombo.isProductive())
										continue;
									
									if ((bestFound != null) && (thisCombo.compareTo(bestFound) >= 0))
										continue;
									
									/* swap this with best found so far... */
									final ConflictingCombination	swap = thisCombo;
									thisCombo = bestFound;
									bestFound = swap;
									
									/* if a "big clue" was found, then immediately stop searching... */
									if (bestFound.isProductive())
										break clueSize_loop;
									
									if (thisCombo == null)
										thisCombo = new ConflictingCombination();
								}
							}
						}
					}
				}
			}
			
			/* check single cells whose possibilities conflict with a cage among their buddies */
			for (int i = 0; i < numCells; ++i)
			{
				cell = unsolvedCells[i];
				final MyBitSet	cellBits = cell._possibilities;
				if (cellBits.count() != clueSize)
					continue;
				
				// Unlike the other patterns, this lookup uses getBuddies rather than the
				// unsolved-only variant.
				buddies = cell.getBuddies(buddies);
				for (int j = 0; j < numCombinables; ++j)
				{
					cage = (AbstractConstraint)combinables.get(j);
					
					/* skip solved cages */
					final GridModel.CellSet	cageCells = cage._unsolvedCells;
					// Constraints with no unsolved cells, or that contain the cell itself, cannot
					// supply the conflict.
					if (cageCells.isEmpty() || cageCells.contains(cell))
						continue; /* next combo */
					
					/* skip cages outside circle of influence */
					if (!cage.intersectsCells(buddies))
						continue; /* next combo */
					
					havingPoss = cage.getUnsolvedCellsWithPossibilities(cellBits, havingPoss);
					if (_wholeCagesOnly && !buddies.containsAll(havingPoss))
						continue;
					
					// Only the matching cells that see the cell count toward the conflict.
					havingPoss.retainAll(buddies);
					if (havingPoss.isEmpty() || !cage.mayHaveAllPossibilities(cellBits, havingPoss))
						continue;
					
					// With N candidates, the cells may hold at most N-1 of them: a pair gives
					// AtMostOneOf, and three candidates give AtMostNOf with 2.
					final AbstractInference	notThis = (clueSize == 2) ? new AtMostOneOfInference(model, havingPoss, cellBits)
																: new AtMostNOfInference(model, havingPoss, cellBits, clueSize - 1);
					possCellSet.clear();
					possCellSet.add(cell);
					
					// atLeast is 1 because the cell itself takes one of the candidates.
					thisCombo.foundConflict(possCellSet, cell.getDisplayName(), 1, cage, notThis);
					
					if (_productiveOnly && !thisCombo.isProductive())
						continue;
					
					if ((bestFound != null) && (thisCombo.compareTo(bestFound) >= 0))
						continue;
					
					/* swap this with best found so far... */
					final ConflictingCombination	swap = thisCombo;
					thisCombo = bestFound;
					bestFound = swap;
					
					/* if a "big clue" was found, then immediately stop searching... */
					if (bestFound.isProductive())
						break clueSize_loop;
					
					if (thisCombo == null)
						thisCombo = new ConflictingCombination();
				} /* foreach combo */
			} /* foreach unsolved cell */
			
			/* check cages whose mandatory subsets of N possibilities conflict with another cage */
			for (int k = 0; k < numCombinables;++k)
			{
				cage = (AbstractConstraint)combinables.get(k);
				
				final GridModel.CellSet	cageCells = cage._unsolvedCells;
				if (cageCells.isEmpty())
					continue;
				
				// A partly solved constraint that is not all-different gets subsets limited to its
				// unsolved cells; otherwise the subsets come from the whole constraint.
				cageSubSets =
					((cageCells.size() != cage._cells.size()) && !cage.areAllNeq())
						? (cage.getMandatorySubsets(cageSubSets, clueSize, cageCells))
						: cage.getMandatorySubsets(cageSubSets, clueSize, null);
				for (int cageSubSetCount = cageSubSets.size(), subSetIndex = 0; subSetIndex < cageSubSetCount; ++subSetIndex)
				{
					final MyBitSet	subSet = ((MyBitSet)cageSubSets.get(subSetIndex));
					
					// Subsets of any other size are skipped.
					if (subSet.count() != clueSize)
						continue;

					possCellSet.clear();
					
					// buddies becomes the intersection of the unsolved buddies of every cage cell
					// holding the subset. The first such cell fills buddies itself when the helper
					// returns the set it was given, and later cells use otherBuddies as scratch
					// before the intersection.
					buddies.clear();
					GridModel.CellSet	firstBuddies = buddies;
					for (CellModel cell2: (Iterable<CellModel>)cageCells)
					{
						if (!cell2.hasPossibilities(subSet))
							continue;
						
						possCellSet.add(cell2);
						firstBuddies = cell2.getUnsolvedBuddies(firstBuddies);
						if (firstBuddies == buddies) 
							firstBuddies = otherBuddies;
						else 
						{
							buddies.retainAll(firstBuddies);
							if (buddies.isEmpty()) 
								break;
						}
					}

					// If no cage cell held the subset, buddies stays empty and this subset is
					// skipped.
					if (!buddies.isEmpty())
					{
						for (int j = 0; j < numCombinables;++j)
						{
							if (j == k)
								continue;
							
							cage2 = (AbstractConstraint)combinables.get(j);

							final GridModel.CellSet	unsolvedCage2Cells = cage2._unsolvedCells;
							// The other constraint must avoid the subset's cells and reach their
							// common buddies.
							if (unsolvedCage2Cells.isEmpty() || cage2.intersectsCells(possCellSet) || !cage2.intersectsCells(buddies))
								continue;
							
							havingPoss = cage2.getUnsolvedCellsWithPossibilities(subSet, havingPoss);

							if (_wholeCagesOnly && !buddies.containsAll(havingPoss))
								continue;

							/* matches must be buddies of the set */
							havingPoss.retainAll(buddies);
							if (havingPoss.isEmpty() || !cage2.mayHaveAllPossibilities(subSet, havingPoss))
								continue;

							final AbstractInference	notThis = (clueSize == 2) ? new AtMostOneOfInference(model, havingPoss, subSet)
								: new AtMostNOfInference(model, havingPoss, subSet, clueSize - 1);
							// The entity named in messages is the constraint that owns the subset.
							thisCombo.foundConflict(possCellSet, cage.getDisplayName(), 1, cage2, notThis);

							if (_productiveOnly && !thisCombo.isProductive())
								continue;

							if ((bestFound != null) && (thisCombo.compareTo(bestFound) >= 0))
								continue;
							
							/* swap this with best found so far... */
							final ConflictingCombination	swap = thisCombo;
							thisCombo = bestFound;
							bestFound = swap;
							
							/* if a "big clue" was found, then immediately stop searching... */
							if (bestFound.isProductive())
								break clueSize_loop;
							
							if (thisCombo == null)
								thisCombo = new ConflictingCombination();
						}
					}
				} /* foreach subSet */
			} /* foreach cage */
			
			// Unique rectangle patterns are tried only when the rectangle solver check above
			// passed.
			if (hasUniqueRectSolver)
			{
				final List	allUniqueRects = model.getUniqueRects();
				MyBitSet	allNPoints = null;
				MyBitSet	urPossibilities = null;
				GridModel.CellSet	oneOfPoints = null;
foundRect_loop:
				for (UniqueRectInference urNakedInf:  (List<UniqueRectInference>)allUniqueRects)
				{
					/* Test Conditions */
					if (urNakedInf.hasGivens() || urNakedInf.isSolved())
						continue;
					
					final int	unsolvedCount = urNakedInf._unsolvedCells.size();
					// Only rectangles with four or two unsolved cells are used.
					if ((unsolvedCount != 4) && (unsolvedCount != 2))
						continue;

					urPossibilities = urNakedInf.getUniqueRectPossibilities(urPossibilities);
					
					if (urPossibilities.count() != 2)
						continue;
					
					// The extra candidates are those left after removing the two rectangle digits,
					// and their count must equal the current size; for example, a rectangle on
					// {1,2} with extras {5,8} is tried at size 2.
					allNPoints = urNakedInf.getUnsolvedPossibilities(allNPoints);
					allNPoints.minusSet(urPossibilities);
					if (allNPoints.count() != clueSize)
						continue;

					// The pattern needs exactly two cells holding the extras, and those two cells
					// must see each other.
					oneOfPoints = urNakedInf.getUnsolvedCellsWithPossibilities(allNPoints, oneOfPoints);
					
					if ((oneOfPoints.size() == 2) && model.areCellsBuddies(oneOfPoints))
					{
						final CellModel	firstCell = oneOfPoints.firstCell();
						// At size 2, a constraint on the first extra cell that covers both extra
						// cells is tested against the rectangle digits.
						if (clueSize == 2)
						{
foundOneOf_loop:
							for (Iterator it = firstCell._combinableConstraints.iterator(); it.hasNext(); )
							{
								cage = (AbstractConstraint)it.next();
								if (!cage._unsolvedCells.containsAll(oneOfPoints))
									/* test if cage is available && matches both critical cells... */
									continue foundOneOf_loop;
								
								/* if WholeCages, Must test if cage contains *ONLY* oneOfPoints,... */
								if (_wholeCagesOnly)
								{
									havingPoss = cage.getUnsolvedCellsWithPossibilities(allNPoints, havingPoss);
									if (!havingPoss.equals(oneOfPoints))
										continue foundOneOf_loop;
								}
								
								/* the cage must be able to hold both unique rectangle possibilities */
								if (!cage.mayHaveAllPossibilities(urPossibilities, oneOfPoints))
									continue foundOneOf_loop;

								// If the constraint could place both rectangle digits in the two
								// cells, those cells may hold at most one of them.
								final AbstractInference	notThis = new AtMostOneOfInference(model, oneOfPoints, urPossibilities);
								
								thisCombo.foundConflict(urNakedInf._cells, urNakedInf.getDisplayName(), 1, cage, notThis);
								
								if (_productiveOnly && !thisCombo.isProductive())
									continue foundOneOf_loop;
								
								// This continue also advances foundOneOf_loop, because that is the
								// innermost loop.
								if ((bestFound != null) && (thisCombo.compareTo(bestFound) >= 0))
									continue;
								
								/* swap this with best found so far... */
								final ConflictingCombination	swap = thisCombo;
								thisCombo = bestFound;
								bestFound = swap;
								
								/* if a "big clue" was found, then immediately stop searching... */
								if (bestFound.isProductive())
									break clueSize_loop;
								
								if (thisCombo == null)
									thisCombo = new ConflictingCombination();
							}
						}

						// Keeps the cells that see both extra cells and that hold some of the
						// extras.
						buddies = model.getUnsolvedBuddiesOfCells(oneOfPoints, buddies);
						
						otherBuddies = model.getCellsWithPossibilities(allNPoints, otherBuddies);
						buddies.retainAll(otherBuddies);
						
						if (buddies.isEmpty())
							/* if no buddies, no combo possible */
							continue foundRect_loop;
						
						// Then tries any constraint clear of the rectangle that reaches those
						// cells and must hold all the extras there, limiting it to N-1 of them.
						for (int k = 0; k < numCombinables; ++k)
						{
							cage = (AbstractConstraint)combinables.get(k);
							if (cage._unsolvedCells.isEmpty()
							|| cage.intersectsCells(urNakedInf._cells)
							|| !cage.intersectsCells(buddies))
								continue;
							
							havingPoss = cage.getUnsolvedCellsWithPossibilities(allNPoints, havingPoss);
							if (_wholeCagesOnly && !buddies.containsAll(havingPoss))
								continue;
							
							havingPoss.retainAll(buddies);
							if (havingPoss.isEmpty() || !cage.mayHaveAllPossibilities(allNPoints, havingPoss))
								continue;
							
							final AbstractInference	notThis = (clueSize == 2) ? (AbstractInference)new AtMostOneOfInference(model, havingPoss, allNPoints)
																: (AbstractInference)new AtMostNOfInference(model, havingPoss, allNPoints, clueSize - 1);
							thisCombo.foundConflict(urNakedInf._cells, urNakedInf.getDisplayName(), 1, cage, notThis);
							
							if (_productiveOnly && !thisCombo.isProductive())
								continue;
							
							if ((bestFound != null) && (thisCombo.compareTo(bestFound) >= 0))
								continue;
							
							/* swap this with best found so far... */
							final ConflictingCombination	swap = thisCombo;
							thisCombo = bestFound;
							bestFound = swap;
							
							/* if a "big clue" was found, then immediately stop searching... */
							if (bestFound.isProductive())
								break clueSize_loop;
							
							if (thisCombo == null)
								thisCombo = new ConflictingCombination();
						} /* foreach cage */
					}
				} /* foreach naked unique rect */
			} /* if hasUniqueRectSolver */
		} /* foreach N = minSize to maxSize */
		
		if (bestFound != null)
		{
			// The inference's number set supplies the candidate count shown in the messages.
			final MyBitSet	foundPoss = (MyBitSet)bestFound.infer._numSet;
			
			// Modes 0 and 4 highlight the hit and then fall through into mode 1's message; mode 2
			// gives the big clue; mode 3 applies the hit; any other mode does nothing but still
			// returns true.
			switch (runMode)
			{
				case 0:
				case 4:
				{
					_doc.mGridView.highlightCells(bestFound.subSetCells);
					// Inference cells are highlighted with style 2, apart from the pattern cells
					// highlighted above.
					_doc.mGridView.highlightCells(bestFound.infer._cells, 2, false);
				}
				case 1:
				{
					foundMsg(foundPoss.count());
				}
				break;
				
				case 2:
				{
					bigClueMsg(bestFound.entityName, bestFound.cage, foundPoss);
				}
				break;
				
				case 3:
				{
					// Logs the step, counts it, adds the at-most inference to the model, then
					// applies the constraint again so the new limit takes effect.
					solveMsg(bestFound.entityName, bestFound.cage, foundPoss, bestFound.atLeastPoss, bestFound.infer._cells);
					++_numSolve;
					model.addAtMostNOf(bestFound.infer);
					bestFound.cage.applyConstraint(true);
				}
				break;
				
				default:
				break;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Solvers of the same class count as the same kind only when both flags also match.
	 */
	public boolean sameKind(AbstractSolver solver)
	{ return (solver.getClass() == getClass()) && (_wholeCagesOnly == ((ConflictingCombinationSolver)solver)._wholeCagesOnly) && (_productiveOnly == ((ConflictingCombinationSolver)solver)._productiveOnly); }
	
	/**
	 * Checks the superclass first, then also requires both flags to match.
	 */
	public boolean equals(Object o)
	{ return !super.equals(o) ? false : (_wholeCagesOnly == ((ConflictingCombinationSolver)o)._wholeCagesOnly) && (_productiveOnly == ((ConflictingCombinationSolver)o)._productiveOnly); }

	/**
	 * A "type" of "any" clears both flags, "complex" gives partial but productive-only, and any
	 * other value restores whole-cages mode; every other attribute goes to the superclass.
	 */
	void setAttr(String attr, String value)
	throws Exception
	{
		if ("type".equals(attr))
		{
			if ("any".equalsIgnoreCase(value))
				_wholeCagesOnly = _productiveOnly = false;
			else
			if ("complex".equalsIgnoreCase(value))
			{
				_wholeCagesOnly = false;
				_productiveOnly = true;
			}
			else
				_wholeCagesOnly = _productiveOnly = true;
		}
		else
			super.setAttr(attr, value);
	}
	
	void appendAttrs(StringBuffer buffer)
	{
		super.appendAttrs(buffer);
		
		// The default whole-cages mode writes no type, and the two values written read back
		// through setAttr to the same flags.
		if (!_wholeCagesOnly)
			buffer.append((_productiveOnly) ? " type=\"complex\"" : " type=\"any\"");
	}
	
	/**
	 * One recorded conflict: the cells supplying the candidates, a label, the at-least count, the
	 * opposing constraint and its inference, plus a Combiner used for ranking.
	 */
	class ConflictingCombination
	implements Comparable
	{
		String entityName;
		int atLeastPoss;
		AbstractConstraint cage;
		AbstractInference infer;
		/**
		 * Each instance owns this set and refills it through setSet on every hit, instead of
		 * holding the caller's reusable buffer.
		 */
		final GridModel.CellSet	subSetCells;
		
		Combiner combiner;
		
		ConflictingCombination()
		{
			subSetCells = _doc._grid.newCellSet();
		}
		
		/**
		 * Overwrites every field, so a reused scratch instance keeps nothing from its earlier hit.
		 */
		void foundConflict(final GridModel.CellSet cells, final String entityName, final int atLeastPoss, final AbstractConstraint cage, final AbstractInference inference)
		{
			subSetCells.setSet(cells);
			this.entityName = entityName;
			this.atLeastPoss = atLeastPoss;
			this.cage = cage;
			this.infer = inference;
			
			combiner = new Combiner(cage, inference);
		}
		
		/**
		 * Delegates to the Combiner; the search keeps the lower-ranked hit, since replacement
		 * requires a negative result.
		 */
		public int compareTo(Object obj)
		{ return combiner.compareTo(((ConflictingCombination)obj).combiner); }
		
		/**
		 * Productive means the Combiner reports odd possibilities with no argument; a productive
		 * best hit ends the whole search.
		 */
		public boolean isProductive()
		{ return combiner.hasOddPossibilities(null); }
	}
	
	/** Looks up a class by name for the cached class fields. */
	static final Class loadClass(String className)
	{ try { return Class.forName(className); } catch (ClassNotFoundException unexpected) { throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(unexpected); } }
	/**
	 * Class objects filled lazily by the conditional lookups at their use sites.
	 */
	static Class combinableClass, uniqueRectSolverClass;
}
