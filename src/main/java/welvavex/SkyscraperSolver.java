package welvavex;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Skyscraper search for one value at a time: two rows (or columns) that each hold the value in
 * exactly two places and share one of those places. Whichever of the two unshared cells holds the
 * value, cells seeing both cannot hold it.
 */
public class SkyscraperSolver extends AbstractSolver implements Serializable {
	public static final String[] enabledKeys = { "rows", "columns" };
	
	public static final String helpPage = "fishesTechniques.html#skyscraper";
	
	static final long serialVersionUID = 1L;
	
	public boolean isEnabled() {
		return _doc._grid.isKindOfLatinSquare();
	}
	
	public String getName() {
		return WelvaVex.getResString("SkyscraperSolverName");
	}
	
	public String getDefaultID() { return "SKY"; }
	
	/** The help page for this solver. */
	public String getHelpPage() {
		return helpPage;
	}

	/** Log the indicated solve message. */
	public void solveMsg(int value, String area, LinkEdge edge, String cellsRemove) {
		// A Skyscraper in B3 and B6 removes 3 from A2, C7
		ParamString string = new ParamString("SkyscraperSolveMsg");
		string.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
		string.replaceFirst("_AREA_IN_", area);
		string.replaceFirst("_AIC_", edge.getDisplayName());
		string.replaceFirst("_CELLS_REMOVE_", cellsRemove);
		_doc.addLogString(string.strBuf);
	}

	/** Display a can't solve message. */
	public void cantSolveMsg() {
		_doc.setWarningMessage(WelvaVex.getResString("SkyscraperCantSolveMsg"));
	}

