package welvavex.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Root, listeners and change notifiers of a TreeTableModel. Subclasses give the children and
 * the columns; after changing the nodes themselves they call didInsert, didRemove or
 * didReplaceChildren so the tree and the table follow.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {
    protected Object root;
    protected EventListenerList listenerList = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }

    public int getIndexOfChild(Object parent, Object child) {
        for (int i = getChildCount(parent); --i >= 0; ) {
            if (getChild(parent, i).equals(child))
                return i;
        }
        return -1;
    }

    /** Values are edited through setValueAt, never through the tree. */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void setValueAt(Object value, Object node, int column) {
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    /** child has just been added to parent. */
    public void didInsert(DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
        fire(new TreeModelEvent(this, parent.getPath(),
                new int[] {getIndexOfChild(parent, child)}, new Object[] {child}), 0);
    }

    /** child, which was at index, has just been removed from parent. */
    public void didRemove(DefaultMutableTreeNode parent, DefaultMutableTreeNode child, int index) {
        fire(new TreeModelEvent(this, parent.getPath(), new int[] {index}, new Object[] {child}), 1);
    }

    /** Anything below parent may have changed. */
    public void didReplaceChildren(DefaultMutableTreeNode parent) {
        fire(new TreeModelEvent(this, parent.getPath()), 2);
    }

    private void fire(TreeModelEvent e, int kind) {
        // Last added first, as Swing does: the JTree's view state is updated before the JTree's
        // own handler (added earlier), which JTreeTable relies on to refresh its rows.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            TreeModelListener l = (TreeModelListener) listeners[i + 1];
            if (kind == 0)
                l.treeNodesInserted(e);
            else if (kind == 1)
                l.treeNodesRemoved(e);
            else
                l.treeStructureChanged(e);
        }
    }
}
