package welvavex;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
	Preferences manager.
*/

public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow
{

    AppearanceTable myAppearanceTable;
    static AppearanceEditor sAppearanceEditor;
    MenuKeysTreeModel myMenuKeysTableModel;
    static final String[] kStyleNames;
    static Class class$javax$swing$KeyStroke;
    static Class class$javax$swing$Action;

    class AppearanceProperty implements ChangeListener
    {	final String mKey;
        final String mDisplayName;
        Object mProperty;
        boolean isColorList;

        AppearanceProperty(AppearanceProperty parent, String displayName)
        {	// tree folder entry
            mKey = null;
            mDisplayName = displayName;
            mProperty = new ArrayList();
            if (parent != null)
                parent.addChild(this);
        }

        /**
         * A Color[] value turns this leaf into a folder. It holds one keyless leaf per color,
         * numbered from "Color 1", and those leaves are saved only through their parent.
         */
        AppearanceProperty(String key, String displayName)
        {	// tree leaf entry
            mKey = key;
            mDisplayName = displayName;
            mProperty = DocFrame.getDisplayProperty(key);
            if (mProperty instanceof Color[])
            {	// for color lists, fill folder entry with leaves
                Color[] cArray = (Color[])mProperty;
                isColorList = true;
                mProperty = new ArrayList(cArray.length);
                for (int i = 0; i < cArray.length; i++)
                    addChild(new AppearanceProperty(null, "Color "+(i+1), cArray[i]));
            }
        }

        AppearanceProperty(String key, String displayName, Object property)
        {	// tree leaf entry with known property
            mKey = key;
            mDisplayName = displayName;
            mProperty = property;
        }

        void addChild(AppearanceProperty child)
        {	((ArrayList)mProperty).add(child);
        }

        /**
         * The editor's current selection replaces this entry's value. The whole table is then
         * refreshed and the pane marked modified.
         */
        public void stateChanged(ChangeEvent e)
        {
            mProperty = sAppearanceEditor.getSelectedObject();
            ((AbstractTableModel)myAppearanceTable.getModel()).fireTableDataChanged();
            setModified();
        }

        public String toString()
        {
            return mDisplayName;
        }

        public String getInfoText()
        {	return getToolTipText(true);
        }

        public String getToolTipText(boolean indirect)
        {	String tText = null;
            if (mProperty instanceof ArrayList)
            {	ArrayList aList = (ArrayList)mProperty;
                if (isColorList)
                    tText = Integer.toString(aList.size())+" colors";
                else
                {	StringBuffer sb = null;
                    int listSize = aList.size();
                    for (int i = 0; i < listSize; i++)
                    {	AppearanceProperty p = (AppearanceProperty)aList.get(i);
                        String elText = p.getToolTipText(indirect);
                        if (elText != null)
                        {	if (sb == null)
                                sb = new StringBuffer();
                            else
                                sb.append("; ");
                            sb.append(elText);
                        }
                    }
                    // A folder shows its children's texts joined by "; ". It shows null if no
                    // child has text.
                    tText = (sb != null ? sb.toString() : null);
                }
            }
            else if (mProperty instanceof Font)
            {	Font font = (Font)mProperty;
                // Masking with 3 keeps only the bold and italic bits, so the index is 0 to 3. For
                // example, Font.BOLD|Font.ITALIC gives 3.
                int fstyle = font.getStyle() & 3;
                tText = font.getFamily()+kStyleNames[fstyle]+' '+font.getSize();
            }
            else if (mProperty instanceof Color)
            {	Color c = (Color)mProperty;
                tText = "r="+c.getRed()+" g="+c.getGreen()+" b="+c.getBlue();
                int alpha = c.getAlpha();
                // Alpha is listed only for colors that are not fully opaque.
                if (alpha != 255)
                    tText += " a="+alpha;
            }
            else if (mProperty instanceof BasicStroke)
            {	BasicStroke aStroke = (BasicStroke)mProperty;
                StringBuffer sb = new StringBuffer();
                NumberFormat format = NumberFormat.getNumberInstance();
                // One fraction digit in the default locale. A width of 1.5 with dashes 4 and 2
                // gives "w=1.5 d=[4;2]".
                format.setMaximumFractionDigits(1);
                sb.append("w=");
                sb.append(format.format(aStroke.getLineWidth()));
                float[] dashArray = aStroke.getDashArray();
                if (dashArray != null && dashArray.length != 0)
                {
                    // Entries are separated by ';', so a locale that writes ',' as its decimal
                    // separator still reads unambiguously.
                    sb.append(" d=[");
                    for (int i = 0; i < dashArray.length; i++)
                    {	if (i != 0)
                            sb.append(';');
                        sb.append(format.format(dashArray[i]));
                    }
                    sb.append(']');
                }
                tText = sb.toString();
            }
            // With indirect set, the text is prefixed by the display name, e.g. "Name: r=0 g=0
            // b=0".
            if (tText != null && indirect)
                tText = mDisplayName+": "+tText;
            return tText;
        }

        /**
         * For a color list, the default array must not be longer than the list of color leaves.
         * Otherwise the loop runs past the list.
         */
        void resetToDefaults()
        {	if (mProperty instanceof ArrayList)
        {	ArrayList aList = (ArrayList)mProperty;
            if (isColorList)
            {	Color[] colors = (Color[])DocFrame.defaultDisplayProperties.get(mKey);
                for (int i = 0; i < colors.length; i++)
                    ((AppearanceProperty)aList.get(i)).mProperty = colors[i];
            }
            else
            {	int listSize = aList.size();
                for (int i = 0; i < listSize; i++)
                    ((AppearanceProperty)aList.get(i)).resetToDefaults();
            }
        }
        else
            mProperty = DocFrame.defaultDisplayProperties.get(mKey);
    }

    /**
     * changedKeys makes each key be written at most once per save. For a color list, the array is
     * rebuilt in child order.
     */
    void saveToPreferences(HashSet changedKeys)
    {	if (mProperty instanceof ArrayList)
    {	ArrayList aList = (ArrayList)mProperty;
        if (isColorList)
        {	if (changedKeys.add(mKey))
        {	Color[] colors = new Color[aList.size()];
            for (int i = 0; i < colors.length; i++)
                colors[i] = (Color)((AppearanceProperty)aList.get(i)).mProperty;
            DocFrame.setDisplayProperty(mKey, colors);
        }
        }
        else
        {	int listSize = aList.size();
            for (int i = 0; i < listSize; i++)
                ((AppearanceProperty)aList.get(i)).saveToPreferences(changedKeys);
        }
    }
    else if (changedKeys.add(mKey))
        DocFrame.setDisplayProperty(mKey, mProperty);
}
}

class ActionCellRenderer extends DefaultTableCellRenderer
{	ArrayList menuPath = new ArrayList();
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus,
        int row, int column)
    {	if (value instanceof Action)
    {	Object ackey = ((Action)value).getValue(Action.ACTION_COMMAND_KEY);
        // The Action cell shows its menu path name. menuPath is reused as scratch space on every
        // call.
        value = myMenuKeysTableModel.actionToKeyStrokes.
            getMenuPathNameForCommand(ackey, menuPath, table.getFont());
    }
    // hasFocus is passed as false, so no focus border is drawn on the cell.
    return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
}
}

    class KeyStrokeCellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {	String toolTip = null;
            Font keyFont = table.getFont();
            Font accFont = UIManager.getFont("MenuItem.acceleratorFont");
            // The accelerator font is shrunk to the table font size when larger, so key text does
            // not outgrow the row.
            if (accFont.getSize() > keyFont.getSize())
                accFont = accFont.deriveFont(keyFont.getSize2D());
            if (value instanceof KeyStroke)
            {
                KeyStroke stroke = (KeyStroke)value;
                toolTip = keyToolTipText(stroke);
                // The tooltip is taken from the stroke before the value is replaced by its display
                // string.
                value = Utils.keyToDiplayString(stroke, accFont);
            }
            Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            if (c instanceof JComponent)
            {
                ((JComponent)c).setToolTipText(toolTip);
                c.setFont(accFont);
            }
            return c;
        }
    }

    static class KeyStrokeComparator implements Comparator
    {

        public int compare(Object a, Object b)
        {
            KeyStroke k1 = (KeyStroke)a;
            KeyStroke k2 = (KeyStroke)b;
            if (k1.equals(k2))
                return 0;
            int k1kc = k1.getKeyCode();
            int k2kc = k2.getKeyCode();
            if (k1kc != k2kc)
            {
                // Key codes from 0x41 to 0x5a sort ahead of all other codes. Within the same
                // group, strokes sort by ascending key code.
                boolean isk1Const = (k1kc >= 0x41 && k1kc <= 0x5a);
                boolean isk2Const = (k2kc >= 0x41 && k2kc <= 0x5a);
                if (isk1Const == isk2Const)
                    return k1kc - k2kc;
                else
                    return isk1Const ? -1 : 1;
            }
            else if (k1kc == 0)
            {
                char k1c = k1.getKeyChar();
                char k2c = k2.getKeyChar();
                if (k1c != k2c)
                    return k1c - k2c;
            }
            // The modifier difference breaks the remaining ties.
            return k1.getModifiers() - k2.getModifiers();
        }
    }

    class KeysListTable extends JTable
    {	public KeysListTable(KeysListTableModel tableModel)
    {
        super(tableModel);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        // Rows are at least 17 pixels high.
        if (getRowHeight() < 17)
            setRowHeight(17);
        TableCellRenderer th = getTableHeader().getDefaultRenderer();
        if (th instanceof JLabel)
        {	JLabel l = (JLabel)th;
            l.setHorizontalAlignment(SwingConstants.LEADING);
        }
        // The Class object is looked up once and then reused from the static field.
        setDefaultRenderer(class$javax$swing$KeyStroke != null ? class$javax$swing$KeyStroke :
            (class$javax$swing$KeyStroke = class$("javax.swing.KeyStroke")),
            new KeyStrokeCellRenderer());
        setDefaultRenderer(class$javax$swing$Action != null ? class$javax$swing$Action :
            (class$javax$swing$Action = class$("javax.swing.Action")),
            new ActionCellRenderer());
    }
}

