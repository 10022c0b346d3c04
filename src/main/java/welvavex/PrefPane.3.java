package welvavex;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

import welvavex.treetable.AbstractTreeTableModel;
import welvavex.treetable.JTreeTable;
import welvavex.treetable.TreeTableModel;

public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow {
  
  JTreeTable myGeneratorTable;
  DifficultySetting difficultySetting;
  RangeSettingEditor guessesSetting;
  RangeSettingEditor givensSetting;
  SliderSettingEditor singlesBottleneckSetting;
  SolverListSetting solverListSetting;
  BooleanSettingEditor overlapGivensSetting;
  KillerSetting killerSetting;
  KillerCageRangeSetting killerCageRangeSetting;
  CageListSetting cageListSetting;
  DefaultMutableTreeNode cageListNode;
  DefaultMutableTreeNode solverListNode;
  ExpertSetting expertOptions;
  JTextArea infoText;
  
  class CompactnessSetting extends SliderSettingEditor {
    
    CompactnessSetting( String title, String key, int defaultValue ) {
      super( title, key, defaultValue );
    }
    protected void setupToolTip() {
      // Maps 0 to "squares only", 1 to 99 to a percentage and 100 or more to "any shape". For
      // example, 40 shows "40%".
      String tip = (value > 0)?
          ((value < 100)?""+value+"%" : "any shape")
        : "squares only";
      slider.setToolTipText(tip);
    }
  }

  class GenerateRetrySetting extends SliderSettingEditor {
    GenerateRetrySetting() {
      super("Retry delay:", "generate-retry", 20);
      mInfoText = "The generator will retry with another grid after this delay. "+
          "Set to maximum for unlimited delay.";
    }
    protected void setupToolTip() {
      // The slider maximum of 100 or more means no retry limit. For example, the default 20 shows
      // "20%".
      String tip = (value < 100)? ""+value+"%" : "unlimited";
      slider.setToolTipText(tip);
    }
  }

  class ExpertSetting extends BooleanSettingEditor {
    ExpertSetting() {
      super("Expert options", "generator-expert", "Unlock expert options");
      addDefaultsButton();
      mInfoText = "Expert options. Use with caution!";
    }
    public void itemStateChanged(ItemEvent e) {
      super.itemStateChanged(e);
      boolean b = checkBox.isSelected();
      // myNode is null until the model's constructor has walked the tree. Before that, a checkbox
      // change does not touch the children.
      if (myNode!=null) {
        Enumeration<?> en = myNode.children();
        while (en.hasMoreElements()) {
          SettingEditor setting = (SettingEditor)(
              (DefaultMutableTreeNode)en.nextElement()).getUserObject();
          // Every child under the expert node is enabled or disabled to match the checkbox.
          setting.setEnabled(b);
        }
      }
    }
  }

  static class BooleanDocSetting extends BooleanSettingEditor {
    public BooleanDocSetting(String title, String key, String text) {
      super(title, key, text);
      addDefaultsButton();
    }
    /**
     * Overrides the superclass save and stores the value as a DocFrame boolean property under
     * mKey.
     */
    public void saveToPrefs() {
      DocFrame.setBooleanProperty(mKey, checkBox.isSelected());
    }
  }
  class GeneratorTreeModel extends AbstractTreeTableModel implements TreeTableModel {
    // Names of the columns.
    final String[] cNames = {" Setting", " Value"};
    final Class[] cTypes = {TreeTableModel.class, SettingEditor.class};

    GeneratorTreeModel() {
      super( new DefaultMutableTreeNode() );
      DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getRoot();
      ResourceBundle resBundle = WelvaVex.getResBundle();
      
      expertOptions = new ExpertSetting();
      BooleanDocSetting generateAtStart = new BooleanDocSetting(
        null, "generateAtStart", resBundle.getString("generateAtStartName") );
      // Passing false disallows children, which makes the node a leaf. The same is done for every
      // single-value setting below.
      DefaultMutableTreeNode doc = new DefaultMutableTreeNode(generateAtStart, false);
      rootNode.add(doc);

      // Index 0 ("Any") has no generator resource and is also the default selection.
      difficultySetting = new DifficultySetting(
          new ChoiceSettingEditor.ChoiceItem[] {
            new ChoiceSettingEditor.ChoiceItem(null, "Any"),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorSuperEasy.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorVeryEasy.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorEasy.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorMedium.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorHard.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorVeryHard.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorInsane.xml")),
          }, 0);
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(difficultySetting);
      rootNode.add(node);

      guessesSetting = new RangeSettingEditor("Number of guesses:", "guesses", 0, 50, 0, 20);
      guessesSetting.mInfoText = "Range for guesses made by recursive solver. "+
          "Usually the lower, the easier; the higher, the harder.";
      node.add(new DefaultMutableTreeNode(guessesSetting, false));
      
      singlesBottleneckSetting = new SliderSettingEditor("Singles bottleneck:", "bottleneck-singles", 0, 0, 10);
      singlesBottleneckSetting.mInfoText = "For easy grids only. Minimum number of singles at each step. "+
          "The higher, the easier. Set to zero for any difficulty.";
      node.add(new DefaultMutableTreeNode(singlesBottleneckSetting, false));

      solverListSetting = new SolverListSetting();
      solverListNode = new DefaultMutableTreeNode(solverListSetting);
      node.add(solverListNode);
      
      SettingEditor setting;
      
      setting = new SettingEditor("Givens", null);
      node = new DefaultMutableTreeNode(setting);
      setting.addDefaultsButton();
      setting.mInfoText = "Used only when generating grids with givens. "+
          "Unused for Killer and Greater/less than variants";
      rootNode.add(node);
      SymmetriesSetting s = new SymmetriesSetting("Symmetries:", "givens.symmetries");
      node.add(new DefaultMutableTreeNode(s, false));
      s.mInfoText = "The generator chooses one the selected symmetries "+
          "to place the givens.";

      givensSetting = new CellsRangeSetting("Number of givens:", "givens", 15, 40);
      node.add(new DefaultMutableTreeNode(givensSetting, false));
      givensSetting.mInfoText = "Range for givens based on the number of cells.";

      overlapGivensSetting = new BooleanSettingEditor("Overlapping grids:",
              "givens.not-in-overlaps",
              "No givens in overlapping cells");
      node.add(new DefaultMutableTreeNode(overlapGivensSetting, false));
      overlapGivensSetting.addDefaultsButton();
      overlapGivensSetting.mInfoText = "Used only for overlapping variants. Clueless "+
          "variants will never have givens in the clueless cells whichever this setting.";

      setting = new SettingEditor("Jigsaw template", null);
      node = new DefaultMutableTreeNode(setting);
      setting.addDefaultsButton();
      setting.mInfoText = "Used only when generating jigsaw variants.";
      rootNode.add(node);

      MyBitSet symmetries = new MyBitSet(63);
      s = new SymmetriesSetting("Symmetries:", "jigsaw.symmetries", symmetries);
      node.add(new DefaultMutableTreeNode(s, false));
      // Removes symmetry 0 from the defaults of the jigsaw setting only. The givens symmetries
      // keep their own defaults.
      s.mDefaultSymmetries.remove(0);
      s.mInfoText = "The generator chooses one the selected symmetries "+
          "to layout the jigsaw pieces. Only simple symmetries are "+
          "available for jigsaw.";

      CompactnessSetting c = new CompactnessSetting("Compactness:", "jigsaw.compactness", 40);
      node.add(new DefaultMutableTreeNode(c, false));
      c.mInfoText = "Controls the compactness of jigsaw pieces, the maximum allowed difference "+
          "between length and width. "+
          "Decrease to get more compact pieces. "+
          "Increase to allow longer, thinner pieces. "+
          "eg a piece which boundary is 1x9 or 2x7 cells is not used when the compactness is 40%.";

      killerCageRangeSetting = new KillerCageRangeSetting();
      cageListSetting = new CageListSetting();
      killerSetting = new KillerSetting();
      node = new DefaultMutableTreeNode(killerSetting);
      rootNode.add(node);
      symmetries = new MyBitSet(511);
      s = new SymmetriesSetting("Symmetries:", "killer.symmetries", symmetries);
      node.add(new DefaultMutableTreeNode(s, false));
      s.mInfoText = "The generator chooses one the selected symmetries "+
          "to layout the cages.";

      c = new CompactnessSetting("Compactness:", "killer.compactness", 50);
      node.add(new DefaultMutableTreeNode(c, false));
      c.mInfoText = "Controls the compactness of cages, the maximum allowed difference "+
          "between length and width. "+
          "Decrease to get more compact cages. "+
          "Increase to allow longer, thinner cages. "+
          "eg a cage of 7 cells which boundary is 1x7 or 2x6 cells is not used when the compactness is 50%.";

      // Both bounds are 0 by default, so diagonal cages stay disabled until the maximum is raised.
      CellsRangeSetting crs = new CellsRangeSetting("Diagonal connections:", "killer.diagonal-cages", 0, 0);
      node.add(new DefaultMutableTreeNode(crs, false));
      crs.mInfoText = "Range for diagonal cages connecting through corners. "+
          "Set the maximum to 0 to disable diagonal cages.";

      node.add(new DefaultMutableTreeNode(killerCageRangeSetting, false));

      cageListNode = new DefaultMutableTreeNode(cageListSetting);
      node.add(cageListNode);

      node = new DefaultMutableTreeNode(expertOptions);
      rootNode.add(node);
      setting = new GenerateRetrySetting();
      node.add(new DefaultMutableTreeNode(setting, false));
      // Sets the starting enabled state from the checkbox as it is at construction, before
      // initWithPrefs has run on the expert node.
      setting.setEnabled(expertOptions.checkBox.isSelected());

      // These four listeners are added before initWithPrefs runs, so difficultySetting also
      // receives any "setting" change fired while these editors load their preferences.
      guessesSetting.addPropertyChangeListener("setting", difficultySetting);
      singlesBottleneckSetting.addPropertyChangeListener("setting", difficultySetting);
      solverListSetting.addPropertyChangeListener("setting", difficultySetting);
      givensSetting.addPropertyChangeListener("setting", difficultySetting);

      PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange( final PropertyChangeEvent ev ) {
          setModified();
          // The modified flag is set before the early returns, so it is set even when no info text
          // is shown.
          if (infoText==null) return;
          Object obj = ev.getSource();
          if (!(obj instanceof SettingEditor)) return;
          if (!infoText.isVisible()) return;
          SettingEditor setting = (SettingEditor)obj;
          // A setting whose row is not currently displayed gives a negative row, and the info text
          // is then left unchanged.
          int row = setting.getRow();
          if (row>=0 && myGeneratorTable.isRowSelected(row)) {
            infoText.setText(setting.getInfoText());
          }
        }
      };
      
      // Settings below the solver list node report only to the solver list, not to the dialog
      Enumeration<?> en = rootNode.depthFirstEnumeration();
      while (en.hasMoreElements()) {
        node = (DefaultMutableTreeNode)en.nextElement();
        Object obj = node.getUserObject();
        if (obj instanceof SettingEditor) {
          final SettingEditor theSetting = (SettingEditor)obj;
          theSetting.myNode = node;
          theSetting.initWithPrefs();
          // The listener is attached only after initWithPrefs, so any "setting" change fired while
          // loading preferences does not reach it. Depth-first enumeration is post-order, so
          // children are set up before their parent.
          if (node==solverListNode || !node.isNodeAncestor(solverListNode)) {
            theSetting.addPropertyChangeListener("setting", listener);
          }
        }
      }
    }
    public int getChildCount(Object node) {
      return ((TreeNode)node).getChildCount();
    }
    public Object getChild(Object node, int index) {
      return ((TreeNode)node).getChildAt(index);
    }
    public boolean isLeaf(Object node) {
      return ((TreeNode)node).isLeaf();
    }
    public int getIndexOfChild(Object parent, Object child) {
      // Returns -1 for a null parent or child instead of letting the cast and lookup run on null.
      if ((parent==null)||(child==null)) {
        return -1;
      } else {
        return ((TreeNode)parent).getIndex((TreeNode)child);
      }
    }

    /**
     * Returns the number of columns in this model.
     */
    public int getColumnCount() {
      return cNames.length;
    }
    /**
     * Returns the name of a column in this model.
     */
    public String getColumnName(int column) {
      return cNames[column];
    }
    /**
     * Returns the class of a column in this model.
     */
    public Class getColumnClass(int column) {
      return cTypes[column];
    }
    /**
     * Returns the value of the specified column of the specified row.
     */
    public Object getValueAt(Object node, int column) {
      // Every column gets the node's user object. The TreeTableModel class of column 0 makes it
      // the tree column, and the SettingEditor draws column 1.
      DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
      Object value = treeNode.getUserObject();
      return value;
    }
    /**
     * Setter that does nothing (the method is here only because it is
     *   part of TreeTableModel specifications)
     */
    public void setValueAt(Object value, Object node, int column) {}
    
    public boolean isCellEditable(Object node, int column) {
      DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
      Object value = treeNode.getUserObject();
      if (value instanceof SettingEditor) {
        return ((SettingEditor)value).isCellEditable(column);
      }
      return false;
    }

    public void saveToPrefs() {
      // Every SettingEditor in the tree saves itself, including those nested under other settings.
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).saveToPrefs();
        }
      }
    }
    public void resetToDefaults() {
      // Only the direct children of the root are visited, unlike the depth-first walks. Nested
      // settings are reset only if their top-level parent resets them.
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).children();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).resetToDefaults();
        }
      }
    }
    public void addPrefsListeners() {
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).addPrefsListeners();
        }
      }
    }
    public void removePrefsListeners() {
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).removePrefsListeners();
        }
      }
    }
  }

  static class SettingsTreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    TreeCellEditor curSetting;
    
    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected, int row, int column) {
      JTreeTable.TreeTableCellRenderer tree = ((JTreeTable)table).getTree();
      tree.visibleRow = 0;
      // The tree component is enabled only when the model allows editing in this cell.
      tree.setEnabled(table.isCellEditable(row, column));
      if (value instanceof TreeCellEditor) {
        curSetting = (TreeCellEditor)value;
        SettingEditor setting = (SettingEditor)value;
        AWTEvent ev = EventQueue.getCurrentEvent();
        if (ev instanceof MouseEvent) {
          MouseEvent mev = (MouseEvent)ev;
          // The setting is opened only when the current event is a mouse event that it accepts.
          // Keyboard-started editing falls through and returns the tree.
          if (curSetting.isCellEditable(mev)) {
            Rectangle rect = tree.getPathBounds(setting.getTreePath());
            // Only a click at or right of the node's own bounds opens the setting's editor. A
            // click further left, over the indent and expand handle, falls through and returns the
            // tree.
            if (mev.getX()>=rect.x) {
              boolean expanded = tree.isExpanded(row);
              // The leaf state comes from the setting's own node, which the model constructor
              // assigned, rather than from the table row.
              boolean leaf = setting.myNode.isLeaf();
              return curSetting.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
            }
          }
        }
      }
      // Cleared so stopCellEditing and cancelCellEditing do not forward to an editor from an
      // earlier cell.
      curSetting = null;
      return tree;
    }
    /**
     * Settings keep their own values, so the table never receives a value and setValueAt ignores
     * it.
     */
    public Object getCellEditorValue() {
      return null;
    }
    public boolean stopCellEditing() {
      // If the setting refuses to stop, false is returned and the table keeps editing. curSetting
      // is kept for a later attempt.
      if (curSetting!=null && !curSetting.stopCellEditing()) {
        return false;
      }
      boolean b = super.stopCellEditing();
      curSetting = null;
      return b;
    }
    public void cancelCellEditing() {
      if (curSetting!=null) curSetting.cancelCellEditing();
      super.cancelCellEditing();
      curSetting = null;
    }
  }
  static class SettingsTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer {
    SettingsTreeCellRenderer() {
      super();
      // All icons and the selection border are removed so that only the setting's own component
      // shows in the tree column.
      setClosedIcon(null);
      setOpenIcon(null);
      setLeafIcon(null);
      setBorderSelectionColor(null);
    }
    public Component getTreeCellRendererComponent(
        JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // Unwraps the tree node so a SettingEditor that implements TreeCellRenderer draws itself.
      // Any other user object gets the default label.
      if (value instanceof DefaultMutableTreeNode) {
        value = ((DefaultMutableTreeNode)value).getUserObject();
      }
      if (value instanceof TreeCellRenderer) {
        return ((TreeCellRenderer)value).getTreeCellRendererComponent(
            tree, value, sel, expanded, leaf, row, hasFocus);
      } else {
        return super.getTreeCellRendererComponent(
            tree, value, sel, expanded, leaf, row, hasFocus);
      }
    }
  }
}
