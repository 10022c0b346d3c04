package welvavex;

import static org.junit.jupiter.api.Assertions.*;
import static welvavex.SolverTesting.*;

import org.junit.jupiter.api.Test;

/**
 * The chain, fish and wing techniques, each on an empty sudoku whose candidates were cut down
 * to one instance of its pattern: the deduction removes exactly what the pattern proves, and the
 * messages show the chain. Digit 1 (or the digits named) is the only one touched.
 */
class ChainSolversTest {

  /** The chain as StrongChain writes it, read from either end. */
  static void assertShowsChain(String text, GridModel g, int[][] ends, String links) {
    StringBuilder fwd = new StringBuilder(), back = new StringBuilder();
    for (int i = 0; i < ends.length; i++) {
      fwd.append(end(g, ends[i][0], ends[i][1], ends[i][2]));
      int[] e = ends[ends.length - 1 - i];
      back.append(end(g, e[0], e[1], e[2]));
      if (i < links.length()) {
        fwd.append(links.charAt(i));
        back.append(links.charAt(links.length() - 1 - i));
      }
    }
    assertTrue(text.contains(fwd) || text.contains(back), text + " should show " + fwd);
  }

  @Test
  void skyscraperRemovesTheDigitFromCellsSeeingBothRoofs() throws Exception {
    GridModel g = emptySudoku();
    digitInRowOnly(g, 1, 1, 1, 4);
    digitInRowOnly(g, 1, 5, 1, 6);
    Outcome o = solve(g, new SkyscraperSolver());
    assertEquals(set("r2c6-1", "r3c6-1", "r4c4-1", "r6c4-1"), o.removed());
    assertShowsChain(o.log(), g, new int[][] {{1, 1, 4}, {1, 1, 1}, {1, 5, 1}, {1, 5, 6}}, "=-=");
  }

  @Test
  void twoStringKiteJoinsARowAndAColumnThroughABox() throws Exception {
    GridModel g = emptySudoku();
    digitInRowOnly(g, 1, 1, 2, 7);
    digitInColumnOnly(g, 1, 1, 3, 8);
    Outcome o = solve(g, new TwoStringKiteSolver());
    assertEquals(set("r8c7-1"), o.removed());
    assertShowsChain(o.log(), g, new int[][] {{1, 1, 7}, {1, 1, 2}, {1, 3, 1}, {1, 8, 1}}, "=-=");
  }

  @Test
  void turbotFishChainsARowAndABox() throws Exception {
    GridModel g = emptySudoku();
    digitInRowOnly(g, 1, 1, 2, 7);
    for (int r = 7; r <= 9; r++)
      for (int c = 7; c <= 9; c++)
        if (!(r == 7 && c == 7) && !(r == 9 && c == 9))
          cell(g, r, c).removePossibility(0);
    Outcome o = solve(g, new TurbotFishSolver(2));
    assertEquals(set("r9c2-1"), o.removed());
    int[][] chain = {{1, 1, 2}, {1, 1, 7}, {1, 7, 7}, {1, 9, 9}};
    assertShowsChain(o.clue(), g, chain, "=-=");
    assertShowsChain(o.log(), g, chain, "=-=");
  }

  @Test
  void generalFishyCycleOfTwoRowsClearsBothColumns() throws Exception {
    GridModel g = emptySudoku();
    digitInRowOnly(g, 1, 1, 1, 6);
    digitInRowOnly(g, 1, 5, 1, 6);
    Outcome o = solve(g, new GeneralFishyCycleSolver(2));
    java.util.TreeSet<String> expected = new java.util.TreeSet<>();
    for (int r : new int[] {2, 3, 4, 6, 7, 8, 9}) {
      expected.add("r" + r + "c1-1");
      expected.add("r" + r + "c6-1");
    }
    assertEquals(expected, o.removed());
  }

  @Test
  void xyWingRemovesZFromCellsSeeingBothPincers() throws Exception {
    GridModel g = emptySudoku();
    keep(g, 1, 1, "12");
    keep(g, 1, 5, "13");
    keep(g, 5, 1, "23");
    Outcome o = solve(g, new XYWingSolver());
    assertEquals(set("r5c5-3"), o.removed());
    assertTrue(o.clue().contains(cell(g, 1, 1).getDisplayName()), o.clue());
  }