class KeysListTableModel extends AbstractTableModel
{
    final String[] cNames = { " Key", " Action" };
    final Class[] cTypes = { class$javax$swing$KeyStroke != null ? class$javax$swing$KeyStroke :
        (class$javax$swing$KeyStroke = class$("javax.swing.KeyStroke")),
        class$javax$swing$Action != null ? class$javax$swing$Action :
        (class$javax$swing$Action = class$("javax.swing.Action")) };
    KeyStroke[] allKeys;
    final KeyStrokeComparator ksCompare = new KeyStrokeComparator();
    int rowToEdit = -1;

    /**
     * The sorted key list is built once and then cached. It stays null, and the table has no rows,
     * until the menu model and its input map exist.
     */
    KeyStroke[] getAllKeys()
    {
        if (allKeys == null)
        {
            if (myMenuKeysTableModel == null)
                return null;
            if (myMenuKeysTableModel.actionToKeyStrokes == null)
                return null;
            InputMap im = myMenuKeysTableModel.actionToKeyStrokes.inputMap;
            if (im == null)
                return null;
            allKeys = im.allKeys();
            Arrays.sort(allKeys, ksCompare);
        }
        return allKeys;
    }

    public int getRowCount()
    {	KeyStroke[] allKeys = getAllKeys();
        if (allKeys == null)
            return 0;
        return allKeys.length;
    }