	/** Set the clue message for Skyscraper value value. */
	public void clueMsg(int value) {
		// A Skyscraper removes 3 from A2,C7
		ParamString string = new ParamString("SkyscraperClueMsg");
		string.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));
		_doc.setClueMessage(string.toString());
	}

	/** Set the bigger clue message for Skyscraper value in area. */
	public void bigClueMsg(int value, String area) {
		// There is a Skyscraper in B3 and B6
		ParamString string = new ParamString("SkyscraperBigClueMsg");
		string.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
		string.replaceFirst("_AREA_IN_", area);
		_doc.setClueMessage(string.toString());
	}

	/**
	 * Search for and apply Skyscraper techniques. Very similar to
	 * X-Wing in Rows/Columns except we're looking for possibilities in only one
	 * strong link.
	 * 
	 * @param mode
	 *            The solver mode (highlight, tip message, clue message or
	 *            solve).
	 * @return true if we found/solved with a technique.
	 */
	public boolean runInMode(int mode) throws GridModel.ConflictException {
		GridModel grid = _doc._grid;
		if (!grid.isKindOfLatinSquare()) {
			return false;
		}
		int gridSize = grid._gridSize;
		GridModel.CellSet unsolvedCells = grid._unsolvedCells;
		int[] rowPossMasks = new int[gridSize];
		int[] colPossMasks = new int[gridSize];
		MyBitSet twoPossRows = new MyBitSet();
		MyBitSet twoPossCols = new MyBitSet();
		MyBitSet rowPoss1 = new MyBitSet();
		MyBitSet rowPoss2 = new MyBitSet();
		MyBitSet posIntersection = new MyBitSet();
		GridModel.CellSet cellsToRemove = null;
		GridModel.CellSet otherTwo = null;
		int[] possibleValues = grid.getValuesByCellCount();
		int possibility;
		HashSet[] finishedTechniques = grid._solveFlagsByValue;
		final String techniqueName = "Skyscraper";
		// Do we need to use a subgrid?
		OverlappingVariant myOverlapVariant = grid._overlapVariant;
		// Without an overlapping variant the search runs once over the single simple grid.
		final OverlappingVariant.SubGrid[] allSubGrids = (myOverlapVariant != null) ? myOverlapVariant._subGrids : OverlappingVariant.sSimpleGrid;
		int value;

		for (int pIndex = 0; pIndex < gridSize; pIndex++) {
			possibility = possibleValues[pIndex];
			// Entries below 256 have nothing above the low byte and are skipped. The value sits in
			// the low 8 bits, so 0x305 gives value 5.
			if (possibility < 256) {
				continue;
			}
			value = possibility & 0xFF;
			// The flag is only set after every subgrid was searched with no find, so a value that
			// once produced a Skyscraper is searched again next call.
			if (finishedTechniques[value].contains(techniqueName)) {
				continue;
			}// end if this value is already finished

			// Go through main grid and sub grids.
			for (int sgIndex = 0; sgIndex < allSubGrids.length; sgIndex++) {
				OverlappingVariant.SubGrid subGrid = allSubGrids[sgIndex];

				// Initialize for this subgrid.
				Arrays.fill(rowPossMasks, 0);
				Arrays.fill(colPossMasks, 0);

				// Preset possibilities for possible value
				for (CellModel cell : (Iterable<CellModel>) unsolvedCells) {
					if (cell.hasPossibility(value)) {
						int lRow = subGrid.localRow(cell._row);
						// Cells outside this subgrid have no local row or column here and are left
						// out.
						if (lRow < 0 || lRow >= gridSize) {
							continue;
						}
						int lCol = subGrid.localColumn(cell._column);
						if (lCol < 0 || lCol >= gridSize) {
							continue;
						}
						// Bit lCol of a row mask and bit lRow of a column mask mark where the
						// value may go. An int mask holds local positions 0 to 31 only.
						rowPossMasks[lRow] |= (1 << lCol);
						colPossMasks[lCol] |= (1 << lRow);
					}
				}

				// Those cells with only two possibilities start to matter for
				// the Skyscraper. Get the set of rows/cols of interest.
				twoPossRows.clear();
				twoPossCols.clear();
				for (int i = 0; i < gridSize; i++) {
					// Exactly two places make a strong link: if one is false, the other is true.
					if (MyNumSet.count(rowPossMasks[i]) == 2) {
						twoPossRows.add(i);
					}
					if (MyNumSet.count(colPossMasks[i]) == 2) {
						twoPossCols.add(i);
					}
				}

				/** Row Skyscrapers **/
				// If there are at least two, then we are golden...
				if (twoPossRows.count() >= 2) {
					for (int i1 = twoPossRows.lowest(); i1 >= 0; i1 = twoPossRows
							.next(i1 + 1)) {
						rowPoss1.setSet(rowPossMasks[i1]);
						// Figure out which row is global but use local rows for
						// constructing chains
						int gRow1 = subGrid.globalRow(i1);
						// i2 starts after i1, so each pair of rows is tried once.
						for (int i2 = twoPossRows.next(i1 + 1); i2 >= 0; i2 = twoPossRows
								.next(i2 + 1)) {
							// Find two rows which share exactly one
							// possibility.
							rowPoss2.setSet(rowPossMasks[i2]);
							posIntersection.setSet(rowPoss1);
							posIntersection.intersectSet(rowPoss2);
							// Zero shared columns gives no link. Two shared columns is an X-Wing,
							// not a Skyscraper.
							if (posIntersection.count() != 1) {
								continue;
							}// end if this isn't a Skyscraper

							// Found a Skyscraper, get globals
							int gCol1 = subGrid.globalColumn(posIntersection
									.lowest());
							int gRow2 = subGrid.globalRow(i2);
							// Find the cells with unshared values.
							posIntersection.setSet(rowPoss1);
							// The symmetric difference leaves one column from each row. With row 1
							// in {2,7} and row 2 in {2,5}, the shared column is 2 and this gives
							// {5,7}. Since 5 is not in row 1 they swap, so lmCol1 = 7 and lmCol2 =
							// 5.
							posIntersection.toggleSet(rowPoss2);
							int lmCol1 = posIntersection.lowest();
							int lmCol2 = posIntersection.highest();
							if (!rowPoss1.contains(lmCol1)) {// swap them if
																// needed
								int swp = lmCol1;
								lmCol1 = lmCol2;
								lmCol2 = swp;
							}// end if we need to swap em
							CellModel cell1 = grid.getCellAtRowColumn(subGrid,
									i1, lmCol1);
							CellModel cell2 = grid.getCellAtRowColumn(subGrid,
									i2, lmCol2);

							// Now that we've found a Skyscraper in two rows,
							// get all buddies of the two unshared values.
							cellsToRemove = cell1
									.getUnsolvedBuddies(cellsToRemove);
							otherTwo = cell2.getUnsolvedBuddies(otherTwo);
							// Only cells seeing both unshared ends can lose the value.
							cellsToRemove.retainAll(otherTwo);

							// There must be still any possibilities left to
							// discuss removing.
							cellsToRemove.retainAll(grid._cellsWithValue[value]);
							if (cellsToRemove.isEmpty()) {
								continue;
							}// end if no possibilities remain

							// Found something, yay!
							// Build up the differences between the various
							// modes...
							// For a Skyscraper, need to build a chain of size
							// 3...
							// But which one is the wing?
							// We will choose to use the row it was found in.
							AbstractConstraint wing = grid.getRowConstraint(subGrid, gRow1);
							AbstractConstraint otherRow = grid.getRowConstraint(subGrid, gRow2);
							EachOneConstraint commonCol = grid
									.getColumnConstraint(subGrid, gCol1);
							StrongChain chain = new LinkBuilder(
									grid).chainWithSkyscraper(value, wing,
									commonCol, otherRow);
							// The wing's display name is joined with the global label of the second
							// row.
							String area = new StringBuffer().append(
									wing.getDisplayName()).append(
									GridModel.stringForRow(gRow2)).toString();
							// Modes 0 and 4 highlight and then fall through to the big clue. Mode
							// 1 gives the small clue, and mode 3 removes the value and counts a
							// solve.
							switch (mode) {
							case 0:
							case 4:
								// otherTwo is reused here as the set of the value's cells in both
								// rows, for highlighting.
								otherTwo.setSet(wing._unsolvedCells);
								otherTwo.addAll(otherRow._unsolvedCells);
								otherTwo.retainAll(grid._cellsWithValue[value]);
								_doc.mGridView.highlightStrongLink(chain,
										otherTwo, cellsToRemove);
								// Fall through to clue message.
							case 2:
								bigClueMsg(value, area);
								break;
							case 1:
								clueMsg(value);
								break;
							case 3:
								solveMsg(value, area, chain, _doc._grid
												.getCellsListLabel(cellsToRemove).toString());
								for (CellModel cell : (Iterable<CellModel>) cellsToRemove) {
									cell.removePossibility(value);
								}// end for each cell which can't have this
									// value any more
								_numSolve++;
								break;
							}// end switch (mode)
							// Any mode stops after the first Skyscraper found, so a call yields at
							// most one.
							return true;
						}// end for each other possibility
					}// end for each rows with 2 poss.
				}// end if there are at least two rows with two poss.

				/** Column Skyscrapers **/
				// If there are at least two, then we are golden...
				if (twoPossCols.count() >= 2) {
					for (int i1 = twoPossCols.lowest(); i1 >= 0; i1 = twoPossCols
							.next(i1 + 1)) {
						// rowPoss1 and rowPoss2 hold column masks in this half. It mirrors the row
						// search with rows and columns swapped.
						rowPoss1.setSet(colPossMasks[i1]);
						// Figure out which column is global but use local rows
						// for
						// constructing chains
						int gCol1 = subGrid.globalColumn(i1);
						for (int i2 = twoPossCols.next(i1 + 1); i2 >= 0; i2 = twoPossCols
								.next(i2 + 1)) {
							// Find two cols which share exactly one
							// possibility.
							rowPoss2.setSet(colPossMasks[i2]);
							posIntersection.setSet(rowPoss1);
							posIntersection.intersectSet(rowPoss2);
							if (posIntersection.count() != 1) {
								continue;
							}// end if this isn't a Skyscraper

							// Found a Skyscraper, get globals
							int gRow1 = subGrid.globalRow(posIntersection
									.lowest());
							int gCol2 = subGrid.globalColumn(i2);
							// Find the cells with unshared values.
							posIntersection.setSet(rowPoss1);
							// For example, with column 1 in {1,6} and column 2 in {1,4}, this
							// leaves {4,6}. The swap puts 6, from column 1, first.
							posIntersection.toggleSet(rowPoss2);
							int lmRow1 = posIntersection.lowest();
							int lmRow2 = posIntersection.highest();
							if (!rowPoss1.contains(lmRow1)) {// swap them if
																// needed
								int swp = lmRow1;
								lmRow1 = lmRow2;
								lmRow2 = swp;
							}// end if we need to swap em
							CellModel cell1 = grid.getCellAtRowColumn(subGrid,
									lmRow1, i1);
							CellModel cell2 = grid.getCellAtRowColumn(subGrid,
									lmRow2, i2);

							// Now that we've found a Skyscraper in two
							// columns, get all buddies of the two unshared
							// values.
							cellsToRemove = cell1
									.getUnsolvedBuddies(cellsToRemove);
							otherTwo = cell2.getUnsolvedBuddies(otherTwo);
							cellsToRemove.retainAll(otherTwo);

							// There must be still any possibilities left to
							// discuss removing.
							cellsToRemove.retainAll(grid._cellsWithValue[value]);
							if (cellsToRemove.isEmpty()) {
								continue;
							}// end if no possibilities remain
							// Found something, yay!
							// Build up the differences between the various
							// modes...
							// For a Skyscraper, need to build a chain of size
							// 3...
							// But which one is the wing?
							// We will choose to use the column it was found in.
							AbstractConstraint wing = grid.getColumnConstraint(subGrid, gCol1);
							AbstractConstraint otherCol = grid
									.getColumnConstraint(subGrid, gCol2);
							EachOneConstraint commonRow = grid.getRowConstraint(subGrid, gRow1);
							StrongChain chain = new LinkBuilder(
									grid).chainWithSkyscraper(value, wing,
									commonRow, otherCol);
							String area = new StringBuffer().append(
									wing.getDisplayName()).append(
									GridModel.stringForColumn(gCol2))
									.toString();
							switch (mode) {
							case 0:
							case 4:
								otherTwo.setSet(wing._unsolvedCells);
								otherTwo.addAll(otherCol._unsolvedCells);
								otherTwo.retainAll(grid._cellsWithValue[value]);
								_doc.mGridView.highlightStrongLink(chain,
										otherTwo, cellsToRemove);
								// Fall through to clue message.
							case 2:
								bigClueMsg(value, area);
								break;
							case 1:
								clueMsg(value);
								break;
							case 3:
								solveMsg(value, area, chain, _doc._grid
												.getCellsListLabel(cellsToRemove).toString());
								for (CellModel cell : (Iterable<CellModel>) cellsToRemove) {
									cell.removePossibility(value);
								}// end for each cell which can't have this
									// value any more
								_numSolve++;
								break;
							}// end switch (mode)
							return true;
						}// end for each other possibility
					}// end for each cols with 2 poss.
				}// end if there are at least two cols with two poss.
			}// end for each subgrid of interest.
			finishedTechniques[value].add(techniqueName);
		}// end for each possible value
		return false;
	}

}
