/*
 * Tests the Preferences dialog inside a started application. A dialog is opened the way the menu
 * command opens it and then found among the open windows. The tests change a control and press OK
 * or Cancel, then check DocFrame statics, Prefs entries and menu bindings. The cases cover a
 * general pencil-marks setting, a changed key binding, rendering of the key tables under Nimbus,
 * and the Killer cage-sizes field edited through posted mouse and typed key events. Tests remove
 * the Prefs entries they check or put the old value back.
 */
package welvavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import welvavex.treetable.JTreeTable;

class PrefPaneTest {
  @BeforeAll
  static void startProgram() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // A null appDelegate means no test class has started the application yet; otherwise the
      // existing instance is reused.
      if (WelvaVex.appDelegate == null)
        new WelvaVex();
    });
  }

  /** Options > Preferences: opens the dialog the way the menu command does. */
  static PrefPane openPrefPane() {
    PrefPane.showPrefPane();
    // Window.getWindows also lists disposed dialogs that have not been collected, so only a
    // displayable PrefPane counts.
    for (Window w : Window.getWindows())
      if (w instanceof PrefPane && w.isDisplayable())
        return (PrefPane) w;
    throw new AssertionError("no Preferences dialog");
  }

  static PrefPane.PencilMarksStyleSetting pencilMarksSetting(PrefPane pane) {
    for (SettingEditor s : pane.myGeneralTableModel.myRows)
      if (s instanceof PrefPane.PencilMarksStyleSetting)
        return (PrefPane.PencilMarksStyleSetting) s;
    throw new AssertionError("no pencil-marks setting");
  }

  @Test
  void okSavesAGeneralSettingIntoDocFrameAndPrefs() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      String old = DocFrame.PencilMarksStyle;
      PrefPane pane = openPrefPane();
      String chosen = old.equals("dots") ? "packFit" : "dots";
      // Index 2 selects "dots" and index 0 "packFit"; picking whichever differs from the current
      // style makes the change real.
      pencilMarksSetting(pane).comboBox.setSelectedIndex(chosen.equals("dots") ? 2 : 0);
      // The combo change alone marks the dialog modified, before OK is pressed.
      assertTrue(WelvaVex.isWindowModified(pane));
      pane.okButton.doClick();
      assertFalse(pane.isDisplayable());
      assertEquals(chosen, DocFrame.PencilMarksStyle);
      assertEquals(chosen, Prefs.get("PencilMarksStyle", ""));
      // Puts the old style back in DocFrame so later tests paint as before.
      DocFrame.setPencilMarksStyle(old);
    });
  }

  @Test
  void cancelDropsTheChange() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      String old = DocFrame.PencilMarksStyle;
      PrefPane pane = openPrefPane();
      pencilMarksSetting(pane).comboBox.setSelectedIndex(old.equals("dots") ? 0 : 2);
      pane.cancelButton.doClick();
      assertFalse(pane.isDisplayable());
      assertEquals(old, DocFrame.PencilMarksStyle);
    });
  }

  /** First menu item whose CmdAction has a key the user may change. */
  static JMenuItem editableItem(MenuElement e) {
    // JMenu is itself a JMenuItem, so menus are excluded here and only searched for children,
    // depth first in menu order.
    if (e instanceof JMenuItem && !(e instanceof JMenu)) {
      JMenuItem item = (JMenuItem) e;
      Action a = item.getAction();
      if (item.getAccelerator() != null && a instanceof WelvaVex.CmdAction
          && ((WelvaVex.CmdAction) a).canEditAccelerators()
          && ((WelvaVex.CmdAction) a).inputMap != null)
        return item;
    }
    for (MenuElement sub : e.getSubElements()) {
      JMenuItem found = editableItem(sub);
      if (found != null)
        return found;
    }
    return null;
  }

  @Test
  void changedKeyBindingIsStoredAndBound() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      JMenuItem item = editableItem(DocFrame.sMainMenuBar);
      assertNotNull(item);
      String command = item.getActionCommand();
      KeyStroke oldKey = item.getAccelerator();
      KeyStroke newKey = KeyStroke.getKeyStroke(KeyEvent.VK_F9,
          InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
      PrefPane pane = openPrefPane();
      // Called for its side effect of setting up the key tables used below.
      pane.getKeyBindingsPane();
      // Selects the command's row and starts capturing a replacement for oldKey, then the key.
      pane.myMenuKeysTableModel.editKeyStroke(oldKey);
      pane.dispatchKeyEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0,
          newKey.getModifiers(), KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
      // Ends the cell edit so the captured key is committed before OK saves.
      pane.myMenuKeysTable.getCellEditor().stopCellEditing();
      pane.okButton.doClick();

      // Bindings are stored per command under command + "AcceleratorKey" as a KeyStrokeList.
      Prefs.KeyStrokeList stored = (Prefs.KeyStrokeList) Prefs.get(command + "AcceleratorKey",
          Prefs.KeyStrokeList.class);
      assertTrue(stored.contains(newKey));
      assertFalse(stored.contains(oldKey));
      // The command's input map must now send the new key to the same command name.
      assertEquals(command, ((WelvaVex.CmdAction) item.getAction()).inputMap.get(newKey));
      assertEquals(newKey, item.getAccelerator());
      Prefs.remove(command + "AcceleratorKey");
    });
  }

  /** Nimbus has no MenuItem.acceleratorFont; the key columns must still render. */
  @Test
  void keyBindingTablesRenderUnderNimbus() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // The previous look and feel is restored in finally, even if a renderer assertion fails.
      LookAndFeel old = UIManager.getLookAndFeel();
      try {
        UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        PrefPane pane = openPrefPane();
        pane.getKeyBindingsPane();
        // prepareRenderer is run on every cell of all three key tables, so any renderer that fails
        // under Nimbus makes the test fail.
        for (JTable t : new JTable[] {pane.myMenuKeysTable, pane.myGridKeysTable, pane.myKeysListTable})
          for (int r = 0; r < t.getRowCount(); r++)
            for (int c = 0; c < t.getColumnCount(); c++)
              assertNotNull(t.prepareRenderer(t.getCellRenderer(r, c), r, c));
        pane.cancelButton.doClick();
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        try { UIManager.setLookAndFeel(old); } catch (Exception e) { throw new RuntimeException(e); }
      }
    });
  }

  /** A click x pixels right of where the tree puts path's node, posted so the editor sees it. */
  static void clickRow(JTreeTable table, TreePath path, int x) throws Exception {
    // Events are built on the event thread because they read component geometry. They are then
    // posted from the test thread, so they pass through normal dispatch and any editor they open
    // sees the later ones.
    int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
    MouseEvent[] click = new MouseEvent[3];
    SwingUtilities.invokeAndWait(() -> {
      Rectangle cell = table.getCellRect(table.getTree().getRowForPath(path), 0, true);
      for (int i = 0; i < 3; i++)
        click[i] = new MouseEvent(table, ids[i], 0, i == 0 ? InputEvent.BUTTON1_DOWN_MASK : 0,
            table.getTree().getPathBounds(path).x + x, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1);
    });
    for (MouseEvent e : click)
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    // The event queue is first in, first out, so this empty task returns only after the three
    // posted events are handled.
    SwingUtilities.invokeAndWait(() -> {});
  }

  /**
   * Generator > Killer template > Cages per sizes, opened by its handle: the last range's sizes
   * field takes a click and a typed range, which OK stores.
   */
  @Test
  void cageSizesFieldTakesAClickAndATypedRange() throws Exception {
    // One-element holder so the lambdas can assign the dialog.
    PrefPane[] pane = new PrefPane[1];
    SwingUtilities.invokeAndWait(() -> pane[0] = openPrefPane());
    SwingUtilities.invokeAndWait(() -> {
      pane[0].setSubPaneComponent(pane[0].getGeneratorPane());
      // A second doClick would turn expert options off again, so it is clicked only when
      // unselected.
      if (!pane[0].expertOptions.checkBox.isSelected())
        pane[0].expertOptions.checkBox.doClick();
      pane[0].myGeneratorTable.getTree().expandPath(new TreePath(pane[0].killerSetting.myNode.getPath()));
    });
    JTreeTable table = pane[0].myGeneratorTable;
    // The handle left of the node; the tree is the column's editor for this click.
    clickRow(table, new TreePath(pane[0].cageListNode.getPath()), -10);
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) pane[0].cageListNode.getLastChild();
    PrefPane.CageRangeSetting last = (PrefPane.CageRangeSetting) node.getUserObject();
    // A click 5 pixels into the last range's row starts editing it.
    clickRow(table, new TreePath(node.getPath()), 5);
    SwingUtilities.invokeAndWait(() -> {
      assertSame(last.treeCellRenderer, table.getEditorComponent());
      assertTrue(last.sizesField.isShowing());
    });
    // The click gives the field the focus, which then selects its text.
    boolean[] focused = {false};
    // Focus arrives asynchronously, so this polls up to 50 times at 100 ms (about 5 s). If focus
    // never comes, the loop just ends and the text check below fails.
    for (int i = 0; i < 50 && !focused[0]; i++) {
      Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> focused[0] = last.sizesField.isFocusOwner());
    }
    SwingUtilities.invokeAndWait(() -> {
      // KEY_TYPED events carry the characters themselves, which is what inserts text into the
      // field.
      for (char c : "6-8".toCharArray())
        last.sizesField.dispatchEvent(new KeyEvent(last.sizesField, KeyEvent.KEY_TYPED, 0, 0,
            KeyEvent.VK_UNDEFINED, c));
      assertEquals("6-8", last.sizesField.getText());
      pane[0].okButton.doClick();
      int[] stored = (int[]) Prefs.get("killer.cages-per-cells", DLXPolyomino.defaultKillerData);
      // sizes 6, 7 and 8
      assertEquals(0x1c0, stored[stored.length - 2]);
      Prefs.remove("killer.cages-per-cells");
      // Cleared because the test may have switched expert options on.
      Prefs.remove("generator-expert");
    });
  }
}
