/*
 * Edits one preference as a table cell: the panel is both the renderer and the editor component
 * for its own row, so rendering records the table, row and column that later updates refresh. When
 * the row sits in a JTreeTable and a tree node is attached, the row is looked up from the tree
 * path instead, and the remove button takes the node out of the tree model. Changes go back to the
 * table through fireTableCellUpdated, which skips the cell being edited, and out to listeners as a
 * "setting" property change. The two shared static objects at the end send table rendering and
 * editing to whichever SettingEditor is the cell value.
 */
package welvavex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import welvavex.treetable.AbstractTreeTableModel;
import welvavex.treetable.JTreeTable;

// A component (usually a JPanel or JLabel) that edits a particular
// setting.  Generally, these should be used with JTreeTables.  You
// should override setupWithSetting to set up event listening on
// whatever Swing components you have and call fireSettingUpdated() any
// time those components change.
public class SettingEditor extends JPanel implements PropertyChangeListener, ComponentListener, TableCellRenderer {

   // ===========================================================================
   // member data

   String mDisplayName;
   final String mKey;
   String mInfoText;

   /**
    * Last table, row and column this editor was drawn in, written by
    * getTableCellRendererComponent; updates target this cell.
    */
   JTable myTable;
   int myRow;
   int myColumn;

   /**
    * Tree node holding this editor as user object; when set, getRow and removal go through the
    * tree rather than myRow.
    */
   DefaultMutableTreeNode myNode;
   TreePath myPath;

   JButton defaultsBut;
   JButton removeBut;
   /**
    * Icons are built once on first use and shared by every editor's buttons.
    */
   static ImageIcon defaultsIcon;
   static ImageIcon defaultsPressedIcon;
   static ImageIcon defaultsDisabledIcon;
   static ImageIcon removeIcon;
   static ImageIcon removePressedIcon;
   static ImageIcon removeDisabledIcon;


   // ===========================================================================
   // constructors

   public SettingEditor(String displayString, String key) {
      // Null layout, so the custom doLayout below places the children.
      super(null);
      this.mDisplayName = displayString;
      this.mKey = key;
      myRow = -1;      // not yet in a Table
      // Column 1 is the default target for updates; column 0 holds the name, which setDisplayName
      // refreshes.
      myColumn = 1;
   }


   // ===========================================================================
   // methods
   //

