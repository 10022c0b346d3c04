package welvavex.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have columns: JTreeTable shows one node per table row, the
 * column whose class is TreeTableModel.class as the tree itself and the other columns as
 * ordinary cells.
 */
public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    /** TreeTableModel.class marks the column drawn by the tree. */
    Class getColumnClass(int column);

    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
