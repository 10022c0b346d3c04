package welvavex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start, its window and one job per menu group, through the window's commands. */
class DocFrameTest {
  static final String PUZZLE =
      "53..7....6..195....98....6.8...6...34..8.3..17...2...6.6....28....419..5....8..79";
  static final String SOLUTION =
      "534678912672195348198342567859761423426853791713924856961537284287419635345286179";

  static DocFrame started;
  final List<DocFrame> opened = new ArrayList<>();

  interface EdtTask { void run() throws Exception; }

  static void onEdt(EdtTask task) throws Exception {
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        task.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null)
      throw failure[0];
  }

  /** The first showing window that is not in before: other test classes may have left theirs. */
  static DocFrame newShowingDocFrame(List<Frame> before) {
    for (Frame f : Frame.getFrames())
      if (f instanceof DocFrame && f.isShowing() && !before.contains(f))
        return (DocFrame) f;
    return null;
  }

  @BeforeAll
  static void startProgram() throws Exception {
    List<Frame> before = List.of(Frame.getFrames());
    WelvaVex.main(new String[0]);
    for (int i = 0; i < 200 && started == null; i++) {
      Thread.sleep(100);
      started = newShowingDocFrame(before);
    }
  }

  @AfterEach
  void closeWindows() throws Exception {
    onEdt(() -> {
      for (DocFrame d : opened)
        d.dispose();
    });
  }

  DocFrame newWindow(String givens) throws Exception {
    DocFrame[] d = new DocFrame[1];
    onEdt(() -> {
      d[0] = new DocFrame(null, true);
      if (givens != null)
        d[0].setGrid(GridReaderTest.readGrid(givens));
    });
    opened.add(d[0]);
    return d[0];
  }

  /** Waits until the window's solver or generator thread has ended. */
  static void awaitThread(DocFrame d, int seconds) throws Exception {
    boolean[] busy = {true};
    for (int i = 0; i < seconds * 10 && busy[0]; i++) {
      onEdt(() -> busy[0] = d.mThreadRunning);
      if (busy[0])
        Thread.sleep(100);
    }
    assertFalse(busy[0], "thread still running");
  }

  static int solvedCount(GridModel g) {
    return g._numCells - g._unsolvedCells.size();
  }

  @Test
  void startingTheProgramShowsAWindowWithAnEmpty9x9Grid() throws Exception {
    assertNotNull(started);
    onEdt(() -> {
      assertEquals(9, started._grid._gridSize);
      assertTrue(started._grid.hasRectangularBlocks());
      assertSame(started._grid, started.mGridView._grid);
      assertSame(started, started._grid._doc);
      assertEquals(0, solvedCount(started._grid));
      assertFalse(WelvaVex.isWindowModified(started));
      assertNotNull(started.getJMenuBar());
      // The side beside the grid opens shared between the list of techniques and the log.
      int side = started.mSplitPane.getRightComponent().getHeight();
      assertTrue(started.mLogScroll.getHeight() >= side / 3, started.mLogScroll.getHeight() + " of " + side);
    });
  }

  @Test
  void aValueKeyMarksTheWindowModifiedAndUndoRedoRestoreEachState() throws Exception {
    DocFrame d = newWindow(null);
    onEdt(() -> {
      CellModel first = d._grid._allCells.firstCell();
      CellModel buddy = d._grid.getCellAtRowColumn(0, 1);
      d.mGridView.moveSelection(0, 0, false);
      ((DocFrame.ValuePrototypeAction) DocFrame.sGridActionMap.get("SetValue"))
          .performWithValue(d.mGridView, 5);
      assertTrue(WelvaVex.isWindowModified(d));
      assertEquals(4, first._value);
      assertFalse(buddy.hasPossibility(4));

      d.perform("Undo");
      assertTrue(first.isUnsolved());
      assertTrue(buddy.hasPossibility(4));
      d.perform("Redo");
      assertEquals(4, first._value);
      assertFalse(buddy.hasPossibility(4));
      d.perform("Redo");
      assertEquals(WelvaVex.getResString("NothingToRedoMsg"), d.getMessage());
    });
  }

  @Test
  void preferenceSettersUpdateTheStaticFieldPrefsAndOpenWindows() throws Exception {
    DocFrame d = newWindow(null);
    boolean oldLog = DocFrame.logHiddenSingles;
    int oldLimit = DocFrame.UndoLimit;
    try {
      DocFrame.setBooleanProperty("logHiddenSingles", !oldLog);
      assertEquals(!oldLog, DocFrame.logHiddenSingles);
      assertEquals(!oldLog, Prefs.getBoolean("logHiddenSingles", oldLog));
      assertEquals(Boolean.FALSE, Prefs.getDefault("logHiddenSingles"));

      DocFrame.setUndoLimit(17);
      assertEquals(17, DocFrame.UndoLimit);
      assertEquals(17, Prefs.getInt("UndoLimit", 0));
      assertEquals(17, d.mUndoManager.getLimit());
    } finally {
      DocFrame.setBooleanProperty("logHiddenSingles", oldLog);
      DocFrame.setUndoLimit(oldLimit);
    }
  }

  // ---- one job per menu group

  @Test
  void newGridWithKillerCluesThenGenerateGivesCagesAndAUniqueSolution() throws Exception {
    DocFrame d = newWindow(null);
    String oldClues = Prefs.get("clues-variant", "givens");
    try {
      // The generator gives up now and then (a time-out on a busy machine): a few tries.
      for (int attempt = 0; attempt < 3 && d._grid._numSolutions != 1; attempt++) {
        // Design > New Grid... is modal: it is opened later and its Generate button clicked here.
        SwingUtilities.invokeLater(() -> d.perform("NewGrid"));
        GridSettingsDialog[] dialog = new GridSettingsDialog[1];
        for (int i = 0; i < 100 && dialog[0] == null; i++) {
          Thread.sleep(100);
          for (Window w : d.getOwnedWindows())
            if (w instanceof GridSettingsDialog && w.isShowing())
              dialog[0] = (GridSettingsDialog) w;
        }
        assertNotNull(dialog[0], "New Grid dialog");
        onEdt(() -> {
          dialog[0].cluesSetting.comboBox.setSelectedIndex(GridSettingsDialog.CluesKiller);
          dialog[0].okButton.doClick();
        });
        awaitThread(d, 300);
      }
      onEdt(() -> {
        assertTrue(d._grid.hasSumCages());
        assertEquals(1, d._grid._numSolutions);
        DLXSolver check = new DLXSolver(d._grid, 2);
        check.run();
        assertEquals(1, check.numSolutions);
      });
    } finally {
      Prefs.put("clues-variant", oldClues);
    }
  }

  @Test
  void openThenSaveAsThenOpenGivesTheSameGrid(@TempDir Path dir) throws Exception {
    File in = dir.resolve("in.txt").toFile();
    Files.writeString(in.toPath(), PUZZLE + "\n");
    DocFrame d = newWindow(null);
    onEdt(() -> {
      d.openFile(in);
      assertEquals(30, solvedCount(d._grid));
      String definition = d._grid.toDefinitionString(false, false);
      for (String name : new String[] {"out.txt", "out.grid"}) {
        File out = dir.resolve(name).toFile();
        assertTrue(d.writeGrid(out));
        assertEquals(name, d.getTitle());
        DocFrame again = new DocFrame(out, true);
        opened.add(again);
        assertEquals(definition, again._grid.toDefinitionString(false, false));
      }
    });
  }

  @Test
  void saveAsWithTheTextFilterAddsTheTxtExtension(@TempDir Path dir) throws Exception {
    DocFrame d = newWindow(PUZZLE);
    SwingUtilities.invokeLater(() -> d.perform("SaveAs"));
    JFileChooser[] fc = new JFileChooser[1];
    for (int i = 0; i < 100 && fc[0] == null; i++) {
      Thread.sleep(100);
      for (Window w : d.getOwnedWindows())
        if (w.isShowing() && w instanceof JDialog)
          for (Component c : ((JDialog) w).getContentPane().getComponents())
            if (c instanceof JFileChooser)
              fc[0] = (JFileChooser) c;
    }
    assertNotNull(fc[0], "Save As chooser");
    onEdt(() -> {
      fc[0].setSelectedFile(dir.resolve("puzzle").toFile());
      fc[0].approveSelection();
    });
    // The dialog's nested event loop returns to Save As after this event.
    String[] title = {null};
    for (int i = 0; i < 50 && !"puzzle.txt".equals(title[0]); i++) {
      Thread.sleep(100);
      onEdt(() -> title[0] = d.getTitle());
    }
    String text = Files.readString(dir.resolve("puzzle.txt"));
    onEdt(() -> {
      assertEquals("puzzle.txt", d.getTitle());
      assertEquals(d._grid.toDefinitionString(true, true), text);
    });
  }

  @Test
  void copyThenPasteIntoANewWindowGivesTheSameGrid() throws Exception {
    DocFrame d = newWindow(PUZZLE);
    DocFrame e = newWindow(null);
    onEdt(() -> {
      d.perform("CopyDefinition");
      e.perform("Paste");
      assertEquals(d._grid.toDefinitionString(false, false), e._grid.toDefinitionString(false, false));
      assertNotSame(d._grid, e._grid);
    });
  }

  @Test
  void designCommandsAddTheirConstraintToTheSelectedCellsOrSaySo() throws Exception {
    DocFrame d = newWindow(null);
    onEdt(() -> {
      d.mGridView.moveSelection(0, 0, false);
      d.mGridView.moveSelection(1, 0, true);
      d.mGridView.moveSelection(1, 0, true);
      d.perform("AddGreaterThan");
      assertFalse(d._grid.hasLessThan());
      assertTrue(d.getMessage().contains("2"), d.getMessage());

      d.perform("AddRenban");
      assertTrue(d._grid.hasRenbans());
      assertEquals(3, ((AbstractConstraint) d._grid.getConstraints(GridModel.RENBAN_ID).get(0))._cells.size());
      d.perform("Undo");
      assertTrue(d._grid.getConstraints(GridModel.RENBAN_ID).isEmpty());

      // r1c1 > r1c2: a 5 in r1c1 leaves 1 to 4 in r1c2, also once a 4 typed there is cleared.
      d.mGridView.moveSelection(-1, 0, false);
      d.mGridView.moveSelection(-1, 0, true);
      d.perform("AddGreaterThan");
      assertTrue(d._grid.hasLessThan());
      setValue(d, 0, 0, 5);
      setValue(d, 0, 1, 4);
      setValue(d, 0, 1, 0);
      CellModel less = d._grid.getCellAtRowColumn(0, 1);
      assertTrue(less.hasPossibility(3) && !less.hasPossibility(5), less.getDisplayName());
    });
  }

  @Test
  void turnAndMirrorItemsAreEnabledAsTheGridAllowsAndATurnClearsTheMessage() throws Exception {
    DocFrame d = newWindow(null);
    onEdt(() -> {
      d.setGrid(new GridModel(9, null, null, OverlappingVariant.getOverlappingVariant("sensei")));
      JMenu design = d.getJMenuBar().getMenu(2), transform = null;
      for (int i = 0; i < design.getItemCount(); i++)
        if (design.getItem(i) instanceof JMenu)
          transform = (JMenu) design.getItem(i);
      for (MenuListener l : transform.getMenuListeners())
        l.menuSelected(null);
      for (int i = 0; i < transform.getItemCount(); i++) {
        JMenuItem item = transform.getItem(i);
        if (item != null)
          assertEquals(item.getAction() == DocFrame.docAction("HalfTurn"), item.isEnabled(), item.getText());
      }
      d.setWarningMessage("old");
      d.perform("HalfTurn");
      assertTrue(d.getMessage().isBlank());
    });
  }

  @Test
  void clueAndDeduceOnAHiddenSinglePuzzleGiveThatSingle() throws Exception {
    AbstractSolver[] userList = AbstractSolver.getSolverList();
    AbstractSolver.setSolverList(new AbstractSolver[] {new HiddenSingleSolver(false)});
    try {
      DocFrame d = newWindow(PUZZLE);
      onEdt(() -> {
        int before = solvedCount(d._grid);
        d.perform("Clue");
        assertEquals(before, solvedCount(d._grid));
        assertFalse(d.getMessage().isBlank());

        // One step places the hidden singles of one value.
        d.perform("Deduce");
        assertTrue(solvedCount(d._grid) > before);
        for (CellModel c : (Iterable<CellModel>) d._grid._allCells)
          if (!c.isUnsolved())
            assertEquals(SOLUTION.charAt(c._index) - '1', c._value, c.getDisplayName());
        d.perform("SolveTechniques");
        assertEquals(WelvaVex.getResString("GridSolvedMsg"), d.getMessage());
      });
    } finally {
      AbstractSolver.setSolverList(userList);
    }
  }

  @Test
  void countSolutionsReportsOneOnAProperPuzzleAndMoreOnAnEmptyGrid() throws Exception {
    DocFrame proper = newWindow(PUZZLE);
    DocFrame empty = newWindow(null);
    onEdt(() -> proper.perform("CountSolutions"));
    awaitThread(proper, 60);
    onEdt(() -> empty.perform("CountSolutions"));
    awaitThread(empty, 60);
    onEdt(() -> {
      assertEquals(WelvaVex.getResString("FoundOneSolution"), proper.getMessage());
      assertEquals(1, proper._grid._numSolutions);
      assertTrue(empty.getMessage().contains(Integer.toString(DocFrame.MAX_COUNTED_SOLUTIONS)),
          empty.getMessage());
    });
  }

  static void setValue(DocFrame d, int row, int column, int value) {
    d.mGridView.mSelection.clear();
    d.mGridView.mSelection.add(d._grid.getCellAtRowColumn(row, column));
    ((DocFrame.ValuePrototypeAction) DocFrame.sGridActionMap.get("SetValue"))
        .performWithValue(d.mGridView, value);
  }

  @Test
  void theSecondKeyOfRedoRedoesThroughTheWindowsKeyHandling() throws Exception {
    DocFrame d = newWindow(null);
    onEdt(() -> {
      setValue(d, 0, 0, 5);
      d.perform("Undo");
      assertTrue(d._grid._allCells.firstCell().isUnsolved());
      KeyEvent shiftCtrlZ = new KeyEvent(d.mGridView, KeyEvent.KEY_PRESSED, 0,
          InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED);
      assertTrue(SwingUtilities.processKeyBindings(shiftCtrlZ));
      assertEquals(4, d._grid._allCells.firstCell()._value);
    });
  }

  @Test
  void allNonConsecutivesFromNewGridRemovesTheNeighboursOfATypedValue() throws Exception {
    DocFrame d = newWindow(null);
    String old = Prefs.get("nonConsecutives", "none");
    try {
      Prefs.put("nonConsecutives", "all-non-cons");
      onEdt(() -> {
        d.setDefaultGrid(new GridModel(9), false);
        setValue(d, 4, 4, 5);
        for (int[] n : new int[][] {{3, 4}, {5, 4}, {4, 3}, {4, 5}}) {
          CellModel c = d._grid.getCellAtRowColumn(n[0], n[1]);
          assertFalse(c.hasPossibility(3) || c.hasPossibility(5), c.getDisplayName());
          assertTrue(c.hasPossibility(6), c.getDisplayName());
        }
      });
    } finally {
      Prefs.put("nonConsecutives", old);
    }
  }

  @Test
  void bothConsecutivesAndNonFromNewGridGeneratesAPuzzleWithConsecutivePairs() throws Exception {
    DocFrame d = newWindow(null);
    String old = Prefs.get("nonConsecutives", "none");
    try {
      Prefs.put("nonConsecutives", "both");
      // The generator gives up now and then: a few tries.
      for (int attempt = 0; attempt < 3 && d._grid._numSolutions != 1; attempt++) {
        onEdt(() -> d.setDefaultGrid(new GridModel(9), true));
        awaitThread(d, 300);
      }
      onEdt(() -> {
        assertEquals(1, d._grid._numSolutions);
        assertTrue(d._grid.hasConsecutives());
        int pairs = 0;
        for (Object c : d._grid.getNonConsecutives())
          if (c instanceof ConsecutiveConstraint)
            pairs++;
        assertTrue(pairs > 0 && pairs < d._grid.getNonConsecutives().size(), "pairs " + pairs);
      });
    } finally {
      Prefs.put("nonConsecutives", old);
    }
  }

  @Test
  void solveWithTechniquesKeepsTheConflictItMet() throws Exception {
    AbstractSolver[] userList = AbstractSolver.getSolverList();
    // With hidden singles alone, the contradicting given r1c1 shows after a few steps.
    boolean oldSingles = DocFrame.autoSolveNakedSingles;
    AbstractSolver.setSolverList(new AbstractSolver[] {new HiddenSingleSolver(false)});
    try {
      DocFrame d = newWindow("2" + PUZZLE.substring(1));
      onEdt(() -> {
        d.perform("SolveTechniques");
        assertTrue(d.getMessage().contains("Cannot set"), d.getMessage());
      });
      // The singles that follow each step meet the conflict instead, and the steps stop there.
      DocFrame.autoSolveNakedSingles = true;
      DocFrame e = newWindow("2" + PUZZLE.substring(1));
      onEdt(() -> {
        e.perform("SolveTechniques");
        assertTrue(e.getMessage().contains("Cannot set"), e.getMessage());
      });
    } finally {
      DocFrame.autoSolveNakedSingles = oldSingles;
      AbstractSolver.setSolverList(userList);
    }
  }

  @Test
  void aNewLogFontReachesTheOpenWindow() throws Exception {
    DocFrame d = newWindow(null);
    Font font = new Font("Serif", Font.BOLD, 17);
    onEdt(() -> {
      try {
        // What Preferences > Appearance does on OK.
        DocFrame.setDisplayProperty("logFont", font);
        Prefs.sPropertyChangeSupport.firePropertyChange("GridDisplayProperties", null, null);
        assertEquals(font, d.mLogArea.getFont());
      } finally {
        DocFrame.setDisplayProperty("logFont", null);
      }
    });
  }

  @Test
  void showTimerCountsInTheOpenWindowAndHidesWhenTurnedOff() throws Exception {
    DocFrame d = newWindow(PUZZLE);
    boolean old = DocFrame.ShowTimer;
    try {
      onEdt(() -> {
        DocFrame.setBooleanProperty("ShowTimer", true);
        assertTrue(d.mTimerLabel.isShowing());
        assertEquals("0:00", d.mTimerLabel.getText());
      });
      Thread.sleep(2200);
      onEdt(() -> {
        assertTrue(d.mTimerLabel.getText().matches("0:0[12]"), d.mTimerLabel.getText());
        DocFrame.setBooleanProperty("ShowTimer", false);
        assertFalse(d.mTimerLabel.isShowing());
      });
    } finally {
      DocFrame.setBooleanProperty("ShowTimer", old);
    }
  }

  /** No full house, last digit or naked single: the next step is a hidden single. */
  static final String HIDDEN_SINGLE_NEXT =
      "..9748...7..6.2....2.1.9.....7986241264317598198524367...863.2....491..6...2759..";

  @Test
  void aTechniqueTurnedOffInTheWindowsListIsNotUsedAndIsStored() throws Exception {
    DocFrame d = newWindow(HIDDEN_SINGLE_NEXT);
    onEdt(() -> {
      JTable table = d.mSolversTable;
      int row = -1;
      for (int r = 0; r < table.getRowCount(); r++)
        if (d.getSolvers()[r] instanceof HiddenSingleSolver && row < 0)
          row = r;
      try {
        d.perform("Clue");
        String withHiddenSingle = d.getMessage();
        assertEquals(WelvaVex.getResString("HiddenSingleClueMsg"), withHiddenSingle);
        table.setValueAt(Boolean.FALSE, row, 0);
        assertFalse(AbstractSolver.getSolverList()[row].isActive());
        d.perform("Clue");
        assertNotEquals(withHiddenSingle, d.getMessage());
        assertFalse(d.getMessage().isBlank());
      } finally {
        table.setValueAt(Boolean.TRUE, row, 0);
      }
      assertArrayEquals(AbstractSolver.getDefaultSolverList(), AbstractSolver.getSolverList());
    });
  }
}
