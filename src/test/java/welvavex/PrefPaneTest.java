package welvavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrefPaneTest {
  @BeforeAll
  static void startProgram() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      if (WelvaVex.appDelegate == null)
        new WelvaVex();
    });
  }

  /** Options > Preferences: opens the dialog the way the menu command does. */
  static PrefPane openPrefPane() {
    PrefPane.showPrefPane();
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
      pencilMarksSetting(pane).comboBox.setSelectedIndex(chosen.equals("dots") ? 2 : 0);
      assertTrue(WelvaVex.isWindowModified(pane));
      pane.okButton.doClick();
      assertFalse(pane.isDisplayable());
      assertEquals(chosen, DocFrame.PencilMarksStyle);
      assertEquals(chosen, Prefs.get("PencilMarksStyle", ""));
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
      pane.getKeyBindingsPane();
      // Selects the command's row and starts capturing a replacement for oldKey, then the key.
      pane.myMenuKeysTableModel.editKeyStroke(oldKey);
      pane.dispatchKeyEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0,
          newKey.getModifiers(), KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
      pane.myMenuKeysTable.getCellEditor().stopCellEditing();
      pane.okButton.doClick();

      Prefs.KeyStrokeList stored = (Prefs.KeyStrokeList) Prefs.get(command + "AcceleratorKey",
          Prefs.KeyStrokeList.class);
      assertTrue(stored.contains(newKey));
      assertFalse(stored.contains(oldKey));
      assertEquals(command, ((WelvaVex.CmdAction) item.getAction()).inputMap.get(newKey));
      assertEquals(newKey, item.getAccelerator());
      Prefs.remove(command + "AcceleratorKey");
    });
  }

  /** Nimbus has no MenuItem.acceleratorFont; the key columns must still render. */
  @Test
  void keyBindingTablesRenderUnderNimbus() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      LookAndFeel old = UIManager.getLookAndFeel();
      try {
        UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        PrefPane pane = openPrefPane();
        pane.getKeyBindingsPane();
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
}
