/*
 * Searches the grid for XY chains and loops and reports or applies the eliminations they prove.
 * The three include flags choose which strong links are put into the first-level link builder, and
 * they also choose the resource keys, help page and ID. runInMode grows chains by one strong link
 * per level and examines each chain of at least the minimum size. Depending on the mode, it then
 * highlights the finding, gives a clue, or removes possibilities and logs a message through
 * solveMsg. Message text comes from keys built by getSolverKey plus a suffix, with placeholders
 * filled by valueStr, numStrongLinksStr and inferencesStr. The static Class fields cache lookups
 * made lazily through classForName.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class XYChainSolver extends AbstractSolver implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * These flags are set by the four-argument constructor or by setAttr. setAttr sets them
	 * cumulatively, so withCageXY turns on all three.
	 */
	boolean includeStrongLinks = false;
	boolean includeGroupedLinks = false;
	boolean includeCageXY = false;
	
	/**
	 * These fields are resolved on first use and then shared by every instance. Each use site
	 * tests for null before calling classForName.
	 */
	static Class cellModelClass = null;
	static Class noDuplicateClass = null;
	static Class combinableClass = null;
	
	public static final String helpPage = "chainsTechniques.html#xy_chain";
	public static final String[] enabledKeys = { "cages", "cages2", "split_cages", "combinable" };
	
	public XYChainSolver() { 
	}
	
	/** Create a Chain Solver that will find a chain of 'maxSize' cells.
	 */
	public XYChainSolver(int maxSize) { 
		// The three include flags keep their false defaults, so this builds the plain XY variant.
		super(maxSize);
	}

	/** Create a Chain Solver that will find a chain of 'maxSize' cells
	 * using strong links if specified . 
	 * 
	 * @param maxSize chain length
	 * @param includeStrongLinks if set strong links are used to build the chains.
	 */
	public XYChainSolver(int maxSize, boolean includeStrongLinks, boolean includeGroupedLinks,
	                     boolean includeCageXY) { 
		super(maxSize);
		this.includeStrongLinks = includeStrongLinks;
		this.includeGroupedLinks = includeGroupedLinks;
		this.includeCageXY = includeCageXY;
	}
	
	public boolean hasPatternSize() { return true; }
	public int getDefaultMinSize() { return 2; }	
	/**
	 * Prefix precedence is cage, then grouped, then strong, then plain. For example, grouped with
	 * _maxSize 6 gives "GXY6", and with _maxSize 12 gives "GXY+".
	 */
	public String getDefaultID() { 
		String pfx = (includeCageXY ? "KXY" 
		            : (includeGroupedLinks ? "GXY" 
		               : (includeStrongLinks ? "XYX" : "XY")));  
		return pfx+(_maxSize < 10 ? Integer.toString(_maxSize) : "+"); 
	}
	
	public boolean isEnabled() {
		// Only the cage variant depends on the grid. It needs sum cages or at least one Combinable
		// constraint, while every other variant is always enabled.
		if (includeCageXY)
			return _doc._grid.hasAnySumCages() 
			    || _doc._grid.hasConstraintsOfClass(
			    	combinableClass != null ? combinableClass
			    		: (combinableClass = classForName("welvavex.AbstractConstraint$Combinable")));
		else
			return true;
	}
	
	/**
	 * Builds the resource-key stem that callers extend with a suffix such as "SolveMsg". For
	 * example, strong links only with a strong loop gives "X-XYLoop". A null chain always ends in
	 * "Chain", as in "XYChain".
	 */
	protected StringBuffer getSolverKey(StrongChain chain) {
		StringBuffer key = new StringBuffer();
		if (includeCageXY) key.append("Killer"); 
		else if (includeGroupedLinks) key.append("Grouped");
		else if (includeStrongLinks) key.append("X-");
		key.append("XY");
		if (chain != null && chain.isStrongLoop()) 
			key.append("Loop");
		else
			key.append("Chain");
		return key;
	}
	
	public String getName() { 
		StringBuffer key = getSolverKey(null);
		// Sizes above 1000 use a name key with no count. Otherwise the "_COUNT_" placeholder is
		// filled, so _maxSize 8 yields the up-to name with 8 in it.
		if (_maxSize > 1000) {
			key.append("SolverName");
			return WelvaVex.getResString(key.toString());
		}
		key.append("UpToSolverName");
		ParamString name = new ParamString(key.toString());
		name.replaceFirst("_COUNT_", Integer.toString(_maxSize));
		return name.toString();
	}	
	
	public String getHelpPage() { 
		return (includeCageXY ? "killerAdvancedSolvers.html#complex_xy_chain"
		        : (includeGroupedLinks ? "chainsTechniques.html#grouped_xy_chain"
		           : (includeStrongLinks ? "chainsTechniques.html#xy_x_chain"
		              : "chainsTechniques.html#xy_chain")));
    }

	/**
	 * Produces the "_COUNT_" text for messages. It asks numStrongLinks about CellModel links and
	 * then about NoDuplicate links. Each nonzero count becomes a localized phrase, the two are
	 * joined by a space, and the result is empty when both counts are zero.
	 */
	protected String numStrongLinksStr(StrongChain chain) {
		StringBuffer countStr = new StringBuffer();
		
		int num = chain.numStrongLinks(cellModelClass != null ? cellModelClass : (cellModelClass = classForName("welvavex.CellModel")));
		if (num != 0) {
			ParamString countMsg = new ParamString("NumStrongCells");
			countMsg.replaceFirst("_COUNT_", Integer.toString(num));
			countStr.append(countMsg.strBuf);
		}
		
		// The NoDuplicate class is also cached here for the later constraint lookup in runInMode.
		num = chain.numStrongLinks(noDuplicateClass != null ? noDuplicateClass :
			(noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate")));
		if (num != 0) {
			ParamString countMsg = new ParamString("NumStrongLinks");
			countMsg.replaceFirst("_COUNT_", Integer.toString(num));
			if (countStr.length() != 0) countStr.append(' ');
			countStr.append(countMsg.strBuf);
		}
		
		return countStr.toString();
	}
	
	/**
	 * Gives one value when both ends agree, otherwise end1's value, a bar and end2's value. For
	 * example, ends 3 and 7 give "3|7" through stringForValue.
	 */
	protected String valueStr(StrongChain chain) {
		int value1 = chain._end1._value, value2 = chain._end2._value;
		return (value1 == value2 ?
			_doc._grid.stringForValue(value1) :
			new StringBuffer().append(_doc._grid.stringForValue(value1))
				.append('|').append(_doc._grid.stringForValue(value2)).toString());
	}
		
	/**
	 * For a strong loop, lists the inference of each weak-only edge. For an open chain, lists the
	 * end-cell or cell-set eliminations, using cellsEliminated only when both end values are
	 * equal.
	 */
	protected String inferencesStr(StrongChain chain, ArrayList inferenceEdges,
	                               GridModel.CellSet cellsEliminated) {
		GridModel grid = _doc._grid;
		StringBuffer inferenceStr = new StringBuffer();
		
		if (chain.isStrongLoop()) {
			for (int ii = 0, nn = inferenceEdges.size(); ii < nn; ++ii) {
				LinkEdge edge = (LinkEdge)inferenceEdges.get(ii);
				
				if (inferenceStr.length() != 0)
					inferenceStr.append(", ");
					
				int value1 = edge._end1._value, value2 = edge._end2._value;
				LinkEntity constraint = edge._link;
				
				if (value1 == value2) {
					// A weak-only edge with the same value at both ends means that value is locked
					// for the edge's constraint.
					if (edge.isWeakOnly()) // if the edge is a strong link, no inference.
						inferenceStr.append(grid.stringForValue(value1))
									.append(" locked for ")
									.append(constraint.getDisplayName()); 
						
				} else {
					// The two values are put in ascending order, so values 7 and 2 are shown as
					// "={27}" for a cell.
					if (value2 < value1) {
						int tmp = value1; value1 = value2; value2 = tmp; 
					}
					
					if (edge.isWeakOnly()) { // otherwise, no inference.
						// A cell is limited to exactly the two values. Any other constraint is
						// shown as "={(2|7)..}", meaning it must contain one of them.
						if (constraint instanceof CellModel)
							inferenceStr.append(constraint.getDisplayName())
										.append("={")
										.append(grid.stringForValue(value1))
										.append(grid.stringForValue(value2))
										.append('}');
						else
							inferenceStr.append(constraint.getDisplayName())
										.append("={(")
										.append(grid.stringForValue(value1))
										.append('|')
										.append(grid.stringForValue(value2))
										.append(")..}");
					}
				}
			}
		} else {
			// Same value at both ends: show the eliminated cells.
			// Otherwise show the eliminations at the chain's end cells.
			
			int value1 = chain._end1._value, value2 = chain._end2._value;
			// Same-value open chain: labels every eliminated cell with "<>" and the shared value.
			if (value1 == value2)
				inferenceStr.append(_doc._grid.getCellsListLabel(cellsEliminated))
					.append("<>")
					.append(grid.stringForValue(value1));
			else {
				// Only cell ends get a message, and only while they still hold the other end's
				// value. This is why runInMode builds the message before removing anything.
				if (chain._end1 instanceof CellEnd) {
					if (chain._end1.hasPossibility(value2))
						inferenceStr.append(chain._end1.getDisplayName())
							.append("<>")
							.append(grid.stringForValue(value2));
				}
				
				if (chain._end2 instanceof CellEnd) {
					// The ", " separator is added only when end1 already wrote its part.
					if (chain._end2.hasPossibility(value1)) {
						if (inferenceStr.length() != 0)
							inferenceStr.append(", ");
						inferenceStr.append(chain._end2.getDisplayName())
							.append("<>")
							.append(grid.stringForValue(value1));
					}
				}
			}
		}
		
		return inferenceStr.toString();
	}
	
	public void solveMsg(StrongChain chain, ArrayList inferenceEdges,
	                     GridModel.CellSet cellsEliminated) {
		// The logged message fills all four placeholders. The clue messages below fill fewer of
		// them.
		StringBuffer key = getSolverKey(chain);
		key.append("SolveMsg");
		ParamString solveMsg = new ParamString(key.toString());
		solveMsg.replaceFirst("_VALUE_", valueStr(chain));
		solveMsg.replaceFirst("_COUNT_", numStrongLinksStr(chain));
		solveMsg.replaceFirst("_AIC_", chain.getDisplayName());
		solveMsg.replaceFirst("_INFERENCES_", inferencesStr(chain, inferenceEdges,
		                                                    cellsEliminated));
		_doc.addLogString(solveMsg.strBuf);
	}
	
	public void cantSolveMsg() {
		// Uses the chain-less key, so the warning always says "Chain" even for loop-capable
		// variants.
		StringBuffer key = getSolverKey(null);
		key.append("CantSolveMsg");
        String msg = WelvaVex.getResString(key.toString());	
        _doc.setWarningMessage(msg);
	}
	
	/**
	 * The small clue shows only the values and the strong-link counts. bigClueMsg also names the
	 * whole chain.
	 */
	public void clueMsg(StrongChain chain) {
		StringBuffer key = getSolverKey(chain);
		key.append("ClueMsg");
		ParamString clueMsg = new ParamString(key.toString());
		clueMsg.replaceFirst("_VALUE_", valueStr(chain));
		clueMsg.replaceFirst("_COUNT_", numStrongLinksStr(chain));
		_doc.setClueMessage(clueMsg.toString());
	}
	
	public void bigClueMsg(StrongChain chain) {
		StringBuffer key = getSolverKey(chain);
		key.append("BigClueMsg");
		ParamString bigClueMsg = new ParamString(key.toString());
		bigClueMsg.replaceFirst("_VALUE_", valueStr(chain));
		bigClueMsg.replaceFirst("_COUNT_", numStrongLinksStr(chain));
		bigClueMsg.replaceFirst("_AIC_", chain.getDisplayName());
		_doc.setClueMessage(bigClueMsg.toString());
	}
	
	/**
	 * Returns null, meaning no filtering, when strong or cage links are included. Otherwise it
	 * returns the XY filter that findStrongChains applies at every level.
	 */
	protected LinkBuilder.ChainFilter getChainFilter() {
		return (includeStrongLinks || includeCageXY) ? 
			null : LinkBuilder.getXYChainFilter();		
	}
	
	//-----------------------------------------------------------
	//-- runInMode()
	//--
	/**
	 * Run the solver to look for specific patterns within the model.
	 *
	 * @param mode indicates how the solver should operate on the model:
	 *             0, 4 - highlight the chain and the eliminated cells.
	 *             1 - give a clue.
	 *             2 - give a bigger clue.
	 *             3 - apply the eliminations and log them.
	 * @return true if one or more clues found, else false.
	 */
	public boolean runInMode(int mode) throws GridModel.ConflictException {
		// A disabled solver reports nothing and leaves the grid untouched.
		if (!isEnabled()) 
			return false;
		
		// Counts the findings; also used as a bit mask for the end cells.
		int numSolveds = 0;
		GridModel grid = _doc._grid;
		int gridSize = grid._gridSize;
		// The default length cap is five times the grid size, for example 45 on a 9-wide grid.
		// _maxSize replaces it when it lies between 2 and that cap, except in mode 4, which always
		// uses the cap.
		int maxSize = 5 * grid._gridSize;
		if (_maxSize < maxSize && _maxSize > 1 && mode != 4)
			maxSize = _maxSize;
		int minSize = _minSize;
		// Indexed by chain size, with slot 0 unused. The extra slot lets index maxSize hold the
		// last level.
		LinkBuilder[] linkBuilders = new LinkBuilder[maxSize + 1];
		StrongChain chain = null;
		
		// These scratch sets are reused across chains. tempCells1 and tempCells2 can also be
		// replaced by the sets returned from getUnsolvedBuddies further down.
		GridModel.CellSet cells = grid.newCellSet();
		GridModel.CellSet tempCells1 = grid.newCellSet();
		GridModel.CellSet tempCells2 = grid.newCellSet();
		GridModel.CellSet eliminated = null;
		GridModel.CellSet cellsBuddies1 = null;
		GridModel.CellSet cellsBuddies2 = null;
		HashSet scratchSet = null;
		HashSet nodupList = null;
		ArrayList inferenceEdges = null;
		
		MyBitSet valuesXY = new MyBitSet();
		
		// Level one holds every basic strong link. Each later level is constructed from it and
		// joins its links onto the chains of the previous level.
		LinkBuilder firstLevelBuilder = linkBuilders[1] = new LinkBuilder(grid);
		firstLevelBuilder.addStrongXYCellLinks();
		
		if (includeStrongLinks) {
			// The sort runs on a copy, so the grid's own constraint order is left as it was.
			ArrayList constraints = new ArrayList(grid._constraints);
			Collections.sort(constraints, AbstractConstraint.getEachOneFirstComparator());

			// addStrongLinks, and addGroupedStrongLinks when grouped links are on, is called once
			// for each index from 0 to gridSize - 1.
			for (int ii = 0; ii < gridSize; ++ii) {
				firstLevelBuilder.addStrongLinks(constraints, ii);
				
				if (includeGroupedLinks) {
					firstLevelBuilder.addGroupedStrongLinks(constraints, ii);
				}
			}
		}		
		
		if (includeCageXY)
			firstLevelBuilder.addStrongXYCageLinks();
		
		LinkBuilder.ChainFilter chainFilter = getChainFilter();
		
		// Each level extends the chains of the previous level by one strong link:
		for (int size = 2; size <= maxSize; ++size) {
			// Growth stops at the first level that has no links to extend or that yields no
			// chains, so maxSize is only an upper bound.
			LinkBuilder prevLevelBuilder = linkBuilders[size - 1];
			if (prevLevelBuilder == null || prevLevelBuilder._strongLinks.isEmpty())
				break;
			
			// Storing the builder in the array lets the next iteration use it as the previous
			// level.
			List strongChains = (linkBuilders[size] = new LinkBuilder(firstLevelBuilder))
				.findStrongChains(firstLevelBuilder, prevLevelBuilder, chainFilter);
			if (strongChains.isEmpty())
				break;
			
			// Shorter chains are still built so they can be extended, but they are not examined
			// for eliminations.
			if (size >= minSize) {
				for (Iterator it = strongChains.iterator(); it.hasNext(); ) { 
					chain = (StrongChain)it.next();

					if (chain.isStrongLoop()) { 
						// The same list is passed back in each time so getStrongLoopInferences can
						// reuse it.
						inferenceEdges = chain.getStrongLoopInferences(inferenceEdges);
						if (inferenceEdges.isEmpty())
							continue;
						
						// Only the highlight modes collect eliminated cells. Mode 3 changes the
						// grid directly, and modes 1 and 2 need no cells.
						switch (mode) {
						case 0: case 4:
							eliminated = grid.newCellSet();
							break;
						}
											
						// Apply each weak-only inference of the loop:
						chain.getCells(cells);
						// Only inferences that remove something are counted, so a loop whose
						// inferences already hold moves on to the next chain.
						numSolveds = 0;
		
						for (int ii = 0, nn = inferenceEdges.size(); ii < nn; ++ii) {
							LinkEdge edge = (LinkEdge)inferenceEdges.get(ii);
							LinkEntity constraint = edge._link;
							LinkEnd curEnd1 = edge._end1, curEnd2 = edge._end2;
							
							int value1 = curEnd1._value, value2 = curEnd2._value;

							// For a weak-only NoDuplicate edge with the same value at both ends,
							// the value is removed from the constraint's other cells. The loop's
							// own end cells are taken out of tempCells2 first.
							if (value1 == value2) {
								if (edge.isWeakOnly() && constraint instanceof AbstractConstraint.NoDuplicate) {
									((AbstractConstraint)constraint).getCellsWithPossibility(value1, tempCells2);
									curEnd1.removeCells(tempCells2);
									curEnd2.removeCells(tempCells2);
									// The edge counts only if some cell other than the ends still
									// held the value.
									if (!tempCells2.isEmpty())
										numSolveds++;
									switch (mode) {
									case 0: case 4:
										eliminated.addAll(tempCells2);
										break; 
									case 3:
										// Mode 3 removes the possibilities here. The single log
										// line for the whole loop is written later, after the
										// chain loop exits.
										for (Iterator kt = tempCells2.iterator(); kt.hasNext(); ) {
											((CellModel)kt.next()).removePossibility(value1);										
										}
										break;
									}
								}
							} else if (edge.isWeakOnly()) { 
								// A weak-only edge with two different values means one of the two
								// values must hold there.
								valuesXY.clear(); valuesXY.add(value1); valuesXY.add(value2);
								if (constraint instanceof CellModel) {
									CellModel cell = (CellModel)constraint;
									// A cell edge is always counted. In mode 3 the cell is limited
									// to the two values.
									numSolveds++;
									switch (mode) {
									case 0: case 4:
										eliminated.add(cell);
										break;
									case 3:
										cell.limitToPossibilities(valuesXY);
										break;
									}
								} else if (constraint instanceof AbstractConstraint.Combinable) {
									AbstractConstraint sumGrouping = (AbstractConstraint)constraint;
									// A Combinable constraint yields an inference only if its
									// cells might lack both values. Mode 3 then requires at least
									// one of the two values in the edge's cells and re-applies the
									// constraint.
									if (sumGrouping.mayHaveNonePossibilities(valuesXY)) {
										// The cells could lack both values: require at least one of them.
										edge.getCells(tempCells2);
										numSolveds++;
										switch (mode) {
										case 0: case 4:
											eliminated.addAll(tempCells2);
											break;
										case 3:
											grid.addAtLeastOneOf(tempCells2, valuesXY);
											sumGrouping.applyConstraint(false);
											break;
										}
									}							
								}							
							}
						}
						// numSolveds was reset for this loop, so zero means none of its inferences
						// removes anything and the next chain is tried.
						if (numSolveds == 0)
							continue;
						// Modes 1 and 2 changed nothing above; they give the clue once the loop
						// is known to remove something.
						switch (mode) {
						// Modes 1 and 2 return here. Modes 0, 3 and 4 leave through the break at
						// the end of the chain loop.
						case 1:
							clueMsg(chain);
							return true;
						case 2:
							bigClueMsg(chain);
							return true;
						}
					} else { // nonloop:
						// Clears any edges left from an earlier loop before this chain's message
						// is built.
						if (inferenceEdges != null)
							inferenceEdges.clear();
						
						LinkEnd curEnd1 = chain._end1, curEnd2 = chain._end2;
						int value1 = curEnd1._value, value2 = curEnd2._value;
						
						if (value1 != value2) {
													
							// When both ends are cells that see each other, each end loses the
							// other end's value. Bit 1 marks that end1 still holds value2, and bit
							// 2 marks that end2 still holds value1. For example, end1 holding 3
							// and 7 against an end2 value of 7 sets bit 1 only.
							if (curEnd1 instanceof CellEnd && curEnd2 instanceof CellEnd
								&& curEnd1.isBuddyOf(curEnd2)) {
								
								if (curEnd1.hasPossibility(value2))
									numSolveds |= 1;
								if (curEnd2.hasPossibility(value1))
									numSolveds |= 2;
								
								// An end cell that sees the other end can't hold the other end's value:
								if (numSolveds != 0) { 
									switch (mode) {
									case 0: case 4:
										eliminated = grid.newCellSet();
										if ((numSolveds & 1) != 0)
											eliminated.add(((CellEnd)curEnd1)._cell);
										if ((numSolveds & 2) != 0)
											eliminated.add(((CellEnd)curEnd2)._cell);
										chain.getCells(cells);
										cells.removeAll(eliminated);
										break;
									case 1:
										clueMsg(chain);
										return true;
									case 2:
										bigClueMsg(chain);
										return true;
									case 3: 
										// The message is built before the removals so that
										// inferencesStr, which checks hasPossibility, still lists
										// both eliminations.
										solveMsg(chain, inferenceEdges, eliminated);
										_numSolve++;
										if ((numSolveds & 1) != 0)
											((CellEnd)curEnd1)._cell.removePossibility(value2);
										if ((numSolveds & 2) != 0)
											((CellEnd)curEnd2)._cell.removePossibility(value1);
										return true;
									}
									
									// Leaves the chain loop with numSolveds nonzero, so modes 0
									// and 4 highlight below.
									break;
								} else if (numSolveds != 0)
									break;
							}
							
							// Look for cage based inferences between the chain ends:
							if (includeCageXY) {
								valuesXY.clear(); valuesXY.add(value1); valuesXY.add(value2);
							    // The buddy sets are allocated on first use and only cleared for
							    // later chains.
							    if (cellsBuddies1 == null) {
							    	cellsBuddies1 = grid.newCellSet();
									cellsBuddies2 = grid.newCellSet();
							    } else {
								    cellsBuddies1.clear();
									cellsBuddies2.clear();
							    }
							    cellsBuddies1 = curEnd1.addCells(cellsBuddies1);
							    cellsBuddies2 = curEnd2.addCells(cellsBuddies2);
							    tempCells2.setSet(cellsBuddies1);
							    tempCells2.addAll(cellsBuddies2);
							    
							    // Collects the Combinable constraints over the union of end cells,
							    // reusing scratchSet between calls.
							    scratchSet = grid.getConstraintsOfCells(tempCells2, null,									 
									 combinableClass != null ? combinableClass
									     : (combinableClass = classForName("welvavex.AbstractConstraint$Combinable")), 
								     scratchSet);
							    
							    for (Iterator kt = scratchSet.iterator(); kt.hasNext(); ) {
								    AbstractConstraint combinable = (AbstractConstraint)kt.next();
								    // Needs an all-different constraint that might hold neither
								    // value within the end cells. Mode 3 then adds an
								    // at-least-one-of inference for the two values, logs it and
								    // re-applies the constraint.
								    if (combinable.areAllNeq() && combinable.mayHaveNonePossibilities(valuesXY, tempCells2)) {
									    numSolveds++;
									    switch (mode) {
									    case 0: case 4:
										    // eliminated is aliased to tempCells2, so the
										    // highlight shows the end cells the inference covers.
										    eliminated = tempCells2;
										    chain.getCells(cells);
										    cells.removeAll(eliminated);
										    break;
									    case 1:
										    clueMsg(chain);
										    return true;
									    case 2:
										    bigClueMsg(chain);
										    return true;
									    case 3: 
										    solveMsg(chain, inferenceEdges, eliminated);
										    _numSolve++;
										    
										    AtLeastOneOfInference altInference
										    	= grid.addAtLeastOneOf(tempCells2, valuesXY);
											
										    _doc.addLogString(new StringBuffer().append("-> ").append(altInference.getDisplayName()).toString());
										    
										    combinable.applyConstraint(false);
										    return true;
									    }
										
									    break;
								    }
							    }
							    
							    // This second cage search runs only when the first found nothing
							    // and the two end-cell sets share no cell.
							    if (numSolveds == 0 && !cellsBuddies1.intersects(cellsBuddies2)) {
							        // The ends share no cell: look for a no-duplicate constraint over both ends
							        // and a combinable constraint covering only one of them:
								    nodupList = grid.getConstraintsOfCells(tempCells2, null, 
								    		noDuplicateClass != null ? noDuplicateClass :
								    			(noDuplicateClass = classForName("welvavex.AbstractConstraint$NoDuplicate")),
								    	nodupList);
								    
								    if (nodupList != null && !nodupList.isEmpty()) {
									    for (Iterator mt = nodupList.iterator(); mt.hasNext(); ) {
										    AbstractConstraint noDupConstraint = (AbstractConstraint)mt.next();
										    scratchSet = grid.getConstraintsOfCells(cellsBuddies1, null,									 
										    		combinableClass != null ? combinableClass
										    				: (combinableClass = classForName("welvavex.AbstractConstraint$Combinable")), 
										    		scratchSet);
								    
										    for (Iterator kt = scratchSet.iterator(); kt.hasNext(); ) {
											    AbstractConstraint combinable = (AbstractConstraint)kt.next();
											    // Skips constraints that are not all-different or
											    // that touch the other end's cells. tempCells1
											    // becomes the combinable's unsolved cells shared
											    // with the no-duplicate constraint.
											    if (!combinable.areAllNeq() || combinable.intersectsCells(cellsBuddies2))
											    	continue;
											    tempCells1.setSet(combinable._unsolvedCells);
											    tempCells1.retainAll(noDupConstraint._unsolvedCells);
											    // Proceeds only if those cells could hold value2
											    // without value1. In that case mode 3 records an
											    // X-or-not-Y inference with value1 first.
											    if (!combinable.mayHaveXWithoutY(value2, value1, tempCells1))
											    	continue;
											    numSolveds++;
											    switch (mode) {
											    case 0: case 4:
												    eliminated = tempCells1;
												    chain.getCells(cells);
												    cells.removeAll(eliminated);
												    break;
											    case 1:
												    clueMsg(chain);
												    return true;
											    case 2:
												    bigClueMsg(chain);
												    return true;
											    case 3: 
												    solveMsg(chain, inferenceEdges, eliminated);
												    _numSolve++;
												    
												    XOrNotYInference outcome
												    	= grid.addXOrNotY(tempCells1, value1, value2); 
													
												    _doc.addLogString(new StringBuffer().append("-> ").append(outcome.getDisplayName()).toString());
												    
												    combinable.applyConstraint(false);
												    return true;
											    }
												
											    break;
										    }
										    
										    // Stops scanning no-duplicate constraints after the
										    // first finding.
										    if (numSolveds != 0) 
										    	break;
									    }
									    
									    // Mirror search with the ends swapped: combinables over
									    // end2's cells, and value1 and value2 exchanged
									    // throughout.
									    if (numSolveds == 0) {
										    for (Iterator mt = nodupList.iterator(); mt.hasNext(); ) {
											    AbstractConstraint noDupConstraint = (AbstractConstraint)mt.next();
											    scratchSet = grid.getConstraintsOfCells(cellsBuddies2, null,									 
											    		combinableClass != null ? combinableClass
											    				: (combinableClass = classForName("welvavex.AbstractConstraint$Combinable")), 
											    		scratchSet);
								    
											    for (Iterator kt = scratchSet.iterator(); kt.hasNext(); ) {
												    AbstractConstraint combinable = (AbstractConstraint)kt.next();
												    if (!combinable.areAllNeq() || combinable.intersectsCells(cellsBuddies1))
												    	continue;
												    tempCells1.setSet(combinable._unsolvedCells);
												    tempCells1.retainAll(noDupConstraint._unsolvedCells);
												    if (!combinable.mayHaveXWithoutY(value1, value2, tempCells1))
												    	continue;
												    numSolveds++;
												    switch (mode) {
												    case 0: case 4:
													    eliminated = tempCells1;
													    chain.getCells(cells);
													    cells.removeAll(eliminated);
													    break;
												    case 1:
													    clueMsg(chain);
													    return true;
												    case 2:
													    bigClueMsg(chain);
													    return true;
												    case 3: 
													    solveMsg(chain, inferenceEdges, eliminated);
													    _numSolve++;
												        
													    XOrNotYInference outcome
													    	= grid.addXOrNotY(tempCells1, value2, value1); 
													
													    _doc.addLogString(new StringBuffer().append("-> ").append(outcome.getDisplayName()).toString());

													    combinable.applyConstraint(false);
													    return true;
												    }
													
												    break;
											    }
											    
											    if (numSolveds != 0) 
											    	break;
										    }
										}
								    }
								}
							    
							    // A finding leaves the chain loop. Otherwise this different-value
							    // chain is done, and the continue below skips the same-value code.
							    if (numSolveds != 0) 
							    	break;
							}
							
							continue;
						}
						
						// Same value at both ends: remove it from the cells that see both ends.
						tempCells1 = curEnd1.getUnsolvedBuddies(tempCells1);
						tempCells2 = curEnd2.getUnsolvedBuddies(tempCells2);
						tempCells2.retainAll(tempCells1);
						tempCells2.retainAll(grid._cellsWithValue[value1]);
						if (!tempCells2.isEmpty()) {
							// The ends' own cells are taken out so the chain never eliminates
							// itself. The second emptiness check matters because this removal can
							// empty the set.
							curEnd1.removeCells(tempCells2);
							curEnd2.removeCells(tempCells2);
							if (!tempCells2.isEmpty()) {
								numSolveds++;
								eliminated = tempCells2;
								switch (mode) {
								case 0: case 4:
									chain.getCells(cells);
									cells.removeAll(eliminated);
									break;
								case 1:
									clueMsg(chain);
									return true;
								case 2:
									bigClueMsg(chain);
									return true;
								case 3:
									// Mode 3 removes the value here. The log line is written after
									// the chain loop, with eliminated still naming these cells for
									// the message.
									for (Iterator it2 = tempCells2.iterator(); it2.hasNext(); ) {
										CellModel cell = (CellModel)it2.next();
										cell.removePossibility(value1);								
									}
									break;
								}
							}
						}
						
						// Nothing was removed, so the next chain is tried.
						if (numSolveds == 0)
							continue;
					}
					
				    // Reached only with a finding, so at most one chain per call is acted on.
				    break;
				}
				
				// Modes 0 and 4 show the big clue and highlight the chain, its other cells and the
				// eliminations. Mode 3 logs the finding and counts one solve.
				if (numSolveds != 0) {
					switch (mode) {
					case 0: case 4:
					    bigClueMsg(chain);
					    _doc.mGridView.highlightStrongLink(chain, cells, eliminated);
					    break;
					case 3: 
					    solveMsg(chain, inferenceEdges, eliminated);
					    _numSolve++;
					    break;
					}
					
					return true;
				}
			}
		}
		
		// No level up to maxSize produced a usable chain.
		return false;
	}

	/**
	 * Two solvers are the same kind when their classes match and all three flags agree; sizes are
	 * not compared.
	 */
	public boolean sameKind(AbstractSolver rhs0) {
		if (rhs0.getClass() != this.getClass())
			return false;		
		XYChainSolver rhs = (XYChainSolver)rhs0;				
		return includeStrongLinks == rhs.includeStrongLinks
			&& includeGroupedLinks == rhs.includeGroupedLinks
			&& includeCageXY == rhs.includeCageXY;
	}
	
	public boolean equals(Object lhs0) {
		// equals adds the three flags to whatever super.equals compares.
		if (!super.equals(lhs0))
			return false;
		XYChainSolver lhs = (XYChainSolver)lhs0;
		return includeStrongLinks == lhs.includeStrongLinks
		   && includeGroupedLinks == lhs.includeGroupedLinks
		   && includeCageXY == lhs.includeCageXY;
	}
	
	// Support for init/synch from xml:
	void setAttr(String key, String value) throws Exception {
		// Values are cumulative, so withGroupedLinks also enables strong links. An unrecognized
		// type value leaves the flags unchanged, and other keys go to the superclass.
		if ("type".equals(key)) {
			if ("withStrongLinks".equalsIgnoreCase(value)) {
				includeStrongLinks = true;
			} else if ("withGroupedLinks".equalsIgnoreCase(value)) {
				includeStrongLinks = true;
				includeGroupedLinks = true;
			} else if ("withCageXY".equalsIgnoreCase(value)) {
				includeStrongLinks = true;
				includeGroupedLinks = true;
				includeCageXY = true;
			}
		} else 
			super.setAttr(key, value);
	}

	void appendAttrs(StringBuffer buf) {
		super.appendAttrs(buf);
		// Only the highest enabled flag is written, matching the cumulative reading in setAttr.
		if (includeCageXY)
			buf.append(" type=\"withCageXY\"");
		else if (includeGroupedLinks)
			buf.append(" type=\"withGroupedLinks\"");
		else if (includeStrongLinks)
			buf.append(" type=\"withStrongLinks\"");
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// The checked exception is rethrown as an unchecked error with its cause kept, so the
			// lazy lookups need no try block.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
