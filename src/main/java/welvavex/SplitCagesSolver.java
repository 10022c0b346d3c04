package welvavex;

import java.io.Serializable;
import java.util.List;

/**
 * Like InniesOutiesSolver except splits up a big cage into a smaller one whose
 * sum is known.
 */
public class SplitCagesSolver extends InniesOutiesSolver implements
		Serializable {
	static final long serialVersionUID = 1L;

	public static final String[] enabledKeys = InniesOutiesSolver.enabledKeys;

	public static final String helpPage = "killerIOSolvers.html#split_cages";

	public SplitCagesSolver() {
		super();
	}

	public SplitCagesSolver(int numCells) {
		super(numCells);
	}

	public String getName() {
		// Split Cages Solver (2 Cells)
		ParamString string = new ParamString("SplitCagesSolverName");
		string.replaceFirst("_COUNT_", nameForCount(_maxSize));
		return string.toString();
	}

	@Override
	public String getDefaultID() {
		// Sizes below 10 give an ID such as "SC3". Larger sizes all share "SC+".
		return (_maxSize < 10) ? "SC" + _maxSize : "SC+";
	}

	public String getHelpPage() {
		return helpPage;
	}

	/** Return the split cage solve message. */
	StringBuffer getSolveMsg(AbstractConstraint cage, AbstractIOFormula splitCage) {
		// 12(AA-AB)
		int value = splitCage.getSum();
		String cageName = cage.getDisplayName();
		ParamString string = new ParamString("SplitCagesSolveMsg");
		string.replaceFirst("_CAGE_", cageName);
		string.replaceFirst("_CELLS_", splitCage.formulaString());
		string.replaceFirst("_SUM_", Integer.toString(value));
		return string.strBuf;
	}

	/**
	 * Set a solve message for when a split cage is solved.
	 */
	public void solveMsg(AbstractConstraint cage, AbstractIOFormula splitCage) {
		_doc.addLogString(getSolveMsg(cage, splitCage));
	}

	/** Set the bigger clue message for a split cage. */
	public void bigClueMsg(AbstractConstraint cage, AbstractIOFormula splitCage) {
		_doc.setClueMessage(getSolveMsg(cage, splitCage).toString());
	}

	/** Set the clue message for a split cage sum. */
	public void foundMsg(AbstractConstraint cage, AbstractIOFormula splitCage) {
		int value = splitCage.getSum();
		String cageName = cage.getDisplayName();
		ParamString string = new ParamString("SplitCagesSumMsg");
		string.replaceFirst("_CAGE_", cageName);
		string.replaceFirst("_SUM_", Integer.toString(value));
		_doc.setClueMessage(string.toString());
	}

	/** Set the can't solve message. */
	public void cantSolveMsg() {
		_doc.setWarningMessage(WelvaVex.getResString("SplitCagesCantSolveMsg"));
	}

	public boolean runInMode(int mode) throws GridModel.ConflictException {
		GridModel grid = _doc._grid;
		// Need at least one summable constraint.
		if (!grid.hasConstraintsOfClass(AbstractConstraint.Summable.class)) {
			return false;
		}
		List allSumCages = grid.getSumCages();
		// Let's just do one at a time for now.
		InniesOutiesGroup group = null;
		AbstractConstraint bestCage = null;
		AbstractIOFormula bestSplitCage = null;
		// Limit the size to the configured maximum, except in mode 4.
		int bigSize = (grid._gridSize + 1) / 2;
		if (_maxSize < bigSize && _maxSize > 0 && mode != 4) {
			bigSize = _maxSize;
		}
		int smallSize = _minSize;
		// The flag name carries the size limit, so a cage flagged under one limit is looked at
		// again under another.
		String flagName = "SplitCagesSolver" + bigSize;
		// For each constraint, determine if it has a nice split cages.
		for (int c = 0, numConstraints = allSumCages.size(); c < numConstraints; c++) {
			AbstractConstraint cage = (AbstractConstraint) allSumCages.get(c);
			// Also need to be a summable constraint
			if (!(cage instanceof AbstractConstraint.Summable)) {
				continue;
			}
			// Don't even bother retrying if it already did what we're asking
			// for.
			if (cage.hasSolveFlag(flagName)) {
				continue;
			}
			if (group == null) {
				group = new InniesOutiesGroup(cage);
			} else {
				group.resetWithConstraint(cage);
			}
			AbstractIOFormula splitCage = group.getSplitCage();
			int size;
			// A cage with no split cage, or an empty one, is flagged and skipped on later calls
			// with this limit.
			if (splitCage == null || (size = splitCage.getNumCells()) == 0) {
				cage.addSolveFlag(flagName);
				continue;
			}// End if we can't get a split cage.
			// Sizes out of range are not flagged, so a run with other limits can still use them.
			if (size < smallSize || size > bigSize) {
				continue;
			}// end if too big/small for our interested settings.
			// Compare its size to the last guy. Looking for smallest!
			if (bestCage == null || size == 1
					|| splitCage.compareTo(bestSplitCage) < 0) {
				bestCage = cage;
				bestSplitCage = splitCage;
				if (size == 1) {
					// NO need to keep looking if we got one!
					break;
				}
			}
		}// end for each constraint to consider.
		if (bestSplitCage != null) {// We found something worth talking about!
			bestSplitCage.removeAllObservers();
			switch (mode) {
			// Modes 0 and 4 highlight and fall through to the sum message. Mode 2 gives the full
			// formula, and mode 3 solves.
			case 0:
			case 4:
				// Highlight the split cage cells.
				_doc.mGridView.highlightCells(bestSplitCage.getCells());
				// Fall through to clue message.
			case 1:
				foundMsg(bestCage, bestSplitCage);
				break;
			case 2:
				bigClueMsg(bestCage, bestSplitCage);
				break;
			case 3:
				// The message is built after makePositiveSum and before doSolve, so it shows the
				// positive-sum formula.
				bestSplitCage.makePositiveSum();
				solveMsg(bestCage, bestSplitCage);
				bestSplitCage.doSolve(grid.getSplitCagesCollection());
				// The cage is flagged only after it has been solved in mode 3.
				bestCage.addSolveFlag(flagName);
				_numSolve++;
				break;
			}// end switch mode
			// At most one split cage is reported or solved per call.
			return true;
		}// end if we found any moving cages.
		return false;
	}

}
