/*
 * Tests JTreeTable against a small two-column model whose root is hidden and whose tree column is
 * column 0. The tests check that table rows follow the tree as it expands and collapses, and that
 * a double click in the tree column toggles a node. They also check that insert and remove
 * notifications from the model keep rows and selection aligned in both directions. A last test
 * checks that a tree used as the column's editor leaves the table with no editing row. Every test
 * body runs synchronously on the event thread.
 */
package welvavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.Test;
import welvavex.treetable.AbstractTreeTableModel;
import welvavex.treetable.JTreeTable;
import welvavex.treetable.TreeTableModel;

class JTreeTableTest {
  /** Root (hidden) with A (a1, a2) and B; column 1 shows the name in upper case. */
  static class Model extends AbstractTreeTableModel {
    final DefaultMutableTreeNode a = new DefaultMutableTreeNode("a");
    final DefaultMutableTreeNode b = new DefaultMutableTreeNode("b");

    /**
     * Children are attached after super stores the root, so the tree is complete before any
     * JTreeTable is built on it.
     */
    Model() {
      super(new DefaultMutableTreeNode("root"));
      a.add(new DefaultMutableTreeNode("a1"));
      a.add(new DefaultMutableTreeNode("a2"));
      ((DefaultMutableTreeNode) root).add(a);
      ((DefaultMutableTreeNode) root).add(b);
    }
    public int getChildCount(Object node) { return ((TreeNode) node).getChildCount(); }
    public Object getChild(Object node, int i) { return ((TreeNode) node).getChildAt(i); }
    public boolean isLeaf(Object node) { return ((TreeNode) node).isLeaf(); }
    public int getColumnCount() { return 2; }
    public String getColumnName(int column) { return "c" + column; }
    /**
     * TreeTableModel.class marks the tree column; the last test keys its default editor on this
     * class.
     */
    public Class getColumnClass(int column) { return column == 0 ? TreeTableModel.class : String.class; }
    public Object getValueAt(Object node, int column) {
      String s = ((DefaultMutableTreeNode) node).getUserObject().toString();
      // Column 1 upper-cases the name, so assertions on it can't be confused with the tree
      // column's raw value.
      return column == 0 ? s : s.toUpperCase();
    }
    public boolean isCellEditable(Object node, int column) { return column == 0; }
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  @Test
  void rowsFollowExpandingAndCollapsing() throws Exception {
    onEdt(() -> {
      JTreeTable table = new JTreeTable(new Model());
      // With the root hidden, only a and b are rows.
      assertEquals(2, table.getRowCount());
      assertEquals("B", table.getValueAt(1, 1));
      // Expanding a gives rows a, a1, a2, b, so b moves from row 1 to row 3.
      table.getTree().expandRow(0);
      assertEquals(4, table.getRowCount());
      assertEquals("A1", table.getValueAt(1, 1));
      assertEquals("B", table.getValueAt(3, 1));
      table.getTree().collapseRow(0);
      assertEquals(2, table.getRowCount());
      assertEquals("B", table.getValueAt(1, 1));
    });
  }

  @Test
  void doubleClickInTreeColumnTogglesTheNode() throws Exception {
    onEdt(() -> {
      JTreeTable table = new JTreeTable(new Model());
      table.setSize(300, 200);
      Rectangle r = table.getTree().getRowBounds(0);
      // Press 2 pixels inside row 0 with click count 2, so the editor treats it as a double click
      // on node a.
      MouseEvent press = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
          r.x + 2, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1);
      // The first edit request expands a (4 rows); the same event again collapses it (2 rows).
      table.editCellAt(0, 0, press);
      assertEquals(4, table.getRowCount());
      table.editCellAt(0, 0, press);
      assertEquals(2, table.getRowCount());
    });
  }

  @Test
  void modelChangesAndSelectionStayInStep() throws Exception {
    onEdt(() -> {
      Model model = new Model();
      JTreeTable table = new JTreeTable(model);
      table.getTree().setSelectionPath(new TreePath(model.b.getPath()));
      assertEquals(1, table.getSelectedRow());
      table.getTree().expandRow(0);
      assertEquals(3, table.getSelectedRow());

      DefaultMutableTreeNode a3 = new DefaultMutableTreeNode("a3");
      model.a.add(a3);
      // The model change alone is invisible to the table until didInsert fires. Rows become a, a1,
      // a2, a3, b, so a3 is row 3 and the selected b moves to row 4.
      model.didInsert(model.a, a3);
      assertEquals(5, table.getRowCount());
      assertEquals("A3", table.getValueAt(3, 1));
      assertEquals(4, table.getSelectedRow());

      DefaultMutableTreeNode a1 = (DefaultMutableTreeNode) model.a.getChildAt(0);
      model.a.remove(0);
      // didRemove gets the former index 0; rows become a, a2, a3, b, with A2 at row 1.
      model.didRemove(model.a, a1, 0);
      assertEquals(4, table.getRowCount());
      assertEquals("A2", table.getValueAt(1, 1));

      // Selection also flows from table to tree: table row 1 is node a2.
      table.setRowSelectionInterval(1, 1);
      assertEquals("a2", table.getTree().getSelectionPath().getLastPathComponent().toString());
    });
  }

  @Test
  void theTreeAsEditorLetsTheTableStillPaintTheEditedRow() throws Exception {
    onEdt(() -> {
      JTreeTable table = new JTreeTable(new Model());
      class TreeEditor extends AbstractCellEditor implements TableCellEditor {
        public java.awt.Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
          // The editor returns the very tree that renders column 0.
          return table.getTree();
        }
        public Object getCellEditorValue() { return null; }
      }
      table.setDefaultEditor(TreeTableModel.class, new TreeEditor());
      assertTrue(table.editCellAt(1, 0));
      // the tree is the column's renderer too, so the table must draw that cell, not the editor
      assertEquals(-1, table.getEditingRow());
    });
  }
}
