/*
 * Finds deductions from a pair of values that an all-different constraint must still place, by
 * checking the other combinable constraints that cover the constraint's cells able to hold that
 * pair. If a covering constraint cannot hold both values and only one pair cell lies outside it,
 * that cell is limited to the pair. If a second, disjoint constraint covers every outside cell and
 * also cannot hold both, each part takes exactly one value. Where a part could otherwise hold
 * neither value, an at-least-one-of inference is added. The mode argument of runInMode decides
 * whether a find is highlighted, described as a clue, or applied and logged.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This solver tries to solve complex hidden subsets.
 * A pair of values that must be placed among the unsolved cells of a constraint
 * is followed through the other combinable constraints covering those cells.
 * When one or two of them cannot hold the whole pair, cells are limited to the pair
 * or "at least one of" inferences are added.
 *
 * There must be at least 3 unsolved cells in the constraint that may hold the pair,
 * and at least 2 of them in each other constraint used.
 */

public class ComplexHiddenSubSetSolver extends AbstractSubSetSolver  implements Serializable
{
	/** Selects the variant of this solver; part of its default ID and of its equality. */
	boolean _lookByNoDup;
	/**
	 * Help anchor returned by getHelpPage.
	 */
	public static final String helpPage = "killerAdvancedSolvers.html#killer_hidden_subset";
	static public final String[] enabledKeys = { "cages", "cages2", "split_cages", "combinable" };
	static final long serialVersionUID = 1L;

	/**
	 * Defaults to the variant whose ID starts with "CH"; the superclass keeps its own default
	 * size.
	 */
	public ComplexHiddenSubSetSolver()
	{
		_lookByNoDup = true;
	}

	/**
	 * Count is passed to the superclass and later read back as _maxSize by getName and
	 * getDefaultID.
	 */
	public ComplexHiddenSubSetSolver(int count)
	{
		super(count);
		_lookByNoDup = true;
	}

	public ComplexHiddenSubSetSolver(int count, boolean lookByNoDup)
	{
		super(count);
		_lookByNoDup = lookByNoDup;
	}

	@Override
    public String getName()
	{
		ParamString str =new ParamString("ComplexHiddenSubSetSolverName");
		str.replaceFirst("_COUNT_",nameForCount(_maxSize));
		return str.toString();
	}

	@Override
    public String getDefaultID()
	{
		// The flag picks the prefix, so with _maxSize 2 the ID is "CH2" when true and "PCH2" when
		// false.
		return (_lookByNoDup ? "CH" : "PCH") + _maxSize;
	}

	@Override
    public String getHelpPage()
	{
		return helpPage;
	}

	@Override
    public boolean isEnabled()
	{
		// Enabled by sum cages alone, or otherwise by any constraint of the combinable nested
		// class, which is loaded by name on first use and cached in combinableClass.
		return _doc._grid.hasAnySumCages()
		|| _doc._grid.hasConstraintsOfClass(combinableClass != null ? combinableClass : ( combinableClass = classForName( "welvavex.AbstractConstraint$Combinable" )) );
	}

    public void solveMsg(GridModel.CellSet cells,Object cell,AbstractConstraint constraint,MyNumSet nums,AbstractConstraint sum)
	{
		// The cell argument is either a single CellModel or a second constraint, matching the two
		// kinds of find in runInMode; any other type fails the cast.
		String greenCellsName =
			( cell instanceof CellModel )
			? ((CellModel)cell).getDisplayName() + " & " + constraint.getDisplayName()
			: ((AbstractConstraint)cell).getDisplayName() + " & " + constraint.getDisplayName();
		ParamString str = new ParamString("ComplexHiddenSubSetSolveMsg");
		str.replaceAll("_CELLS_",greenCellsName);
		str.replaceFirst("_COUNT_",nameForCount(nums.count()));
		str.replaceAll("_POSSIBILITIES_",_doc._grid.stringForPossibilities(nums));
		str.replaceFirst("_AREA_",sum.getDisplayName());
		// Appends to the document log rather than replacing the clue message as the other message
		// methods do.
		_doc.addLogString(str.strBuf);
	}

    public void foundMsg(int count)
	{
		ParamString str = new ParamString("ComplexHiddenSubSetFoundMsg");
		str.replaceFirst("_COUNT_",nameForCount(count));
		_doc.setClueMessage(str.toString());
	}

