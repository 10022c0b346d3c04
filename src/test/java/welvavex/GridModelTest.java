package welvavex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GridModelTest {

	/** A 9x9 killer: cage 1 (sum 3) on r1c1 and r1c2, cage 2 without a sum on r2c1. */
	private static GridModel killer() {
		GridModel grid = new GridModel(9);
		grid.addCellToCage(grid.getCellAtRowColumn(0, 0), Integer.valueOf(1), 3);
		grid.addCellToCage(grid.getCellAtRowColumn(0, 1), Integer.valueOf(1), 3);
		grid.addCellToCage(grid.getCellAtRowColumn(1, 0), Integer.valueOf(2), 0);
		return grid;
	}

	private static AbstractConstraint cage(GridModel grid, int key) {
		return (AbstractConstraint) grid.getSumCagesCollection()._constraintsById.get(Integer.valueOf(key));
	}

	@Test
	void cagesAddedCellByCellHoldTheirCellsAndSums() {
		GridModel grid = killer();
		assertTrue(grid.hasSumCages());
		assertEquals(2, grid.getSumCages().size());
		AbstractConstraint cage1 = cage(grid, 1);
		assertEquals(3, cage1.getSum());
		assertEquals(grid.newCellSet(Arrays.asList(grid.getCellAtRowColumn(0, 0), grid.getCellAtRowColumn(0, 1))),
			cage1._cells);
		// the cells know their cage, so solvers reach it from the cell
		assertTrue(grid.getCellAtRowColumn(0, 1)._constraints.contains(cage1));
		assertEquals(0, cage(grid, 2).getSum());
	}

	@Test
	void aCageWithoutSumIsAZeroCageAndIsRemoved() {
		GridModel grid = killer();
		CellModel lone = grid.getCellAtRowColumn(1, 0);
		AbstractConstraint zero = cage(grid, 2);
		assertTrue(grid.hasZeroCages());
		assertTrue(grid.removeZeroCages());
		assertFalse(grid.hasZeroCages());
		assertEquals(1, grid.getSumCages().size());
		assertNull(cage(grid, 2));
		assertFalse(lone._constraints.contains(zero));
		assertFalse(grid.removeZeroCages());
	}

	@Test
	void serializingKeepsCellsGivensAndCages() throws Exception {
		GridModel grid = killer();
		grid.getCellAtRowColumn(4, 4).setValueState(6, CellModel.STATE_GIVEN);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(grid);
		}
		GridModel copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy = (GridModel) in.readObject();
		}
		assertEquals(81, copy._numCells);
		assertEquals(1, copy.numGivens());
		CellModel given = copy.getCellAtRowColumn(4, 4);
		assertTrue(given.isGiven());
		assertEquals(6, given._value);
		assertEquals(2, copy.getSumCages().size());
		AbstractConstraint cage1 = cage(copy, 1);
		assertEquals(3, cage1.getSum());
		assertTrue(cage1._cells.contains(copy.getCellAtRowColumn(0, 0)));
		assertTrue(cage1._cells.contains(copy.getCellAtRowColumn(0, 1)));
		assertEquals(2, cage1._cells.size());
		assertTrue(copy.hasZeroCages());
	}

	@Test
	void addingAllCellsOfAGridWithVoidCellsReportsNoChangeWhenAllArePresent() {
		GridModel grid = new GridModel(9, null, null,
			OverlappingVariant.getOverlappingVariant(OverlappingVariant.DOUBLE_DOKU_VARIANT_ID));
		assertTrue(grid.hasVoidCells());
		GridModel.CellSet cells = grid.newCellSet();
		assertTrue(cells.addAll(Arrays.asList(grid._cells)));
		assertEquals(grid._numCells, cells.size());
		assertFalse(cells.addAll(Arrays.asList(grid._cells)));
		assertEquals(grid._numCells, cells.size());
	}

	/** A renban on r6c1 onwards, added as Design > Add Renban does. */
	private static GridModel renbanOnRow6(int numCells) throws Exception {
		// the solver names the renban with the window's resources
		DocFrame.CellRefNotation = DocFrame.CellRefNotations[0];
		DocFrame.initResBundles();
		GridModel grid = new GridModel(9);
		GridModel.CellSet cells = grid.newCellSet();
		for (int col = 0; col < numCells; col++)
			cells.add(grid.getCellAtRowColumn(5, col));
		grid.addRenban(cells);
		return grid;
	}

	@Test
	void aValueSetInARenbanLeavesTheRunsThroughIt() throws Exception {
		boolean oldPropagate = DocFrame.autoPropagateConstraints;
		DocFrame.autoPropagateConstraints = true;	// the window's default
		try {
			GridModel grid = renbanOnRow6(4);
			// as the window does on typing 5
			grid.getCellAtRowColumn(5, 0).setIntValueAndCheck(4);
			MyBitSet runsThrough5 = new MyBitSet();
			for (int value : new int[] {1, 2, 3, 5, 6, 7})
				runsThrough5.add(value);	// 2 3 4 6 7 8
			for (int col = 1; col < 4; col++)
				assertEquals(runsThrough5, grid.getCellAtRowColumn(5, col).getPossibilities());

			// 9 is in no two-cell run through 5
			GridModel pair = renbanOnRow6(2);
			pair.getCellAtRowColumn(5, 0).setIntValueAndCheck(4);
			assertThrows(GridModel.ConflictException.class,
				() -> pair.getCellAtRowColumn(5, 1).setIntValueAndCheck(8));
		} finally {
			DocFrame.autoPropagateConstraints = oldPropagate;
		}
	}
}
