package welvavex;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFormattedTextField.AbstractFormatter;
import javax.swing.JFormattedTextField.AbstractFormatterFactory;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for designing a cage.
 */
public class CageSettingsDialog
    extends OKCancelDialog
{
    /**
     * Values in this model are Longs: default 10, range 1 to 12345, step 1.
     */
    private SpinnerNumberModel spinnerNumberModel =
        new SpinnerNumberModel(new Long(10), new Long(1), new Long(12345), new Long(1));

    private SpinnerListModel spinnerListModel =
        new SpinnerListModel();

    private CageOperator _operator = CageOperator.OPER_SUM;
    private CageDuplicate _duplicate = CageDuplicate.CANNOT_DUPLICATE;

    /** The in/out formula being turned into a cage, if any */
    private AbstractIOFormula _inOut;
    /** The cells in this cage */
    private Collection _cageCells;
    /** The number of cells for this cage */
    private int _numCells;
    /** The maximum repeat in the cage. */
    private int _maxRepeat;
    /** Whether all cells in the cage must hold different values */
    private boolean _allNeq;

    private MyComboBox cageLayerComboBox;
    private MyComboBox operatorComboBox;
    private MyComboBox duplicateComboBox;
    private JLabel operatorLabel, resultLabel, duplicateLabel;
    private JSpinner resultSpinner;
    private JSpinner.DefaultEditor resultEditor;
    private JTextArea formulaText;
    private JButton helpButton;
    private ChangeListener resultChangeListener;
    private ItemListener operatorItemListener;
    private ItemListener duplicateItemListener;
    private AbstractFormatter mValuesFormatter;

    /** The layers to which this cage may be added */
    private static final CageLayer[] sCageLayers =
    {
        new CageLayer("cages"),
        new CageLayer("cages2"),
        new CageLayer("kenken"),
        new CageLayer("split_cages"),
    };

    /**
     * Numbers of the same class use their natural order. Mixed classes are compared as doubles, so
     * Long 3 against Double 2.5 gives 1. This ordering is what setResultListModel searches with.
     */
    static final Comparator sNumberComparator = new Comparator()
    {
        public int compare(Object obj1, Object obj2) {
            Number n1 = (Number) obj1, n2 = (Number) obj2;
            Class n1Class = n1.getClass();

            if (n1Class == n2.getClass()) {
                return ((Comparable) n1).compareTo(n2);
            }
            // Compare doubles
            double d1 = n1.doubleValue(), d2 = n2.doubleValue();
            return d1 < d2 ? -1
                   : d1 > d2 ? 1
                   : 0;
        }
    };

    public CageSettingsDialog(DocFrame pFrame) {
        super(pFrame, true);
        initComponents();

        // Keep the dialog at least 4/3 as wide as it is high.
        pack();
        Dimension size = getSize();
        // A height of 300 gives a minimum width of 400.
        int minWidth = (size.height * 4) / 3;
        if (size.width < minWidth) {
            setSize(minWidth, size.height);
        }
        setLocationRelativeTo(getOwner());
    }

    /** Gets the current result value of the spinner. */
    public Number getResult() {
        try {
            // If the typed text does not parse, the error is ignored and the spinner's last
            // committed value is returned.
            resultSpinner.commitEdit();
        } catch (ParseException e){ /* noop */ }
        return (Number) resultSpinner.getValue();
    }

    private void setResultSpinnerModel(SpinnerModel pModel) {
        // Re-installing the same model is skipped.
        if (resultSpinner.getModel() != pModel) {
            resultSpinner.setModel(pModel);
            // The editor was set explicitly and stays in place across setModel, so its text field
            // is given the new model's value directly.
            resultEditor.getTextField().setValue(pModel.getValue());
        }
    }

    /**
     * Indicate that there is a fixed sum for the cage.
     * If the min and max are the same, then the user may not enter an alternate value.
     */
    public void setFixedSum(int pFixed) {
        // With minimum, maximum and value all equal, the spinner arrows cannot move the value.
        Long fixed = new Long(pFixed);
        spinnerNumberModel.setMinimum(fixed);
        spinnerNumberModel.setMaximum(fixed);
        spinnerNumberModel.setValue(fixed);
        setResultSpinnerModel(spinnerNumberModel);
    }

    /**
     * Sets the min/max values for allowed cage results.
     * Sets the value to be within the range.
     */
    public void setResultMinMax(int pMin, int pMax) {
        // The value is read before the model changes; it may come from the list model, so it is
        // treated only as a Number.
        Number n = (Number) resultSpinner.getValue();

        Long min = new Long(pMin);
        Long max = new Long(pMax);
        spinnerNumberModel.setMinimum(min);
        spinnerNumberModel.setMaximum(max);
        long numberVal = n.longValue();
        // The current value is clamped into the new range. For 3..17, a value of 20 becomes 17 and
        // 1 becomes 3; values inside the range are kept.
        if (numberVal < pMin) {
            n = min;
        } else if (numberVal > pMax) {
            n = max;
        }

        spinnerNumberModel.setValue(n);

        setResultSpinnerModel(spinnerNumberModel);
    }

    /**
     * Sets the list of allowed cage results.
     * If the current result does not match one of the available values,
     * then the nearest one is chosen.
     */
    public void setResultListModel(List pList) {
        Number n = (Number) resultSpinner.getValue();

        if (!pList.isEmpty()) {
            // The list must be sorted by sNumberComparator. On a miss, binarySearch returns
            // -(insertion point) - 1, so the next line recovers the insertion point. For [2, 4, 8]
            // and n = 5 it returns -3, giving index 2.
            int index = Collections.binarySearch(pList, n, sNumberComparator);
            if (index < 0) {
                index = -index - 1;
                if (index <= 0) {
                    // Use first value
                    n = (Number) pList.get(0);
                } else if (index >= pList.size()) {
                    // Use last value
                    n = (Number) pList.get(pList.size() - 1);
                } else {
                    // Insert between two values.
                    Number prev = (Number) pList.get(index-1);
                    Number next = (Number) pList.get(index);
                    // The nearer neighbour wins and a tie goes to the lower value. With [2, 4, 8],
                    // n = 5 picks 4 (distance 1 against 3), and n = 6 also picks 4 (2 against 2).
                    n = (Math.abs(n.doubleValue() - prev.doubleValue())
                        <= Math.abs(n.doubleValue() - next.doubleValue()))
                    ? prev : next;
                }
            }
        }

        // The list is installed before the value, because SpinnerListModel.setValue only accepts
        // an element of the current list. With an empty list there is no value to pick, so the
        // current value is left alone.
        spinnerListModel.setList(pList);
        if (!pList.isEmpty()) {
            spinnerListModel.setValue(n);
        }

        setResultSpinnerModel(spinnerListModel);
    }

    /** Sets the operator for the cage. */
    public void setOperator(CageOperator pOperator) {
        // Calling again with the current operator does nothing at all, including the
        // duplicate-mode checks below.
        if (_operator == pOperator) {
            return;
        }
        // _operator is assigned before the combo box changes, so that if the item listener is
        // attached, its call back into setOperator hits the early return above.
        operatorComboBox.setSelectedItem(_operator = pOperator);

        // Force CANNOT_DUPLICATE if there is no operator!
        if (_operator == CageOperator.OPER_NONE) {
            setDuplicate(CageDuplicate.CANNOT_DUPLICATE);
        }

        resultLabel.setText(_operator.getResultLabel());
        resultLabel.setEnabled(_operator != CageOperator.OPER_NONE);
        // The result is editable only for free cages with an operator. An in/out formula fixes the
        // value.
        resultSpinner.setEnabled(_inOut == null && _operator != CageOperator.OPER_NONE);

        // Whether MAY_DUPLICATE may be chosen.
        boolean enableDuplicate = !_allNeq && _operator.mayDuplicate();
        // The enabled flag lives on the shared MAY_DUPLICATE constant, so the setting persists
        // until the next call changes it.
        CageDuplicate.MAY_DUPLICATE.setEnabled(enableDuplicate);
        if (!enableDuplicate) {
            setDuplicate(CageDuplicate.CANNOT_DUPLICATE);
        }
    }

    /** Gets the semantics of how duplicates may occur in cage. */
    public CageDuplicate getDuplicate() {
        return _duplicate;
    }

    /** Sets the semantics of how duplicates may occur in cage. */
    public void setDuplicate(CageDuplicate pDuplicate) {
        if (_duplicate == pDuplicate) {
            return;
        }

        // _duplicate is assigned before the combo box changes, so the duplicate item listener sees
        // the new mode already in place.
        duplicateComboBox.setSelectedItem(_duplicate = pDuplicate);
    }

    /** Gets the maximum number of times a value may repeat in the cells.
     * This returns 0 if duplicates are specified to be impossible.
     * Callers that are interested in a uniqueness constraint should
     * test for 'getDuplicate() == CANNOT_DUPLICATE' rather than 'getMaxRepeat() == 1.
     * @see #getDuplicate
     */
    public int getMaxRepeat() {
        return _duplicate == CageDuplicate.CANNOT_DUPLICATE
               ? 0
               : _maxRepeat;
    }

    /** Gets the number of cells for the cage. */
    public int getNumCells() {
        return _numCells;
    }

    /** Gets the cageLayer where this cage will be added. */
    public String getCageLayer() {
        CageLayer layer = (CageLayer) cageLayerComboBox.getSelectedItem();
        // Returns null when no layer is selected.
        return layer != null ? layer.mBuilder._id : null;
    }

    /** Sets the cageLayer where this cage will be added. */
    public void setCageLayer(String pId) {
        // An id that matches no layer leaves the current selection unchanged.
        for (int i = 0; i < sCageLayers.length; i++) {
            if (sCageLayers[i].mBuilder._id.equals(pId)) {
                cageLayerComboBox.setSelectedIndex(i);
                break;
            }
        }
    }

    /** Shows the formula to be applied to the cells of the cage.
     * If the operator is {@link CageOperator#OPER_NONE OPER_NONE},
     * the formula shows that the cell values be different.
     * Otherwise, it displays what the cage result would have to be for the formula
     * to succeed.
     */
    void updateFormula() {
        DocFrame frame = (DocFrame)getOwner();

        GridModel grid = frame._grid;
        if (grid == null) {
            formulaText.setText(" ");
            return;
        }

        StringBuffer resultStr;
        if (_inOut != null) {
            resultStr = new StringBuffer(_inOut.formulaString());
        } else {
            GridView gridView = frame.mGridView;
            // The selected cells are fetched once and cached in _cageCells until the dialog is
            // hidden or OK is pressed.
            Collection cells = _cageCells;
            if (cells == null) {
                _cageCells = cells = gridView.getSelectedCells();
            }
            String operator = _operator.getOperatorStr(false);
            // Only a two-cell cage with an operator is written as "first op second". Every other
            // case goes through the grid's cell-list label.
            if (_operator == CageOperator.OPER_NONE || cells.size() != 2) {
                // far general case
                resultStr = grid.getCellsListLabel(cells, operator);
                // Last ditch to assure that we have the correct constraint formula
                // we wind up tacking on an operator...
                if (_operator != CageOperator.OPER_NONE
                    && resultStr.indexOf(operator) < 0)
                {
                    resultStr.append(operator);
                }
            } else {
                // nice simple two-cell constraint
                CellModel arr[] = (CellModel[]) cells.toArray(new CellModel[2]);
                resultStr = new StringBuffer(arr[0].getDisplayName());
                resultStr.append(operator).append(arr[1].getDisplayName());
            }
        }

        if (_operator != CageOperator.OPER_NONE) {
            // For an in/out formula the shown result is the formula's sum, not the spinner value.
            String resultVal = (_inOut != null)
                               ? Integer.toString(_inOut.getSum())
                               : getResult().toString();
            resultStr.append(" = ").append(resultVal);
        } else {
            resultStr.append(" all \u2260");
        }
        formulaText.setText(resultStr.toString());
    }

    /** Final editing of the cage to setup details of the cage. */
    public void designNewCage() {
        DocFrame frame = (DocFrame) getOwner();
        GridModel grid = frame._grid;
        // Without a grid the cached state is cleared and the dialog is not shown.
        if (grid == null) {
            _inOut = null;
            _cageCells = null;
            return;
        }
        int gridSize = grid._gridSize;
        GridView gridView = frame.mGridView;
        _inOut = frame._inOut;
        if (_inOut != null) {
            _cageCells = _inOut.getCells();
            _numCells = _inOut.getNumCells();
            // Only cages of 1 to gridSize cells are designed, for example at most 9 cells on a
            // 9-wide grid. Otherwise the cached state is cleared and the dialog is not shown.
            if (_numCells < 1 || _numCells > gridSize) {
                _inOut = null;
                _cageCells = null;
                return;
            }
            _allNeq = !_inOut.mayDuplicate();
            // OPER_SINGLE_CELL must be enabled or disabled before setOperator so the operator
            // state matches the cell count.
            CageOperator.OPER_SINGLE_CELL.setEnabled(_numCells == 1);
            setOperator((_numCells == 1)
                        ? CageOperator.OPER_SINGLE_CELL
                        : CageOperator.OPER_SUM);
            CageDuplicate.MAY_DUPLICATE.setEnabled(!_allNeq);
            setDuplicate(_allNeq
                         ? CageDuplicate.CANNOT_DUPLICATE
                         : CageDuplicate.MAY_DUPLICATE);
            // The formula's sum becomes both the minimum and the maximum, so the result cannot be
            // edited.
            setFixedSum(_inOut.getSum());
            setCageLayer("split_cages");
        } else {
            _cageCells = gridView.getSelectedCells();
            _numCells = _cageCells.size();
            if (_numCells < 1 || _numCells > gridSize) {
                _inOut = null;
                _cageCells = null;
                return;
            }
            _allNeq = grid.areCellsBuddies(_cageCells);
            // The two-cell operators are available only for exactly two cells. This is set before
            // the check below, so an operator carried over from an earlier use falls back to
            // OPER_SUM if it no longer applies.
            CageOperator.OPER_DIFFERENCE.setEnabled(_numCells == 2);
            CageOperator.OPER_QUOTIENT.setEnabled(_numCells == 2);
            CageOperator.OPER_RATIO.setEnabled(_numCells == 2);
            CageOperator.OPER_SINGLE_CELL.setEnabled(_numCells == 1);
            if (_numCells == 1) {
                setOperator(CageOperator.OPER_SINGLE_CELL);
            }
            if (!_operator.isEnabled()) {
                setOperator(CageOperator.OPER_SUM);
            }
            // Whether MAY_DUPLICATE may be chosen.
            boolean enableDuplicate = !_allNeq && _operator.mayDuplicate();
            CageDuplicate.MAY_DUPLICATE.setEnabled(enableDuplicate);
            if (!enableDuplicate) {
                setDuplicate(CageDuplicate.CANNOT_DUPLICATE);
            } else if ("kenken".equals(getCageLayer())) {
                // Default kenken cages to MAY_DUPLICATE
                setDuplicate(CageDuplicate.MAY_DUPLICATE);
            }
        }
        // Computed after both branches, so in/out formulas and selected cells both get a repeat
        // limit.
        _maxRepeat = grid.getMaxRepeat(_cageCells);

        operatorComboBox.setEnabled(_inOut == null);
        duplicateComboBox.setEnabled(_inOut == null);

        // Enable/Disable the result spinner.
        // For in/out formulas the value is fixed; without an operator
        // there is no result to edit.
        resultLabel.setText(_operator.getResultLabel());
        resultLabel.setEnabled(_operator != CageOperator.OPER_NONE);
        resultSpinner.setEnabled(_inOut == null && _operator != CageOperator.OPER_NONE);

        // Show suggested range for the result value.
        if (_inOut == null) {
            // An in/out cage keeps the fixed sum set above, so only free cages get a suggested
            // range.
            _operator.updateMinMax(this);
        }

        updateFormula();

        // The dialog is only ever widened here, never narrowed.
        Dimension preferredSize = ((JComponent)getContentPane()).getPreferredSize();
        if (preferredSize.width > getWidth()) {
            setSize(preferredSize.width, getHeight());
        }
        setVisible(true);
    }

    private void initComponents() {
        DocFrame frame = (DocFrame) getOwner();

        ResourceBundle resbundle = WelvaVex.resbundle;

        setTitle(resbundle.getString("CageSettingsDialogTitle"));

        JComponent pane = (JComponent) getContentPane();
        pane.setLayout(new GridBagLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 0;
        c1.anchor = GridBagConstraints.LINE_END;
        c1.insets = new Insets(0, 0, 5, 5);

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 1;
        c2.gridy = 0;
        c2.anchor = GridBagConstraints.LINE_START;
        c2.insets = new Insets(0, 0, 5, 0);

        // Create the "into layer" menu.
        JLabel cageLayerLabel = new JLabel(resbundle.getString("IntoLayerLabel"));
        pane.add(cageLayerLabel, c1);
        cageLayerComboBox = new MyComboBox(sCageLayers);
        // In solve mode cages go to "split_cages" by default; otherwise they go to "cages".
        setCageLayer(frame.WorkMode.equals("SolveWorkMode")
                     ? "split_cages"
                     : "cages");
        pane.add(cageLayerComboBox, c2);
        cageLayerLabel.setDisplayedMnemonic(KeyEvent.VK_L);
        cageLayerLabel.setLabelFor(cageLayerComboBox);
        ++c1.gridy;
        ++c2.gridy;

        // Create the operator combobox.
        operatorLabel = new JLabel("Operator:");
        pane.add(operatorLabel, c1);

        CageOperator operators[] = new CageOperator[] {
             CageOperator.OPER_SUM,
             CageOperator.OPER_DIFFERENCE,
             CageOperator.OPER_PRODUCT,
             CageOperator.OPER_QUOTIENT,
             CageOperator.OPER_RATIO,
             CageOperator.OPER_SINGLE_CELL,
             CageOperator.OPER_NONE,
        };

        operatorComboBox = new MyComboBox(operators);
        pane.add(operatorComboBox, c2);
        operatorLabel.setDisplayedMnemonic(KeyEvent.VK_O);
        operatorLabel.setLabelFor(operatorComboBox);
        operatorComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Choosing an operator moves focus to the result field.
                resultEditor.getTextField().requestFocusInWindow();
            }
        });
        operatorItemListener = new ItemListener() {
            // Reverting the selection inside this listener fires another SELECTED event; this flag
            // makes that nested event return immediately.
            boolean firingChange = false;
            public void itemStateChanged(ItemEvent e) {
                if (firingChange) {
                    return;
                }
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    CageOperator operator = (CageOperator) e.getItem();
                    if (!operator.isEnabled()) {
                        firingChange = true;
                        // An unavailable operator was selected.
                        // Revert to the previous operator
                        if (_operator.isEnabled()) {
                            // If the previous operator has also become disabled, the selection is
                            // left as it is.
                            operatorComboBox.setSelectedItem(_operator);
                        }
                        firingChange = false;
                        return;
                    }
                    setOperator(operator);
                    // The range is updated only after setOperator has settled the duplicate mode
                    // it depends on.
                    _operator.updateMinMax(CageSettingsDialog.this);

                    updateFormula();
                }
            }
        };

        // Create the "result value" label and spinner.
        ++c1.gridy;
        ++c2.gridy;
        resultLabel = new JLabel("Equals:");
        pane.add(resultLabel, c1);

        // Size the result label to fit the largest operator result label
        Dimension size = resultLabel.getPreferredSize();
        // Every operator's result label is measured so the layout does not shift when the operator
        // changes. The loop runs down to index 0, so the label is left showing the OPER_SUM text,
        // which matches the initial _operator.
        for (int i = operators.length; --i >= 0;) {
            resultLabel.setText(operators[i].getResultLabel());
            Dimension pref = resultLabel.getPreferredSize();
            size.width = Math.max(size.width, pref.width);
            size.height = Math.max(size.height, pref.height);
        }
        resultLabel.setPreferredSize(size);
        resultLabel.setHorizontalAlignment(SwingConstants.TRAILING);

        resultSpinner = new JSpinner(spinnerNumberModel);
        // Replace the default text editor with a JFormattedTextField-based editor
        resultEditor = new JSpinner.DefaultEditor(resultSpinner);
        resultSpinner.setEditor(resultEditor);

        JFormattedTextField formattedTextField = resultEditor.getTextField();
        formattedTextField.setEditable(true);

        // Parsing is delegated to whichever operator is current. A NumberFormatException becomes a
        // ParseException so the field rejects the text instead of committing it.
        mValuesFormatter = new AbstractFormatter() {
            public Object stringToValue(String text) throws ParseException {
                try {
                    return _operator.stringToValue(text);
                } catch (NumberFormatException ignore) {
                    throw new ParseException("Not a number", 0);
                }
            }
            public String valueToString(Object value) throws ParseException {
                return value.toString();
            }
        };
        formattedTextField.setFormatterFactory(new AbstractFormatterFactory() {
            public AbstractFormatter getFormatter(JFormattedTextField tf) {
                return mValuesFormatter;
            }
        });
        formattedTextField.setColumns(5);
        formattedTextField.setHorizontalAlignment(SwingConstants.TRAILING);

        // Select the content of the field when focus is gained.
        Utils.addSelectAllFocusListener(formattedTextField);
        Utils.addSpinnerMouseWheelListener(resultSpinner);

        resultChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateFormula();
            }
        };


        pane.add(resultSpinner, c2);
        resultLabel.setLabelFor(resultSpinner);

        // Create the values reuse combobox.
        ++c1.gridy;
        ++c2.gridy;
        duplicateLabel = new JLabel("Values:");
        pane.add(duplicateLabel, c1);
        duplicateComboBox = new MyComboBox(new Object[] {
            CageDuplicate.CANNOT_DUPLICATE,
            CageDuplicate.MAY_DUPLICATE,
            CageDuplicate.MUST_DUPLICATE,
        });
        pane.add(duplicateComboBox, c2);
        duplicateLabel.setDisplayedMnemonic(KeyEvent.VK_V);
        duplicateLabel.setLabelFor(duplicateComboBox);
        duplicateItemListener = new ItemListener() {
            boolean firingChange = false;
            public void itemStateChanged(ItemEvent e) {
                if (firingChange) {
                    return;
                }
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    CageDuplicate newDuplicate = (CageDuplicate) e.getItem();
                    if (!newDuplicate.isEnabled()) {
                        firingChange = true;
                        // An unavailable duplicate mode was selected.
                        // Revert to the previous duplicate mode
                        if (_duplicate.isEnabled()) {
                            duplicateComboBox.setSelectedItem(_duplicate);
                        }
                        firingChange = false;
                        return;
                    }
                    _duplicate = newDuplicate;

                    // If there is an operator,
                    // then update the result range.
                    if (_operator != CageOperator.OPER_NONE) {
                        _operator.updateMinMax(CageSettingsDialog.this);
                        updateFormula();
                    }
                }
            }
        };

        // The label and the field advance to the same new row.
        c1.gridy = ++c2.gridy;
        c1.anchor = GridBagConstraints.NORTHEAST;
        JLabel formulaLabel;
        pane.add(formulaLabel = new JLabel(resbundle.getString("FormulaLabel")), c1);

        c2.weighty = 1.0;
        c2.fill = GridBagConstraints.BOTH;
        formulaText = new JTextArea() {
            // When changing the application's look and feel, update the font
            // used in this component because the new look and feel may
            // have an opinion about it.
            public void updateUI() {
                super.updateUI();
                setFont(UIManager.getFont("Label.font"));
            }
        };
        formulaText.setEditable(false);
        formulaText.setFocusable(false);
        formulaText.setOpaque(false);
        formulaText.setLineWrap(true);
        formulaText.setWrapStyleWord(true);
        pane.add(formulaText, c2);

        // Create the OK, Cancel, help buttons.
        Box buttonBox = Box.createHorizontalBox();
        okButton = new JButton(resbundle.getString("okButtonTitle"));
        cancelButton = new JButton(resbundle.getString("cancelButtonTitle"));
        helpButton = new Utils.HelpButton("designMenu.html#new_cage");
        initOKCancelActions();

        buttonBox.add(helpButton);
        buttonBox.add(Box.createGlue());
        buttonBox.add(Box.createHorizontalStrut(5));
        buttonBox.add(cancelButton);
        buttonBox.add(Box.createHorizontalStrut(5));
        buttonBox.add(okButton);

        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 0;
        c3.gridy = c2.gridy+1;
        c3.gridwidth = c3.REMAINDER;
        c3.weightx = 1.0;
        c3.fill = GridBagConstraints.HORIZONTAL;
        pane.add(buttonBox, c3);

        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                // Help get focus up in a good place.
                if (_inOut != null) {
                    okButton.requestFocusInWindow();
                } else {
                    JComponent editor = resultSpinner.getEditor();
                    if (editor instanceof JSpinner.DefaultEditor) {
                        ((JSpinner.DefaultEditor)editor).getTextField().requestFocusInWindow();
                    }
                }
                // Listeners are attached only while the dialog is shown. The setters called from
                // designNewCage before setVisible therefore never reach updateFormula or the
                // revert logic in the item listeners.
                resultSpinner.addChangeListener(resultChangeListener);
                operatorComboBox.addItemListener(operatorItemListener);
                duplicateComboBox.addItemListener(duplicateItemListener);
            }
            // Hiding drops the cached formula and cells and detaches the listeners added in
            // componentShown.
            public void componentHidden(ComponentEvent e) {
                // Free cached data
                _inOut = null;
                _cageCells = null;
                resultSpinner.removeChangeListener(resultChangeListener);
                operatorComboBox.removeItemListener(operatorItemListener);
                duplicateComboBox.removeItemListener(duplicateItemListener);
            }
        });
    }

    /**
     * Cached state is copied into locals before the fields are cleared, because hiding the dialog
     * also clears them in componentHidden.
     */
    public void okButtonActionPerformed(ActionEvent e)
    {
        DocFrame frame = (DocFrame) getOwner();

        AbstractIOFormula inOut = _inOut;
        Collection cageCells = _cageCells;
        if (cageCells == null) {
            cageCells = inOut != null
                ? inOut.getCells()
                : frame.mGridView.getSelectedCells();
        }

        // Free cached data
        _inOut = null;
        _cageCells = null;

        // Close the dialog box before computing the constraint.
        setVisible(false);

        GridModel grid = frame._grid;
        DocFrame.UndoableGridEdit undoableEdit =
            frame.beginGridUndo(getTitle());
        try {
            AbstractConstraint constraint;
            if (inOut != null) {
                // An in/out formula builds its own constraint; the operator, result and duplicate
                // choices are not used.
                constraint = inOut.toConstraint();
            } else {
                constraint = _operator.createConstraint(
                    grid, cageCells, getResult(), getDuplicate());
            }
            constraint._id = null;
            String layerID = getCageLayer();
            grid.getMakeConstraintsCollection(layerID).addConstraint(constraint);
            // The flag passed is true only for the "split_cages" layer.
            constraint.applyConstraint(layerID.equals("split_cages"));

            undoableEdit.setPresentationName(constraint.getDisplayName());
            grid.checkConflicts();
            frame.endGridUndo(undoableEdit);

            frame.highlightNone();

        } catch (Exception ex) {
            // Any failure while building or applying the constraint restores the grid from the
            // undo record.
            frame.restoreGridFromUndo(undoableEdit, ex);
        }
    }

    private static class CageLayer extends MyComboBox.MyAbstractItem
        implements Comparable
    {
        private final ConstraintsBuilder mBuilder;

        CageLayer(String pOperId) {
            mBuilder = ConstraintsBuilder.getBuilder(pOperId);
        }

        CageLayer(ConstraintsBuilder pBuilder) {
            mBuilder = pBuilder;
        }

        public String getDisplayName() {
            return mBuilder.getDisplayName();
        }

        public void setupRendererComponent(Component c) {
            if (c instanceof JComponent) {
                String toolTipKey = mBuilder._id + "ToolTipText";
                ((JComponent)c).setToolTipText(WelvaVex.getOptionalResString(toolTipKey));
            }
        }

        /**
         * A layer equals itself, its own builder, or its id string. hashCode uses the id, matching
         * the id-string case.
         */
        public boolean equals(Object pArg) {
            return pArg == this
                   || pArg == mBuilder
                   || mBuilder._id.equals(pArg);
        }

        public int hashCode() {
            return mBuilder._id.hashCode();
        }

        public int compareTo(Object pArg) {
            if (pArg instanceof CageLayer) {
                return mBuilder.compareTo(((CageLayer)pArg).mBuilder);
            }
            if (pArg instanceof String) {
                return mBuilder.compareTo(ConstraintsBuilder.getBuilder((String)pArg));
            }
            // Any argument that is neither a layer nor an id string sorts after this layer.
            return -1;
        }
    }
}
