package welvavex;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;
import welvavex.treetable.JTreeTable;
import welvavex.treetable.TreeTableModel;

public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow {

    JComponent myAppearancePane;
    JComponent myKeyBindingsPane;
    JComponent myGeneratorPane;
    AppearanceTreeModel myAppearanceTableModel;
    AppearanceTable myAppearanceTable;
    static AppearanceEditor sAppearanceEditor;
    AppearanceProperty curAppearanceProperty;

    MenuKeysTreeModel myMenuKeysTableModel;
    MenuKeysTreeModel myGridKeysTableModel;
    JTreeTable myMenuKeysTable;
    JTreeTable myGridKeysTable;
    JScrollPane myMenuKeysScrollPane;
    JScrollPane myGridKeysScrollPane;

    KeysListTableModel myKeysListTableModel;
    JTable myKeysListTable;
    JScrollPane myKeysListScrollPane;

    GeneratorTreeModel myGeneratorTreeModel;
    JTreeTable myGeneratorTable;

    JTextArea infoText;

    HierarchyListener mCancelEditHierarchyListener;

    private KeyStrokeListCellEditor capturingKeyStrokeCellEditor;

    static class SettingsTreeCellRenderer extends DefaultTreeCellRenderer
            implements TreeCellRenderer {
        SettingsTreeCellRenderer() {
            super();
            // With all icons removed, tree rows show only their text or their own renderer.
            setClosedIcon(null);
            setOpenIcon(null);
            setLeafIcon(null);
            setBorderSelectionColor(null);
        }

        public Component getTreeCellRendererComponent(final JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // A tree node is unwrapped to its user object. If that object can render itself, it
            // draws the row and receives the user object, not the node, as the value.
            if (value instanceof DefaultMutableTreeNode)
                value = ((DefaultMutableTreeNode) value).getUserObject();
            if (value instanceof TreeCellRenderer)
                return ((TreeCellRenderer) value).getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }

    static class AppearanceTable extends JTreeTable {

        public AppearanceTable(final TreeTableModel m) {
            super(m);
        }

        // Always reports that no row is being edited.
        public int getEditingRow() {
            return -1;
        }

        // Gives access to the row actually being edited.
        public int peekEditingRow() {
            return editingRow;
        }
    }

    class MenuKeysTreeTable extends JTreeTable {
        MenuKeysTreeTable(MenuKeysTreeModel m) {
            super(m);
            // Raises the row height to at least 19 but never lowers a taller default.
            if (getRowHeight() < 19) setRowHeight(19);
            setDefaultRenderer(Prefs.KeyStrokeList.class,
                    new KeyStrokeListCellRenderer());
            setDefaultEditor(Prefs.KeyStrokeList.class,
                    new KeyStrokeListCellEditor());
        }
    }

    /**
     * Built on first call and reused afterwards. infoText and mCancelEditHierarchyListener are
     * used here, so both must be assigned before the first call.
     */
    JComponent getAppearancePane() {
        if (myAppearancePane == null) {
            myAppearanceTableModel = new AppearanceTreeModel();
            myAppearanceTable = new AppearanceTable(myAppearanceTableModel);
            myAppearanceTable.setRowHeight(23);
            myAppearanceTable.setDefaultRenderer(AppearanceProperty.class,
                    new AppearancePropertyCellRenderer());
            myAppearanceTable.setDefaultEditor(AppearanceProperty.class,
                    new AppearancePropertyCellEditor());
            myAppearancePane = new JScrollPane(myAppearanceTable);
            final TreeSelectionListener selectionListener = new TreeSelectionListener() {
                public void valueChanged(final TreeSelectionEvent e) {
                    // With an empty selection the minimum row is -1, so the info text is cleared.
                    // Otherwise the value in column 1 of the selected row supplies the text.
                    final int row = ((TreeSelectionModel) e.getSource()).getMinSelectionRow();
                    final Object value = row < 0 ? null : ((AbstractTableModel) myAppearanceTable.getModel()).getValueAt(row, 1);
                    if (value instanceof AppearanceProperty) {
                        infoText.setText(((AppearanceProperty) value).getInfoText());
                    } else {
                        infoText.setText(null);
                    }
                }
            };
            myAppearanceTable.getTree().getSelectionModel().addTreeSelectionListener(selectionListener);
            // Registering the shared hierarchy listener on each table lets an edit in progress be
            // cancelled when that table's hierarchy changes.
            myAppearanceTable.addHierarchyListener(mCancelEditHierarchyListener);
        }
        return myAppearancePane;
    }

    JComponent getKeyBindingsPane() {
        if (myKeyBindingsPane == null) {
            JTabbedPane tabPanel = new JTabbedPane();
            myKeyBindingsPane = tabPanel;
            myMenuKeysTableModel = new MenuKeysTreeModel(DocFrame.sMainMenuBar);
            myMenuKeysTable = new MenuKeysTreeTable(myMenuKeysTableModel);
            myMenuKeysScrollPane = new JScrollPane(myMenuKeysTable,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            tabPanel.addTab("Menus", myMenuKeysScrollPane);
            // The grid tab reuses the menu-keys model and table, built from the cell preference
            // menu instead of the main menu bar.
            myGridKeysTableModel = new MenuKeysTreeModel(DocFrame.getCellPrefMenu());
            myGridKeysTable = new MenuKeysTreeTable(myGridKeysTableModel);
            myGridKeysScrollPane = new JScrollPane(myGridKeysTable,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            tabPanel.addTab("Grid", myGridKeysScrollPane);
            myKeysListTableModel = new KeysListTableModel();
            myKeysListTable = new KeysListTable(myKeysListTableModel);
            myKeysListScrollPane = new JScrollPane(myKeysListTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            tabPanel.addTab("Keys", null, myKeysListScrollPane, "Flat list storted by keys");
            myMenuKeysTable.addHierarchyListener(mCancelEditHierarchyListener);
            myGridKeysTable.addHierarchyListener(mCancelEditHierarchyListener);
            myKeysListTable.addHierarchyListener(mCancelEditHierarchyListener);
        }
        return myKeyBindingsPane;
    }

    /**
     * Losing window focus ends any keystroke capture, so the editor does not keep taking keys once
     * the dialog is back in focus.
     */
    public void windowLostFocus(WindowEvent e) { // -- cancels while widget being edited
        if (capturingKeyStrokeCellEditor != null)
            capturingKeyStrokeCellEditor.cancelCellEditing();
        super.windowLostFocus(e);
    }

    public boolean dispatchKeyEvent(KeyEvent e) {
        // While a keystroke editor is capturing, every key event goes to it and its result is
        // returned, so the dialog's own key handling, such as OK and Cancel shortcuts, never sees
        // the keys.
        if (capturingKeyStrokeCellEditor != null)
            return capturingKeyStrokeCellEditor.dispatchKeyEvent(e); // -- intercepts everything
        return super.dispatchKeyEvent(e);
    }

    public static String keyToolTipText(KeyStroke k) {
        // The modifier text is followed by a space only when there are modifiers. For example,
        // Ctrl plus a released S gives "Ctrl released S", a pressed F2 with no modifiers gives
        // "F2", and a typed 'x' gives "typed x".
        StringBuffer r = new StringBuffer(KeyEvent.getKeyModifiersText(k.getModifiers()));
        if (r.length() != 0) r.append(' ');
        switch (k.getKeyEventType()) {
            case KeyEvent.KEY_RELEASED:
                r.append("released ");
                // falls through to append the key name
            case KeyEvent.KEY_PRESSED:
                r.append(KeyEvent.getKeyText(k.getKeyCode()));
                break;
            case KeyEvent.KEY_TYPED:
                r.append("typed ").append(k.getKeyChar());
                break;
            default:
                // Any event type other than pressed, released or typed is rejected.
                throw new IllegalArgumentException();
        }
        return r.toString();
    }

    /**
     * Only non-null properties create the shared static editor, so clearing before any selection
     * does nothing to it. The listener is always moved off the previous property first, so only
     * one property at a time receives editor changes.
     */
    void setEditedAppearanceProperty(final AppearanceProperty appearanceProperty) {
        if (appearanceProperty == null) {
            if (sAppearanceEditor != null) {
                if (curAppearanceProperty != null)
                    sAppearanceEditor.removeChangeListener(curAppearanceProperty);
                sAppearanceEditor.setTitle("No property");
                sAppearanceEditor.setSelectedObject(null);
            }
            curAppearanceProperty = null;
        } else {
            if (sAppearanceEditor == null)
                sAppearanceEditor = new AppearanceEditor();
            // Selecting the property already shown does nothing, which keeps its change listener
            // from being added twice.
            if (curAppearanceProperty != appearanceProperty) {
                if (curAppearanceProperty != null)
                    sAppearanceEditor.removeChangeListener(curAppearanceProperty);
                sAppearanceEditor.setTitle(appearanceProperty.mDisplayName);
                sAppearanceEditor.setSelectedObject(appearanceProperty.mProperty);
                sAppearanceEditor.addChangeListener(curAppearanceProperty = appearanceProperty);
            }
        }
    }

    JComponent getGeneratorPane() {
        if (myGeneratorPane == null) {
            myGeneratorTreeModel = new GeneratorTreeModel();
            myGeneratorTable = new JTreeTable(myGeneratorTreeModel);
            myGeneratorTable.setRowHeight(31);
            myGeneratorTable.setDefaultRenderer(SettingEditor.class,
                    SettingEditor.sTableCellRenderer);
            myGeneratorTable.setDefaultEditor(SettingEditor.class,
                    SettingEditor.sTableCellEditor);
            JTree tree = myGeneratorTable.getTree();
            tree.setCellRenderer(new SettingsTreeCellRenderer());
            SettingsTreeTableCellEditor sc = new SettingsTreeTableCellEditor();
            myGeneratorTable.setDefaultEditor(TreeTableModel.class, sc);

            // Preferred widths are 120 + 250 = 370, within the pane's 500 preferred width. The
            // minimums of 70 + 150 stop either column from collapsing.
            TableColumnModel x = myGeneratorTable.getColumnModel();
            TableColumn col = x.getColumn(0);
            col.setMinWidth(70);
            col.setPreferredWidth(120);
            col = x.getColumn(1);
            col.setMinWidth(150);
            col.setPreferredWidth(250);

            myGeneratorPane = new JScrollPane(myGeneratorTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            myGeneratorPane.setPreferredSize(new Dimension(500, 300));
            // The minimum width matches the preferred width of 500, so only the height can shrink,
            // down to 100.
            myGeneratorPane.setMinimumSize(new Dimension(500, 100));

            final TreeSelectionListener selectionListener = new TreeSelectionListener() {
                public void valueChanged(final TreeSelectionEvent e) {
                    final int row = ((TreeSelectionModel) e.getSource()).getMinSelectionRow();
                    final Object value = row < 0 ? null : ((AbstractTableModel) myGeneratorTable.getModel()).getValueAt(row, 1);
                    if (value instanceof SettingEditor) {
                        infoText.setText(((SettingEditor) value).getInfoText());
                    } else {
                        infoText.setText(null);
                    }
                }
            };
            tree.getSelectionModel().addTreeSelectionListener(selectionListener);
            myGeneratorTable.addHierarchyListener(mCancelEditHierarchyListener);
            // Prefs listeners are attached only after the table exists, once per pane, because the
            // pane is built only once.
            myGeneratorTreeModel.addPrefsListeners();

            myGeneratorTable.setTransferHandler(new MySolverListTransferHandler());
            myGeneratorTable.setDragEnabled(true);
        }
        return myGeneratorPane;
    }

}
