package welvavex;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import welvavex.treetable.JTreeTable;

public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow {
    JTreeTable myGeneratorTable;
    DifficultySetting difficultySetting;
    KillerCageRangeSetting killerCageRangeSetting;
    CageListSetting cageListSetting;
    DefaultMutableTreeNode cageListNode;
    ExpertSetting expertOptions;

    abstract class SolverItem extends SettingEditor {
        AbstractSolver mSolver;

        SolverItem(AbstractSolver solver) {
            super(solver.getName(), null);
            mSolver = solver;
        }
    }

    interface SolverList {
        ArrayList getSolversList();
        int getIndex(AbstractSolver solver);
        int getLastSolverIndex();
        SolverItem createSolverItem(AbstractSolver solver);
    }

    class SolverSetItem extends SolverItem {
        SolverSetItem(AbstractSolver solver) {
            super(solver);
            // Only editable difficulties get a remove button, so built-in sets cannot lose
            // solvers.
            if (difficultySetting.isDifficultyEditable()) {
                addRemoveButton();
                removeBut.setToolTipText("Remove this solver from this set");
            }
        }

        public void removeActionPerformed(ActionEvent ae) {
            ((SolverSetSetting)((DefaultMutableTreeNode)myNode.getParent()).getUserObject()).changed = true;
            super.removeActionPerformed(ae);
            difficultySetting.didChangeDifficulty();
        }
    }

    class SolverSetSetting extends SettingEditor implements SolverList, TreeCellEditor, ChangeListener, ItemListener {
        final GeneratorSettings.SolversSet mSolversSet;
        final JCheckBox minCheckBox;
        final JCheckBox maxCheckBox;
        final JSpinner minSpinner;
        final JSpinner maxSpinner;
        final SpinnerNumberModel minSpinnerModel;
        final SpinnerNumberModel maxSpinnerModel;

        boolean changed;
        JPanel treeCellEditor;
        JTextField nameField;
        Icon treeCellIcon;

        SolverSetSetting(GeneratorSettings.SolversSet solversSet) {
            super(solversSet.displayName, null);
            mSolversSet = solversSet;
            boolean editDiff = difficultySetting.isDifficultyEditable();
            if (editDiff)
                mInfoText = "Sub-set of techniques gives finer control over the total number of times techniques in a set are used. Drag solvers to add them. " +
                    "Select 'At most' to specify the maximum number of times techniques in this set may be used. " +
                    "Select 'At least' to require techniques in this set to be used a minimum number of times. " +
                    "Warning: required sets of techniques should be used with much caution!";
            else
                mInfoText = "For information only. To edit this build-in difficulty, export a copy.";

            // max spinner
            int initVal = Math.min(mSolversSet._generateMax, 99);
            // The maximum spinner tops out at 99, and 99 stands for "no limit". An unlimited
            // Integer.MAX_VALUE is clamped here to show as 99, and getSolversSet maps 99 back to
            // Integer.MAX_VALUE.
            maxSpinnerModel = new SpinnerNumberModel(initVal, 0, 99, 1);
            // SpinnerNumberModel throws IllegalArgumentException if the value lies outside its
            // bounds, so _generateMin must be within 0..9 here.
            minSpinnerModel = new SpinnerNumberModel(mSolversSet._generateMin, 0, 9, 1);
            // Checked only when a real limit is stored; Integer.MAX_VALUE means unlimited.
            maxCheckBox = new JCheckBox("At most:", mSolversSet._generateMax < Integer.MAX_VALUE);
            maxCheckBox.setOpaque(false);
            if (editDiff) maxCheckBox.setToolTipText("Select to specify the maximum number of times techniques in this set may be used");
            maxSpinner = new JSpinner(maxSpinnerModel);
            maxSpinner.setOpaque(false);
            maxSpinner.setToolTipText("Maximum number of times techniques in this set may be used");

            // min spinner
            minCheckBox = new JCheckBox("At least:", mSolversSet._generateMin > 0);
            minCheckBox.setOpaque(false);
            if (editDiff) minCheckBox.setToolTipText("Select to require techniques in this set to be used a minimum number of times. Warning: use with much caution!");
            minSpinner = new JSpinner(minSpinnerModel);
            minSpinner.setOpaque(false);
            minSpinner.setToolTipText("Minimum number of times techniques in this set must be used. Warning: use with much caution!");

            add(maxCheckBox);
            add(maxSpinner);
            add(minCheckBox);
            add(minSpinner);

            if (editDiff) {
                addRemoveButton();
                removeBut.setToolTipText("Remove this set of techniques");
                treeCellEditor = new JPanel((LayoutManager) null) {
                        // lays children out in a row, 5 pixels apart; the name field takes the remaining width
                        public void doLayout() {
                            int height = getHeight();
                            int x = 0;
                            // While this panel is the active editor at x 0, its children are
                            // shifted by the tree row's indent so they line up with the rendered
                            // tree cell.
                            if (getX() == 0 && myGeneratorTable.getEditorComponent() == this) {
                                x = myGeneratorTable.getTree().getPathBounds(getTreePath()).x;
                            }
                            Component[] comp = getComponents();

                            for (int i = 0; i < comp.length; i++) {
                                Component c = comp[i];
                                if (!c.isVisible()) continue;
                                Dimension size = c.getPreferredSize();
                                if (c == nameField)
                                    size.width = getWidth()-x-5;
                                c.setBounds(x, (height-size.height)/2, size.width, size.height);
                                x += size.width + 5;
                            }
                        }
                        public Dimension getPreferredSize() {
                            Dimension size = nameField.getPreferredSize();
                            // The editor is as wide as the first column minus its own offset, so
                            // it never spills into the next column.
                            size.width = myGeneratorTable.getColumnModel().getColumn(0).getWidth() - getX();
                            return size;
                        }
                        protected void paintChildren(Graphics g) {
                            if (treeCellIcon != null) {
                                int iconWidth = treeCellIcon.getIconWidth();
                                int iconHeight = treeCellIcon.getIconHeight();
                                // The expand/collapse icon is painted 3 pixels left of the name
                                // field and centred vertically. It is painted, not added as a
                                // child, so layout ignores it.
                                int x = nameField.getX() - iconWidth - 3;
                                int y = (getHeight()-iconHeight-1)/2;
                                treeCellIcon.paintIcon(this, g, x, y);
                            }
                            super.paintChildren(g);
                        }
                    };
                treeCellEditor.add(nameField = new JTextField(mSolversSet.displayName));
            }


            addDefaultsButton();
            if (editDiff) {
                // The "At least" controls stay disabled unless expert options are selected,
                // whatever the stored minimum is.
                boolean expertVisible = expertOptions.checkBox.isSelected();
                maxSpinner.setEnabled(maxCheckBox.isSelected());
                minCheckBox.setEnabled(expertVisible);
                minSpinner.setEnabled(expertVisible && minCheckBox.isSelected());

                maxCheckBox.addItemListener(this);
                minCheckBox.addItemListener(this);
                maxSpinnerModel.addChangeListener(this);
                minSpinnerModel.addChangeListener(this);
                Utils.addSpinnerMouseWheelListener(maxSpinner);
                Utils.addSpinnerMouseWheelListener(minSpinner);
            } else {
                // Read-only difficulties show their values but cannot be changed.
                setEnabled(false);
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Color foreColor = isSelected ? table.getSelectionForeground() : table.getForeground();
            // The checkbox labels follow the table's selection colours so they stay readable on a
            // selected row.
            maxCheckBox.setForeground(foreColor);
            minCheckBox.setForeground(foreColor);

            return this;
        }
//////////////////////////////// Stuff for tree cell editor ////////////////////////////////////
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            // valid is always true, so the editor always uses the selection colours and shows the
            // remove button.
            boolean valid = true;
            // Non-leaf nodes get the tree's expanded or collapsed icon; it is drawn in
            // paintChildren.
            treeCellIcon = leaf ? null : UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon");
            removeBut.setVisible(valid);

            Color foreColor = valid ? myGeneratorTable.getSelectionForeground() : myGeneratorTable.getForeground();
            treeCellEditor.setForeground(foreColor);
            treeCellEditor.setBackground(valid ? myGeneratorTable.getSelectionBackground() : myGeneratorTable.getBackground());
            Font font = myGeneratorTable.getFont();
            treeCellEditor.setFont(font);
            nameField.setFont(font);
            return treeCellEditor;
        }
        public Object getCellEditorValue() {
            return nameField.getText();
        }
        public boolean isCellEditable(EventObject event) {
            // Only editable sets have a name field, so built-in sets can never enter edit mode.
            return nameField != null;
        }
        public boolean shouldSelectCell(EventObject event) { return true; }
        public boolean stopCellEditing() {
            setDisplayName(nameField.getText());
            changed = true;
            difficultySetting.didChangeDifficulty();
            return true;
        }
        /**
         * Cancelling throws away typed text and restores the current display name.
         */
        public void cancelCellEditing() { nameField.setText(mDisplayName); }
        public void addCellEditorListener(CellEditorListener tel) {
            // Registering editor listeners is not supported and always throws.
            throw new RuntimeException();
        }
        public void removeCellEditorListener(CellEditorListener tel) {
            throw new RuntimeException();
        }

        public void removeActionPerformed(ActionEvent ae) {
            super.removeActionPerformed(ae);
            difficultySetting.didChangeDifficulty();
        }

        public void stateChanged(ChangeEvent ce) {
            changed = true;
            difficultySetting.didChangeDifficulty();
        }
        public void itemStateChanged(ItemEvent ie) {
            ItemSelectable is = ie.getItemSelectable();
            if (is == maxCheckBox) {
                maxSpinner.setEnabled(maxCheckBox.isSelected() && isEnabled());
            } else if (is == minCheckBox) {
                // The minimum spinner needs three things: the checkbox, an enabled editor and
                // expert options turned on.
                minSpinner.setEnabled(minCheckBox.isSelected() && isEnabled() && expertOptions.checkBox.isSelected());
            }

            changed = true;
            difficultySetting.didChangeDifficulty();
        }

        public GeneratorSettings.SolversSet getSolversSet() {
            GeneratorSettings.SolversSet solvSet = new GeneratorSettings.SolversSet();

            int val = maxSpinnerModel.getNumber().intValue();
            // The result is unlimited when the box is unchecked or the spinner sits at its
            // maximum. For example, 99 gives Integer.MAX_VALUE, while 98 stays 98.
            solvSet._generateMax = val < ((Integer)maxSpinnerModel.getMaximum()).intValue() && maxCheckBox.isSelected() ?
                val : Integer.MAX_VALUE;
            // An unchecked "At least" means no minimum, stored as 0.
            solvSet._generateMin = minCheckBox.isSelected() ? minSpinnerModel.getNumber().intValue() : 0;

            solvSet.displayName = mDisplayName;
            // Only SolverSetItem children are collected; other child nodes are skipped.
            solvSet.solvers = getSolversList();

            return solvSet;
        }

        public ArrayList getSolversList() {
            ArrayList solvers = new ArrayList(myNode.getChildCount());
            for (Enumeration en = myNode.children(); en.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
                Object obj = node.getUserObject();
                if (obj instanceof SolverSetItem)
                    solvers.add(((SolverSetItem)obj).mSolver);
            }
            return solvers;
        }

        public int getIndex(AbstractSolver solver) {
            int index = 0;
            // The index counts every child, not only solvers, so it is a child position and not a
            // position in getSolversList. It returns -1 when the solver is absent.
            for (Enumeration en = myNode.children(); en.hasMoreElements();) {
                Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
                if (obj instanceof SolverSetItem && solver.equals(((SolverSetItem)obj).mSolver))
                    return index;
                index ++;
            }
            return -1;
        }

        public int getLastSolverIndex() {
            // Returns -1 when the set has no children.
            return myNode.getChildCount()-1;
        }

        public SolverItem createSolverItem(AbstractSolver solver) {
            return new SolverSetItem(solver);
        }
    }


    /**
     * min and max are percentages (0..100) of the grid's cell count. The cell counts are cached,
     * and -1 marks the cache as stale.
     */
    class CellsRangeSetting extends RangeSettingEditor {
        private int minCellCnt, maxCellCnt;
        private int numCells = -1;

        CellsRangeSetting(String title, String infoText, int min, int max) {
            super(title, infoText, 0, 100, min, max);
            maxCellCnt = minCellCnt = -1;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Prefs fires these events when the grid size or overlapping variant changes, so the
            // cached counts are cleared and the tooltip is rebuilt.
            if (evt.getSource() == Prefs.class) {
                maxCellCnt = minCellCnt = numCells = -1;
                setupToolTip();
            }
            super.propertyChange(evt);
        }

        public void addPrefsListeners() {
            // overlapping variant, grid size
            Prefs.sPropertyChangeSupport.addPropertyChangeListener("gridSize", this);
            Prefs.sPropertyChangeSupport.addPropertyChangeListener("overlapping-variant", this);
        }
        public void removePrefsListeners() {
            Prefs.sPropertyChangeSupport.removePropertyChangeListener("gridSize", this);
            Prefs.sPropertyChangeSupport.removePropertyChangeListener("overlapping-variant", this);
        }
        private void updtCellCount() {
            int gridSize = GridModel.getDefaultGridSize();
            OverlappingVariant ov = OverlappingVariant.getDefaultOverlappingVariant();
            if (ov != null)
                numCells = ov.getNumberOfCells(gridSize);
            else
                numCells = gridSize*gridSize;

            int oldmincells = minCellCnt;
            int oldmaxcells = maxCellCnt;
            // For example, a 9x9 grid has 81 cells, so percent is 0.81. A minimum of 20% then
            // rounds 16.2 to 16 cells, and a maximum of 50% rounds 40.5 to 41.
            float percent = 0.01f*numCells;
            minCellCnt = Math.round(percent*min);
            maxCellCnt = Math.round(percent*max);
            // cellCount fires only when a count actually moved. The first computation always
            // fires, because the old values are -1.
            if (oldmincells != minCellCnt || oldmaxcells != maxCellCnt)
                firePropertyChange("cellCount", null, null);
        }

        public int getMinCellCount() {
            if (minCellCnt < 0)
                updtCellCount();

            return minCellCnt;
        }

        public int getMaxCellCount() {
            if (maxCellCnt < 0)
                updtCellCount();
            return maxCellCnt;
        }

        // this method is redefined ..
        protected void setupToolTip() {
            updtCellCount();
            String tip = new StringBuffer().append(Integer.toString(minCellCnt)).append(" - ").append(maxCellCnt).append(" cells").toString();
            minSlider.setToolTipText(tip);
            maxSlider.setToolTipText(tip);
        }

        public String getInfoText() {
            if (minCellCnt < 0 || maxCellCnt < 0 || numCells < 0)
                updtCellCount();
            StringBuffer sb = new StringBuffer();
            if (mInfoText != null)
                sb.append(mInfoText).append(' ');
            sb.append("Current range: ").append(minCellCnt).append(" - ").append(maxCellCnt).append(" cells");
            // A maximum of 0 cells means this kind of region is never generated.
            if (maxCellCnt == 0) sb.append(". Currently disabled");
            return sb.toString();
        }
    }

    class KillerSetting extends SettingEditor {
        JLabel warningLabel;
        JButton fixButton;

        public KillerSetting() {
            super("Killer template", null);
            mInfoText = "Used only when generating killer variants.";

            add(warningLabel = new JLabel(DocFrame.warningIcon));
            warningLabel.setOpaque(false);
            warningLabel.setVisible(false);

            // add first aid kit button
            ImageIcon icon = Utils.createImageIcon("images/first_aid_box24.png");
            fixButton = new Utils.ImageIconButton(icon);
            fixButton.setToolTipText("Fix this setting");
            fixButton.setVisible(false);
            add(fixButton);
            fixButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        fixSettings();
                    }
                });

            addDefaultsButton();

            // SettingEditor is notified when the warning or fix button is shown or hidden.
            warningLabel.addComponentListener(this);
            fixButton.addComponentListener(this);
            // Cage size changes can make the cage templates fit or stop fitting, so the settings
            // are rechecked.
            killerCageRangeSetting.addPropertyChangeListener("cageSizes", this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            super.propertyChange(evt);
            checkSettings();
        }

        public void addPrefsListeners() {
            Prefs.sPropertyChangeSupport.addPropertyChangeListener("gridSize", this);
            Prefs.sPropertyChangeSupport.addPropertyChangeListener("overlapping-variant", this);
        }
        public void removePrefsListeners() {
            Prefs.sPropertyChangeSupport.removePropertyChangeListener("gridSize", this);
            Prefs.sPropertyChangeSupport.removePropertyChangeListener("overlapping-variant", this);
        }

        public String getInfoText() {
            // When the check fails, the info text appends the message held in the warning tooltip,
            // even when the label itself is hidden.
            if (checkSettings()) return mInfoText;
            return new StringBuffer().append(mInfoText).append(' ').append(warningLabel.getToolTipText()).toString();
        }

        public boolean checkSettings() {
            int minP = killerCageRangeSetting.getMinPolySize();
            int maxP = killerCageRangeSetting.getMaxPolySize();
            // A single cage size (max equal to min) disables the killer template.
            if (maxP - minP < 1) {
                StringBuffer sb = new StringBuffer("Disabled because current range of cage sizes are too narrow: ");
                sb.append(minP).append('-').append(maxP);
                sb.append(". It is strongly advised to widen the range of cage sizes.");
                fixButton.setVisible(true);
                warningLabel.setVisible(false);
                warningLabel.setToolTipText(sb.toString());
                return false;
            }

            MyBitSet polySet = killerCageRangeSetting.getCageSizes();

            // Sums the percentage ranges of only those cage templates whose sizes overlap the
            // allowed cage sizes.
            int min = 0, max = 0;
            for (Enumeration en = cageListNode.children(); en.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
                CageRangeSetting crs = (CageRangeSetting)node.getUserObject();
                MyBitSet polyS = (MyBitSet)crs.sizesField.getValue();
                if (!polyS.intersects(polySet)) continue;
                max += crs.max;
                min += crs.min;
            }

            // The minimums must leave room (total at most 95%) and the maximums must be able to
            // cover the grid (total at least 105%); otherwise the template is disabled. Between
            // those limits and 50%/150% it still works but shows a warning. Both cases return
            // false.
            if (min > 95 || max < 105) {
                StringBuffer sb = new StringBuffer("Disabled because settings cannot work for current cage sizes ");
                sb.append(minP).append('-').append(maxP).append(':');
                if (min > 95)
                    sb.append(" All minimum add up to ").append(min).append("% !");
                if (max < 105)
                    sb.append(" All maximum add up to ").append(max).append("% !");
                fixButton.setVisible(true);
                warningLabel.setVisible(false);
                warningLabel.setToolTipText(sb.toString());
                return false;
            } else if (min > 50 || max < 150) {
                StringBuffer sb = new StringBuffer("Warning for current cage sizes ");
                sb.append(minP).append('-').append(maxP).append(':');
                if (min > 50) sb.append(" All minimum add up to ").append(min).append("%. It is strongly advised not to exceed 50%.");
                if (max < 150) sb.append(" All maximum add up to ").append(max).append("%. It is strongly advised set them above 150%.");
                fixButton.setVisible(true);
                warningLabel.setVisible(true);
                warningLabel.setToolTipText(sb.toString());
                return false;
            }
            fixButton.setVisible(false);
            warningLabel.setVisible(false);
            warningLabel.setToolTipText(null);
            return true;
        }

        public void fixSettings() {
            // check range:
            int minP = killerCageRangeSetting.getMinPolySize();
            int maxP = killerCageRangeSetting.getMaxPolySize();
            // The fix widens the range below 2, which is stricter than the check's 1, so a fixed
            // range has some slack.
            if (maxP - minP < 2) {
                killerCageRangeSetting.widenRange();
                minP = killerCageRangeSetting.getMinPolySize();
                maxP = killerCageRangeSetting.getMaxPolySize();
            }

            MyBitSet polySet = killerCageRangeSetting.getCageSizes();

            int min = 0, max = 0;
            for (Enumeration en = cageListNode.children(); en.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
                CageRangeSetting crs = (CageRangeSetting)node.getUserObject();
                MyBitSet polyS = (MyBitSet)crs.sizesField.getValue();
                if (!polyS.intersects(polySet)) continue;
                max += crs.max;
                min += crs.min;
            }
            // check whether need fixing
            if (max < 1 || min < 1) {
                cageListSetting.resetToDefaults();
            } else if (min > 40 || max < 160) {
                // Scales minimums down toward a 40% total and maximums up toward 160%, beyond the
                // 50%/150% warning limits. For example, minimums summing to 80 get a factor of
                // 0.5, and maximums summing to 120 get 1.333, which turns 30 into 40.
                double factMin = min > 40 ? 40.0/min : 1.0;
                double factMax = max < 160 ? 160.0/max : 1.0;

                // fix it
                Enumeration en = cageListNode.children();
                for (; en.hasMoreElements();) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
                    CageRangeSetting crs = (CageRangeSetting)node.getUserObject();
                    MyBitSet polyS = (MyBitSet)crs.sizesField.getValue();
                    if (!polyS.intersects(polySet)) continue;
                    if (min > 40)
                        crs.setMinimum((int)Math.floor(crs.min*factMin));
                    if (max < 160)
                        crs.setMaximum((int)Math.ceil(crs.max*factMax));
                }
            }
            // Rechecks so the warning label, fix button and tooltip reflect the repaired values.
            checkSettings();
        }
    }


}
