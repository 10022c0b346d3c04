package welvavex;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import welvavex.treetable.AbstractTreeTableModel;
import welvavex.treetable.JTreeTable;
import welvavex.treetable.TreeTableModel;

/**
 * Preferences dialog whose appearance settings are shown as a tree table: a property name column
 * and a preview column.
 */
public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow{

AppearanceTable myAppearanceTable;

static final String[] kStyleNames;

/**
 * Tree model over AppearanceProperty nodes. A node has children only when its mProperty is an
 * ArrayList.
 */
class AppearanceTreeModel extends AbstractTreeTableModel implements TreeTableModel{

     // Names of the columns.
    final String[] cNames = { " Property", " Preview"};

    // Types of the columns.
    final Class[]  cTypes = {TreeTableModel.class, AppearanceProperty.class};

    AppearanceProperty rootProperty;
    AppearanceTreeModel(){
        // The root has no parent. Group nodes below are built with the root as parent and are
        // never passed to addChild here; leaves are added to a group with addChild.
        super(new AppearanceProperty((AppearanceProperty) null, "Root"));

        rootProperty = (AppearanceProperty) getRoot();

        rootProperty.addChild(new AppearanceProperty("logFont", "Log font"));

        final AppearanceProperty uCellProp = new AppearanceProperty(rootProperty, "Unsolved cell");
        // One font node is shared by all six cell groups, so editing it under any group changes
        // them all. It is added first in each group so the renderer can treat the next color as
        // the text color.
        final AppearanceProperty cellFontProp = new AppearanceProperty("cellFont",       "Font");
        uCellProp.addChild(cellFontProp);
        uCellProp.addChild(new AppearanceProperty("cellTextUnsolvedColor",             "Text color"));
        uCellProp.addChild(new AppearanceProperty("cellUnsolvedBackgroundColor",       "Background color"));

        final AppearanceProperty uHighCellProp = new AppearanceProperty(rootProperty, "Unsolved highlighted cell");
        uHighCellProp.addChild(cellFontProp);
        uHighCellProp.addChild(new AppearanceProperty("cellTextUnsolvedHighlightColor","Text color"));
        uHighCellProp.addChild(new AppearanceProperty("cellUnsolvedHighlightBackgroundColor",  "Background color"));
        // The renderer previews only the first background color in a group, so this second one
        // never shows in the group row.
        uHighCellProp.addChild(new AppearanceProperty("cellUnsolvedHighlight2BackgroundColor", "Background color 2"));

        final AppearanceProperty sCellProp = new AppearanceProperty(rootProperty, "Solved cell");
        sCellProp.addChild(cellFontProp);
        sCellProp.addChild(new AppearanceProperty("cellTextSolvedColor",                "Text color"));
        sCellProp.addChild(new AppearanceProperty("cellSolvedBackgroundColor",        "Background color"));

        final AppearanceProperty sHighCellProp = new AppearanceProperty(rootProperty, "Solved highlighted cell");
        sHighCellProp.addChild(cellFontProp);
        sHighCellProp.addChild(new AppearanceProperty("cellTextSolvedHighlightColor", "Text color"));
        sHighCellProp.addChild(new AppearanceProperty("cellSolvedHighlightBackgroundColor",   "Background color"));

        final AppearanceProperty gCellProp = new AppearanceProperty(rootProperty, "Given cell");
        gCellProp.addChild(cellFontProp);
        gCellProp.addChild(new AppearanceProperty("cellTextGivenColor", "Text color"));
        gCellProp.addChild(new AppearanceProperty("cellGivenBackgroundColor", "Background color"));

        final AppearanceProperty gHighCellProp = new AppearanceProperty(rootProperty, "Given highlighted cell");
        gHighCellProp.addChild(cellFontProp);
        gHighCellProp.addChild(new AppearanceProperty("cellTextGivenHighlightColor", "Text color"));
        gHighCellProp.addChild(new AppearanceProperty("cellGivenHighlightBackgroundColor", "Background color"));

        final AppearanceProperty nonetProp = new AppearanceProperty(rootProperty, "Nonet");
        nonetProp.addChild(new AppearanceProperty("rectangularBlockStroke",     "Stroke"));
        nonetProp.addChild(new AppearanceProperty("blockStrokeColor",          "Color"));

        final AppearanceProperty jigsawProp = new AppearanceProperty(rootProperty, "Jigsaw");
        jigsawProp.addChild(new AppearanceProperty("jigsawBlockStroke",  "Stroke"));
        jigsawProp.addChild(new AppearanceProperty("jigsawBlockStrokeColor", "Color"));

        final AppearanceProperty windokuProp = new AppearanceProperty(rootProperty, "Windoku");
        windokuProp.addChild(new AppearanceProperty("windokuStroke",  "Stroke"));
        windokuProp.addChild(new AppearanceProperty("windokuStrokeColor", "Color"));
        windokuProp.addChild(new AppearanceProperty("windokuBackgroundColor", "Background color"));

        final AppearanceProperty sumCageProp = new AppearanceProperty(rootProperty, "Sum cage");
        // Shared between the sum cage and twin cage groups, like the cell font above.
        final AppearanceProperty sumCageFontProp = new AppearanceProperty("sumCageFont",        "Font");
        sumCageProp.addChild(sumCageFontProp);
        sumCageProp.addChild(new AppearanceProperty("sumCageStroke",         "Stroke"));
        sumCageProp.addChild(new AppearanceProperty("sumCageStrokeColor",         "Color"));

        final AppearanceProperty twinCageProp = new AppearanceProperty(rootProperty, "Twin cage");
        twinCageProp.addChild(sumCageFontProp);
        twinCageProp.addChild(new AppearanceProperty("twinCageStroke",         "Stroke"));
        twinCageProp.addChild(new AppearanceProperty("twinCageStrokeColor",         "Color"));
        twinCageProp.addChild(new AppearanceProperty("twinCageBackgroundColor",         "Background color"));

        rootProperty.addChild(new AppearanceProperty("splitCageColorList",         "Split cage colors"));

        final AppearanceProperty xSumCageProp = new AppearanceProperty(rootProperty, "Square wisdom cage");
        xSumCageProp.addChild(new AppearanceProperty("kenkenFont",        "Font"));
        xSumCageProp.addChild(new AppearanceProperty("kenkenStroke",         "Stroke"));
        xSumCageProp.addChild(new AppearanceProperty("kenkenStrokeColor",         "Color"));


        final AppearanceProperty renbanCageProp = new AppearanceProperty(rootProperty, "Renban cage");
        renbanCageProp.addChild(new AppearanceProperty("renbanStroke",        "Stroke"));
        renbanCageProp.addChild(new AppearanceProperty("renbanStrokeColor",         "Color"));

        final AppearanceProperty diagonalProp = new AppearanceProperty(rootProperty, "Diagonal");
        diagonalProp.addChild(new AppearanceProperty("diagonalStroke",        "Stroke"));
        diagonalProp.addChild(new AppearanceProperty("diagonalStrokeColor",         "Color"));


        final AppearanceProperty greaterThanProp = new AppearanceProperty(rootProperty, "Greater than");
        greaterThanProp.addChild(new AppearanceProperty("greaterThanStroke",        "Stroke"));
        greaterThanProp.addChild(new AppearanceProperty("greaterThanStrokeColor",         "Color"));

        final AppearanceProperty consecutiveProp = new AppearanceProperty(rootProperty, "Consecutive");
        consecutiveProp.addChild(new AppearanceProperty("consecutiveStroke",        "Stroke"));
        consecutiveProp.addChild(new AppearanceProperty("consecutiveStrokeColor",         "Color"));

        rootProperty.addChild(new AppearanceProperty("extraGroupColorList", "Extra group & domain colors"));
        
        rootProperty.addChild(new AppearanceProperty("overlappingBackgroundColor",     "Overlapping grids background color"));
        rootProperty.addChild(new AppearanceProperty("bossdokuBackgroundColor",        "Bossanova cell background color"));

        final AppearanceProperty strongLinkProp = new AppearanceProperty(rootProperty, "Strong link");
        strongLinkProp.addChild(new AppearanceProperty("strongLinkStroke",        "Stroke"));
        strongLinkProp.addChild(new AppearanceProperty("strongLinkStrokeColor",         "Color"));

        final AppearanceProperty weakLinkProp = new AppearanceProperty(rootProperty, "Weak link");
        weakLinkProp.addChild(new AppearanceProperty("weakLinkStroke",        "Stroke"));
        weakLinkProp.addChild(new AppearanceProperty("weakLinkStrokeColor",         "Color"));

        final AppearanceProperty linkEndProp = new AppearanceProperty(rootProperty, "Grouped link node");
        linkEndProp.addChild(new AppearanceProperty("linkEndStroke",        "Stroke"));
        linkEndProp.addChild(new AppearanceProperty("linkEndStrokeColor",         "Color"));
   }

    // The TreeModel interface
    public int getChildCount(Object node) {
        AppearanceProperty appearanceProperty = (AppearanceProperty) node;
        // Color lists also hold an ArrayList, so their colors appear as child rows.
        if (appearanceProperty.mProperty instanceof java.util.ArrayList){
            return ((ArrayList)appearanceProperty.mProperty).size();
        } else {
            return 0;
        }
    }

    public Object getChild(Object node, int i) {
        // Assumes an ArrayList and a valid index; call it only after getChildCount returned more
        // than i.
        return ((ArrayList)((AppearanceProperty) node).mProperty).get(i);
    }

    public boolean isLeaf(Object node) {
        return !(((AppearanceProperty) node).mProperty instanceof java.util.ArrayList);
    }

    // The TreeTableModel interface.

    public int getColumnCount() {
        return cNames.length;
    }

    public String getColumnName(int column) {
        return cNames[column];
    }

    public Class getColumnClass(int column) {
        return cTypes[column];
    }

    public Object getValueAt(Object node, int column) {
        if (column == 0) {
            return ((AppearanceProperty) node).mDisplayName;
        } else {
            // The preview column gets the node itself, which matches cTypes[1], so the renderer
            // and editor receive an AppearanceProperty.
            return node;
        }
    }

    public boolean isCellEditable(Object node, int column){
        return true;
    }

    }


static class AppearanceTable extends JTreeTable{
        public AppearanceTable(TreeTableModel treeTableModel){
            super(treeTableModel);
        }

        /**
         * Callers of getEditingRow always get -1. peekEditingRow returns the row really being
         * edited.
         */
        public int getEditingRow(){
            return -1;
        }

        public int peekEditingRow() {
            return editingRow;
        }

    }


static Class class$welvavex$PrefPane$AppearanceProperty;
static Class class$welvavex$treetable$TreeTableModel;
static Class class$javax$swing$event$CellEditorListener;
/**
 * Button used as the editor for the preview column. Activating it edits the row's property and
 * then ends editing at once.
 */
class AppearancePropertyCellEditor extends JButton implements TableCellEditor , ActionListener{
    AppearanceProperty editedProp;

    EventListenerList listenerList = new EventListenerList();
    ChangeEvent chgEvt;
    AppearancePropertyCellEditor(){
        // Hidden and unfocusable, so the preview renderer stays the visible part of the cell.
        super.setVisible(false);
        super.setFocusable(false);
        super.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e){
        setEditedAppearanceProperty(editedProp);
// For a group or color list, expand the edited row so its children show. peekEditingRow is needed
// because getEditingRow always returns -1.
if (editedProp.mProperty instanceof java.util.ArrayList){
    JTree tree = myAppearanceTable.getTree();
    int editingRow = myAppearanceTable.peekEditingRow();
    if (editingRow >= 0){
        tree.expandRow(editingRow);
    }
}
        // The table reads getCellEditorValue when editing stops, so editedProp must still be set
        // at this point.
        fireEditingStopped();
    }

    public Object getCellEditorValue() {
        return editedProp;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
        editedProp = (AppearanceProperty)value;
        return this;
    }

    public boolean stopCellEditing(){
        editedProp = null;
        return true;
    }

    public void cancelCellEditing(){
        editedProp = null;
    }

    public boolean isCellEditable(EventObject e){
        return true;
    }

    public boolean shouldSelectCell(EventObject e){
        return true;
    }

    public void addCellEditorListener(CellEditorListener l) {
        // Listeners are stored under the CellEditorListener class. It is looked up once and cached
        // in the static field.
        listenerList.add((class$javax$swing$event$CellEditorListener == null
        ? class$javax$swing$event$CellEditorListener = PrefPane.class$("javax.swing.event.CellEditorListener") : class$javax$swing$event$CellEditorListener), l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove((class$javax$swing$event$CellEditorListener == null
        ? class$javax$swing$event$CellEditorListener = PrefPane.class$("javax.swing.event.CellEditorListener") : class$javax$swing$event$CellEditorListener), l);
    }

    /**
     * Notify all listeners that have registered interest for
     * notification on this event type.  The event instance
     * is lazily created.
     *
     * @see EventListenerList
     */
    protected void fireEditingStopped() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // The listener list alternates type and listener. Only pairs registered under
            // CellEditorListener are notified. One ChangeEvent is created lazily and reused for
            // every later notification.
            if (listeners[i]==(class$javax$swing$event$CellEditorListener == null
        ? class$javax$swing$event$CellEditorListener = PrefPane.class$("javax.swing.event.CellEditorListener") : class$javax$swing$event$CellEditorListener)) {
                if (chgEvt == null)
                    chgEvt = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingStopped(chgEvt);
            }
        }
    }


    protected void fireEditingCanceled() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==(class$javax$swing$event$CellEditorListener == null
        ? class$javax$swing$event$CellEditorListener = PrefPane.class$("javax.swing.event.CellEditorListener") : class$javax$swing$event$CellEditorListener)) {
                if (chgEvt == null)
                    chgEvt = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingCanceled(chgEvt);
            }
        }
    }


    }

