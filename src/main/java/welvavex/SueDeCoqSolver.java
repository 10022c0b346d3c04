package welvavex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sue de Coq: some cells C where a box and a line cross hold at least two more candidates (V)
 * than cells. With cells of the rest of the line holding candidates D and cells of the rest of
 * the box holding candidates E, D and E disjoint, the whole pattern may hold as many candidates
 * as cells: then each candidate takes exactly one of its cells. D and the rest of V outside E
 * stay in the line part, E and the rest of V outside D in the box part, so they leave the other
 * cells of the line and of the box.
 * The pattern size is the number of cells of C and both outside sets.
 */
public class SueDeCoqSolver extends AbstractSolver implements Serializable {
	static final long serialVersionUID = 1L;

	public static final String helpPage = "intersectionsTechniques.html#sue_de_coq";

	public SueDeCoqSolver() {
		super();
	}

	public SueDeCoqSolver(int maxSize) {
		super(maxSize);
	}

	public boolean hasPatternSize() {
		return true;
	}

	// Two crossing cells and one cell on each side.
	public int getDefaultMinSize() {
		return 4;
	}

	public String getName() {
		if (_maxSize > 1000) {  // above 1000 means no size limit
			return WelvaVex.getResString("SueDeCoqSolverName");
		}
		ParamString name = new ParamString("SueDeCoqUpToSolverName");
		name.replaceFirst("_COUNT_", Integer.toString(_maxSize));
		return name.toString();
	}

	public String getDefaultID() {
		return (_maxSize < 1000) ? "SDC" + _maxSize : "SDC+";
	}

	public String getHelpPage() {
		return helpPage;
	}

	public boolean isEnabled() {
		return _doc._grid.hasBlocks();
	}

	/**
	 * One pattern: the crossing cells, the sets outside them in the line and in the box, and the
	 * candidates each part gives away.
	 */
	class Pattern {
		AbstractConstraint box, line;
		final GridModel.CellSet cells, lineCells, boxCells, removeFrom;
		final MyBitSet poss = new MyBitSet();
		final MyBitSet lineElim = new MyBitSet();
		final MyBitSet boxElim = new MyBitSet();
		int size;

		Pattern() {
			GridModel grid = _doc._grid;
			cells = grid.newCellSet();
			lineCells = grid.newCellSet();
			boxCells = grid.newCellSet();
			removeFrom = grid.newCellSet();
		}
	}

	private ParamString patternMsg(String key, Pattern p) {
		GridModel grid = _doc._grid;
		ParamString msg = new ParamString(key);
		// The longer names first, since _CELLS_, _LINE_ and _BOX_ are parts of them.
		msg.replaceFirst("_CELLS_REMOVE_", grid.getCellsListLabel(p.removeFrom).toString());
		msg.replaceAll("_LINE_CELLS_", grid.getCellsListLabel(p.lineCells).toString());
		msg.replaceAll("_BOX_CELLS_", grid.getCellsListLabel(p.boxCells).toString());
		msg.replaceAll("_CELLS_", grid.getCellsListLabel(p.cells).toString());
		msg.replaceAll("_POSSIBILITIES_", grid.stringForPossibilities(p.poss));
		msg.replaceAll("_LINE_", p.line.getDisplayName());
		msg.replaceAll("_BOX_", p.box.getDisplayName());
		return msg;
	}

	public void solveMsg(Pattern p) {
		_doc.addLogString(patternMsg("SueDeCoqSolveMsg", p).strBuf);
	}

	public void cantSolveMsg() {
		_doc.setWarningMessage(WelvaVex.getResString("SueDeCoqCantSolveMsg"));
	}

	public void clueMsg(Pattern p) {
		_doc.setClueMessage(patternMsg("SueDeCoqClueMsg", p).toString());
	}

	public void bigClueMsg(Pattern p) {
		_doc.setClueMessage(patternMsg("SueDeCoqBigClueMsg", p).toString());
	}

	/**
	 * Bit i of each returned mask selects cells[i]: every non-empty subset of at most maxCount
	 * cells; unions[k] holds the candidates of the cells of masks[k].
	 */
	private static int subsets(CellModel[] cells, int num, int maxCount, int minCount,
							   ArrayList masks, ArrayList unions) {
		masks.clear();
		unions.clear();
		for (int m = 1; m < (1 << num); m++) {
			int count = MyNumSet.count(m);
			if (count < minCount || count > maxCount) continue;
			int union = 0;
			for (int i = 0; i < num; i++)
				if ((m & (1 << i)) != 0) union |= cells[i]._possibilities._bits;
			masks.add(Integer.valueOf(m));
			unions.add(Integer.valueOf(union));
		}
		return masks.size();
	}

	private static void addCells(GridModel.CellSet set, CellModel[] cells, int mask) {
		set.clear();
		for (int i = 0; mask != 0; i++, mask >>= 1)
			if ((mask & 1) != 0) set.add(cells[i]);
	}

	/**
	 * Fills p.removeFrom with the cells of the line and of the box outside the pattern that
	 * hold a candidate their part gives away; true when there is any.
	 */
	private boolean findRemovals(Pattern p) {
		p.removeFrom.clear();
		for (int k = 0; k < 2; k++) {
			AbstractConstraint area = (k == 0) ? p.line : p.box;
			MyBitSet elim = (k == 0) ? p.lineElim : p.boxElim;
			for (Iterator it = area._unsolvedCells.iterator(); it.hasNext(); ) {
				CellModel cell = (CellModel) it.next();
				if (p.cells.contains(cell) || p.lineCells.contains(cell) || p.boxCells.contains(cell))
					continue;
				if (cell._possibilities.intersects(elim)) p.removeFrom.add(cell);
			}
		}
		return !p.removeFrom.isEmpty();
	}

