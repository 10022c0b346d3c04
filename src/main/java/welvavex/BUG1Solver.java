package welvavex;

import java.io.Serializable;

/**
 * BUG+1 technique:
 * If all unsolved cells have 2 possibilities except a single one which has 3,
 * and if the grid has a unique solution, then the cell with 3 possibilities
 * must hold the value which is still possible in 3 unsolved cells of each of
 * its EachOneConstraints.
**/
public class BUG1Solver extends AbstractSolver
				implements AbstractSolver.Uniqueness, Serializable {
	/**
	 * The deduction holds only for a grid with a unique solution, so BUG1Solver reports itself as
	 * a uniqueness technique.
	 */
	public static final String helpPage = "uniquenessTechniques.html#bug";
	static final long serialVersionUID = 1L;

	public BUG1Solver() { super(1); }

	public String getName() {
		return WelvaVex.getResString("BUG1SolverName");
	}
	
	public String getDefaultID() {
		return "G1";
	}
	
	public String getHelpPage() { return helpPage; }

	/**
	 * Notify user that another cell got solved.
	 */
	protected void solveMsg(CellModel cell, int value) {
		ParamString paramStr = new ParamString("BUG1SolveMsg");

		paramStr.replaceFirst("_CELL_", cell.getDisplayName());
		paramStr.replaceFirst("_VALUE_", _doc._grid.stringForValue(value));

		_doc.addLogString(paramStr.strBuf);
	}

	/**
	 * Notify user that the solver can't solve the puzzle.
	 */
	public void cantSolveMsg() {
		_doc.setWarningMessage(WelvaVex.getResString("BUG1CantSolveMsg"));
	}

	/**
	 * Notify user that a cell can be solved by this technique.
	 */
	protected void clueMsg() {
		_doc.setClueMessage(WelvaVex.getResString("BUG1ClueMsg"));
	}

	/**
	 * Notify user which cell can be solved by this technique.
	 */
	protected void bigClueMsg(CellModel cell) {
		ParamString paramStr = new ParamString("BUG1BigClueMsg");

		paramStr.replaceFirst("_CELL_", cell.getDisplayName());

		_doc.setClueMessage(paramStr.toString());
	}

    /**
     * Returns true if this technique applies to the current grid.
     * @exception GridModel.ConflictException
     * We encountered a 'cell' without any value (but not necesarily detected as
     * invalid earlier).
     */
    public boolean runInMode(int mode) throws GridModel.ConflictException {
		CellModel cell = null;	// cell with 3 possibilities
		
		// Any unsolved cell without exactly 2 possibilities rules out BUG+1, except the first one
		// found with 3. A second cell with 3, or a cell with 0, 1, or 4 or more, returns false at
		// once.
		for (CellModel cell2 : (Iterable<CellModel>) _doc._grid._unsolvedCells) {
			int possNum = cell2.countPossibilities();
			
			if (possNum == 2)	// ignore cells with 2 possibilities
				continue;
			else if (possNum == 3 && cell == null)
				cell = cell2;
			else			// so we don't have 2 cells with 3 possibilities
				return false;
		}
		
		if (cell == null)	// there was no cell with 3 possibilities
			return false;
		
		// Each of the cell's values is tried in turn; the loop ends when next() gives a negative
		// value.
		NEXT_POSS: for (int v = cell._possibilities.lowest(); v >= 0;
									v = cell._possibilities.next(v + 1)) {
			// Only EachOneConstraints take part in the count; the cell's other no-duplicate
			// constraints are passed over.
			for (AbstractConstraint constraint : (Iterable<AbstractConstraint>) cell._noDupConstraints) {
				// the value must be possible in exactly 3 unsolved cells
				// of each EachOneConstraint of this cell
				if (constraint instanceof EachOneConstraint
						&& constraint.countUnsolvedPossibility(v) != 3)
					continue NEXT_POSS;
			}
			
			// Uniqueness is checked only once a value passes the count; if it fails, no other
			// value is tried.
			if (_doc.hasUniqueSolution(true, true)) {
				switch (mode) {
					// Modes 0 and 4 highlight the cell, then fall through to the plain clue of
					// mode 1.
					case 0:
					case 4:
						GridModel.CellSet cellSet = _doc._grid.newCellSet();
						cellSet.add(cell);
						_doc.mGridView.highlightCells(cellSet);
					case 1:
						clueMsg();
						break;
					
					case 2:
						bigClueMsg(cell);
						break;
					
					case 3:
						cell.setValueAndCheck(v);
						solveMsg(cell, v);
						_numSolve++;
						break;

					// An unknown mode moves on to the next value and may end with false.
					default:
						continue NEXT_POSS;
				}

				return true;
			} else
				return false;
		}

		return false;
    }
}
