/*
 * Finds, in a nine-by-nine Latin-square puzzle with overlapping sub-grids, a row or column where
 * two sub-grids overlap on six cells, so that the three cells each sub-grid has outside the
 * overlap must hold the same set of values. runInMode visits each pair of sub-grids once and
 * gathers the two outer three-cell segments with the union of their candidates. It stops at the
 * first pair whose unions differ and that is not already linked. The run mode then picks a
 * highlight, a short or detailed clue, or, in mode 3, two linked SameSetConstraints that are
 * registered with the grid and applied at once.
 */
package welvavex;

import java.io.Serializable;
import java.util.HashSet;

public class TwinNonetsSolver extends AbstractSolver implements Serializable {

	public static final String helpPage =
		"jigsawTechniques.html#twin_nonets";
	
	public static final String[] enabledKeys =
	{
		"rows",
		"columns"
	};

	static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getName()
	 */
	public String getName()
	{
		return WelvaVex.getResString("TwinNonetsSolverName");
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getDefaultID()
	 */
	public String getDefaultID()
	{
		return "TWN";
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getHelpPage()
	 */
	public String getHelpPage()
	{
		return helpPage;
	}

	/**
	 * Builds the solve text from the TwinNonetsSolveMsg resource. The area label names the row
	 * (bRow true) or the column of cellsL's first cell, which every cell of the segment shares,
	 * and it is followed by both segments' cell lists.
	 */
	StringBuffer getSolveMsg(
		boolean		bRow,
		GridModel.CellSet		cellsL, 
		GridModel.CellSet	cellsC)
	{
		ParamString	s = new ParamString("TwinNonetsSolveMsg");
		ParamString	s2 = new ParamString(DocFrame.resbundle,
			(bRow) ? "rowsLabel" : "columnsLabel");
		CellModel cell = cellsL.firstCell();
		s2.replaceFirst("_IDX_", (bRow)
			? GridModel.stringForRow(cell._row) 
			: GridModel.stringForColumn(cell._column));
		s.replaceFirst("_AREA_", s2.toString());
		s.replaceFirst("_CELLS1_", _doc._grid.getCellsListLabel(cellsL).toString());
		s.replaceFirst("_CELLS2_", _doc._grid.getCellsListLabel(cellsC).toString());
		
		return s.strBuf;
	}

	public void solveMsg(
		boolean	bRow,
		GridModel.CellSet	cellsL, 
		GridModel.CellSet	cellsC)
	{
		_doc.addLogString(getSolveMsg(bRow, cellsL, cellsC));
	}

	public void bigClueMsg(
		boolean	bRow,
		GridModel.CellSet	cellsL, 
		GridModel.CellSet	cellsC)
	{
		_doc.setClueMessage(getSolveMsg(bRow, cellsL, cellsC).toString());
	}

	/**
	 * Gives a short clue that names only the rows or columns collection and the count nb;
	 * runInMode passes the segment size, which is 3 on each hit.
	 */
	public void clueMsg(boolean bRow, int nb)
	{
		ParamString		s = new ParamString("TwinNonetsClueMsg");
		s.replaceFirst("_AREA_", _doc._grid
			.getConstraintsCollection((bRow) ? "rows" : "columns")
			.getDisplayName());
		s.replaceFirst("_COUNT_", Integer.toString(nb));

		_doc.setClueMessage(s.toString());
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#cantSolveMsg()
	 */
	public void cantSolveMsg()
	{
		_doc.setWarningMessage(WelvaVex.getResString("TwinNonetsCantSolveMsg"));
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#isEnabled()
	 */
	public boolean isEnabled()
	{
		// Covers only part of runInMode's checks, so a grid that passes here can still make
		// runInMode return false when it has no overlap variant or is not nine wide.
		return _doc._grid.hasSubGrids() && _doc._grid.isKindOfLatinSquare();
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#runInMode(int)
	 */
	public boolean runInMode(int runMode) 
		throws GridModel.ConflictException
	{
		final GridModel	grid = _doc._grid; 
		final OverlappingVariant	olVar = grid._overlapVariant;
		if (olVar == null)		return false;
		if (!grid.isKindOfLatinSquare()) 
			return false;
		final int n0 = grid._gridSize;
		if (n0 != 9)	return false;

		final int m = 3;	// sub-grid inner size
		// Two sub-grids spanning nine cells overlap on six cells exactly when their offset along
		// that axis is m; the three cells each one has outside the overlap are the twin segments.
		final int c0 = n0 - m;	// overlapping column subset
		final OverlappingVariant.SubGrid[] subgs = olVar._subGrids;
		final int gc = subgs.length;
		
		// finding candidates
		GridModel.CellSet	cellsL = grid.newCellSet(),
						cellsC = grid.newCellSet();
		final MyBitSet	bitsL = new MyBitSet();
		final MyBitSet	bitsC = new MyBitSet();
		final boolean	withSameSets = grid.hasSameSets();

		// Each unordered pair is visited once, because i stops before the last sub-grid and j
		// starts after i; disjoined sub-grids are skipped on both sides.
		for (int i = 0; i < gc -1; i++)
		{
			OverlappingVariant.SubGrid	subgL = subgs[i];
			if (subgL instanceof OverlappingVariant.DisjoinedSubGrid)	continue;
			// These are the global bounds of the L sub-grid, its first and last row and column,
			// with n0 - 1 as the last local index.
			final int row0L = subgL.globalRow(0),
				row1L = subgL.globalRow(n0 - 1),
				col0L = subgL.globalColumn(0),
				col1L = subgL.globalColumn(n0 - 1);
			
			for (int j = i + 1; j < gc; j++)
			{
				final OverlappingVariant.SubGrid	subgC = subgs[j];
				if (subgC instanceof OverlappingVariant.DisjoinedSubGrid)	continue;
				
				final int row0C = subgC.globalRow(0),
					row1C = subgC.globalRow(n0 - 1),
					col0C = subgC.globalColumn(0),
					col1C = subgC.globalColumn(n0 - 1);
				
				// row overlapping
				final int row0 = Math.max(row0L, row0C),
					row1 = Math.min(row1L, row1C),
					col0 = Math.max(col0L, col0C),		// L. column (left)
					col1 = Math.min(col1L, col1C);		// R. column (right)
				
				// Left/Right on the same rows
				if (col1 - col0 + 1 == c0)
					for (int r = row0; r <= row1; r++) 
					{
						// The sets and bit sets are reused for every row, so they must be cleared
						// before gathering, or the size test would see earlier rows' cells.
						cellsL.clear();
						bitsL.clear();
						cellsC.clear();
						bitsC.clear();

						// cellsL always holds the left outer segment and cellsC the right one,
						// whichever sub-grid lies further left; the else branch swaps the roles of
						// L and C in the bounds.
						if (col0L < col0C)
						{
							for (int col = col0L; col < col0C; col++)
							{
								CellModel temp = grid.getCellAtRowColumn(r, col); 
								cellsL.add(temp);
								bitsL.unionSet(temp._possibilities);
							}
							for (int col = col1L + 1; col <= col1C; col++)
							{
								CellModel temp = grid.getCellAtRowColumn(r, col);
								cellsC.add(temp);
								bitsC.unionSet(temp._possibilities);
							}
						}
						else
						{
							for (int col = col0C; col < col0L; col++)
							{
								CellModel temp = grid.getCellAtRowColumn(r, col); 
								cellsL.add(temp);
								bitsL.unionSet(temp._possibilities);
							}
							for (int col = col1C + 1; col <= col1L; col++)
							{
								CellModel temp = grid.getCellAtRowColumn(r, col);
								cellsC.add(temp);
								bitsC.unionSet(temp._possibilities);
							}
						}
						
						// A hit needs two full three-cell segments whose candidate unions differ;
						// when the unions already match, the pair is passed over.
						if (cellsL.size() == m && cellsC.size() == m
							&& !bitsL.isEqualTo(bitsC))
						{							
							// skip pairs already linked by a same-set constraint
							if (withSameSets)
							{
								// Only the constraints on the first cell of cellsL are searched,
								// since a matching constraint must contain that cell; continue
								// moves to the next row, not to the next pair.
								boolean bReject = false;
								for (AbstractConstraint c : (HashSet<AbstractConstraint>) cellsL.firstCell()._constraints)
									if (c instanceof SameSetConstraint)
									{
										SameSetConstraint	ssc = (SameSetConstraint) c;
										if (cellsL.equals(ssc._cells)
											&& cellsC.equals(ssc._otherSet._cells))
										{
											bReject = true;
											break;
										}
									}
								if (bReject)	continue;
							}
			
							// Modes 0 and 4 highlight both segments, the second with style 2, and
							// fall through to the short clue; mode 1 gives only the short clue and
							// mode 2 the detailed clue. Mode 3 logs, adds the two
							// SameSetConstraints (c2 linked to c1) to the grid's same-sets
							// collection, applies them and counts the solve. Any other mode does
							// nothing but still returns true.
							switch(runMode)
							{
								case 0:
								case 4:
									_doc.mGridView.highlightCells(cellsL);
									_doc.mGridView.highlightCells(cellsC, 
										2, false);
									// drop thru
								case 1:
									clueMsg(true, cellsL.size());
									break;
								case 2:
									bigClueMsg(true, cellsL, cellsC);
									break;
								case 3:
									solveMsg(true, cellsL, cellsC);
									SameSetConstraint c1 = new SameSetConstraint(cellsL, grid);
									SameSetConstraint c2 = new SameSetConstraint(cellsC, grid, c1);
									ConstraintsCollection	ctc = grid.getSameSetsCollection();
									ctc.addConstraint(c1);
									ctc.addConstraint(c2);
									c1.applyConstraint(true);
									c2.applyConstraint(true);
									_numSolve++;
									break;
							}
							return true;	// Done because a Hit
						}
					}

				// Top/Bottom on the same columns
				if (row1 - row0 + 1 == c0)
					for (int col = col0; col <= col1; col++) 
					{
						cellsL.clear();
						bitsL.clear();
						cellsC.clear();
						bitsC.clear();
						
						if (row0L < row0C)
						{
							for (int row = row0L; row < row0C; row++)
							{
								CellModel temp = grid.getCellAtRowColumn(row, col);
								cellsL.add(temp);
								bitsL.unionSet(temp._possibilities);
							}
							for (int row = row1L + 1; row <= row1C; row++)
							{
								CellModel temp = grid.getCellAtRowColumn(row, col);
								cellsC.add(temp);
								bitsC.unionSet(temp._possibilities);
							}
						}
						else
						{
							for (int row = row0C; row < row0L; row++)
							{
								CellModel temp = grid.getCellAtRowColumn(row, col);
								cellsL.add(temp);
								bitsL.unionSet(temp._possibilities);
							}
							for (int row = row1C + 1; row <= row1L; row++)
							{
								CellModel temp = grid.getCellAtRowColumn(row, col);
								cellsC.add(temp);
								bitsC.unionSet(temp._possibilities);
							}
						}
						
						if (cellsL.size() == m && cellsC.size() == m
							&& !bitsL.isEqualTo(bitsC))
						{							
							// skip pairs already linked by a same-set constraint
							if (withSameSets)
							{
								boolean bReject = false;
								for (AbstractConstraint c : (HashSet<AbstractConstraint>) cellsL
									.firstCell()._constraints)
									if (c instanceof SameSetConstraint)
									{
										SameSetConstraint	ssc = (SameSetConstraint) c;
										if (cellsL.equals(ssc._cells)
											&& cellsC.equals(ssc._otherSet._cells))
										{
											bReject = true;
											break;
										}
									}
								if (bReject)	continue;
							}

							switch (runMode)
							{
								case 0:
								case 4:
									_doc.mGridView.highlightCells(cellsL);
									_doc.mGridView.highlightCells(cellsC, 
										2, false);
									// drop thru
								case 1:
									clueMsg(false, cellsL.size());
									break;
								case 2:
									bigClueMsg(false, cellsL, cellsC);
									break;
								case 3:
									solveMsg(false, cellsL, cellsC);
									SameSetConstraint c1 = new SameSetConstraint(cellsL, grid);
									SameSetConstraint c2 = new SameSetConstraint(cellsC, grid, c1);
									ConstraintsCollection	ctc = grid.getSameSetsCollection();
									ctc.addConstraint(c1);
									ctc.addConstraint(c2);
									c1.applyConstraint(true);
									c2.applyConstraint(true);
									_numSolve++;
									break;
							}
							return true;	// Done because a Hit
						}
					}
			}
		}
		return false;
	}
}
