/*
 * Tests GridView on the Swing event thread. Most tests build a DocFrame around a 9x9 grid with 3x3
 * blocks. They then either feed mouse and key events straight to the view's listeners, or paint a
 * view into an offscreen image and read pixels and geometry back. Application statics are set up
 * once per JVM through reflection. The doc field is disposed after every test. Tests that change
 * DocFrame's static display settings restore them in a finally block, so later tests see the old
 * values.
 */
package welvavex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GridViewTest {

  /**
   * Frame built by the running test; stays null if the test fails before creating it, which
   * close() checks.
   */
  DocFrame doc;

  @BeforeAll
  static void initApp() throws Exception {
    // Once per JVM: another test class may have started the application already.
    if (DocFrame.sGridActionMap != null)
      return;
    // invokeAndWait makes the test thread wait until the statics exist; getDeclaredMethod plus
    // setAccessible lets a non-public method be called.
    SwingUtilities.invokeAndWait(() -> {
      try {
        Method m = WelvaVex.class.getDeclaredMethod("initStaticVars");
        m.setAccessible(true);
        m.invoke(null);
      } catch (Exception e) {
        // Reflection throws checked exceptions a Runnable cannot declare; the wrapper reaches the
        // caller through invokeAndWait's InvocationTargetException.
        throw new RuntimeException(e);
      }
    });
  }

  @AfterEach
  void close() throws Exception {
    if (doc != null)
      SwingUtilities.invokeAndWait(() -> doc.dispose());
  }

  /**
   * Delegates to DocFrameTest.onEdt with its EdtTask type, so both classes run test bodies the
   * same way.
   */
  static void onEdt(DocFrameTest.EdtTask task) throws Exception {
    DocFrameTest.onEdt(task);
  }

  GridModel sudoku() throws Exception {
    GridModel grid = new GridModel(9);
    grid.makeRectangularBlocks(3, 3);
    return grid;
  }

  /** A click on the cell and a key press, delivered to the view's own listeners. */
  static void clickAndType(GridView view, int row, int col, int keyCode, int modifiers) {
    // Lays the grid out for the current size first, so cellRect and the view's own hit testing
    // agree on where the cell lies.
    view.layoutGrid(view.getWidth(), view.getHeight());
    Rectangle2D r = view.cellRect(view._grid.getCellAtRowColumn(row, col));
    // Button-1 press with click count 1 at the cell's centre; calling listeners directly skips the
    // event queue, so the effect is visible on return.
    MouseEvent click = new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
        (int) r.getCenterX(), (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1);
    for (MouseListener l : view.getMouseListeners())
      l.mousePressed(click);
    // CHAR_UNDEFINED leaves the key code and modifiers as the only carriers of the typed value.
    KeyEvent key = new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers,
        keyCode, KeyEvent.CHAR_UNDEFINED);
    for (KeyListener l : view.getKeyListeners())
      l.keyPressed(key);
  }

  @Test
  void clickingACellAndTypingAValueKeySetsIt() throws Exception {
    onEdt(() -> {
      doc = new DocFrame(sudoku());
      doc.setSize(600, 500);
      doc.validate();
      GridView view = doc.mGridView;
      clickAndType(view, 2, 3, KeyEvent.VK_5, 0);
      CellModel cell = doc._grid.getCellAtRowColumn(2, 3);
      // A grid without givens is being designed: a typed value is a given.
      assertTrue(cell.isGiven());
      assertEquals("5", doc._grid.stringForValue(cell._value));
      // Clicking replaces the selection, so only the clicked cell is selected.
      assertEquals(1, view.getSelectedCells().size());

      // Once a solve command has run, a typed value is a solved one.
      doc.perform("Clue");
      clickAndType(view, 4, 4, KeyEvent.VK_6, 0);
      assertTrue(doc._grid.getCellAtRowColumn(4, 4).isSolved());

      // Shift + value key toggles a candidate of an unsolved cell.
      clickAndType(view, 0, 0, KeyEvent.VK_7, KeyEvent.SHIFT_DOWN_MASK);
      // Candidates are indexed from zero: value 7 is possibility 6, so Shift+7 turned that
      // candidate off.
      assertFalse(doc._grid.getCellAtRowColumn(0, 0).hasPossibility(6));
    });
  }

  @Test
  void aConflictingValueIsRefusedWithAMessage() throws Exception {
    onEdt(() -> {
      doc = new DocFrame(sudoku());
      doc.setSize(600, 500);
      doc.validate();
      GridView view = doc.mGridView;
      clickAndType(view, 0, 0, KeyEvent.VK_5, 0);
      // Cells (0,0) and (0,8) share row 0, so a second 5 conflicts with the first.
      clickAndType(view, 0, 8, KeyEvent.VK_5, 0);
    });
    // The message line is set through the event queue; let it run.
    onEdt(() -> {
      assertTrue(doc._grid.getCellAtRowColumn(0, 0).isFixed());
      CellModel refused = doc._grid.getCellAtRowColumn(0, 8);
      assertTrue(refused.isUnsolved());
      // Possibility 4 stands for value 5, the refused one; the cell stays unsolved without it.
      assertFalse(refused.hasPossibility(4));
      assertTrue(doc.mMessageLabel.getText().trim().length() > 0);
    });
  }

  @Test
  void highlightsAreSetAndCleared() throws Exception {
    onEdt(() -> {
      doc = new DocFrame(sudoku());
      GridModel grid = doc._grid;
      GridView view = doc.mGridView;
      CellModel a = grid.getCellAtRowColumn(0, 0), b = grid.getCellAtRowColumn(4, 4);
      CellModel c = grid.getCellAtRowColumn(8, 1);
      // The one-argument form applies the plain Highlighted level.
      view.highlightCells(Arrays.asList(a, b));
      view.highlightCells(grid.newCellSet(Arrays.asList(c)), CellModel.RedHighlighted, false);
      assertEquals(CellModel.Highlighted, a._highlight);
      // After the red call, a keeps its Highlighted level, so the two highlights coexist.
      assertEquals(CellModel.RedHighlighted, c._highlight);
      // A new highlight replaces the old one.
      view.highlightCells(Arrays.asList(c));
      assertEquals(CellModel.NotHighlighted, a._highlight);
      assertEquals(CellModel.Highlighted, c._highlight);
      // Clears every cell, red ones included, as the loop checks over all of grid._cells.
      view.unhighlightAllCells();
      for (CellModel cell : grid._cells)
        assertEquals(CellModel.NotHighlighted, cell._highlight);
    });
  }

  /**
   * Reads rowCols as row, column pairs: cells(g, 0, 0, 0, 1) gives (0,0) and (0,1). An odd count
   * throws ArrayIndexOutOfBoundsException on the last pair.
   */
  static List cells(GridModel grid, int... rowCols) {
    List list = new ArrayList();
    for (int i = 0; i < rowCols.length; i += 2)
      list.add(grid.getCellAtRowColumn(rowCols[i], rowCols[i + 1]));
    return list;
  }

  /**
   * Builds a fresh view over the grid rather than using doc's own view; the test passes if
   * painting to an ARGB image throws nothing.
   */
  void paint(GridModel grid) {
    GridView view = new GridView(doc);
    view.setGrid(grid);
    view.highlightStrongLinks(0);
    view.setSize(500, 520);
    BufferedImage img = new BufferedImage(500, 520, BufferedImage.TYPE_INT_ARGB);
    view.paint(img.createGraphics());
  }

  @Test
  void killerJigsawKenkenAndOverlappingGridsPaint() throws Exception {
    onEdt(() -> {
      doc = new DocFrame(sudoku());
      // Statics saved here are put back in finally even when an assertion fails.
      boolean showLinks = DocFrame.ShowStrongLinks;
      String headings = DocFrame.RowColHeadings, marks = DocFrame.PencilMarksStyle;
      try {
        DocFrame.ShowStrongLinks = true;
        DocFrame.RowColHeadings = "all";

        GridModel killer = sudoku();
        // Cells added with the same cage key and number join one cage: key 1 with 3 over two
        // cells, key 2 with 17 over two more.
        killer.makeMainDiagonals();
        killer.addCellToCage(killer.getCellAtRowColumn(0, 0), 1, 3);
        killer.addCellToCage(killer.getCellAtRowColumn(0, 1), 1, 3);
        killer.addCellToCage(killer.getCellAtRowColumn(4, 4), 2, 17);
        killer.addCellToCage(killer.getCellAtRowColumn(4, 5), 2, 17);
        // One given and one value set through setValueAndCheck, so both kinds of value are drawn.
        killer.getCellAtRowColumn(8, 8).setValueState(2, CellModel.STATE_GIVEN);
        killer.getCellAtRowColumn(7, 7).setValueAndCheck(4);
        // Each grid paints with a different pencil-marks style, so all three styles are exercised.
        DocFrame.PencilMarksStyle = "fixedLocSize";
        paint(killer);

        GridModel jigsaw = new GridModel(4);
        // Four 4-cell irregular blocks that together cover all 16 cells, plus one greater-than
        // mark between (0,0) and (0,1).
        jigsaw.addIrregularBlock(cells(jigsaw, 0, 0, 0, 1, 0, 2, 1, 0));
        jigsaw.addIrregularBlock(cells(jigsaw, 0, 3, 1, 1, 1, 2, 1, 3));
        jigsaw.addIrregularBlock(cells(jigsaw, 2, 0, 2, 1, 3, 0, 3, 1));
        jigsaw.addIrregularBlock(cells(jigsaw, 2, 2, 2, 3, 3, 2, 3, 3));
        jigsaw.addGreaterThan(jigsaw.getCellAtRowColumn(0, 0), jigsaw.getCellAtRowColumn(0, 1));
        DocFrame.PencilMarksStyle = "dots";
        paint(jigsaw);

        GridModel kenken = new GridModel(4);
        kenken.getMakeConstraintsCollection(GridModel.KENKEN_ID).addConstraint(
            CageOperator.OPER_PRODUCT.createConstraint(kenken, cells(kenken, 0, 0, 0, 1, 1, 0),
                Integer.valueOf(12), CageDuplicate.MAY_DUPLICATE));
        kenken.getMakeConstraintsCollection(GridModel.KENKEN_ID).addConstraint(
            CageOperator.OPER_DIFFERENCE.createConstraint(kenken, cells(kenken, 3, 2, 3, 3),
                Integer.valueOf(3), CageDuplicate.CANNOT_DUPLICATE));
        DocFrame.PencilMarksStyle = "packFit";
        paint(kenken);

        GridModel samurai = new GridModel(9, null, null,
            OverlappingVariant.getOverlappingVariant(OverlappingVariant.SAMURAI_VARIANT_ID));
        samurai.makeRectangularBlocks(3, 3);
        // The samurai overlap leaves cells outside every sub-grid; painting must skip or draw them
        // without failing.
        assertTrue(samurai.hasVoidCells());
        paint(samurai);
      } finally {
        DocFrame.ShowStrongLinks = showLinks;
        DocFrame.RowColHeadings = headings;
        DocFrame.PencilMarksStyle = marks;
      }
    });
  }

  @Test
  void bossdokuShadesMarkedCellsAndLinksEndOnTheDrawnCandidates() throws Exception {
    onEdt(() -> {
      doc = new DocFrame(sudoku());
      String marks = DocFrame.PencilMarksStyle;
      try {
        DocFrame.PencilMarksStyle = "packFit";
        GridModel grid = new GridModel(4);
        grid.makeRectangularBlocks(2, 2);
        grid.addBossdoku(grid.newCellSet(cells(grid, 1, 1)));
        GridView view = new GridView(doc);
        view.setGrid(grid);
        view.setSize(400, 400);
        // TYPE_INT_RGB has no alpha, so getRGB returns the exact opaque colour painted there.
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        view.paint(img.createGraphics());
        // The centre of a cell with four candidates shows its background.
        Rectangle2D marked = view.cellRect(grid.getCellAtRowColumn(1, 1));
        Rectangle2D plain = view.cellRect(grid.getCellAtRowColumn(2, 2));
        assertEquals(((java.awt.Color) DocFrame.getDisplayProperty("bossdokuBackgroundColor")).getRGB(),
            img.getRGB((int) marked.getCenterX(), (int) marked.getCenterY()));
        assertEquals(java.awt.Color.WHITE.getRGB(), img.getRGB((int) plain.getCenterX(), (int) plain.getCenterY()));

        // Packed candidates 1 and 3 sit in the top half; a link to 3 ends on it, top right.
        CellModel cell = grid.getCellAtRowColumn(3, 3);
        // Leaves candidates 0 and 2, that is values 1 and 3. Packed into a 2x2 layout they take
        // the top row.
        cell.removePossibility(1);
        cell.removePossibility(3);
        Rectangle2D r = view.cellRect(cell);
        // CellEnd(cell, 2) names value 3; its spot is the top-right quarter, whose centre is (x +
        // 0.75w, y + 0.25h).
        double[] p = view.endPoint(img.createGraphics(), new CellEnd(cell, 2));
        assertEquals(r.getX() + r.getWidth() * 0.75, p[0], 0.01);
        assertEquals(r.getY() + r.getHeight() * 0.25, p[1], 0.01);
        // A lone candidate keeps a candidate's size.
        cell.removePossibility(0);
        // Element 2 of candidateSpot is the spot's width: half the cell, even when only one
        // candidate is left.
        assertEquals(r.getWidth() / 2, view.candidateSpot(cell, 2, false)[2], 0.01);
      } finally {
        DocFrame.PencilMarksStyle = marks;
      }
    });
  }
}