  @Test
  void xyzWingRemovesZFromCellsSeeingAllThree() throws Exception {
    GridModel g = emptySudoku();
    keep(g, 1, 1, "123");
    keep(g, 1, 5, "13");
    keep(g, 2, 2, "23");
    Outcome o = solve(g, new XYZWingSolver());
    assertEquals(set("r1c2-3", "r1c3-3"), o.removed());
    assertTrue(o.clue().contains(cell(g, 2, 2).getDisplayName()), o.clue());
  }

  @Test
  void yWingUsesAStrongLinkBetweenTwoEqualPairs() throws Exception {
    GridModel g = emptySudoku();
    keep(g, 1, 1, "12");
    keep(g, 9, 9, "12");
    digitInRowOnly(g, 2, 5, 1, 9);
    Outcome o = solve(g, new YWingSolver());
    assertEquals(set("r1c9-1", "r9c1-1"), o.removed());
  }

  @Test
  void xyChainOfFourCellsRemovesItsEndDigit() throws Exception {
    GridModel g = emptySudoku();
    keep(g, 1, 1, "12");
    keep(g, 1, 5, "23");
    keep(g, 5, 5, "34");
    keep(g, 5, 9, "14");
    Outcome o = solve(g, new XYChainSolver(5));
    assertEquals(set("r1c9-1", "r5c1-1"), o.removed());
    int[][] chain = {{1, 1, 1}, {2, 1, 1}, {2, 1, 5}, {3, 1, 5}, {3, 5, 5}, {4, 5, 5}, {4, 5, 9}, {1, 5, 9}};
    assertShowsChain(o.clue(), g, chain, "=-=-=-=");
    assertShowsChain(o.log(), g, chain, "=-=-=-=");
  }

  @Test
  void xyChainWithStrongLinksUsesAConjugatePair() throws Exception {
    GridModel g = emptySudoku();
    keep(g, 1, 1, "12");
    keep(g, 3, 7, "12");
    digitInRowOnly(g, 2, 5, 1, 7);
    assertNull(solve(g, new XYChainSolver(3)).removed(), "plain XY-chains need bivalue cells only");
    Outcome o = solve(g, new XYChainSolver(3, true, false, false));
    assertEquals(set("r1c7-1", "r1c8-1", "r1c9-1", "r3c1-1", "r3c2-1", "r3c3-1"), o.removed());
    assertShowsChain(o.clue(), g, new int[][] {{1, 1, 1}, {2, 1, 1}, {2, 5, 1}, {2, 5, 7}, {2, 3, 7}, {1, 3, 7}}, "=-=-=");
  }

  @Test
  void groupedXyChainLinksThroughTheCellsOfARowInABox() throws Exception {
    GridModel g = emptySudoku();
    keep(g, 1, 1, "12");
    keep(g, 4, 9, "12");
    digitInRowOnly(g, 2, 5, 1, 7, 8);
    assertNull(solve(g, new XYChainSolver(3, true, false, false)).removed());
    Outcome o = solve(g, new XYChainSolver(3, true, true, false));
    assertEquals(set("r1c9-1", "r4c1-1"), o.removed());
    GridModel.CellSet group = g.newCellSet();
    group.add(cell(g, 5, 7));
    group.add(cell(g, 5, 8));
    String groupEnd = "(2)" + g.getCellsListLabel(group);
    assertTrue(o.clue().contains(groupEnd), o.clue() + " should show " + groupEnd);
  }

  @Test
  void killerXyLoopUsesTheMandatoryPairOfACage() throws Exception {
    GridModel g = emptySudoku();
    // 10 in two cells from 1, 2, 8, 9: the cage holds 1 or 2, never both.
    g.addCellToCage(cell(g, 1, 1), Integer.valueOf(1), 10);
    g.addCellToCage(cell(g, 1, 2), Integer.valueOf(1), 10);
    keep(g, 1, 1, "1289");
    keep(g, 1, 2, "1289");
    keep(g, 1, 9, "12");
    assertNull(solve(g, new XYChainSolver(3, true, true, false)).removed());
    Outcome o = solve(g, new XYChainSolver(3, true, true, true));
    java.util.TreeSet<String> expected = new java.util.TreeSet<>();
    for (int c = 3; c <= 8; c++) {
      expected.add("r1c" + c + "-1");
      expected.add("r1c" + c + "-2");
    }
    assertEquals(expected, o.removed(), "a loop: 1 and 2 both stay in the cage and r1c9");
    GridModel.CellSet cage = g.newCellSet();
    cage.add(cell(g, 1, 1));
    cage.add(cell(g, 1, 2));
    String cageEnd = "(1)" + g.getCellsListLabel(cage);
    assertTrue(o.clue().contains(cageEnd), o.clue() + " should show " + cageEnd);
  }
}
