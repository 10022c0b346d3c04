package welvavex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDType1Font;

class GridReaderTest {

	/** Reads the text in the calling thread, as the window's Paste does. */
	static GridModel readGrid(String text) throws Exception {
		GridReader reader = new GridReader(text);
		reader.run();
		if (reader.getException() != null)
			throw reader.getException();
		return reader.getGrid();
	}

	@BeforeAll
	static void bundles() {
		// kenken cages name their cells with the window's resources
		DocFrame.CellRefNotation = DocFrame.CellRefNotations[0];
		DocFrame.initResBundles();
	}

	private static void given(GridModel grid, int row, int col, int value) {
		grid.getCellAtRowColumn(row, col).setValueState(grid.bitForNumber(value), CellModel.STATE_GIVEN);
	}

	private static void cage(GridModel grid, int id, int sum, int... cells) {
		for (int i : cells)
			grid.addCellToCage(grid._cells[i], Integer.valueOf(id), sum);
	}

	private static void kenken(GridModel grid, CageOperator op, int result, int... cells) throws Exception {
		List<CellModel> list = new ArrayList<>();
		for (int i : cells)
			list.add(grid._cells[i]);
		AbstractConstraint c = op.createConstraint(grid, grid.newCellSet(list), Long.valueOf(result), null);
		grid.getMakeConstraintsCollection(GridModel.KENKEN_ID).addConstraint(c);
		c.applyConstraint(false);
	}

	/** Each constraint as its cell indexes, operator and result. */
	private static Set<String> describe(ConstraintsCollection cc) {
		Set<String> set = new HashSet<>();
		if (cc != null)
			for (Object o : cc._constraints) {
				AbstractConstraint c = (AbstractConstraint) o;
				StringBuilder s = new StringBuilder();
				for (CellModel cell : (Iterable<CellModel>) c._cells)
					s.append(cell._index).append(',');
				set.add(s + " " + c.getOperatorStr(true) + c.getResultStr());
			}
		return set;
	}

	private static void assertSameGrid(GridModel expected, GridModel actual) {
		assertEquals(expected._gridWidth, actual._gridWidth);
		assertEquals(expected._gridHeight, actual._gridHeight);
		assertSame(expected._overlapVariant, actual._overlapVariant);
		for (int i = 0; i < expected._cells.length; i++) {
			CellModel e = expected._cells[i], a = actual._cells[i];
			assertEquals(e == null, a == null, "void cell " + i);
			if (e != null) {
				assertEquals(e.isGiven(), a.isGiven(), "given " + i);
				if (e.isGiven())
					assertEquals(e._value, a._value, "value " + i);
			}
		}
		assertEquals(expected.hasRectangularBlocks(), actual.hasRectangularBlocks());
		assertEquals(describe(expected._blocks), describe(actual._blocks));
		assertEquals(describe(expected._cages), describe(actual._cages));
		assertEquals(describe(expected._kenken), describe(actual._kenken));
		assertEquals(expected.hasMainDiagonals(), actual.hasMainDiagonals());
	}

	@Test
	void plainGivensReadBackInEveryLayout() throws Exception {
		GridModel sudoku = new GridModel(9);
		sudoku.makeRectangularBlocks(0, 0);
		given(sudoku, 0, 0, 5);
		given(sudoku, 4, 7, 9);
		given(sudoku, 8, 8, 1);
		sudoku.metaData.put(Character.valueOf('T'), "A title");
		for (String text : new String[] { sudoku.toDefinitionString(true, true),
				sudoku.toDefinitionString(false, true), sudoku.toDefinitionString(false, false) })
			assertSameGrid(sudoku, readGrid(text));
		assertEquals("A title", readGrid(sudoku.toDefinitionString(true, true)).metaData.get('T'));

		// without blocks the grid is written space separated
		GridModel latin = new GridModel(6);
		given(latin, 2, 3, 6);
		assertSameGrid(latin, readGrid(latin.toDefinitionString(true, false)));
	}

	@Test
	void overlappingGivensFindTheirVariant() throws Exception {
		GridModel samurai = new GridModel(9, null, null, OverlappingVariant.getOverlappingVariant("samurai"));
		samurai.makeRectangularBlocks(0, 0);
		given(samurai, 0, 0, 3);
		given(samurai, 7, 7, 4); // shared by two subgrids
		given(samurai, 20, 20, 8);
		// the boxed board with its void cells, and one line per subgrid
		assertSameGrid(samurai, readGrid(samurai.toDefinitionString(true, false)));
		assertSameGrid(samurai, readGrid(samurai.toDefinitionString(false, false)));

		// a board without void cells, whose 3x3 blocks do not fit a 12x12 grid
		GridModel butterfly = new GridModel(9, null, null, OverlappingVariant.getOverlappingVariant("butterfly"));
		butterfly.makeRectangularBlocks(0, 0);
		given(butterfly, 11, 11, 8);
		assertSameGrid(butterfly, readGrid(butterfly.toDefinitionString(true, true)));

		// colon cages: a shared cell outside every cage gets another id on each line; one in a cage tells the variant
		GridModel wing = new GridModel(9, null, null, OverlappingVariant.getOverlappingVariant("wing-3"));
		wing.makeRectangularBlocks(0, 0);
		OverlappingVariant.SubGrid last = wing._overlapVariant._subGrids[2];
		cage(wing, 1, 3, wing.getCellAtRowColumn(last, 0, 0)._index, wing.getCellAtRowColumn(last, 0, 1)._index);
		assertSameGrid(wing, readGrid(wing.toDefinitionString(true, true)));
	}