	@Override
    public void cantSolveMsg()
	{
		_doc.setWarningMessage(WelvaVex.getResString("ComplexHiddenSubSetCantSolveMsg"));
	}

    public void clueMsg(Object cell,AbstractConstraint constraint,MyNumSet nums,AbstractConstraint sum)
	{
		// The vaguest hint: it names only the value count, the values and the all-different area,
		// not the cells.
		ParamString str = new ParamString("ComplexHiddenSubSetClueMsg");
		str.replaceFirst("_COUNT_",nameForCount(nums.count()));
		str.replaceFirst("_POSSIBILITIES_",_doc._grid.stringForPossibilities(nums));
		str.replaceFirst("_AREA_",sum.getDisplayName());
		_doc.setClueMessage(str.toString());
	}

    public void bigClueMsg(Object cell,AbstractConstraint constraint,MyNumSet nums,AbstractConstraint sum)
	{
		String greenCellsName =
			( cell instanceof CellModel )
			? ((CellModel)cell).getDisplayName() + " & " + constraint.getDisplayName()
			: ((AbstractConstraint)cell).getDisplayName() + " & " + constraint.getDisplayName();
		// The fuller hint also names the outside cell or second constraint together with the first
		// covering constraint.
		ParamString str = new ParamString("ComplexHiddenSubSetBigClueMsg");
		str.replaceFirst("_CELLS_",greenCellsName);
		str.replaceFirst("_COUNT_",nameForCount(nums.count()));
		str.replaceFirst("_POSSIBILITIES_",_doc._grid.stringForPossibilities(nums));
		str.replaceFirst("_AREA_",sum.getDisplayName());
		_doc.setClueMessage(str.toString());
	}

