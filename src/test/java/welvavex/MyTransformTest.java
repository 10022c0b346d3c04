/*
 * Tests the grid transforms. For each of the eight transform kinds, a 4x4 grid with one given and
 * a two-cell cage must end with both at the places in EXPECTED. The cage must still hold the
 * grid's own cell objects and have its cached area moved. Further tests pin how a 5x3 transform
 * maps sizes and bounds, and which symmetry sets the seeded random choice may return. The last
 * test checks that DLXGenerator keeps a symmetry stored in Prefs.
 */
package welvavex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MyTransformTest {

    /** {row, column} on a 4x4 grid of the given (0,1) and the cage (0,0),(1,0) after each kind. */
    static final int[][][] EXPECTED = {
        {{0, 1}, {0, 0}, {1, 0}},   // 0 identity
        {{0, 2}, {0, 3}, {1, 3}},   // 1 left-right mirror
        {{3, 1}, {3, 0}, {2, 0}},   // 2 up-down mirror
        {{3, 2}, {3, 3}, {2, 3}},   // 3 half turn
        {{1, 0}, {0, 0}, {0, 1}},   // 4 transposition
        {{1, 3}, {0, 3}, {0, 2}},   // 5 quarter turn clockwise
        {{2, 0}, {3, 0}, {3, 1}},   // 6 quarter turn counter-clockwise
        {{2, 3}, {3, 3}, {3, 2}},   // 7 anti-diagonal reflection
    };

    @Test
    void affineTransformMovesGivensAndCages() throws Exception {
        for (byte kind = 0; kind < 8; kind++) {
            GridModel grid = new GridModel(4);
            // The given value 2 at (0,1) is what must be found at its new place.
            grid.getCellAtRowColumn(0, 1).setValueState(2, CellModel.STATE_GIVEN);
            grid.addCellToCage(grid.getCellAtRowColumn(0, 0), "cage", 3);
            grid.addCellToCage(grid.getCellAtRowColumn(1, 0), "cage", 3);
            // The cage is the grid's only sum cage, so it is entry 0.
            AbstractConstraint cage = (AbstractConstraint)grid.getSumCages().get(0);
            cage.getArea(); // so that the area itself is transformed, not rebuilt

            grid.affineTransform(kind);

            // For kind 5, a clockwise quarter turn, (r, c) goes to (c, 3 - r): the given (0,1)
            // lands at (1,3), and the cage cells go to (0,3) and (0,2).
            int[][] exp = EXPECTED[kind];
            CellModel given = grid.getCellAtRowColumn(exp[0][0], exp[0][1]);
            assertTrue(given.isGiven(), "kind " + kind);
            assertEquals(2, given._value);
            // Exactly one given afterwards: the transform neither copies nor drops givens.
            assertEquals(1, grid.numGivens());
            Set<String> cells = new HashSet<>();
            for (Iterator it = cage._cells.iterator(); it.hasNext();) {
                CellModel c = (CellModel)it.next();
                // assertSame checks that each cage cell is the grid's cell object at its new row
                // and column, not a stale one.
                assertSame(c, grid.getCellAtRowColumn(c._row, c._column));
                cells.add(c._row + "," + c._column);
            }
            assertEquals(Set.of(exp[1][0] + "," + exp[1][1], exp[2][0] + "," + exp[2][1]), cells, "kind " + kind);
            Rectangle bounds = cage.getArea().getBounds();
            // Rectangle takes x as column and y as row. Cells in one row give width 2 and height
            // 1; for kind 4, (0,0) and (0,1) give Rectangle(0, 0, 2, 1).
            assertEquals(new Rectangle(Math.min(exp[1][1], exp[2][1]), Math.min(exp[1][0], exp[2][0]),
                    exp[1][0] == exp[2][0] ? 2 : 1, exp[1][0] == exp[2][0] ? 1 : 2), bounds, "kind " + kind);
        }
    }

    @Test
    void kindsMapNonSquareBoundsAndSizes() {
        // 5 wide, 3 high: the mirrors keep the size, the diagonal kinds swap it.
        byte[] size = new MyTransform((byte)1, 5, 3).transformSize(5, 3, null);
        // Kind 1 is pinned as {-5, 3} including the sign; for kind 5 only the magnitudes are
        // compared.
        assertArrayEquals(new byte[] {-5, 3}, size);
        size = new MyTransform((byte)5, 5, 3).transformSize(5, 3, null);
        assertEquals(3, Math.abs(size[0]));
        assertEquals(5, Math.abs(size[1]));

        // On a 5-wide, 3-high grid a half turn maps column c to 4 - c and row r to 2 - r.
        MyTransform halfTurn = new MyTransform((byte)3, 5, 3);
        byte[] dst = new byte[4];
        // the middle column maps onto itself
        assertEquals(0, halfTurn.testTransformBounds(new byte[] {2, 0, 3, 3}, dst));
        // columns 1..2, rows 0..1 go to columns 2..3, rows 1..2: overlapping
        assertEquals(1, halfTurn.testTransformBounds(new byte[] {1, 0, 3, 2}, dst));
        assertArrayEquals(new byte[] {2, 1, 4, 3}, dst);
        // the top-left cell goes to the bottom-right corner
        assertEquals(2, halfTurn.testTransformBounds(new byte[] {0, 0, 1, 1}, dst));
        assertArrayEquals(new byte[] {4, 2, 5, 3}, dst);
    }

    @Test
    void chooseRandomSymmetriesPicksOnlyAllowedInfos() {
        // A fixed seed makes the random symmetry choices repeatable from run to run.
        WelvaVex.random = new java.util.Random(1);
        assertTrue(MyTransform.chooseRandomSymmetries(1).isEmpty());
        assertTrue(MyTransform.chooseRandomSymmetries(0).isEmpty());
        // Info 3 allows kind 3 (half turn); info 7 allows kinds 3, 5 and 6, the half turn plus
        // both quarter turns.
        int mask = (1 << 3) | (1 << 7);
        for (int i = 0; i < 20; i++) {
            MyBitSet kinds = MyTransform.chooseRandomSymmetries(mask);
            assertTrue(kinds.isEqualTo(1 << 3) || kinds.isEqualTo((1 << 3) | (1 << 5) | (1 << 6)), kinds.toString());
        }
        // non-square grids drop 0x3b0: what stays never swaps width and height
        for (int i = 0; i < MyTransform.SymmetriesInfos.length; i++)
            if ((0x3b0 & (1 << i)) == 0)
                assertTrue(MyTransform.SymmetriesInfos[i].symmetry.subsetOf(0x0f), "info " + i);
    }

    @Test
    void generatedGivensKeepTheChosenSymmetry() throws Exception {
        // SymmetriesInfos 1: left-right mirror; 7: quarter turns
        int[] infos = {1, 7};
        // The stored symmetry is removed in finally, so later generator runs start without it.
        try {
            for (int info : infos) {
                GridModel grid = new GridModel(9);
                grid.makeRectangularBlocks(3, 3);
                GeneratorSettingsTest.frameFor(grid);
                // One bit selects a single SymmetriesInfos entry for the generator.
                Prefs.putInt("givens.symmetries", 1 << info);
                DLXGenerator generator = new DLXGenerator(grid, false);
                generator.run();
                assertTrue(generator.verified);
                assertTrue(grid.numGivens() > 0);
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {
                        if (!grid.getCellAtRowColumn(r, c).isGiven())
                            continue;
                        // A left-right mirror sends column c to 8 - c in the same row.
                        if (info == 1)
                            assertTrue(grid.getCellAtRowColumn(r, 8 - c).isGiven(), r + "," + c);
                        else  // turned clockwise a quarter
                            assertTrue(grid.getCellAtRowColumn(c, 8 - r).isGiven(), r + "," + c);
                    }
                }
            }
        } finally {
            Prefs.remove("givens.symmetries");
        }
    }
}
