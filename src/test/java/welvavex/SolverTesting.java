package welvavex;

import java.lang.reflect.Method;
import java.util.TreeSet;
import javax.swing.SwingUtilities;

/**
 * Shared set-up for the solver tests: the program's static state, 9x9 sudoku grids with
 * candidates taken out by hand, a window for the solvers to report to, and the candidates a
 * deduction removed. Rows, columns and digits are counted from 1 here, as in "r5c7-3".
 */
final class SolverTesting {
  private static boolean sInitDone;

  private SolverTesting() {
  }

  interface EdtTask<T> { T run() throws Exception; }

  /** Runs the task on the event thread, where solvers and windows run in the program. */
  static <T> T onEdt(EdtTask<T> task) throws Exception {
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        if (!sInitDone) {
          Method m = WelvaVex.class.getDeclaredMethod("initStaticVars");
          m.setAccessible(true);
          m.invoke(null);
          sInitDone = true;
        }
        result[0] = task.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null)
      throw failure[0];
    @SuppressWarnings("unchecked") T t = (T) result[0];
    return t;
  }

  /** A sudoku with the givens of an 81-character string, '.' for an empty cell. */
  static GridModel sudoku(String givens) throws Exception {
    onEdt(() -> null);    // the program's static state first
    GridModel grid = new GridModel(9);
    grid.makeRectangularBlocks(3, 3);
    for (int i = 0; i < 81; i++) {
      char c = givens.charAt(i);
      if (c >= '1' && c <= '9')
        grid.getCellAtRowColumn(i / 9, i % 9).setValueState(c - '1', CellModel.STATE_GIVEN);
    }
    return grid;
  }

  static GridModel emptySudoku() throws Exception {
    return sudoku(".".repeat(81));
  }

  static CellModel cell(GridModel grid, int row, int col) {
    return grid.getCellAtRowColumn(row - 1, col - 1);
  }

  /** Leaves the cell only the given digits, e.g. "12". */
  static void keep(GridModel grid, int row, int col, String digits) {
    CellModel cell = cell(grid, row, col);
    for (int v = 0; v < 9; v++)
      if (digits.indexOf('1' + v) < 0)
        cell.removePossibility(v);
  }

  /** Takes the digit out of the row except at the given columns. */
  static void digitInRowOnly(GridModel grid, int digit, int row, int... cols) {
    outer:
    for (int c = 1; c <= 9; c++) {
      for (int k : cols)
        if (k == c) continue outer;
      cell(grid, row, c).removePossibility(digit - 1);
    }
  }

  /** Takes the digit out of the column except at the given rows. */
  static void digitInColumnOnly(GridModel grid, int digit, int col, int... rows) {
    outer:
    for (int r = 1; r <= 9; r++) {
      for (int k : rows)
        if (k == r) continue outer;
      cell(grid, r, col).removePossibility(digit - 1);
    }
  }

  /** A window showing the grid, the document the solver reports to. */
  static <S extends AbstractSolver> S attach(S solver, DocFrame doc) {
    solver._doc = doc;
    solver.setupMinSize(new AbstractSolver[] {solver});
    return solver;
  }

  /** Every candidate of every unsolved cell, as "r1c1-5". */
  static TreeSet<String> candidates(GridModel grid) {
    TreeSet<String> set = new TreeSet<>();
    for (int r = 1; r <= 9; r++)
      for (int c = 1; c <= 9; c++) {
        CellModel cell = cell(grid, r, c);
        if (cell.isUnsolved())
          for (int v = 0; v < 9; v++)
            if (cell.hasPossibility(v))
              set.add("r" + r + "c" + c + "-" + (v + 1));
      }
    return set;
  }

  /** The candidates the solver's deduction takes out of the grid. */
  static TreeSet<String> deduceRemovals(AbstractSolver solver) throws Exception {
    TreeSet<String> before = candidates(solver._doc._grid);
    if (!solver.deduce())
      return null;
    before.removeAll(candidates(solver._doc._grid));
    return before;
  }

  static TreeSet<String> set(String... items) {
    return new TreeSet<>(java.util.Arrays.asList(items));
  }

  /** The message line after the solver's big clue. */
  static String bigClue(AbstractSolver solver) throws Exception {
    solver.runInMode(AbstractSolver.SolverGetBigClueMode);
    return solver._doc.getMessage();
  }

  /** What one solver gives on a grid: its big clue, then what its deduction removes and logs. */
  record Outcome(String clue, TreeSet<String> removed, String log, GridModel grid) { }

  /** Opens the grid in a window, asks the solver for a big clue, then deduces; null removed
   * when nothing was found, and clue then holds the can't-solve message. */
  static Outcome solve(GridModel grid, AbstractSolver solver) throws Exception {
    return onEdt(() -> {
      DocFrame doc = new DocFrame(grid);
      try {
        attach(solver, doc);
        String clue = bigClue(solver);
        TreeSet<String> removed = deduceRemovals(solver);
        if (removed == null) {
          solver.cantSolveMsg();
          clue = doc.getMessage();
        }
        return new Outcome(clue, removed, doc.mLogArea.getText(), grid);
      } finally {
        doc.dispose();
      }
    });
  }

  /** A chain end as StrongChain.getDisplayName writes it: "(5)" and the cell's name. */
  static String end(GridModel grid, int digit, int row, int col) {
    return "(" + grid.stringForValue(digit - 1) + ")" + cell(grid, row, col).getDisplayName();
  }
}