    public int getColumnCount()
    {
        return cTypes.length;
    }

    public String getColumnName(int column)
    {
        return cNames[column];
    }

    public Class getColumnClass(int column)
    {
        return cTypes[column];
    }

    public Object getValueAt(int row, int column)
    {
        KeyStroke[] allKeys = getAllKeys();
        if (allKeys == null)
            return null;
        if (column==0)
            return allKeys[row];
        // Column 1 holds the action bound to the stroke in this row.
        return myMenuKeysTableModel.actionToKeyStrokes.getActionForKeyStroke(allKeys[row]);
    }

    /**
     * This always returns false, so cells are never edited in place. A left-button double-click
     * instead queues editKeyStroke for the row after the current event finishes.
     */
    public boolean isCellEditable(int row, int column)
    {
        AWTEvent evt = EventQueue.getCurrentEvent();
        if (evt instanceof MouseEvent && ((MouseEvent)evt).getClickCount() == 2 && ((MouseEvent)evt).getButton() == 1)
        {	// simulate row selection for double-click
            rowToEdit = row;
            EventQueue.invokeLater( new Runnable()
            {	public void run()
            {	if (rowToEdit >= 0)
            {	KeyStroke[] allKeys = getAllKeys();
                if (allKeys != null)
                    myMenuKeysTableModel.editKeyStroke(allKeys[rowToEdit]);
                // Resetting to -1 makes a second queued run for the same click do nothing.
                rowToEdit = -1;
            }
        }
    }
    );
        }
        return false;
    }
}
}