	@Override
    public boolean runInMode(int mode) throws GridModel.ConflictException
	{
		// Stays false until a find is made; every find returns at once from inside the loops, so
		// this is also the result when nothing is found.
		boolean foundSubSet = false;
		final GridModel grid = _doc._grid;

		// Without any combinable constraint there is nothing to intersect with, so the search is
		// skipped.
		if (!grid.hasConstraintsOfClass(combinableClass != null ? combinableClass : ( combinableClass = classForName( "welvavex.AbstractConstraint$Combinable" )) ))
			return false;

		// A copy is sorted so the grid's own constraint list keeps its order.
		ArrayList<AbstractConstraint> myConstraints = new ArrayList<AbstractConstraint>( grid._constraints );
		Collections.sort( myConstraints, AbstractConstraint.getNonetsFirstComparator() );

		// These work objects are made once and refilled on each pass to avoid allocating inside
		// the nested loops.
		MyBitSet posSet = new MyBitSet();
		MyNumSet.MyIterator it = new MyNumSet.MyIterator();
		MyNumSet.MyIterator mandatoryPivotsIt = new MyNumSet.MyIterator();
		MyNumSet mandatoryPivotsSet = null;
		GridModel.CellSet solveCells = null;
		AbstractConstraint[] myConstraintsArray = null;
		GridModel.CellSet sharedCells = grid.newCellSet();
		GridModel.CellSet workCells = grid.newCellSet();
		StringBuffer deduceStr = null;
		HashSet<AbstractConstraint> constraintsSet = null;

		// Look for a pair of mandatory values of an all-different constraint,
		// whose candidate cells are shared with one or two other combinable constraints.
		Iterator<AbstractConstraint> outerIt = myConstraints.iterator();
		while (!foundSubSet && outerIt.hasNext() )
		{
			AbstractConstraint constraint = outerIt.next();
			// Only all-different constraints with at least three unsolved cells can have the three
			// pair cells needed below.
			if ( constraint.areAllNeq() && constraint._unsolvedCells.size() > 2 )
			{
				// Values the constraint must still place; the previous set is passed in so it can
				// be refilled.
				mandatoryPivotsSet = constraint.getUnsolvedMandatoryInclusions( mandatoryPivotsSet );
				if (mandatoryPivotsSet.count() >= 2)
				{
					it.resetWith( mandatoryPivotsSet );
					for ( int num = it.next(); !foundSubSet && num >= 0; num = it.next() )
					{
						// The second iterator is reset from the first, so num2 is drawn relative
						// to the current num and the pair is formed from two different draws.
						mandatoryPivotsIt.resetWith( it );
						int num2;
						while ( !foundSubSet && ( num2 = mandatoryPivotsIt.next() ) >= 0)
						{
							// Unsolved cells of the constraint that may hold the pair num & num2
							posSet.clear();
							posSet.add( num );
							posSet.add( num2 );
							// For pair {3,7}, these are the unsolved cells of the constraint whose
							// candidates include 3 or 7.
							solveCells = constraint.getUnsolvedCellsWithPossibilities(posSet,solveCells);

							// Must have at least three such cells
							if ( solveCells.size() > 2 )
							{
								// Collects combinable constraints over those cells, reusing the
								// previous set; the all-different constraint itself is removed
								// next so it is not compared with itself.
								constraintsSet = grid.getAllConstraintsOfCells(
										solveCells,
										null,
										combinableClass != null ? combinableClass : ( combinableClass = classForName( "welvavex.AbstractConstraint$Combinable" )), 2, constraintsSet );
								constraintsSet.remove(constraint);
								int myConstraintCount = constraintsSet.size();
								if ( myConstraintCount > 0 )
								{
									if ( myConstraintsArray == null )
										myConstraintsArray = new AbstractConstraint[myConstraintCount];
									// toArray reuses the array when it is large enough and may
									// leave stale entries past the set's size, which is why the
									// loops stop at myConstraintCount instead of the array length.
									myConstraintsArray = constraintsSet.toArray(myConstraintsArray);
								}
								else continue;

								int i;
								for ( i = 0; !foundSubSet && i < myConstraintCount; i++ ) // First pick a constraint
								{
									final AbstractConstraint model = myConstraintsArray[i];
									// A covering constraint needs at least two of the pair cells
									// to matter.
									if ( !model.isSolved() && model.countIntersectingUnsolvedCells(solveCells) >= 2 )
									{
										// Cells of solveCells outside of model
										workCells.setSet(solveCells);
										// workCells becomes the pair cells outside model; if none
										// remain, model covers them all and nothing is deduced
										// from it.
										workCells.removeAll(model._unsolvedCells);
										if (!workCells.isEmpty())
										{
											// Since the all-different constraint must place both
											// values in solveCells, a model that can hold at most
											// one of them forces the other into workCells.
											if (!model.mayHaveAllPossibilities(posSet, constraint._unsolvedCells))
											{
												if (workCells.size() == 1)
												{
													CellModel lastCell = workCells.firstCell();
													// With cells A,B inside model and C outside, C must
													// take one of 3 and 7, so it is limited to them; if
													// C already holds only those, a find is still made
													// when model could otherwise hold neither.
													if ( !lastCell._possibilities.subsetOf( posSet ) )
														foundSubSet = true;
													else if (model.mayHaveNonePossibilities(posSet, constraint._unsolvedCells))
														foundSubSet = true;
													if ( foundSubSet )
														switch (mode)
														{
															case 0 :
															case 4 :
																_doc.mGridView.highlightCells(solveCells);
																foundMsg(posSet.count());
																return true;
															case 1 :
																clueMsg(lastCell,model,posSet,constraint);
																return true;
															case 2 :
																bigClueMsg(lastCell,model,posSet,constraint);
																return true;
															case 3 :
																solveMsg(solveCells,lastCell,model,posSet,constraint);
																_numSolve++;
																// The deduction text is only started when the limit
																// actually removes candidates.
																if ( lastCell.limitToPossibilities( posSet ) )
																	deduceStr = appendDeduceMsg( lastCell, deduceStr );
																if (model.mayHaveNonePossibilities(posSet, constraint._unsolvedCells))
																{
																	// The remaining value must then lie in model's share
																	// of the pair cells, so at least one of them holds 3
																	// or 7.
																	sharedCells.setSet(solveCells);
																	sharedCells.retainAll(model._unsolvedCells);
																	AtLeastOneOfInference c1 = grid.addAtLeastOneOf(sharedCells, posSet);
																	if ( deduceStr == null )
																		deduceStr = new StringBuffer("-> ");
																	else
																		deduceStr.append(", ");
																	deduceStr.append(c1.getDisplayName());
																	// Model is applied again after the inference is
																	// added to the grid.
																	model.applyConstraint( false );
																}
																// Nothing is logged when neither step changed
																// anything.
																if ( deduceStr != null )
																	_doc.addLogString(deduceStr);
																return true;
															default :
																return true;
														}
												}
												else // Two or more remaining cells: they must be covered by a second constraint
												{
													// Then pick a second constraint
													for ( int secondI = i + 1; !foundSubSet && secondI < myConstraintCount; secondI++ )
													{
														// Only constraints after model in the array are
														// tried as the second one.
														final AbstractConstraint model2 = myConstraintsArray[secondI];
														if ( !model2.isSolved()
																// contains all the cells of the remainder of model in solveCells
																&& model2._unsolvedCells.containsAll(workCells)
																	// model2 must be disjoint from model
																&& !model.intersectsConstraint(model2)
																// model2 cannot hold all of posSet
																&& !model2.mayHaveAllPossibilities( posSet, constraint._unsolvedCells ) )
														{
															// Model and model2 split the pair cells and each can
															// hold at most one value, so each holds exactly one;
															// a find needs one of them to be otherwise able to
															// hold neither.
															if ( model.mayHaveNonePossibilities(posSet, constraint._unsolvedCells))
																foundSubSet = true;
															else if ( model2.mayHaveNonePossibilities(posSet, constraint._unsolvedCells))
																foundSubSet = true;
															if ( foundSubSet )
																switch (mode)
																{
																	case 0 :
																	case 4 :
																		_doc.mGridView.highlightCells(solveCells);
																		foundMsg(posSet.count());
																		return true;
																	case 1 :
																		clueMsg(model2,model,posSet,constraint);
																		return true;
																	case 2 :
																		bigClueMsg(model2,model,posSet,constraint);
																		return true;
																	case 3 :
																		solveMsg(solveCells,model2,model,posSet,constraint);
																		_numSolve++;
																		// Both parts are checked separately, and each may
																		// add its own at-least-one-of inference, joined into
																		// one deduction string.
																		if (model.mayHaveNonePossibilities(posSet, constraint._unsolvedCells))
																		{
																			sharedCells.setSet(solveCells);
																			sharedCells.retainAll(model._unsolvedCells);
																			AtLeastOneOfInference c1 = grid.addAtLeastOneOf(sharedCells, posSet);
																			if ( deduceStr == null )
																				deduceStr = new StringBuffer("-> ");
																			else
																				deduceStr.append(", ");
																			deduceStr.append(c1.getDisplayName());
																			model.applyConstraint( false );
																		}
																		if ( model2.mayHaveNonePossibilities(posSet, constraint._unsolvedCells))
																		{
																			sharedCells.setSet(solveCells);
																			sharedCells.retainAll(model2._unsolvedCells);
																			AtLeastOneOfInference c1 = grid.addAtLeastOneOf(sharedCells, posSet);
																			if ( deduceStr == null )
																				deduceStr = new StringBuffer("-> ");
																			else
																				deduceStr.append(", ");
																			deduceStr.append(c1.getDisplayName());
																			model2.applyConstraint( false );
																		}
																		if ( deduceStr != null )
																			_doc.addLogString(deduceStr);
																		return true;
																	default :
																		return true;
																}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Reached only when no pair in any constraint produced a find, so this is false.
		return foundSubSet;
	}

	@Override
    public boolean sameKind(AbstractSolver s)
	{
		// Two solvers are the same kind only with the same runtime class and the same variant
		// flag, whatever their sizes.
		return s.getClass() == this.getClass() && _lookByNoDup == ((ComplexHiddenSubSetSolver)s)._lookByNoDup;
	}

	@Override
    public boolean equals( Object s )
	{
		if ( !super.equals( s ))
			return false;
		// The flag comparison runs only after super.equals has accepted s.
		return _lookByNoDup == ((ComplexHiddenSubSetSolver)s)._lookByNoDup;
	}

	static Class combinableClass;
	/**
	 * The ClassNotFoundException is rethrown as a NoClassDefFoundError with it as the cause, so a
	 * missing class ends the search instead of returning null.
	 */
	static Class classForName( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e )
		{
			throw ( NoClassDefFoundError ) new NoClassDefFoundError().initCause( e );
		}
	}
}