   public void addDefaultsButton() {

      if (defaultsIcon == null) {
         defaultsIcon = Utils.createImageIcon("images/undo16.png");
         defaultsPressedIcon = Utils.createDarkenedImageIcon(defaultsIcon);
         defaultsDisabledIcon = Utils.createDimmedImageIcon(defaultsIcon);
      }
      defaultsBut = new Utils.ImageIconButton(defaultsIcon, defaultsPressedIcon, defaultsDisabledIcon);
      defaultsBut.setToolTipText("Reset this setting to defaults");

      // Hidden until the row is selected; the renderer toggles visibility.
      defaultsBut.setVisible(false);
      add(defaultsBut);
      defaultsBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               resetToDefaults();
            }
         });
   }

   public void addRemoveButton() {

      if (removeIcon == null) {
         removeIcon = Utils.createImageIcon("images/delete16.png");
         removePressedIcon = Utils.createDarkenedImageIcon(removeIcon);
         removeDisabledIcon = Utils.createDimmedImageIcon(removeIcon);
      }
      removeBut = new Utils.ImageIconButton(removeIcon, removePressedIcon, removeDisabledIcon);

      removeBut.setVisible(false);
      add(removeBut);
      removeBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               removeActionPerformed(e);
            }
         });
   }

   public void removeActionPerformed(ActionEvent e) {
      // Cancel any edit first, because the active editor component may belong to the row being
      // removed.
      if (myNode != null && myTable instanceof JTreeTable) {
         if (myTable.isEditing()) {
            TableCellEditor ce = myTable.getCellEditor();
            if (ce != null)
               ce.cancelCellEditing();
         }

         // remove the node from the model
         DefaultMutableTreeNode parent = (DefaultMutableTreeNode)myNode.getParent();
         // The child index must be read before removal, since the model is told the old position
         // afterwards.
         int idx = parent.getIndex(myNode);
         parent.remove(myNode);
         ((AbstractTreeTableModel)((JTreeTable)myTable).getTree().getModel()).didRemove(parent, myNode, idx);
         myNode = null;
      }
   }

   // get displayName
   public String toString() {
      return mDisplayName;
   }

   // set displayName
   public void setDisplayName(String msg) {
      mDisplayName = msg;
      // The name is drawn in column 0, so that cell is refreshed rather than the value column.
      fireTableCellUpdated(0);
   }

   // get the info text
   public String getInfoText() {
      return mInfoText;
   }
   
   public void setupWithSetting() {
   }

   /**
    * Initialize this object with the current setting for the preference it corresponds to
    */
   public void initWithPrefs() {
   }

   /**
    * Save this object's setting to the preferences
    */
   public void saveToPrefs() {
   }

   /**
    * Resets this setting to its default settings
    */
   public void resetToDefaults() {
      // Base behaviour only passes the reset on to child SettingEditors, recursively through the
      // tree; a leaf does nothing here.
      if (myNode != null && !myNode.isLeaf()) {
         Enumeration e = myNode.children();
         while (e.hasMoreElements()) {
            Object o = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (o instanceof SettingEditor)
               ((SettingEditor)o).resetToDefaults();
         }
      }
   }

   /**
    * Adds property change listeners to all preferences it edits
    */
   public void addPrefsListeners() {
   }

   /**
    * Removes property change listeners from all preferences it edits
    */
   public void removePrefsListeners() {
   }

   public TreePath getTreePath() {
      if (myNode == null)
         return null;
      else if (myPath == null)
         myPath = new TreePath(myNode.getPath());
      return myPath;
   }

   public int getRow() {
      // In a tree table the visible row depends on which nodes are expanded, so it is asked of the
      // tree each time; otherwise the last rendered row is used, which is -1 until first drawn.
      if (myNode != null && myTable instanceof JTreeTable)
         return ((JTreeTable)myTable).getTree().getRowForPath(getTreePath());
      else
         return myRow;
   }

   /** Call any time a prerequisite setting changes to show/hide this setting
    if necessary or just need to redraw this setting because it changed
    */
   void fireSettingUpdated() {
      fireSettingUpdated(myColumn);
   }

   void fireSettingUpdated(int column) {
      fireTableCellUpdated(column);
      // With both values null, Component's equality short-circuit is skipped, so listeners are
      // notified on every call.
      firePropertyChange("setting", null, null);
   }

   void fireTableCellUpdated() {
      fireTableCellUpdated(myColumn);
   }

   void fireTableCellUpdated(int column) {
      int row = getRow();
      // No event is fired before the editor has a row and a table, nor for the exact cell
      // currently being edited.
      if (row >= 0 && myTable != null && (!myTable.isEditing() || myTable.getEditingRow() != row || myTable.getEditingColumn() != column)) {
         ((AbstractTableModel)myTable.getModel()).fireTableCellUpdated(row, column);
      }
   }

   // Methods of PropertyChangeListener
   public void propertyChange(PropertyChangeEvent evt) {
      fireSettingUpdated();
   }

   // Methods of ComponentListener
   public void componentResized(ComponentEvent e) {}
   public void componentMoved(ComponentEvent e) {}
   public void componentShown(ComponentEvent e) {
      // Showing or hiding a child changes what the cell must draw, so the cell is refreshed.
      fireSettingUpdated();
   }
   public void componentHidden(ComponentEvent e) {
      fireSettingUpdated();
   }

   // Methods of TableCellRenderer
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column) {
      this.myTable = table;
      this.myRow = row;
      this.myColumn = column;

      // Both buttons appear only on the selected row.
      if (defaultsBut != null)
         defaultsBut.setVisible(isSelected);
      if (removeBut != null)
         removeBut.setVisible(isSelected);

      // Child labels take the same foreground so selected rows read in selection colours; other
      // children only get the table font.
      Color foreground = isSelected ? table.getSelectionForeground() : table.getForeground();
      setForeground(foreground);
      setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      Font f = table.getFont();
      setFont(f);

      // set the font on the child components and fix the color of labels
      Component[] components = getComponents();
      for (int i=0; i < components.length; i++) {
         components[i].setFont(f);
         if (components[i] instanceof JLabel)
            components[i].setForeground(foreground);
      }

      // The same instance is returned for every call, so it must be reconfigured each time it is
      // drawn.
      return this;
   }

   /** Enables or disables this setting and all components in it.
    */
   public void setEnabled(boolean enabled) {
      // No change means no redraw.
      if (enabled == super.isEnabled())
         return;
      super.setEnabled(enabled);  //sets enabled state of this panel

      Component[] components = getComponents();
      for (int i = 0; i < components.length; i++)
         components[i].setEnabled(enabled);
      fireTableCellUpdated();     // render the label in the new color

      // a leaf setting also redraws its name cell
      if (myNode != null && !myNode.getAllowsChildren())
         fireTableCellUpdated(0);
   }


   // Methods of CellEditor
   public boolean isCellEditable(int column) {
      // A disabled group row (a node allowing children) still accepts edits in its name column;
      // anything else needs the setting enabled.
      return this.isEnabled() || (column == 0 && myNode != null && myNode.getAllowsChildren());
   }


   public Component getTableCellEditorComponent(JTable table, Object value,
                                                boolean isSelected, int row,
                                                int column) {
      // Edits are drawn as selected and focused, so the buttons stay visible while editing.
      return getTableCellRendererComponent(table, value, true, true, row, column);
   }

   public boolean stopCellEditing() {
      // Inside an OKCancelDialog the dialog checks the focused input; false keeps the edit open.
      Container tla = getTopLevelAncestor();
      if (tla instanceof OKCancelDialog)
         return ((OKCancelDialog)tla).verifyFocusInput();
      else
         return true;
   }

   public void cancelCellEditing() {
   }


   public void doLayout() {
      // A layout set by a subclass takes over; otherwise children are placed left to right.
      if (getLayout() != null) {
         super.doLayout();
         return;
      }
      int height = getHeight();
      Component[] components = getComponents();
      // Each visible child is centred vertically, with 5 pixels before it and after each one.
      int x = 5;
      for (int i=0; i < components.length; i++) {
         Component compi = components[i];
         // The defaults button is skipped here and pinned to the right below.
         if (compi == defaultsBut || !compi.isVisible())
            continue;
         Dimension d = compi.getPreferredSize();
         compi.setBounds(x,(height-d.height)/2,d.width,d.height);
         x += d.width + 5;
      }
      if (defaultsBut != null) {
         // Right edge minus 21 leaves a 16-pixel icon and 5 pixels of margin; on a 200-wide,
         // 27-high cell it lands at x=179, y=5, unless the other children already reach past that,
         // in which case it follows them.
         int butX = Math.max(x, getWidth()-21);
         defaultsBut.setBounds(butX, (height-16)/2, 16, 16);
      }
   }


   // ===========================================================================
   // inner classes

   static class SettingsCellRenderer extends JPanel implements TableCellRenderer {
      SettingsCellRenderer() {
         super(null);
         // Width 200, height 27 is the preferred size of empty cells.
         setPreferredSize(new Dimension(200,27));
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
         // Setting editors draw themselves; any other value gets this blank panel in the row's
         // background colour.
         if (value instanceof SettingEditor)
            return ((SettingEditor)value).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         else {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            return this;
         }
      }
   }
   public static final SettingsCellRenderer sTableCellRenderer = new SettingsCellRenderer();


   static class SettingsCellEditor extends AbstractCellEditor implements TableCellEditor {
      /**
       * The editor of the cell currently being edited, or null when no edit is active.
       */
      SettingEditor curSetting;

      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
         // A null component is returned for non-setting values.
         if (!(value instanceof SettingEditor)) {
            curSetting = null;
            return null;
         }
         curSetting = (SettingEditor)value;
         return curSetting.getTableCellEditorComponent(table, value, isSelected, row, column);
      }

      public Object getCellEditorValue() {
         // Settings save themselves, so the table receives no value.
         return null;  // not used for anything
      }

      public boolean stopCellEditing() {
         // A setting that rejects its input keeps the edit open and listeners are not told.
         if (curSetting != null && !curSetting.stopCellEditing())
            return false;
         // AbstractCellEditor notifies editing listeners before the current setting is dropped.
         boolean stopped = super.stopCellEditing();  // and notify listeners
         curSetting = null;
         return stopped;
      }

      public void cancelCellEditing() {
         if (curSetting != null)
            curSetting.cancelCellEditing();
         super.cancelCellEditing();                  // and notify listeners
         curSetting = null;
      }
   }
   public static final SettingsCellEditor sTableCellEditor = new SettingsCellEditor();

}