	@Test
	void killerReadsBackAsArrowsAndAsColonCages() throws Exception {
		GridModel killer = new GridModel(9);
		killer.makeRectangularBlocks(0, 0);
		// three cells a cage along each row, but r9c9 left out of every cage
		for (int i = 0; i < 80; i += 3)
			if (i < 78)
				cage(killer, i / 3 + 1, 6 + (i % 40), i, i + 1, i + 2);
		cage(killer, 27, 11, 78, 79);
		String arrows = killer.toDefinitionString(true, true);
		assertEquals(81, arrows.trim().length());
		assertSameGrid(killer, readGrid(arrows));

		killer.makeMainDiagonals();
		String colons = killer.toDefinitionString(false, false);
		assertTrue(colons.startsWith("3x3:d:k:"));
		assertSameGrid(killer, readGrid(colons));
	}

	@Test
	void readKillerStartsFromTheCandidatesOfItsCages() throws Exception {
		GridModel killer = new GridModel(9);
		killer.makeRectangularBlocks(0, 0);
		cage(killer, 1, 1, 20); // r3c3
		cage(killer, 2, 3, 0, 1);
		cage(killer, 3, 0, 30, 31); // a cage without a sum limits nothing
		for (String text : new String[] { killer.toDefinitionString(true, true), killer.toDefinitionString(false, false) }) {
			GridModel grid = readGrid(text);
			assertEquals("1", grid._cells[20].getPossibilities().toString(), text);
			assertEquals("12", grid._cells[0].getPossibilities().toString(), text);
			assertEquals("12", grid._cells[1].getPossibilities().toString(), text);
			assertEquals("123456789", grid._cells[30].getPossibilities().toString(), text);
		}
	}

	@Test
	void jigsawAndKenkenReadBackFromTheOperatorFormat() throws Exception {
		GridModel jigsaw = new GridModel(4);
		for (int[] block : new int[][] { { 0, 1, 4, 8 }, { 2, 3, 7, 11 }, { 5, 6, 9, 10 }, { 12, 13, 14, 15 } }) {
			List<CellModel> cells = new ArrayList<>();
			for (int i : block)
				cells.add(jigsaw._cells[i]);
			jigsaw.addIrregularBlock(cells);
		}
		given(jigsaw, 1, 1, 2);
		String text = jigsaw.toDefinitionString(true, true);
		assertTrue(text.startsWith("SumoCueV1=0J0"));
		assertSameGrid(jigsaw, readGrid(text));
		// with cages the format holds no givens
		jigsaw.removeGivens();
		cage(jigsaw, 1, 7, 2, 3);
		cage(jigsaw, 2, 3, 12, 13);
		assertSameGrid(jigsaw, readGrid(jigsaw.toDefinitionString(true, true)));

		GridModel ken = new GridModel(4);
		ken.makeMainDiagonals();
		kenken(ken, CageOperator.OPER_SUM, 3, 0, 1);
		kenken(ken, CageOperator.OPER_DIFFERENCE, 1, 2, 3);
		kenken(ken, CageOperator.OPER_PRODUCT, 8, 4, 8);
		kenken(ken, CageOperator.OPER_QUOTIENT, 2, 5, 6);
		kenken(ken, CageOperator.OPER_SINGLE_CELL, 3, 7);
		kenken(ken, CageOperator.OPER_SUM, 10, 9, 10, 13, 14);
		text = ken.toDefinitionString(true, true);
		assertTrue(text.startsWith("SquareWisdomV1D=3+0"));
		assertSameGrid(ken, readGrid(text));
	}

