/*
 * Searches, for each candidate value, chains of strong links whose two ends both see some unsolved
 * cell that still holds that value, and acts on those cells. runInMode grows chains one strong
 * link at a time, from length 2 up to the size limit, keeping one LinkBuilder per value and length
 * so that each length extends the one before. A value and length that once gave chains but no
 * elimination is recorded in the grid's per-value flags and skipped afterwards. The mode chooses
 * between a clue, a bigger clue, a real elimination with a log entry, or a highlight.
 * includeGroupedLinks switches the ID, the resource keys, equality and the kinds of links
 * collected.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TurbotFishSolver extends AbstractSolver implements Serializable {
	static final int maxStrongLinks = 6;
	boolean includeGroupedLinks = false;
	
	public final static String helpPage = "fishesTechniques.html#turbot";
	
	static final long serialVersionUID = 1;
	
	public TurbotFishSolver() {
		super(maxStrongLinks);
	}
	
	public TurbotFishSolver(int max) {
		// The requested size is capped, so new TurbotFishSolver(10) gets a size of 6.
		super(Math.min(max, maxStrongLinks));
	}
	
	public boolean hasPatternSize() {
		return true;
	}
	public int getDefaultMinSize() { return 2; }
	public int getDefaultMaxSize() { return maxStrongLinks; }
	
	public String getDefaultID() {
		// For example, "TF4" with plain links or "GTF4" with grouped links.
		return ((includeGroupedLinks?"GTF":"TF")+Integer.toString(_maxSize));
	}

	protected String getKeyName() {
		return includeGroupedLinks ? "GroupedTurbotFish" : "TurbotFish";
	}

	public String getName() {
		if(_maxSize <= 2)
			return WelvaVex.getResString(getKeyName()+"SolverName");
		int n = Math.min(_maxSize, maxStrongLinks);
		// n strong links are joined by n-1 weak links, so a size of 4 puts 4+3 = 7 into _COUNT_.
		int nweak = n-1;
		int nTotal = n + nweak;
		ParamString paramStr = new ParamString(getKeyName()+"SizeSolverName");
		paramStr.replaceFirst("_COUNT_", Integer.toString(nTotal));
		return paramStr.toString();
	}
	
	public String getHelpPage() {
		return helpPage;
	}
	
	public void solveMsg(int value, LinkEdge strongLink, String cellsRemove) {
		// Chains of up to three strong links use the short message; longer ones use the "Size"
		// message.
		int n = strongLink.numLinks();		// #strong links

		// message is different according to this number of links
		ParamString paramStr = new ParamString(getKeyName() + ((n<=3)?"SolveMsg":"SizeSolveMsg"));
		
		paramStr.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
		paramStr.replaceFirst("_AIC_", strongLink.getDisplayName());
		paramStr.replaceFirst("_CELLS_REMOVE_", cellsRemove);
		_doc.addLogString(paramStr.strBuf);
	}

	public void cantSolveMsg() {
		String paramStr = WelvaVex.getResString(getKeyName()+"CantSolveMsg");

		_doc.setWarningMessage(paramStr);
	}
	
	public void clueMsg(int value, LinkEdge strongLink) {
		int n = strongLink.numLinks();		// #strong links

		ParamString paramStr = new ParamString(getKeyName()+"ClueMsg");

		paramStr.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
		paramStr.replaceFirst("_COUNT_", Integer.toString(n));
	
		_doc.setClueMessage(paramStr.toString());
	}
	
	public void bigClueMsg(int value, LinkEdge aic) {
		int n = aic.numLinks();		// #strong links

		ParamString paramStr = new ParamString(getKeyName()+"BigClueMsg");

		paramStr.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
		paramStr.replaceFirst("_COUNT_", Integer.toString(n));
		paramStr.replaceFirst("_AIC_", aic.getDisplayName());
	
		_doc.setClueMessage(paramStr.toString());
	}
	

	protected LinkBuilder.ChainFilter getChainFilter() { return null; }
	
	/** Hook method which returns true iff the solver ought to stop, the clue or solving message filled.
	 * @param mode	0 = just find a point
	 * 				1 = round 1 (clue message)
	 * 				2 = round 2 (bigger clue message)
	 * 				3 = round 3 (solve)
	 * 				4 = mark solvable cells in gridView
	 */
	public boolean runInMode(int mode) throws GridModel.ConflictException {
		final GridModel grid = _doc._grid;
		final int gridValLen = grid._gridSize;
		int maxLen = maxStrongLinks;
		// Mode 4 always searches the full length, and a size of 1 or less is ignored; a size of 3
		// in mode 3 stops at three strong links.
		if(_maxSize < maxLen && _maxSize > 1 && mode != 4)
			maxLen = _maxSize;
		int minLen = _minSize;
		
		// all constraints, sorted with "each one" constraints first
		final ArrayList validConstraints = new ArrayList(grid._constraints);
		Collections.sort(validConstraints, AbstractConstraint.getEachOneFirstComparator());
		
		// Row val, column len holds the chains with len strong links for that value; column 1
		// holds single links and is built lazily, and column 0 stays unused.
		final LinkBuilder[][] strongLinks = new LinkBuilder[gridValLen][maxLen+1];
		GridModel.CellSet cells = grid.newCellSet();
		GridModel.CellSet greenCells1 = grid.newCellSet();
		GridModel.CellSet greenCells2 = grid.newCellSet();
		
		// iterate over possibilities
		int[] possValues = grid.getValuesByCellCount();
		HashSet[] previouslyFailed = grid._solveFlagsByValue;
		final String techName = getKeyName();
		for(int len=2; len <= maxLen; len++) {
			String solverName = techName+len;
			for(int i = 0; i<gridValLen; i++) {
				int val = possValues[i];
				// Entries below 0x100 are skipped, and the low byte of the rest is the value
				// index.
				if(val < 0x100) continue;		// skip single count values
				val &= 0xFF;
				
				// iterate over all sorted strong links made up of values
				LinkBuilder strong = strongLinks[val][1];
				if(strong==null) {
					strong = strongLinks[val][1] = new LinkBuilder(grid);
					strong.addStrongLinks(validConstraints, val);
					if(includeGroupedLinks)
						strong.addGroupedStrongLinks(validConstraints, val);
				}
				LinkBuilder oldStrong = strongLinks[val][len-1];
				// A length is built only if the previous length found chains, so one empty length
				// ends the search for that value.
				if(oldStrong != null && !oldStrong._strongLinks.isEmpty()) {
					LinkBuilder strong2 = strongLinks[val][len] = new LinkBuilder(strong);
					List results = strong2.findStrongChains(strong, oldStrong, getChainFilter());
					
					// Chains are only examined once len reaches the minimum size and this named
					// length has not already failed for val.
					if(results.isEmpty()==false && len>=minLen && !previouslyFailed[val].contains(solverName)) {
						// consider results over all possible weak links
						for(Iterator ite = results.iterator(); ite.hasNext(); ) {
							StrongChain result = (StrongChain)ite.next();
							LinkEnd head = result._end1, queen = result._end2;
							
							// compute cells which see both head and queen
							greenCells1 = head.getUnsolvedBuddies(greenCells1);
							greenCells2 = queen.getUnsolvedBuddies(greenCells2);
							// Only cells that see both ends of the chain, and that are not part of
							// the chain, can lose the value.
							greenCells2.retainAll(greenCells1);
							if(greenCells2.isEmpty()) continue;
							cells = result.getCells(cells);
							greenCells2.removeAll(cells);
							if(greenCells2.isEmpty()) continue;
							
							// the value can be removed from all these cells
							GridModel.CellSet green = null;
							for(Iterator cellIte = greenCells2.iterator(); cellIte.hasNext(); ) {
								CellModel cell = (CellModel)cellIte.next();
								if(!cell.hasPossibility(val))
									continue;
								// Modes 0 and 4 only collect cells; modes 1 and 2 report the first
								// hit at once; mode 3 removes the value; any other mode skips the
								// cell.
								switch(mode) {
									case 0:
									case 4:
										break;
									case 1: // first round: message
										clueMsg(val, result);
										return true;
									case 2: // second round: big message
										bigClueMsg(val, result);
										return true;
									case 3:
										// third round remove value
										cell.removePossibility(val);
										break;
									default:
										continue;
								}
								if(green == null)
									green = grid.newCellSet();
								green.add(cell);
							}
							// The call returns after the first chain that yields eliminations, so
							// at most one chain is acted on per call.
							if(green != null) {
								// highlight or report the eliminations
								switch(mode) {
									case 0:
									case 4:
										clueMsg(val, result);
										_doc.mGridView.highlightStrongLink(result, cells, green);
										break;
									case 3:
										String cellStr = _doc._grid.getCellsListLabel(green).toString();
										solveMsg(val, result, cellStr);
										_numSolve++;
										break;
								}
								return true;
							}
						}	// end for
						// Reached only when no chain of this length removed anything, so later
						// calls skip this value and length.
						previouslyFailed[val].add(solverName);
					}	// end if(!results.isEmpty())
				}
			}
		}
		return false;
	}	// end runInMode(int)
	
	public boolean sameKind(AbstractSolver solver) {
		// Plain and grouped variants of this class count as different kinds.
		return solver.getClass() == getClass()
			&& includeGroupedLinks == ((TurbotFishSolver)solver).includeGroupedLinks;
	}
	
	public boolean equals(Object o) {
		// Beyond the inherited equality, both objects must also agree on grouped links.
		if(!super.equals(o)) return false;
		return (includeGroupedLinks == ((TurbotFishSolver)o).includeGroupedLinks);
	}

}
