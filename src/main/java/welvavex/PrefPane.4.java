package welvavex;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.StringTokenizer;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import welvavex.treetable.JTreeTable;

public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow {
    GeneratorTreeModel myGeneratorTreeModel;
    JTreeTable myGeneratorTable;
    KillerSetting killerSetting;
    KillerCageRangeSetting killerCageRangeSetting;
    /** Tree node holding one CageRangeSetting per child */
    DefaultMutableTreeNode cageListNode;
    ExpertSetting expertOptions;
    /** Shared formatter for the cage sizes fields */
    static JFormattedTextField.AbstractFormatter cageSizesFormatter;

    /** Setting with one toggle button per enabled symmetry */
    static class SymmetriesSetting extends SettingEditor {
        final MyBitSet mEnabledSymmetries;
        final MyBitSet mDefaultSymmetries;
        final MyBitSet mSymmetries;
        final ActionListener symActionListener;

        SymmetriesSetting(String label, String key) {
            // This enables all symmetries: with 5 infos the mask is 0b11111 = 31.
            this(label, key, new MyBitSet((1 << MyTransform.SymmetriesInfos.length) - 1));
        }

        SymmetriesSetting(String label, String key, MyBitSet mEnabledSymmetries) {
            super(label, key);
            this.mEnabledSymmetries = mEnabledSymmetries;
            // The defaults and the current selection are copies, so toggling buttons never changes
            // the enabled set.
            mDefaultSymmetries = (MyBitSet) mEnabledSymmetries.clone();
            mSymmetries = (MyBitSet) mEnabledSymmetries.clone();
            symActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    JToggleButton source = (JToggleButton) event.getSource();
                    Integer symmetryIdx = (Integer) source.getClientProperty("symmetryIdx");
                    if (symmetryIdx != null) {
                        // Alt-click selects only this symmetry
                        if ((event.getModifiers() & 8) != 0) {
                            SymmetriesSetting.this.mSymmetries.clear();
                            SymmetriesSetting.this.mSymmetries.add(symmetryIdx);
                            // Only the clicked button toggled itself, so all buttons are resynced
                            // to the now single-entry set.
                            SymmetriesSetting.this.setupWithSetting();
                        } else if (source.isSelected()) {
                            SymmetriesSetting.this.mSymmetries.add(symmetryIdx);
                        } else {
                            SymmetriesSetting.this.mSymmetries.remove(symmetryIdx);
                            // Keep at least one symmetry selected
                            if (SymmetriesSetting.this.mSymmetries.isEmpty()) {
                                SymmetriesSetting.this.mSymmetries.add(symmetryIdx);
                                // The click already deselected the button, so it is selected again
                                // to match the set.
                                source.setSelected(true);
                            }
                        }
                    }
                }
            };
            Dimension dimension = new Dimension(29, 29);
            Border border = BorderFactory.createEmptyBorder();
            // Only enabled symmetries get a button, in ascending index order. The loop ends when
            // lowest or next gives a negative index.
            for (int idx = this.mEnabledSymmetries.lowest(); idx >= 0; idx = this.mEnabledSymmetries.next(idx
                    + 1)) {
                MyTransform.SymmetryInfo info = MyTransform.SymmetriesInfos[idx];
                JToggleButton button = new JToggleButton(info.getUnselectedIcon(), true);
                button.setSelectedIcon(info.getSelectedIcon());
                button.setPressedIcon(info.getPressedIcon());
                button.setToolTipText(info.getDisplayName());
                // The index tells symmetry buttons apart; components without it are skipped by the
                // listener and by setupWithSetting.
                button.putClientProperty("symmetryIdx", new Integer(idx));
                button.setBorder(border);
                button.setBorderPainted(false);
                button.setContentAreaFilled(false);
                button.setOpaque(false);
                button.setFocusable(false);
                button.setPreferredSize(dimension);
                button.addActionListener(symActionListener);
                add(button);
            }
            addDefaultsButton();
        }

        public void setupWithSetting() {
            Component[] components = getComponents();
            int idx = components.length;
            while (--idx >= 0) {
                if (components[idx] instanceof JToggleButton) {
                    JToggleButton button = (JToggleButton) components[idx];
                    Integer symmetryIdx = (Integer) button.getClientProperty("symmetryIdx");
                    if (symmetryIdx != null) {
                        button.setSelected(mSymmetries.contains(symmetryIdx));
                    }
                }
            }
        }

        public void initWithPrefs() {
            int enabledMask = mEnabledSymmetries.intValue();
            // Bits outside the enabled set are dropped. A stored value with no enabled bit falls
            // back to the defaults and its key is removed. For example, enabled 0b0110 with stored
            // 0b1001 gives 0.
            int defaultMask = mDefaultSymmetries.intValue() & enabledMask;
            int value = Prefs.getInt(mKey, defaultMask) & enabledMask;
            if (value == 0) {
                value = defaultMask;
                Prefs.remove(mKey);
            }
            mSymmetries.setSet(value);
            setupWithSetting();
        }

        public void saveToPrefs() {
            int enabledMask = mEnabledSymmetries.intValue();
            int defaultMask = mDefaultSymmetries.intValue() & enabledMask;
            int value = mSymmetries.intValue() & enabledMask;
            // Only a non-empty, non-default selection is stored. Otherwise the key is removed so
            // the defaults apply on the next load.
            if (value != defaultMask && value != 0) {
                Prefs.putInt(mKey, value);
            } else {
                Prefs.remove(mKey);
            }
        }

        public void resetToDefaults() {
            mSymmetries.setSet(mDefaultSymmetries);
            setupWithSetting();
        }
    }

    /** Parent setting of the per cage size ranges */
    class CageListSetting extends SettingEditor {
        JButton addBut;

        CageListSetting() {
            super("Cages per sizes", null);
            mInfoText = "Finer control over the number of cages for each size.";
            ImageIcon icon = Utils.createImageIcon("images/add16.png");
            addBut = new Utils.ImageIconButton(icon);
            addBut.setToolTipText("Add a cage setting");
            addBut.setVisible(false);
            add(addBut);
            addBut.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // An open cell edit is discarded, not committed, before the new row is
                    // inserted and put into editing.
                    if (PrefPane.this.myGeneratorTable.isEditing()) {
                        TableCellEditor cellEditor = PrefPane.this.myGeneratorTable.getCellEditor();
                        if (cellEditor != null) {
                            cellEditor.cancelCellEditing();
                        }
                    }
                    CageRangeSetting setting = new CageRangeSetting();
                    // A new range starts with no sizes, which shows as an empty field.
                    setting.setCageSizes(new MyBitSet());
                    setting.myNode = new DefaultMutableTreeNode(setting, false);
                    PrefPane.this.cageListNode.add(setting.myNode);
                    PrefPane.this.myGeneratorTreeModel.didInsert(PrefPane.this.cageListNode, setting.myNode);
                    TreePath treePath = setting.getTreePath();
                    JTree tree = PrefPane.this.myGeneratorTable.getTree();
                    tree.expandPath(treePath);
                    tree.setSelectionPath(treePath);
                    // Editing starts at once so the sizes can be typed into the new row.
                    tree.startEditingAtPath(treePath);
                }
            });
            addDefaultsButton();
            // Enabling follows the expert checkbox; the listener keeps it in sync later.
            setEnabled(PrefPane.this.expertOptions.checkBox.isSelected());
            PrefPane.this.expertOptions.addPropertyChangeListener("setting", this);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            boolean showButtons = isSelected;
            if (!showButtons) {
                // Buttons also show on expanded rows; isExpanded is queried by row index.
                showButtons = PrefPane.this.myGeneratorTable.getTree().isExpanded(row);
            }
            addBut.setVisible(showButtons);
            defaultsBut.setVisible(showButtons);
            return this;
        }

        /** Rebuilds the cage range nodes from pairs of (sizes mask, min << 8 | max) */
        private void setCagesData(int[] data) {
            // The killer setting is unhooked while nodes are rebuilt. Each setCageSizes call fires
            // fireSettingUpdated, which would otherwise run checkSettings once per node; instead
            // it runs once at the end.
            KillerSetting savedKillerSetting = PrefPane.this.killerSetting;
            PrefPane.this.killerSetting = null;
            PrefPane.this.cageListNode.removeAllChildren();
            // Data is read as (sizes, range) pairs. With an odd length, the trailing entry is
            // ignored.
            int count = data.length / 2;
            int pos = 0;
            for (int n = 0; n < count; n++) {
                MyBitSet set = new MyBitSet(data[pos++]);
                int range = data[pos++];
                // The range packs min into bits 8-15 and max into bits 0-7. For example, 0x0A32
                // gives min 10 and max 50.
                CageRangeSetting setting = new CageRangeSetting(range >> 8 & 0xff, range & 0xff);
                setting.setCageSizes(set);
                setting.myNode = new DefaultMutableTreeNode(setting, false);
                PrefPane.this.cageListNode.add(setting.myNode);
            }
            // The model is still null while the pane is being built, so only notify it once it
            // exists.
            if (PrefPane.this.myGeneratorTreeModel != null) {
                PrefPane.this.myGeneratorTreeModel.didReplaceChildren(PrefPane.this.cageListNode);
            }
            PrefPane.this.killerSetting = savedKillerSetting;
            if (PrefPane.this.killerSetting != null) {
                PrefPane.this.killerSetting.checkSettings();
            }
        }

        public void initWithPrefs() {
            setCagesData((int[]) Prefs.get("killer.cages-per-cells", DLXPolyomino.defaultKillerData));
        }

        public void saveToPrefs() {
            int childCount = PrefPane.this.cageListNode.getChildCount();
            int[] data = new int[2 * childCount];
            int pos = 0;
            for (int n = 0; n < childCount; n++) {
                CageRangeSetting setting = (CageRangeSetting) ((DefaultMutableTreeNode) PrefPane.this.cageListNode.getChildAt(n))
                        .getUserObject();
                // getValue returns the last committed value, so text still being typed in the
                // field is not saved.
                MyBitSet value = (MyBitSet) setting.sizesField.getValue();
                data[pos++] = value.intValue();
                // This is the inverse of the unpacking in setCagesData. Each bound is masked to
                // 0..255, so larger values wrap.
                int range = (setting.min & 0xff) << 8 | setting.max & 0xff;
                data[pos++] = range;
            }
            Prefs.put("killer.cages-per-cells", data);
        }

        public void resetToDefaults() {
            setCagesData(DLXPolyomino.defaultKillerData);
        }

        public void propertyChange(PropertyChangeEvent event) {
            if (event.getSource() == PrefPane.this.expertOptions) {
                boolean selected = PrefPane.this.expertOptions.checkBox.isSelected();
                setEnabled(selected);
                // The expert setting can fire before the cage list node exists.
                if (PrefPane.this.cageListNode != null) {
                    Enumeration enumeration = PrefPane.this.cageListNode.children();
                    while (enumeration.hasMoreElements()) {
                        ((CageRangeSetting) ((DefaultMutableTreeNode) enumeration.nextElement()).getUserObject())
                                .setEnabled(selected);
                    }
                }
            }
            super.propertyChange(event);
        }
    }

    /** Cell count range for the cages of the sizes typed in sizesField */
    class CageRangeSetting extends CellsRangeSetting implements TreeCellRenderer, TreeCellEditor {
        JPanel treeCellRenderer;
        JFormattedTextField sizesField;

        CageRangeSetting() {
            this(0, 100);
        }

        CageRangeSetting(int min, int max) {
            super(null, null, min, max);
            addRemoveButton();
            removeBut.setToolTipText("Remove this range");
            // One formatter is created lazily and shared by every cage range field.
            if (PrefPane.cageSizesFormatter == null) {
                // Parses and formats sizes such as "2;4" or "3-6"
                PrefPane.cageSizesFormatter = new JFormattedTextField.AbstractFormatter() {
                    public Object stringToValue(String text) throws ParseException {
                        MyBitSet set = new MyBitSet();
                        if (text != null && text.length() != 0) {
                            int errorOffset = 0;
                            int lastNumber = -1;
                            try {
                                // Delimiters are returned as tokens, so every space, separator and
                                // minus is seen. Text that is null or empty yields an empty set
                                // without an error.
                                StringTokenizer tokenizer = new StringTokenizer(text, " -;,.", true);
                                int minusCount = 0;
                                int separatorCount = 0;
                                char[] tokenChars = new char[tokenizer.countTokens()];
                                int tokenIndex = 0;
                                while (tokenizer.hasMoreTokens()) {
                                    String token = tokenizer.nextToken();
                                    switch (tokenChars[tokenIndex] = token.charAt(0)) {
                                        case ' ':
                                            break;
                                        case ',':
                                        case '.':
                                        case ';':
                                            if (minusCount != 0) {
                                                throw new Exception("minus without number");
                                            }
                                            // A third separator in a row is rejected; a number
                                            // resets the count. A separator right after a minus is
                                            // rejected above.
                                            if (separatorCount++ > 1) {
                                                throw new Exception("Too many separators");
                                            }
                                            break;
                                        case '-':
                                            // A third minus in a row is rejected. "3--6" still
                                            // reads as the range 3-6.
                                            if (minusCount++ > 1) {
                                                throw new Exception("Too many minus");
                                            }
                                            break;
                                        default:
                                            {
                                                int number = Integer.parseInt(token);
                                                // Negative numbers cannot reach here because '-' is
                                                // a delimiter, so only 0..10 pass.
                                                if (number > 10) {
                                                    throw new Exception("Number should be <= 10");
                                                }
                                                if (minusCount != 0) {
                                                    // For example, "3-6" fills 4 and 5 here and then
                                                    // adds 6; "5-3" is rejected. A leading minus starts
                                                    // from lastNumber -1, so "-2" gives {0,1,2}.
                                                    if (lastNumber >= number) {
                                                        throw new Exception("Bad range");
                                                    }
                                                    for (int size = lastNumber + 1; size < number; size++) {
                                                        set.add(size);
                                                    }
                                                }
                                                lastNumber = number;
                                                set.add(number);
                                                separatorCount = 0;
                                                minusCount = 0;
                                                break;
                                            }
                                    }
                                    // On an exception this offset is still the start of the
                                    // current token, so the ParseException points at the offending
                                    // token.
                                    errorOffset += token.length();
                                    tokenIndex++;
                                }
                                // A trailing minus opens the range upwards
                                if (minusCount != 0) {
                                    // For example, "7-" gives {7,8,9} and a lone "-" gives 0..9.
                                    // The loop stops below 10.
                                    for (int size = lastNumber + 1; size < 10; size++) {
                                        set.add(size);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                throw new ParseException("Not a number", errorOffset);
                            } catch (Exception e) {
                                throw new ParseException(e.getLocalizedMessage(), errorOffset);
                            }
                        }
                        return set;
                    }

                    public String valueToString(Object value) throws ParseException {
                        if (value instanceof MyBitSet) {
                            MyBitSet set = (MyBitSet) value;
                            if (!set.isEmpty()) {
                                StringBuffer buffer = new StringBuffer();
                                int count = set.count();
                                int lowest = set.lowest();
                                int highest = set.highest();
                                // Three or more consecutive sizes print as a range, e.g. {3,4,5,6}
                                // gives "3-6". Two adjacent sizes print as "3;4". Either form
                                // parses back to the same set.
                                if (count > 2 && highest - lowest + 1 == count) {
                                    buffer.append(lowest).append('-').append(highest);
                                } else {
                                    for (int size = lowest; size >= 0; size = set.next(size + 1)) {
                                        if (size > lowest) {
                                            buffer.append(';');
                                        }
                                        buffer.append(size);
                                    }
                                }
                                return buffer.toString();
                            }
                        }
                        // Non-MyBitSet values and empty sets show as an empty field.
                        return "";
                    }
                };
            }
            treeCellRenderer = new JPanel((LayoutManager) null) {
                public void doLayout() {
                    int height = getHeight();
                    int x = 0;
                    // When used as editor, start after the tree indentation
                    if (getX() == 0 && PrefPane.this.myGeneratorTable.getEditorComponent() == this) {
                        x = PrefPane.this.myGeneratorTable.getTree()
                                .getPathBounds(CageRangeSetting.this.getTreePath()).x;
                    }
                    Component[] components = getComponents();
                    for (int n = 0; n < components.length; n++) {
                        Component component = components[n];
                        if (component.isVisible()) {
                            Dimension preferredSize = component.getPreferredSize();
                            component.setBounds(x, (height - preferredSize.height) / 2, preferredSize.width,
                                    preferredSize.height);
                            x += preferredSize.width + 5;
                        }
                    }
                }

                public Dimension getPreferredSize() {
                    int width = 0;
                    int height = 0;
                    Component[] components = getComponents();
                    for (int n = 0; n < components.length; n++) {
                        Component component = components[n];
                        if (component.isVisible()) {
                            Dimension preferredSize = component.getPreferredSize();
                            // The 5 pixel gap is added only between visible children, matching
                            // doLayout. Widths 40 and 30 give 75.
                            if (width != 0) {
                                width += 5;
                            }
                            width += preferredSize.width;
                            height = Math.max(height, preferredSize.height);
                        }
                    }
                    return new Dimension(width, height);
                }
            };
            treeCellRenderer.add(sizesField = new JFormattedTextField(PrefPane.cageSizesFormatter));
            sizesField.setColumns(4);
            treeCellRenderer.add(new JLabel("cells:"));
            Utils.addSelectAllFocusListener(sizesField);
            setupWithSetting();
            setEnabled(PrefPane.this.expertOptions.checkBox.isSelected());
        }

        public void removeActionPerformed(ActionEvent event) {
            super.removeActionPerformed(event);
            PrefPane.this.killerSetting.checkSettings();
            PrefPane.this.setModified();
        }

        public void setEnabled(boolean enabled) {
            // Returning early avoids refiring a table update when the state does not change.
            if (enabled == super.isEnabled()) {
                return;
            }
            super.setEnabled(enabled);
            Component[] components = treeCellRenderer.getComponents();
            for (int n = 0; n < components.length; n++) {
                components[n].setEnabled(enabled);
            }
            fireTableCellUpdated(0);
        }

        public void doLayout() {
            int height = getHeight();
            // The 16x16 remove button sits 21 pixels from the right edge, centred vertically.
            int x = getWidth() - 21;
            removeBut.setBounds(x, (height - 16) / 2, 16, 16);
            layoutSliders(x, height);
        }

        void fireSettingUpdated(int which) {
            super.fireSettingUpdated(which);
            if (PrefPane.this.killerSetting != null) {
                PrefPane.this.killerSetting.checkSettings();
            }
        }

        public void setupWithSetting() {
            // Called by the super constructor before the fields exist
            if (sizesField == null) {
                return;
            }
            super.setupWithSetting();
        }

        /**
         * Per-node ranges have no defaults of their own; CageListSetting.resetToDefaults rebuilds
         * all nodes instead.
         */
        public void resetToDefaults() {}

        public void setCageSizes(MyBitSet set) {
            sizesField.setValue(set);
            // This triggers checkSettings unless killerSetting is null, as it is while
            // setCagesData runs.
            fireSettingUpdated(0);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            removeBut.setVisible(selected);
            Color color = selected ? PrefPane.this.myGeneratorTable.getSelectionForeground()
                    : PrefPane.this.myGeneratorTable.getForeground();
            treeCellRenderer.setForeground(color);
            treeCellRenderer.setBackground(selected ? PrefPane.this.myGeneratorTable.getSelectionBackground()
                    : PrefPane.this.myGeneratorTable.getBackground());
            Font font = PrefPane.this.myGeneratorTable.getFont();
            treeCellRenderer.setFont(font);
            Component[] components = treeCellRenderer.getComponents();
            for (int n = 0; n < components.length; n++) {
                components[n].setFont(font);
                if (components[n] instanceof JLabel) {
                    components[n].setForeground(color);
                }
            }
            return treeCellRenderer;
        }

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row) {
            // The editor reuses the renderer panel drawn as selected, so the remove button stays
            // visible while editing.
            return getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
        }

        public Object getCellEditorValue() {
            return null;
        }

        public boolean isCellEditable(EventObject event) {
            return true;
        }

        public boolean shouldSelectCell(EventObject event) {
            return true;
        }

        public void addCellEditorListener(CellEditorListener listener) {
            throw new RuntimeException();
        }

        public void removeCellEditorListener(CellEditorListener listener) {
            throw new RuntimeException();
        }

        public String getInfoText() {
            setupToolTip();
            StringBuffer buffer = new StringBuffer("Current range: ");
            buffer.append(maxSlider.getToolTipText());
            // The field value is cloned because remove and intersectSet would otherwise change it.
            // Size 0 is dropped so the division below never divides by zero.
            MyBitSet set = (MyBitSet) ((MyBitSet) sizesField.getValue()).clone();
            set.remove(0);
            // Only sizes the current cage size range allows count toward the estimate.
            set.intersectSet(PrefPane.this.killerCageRangeSetting.getCageSizes());
            if (!set.isEmpty()) {
                // For example, with 20 to 40 cells and sizes {2,4}, this gives 20 / 4 = 5 to 40 /
                // 2 = 20 cages.
                int minCages = getMinCellCount() / set.highest();
                int maxCages = getMaxCellCount() / set.lowest();
                buffer.append(" = ").append(minCages).append(" - ").append(maxCages);
            } else {
                buffer.append(" for");
            }
            String sizesText = sizesField.getText().trim();
            if (sizesText.length() == 0) {
                sizesText = "no";
            }
            buffer.append(" cages with ").append(sizesText).append(" cells.");
            if (set.isEmpty()) {
                buffer.append(" Unused for current cage sizes.");
            }
            return buffer.toString();
        }
    }

    /** Range of cage sizes, as percents mapped onto 1 .. min(gridSize, 10) cells */
    class KillerCageRangeSetting extends RangeSettingEditor {
        private int minPolySize;
        private int maxPolySize;
        private final MyBitSet allCageSizes = new MyBitSet();

        KillerCageRangeSetting() {
            // Values are percents from 0 to 100, defaulting to 20 to 75.
            super("Cage sizes:", "killer.cage-size", 0, 100, 20, 75);
            mInfoText = "Range for cage sizes. Decrease the maximum to get an easier killer with smaller cages. Increase the maximum or minimum to get a killer with larger cages. Widen the range to mix more various sizes.";
            // A value of -1 marks the cell sizes as stale; they are recomputed on the next read.
            maxPolySize = -1;
            minPolySize = -1;
        }

        public void propertyChange(PropertyChangeEvent event) {
            if (event.getSource() == Prefs.class) {
                // A grid size change invalidates the cached cell sizes.
                maxPolySize = -1;
                minPolySize = -1;
                setupToolTip();
            }
            super.propertyChange(event);
        }

        public void addPrefsListeners() {
            Prefs.sPropertyChangeSupport.addPropertyChangeListener("gridSize", this);
        }

        public void removePrefsListeners() {
            Prefs.sPropertyChangeSupport.removePropertyChangeListener("gridSize", this);
        }

        private void updtPolySizes() {
            int defaultGridSize = GridModel.getDefaultGridSize();
            int minPolySize = this.minPolySize;
            int maxPolySize = this.maxPolySize;
            // The factor maps percents onto 1 .. min(gridSize, 10) cells. For grid 9 it is 0.08:
            // min 20 gives 1 + floor(1.6) = 2, and max 60 gives 1 + ceil(4.8) = 6.
            float factor = (Math.min(defaultGridSize, 10) - 1) * 0.01F;
            this.minPolySize = 1 + (int) Math.floor(factor * min);
            this.maxPolySize = 1 + (int) Math.ceil(factor * max);
            // The locals hold the previous sizes, so listeners hear only of real changes.
            if (minPolySize != this.minPolySize || maxPolySize != this.maxPolySize) {
                firePropertyChange("cageSizes", null, null);
            }
        }

        public int getMinPolySize() {
            if (minPolySize < 1) {
                updtPolySizes();
            }
            return minPolySize;
        }

        public int getMaxPolySize() {
            if (maxPolySize < 1) {
                updtPolySizes();
            }
            return maxPolySize;
        }

        public MyBitSet getCageSizes() {
            if (minPolySize < 1 || maxPolySize < 1) {
                updtPolySizes();
            }
            // The same instance is returned and refilled on each call.
            allCageSizes.setRange(minPolySize, maxPolySize + 1);
            return allCageSizes;
        }

        protected void setupToolTip() {
            updtPolySizes();
            String text = minPolySize + " - " + maxPolySize + " cells";
            minSlider.setToolTipText(text);
            maxSlider.setToolTipText(text);
        }

        /** Widens the size range by one cell on each side where possible; returns true if changed */
        public boolean widenRange() {
            boolean changed = false;
            int maxSize = Math.min(GridModel.getDefaultGridSize(), 10);
            float factor = (maxSize - 1) * 0.01F;
            // A grid size of 1 gives factor 0; this also prevents the division by zero below.
            if (factor < 1e-05F) {
                return false;
            }
            // Sizes are recomputed from the current percents rather than the cache.
            minPolySize = 1 + (int) Math.floor(factor * this.min);
            maxPolySize = 1 + (int) Math.ceil(factor * max);
            // The minimum is lowered only while it is above 2 cells, so widening never goes below
            // 2.
            if (minPolySize > 2) {
                minPolySize--;
                setMinimum(Math.round((minPolySize - 1) / factor));
                changed = true;
            }
            // The maximum is raised only up to min(gridSize, 10). For grid 9, size 6 becomes 7 and
            // maps back to 6 / 0.08 = 75 percent.
            if (maxPolySize < maxSize) {
                maxPolySize++;
                setMaximum(Math.round((maxPolySize - 1) / factor));
                changed = true;
            }
            if (changed) {
                firePropertyChange("cageSizes", null, null);
            }
            return changed;
        }
    }
}