	/**
	 * Looks at every box and line crossing and keeps the smallest pattern that removes
	 * something. Modes 0 and 4 highlight it, 1 and 2 give clues, 3 removes the candidates.
	 */
	public boolean runInMode(int mode) throws GridModel.ConflictException {
		GridModel grid = _doc._grid;
		if (grid._blocks == null) return false;
		int gridSize = grid._gridSize;
		int maxSize = 3 * gridSize;
		if (_maxSize < maxSize && _maxSize > 1 && mode != 4) maxSize = _maxSize;
		int minSize = _minSize;

		ArrayList lines = new ArrayList();
		if (grid._rows != null) lines.addAll(grid._rows._constraints);
		if (grid._columns != null) lines.addAll(grid._columns._constraints);

		Pattern best = null, scratch = new Pattern();
		GridModel.CellSet inter = grid.newCellSet(), restLine = grid.newCellSet(), restBox = grid.newCellSet();
		CellModel[] interArr = new CellModel[gridSize], lineArr = new CellModel[gridSize], boxArr = new CellModel[gridSize];
		ArrayList cMasks = new ArrayList(), cUnions = new ArrayList();
		ArrayList lMasks = new ArrayList(), lUnions = new ArrayList();
		ArrayList bMasks = new ArrayList(), bUnions = new ArrayList();

		for (Iterator bt = grid._blocks._constraints.iterator(); bt.hasNext(); ) {
			AbstractConstraint box = (AbstractConstraint) bt.next();
			for (Iterator lt = lines.iterator(); lt.hasNext(); ) {
				AbstractConstraint line = (AbstractConstraint) lt.next();
				inter.setSet(box._unsolvedCells);
				inter.retainAll(line._unsolvedCells);
				if (inter.size() < 2) continue;
				restLine.setSet(line._unsolvedCells);
				restLine.removeAll(box._cells);
				restBox.setSet(box._unsolvedCells);
				restBox.removeAll(line._cells);
				if (restLine.isEmpty() || restBox.isEmpty()) continue;
				int numInter = inter.size(), numLine = restLine.size(), numBox = restBox.size();
				inter.toArray(interArr);
				restLine.toArray(lineArr);
				restBox.toArray(boxArr);
				int nc = subsets(interArr, numInter, numInter, 2, cMasks, cUnions);
				int nl = subsets(lineArr, numLine, Math.max(0, maxSize - 3), 1, lMasks, lUnions);
				int nb = subsets(boxArr, numBox, Math.max(0, maxSize - 3), 1, bMasks, bUnions);
				for (int ic = 0; ic < nc; ic++) {
					int n = MyNumSet.count(((Integer) cMasks.get(ic)).intValue());
					int v = ((Integer) cUnions.get(ic)).intValue();
					if (MyNumSet.count(v) < n + 2) continue;
					for (int il = 0; il < nl; il++) {
						int d = ((Integer) lUnions.get(il)).intValue();
						int a = MyNumSet.count(((Integer) lMasks.get(il)).intValue());
						// In a pattern each candidate takes one cell, and those of D outside V
						// only fit in the line set: no more of them than its cells.
						if ((d & v) == 0 || MyNumSet.count(d & ~v) > a) continue;
						for (int ib = 0; ib < nb; ib++) {
							int e = ((Integer) bUnions.get(ib)).intValue();
							int b = MyNumSet.count(((Integer) bMasks.get(ib)).intValue());
							if ((e & v) == 0 || (e & d) != 0 || MyNumSet.count(e & ~v) > b) continue;
							int size = n + a + b;
							if (size < minSize || size > maxSize
								|| (best != null && size >= best.size)
								|| MyNumSet.count(v | d | e) != size) continue;
							scratch.box = box;
							scratch.line = line;
							scratch.size = size;
							addCells(scratch.cells, interArr, ((Integer) cMasks.get(ic)).intValue());
							addCells(scratch.lineCells, lineArr, ((Integer) lMasks.get(il)).intValue());
							addCells(scratch.boxCells, boxArr, ((Integer) bMasks.get(ib)).intValue());
							scratch.poss.setSet(v);
							scratch.lineElim.setSet((v | d) & ~e);
							scratch.boxElim.setSet((v | e) & ~d);
							if (!findRemovals(scratch)) continue;
							Pattern swap = best;
							best = scratch;
							scratch = (swap != null) ? swap : new Pattern();
						}
					}
				}
			}
		}
		if (best == null) return false;

		switch (mode) {
			case 0:
			case 4:
				GridModel.CellSet patternCells = grid.newCellSet(best.cells);
				patternCells.addAll(best.lineCells);
				patternCells.addAll(best.boxCells);
				_doc.mGridView.highlightCells(patternCells);
				_doc.mGridView.highlightCells(best.removeFrom, 2, false);
				bigClueMsg(best);
				break;
			case 1:
				clueMsg(best);
				break;
			case 2:
				bigClueMsg(best);
				break;
			case 3:
				for (Iterator it = best.removeFrom.iterator(); it.hasNext(); ) {
					CellModel cell = (CellModel) it.next();
					if (best.line._cells.contains(cell)) cell.removePossibilities(best.lineElim);
					if (best.box._cells.contains(cell)) cell.removePossibilities(best.boxElim);
				}
				solveMsg(best);
				_numSolve++;
				break;
		}
		return true;
	}
}