/**
 * Renders a preview of a property. For a group row it combines its children: font text, text or
 * stroke color, background, stroke line, or color stripes.
 */
class AppearancePropertyCellRenderer extends JLabel implements TableCellRenderer{
    Font curFont;
    Color
    curForeColor, curBackColor;
    BasicStroke curStroke;
    ArrayList curColorList;
    AppearancePropertyCellRenderer(){
        setVerticalTextPosition(SwingConstants.CENTER);
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // One renderer instance paints every cell, so state from the previous cell must be cleared
        // first.
        curFont = null;
        curForeColor = curBackColor = null;
        curStroke = null;
        curColorList = null;
        super.setText(null);
        setBackground(isSelected ? table.getSelectionBackground()
                      : table.getBackground());

        setForeground(isSelected ? table.getSelectionForeground()
                      : table.getForeground());
        setBorder(null);
        // Borders are built once from the colors of the first table rendered. Later changes to
        // those table colors are not reflected.
        if (colorNoSelBorder == null){
            colorNoSelBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(table.getBackground(), 3),
                BorderFactory.createLineBorder(table.getForeground()));

            colorSelBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(table.getSelectionBackground(), 3),
                BorderFactory.createLineBorder(table.getSelectionForeground()));
        }
        String tt = null;

        if (value instanceof AppearanceProperty){
            final AppearanceProperty appearanceProperty = (AppearanceProperty)value;
            setupWithProp(appearanceProperty, isSelected);
            tt = appearanceProperty.getToolTipText(false);
        }

        setToolTipText(tt);

        return this;
    }

    Border colorNoSelBorder;
    Border colorSelBorder;
    private void setupWithProp(AppearanceProperty appearanceProperty, boolean isSelected) {
        if (appearanceProperty.mProperty instanceof java.util.ArrayList){
            final java.util.ArrayList subList = (java.util.ArrayList)appearanceProperty.mProperty;

            // A color list is drawn as stripes in paintComponent instead of recursing into its
            // entries.
            if (appearanceProperty.isColorList){
                this.curColorList = subList;
                setBorder(isSelected ? colorSelBorder : colorNoSelBorder);
            } else {
                for(int i = 0, I = subList.size(); i < I; ++i){
                    AppearanceProperty subP = (AppearanceProperty)subList.get(i);
                    setupWithProp(subP, isSelected);
                }
            }
        } else if (appearanceProperty.mProperty instanceof java.awt.Font){
            Font font = (Font)appearanceProperty.mProperty;
            curFont = font;
            // Keeps only the BOLD and ITALIC bits, giving an index from 0 to 3. kStyleNames needs
            // at least four entries.
            int style = font.getStyle() & 3;

            int size = font.getSize();
            super.setText(font.getFamily() + kStyleNames[style] + ' '+size);
            // The label text still shows the real size, but larger fonts are drawn at 18 points to
            // fit the row. A 24-point font shows "24" in text drawn at 18.
            if (size > 18){
                font = font.deriveFont(18.0f);
            }
            super.setFont(font);
        } else if (appearanceProperty.mProperty instanceof java.awt.Color){
            Color color = (Color) appearanceProperty.mProperty;
            // Child order decides a color's role. The first color after a font or stroke becomes
            // the foreground. The next color becomes the background, and any further colors are
            // ignored.
            if (curForeColor == null && (curFont != null || curStroke != null)){  // Color applies to font or for stroke
                curForeColor = color;
                setForeground(color);
            } else if (curBackColor == null){
                curBackColor = color;
                setBackground(color);
                // Frames the swatch so the background color stays distinct from the selection
                // color.
                setBorder(isSelected ? colorSelBorder : colorNoSelBorder);
            }

        } else if (appearanceProperty.mProperty instanceof java.awt.BasicStroke){
            this.curStroke = (BasicStroke) appearanceProperty.mProperty;
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (curColorList != null && ! curColorList.isEmpty()){
            int I = curColorList.size();
            Rectangle inner = SwingUtilities.calculateInnerArea(this, null);
            Color saved = g.getColor();
            int x = 0;
            // Splits the inner width into equal stripes, one per color. With width 100 and 3
            // colors, x2 is 33, 66, 100, so the stripes are 33, 33 and 34 wide.
            for(int i = 1; i <= I; i++){
                g.setColor((Color)(((AppearanceProperty)curColorList.get(i-1)).mProperty));
                // The last stripe ends exactly at inner.width so integer rounding leaves no gap.
                final int x2 = i < I ? inner.width * i / I : inner.width;
                g.fillRect(inner.x+x, inner.y, x2 -x, inner.height);
                x = x2;
            }
            g.setColor(saved);
        }
        if (curStroke != null){
            Graphics2D g2d = (Graphics2D)g;
            Stroke svStroke = g2d.getStroke();
            g2d.setStroke(curStroke);
            int ypos = getHeight()/2;
            // Keeps the line's caps inside the cell. A stroke 2 wide gives an inset of 5.
            int inset = (int)(curStroke.getLineWidth()+3);
            // When font text is shown, the line starts after the text so the two don't overlap.
            g2d.drawLine((curFont != null ? super.getMinimumSize().width : 0)+inset, ypos, getWidth()-inset, ypos);
            g2d.setStroke(svStroke);
        }
    }

}
}