	/** A 4x4 killer page: a title, the grid lines, dashed cage borders, then the sums. */
	private static byte[] killerPdf(int[][] cageOf, int[][] sums) throws Exception {
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(doc, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 12);
		cs.moveTextPositionByAmount(100, 700);
		cs.drawString("Killer 1");
		cs.endText();
		float x0 = 100, y0 = 200, cell = 60; // bottom left corner
		StringBuilder ops = new StringBuilder();
		for (int i = 0; i <= 4; i++)
			ops.append(x0 + i * cell).append(' ').append(y0).append(" m ").append(x0 + i * cell).append(' ')
				.append(y0 + 4 * cell).append(" l S\n");
		for (int i = 0; i <= 4; i++)
			ops.append(x0).append(' ').append(y0 + i * cell).append(" m ").append(x0 + 4 * cell).append(' ')
				.append(y0 + i * cell).append(" l S\n");
		ops.append("[3 2] 0 d\n");
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) {
				float left = x0 + c * cell, top = y0 + (4 - r) * cell;
				// inset segments over the middle of each side that bounds the cage
				if (r == 0 || cageOf[r - 1][c] != cageOf[r][c])
					line(ops, left + 20, top - 5, left + 40, top - 5);
				if (r == 3 || cageOf[r + 1][c] != cageOf[r][c])
					line(ops, left + 20, top - 55, left + 40, top - 55);
				if (c == 0 || cageOf[r][c - 1] != cageOf[r][c])
					line(ops, left + 5, top - 20, left + 5, top - 40);
				if (c == 3 || cageOf[r][c + 1] != cageOf[r][c])
					line(ops, left + 55, top - 20, left + 55, top - 40);
			}
		cs.appendRawCommands(ops.toString());
		for (int[] s : sums) {
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 8);
			cs.moveTextPositionByAmount(x0 + s[1] * cell + 8, y0 + (4 - s[0]) * cell - 14);
			cs.drawString(Integer.toString(s[2]));
			cs.endText();
		}
		cs.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		doc.save(bytes);
		doc.close();
		return bytes.toByteArray();
	}

	private static void line(StringBuilder ops, float x1, float y1, float x2, float y2) {
		ops.append(x1).append(' ').append(y1).append(" m ").append(x2).append(' ').append(y2).append(" l S\n");
	}

	@Test
	void pdfKillerReadsToItsCagesAndSums() throws Exception {
		int[][] cageOf = { { 1, 1, 2, 2 }, { 3, 1, 2, 4 }, { 3, 5, 5, 4 }, { 3, 6, 6, 6 } };
		int[][] sums = { { 0, 0, 6 }, { 0, 2, 7 }, { 1, 0, 8 }, { 1, 3, 5 }, { 2, 1, 4 }, { 3, 1, 7 } };
		GridReader reader = new GridReader(new ByteArrayInputStream(killerPdf(cageOf, sums)), "killer.pdf");
		reader.run();
		assertNull(reader.getException());
		GridModel grid = reader.getGrid();
		assertEquals(4, grid._gridSize);
		assertTrue(grid.hasRectangularBlocks());
		Set<String> expected = new HashSet<>();
		for (int[] s : sums) {
			StringBuilder cells = new StringBuilder();
			for (int i = 0; i < 16; i++)
				if (cageOf[i / 4][i % 4] == cageOf[s[0]][s[1]])
					cells.append(i).append(',');
			expected.add(cells + " +" + s[2]);
		}
		assertEquals(expected, describe(grid._cages));
		// the cage of 4 on r3c2 and r3c3 leaves them 1 and 3
		assertEquals("13", grid._cells[9].getPossibilities().toString());
		assertEquals("Killer 1", grid.metaData.get('D'));
	}

	@Test
	void savedGridAndLayoutGridReadBack() throws Exception {
		GridModel grid = new GridModel(9);
		grid.makeRectangularBlocks(0, 0);
		grid.makeMainDiagonals();
		given(grid, 3, 3, 7);
		cage(grid, 4, 15, 0, 1, 9);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(grid);
		out.close();
		GridReader reader = new GridReader(new ByteArrayInputStream(bytes.toByteArray()), "grid.sud");
		reader.run();
		assertSameGrid(grid, reader.getGrid());

		// plain givens pasted into the layout keep its diagonals, and lose its cages and givens
		reader = new GridReader(".....3..." + "........." .repeat(8));
		reader.setLayout(grid);
		reader.run();
		GridModel pasted = reader.getGrid();
		assertTrue(pasted.hasMainDiagonals());
		assertFalse(pasted.hasSumCages());
		assertEquals(1, pasted.numGivens());
		assertTrue(pasted.getCellAtRowColumn(0, 5).isGiven());
	}

	@Test
	void malformedTextGivesGridReaderException() {
		for (String text : Arrays.asList("hello world", "SumoCueV1=1J0+7J0", "SquareWisdomV1=3+0=0=0" + "=0".repeat(13) + "+99",
				"3x3:k:1:2:3:", "1234\n12\n", "^^^" + "1".repeat(78), "12.4\n2x14\n....\n....\n"))
			assertThrows(GridReader.GridReaderException.class, () -> readGrid(text), text);
	}
}
