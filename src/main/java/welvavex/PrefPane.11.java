package welvavex;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.MenuElement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;

import welvavex.treetable.AbstractTreeTableModel;
import welvavex.treetable.JTreeTable;
import welvavex.treetable.TreeTableModel;

/**
 * The Preferences dialog.  It contains a "General Settings" table and a
 * "Menu &amp; Key Bindings" pane.
 * The KeyStroke-to-menu binding is displayed using a JTreeTable.
 */
public class PrefPane
  extends OKCancelDialog
  implements WelvaVex.ModifiableWindow
{
  // ==================================================

  JComponent myIconBar;
  JComponent myKeyBindingsPane;

  JTable myGeneralTable;
  ChoiceSettingEditor lafSetting;

  static final Integer defaultUndoLimit;

  JTreeTable myMenuKeysTable;
  JScrollPane myMenuKeysScrollPane;
  JTextArea infoText;

  class GeneralTableModel extends AbstractTableModel
  {
    final String[] cNames = {" Setting", " Value"};
    final Class[] cTypes =
      {
      String.class,
        SettingEditor.class,
      };

    final SettingEditor[] myRows;

    GeneralTableModel()
    {
      ResourceBundle tr = WelvaVex.resbundle;

      // Get the Installed Look & Feels and find the current one.

      String sysLaf =
        UIManager.getSystemLookAndFeelClassName();
      UIManager.LookAndFeelInfo[] lafInfo =
        UIManager.getInstalledLookAndFeels();
      LafItem[] lafItems = new LafItem[lafInfo.length];

      LookAndFeel initialLaf = UIManager.getLookAndFeel();
      LafItem initial = null;
      int sysIndex = -1;

      for (int i = 0; i < lafInfo.length; i++) {
        // Although we have the LafInfo, we need a LookAndFeel object to get
        // a description, etc.

        LookAndFeel laf = null;
        try {
          // Each installed Look & Feel is actually set so that a LookAndFeel object exists to give
          // a name and description. This switches the global UI state, so the initial one must be
          // restored after the loop. A class that fails to load leaves laf null and becomes a
          // disabled item.
          UIManager.setLookAndFeel(lafInfo[i].getClassName());
          laf = UIManager.getLookAndFeel();
        } catch (Exception e) {
          // unsupported
        }
        lafItems[i] = new LafItem(lafInfo[i], laf);
        if (initial == null && lafItems[i].equals(initialLaf)) {
          initial = lafItems[i];
        }
        if (sysIndex < 0 && lafItems[i].equals(sysLaf)) {
          sysIndex = i;
        }
      }
      // All done with trying the different Look & Feels.
      // set it back to the initial one.
      try {
        // This must follow the loop; otherwise the whole application keeps the last Look & Feel
        // tried. A failure here is ignored.
        UIManager.setLookAndFeel(initialLaf);
      } catch (Exception e) {
        // ignore
      }

      // sysIndex stays -1 and initial stays null when no installed item matches.
      lafSetting = new LafSetting(lafItems, sysIndex, initial);

      ChoiceSettingEditor.ChoiceItem[] cellRefs =
        new ChoiceSettingEditor.ChoiceItem[DocFrame.CellRefNotations.length];
      int cellRefDefault = 0;
      for (int i = 0; i < cellRefs.length; i++) {
        cellRefs[i] = new ChoiceSettingEditor.ChoiceItem(
          DocFrame.CellRefNotations[i],
          WelvaVex.getResString(DocFrame.CellRefNotations[i]));
        if (DocFrame.CellRefNotation.equals(DocFrame.CellRefNotations[i])) {
          cellRefDefault = i;
        }
      }
      CellRefSetting cellRefSetting =
        new CellRefSetting(cellRefs, cellRefDefault);

      int initialUndoLimit = DocFrame.UndoLimit;
      // Zero or below means no limit is set, so the default is used.
      if (initialUndoLimit <= 0) {
        initialUndoLimit = defaultUndoLimit;
      }

      // SpinnerNumberModel throws IllegalArgumentException unless the start value lies within
      // 10..1000, so a stored UndoLimit outside that range (other than zero or below, which fall
      // back to the default) would fail here. Steps are 10, so 10, 20, ..., 1000.
      SpinnerNumberModel undoModel =
        new SpinnerNumberModel(
          initialUndoLimit, 10, 1000, 10);

      MaxUndoSetting maxUndoSetting =
        new MaxUndoSetting(undoModel);

      // This order is the table's row order.
      myRows =
        new SettingEditor[] {
          lafSetting,
          cellRefSetting,
          new RowColHeadingsSetting(),
          new PencilMarksStyleSetting(),
          maxUndoSetting,
          new BooleanDocSetting(
            null, "logNakedSingles",
            tr.getString("LogNakedSinglesName")),
          new BooleanDocSetting(
            null, "logHiddenSingles",
            tr.getString("LogHiddenSinglesName")),
          new BooleanDocSetting(
            null, "autoSolveNakedSingles",
            tr.getString("AutoSolveNakedSinglesName")),
          new BooleanDocSetting(
            null, "autoPropagateConstraints",
            tr.getString("AutoPropagateConstraintsName")),
          new BooleanDocSetting(
            null, "ShowTimer",
            tr.getString("ShowTimerName"))
        };

      // show the example when the value is selected

      PropertyChangeListener myListener =
        new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e)
        {
          // Any setting change marks the dialog modified, even when no info text is shown.
          setModified();

          if (infoText == null) {
            return;
          }

          Object obj = e.getSource();
          if (obj instanceof SettingEditor
                && infoText.isVisible()) {
            SettingEditor setting = (SettingEditor) obj;
            int row = setting.getRow();
            // The info text only follows the setting whose row is selected. A setting not in the
            // table reports a negative row.
            if (row >= 0 && myGeneralTable.isRowSelected(row)) {
              infoText.setText(setting.getInfoText());
            }
          }
        }
      };

      // initWithPrefs runs before the listener is attached, so any "setting" change it fires does
      // not mark the dialog modified.
      for (int i = 0; i < myRows.length; i++) {
        myRows[i].initWithPrefs();
        myRows[i].addPropertyChangeListener("setting", myListener);
      }
    }

    public int getRowCount()
    {
      return myRows.length;
    }

    public int getColumnCount()
    {
      return cNames.length;
    }

    /**
     * Both columns return the same SettingEditor; the column class decides how it is rendered and
     * edited.
     */
    public Object getValueAt(int row, int column)
    {
      return myRows[row];
    }

    public String getColumnName(int column)
    {
      return cNames[column];
    }

    public Class getColumnClass(int column)
    {
      return cTypes[column];
    }

    public boolean isCellEditable(int row, int column)
    {
      // The "label" cell isn't editable, only the "value" cell.
      return column == 1;
    }

    public void saveToPrefs()
    {
      for (int i = 0; i < myRows.length; i++) {
        myRows[i].saveToPrefs();
      }
    }

    public void resetToDefaults()
    {
      for (int i = 0; i < myRows.length; i++) {
        myRows[i].resetToDefaults();
      }
      fireTableDataChanged(); // this should refresh the display to show the defaulted values
    }

    public void addPrefsListeners()
    {
      for (int i = 0; i < myRows.length; i++) {
        // Rows with a null key are not tied to Prefs. LafSetting is one of these.
        if (myRows[i].mKey != null) {
          Prefs.sPropertyChangeSupport.addPropertyChangeListener(myRows[i].mKey, myRows[i]);
        }
      }
    }

    public void removePrefsListeners()
    {
      for (int i = 0; i < myRows.length; i++) {
        if (myRows[i].mKey != null) {
          Prefs.sPropertyChangeSupport.removePropertyChangeListener(myRows[i].mKey, myRows[i]);
        }
      }
    }
  }

  class MenuKeysTreeTable extends JTreeTable
  {
    MenuKeysTreeTable(MenuKeysTreeModel model)
    {
      super(model);

      // Enforce a minimum row height.
      if (getRowHeight() < 19) {
        // Rows shorter than 19 pixels are raised to 19.
        setRowHeight(19);
      }

      // A list of KeyStrokes is a single Object.

      setDefaultRenderer(
        Prefs.KeyStrokeList.class, new KeyStrokeListCellRenderer());

      setDefaultEditor(
        Prefs.KeyStrokeList.class, new KeyStrokeListCellEditor());
    }
  }

  class MenuKeysTreeModel
    extends AbstractTreeTableModel
    implements TreeTableModel
  {
    MenuKeysTreeModel(MenuElement menuElem)
    {
      super(new MenuElemNode(menuElem));
      actionToKeyStrokes = new ActionToKeyStrokes(menuElem);
    }

    MenuElement getMenuElem(Object node)
    {
      return ((MenuElemNode) node).getMenuElem();
    }

    // TreeModel overrides

    protected Object[] getChildren(Object node)
    {
      return ((MenuElemNode) node).getChildren();
    }

    // Given a (kbd) KeyStroke, finds the associated action name,
    // expands the tree-table to show the menu folder containing it,
    // and selects it, so the user can then (quickly) edit the value.

    void editKeyStroke(KeyStroke keyStroke)
    {
      // Get the Action command which is associated with the KeyStroke.

      Object command = actionToKeyStrokes.getActionCommandForKeyStroke(keyStroke);
      if (command == null) {
        return;
      }
      List menuPath = new ArrayList();
      // A false result means the command is not reachable through the menus, so nothing is
      // selected.
      if (actionToKeyStrokes.getMenuPathForCommand(command, menuPath) == false) {
        return;
      }

      int nPathElems = menuPath.size();
      // One slot more than the menu path, because the root comes first. A path of 2 menu items
      // gives 3 tree nodes.
      MenuElemNode[] treeNodes = new MenuElemNode[nPathElems + 1];
      int i;
      treeNodes[0] = (MenuElemNode) getRoot(); // should be the root of the tree

      for (i = 0; i < nPathElems; i++) {
        JMenuItem menuItem = (JMenuItem) menuPath.get(i);
        Object[] children = treeNodes[i].getChildren();

        int j;

        for (j = 0; j < children.length; j++) {
          MenuElemNode child = (MenuElemNode) children[j];
          if (menuItem.equals(child.getMenuElem())) {
            treeNodes[i + 1] = child;
            break;
          }
        }

        // Array slots start null, so a null here means no child of the current node matched this
        // menu item.
        if (treeNodes[i + 1] == null) {
          // somehow we didn't find the menuItem to which we expected to descend.
          System.err.println("MenuKeysTreeModel could not find node for " + menuItem.getText());
          return;
        }
      }

      // We've found the nodes in the tree associated with "command",
      // so select, show & edit (to allow easy changing) that node.

      TreePath treePath = new TreePath(treeNodes);
      JTree tree = myMenuKeysTable.getTree();
      // The parent must be expanded first. Otherwise the node has no visible row and getRowForPath
      // below gives -1.
      tree.expandPath(treePath.getParentPath());
      tree.setSelectionPath(treePath);

      // show the "Menu & Key Bindings" pane

      ((JTabbedPane) myKeyBindingsPane).setSelectedComponent(myMenuKeysScrollPane);

      int row = tree.getRowForPath(treePath);
      myMenuKeysTable.scrollRectToVisible(myMenuKeysTable.getCellRect(row, 1, true));

      // The editor only exists after editCellAt, so it is fetched afterwards and given the
      // keystroke.
      myMenuKeysTable.editCellAt(row, 1);

      TableCellEditor tce = myMenuKeysTable.getCellEditor();
      if (tce instanceof KeyStrokeListCellEditor) {
        KeyStrokeListCellEditor kce = (KeyStrokeListCellEditor) tce;
        kce.editKeyStroke(keyStroke);
      }
      return;
    }

    public int getChildCount(Object node)
    {
      Object[] children = getChildren(node);
      return (children == null) ? 0 : children.length;
    }

    public Object getChild(Object node, int i)
    {
      return getChildren(node)[i];
    }

    public boolean isLeaf(Object node)
    {
      // The root is never a leaf, even with no children.
      if (node == root) {
        return false;
      } else {
        MenuElement menuElem = getMenuElem(node);
        return !(menuElem instanceof JMenu);
      }
    }

    // TableTreeModel methods

    public int getColumnCount()
    {
      return cNames.length;
    }

    public String getColumnName(int column)
    {
      return cNames[column];
    }

    public Class getColumnClass(int column)
    {
      return cTypes[column];
    }

    public Object getValueAt(Object node, int column)
    {
      MenuElement menuElem = getMenuElem(node);
      if (menuElem instanceof JMenuItem) {
        JMenuItem menuItem = (JMenuItem) menuElem;
        switch (column) {
          case 0:
            return menuItem.getText();
          case 1:
            // JMenu extends JMenuItem, so submenus are excluded here. Only plain items carry key
            // bindings.
            if (!(menuElem instanceof JMenu)) {
              String command = menuItem.getActionCommand();
              if (command != null) {
                return actionToKeyStrokes.getKeyStrokesForCommand(command);
              }
            }
            return null;
        }
      }
      return null;
    }

    public boolean isCellEditable(Object node, int column)
    {
      if (node == root) {
        return (column == 0);
      }

      MenuElement menuElem = getMenuElem(node);
      if (menuElem instanceof JMenu) {
        return (column != 0) ? false : (getChildCount(node) != 0);
      }

      if (menuElem instanceof JMenuItem) {
        JMenuItem menuItem = (JMenuItem) menuElem;
        String command = menuItem.getActionCommand();
        if (command == null) {
          return false;
        }
        if (actionToKeyStrokes.getKeyStrokesForCommand(command) == null) {
          return false;
        }

        // #1 Can only change the accelerators for CmdAction's

        Action action = menuItem.getAction();
        if (action == null) {
          return false;
        }
        if (!(action instanceof WelvaVex.CmdAction)) {
          return false;
        }

        // #2. The CmdAction decides whether its accelerators can be edited.

        return ((WelvaVex.CmdAction) action).canEditAccelerators();
      }

      return false;
    }

    public void setValueAt(Object value, Object node, int column)
    {
      if (column != 1) {
        return;
      }
      if (value != null && !(value instanceof Prefs.KeyStrokeList)) {
        return;
      }

      MenuElement menuElem = getMenuElem(node);
      if (menuElem instanceof JMenuItem && !(menuElem instanceof JMenu)) {
        JMenuItem menuItem = (JMenuItem) menuElem;
        Prefs.KeyStrokeList keyStrokeList = (Prefs.KeyStrokeList) value;
        String command = menuItem.getActionCommand();
        if (command == null) {
          return;
        }
        Prefs.KeyStrokeList oldList = actionToKeyStrokes.getKeyStrokesForCommand(command);
        // Commands with no existing entry are never given one from here.
        if (oldList == null) {
          return;
        }

        // A null value means "no keys". It is skipped when the old list is already empty, and
        // otherwise replaced by a new KeyStrokeList rather than stored as null.
        if (keyStrokeList == null) {
          if (oldList.isEmpty()) {
            return; // already was empty
          }
          keyStrokeList = new Prefs.KeyStrokeList(1);
        } else {
          // An unchanged list is not written back, so setKeyStrokesForCommand only sees real
          // changes.
          if (oldList.equals(keyStrokeList)) {
            return;
          }
        }

        actionToKeyStrokes.setKeyStrokesForCommand(command, keyStrokeList);
      }
    }

    final String[] cNames = {" Action", " Keys"};
    final Class[] cTypes = {TreeTableModel.class, Prefs.KeyStrokeList.class};

    ActionToKeyStrokes actionToKeyStrokes;

  }

  class MenuElemNode
  {
    MenuElemNode(MenuElement menuElem)
    {
      this.menuElem = menuElem;
    }

    public String toString()
    {
      if (menuElem instanceof JMenuItem) {
        return ((JMenuItem) menuElem).getText();
      }
      return menuElem.toString();
    }

    MenuElement getMenuElem()
    {
      return menuElem;
    }

    protected Object[] getChildren()
    {
      // Children are built once and cached. An element with no sub-elements leaves children null,
      // and getChildCount counts that as 0.
      if (children != null) {
        return children;
      }

      MenuElement[] subElements = menuElem.getSubElements();
      if (subElements != null) {
        // A JMenu's only sub-element is its JPopupMenu. That level is skipped so the menu's items
        // appear directly under the menu node.
        if (subElements.length == 1
              && subElements[0] instanceof JPopupMenu) {
          subElements = subElements[0].getSubElements();
        }

        if (subElements != null && subElements.length != 0) {
          children = new MenuElemNode[subElements.length];
          for (int i = 0; i < subElements.length; i++) {
            children[i] = new MenuElemNode(subElements[i]);
          }
        }
      }
      return children;
    }

    final MenuElement menuElem;
    Object[] children;
  }

  class MyIconButton
    extends JToggleButton
  {
    MyIconButton(String name, ImageIcon icon, ButtonGroup group)
    {
      super(name, icon);
      setPressedIcon(Utils.createDarkenedImageIcon(icon));
      setVerticalTextPosition(SwingConstants.BOTTOM);
      setHorizontalTextPosition(SwingConstants.CENTER);
      setIconTextGap(0);

      // Each button adds itself to myIconBar, so myIconBar must exist before any button is made.
      myIconBar.add(this);
      group.add(this);
    }
  }

  static class LafSetting
    extends ChoiceSettingEditor
  {
    LafSetting(
      LafItem[] lafItems,
      int defaultIndex,
      LafItem initial)
    {
      // A null key means nothing is stored for this row and it gets no Prefs listener.
      super("Look and Feel:", null, lafItems, defaultIndex);
      setSelectedItem(initial);
    }

    public void saveToPrefs()
    {
      // nothing is stored for this setting
    }

    public String getInfoText()
    {
      return ((LafItem) comboBox.getSelectedItem()).getToolTipText();
    }
  }

  static class LafItem
    extends ChoiceSettingEditor.ChoiceItem
  {
    LafItem(UIManager.LookAndFeelInfo lafInfo, LookAndFeel laf)
    {
      // A Look & Feel that could not be set falls back to the info's text and is shown disabled
      // with an "Unsupported" tip.
      super(
        laf, (laf != null) ? laf.getName() : lafInfo.toString());

      this.info = lafInfo;
      this.laf = laf;
      mEnabled = (laf != null);

      if (laf != null) {
        mEnabledToolTip = laf.getDescription();
      } else {
        mDisabledToolTip = "Unsupported";
      }
    }

    public String toString()
    {
      if (laf != null) {
        return laf.getName();
      } else {
        return info.getName() + " (unsupported)";
      }
    }

    public int hashCode()
    {
      return info.hashCode();
    }

    /**
     * This accepts a LafItem, a LookAndFeel of the same class, a class-name String, or a
     * LookAndFeelInfo. The lookups in GeneralTableModel depend on the LookAndFeel and String
     * cases.
     */
    public boolean equals(Object obj)
    {
      if (obj == this // triv case
            || obj == laf
            || obj == info) {
        return true;
      }
      // setLookAndFeel(String) builds a new instance, so identity with initialLaf cannot match.
      // Equality by class is what lets the initial Look & Feel be found.
      if (laf != null && obj instanceof LookAndFeel) {
        return laf.getClass().equals(obj.getClass());
      }
      if (laf != null && obj instanceof String) {
        return laf.getClass().getName().equals(obj);
      }
      if (obj instanceof LafItem) {
        return info.equals(((LafItem) obj).info);
      }
      return info.equals(obj);
    }

    final UIManager.LookAndFeelInfo info;
    final LookAndFeel laf;
  }

  static class MaxUndoSetting
    extends SpinnerSettingEditor
  {
    MaxUndoSetting(SpinnerNumberModel maxUndoModel)
    {
      super("Undo Limit:", "UndoLimit", maxUndoModel, defaultUndoLimit);
    }

    public void saveToPrefs()
    {
      try {
        // Committing first picks up text typed but not yet committed. On a ParseException the last
        // valid value is saved.
        spinner.commitEdit();
      } catch (ParseException e) {
        // use the last value anyway
      }
      DocFrame.setUndoLimit(
        ((SpinnerNumberModel) mSpinnerModel).getNumber().intValue());
    }
  }

  static class RowColHeadingsSetting
    extends ChoiceSettingEditor
  {
    RowColHeadingsSetting()
    {
      super(
        "Show Headings:",
        "RowColHeadings",
        new ChoiceSettingEditor.ChoiceItem[] {
          new ChoiceSettingEditor.ChoiceItem("none", "None"),
          new ChoiceSettingEditor.ChoiceItem("topLeft", "Top & left-hand sides"),
          new ChoiceSettingEditor.ChoiceItem("all", "All 4 sides"),
        }, 0);

      // Any unrecognised stored value shows as "None". Indices must match the item order above.
      int index =
        DocFrame.RowColHeadings.equals("topLeft") ? 1
        : DocFrame.RowColHeadings.equals("all") ? 2
        : 0;

      comboBox.setSelectedIndex(index);
    }

    public void saveToPrefs()
    {
      DocFrame.setRowColHeadings(
        (String) ((ChoiceSettingEditor.ChoiceItem) comboBox.getSelectedItem()).mValue);
    }
  }

  static class PencilMarksStyleSetting
    extends ChoiceSettingEditor
  {
    PencilMarksStyleSetting()
    {
      super(
        "Pencil Marks Style:",
        "PencilMarksStyle",
        new ChoiceSettingEditor.ChoiceItem[] {
          new ChoiceSettingEditor.ChoiceItem("packFit", "Pack & size to fit cell"),
          new ChoiceSettingEditor.ChoiceItem("fixedLocSize", "Fixed location & size"),
          new ChoiceSettingEditor.ChoiceItem("dots", "Dots"),
        }, 0);

      // Any unrecognised stored value shows as the first style. Indices must match the item order
      // above.
      int index =
        DocFrame.PencilMarksStyle.equals("fixedLocSize") ? 1
        : DocFrame.PencilMarksStyle.equals("dots") ? 2
        : 0;

      comboBox.setSelectedIndex(index);
    }

    public void saveToPrefs()
    {
      DocFrame.setPencilMarksStyle(
        (String) ((ChoiceSettingEditor.ChoiceItem) comboBox.getSelectedItem()).mValue);
    }
  }

  static class CellRefSetting
    extends ChoiceSettingEditor
  {
    CellRefSetting(
      ChoiceSettingEditor.ChoiceItem[] cellRefs, int defaultIndex)
    {
      // The super default is index 0; the current notation is then selected explicitly.
      super(
        "Cell Reference:",
        "cellRefNotation", cellRefs, 0);

      comboBox.setSelectedIndex(defaultIndex);
    }

    public void saveToPrefs()
    {
      int index = comboBox.getSelectedIndex();

      DocFrame.setCellRefNotation(DocFrame.CellRefNotations[index]); // Set the new cell-ref-notation. The combo box index must match DocFrame.CellRefNotations.
    }

    public String getInfoText()
    {
      int index = comboBox.getSelectedIndex();

      String cellRefNotation = DocFrame.CellRefNotations[index];
      // The bundle name is built from the notation, so each notation needs a "welvavex.<notation>"
      // bundle. ResourceBundle.getBundle throws MissingResourceException if it is absent.
      String locName = "welvavex." + cellRefNotation;
      ResourceBundle cellRd = ResourceBundle.getBundle(locName);
      ParamString pstr = new ParamString(cellRd, "CellLabel");

      // Only the first letter of each word is used. An empty CellRows or CellColumns string would
      // make substring throw.
      pstr.replaceFirst("_ROW_", cellRd.getString("CellRows").substring(0, 1));
      pstr.replaceFirst("_COLUMN_", cellRd.getString("CellColumns").substring(0, 1));

      return pstr.toString();
    }
  }

  static class BooleanDocSetting
    extends BooleanSettingEditor
  {
    public BooleanDocSetting(String label, String key, String tooltip)
    {
      super(label, key, tooltip);

      addDefaultsButton();
    }

    public void saveToPrefs()
    {
      DocFrame.setBooleanProperty(mKey, checkBox.isSelected());
    }
  }

  // ==================================================

  class SetModifiedListener
    implements
        ActionListener, ChangeListener, ItemListener
  {
    public void actionPerformed(ActionEvent e)
    {
      setModified();
    }

    public void stateChanged(ChangeEvent e)
    {
      setModified();
    }

    public void itemStateChanged(ItemEvent e)
    {
      // A selection change fires a DESELECTED and a SELECTED event. Reacting only to SELECTED
      // marks the change once.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        setModified();
      }
    }
  }
}
