/*
 * Searches the grid for the ALS-XZ pattern and, depending on the mode, gives a clue, highlights it
 * or removes candidates. runInMode grows the combined size of two almost-locked sets, A and B,
 * from the minimum upward. A is either a two-candidate cell or a subset of one constraint, and B
 * is a subset of another constraint. B is found from A through a candidate z whose cells in A and
 * B all see each other. Two ALSGetter instances hold A and B separately, so searching for B never
 * overwrites A's cells. Every other common candidate x is then removed from unsolved cells outside
 * A and B that see the x-cells.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import welvavex.AbstractConstraint.NoDuplicate;
import welvavex.GridModel.CellSet;
import welvavex.GridModel.ConflictException;

public class ALS_XZSolver extends AbstractSubSetSolver
				implements Serializable {
	static final long	serialVersionUID = 1L;

	public static final String helpPage = "chainsTechniques.html#als_xz";

	public ALS_XZSolver() {
		super();
	}

	public ALS_XZSolver(int maxCount) {
		super(maxCount);
	}

	@Override
	public int getDefaultMinSize() {
		return 3;
	}

	@Override
	public String getName() {
		// Example: with _maxSize 4 the name is built from the up-to resource with _COUNT_ replaced
		// by 4.
		if (_maxSize > 1000) {  // above 1000 means no size limit
			return WelvaVex.getResString("ALS_XZSolverName");
		} else {
			ParamString	tParamString = new ParamString("ALS_XZUpToSolverName");
			tParamString.replaceFirst("_COUNT_", Integer.toString(_maxSize));
			return tParamString.toString();
		}
	}

	@Override
	public String getDefaultID() {
		// For example, a limit of 4 gives "ALSXZ4", and an unlimited solver gives "ALSXZ+".
		return (_maxSize<1000)? "ALSXZ"+_maxSize: "ALSXZ+";
	}

	@Override
	public String getHelpPage() {
		return helpPage;
	}

	@Override
	public boolean isEnabled() { return true; }

	/**
	 * Fills the placeholders of resource rsrcid. The candidate, cell and removal parts are each
	 * optional and are skipped when their argument is null. z and x are removed from possA and
	 * possB in place before formatting, so the message lists only the other candidates of each
	 * set.
	 */
	private ParamString cellsMsg(String rsrcid, int zVal, int xVal,
								 CellSet sorABCells, CellSet aRCorABCells, MyBitSet possA, MyBitSet possB, CellSet cellsToClear) {
		ParamString tParamString = new ParamString(rsrcid);

		tParamString.replaceAll("_Z_VALUE_", _doc._grid.stringForValue(zVal));
		tParamString.replaceAll("_X_VALUE_", _doc._grid.stringForValue(xVal));
		if (possA != null) {
			possA.remove(zVal);
			possA.remove(xVal);
			tParamString.replaceFirst("_A_POSS_", _doc._grid.stringForPossibilities(possA));
			possB.remove(zVal);
			possB.remove(xVal);
			tParamString.replaceFirst("_B_POSS_", _doc._grid.stringForPossibilities(possB));
		}
		if (sorABCells != null) {
			tParamString.replaceAll("_A_CELLS_", _doc._grid.getCellsListLabel(sorABCells).toString());
			tParamString.replaceAll("_B_CELLS_", _doc._grid.getCellsListLabel(aRCorABCells).toString());
		}
		if (cellsToClear != null) {
			tParamString.replaceFirst("_CELLS_REMOVE_", _doc._grid.getCellsListLabel(cellsToClear).toString());
		}
		return tParamString;
	}

	public void solveMsg(int zVal, int xVal,
						 CellSet aCells, CellSet rCells, MyBitSet possA, MyBitSet possB, CellSet cellsToClear) {
		ParamString tParamStr = cellsMsg("ALS_XZSolveMsg", zVal, xVal,
				aCells, rCells, possA, possB, cellsToClear);
		_doc.addLogString(tParamStr.strBuf);
	}

	public void cantSolveMsg() {
		_doc.setWarningMessage(WelvaVex.getResString("ALS_XZCantSolveMsg"));
	}

	public void clueMsg(int zVal, int xVal) {
		ParamString	tParamString = cellsMsg("ALS_XZClueMsg", zVal, xVal, null, null, null, null, null);
		_doc.setClueMessage(tParamString.toString());
	}

	public void bigClueMsg(int zVal, int xVal, CellSet aCells, CellSet rCells) {
		ParamString	tParamString = cellsMsg("ALS_XZBigClueMsg", zVal, xVal, aCells, rCells, null, null, null);
		_doc.setClueMessage(tParamString.toString());
	}

	@SuppressWarnings("fallthrough")
	@Override
	public boolean runInMode(int mode) throws ConflictException {
		final GridModel	grid = _doc._grid;
		final int		gridSize = grid._gridSize;
		CellSet			tCellsA = grid.newCellSet(), tCellsB = grid.newCellSet();
		CellSet			buddyCells = null, possACells = null, possRCells = null;
		MyBitSet		possA = new MyBitSet(), possB = new MyBitSet();
		ALSGetter		alsListA = new ALSGetter(), alsList = new ALSGetter();
		CellSet			cellsOfPossMask = grid.newCellSet();
		int				abCount, minAB, maxAB;
		Iterator<?>		cstrItor;
		HashSet<AbstractConstraint> idx_constraints = null, cellsOf_constraints;
		MyBitSet		mTmpBitSet = new MyBitSet();
		AbstractConstraint	constraint;
		CellSet			mTmpCellSetA = grid.newCellSet(), mTmpCellSetB = grid.newCellSet(),
				mTmpCellSetC = grid.newCellSet(), abCells = grid.newCellSet();

		// A and B each hold at most gridSize - 1 cells, so a 9-size grid allows up to 16 cells in
		// the pair.
		maxAB = 2 * (gridSize - 1);
		// Mode 4 always searches without the size cap, and a limit of 1 or less also leaves it
		// uncapped.
		if (_maxSize < maxAB && _maxSize > 1 && mode != 4) {
			// cap the total size of the ALS pair
			maxAB = _maxSize;
		}
		minAB = _minSize;

		ArrayList<AbstractConstraint> tSortedConstraints = new ArrayList<AbstractConstraint>();
		grid.getConstraintsOfClass(grid._constraints, NoDuplicate.class, tSortedConstraints);
		/* sort the constraints in each-one-first order */
		Collections.sort(tSortedConstraints, AbstractConstraint.getEachOneFirstComparator());

		// Smaller patterns are tried first, so the first hit is the smallest one. Example: abCount
		// 5 gives subCount 2, trying A of 1 cell with B of 4, then A of 2 with B of 3; A is never
		// larger than B.
		for (abCount = minAB; abCount <= maxAB; abCount++) {
			final int subCount = abCount / 2;
			for (int chainLen = 1; chainLen <= subCount; chainLen++) {
				final int countB = abCount - chainLen;
				// A single-cell A is walked over unsolved cells, and a larger A over the sorted
				// constraints.
				cstrItor = (chainLen == 1) ?
						grid._unsolvedCells.iterator() : tSortedConstraints.iterator();
				while (cstrItor.hasNext()) {
					CellModel cellA;
					int n, idxRefB;
					if (chainLen == 1) {
						cellA = (CellModel) cstrItor.next();
						// A one-cell ALS must have exactly two candidates.
						if (cellA.countPossibilities() != 2) {
							continue;
						}
						constraint = null;
						alsListA.setCellALS(cellA);
						n = 1;
					} else {
						cellA = null;
						constraint = (AbstractConstraint) cstrItor.next();
						// The constraint needs more unsolved cells than the ALS it is to contain.
						if (constraint._unsolvedCells.size() <= chainLen
								|| constraint instanceof AbstractInference) {
							continue;
						}
						n = alsListA.findConstraintALS(constraint, chainLen, null, -1);
						if (n == 0) {
							continue;
						}
					}
					for (idxRefB = 0; idxRefB < n; idxRefB++) {
						possA = alsListA.getCandidates(idxRefB, possA);
						tCellsA = alsListA.getCells(idxRefB, tCellsA);
						for (int z = possA.lowest(); z >= 0; z = possA.next(z + 1)) {
							// cellsOfPossMask holds the cells of A that contain z; A's z-cells
							// must all share a constraint with B's z-cells.
							possACells = grid.getCellsWithPossibility(z, possACells);
							cellsOfPossMask.setSet(tCellsA);
							cellsOfPossMask.retainAll(possACells);
							if (cellsOfPossMask.isEmpty()) {
								continue;
							}
							// Any constraint holding every z-cell of A is among the constraints of
							// the first of those cells, so only that cell's constraints need
							// checking.
							cellsOf_constraints = cellsOfPossMask.firstCell()._noDupConstraints;
							Iterator<AbstractConstraint> sharedCstrIt = cellsOf_constraints.iterator();
							while (sharedCstrIt.hasNext()) {
								AbstractConstraint sharedCstr = sharedCstrIt.next();
								if (sharedCstr == constraint) {
									continue;
								}
								if (sharedCstr instanceof AbstractInference) {
									continue;
								}
								if (!sharedCstr._unsolvedCells.containsAll(cellsOfPossMask)) {
									continue;
								}
								// These are the z-cells of the shared constraint outside A, and B
								// must be built from constraints touching them.
								mTmpCellSetA.setSet(sharedCstr._unsolvedCells);
								mTmpCellSetA.retainAll(possACells);
								mTmpCellSetA.removeAll(tCellsA);
								if (mTmpCellSetA.isEmpty()) {
									continue;
								}
								idx_constraints = grid.getAllConstraintsOfCells(mTmpCellSetA, null,
										NoDuplicate.class, 1, idx_constraints);
								// Removing A's own constraints and the shared constraint leaves
								// only constraints that can give a B distinct from A.
								if (chainLen == 1) {
									idx_constraints.removeAll(cellA._constraints);
								} else {
									idx_constraints.remove(constraint);
								}
								idx_constraints.remove(sharedCstr);
								if (idx_constraints.isEmpty()) {
									continue;
								}
								Iterator<AbstractConstraint> cstrItor2 = idx_constraints.iterator();
								while (cstrItor2.hasNext()) {
									AbstractConstraint constraint2 = cstrItor2.next();
									if (constraint2._unsolvedCells.size() <= countB
											|| constraint2 instanceof AbstractInference) {
										continue;
									}
									// B must not overlap A, and it must hold at least one cell
									// with z.
									if (constraint2._unsolvedCells.intersects(tCellsA)) {
										continue;
									}
									if (!constraint2._unsolvedCells.intersects(possACells)) {
										continue;
									}
									// Passing z makes the getter keep only subsets whose
									// candidates include z.
									int m = alsList.findConstraintALS(
											constraint2, countB, possA, z);
									for (int j = 0; j < m; j++) {
										possB = alsList.getCandidates(j, possB);
										if (!possB.contains(z)) {
											continue;
										}
										// The candidates common to A and B other than z are the
										// possible x values.
										mTmpBitSet.setSet(possA);  // == possA.clone()
										mTmpBitSet.intersectSet(possB);
										mTmpBitSet.remove(z);
										if (mTmpBitSet.isEmpty()) {
											continue;
										}
										tCellsB = alsList.getCells(j, tCellsB);
										if (tCellsB.intersects(tCellsA)) {
											continue;
										}
										abCells.setSet(tCellsA);
										abCells.addAll(tCellsB);
										mTmpCellSetB.setSet(abCells);
										mTmpCellSetB.retainAll(possACells);
										// z is a restricted common only if all z-cells of A and B
										// see each other. That makes z true in at most one set, so
										// the other set is locked and x must lie in A or in B.
										if (!grid.areCellsBuddies(mTmpCellSetB)) {
											continue;
										}
										for (int xVal = mTmpBitSet.lowest(); xVal >= 0;
											 xVal = mTmpBitSet.next(xVal + 1)) {
											possRCells = grid.getCellsWithPossibility(
													xVal, possRCells);
											mTmpCellSetC.setSet(abCells);
											mTmpCellSetC.retainAll(possRCells);
											// The unsolved buddies of the x-cells of A and B,
											// limited to cells outside both sets that still hold
											// x, are the cells that lose x.
											buddyCells = grid.getUnsolvedBuddiesOfCells(
													mTmpCellSetC, buddyCells);

											buddyCells.removeAll(abCells);
											buddyCells.retainAll(possRCells);
											if (!buddyCells.isEmpty()) {
												// Mode 1 gives the short clue; modes 0 and 4
												// highlight and give the detailed clue; mode 2 gives
												// only the detailed clue; mode 3 removes x and logs
												// the step. Any other mode returns true without
												// acting. Every mode stops at the first pattern
												// found.
												switch (mode) {
													case 1:
														clueMsg(xVal, z);
														return true;
													case 0:
													case 4:
														_doc.mGridView.highlightCells(abCells);
														_doc.mGridView.highlightCells(buddyCells,
																2, false);
														bigClueMsg(xVal, z, tCellsA, tCellsB);
														return true;
													case 2:
														bigClueMsg(xVal, z, tCellsA, tCellsB);
														return true;
													case 3:
														Iterator<CellModel> cellsItor = buddyCells.iterator();
														while (cellsItor.hasNext()) {
															CellModel cm = cellsItor.next();
															cm.removePossibility(xVal);
														}
														solveMsg(xVal, z,
																tCellsA, tCellsB,
																possA, possB,
																buddyCells);
														_numSolve += 1;
														return true;
													default:
														return true;
												}
											}
										} // for (int xVal)
									} // for j
								}
							}
						}
					}
				} // cstrItor
			} // for chainLen
		} // for current abCount
		// No pattern at any size was found.
		return false;
	}

	/**
	 * Collects almost-locked sets, either one cell or the subsets found inside one constraint.
	 * Each subset is kept as a pair in allALS: its candidate set at an even index and a bit set at
	 * the next index that selects its cells by position in cellsArray. getCells therefore must be
	 * called before the next findConstraintALS on the same getter.
	 */
	class ALSGetter implements SubSetListener {
		private CellModel[] cellsArray;
		private int[]		flags;
		private int			xVal;
		private boolean		isCellALS;
		private ArrayList	allALS = new ArrayList();

		ALSGetter() {
			final int	gridSize = _doc._grid._gridSize;
			cellsArray = new CellModel[gridSize];
			flags = new int[gridSize];
		}

		void setCellALS(CellModel cellArg) {
			isCellALS = true;
			allALS.clear();
			// Clears the other slots so no cell from an earlier constraint is left in the array.
			Arrays.fill(cellsArray, 1, cellsArray.length, null);
			cellsArray[0] = cellArg;
		}

		/**
		 * Loads the unsolved cells and their candidate bits into cellsArray and flags, then lets
		 * findALS report subsets of up to subCount cells through foundSubSet. It returns the
		 * number of stored pairs, and 0 when fewer than two cells are unsolved. xValArg is a
		 * required candidate, and -1 means none.
		 */
		int findConstraintALS(AbstractConstraint constraint, int subCount, MyBitSet fixHiddenPoss, int xValArg) {
			int cellsCount, n;
			isCellALS = false;
			allALS.clear();
			xVal = xValArg;
			cellsCount = constraint._unsolvedCells.size();
			if (cellsCount < 2) {
				return 0;
			}
			cellsArray = (CellModel[]) constraint._unsolvedCells.toArray(cellsArray);
			for (int i = 0; i < cellsCount; i++) {
				flags[i] = cellsArray[i]._possibilities._bits;
			}
			// Zeroes the rest of flags so masks left from a larger constraint do not reach
			// findALS.
			Arrays.fill(flags, cellsCount, flags.length, 0);
			if (subCount > cellsCount) {
				subCount = cellsCount;
			}
			findALS(flags, cellsCount, subCount, this, fixHiddenPoss);
			n = allALS.size() / 2;
			return n;
		}

		public boolean foundSubSet(MyBitSet tPoss, MyBitSet tALS) {
			// When a required candidate is set, a subset without it is not stored. The bit sets
			// are cloned because the caller may reuse them.
			if (xVal < 0 || tPoss.contains(xVal)) {
				allALS.add(tPoss.clone());
				allALS.add(tALS.clone());
			}
			return false;
		}

		/**
		 * Copies into ret when one is given to avoid allocation; otherwise returns a fresh clone
		 * so the stored set is not changed.
		 */
		MyBitSet getCandidates(int idx, MyBitSet ret) {
			MyBitSet tPoss;
			if (isCellALS) {
				tPoss = cellsArray[idx]._possibilities;
			} else {
				tPoss = (MyBitSet)allALS.get(idx * 2);
			}
			if (ret == null) {
				return (MyBitSet)tPoss.clone();
			} else {
				ret.setSet(tPoss);
				return ret;
			}
		}

		CellSet getCells(int idx, CellSet ret) {
			if (ret == null) {
				ret = _doc._grid.newCellSet();
			}
			if (isCellALS) {
				ret.clear();
				ret.add(cellsArray[idx]);
			} else {
				ret.setSet(
						(MyBitSet)allALS.get(idx * 2 + 1),
						cellsArray);
			}
			return ret;
		}
	} // class ALSGetter
} // class
