/*
 * A modal dialog where the user picks the size, values and variant rules of a new grid, then
 * either generates it or designs it. Its two-column table has one SettingEditor per row.
 * setupWithDoc copies an existing GridModel into those editors and shows the dialog.
 * okButtonActionPerformed checks the size, saves every row to preferences and passes a new
 * GridModel to the owning DocFrame. The grid-size, blocks, values and overlapping rows update each
 * other through setGridSize, the blocks combo listener and the "gridSize" property change. A text
 * area under the table shows help for the selected row while the info toggle is on.
 */
package welvavex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Uses the okButton, cancelButton and okAction it inherits from OKCancelDialog. The int constants
 * below are used directly as combo-box indices, so they must follow the order of the items built
 * in SettingsTableModel.
 */
public class GridSettingsDialog extends OKCancelDialog {
	/**
	 * These four indices match the order of the clues items: givens, killer, twin killer,
	 * greater-than.
	 */
	static final int CluesGivens = 0;
	static final int CluesKiller = 1;
	static final int CluesTwinKiller = 2;
	static final int CluesGreaterThan = 3;
	
	/**
	 * These indices match the blocks items in the order none, rectangular, jigsaw; setGridSize and
	 * okButtonActionPerformed compare against them.
	 */
	static final int BlocksNone = 0;
	static final int BlocksRect = 1;
	static final int BlocksJigsaw = 2;
	
	static final int GroupsNone = 0;
	static final int GroupsDisjoint = 1;
	static final int GroupsWrapDown = 2;
	static final int GroupsWrapUp = 3;
	static final int GroupsJigsaw = 4;
	
	/**
	 * These indices match the domain items in the order none, even-odd, low-high, 3-cyclic,
	 * 3-ranges; setupWithDoc selects one of them by index.
	 */
	static final int DomainNone = 0;
	static final int DomainEvenOdd = 1;
	static final int DomainLowHigh = 2;
	static final int Domain3Cyclic = 3;
	static final int Domain3Ranges = 4;
	
	JButton helpButton;
	JButton designButton;
	JButton allDefaultsButton;
	JToggleButton infoButton;
	JTextArea infoText;
	JSplitPane splitPane;
	
	/**
	 * Kept in a field so that the info toggle can add and remove the same listener instance.
	 */
	ListSelectionListener infoListener;

	SettingsTableModel settingsTableModel;
	JTable settingsTable;
	
	GridSizeSetting gridSizeSetting;
	ValuesSetting valuesSetting;

	ChoiceSettingEditor cluesSetting;
	/**
	 * The individual items are kept so that setGridSize can enable or disable them and compare the
	 * current selection with them by identity.
	 */
	ChoiceSettingEditor.ChoiceItem givensItem;
	ChoiceSettingEditor.ChoiceItem killerItem;
	ChoiceSettingEditor.ChoiceItem twinKillerItem;
	ChoiceSettingEditor.ChoiceItem greaterThanItem;
	
	OverlappingSetting multiGridSetting;
	
	ChoiceSettingEditor blocksSetting;
	ChoiceSettingEditor.ChoiceItem noBlocksItem;
	ChoiceSettingEditor.ChoiceItem rectBlocksItem;
	ChoiceSettingEditor.ChoiceItem jigsawBlocksItem;

	ChoiceSettingEditor diagonalsSetting;
	ChoiceSettingEditor extraGroupsSetting;
	ChoiceSettingEditor.ChoiceItem disjointGroupsItem;
	ChoiceSettingEditor.ChoiceItem jigsawGroupsItem;
	
	BooleanSettingEditor windokuSetting;

	ChoiceSettingEditor antiChessSetting;
	ChoiceSettingEditor consecutivesSetting;
	
	BooleanSettingEditor bossdokuSetting;
	
	ChoiceSettingEditor domainSetting;
	
	/**
	 * initComponents builds the table model, which creates every setting editor, so all the editor
	 * fields are set once the constructor returns.
	 */
	public GridSettingsDialog(DocFrame owner) {
		super(owner, true);
		initComponents();
	}
	
	/**
	 * When the owner has a grid, every row is set from that grid; otherwise the rows keep the
	 * values they loaded from preferences. The dialog is shown in both cases.
	 */
	public void setupWithDoc(DocFrame owner) {
		GridModel grid = owner._grid;
		
		if (grid != null) {
			OverlappingVariant overlappingVariant;
			String overlappingId;

			int cluesKind;
			int blocksKind;
			String diagonalsKind;
			String extraGroupsKind;
			boolean isWindoku;
			String antiChessKind;
			String consecutivesKind;
			int domainsKind = 0;
			boolean isBossdoku;

			int gridSize = grid._gridSize;
			int blockWidth, blockHeight;
			boolean hasCustomValues;
			int[] values;

			overlappingVariant = grid._overlapVariant;
			// Overlapping variants are offered only for size 9, matching getOverlappingVariant,
			// which returns null for any other size.
			overlappingId = (overlappingVariant == null) || (gridSize != 9) ?
					"single" : overlappingVariant._id;

			// Twin cages are tested before plain sum cages, then less-than relations, so a grid
			// with several kinds reports the first match. The result is used directly as the clues
			// combo index.
			cluesKind = grid.hasTwinCages() ? CluesTwinKiller :
				grid.hasSumCages() ? CluesKiller :
					grid.hasLessThan() ? CluesGreaterThan : CluesGivens;

			blocksKind = grid.hasRectangularBlocks() ? BlocksRect :
				grid.hasIrregularBlocks() ? BlocksJigsaw : BlocksNone;
			
			blockWidth = grid._blockWidth;
			blockHeight = grid._blockHeight;
			
			hasCustomValues = grid._customValues;
			// Custom values are read only when the grid flags them; a null here leaves the values
			// field alone below.
			values = hasCustomValues ? grid._intValues : null;

			diagonalsKind = grid.getConstraintsCollectionKind("diagonals");
			if (diagonalsKind == null)
				diagonalsKind = "none";
			
			extraGroupsKind = grid.getConstraintsCollectionKind("extra_groups");
			if (extraGroupsKind == null)
				extraGroupsKind = "none";
			
			isWindoku = grid.hasWindokuGroups();
			
			antiChessKind = grid.getConstraintsCollectionKind("antiChess");
			if (antiChessKind == null)
				antiChessKind = "none";
			
			// "both" wins when the grid has consecutives. A missing kind or "adjacent" is not one
			// of this row's item values, so it becomes "all-non-cons" or "none" depending on
			// hasNonConsecutives.
			if (grid.hasConsecutives())
				consecutivesKind = "both";
			else {
				consecutivesKind = grid.getConstraintsCollectionKind("nonConsecutives");
				if (consecutivesKind == null || consecutivesKind.equals("adjacent"))
					consecutivesKind = grid.hasNonConsecutives() ?
							"all-non-cons" : "none";
			}
			
			// Only the first domain constraint is inspected. With two constraints, supersetOf(3)
			// picks low-high over even-odd; with three, it picks 3-ranges over 3-cyclic. Any other
			// count leaves index 0, None.
			if (grid.hasDomains()) {
				DomainConstraint domainConstraint =
					(DomainConstraint)grid._domains._constraints.get(0);
				
				if (grid._domains._constraints.size() == 2) {
					if (domainConstraint._domain.supersetOf(3))
						domainsKind = DomainLowHigh;
					else
						domainsKind = DomainEvenOdd;
				} else if (grid._domains._constraints.size() == 3) {
					if (domainConstraint._domain.supersetOf(3))
						domainsKind = Domain3Ranges;
					else
						domainsKind = Domain3Cyclic;
				}
			}
			
			isBossdoku = grid.hasBossdoku();
			
			// Now set it up
			valuesSetting.initWithPrefs();
			// Selecting the check box runs ValuesSetting.setupWithSetting through its item
			// listener, which clears the field when the box ends up unchecked.
			valuesSetting.valuesCheckBox.setSelected(hasCustomValues);
	
			// The blocks index is set before the grid size because setGridSize and showHideFields
			// read it to decide which size fields to show and which block kinds to force off.
			blocksSetting.comboBox.setSelectedIndex(blocksKind);
	
			// A block shape whose area differs from the grid size is replaced by the default shape
			// for that size; stored zeros, for example, give a product of 0.
			if ((blockHeight * blockWidth) != gridSize) {
				blockHeight = GridModel.getDefaultBlockHeight(gridSize);
				blockWidth = gridSize / blockHeight;
			}
			gridSizeSetting.setGridSize(gridSize, blockHeight, blockWidth);
			
			// Values are set after the grid size because the values formatter reads
			// gridSizeSetting.gridSize to check the count.
			if (values != null)
				valuesSetting.valuesField.setValue(values);
			
			cluesSetting.comboBox.setSelectedIndex(cluesKind);
			
			multiGridSetting.setSelectedItem(overlappingId);	
	
			diagonalsSetting.setSelectedItem(diagonalsKind);
	
			extraGroupsSetting.setSelectedItem(extraGroupsKind);
			
			windokuSetting.checkBox.setSelected(isWindoku);
	
			antiChessSetting.setSelectedItem(antiChessKind);
			
			consecutivesSetting.setSelectedItem(consecutivesKind);
	
			domainSetting.comboBox.setSelectedIndex(domainsKind);
	
			bossdokuSetting.checkBox.setSelected(isBossdoku);
		}
		
		setVisible(true);
		okButton.requestFocusInWindow();
	}

	/**
	 * Building SettingsTableModel creates every setting editor, so multiGridSetting and
	 * diagonalsSetting are already non-null when their combos are resized below.
	 */
	private void initComponents() {
		ResourceBundle resBundle = WelvaVex.getResBundle();
		
		setTitle(resBundle.getString("GridSettingsDialogTitle"));
		
		JComponent contentPane = (JComponent)getContentPane();
		contentPane.setLayout(new BorderLayout());

		settingsTableModel = new SettingsTableModel();

		settingsTable = new JTable(settingsTableModel);

		settingsTable.setShowGrid(false);
		settingsTable.setIntercellSpacing(new Dimension(0,0));
		settingsTable.setCellSelectionEnabled(false);
		settingsTable.setColumnSelectionAllowed(false);
		settingsTable.setRowSelectionAllowed(true);
		settingsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Rows have a fixed height, and the two combos whose items carry icons are capped to the
		// same height so they fit inside a row.
		settingsTable.setRowHeight(27);
		{
			Dimension d = multiGridSetting.comboBox.getPreferredSize();
			if (d.height > 27) {
				d.height = 27;
				multiGridSetting.comboBox.setPreferredSize(d);
			}
		}
		{
			Dimension d = diagonalsSetting.comboBox.getPreferredSize();
			if (d.height > 27) {
				d.height = 27;
				diagonalsSetting.comboBox.setPreferredSize(d);
			}
		}
		
		TableCellRenderer tbr =
			settingsTable.getTableHeader().getDefaultRenderer();
		// The default header renderer is normally a JLabel subclass; the cast is made only when it
		// is one.
		if (tbr instanceof JLabel) {
		    ((JLabel) tbr).setHorizontalAlignment(SwingConstants.LEADING);
		}
		// Renderers and the editor are chosen by column class. Column 1 declares SettingEditor, so
		// the shared SettingEditor renderer and editor draw and edit the editor objects
		// themselves. The Class objects are loaded once and cached in static fields.
		settingsTable.setDefaultRenderer(
				settingEditorClass != null ? settingEditorClass :
					(settingEditorClass = loadClass("welvavex.SettingEditor")),
				SettingEditor.sTableCellRenderer);
		settingsTable.setDefaultEditor(
				settingEditorClass != null ? settingEditorClass :
					(settingEditorClass = loadClass("welvavex.SettingEditor")),
				    SettingEditor.sTableCellEditor);
		// Column 0 declares String, but its cells hold the row's editor object, so this renderer
		// draws that object's text form.
		settingsTable.setDefaultRenderer(
				stringClass != null ? stringClass :
					(stringClass = loadClass("java.lang.String")),
				// Setting names are drawn without the focus border
				new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				// Always passes false for hasFocus, whatever the table reports.
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		});
		
		TableColumnModel columnModel = settingsTable.getColumnModel();
		TableColumn column = columnModel.getColumn(0);
		column.setMinWidth(50);
		column.setPreferredWidth(80);
		column = columnModel.getColumn(1);
		column.setMinWidth(100);
		column.setPreferredWidth(150);
		
		JScrollPane scrollPane =
			new JScrollPane(settingsTable,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setPreferredSize(new Dimension(450, 250));
		scrollPane.setMinimumSize(new Dimension(450, 100));
		
		infoText = new JTextArea();
		infoText.setEditable(false);
		infoText.setLineWrap(true);
		infoText.setWrapStyleWord(true);
		
		infoText.setFont(UIManager.getFont("TextField.font"));
		
		// The info area starts one text line tall; pack uses this preferred size, and the item
		// listener later replaces it.
		Dimension infoSize = new Dimension(450, infoText.getFont().getSize() + 2);
		infoText.setPreferredSize(infoSize);
		infoText.setMinimumSize(infoSize);
		
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, infoText);
		contentPane.add(splitPane, "Center");

		JComponent buttonPanel = Box.createHorizontalBox();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Both Generate and the design button end up in okButtonActionPerformed, which tells them
		// apart by the event source.
		okButton = new JButton("Generate");
		designButton = new JButton(resBundle.getString("DesignMenu"));
		cancelButton = new JButton(resBundle.getString("cancelButtonTitle"));
		
		helpButton = new Utils.HelpButton("designMenu.html#new_grid");

		ImageIcon infoIcon = Utils.createImageIcon("images/about24.png");
		infoButton = new JToggleButton(infoIcon);
		ImageIcon darkInfoIcon;
		infoButton.setSelectedIcon(darkInfoIcon = Utils.createDarkenedImageIcon(infoIcon));
		infoButton.setPressedIcon(Utils.createDarkenedImageIcon(darkInfoIcon));
		infoButton.setBorder(BorderFactory.createEmptyBorder());
		infoButton.setBorderPainted(false);
		infoButton.setContentAreaFilled(false);
		infoButton.setOpaque(false);
		infoButton.setFocusable(false);
		infoButton.setToolTipText("Show or hide information");
		
		ImageIcon undoIcon = Utils.createImageIcon("images/undo16.png");
		allDefaultsButton = new Utils.ImageIconButton(undoIcon);
		allDefaultsButton.setToolTipText("Reset all settings to defaults");
		
		buttonPanel.add(helpButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(infoButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(allDefaultsButton);
		buttonPanel.add(Box.createGlue());
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(designButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(okButton);
		
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		
		// Called once the ok and cancel buttons exist, and before okAction is attached to the
		// design button.
		initOKCancelActions();

		designButton.addActionListener(okAction);
		
		// The toggle is selected before its ItemListener is added. This keeps the handler from
		// registering infoListener a second time on top of the registration below.
		infoButton.setSelected(true);
		
		infoListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				// getMinSelectionIndex is -1 when no row is selected, which makes updateInfoText
				// clear the text.
				updateInfoText(lsm.getMinSelectionIndex());
			}
		};
		
		settingsTable.getSelectionModel().addListSelectionListener(infoListener);
		
		infoButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				ListSelectionModel lsm = settingsTable.getSelectionModel();
				if (e.getStateChange() == ItemEvent.SELECTED) {
					lsm.addListSelectionListener(infoListener);
					updateInfoText(lsm.getMinSelectionIndex());
					infoText.setVisible(true);
					// A negative location makes the split pane lay out again from the preferred
					// sizes, so the info area reappears at its stored height.
					splitPane.setDividerLocation(-1);
				} else {
					// Removing the listener stops selection changes from writing into the hidden
					// area. Its current height is stored as the preferred size, so showing it
					// again restores the same size even when the text is empty.
					lsm.removeListSelectionListener(infoListener);
					int height = infoText.getHeight();
					infoText.setVisible(false);
					infoText.setText(null);
					// Keep height in case of no text
					infoText.setPreferredSize(new Dimension(450, height));
				}
			}
		});

		allDefaultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any edit in progress is cancelled first, so the open editor cannot write its
				// pending text back over the defaults.
				if (settingsTable.isEditing()) {
					TableCellEditor tbe = settingsTable.getCellEditor();
					if (tbe != null) {
						tbe.cancelCellEditing();
					}
				}
				settingsTableModel.resetToDefaults();
			}
		});
		
		pack();
		// Runs after pack so the split pane has a size; the table gets 90% of it, and a resize
		// weight of 1.0 gives all later extra space to the table.
		splitPane.setDividerLocation(0.9);
		splitPane.setResizeWeight(1.0);
		setLocationRelativeTo(getOwner());
	}
	
	void updateInfoText(int selectedRow) {
		if (selectedRow >= 0) {
			// The model returns the row's editor whatever the column, so column 1 simply names the
			// editor column.
			Object value = ((AbstractTableModel)settingsTable.getModel()).getValueAt(selectedRow, 1);
			if (value instanceof SettingEditor) {
				infoText.setText(((SettingEditor)value).getInfoText());
				return;
			}
		}
		infoText.setText(null);
	}
	
	public void cancelButtonActionPerformed(ActionEvent e) {
		// Pending edits are discarded before the inherited cancel handling runs.
		if (settingsTable.isEditing()) {
			TableCellEditor tbe = settingsTable.getCellEditor();
			if (tbe != null) {
				tbe.cancelCellEditing();
			}
		}
		super.cancelButtonActionPerformed(e);
	}
	
	public void okButtonActionPerformed(ActionEvent e) {
		if (settingsTable.isEditing()) {
			TableCellEditor tbe = settingsTable.getCellEditor();
			// If the editor refuses to stop, for example because of text it cannot accept, the
			// dialog stays open and nothing is saved.
			if (tbe != null && !tbe.stopCellEditing()) {
				return;
			}
		}
		
		DocFrame owner = (DocFrame)getOwner();
		boolean generate = e.getSource() == okButton;
		boolean isRect = blocksSetting.comboBox.getSelectedIndex() == BlocksRect;
		String sizeText = null;
		int gridSize;
		try {
			// With rectangular blocks the size is height times width. Height "2" and width "3"
			// give sizeText "2x3" and gridSize 6; otherwise the single size field is parsed. Any
			// parse failure makes gridSize 0, so the range check below fails and reports the text.
			if (isRect) {
				String heightText = gridSizeSetting.blockHeightField.getText().trim();
				String widthText = gridSizeSetting.blockWidthField.getText().trim();
				sizeText = heightText + 'x' + widthText;
				gridSize = Integer.parseInt(heightText) * Integer.parseInt(widthText);
			} else {
				sizeText = gridSizeSetting.gridSizeField.getText().trim();
				gridSize = Integer.parseInt(sizeText);
			}
		} catch (Exception ex) {
			gridSize = 0;
		}
		
		if (gridSize >= 4 && gridSize <= 31) {
			settingsTableModel.saveToPrefs();
			
			int[] values = null;
			if (valuesSetting.valuesCheckBox.isSelected()) {
				try {
					// commitEdit runs the values formatter's stringToValue. Its ParseException is
					// shown to the user, and the dialog stays open.
					valuesSetting.valuesField.commitEdit();
					values = (int[])valuesSetting.valuesField.getValue();
				} catch (ParseException ex) {
					JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), null,
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			IntRadix radix = (IntRadix)valuesSetting.comboBox.getSelectedItem();
			OverlappingVariant overlappingVariant = multiGridSetting.getOverlappingVariant();
			
			setVisible(false);
			// generate is true only for the Generate button; the design button passes false.
			owner.setDefaultGrid(new GridModel(gridSize, values, radix, overlappingVariant), generate);
			return;
		}
		
		// Reached only when the size is outside 4 to 31; the placeholders in the resource string
		// are filled with the entered text and the bounds.
		ParamString message = new ParamString("GridSizeRangeException");
		message.replaceFirst("_SIZE_", sizeText);
		message.replaceFirst("_MIN_", Integer.toString(4));
		message.replaceFirst("_MAX_", Integer.toString(31));
		JOptionPane.showMessageDialog(this, message.toString(), null,
				JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Each row is one SettingEditor, and the table's two columns show its name and its editor
	 * component. Bulk preference saving and resetting go through this model.
	 */
	class SettingsTableModel extends AbstractTableModel {
		final String[] cNames = {" Setting", " Value"};
		final SettingEditor[] myRows;
		/**
		 * Initialised together with the fields, so the static Class caches are filled before
		 * JTable asks for column classes.
		 */
		final Class[] cTypes = {
				stringClass != null ? stringClass :
					(stringClass = loadClass("java.lang.String")),
				settingEditorClass != null ? settingEditorClass :
					(settingEditorClass = loadClass("welvavex.SettingEditor"))
		};
		
		/**
		 * Also assigns the dialog's editor fields. It runs before settingsTable and infoText
		 * exist, which is why several listeners test for null.
		 */
		SettingsTableModel() {
			final ResourceBundle resBundle = WelvaVex.getResBundle();

			// gridSizeSetting must exist before ValuesSetting is built, because that constructor
			// registers a "gridSize" listener on it and its formatter reads its size.
			gridSizeSetting = new GridSizeSetting();
			valuesSetting = new ValuesSetting();

			cluesSetting = new ChoiceSettingEditor(
					"Clues variant:", "clues-variant",
						new ChoiceSettingEditor.ChoiceItem[] {
							givensItem = new ChoiceSettingEditor.ChoiceItem(
									"givens", "Given Cells"),
							killerItem = new ChoiceSettingEditor.ChoiceItem(
									"killer", "Killer"),
							twinKillerItem = new ChoiceSettingEditor.ChoiceItem(
									"twin-killer", "Twin Killer"),
							greaterThanItem = new ChoiceSettingEditor.ChoiceItem(
									"greater-than", "Greater/Less Than")}, 0);
			givensItem.mEnabledToolTip =
				"Vanilla sudoku or other variant with given numbers";
			killerItem.mEnabledToolTip =
				"Killer sudoku with sum cages";
			twinKillerItem.mEnabledToolTip =
				"Killer sudoku with two overlapping layers of sum cages";
			greaterThanItem.mEnabledToolTip =
				"Sudoku with greater/less than relations between adjacent cells. Not a greater/less than killer.";
			
			// setGridSize resets this row to its default whenever the size is not 9, and
			// OverlappingSetting resets the grid size when a variant is picked at another size.
			multiGridSetting = new OverlappingSetting(
					new ChoiceSettingEditor.ChoiceItem[] {
							new ChoiceSettingEditor.ChoiceItem("single", "Single Grid"),
							new ChoiceSettingEditor.ChoiceItem("double-doku", "DoubleDoku (2)",
									Utils.createImageIcon("images/gattaiDoubleDoku.png")),
							new ChoiceSettingEditor.ChoiceItem("sensei", "Sensei (2)",
									Utils.createImageIcon("images/gattaiSensei.png")),
							new ChoiceSettingEditor.ChoiceItem("gattai-near-2", "Gattai-Near-2",
									Utils.createImageIcon("images/gattaiNear2.png")),
							new ChoiceSettingEditor.ChoiceItem("wing-3", "Wing (3)",
									Utils.createImageIcon("images/gattaiWing3.png")),
							new ChoiceSettingEditor.ChoiceItem("gattai-3", "Gattai-3",
									Utils.createImageIcon("images/gattai3.png")),
							new ChoiceSettingEditor.ChoiceItem("sohei", "Sohei (4)",
									Utils.createImageIcon("images/gattaiSohei.png")),
							new ChoiceSettingEditor.ChoiceItem("butterfly", "Butterfly (4)",
									Utils.createImageIcon("images/gattaiButterfly.png")),
							new ChoiceSettingEditor.ChoiceItem("flower-4", "Flower (4)",
									Utils.createImageIcon("images/gattaiFlower.png")),
							new ChoiceSettingEditor.ChoiceItem("samurai", "Samurai (5)",
									Utils.createImageIcon("images/gattaiSamurai.png")),
							new ChoiceSettingEditor.ChoiceItem("wing", "Wing (5)",
									Utils.createImageIcon("images/gattaiWing.png")),
							new ChoiceSettingEditor.ChoiceItem("kazaguruma", "Kazaguruma, Windmill (5)",
									Utils.createImageIcon("images/gattaiKazaguruma.png")),
							new ChoiceSettingEditor.ChoiceItem("gattai-8", "Gattai-8",
									Utils.createImageIcon("images/gattai8.png")),
							new ChoiceSettingEditor.ChoiceItem("shogun", "Shogun (11)",
									Utils.createImageIcon("images/gattaiShogun.png")),
							new ChoiceSettingEditor.ChoiceItem("sumo", "Sumo (13)",
									Utils.createImageIcon("images/gattaiSumo.png")),
							new ChoiceSettingEditor.ChoiceItem("shaolin", "Shaolin (25)",
									Utils.createImageIcon("images/gattaiShaolin.png")),
							new ChoiceSettingEditor.ChoiceItem("clueless-special", "Clueless Special (9+1)",
									Utils.createImageIcon("images/cluelessSpecial.png")),
							new ChoiceSettingEditor.ChoiceItem("clueless-explosion", "Clueless Explosion (9+1)",
									Utils.createImageIcon("images/cluelessExplosion.png"))
					}, 0);
			
			blocksSetting = new ChoiceSettingEditor(
					"Blocks:", "blocks",
					new ChoiceSettingEditor.ChoiceItem[] {
							noBlocksItem = new ChoiceSettingEditor.ChoiceItem(
									"none", "None (Latin square)"),
							rectBlocksItem = new ChoiceSettingEditor.ChoiceItem(
									"rectangular", "Rectangular"),
							jigsawBlocksItem = new ChoiceSettingEditor.ChoiceItem(
									"jigsaw", "Jigsaw")},
							BlocksRect);
			blocksSetting.mInfoText = "Blocks, boxes, nonets.";
			rectBlocksItem.mDisabledToolTip =
				"Disabled because the grid size is a prime number";
			jigsawBlocksItem.mDisabledToolTip =
				"Disabled because the grid is too big";
			// Runs on every change of the blocks combo. A disabled item falls back to None.
			// Rectangular derives the default block shape from the single size field and drops
			// back to None when that height is below 2 or not less than the size. Leaving
			// rectangular takes the size from the height times width fields, so 2 and 3 give 6.
			// Unparsable text is ignored.
			blocksSetting.comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						int gridSize;
						int blockHeight, blockWidth;
						boolean isRect;
						
						if (!((ChoiceSettingEditor.ChoiceItem)blocksSetting.comboBox.getSelectedItem()).isEnabled())
							blocksSetting.comboBox.setSelectedIndex(0);
						
						isRect = blocksSetting.comboBox.getSelectedIndex() == BlocksRect;
						
						if (isRect) { // Setup grid size
							gridSize = Integer.parseInt(gridSizeSetting.gridSizeField.getText().trim());
							blockHeight = GridModel.getDefaultBlockHeight(gridSize);
							blockWidth = gridSize / blockHeight;
							
							if (blockHeight < 2 || blockHeight >= gridSize) {
								blocksSetting.comboBox.setSelectedIndex(0);
							}
						} else {
							blockHeight = Integer.parseInt(gridSizeSetting.blockHeightField.getText().trim());
							blockWidth = Integer.parseInt(gridSizeSetting.blockWidthField.getText().trim());
							gridSize = blockHeight * blockWidth;
						}
						// setGridSize returns false when nothing changed; the fields still have to
						// switch between the single size and height x width layout for the new
						// blocks kind.
						if (!gridSizeSetting.setGridSize(gridSize, blockHeight, blockWidth))
							gridSizeSetting.showHideFields();
					} catch (Exception ex) {}
				}
			});

			diagonalsSetting = new ChoiceSettingEditor("Diagonals:", "diagonals",
					new ChoiceSettingEditor.ChoiceItem[] {
							new ChoiceSettingEditor.ChoiceItem("none", "None"),
							new ChoiceSettingEditor.ChoiceItem(
									"2-main", "2 Main diagonals",
									Utils.createImageIcon("images/diagMain.png")),
							new ChoiceSettingEditor.ChoiceItem(
									"bold-x", "Bold X",
									Utils.createImageIcon("images/diagBold.png")),
							new ChoiceSettingEditor.ChoiceItem(
									"large-x", "Large X",
									Utils.createImageIcon("images/diagLarge.png")),
							new ChoiceSettingEditor.ChoiceItem(
									"snowflake", "Snowflake",
									Utils.createImageIcon("images/diagSnowflake.png")),
							new ChoiceSettingEditor.ChoiceItem(
									"argyle", "Argyle",
									Utils.createImageIcon("images/diagArgyle.png"))}, 0);

			extraGroupsSetting = new ChoiceSettingEditor("Extra groups:", "extra_groups",
					new ChoiceSettingEditor.ChoiceItem[] {
							new ChoiceSettingEditor.ChoiceItem("none", "None"),
							disjointGroupsItem = new ChoiceSettingEditor.ChoiceItem("disjoint-groups", "Disjoint groups"),
							new ChoiceSettingEditor.ChoiceItem("warp-down", "Warp down"),
							new ChoiceSettingEditor.ChoiceItem("warp-up", "Warp up"),
							new ChoiceSettingEditor.ChoiceItem("center-dot", "Center dot"),
							new ChoiceSettingEditor.ChoiceItem("asterisk", "Asterisk"),
							new ChoiceSettingEditor.ChoiceItem("girandola", "Girandola"),
							jigsawGroupsItem = new ChoiceSettingEditor.ChoiceItem("jigsaw", "Jigsaw")},
					GroupsNone);
			jigsawGroupsItem.mDisabledToolTip =
				"Disabled because the grid is too big";
			
			windokuSetting = new BooleanSettingEditor("Windoku:", "windoku",
					"Use windoku");
			windokuSetting.mInfoText = "Windoku, Hypersudoku, NRC-Sudoku, Four-square.";
			
			antiChessSetting = new ChoiceSettingEditor("Anti Chess:", "antiChess",
					new ChoiceSettingEditor.ChoiceItem[] {
							new ChoiceSettingEditor.ChoiceItem("none", "None"),
							new ChoiceSettingEditor.ChoiceItem("king", "King (1,1) & (1,0)"),
							new ChoiceSettingEditor.ChoiceItem("knight", "Knight (2,1)"),
							new ChoiceSettingEditor.ChoiceItem("camel", "Camel (3,1)"),
							new ChoiceSettingEditor.ChoiceItem("giraffe", "Giraffe (4,1)"),
							new ChoiceSettingEditor.ChoiceItem("ostrich", "Ostrich (5,1)"),
							new ChoiceSettingEditor.ChoiceItem("flamingo", "Flamingo (6,1)"),
							new ChoiceSettingEditor.ChoiceItem("elephant", "Elephant (2,2)"),
							new ChoiceSettingEditor.ChoiceItem("zebra", "Zebra (3,2)"),
							new ChoiceSettingEditor.ChoiceItem("antelope", "Antelope (4,3)"),
							new ChoiceSettingEditor.ChoiceItem("root50", "Root 50 (5,5) & (7,1)")}, 0);

			consecutivesSetting = new ChoiceSettingEditor("Non Consecutives:", "nonConsecutives",
					new ChoiceSettingEditor.ChoiceItem[] {
							new ChoiceSettingEditor.ChoiceItem("none", "None"),
							new ChoiceSettingEditor.ChoiceItem("all-non-cons", "All non consecutives"),
							new ChoiceSettingEditor.ChoiceItem("both", "Both consecutives & non"),
							new ChoiceSettingEditor.ChoiceItem("ferz", "Ferz (1,1)"),
							new ChoiceSettingEditor.ChoiceItem("knight", "Knight (2,1)"),
							new ChoiceSettingEditor.ChoiceItem("camel", "Camel (3,1)"),
							new ChoiceSettingEditor.ChoiceItem("giraffe", "Giraffe (4,1)"),
							new ChoiceSettingEditor.ChoiceItem("ostrich", "Ostrich (5,1)"),
							new ChoiceSettingEditor.ChoiceItem("flamingo", "Flamingo (6,1)"),
							new ChoiceSettingEditor.ChoiceItem("elephant", "Elephant (2,2)"),
							new ChoiceSettingEditor.ChoiceItem("zebra", "Zebra (3,2)"),
							new ChoiceSettingEditor.ChoiceItem("antelope", "Antelope (4,3)"),
							new ChoiceSettingEditor.ChoiceItem("root50", "Root 50 (5,5) & (7,1)")}, 0);

			bossdokuSetting = new BooleanSettingEditor("Bossdoku:", "bossdoku",
					"Use bossdoku");
			bossdokuSetting.mInfoText = "Use bossanova and non bossanova cells.";
			
			domainSetting = new ChoiceSettingEditor(
					resBundle.getString("DomainLabel"), "domains",
					new ChoiceSettingEditor.ChoiceItem[] {
							new ChoiceSettingEditor.ChoiceItem("none", resBundle.getString("DomainNoneName")),
							new ChoiceSettingEditor.ChoiceItem("even-odd", resBundle.getString("DomainEvenOddName")),
							new ChoiceSettingEditor.ChoiceItem("low-high", resBundle.getString("DomainLowHighName")),
							new ChoiceSettingEditor.ChoiceItem("3-cyclic", resBundle.getString("Domain3CyclicName")),
							new ChoiceSettingEditor.ChoiceItem("3-ranges", resBundle.getString("Domain3RangesName"))}, 0);

			// Array order is the table's row order, which updateInfoText, getRow and the
			// preference loops depend on.
			myRows = new SettingEditor[] {
					gridSizeSetting, valuesSetting,
					cluesSetting, multiGridSetting,
					blocksSetting, diagonalsSetting,
					extraGroupsSetting, windokuSetting,
					antiChessSetting, consecutivesSetting,
					bossdokuSetting, domainSetting};
			
			// Refreshes the info text only when the editor that changed sits in the selected row
			// and the info area is visible.
			PropertyChangeListener infoChangeListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (infoText == null)
						return; // Not initialized yet
					
					Object src = evt.getSource();
					if (src instanceof SettingEditor) {
						if (infoText.isVisible()) {
							SettingEditor srcEditor = (SettingEditor)src;
							int row = srcEditor.getRow();
							if (row >= 0) {
								if (settingsTable.isRowSelected(row)) {
									infoText.setText(srcEditor.getInfoText());
									return;
								}
							}
						}
					}
				}
			};
			
			// initWithPrefs runs only after every editor exists, because
			// GridSizeSetting.setGridSize touches the blocks, windoku, overlapping and
			// extra-groups rows.
			for (int i = 0; i < myRows.length; i++) {
				myRows[i].initWithPrefs();
				myRows[i].addPropertyChangeListener("setting", infoChangeListener);
			}
		}

		public int getRowCount() {
			return myRows.length;
		}
		public int getColumnCount() {
			return cNames.length;
		}
		public String getColumnName(int columnIndex) {
			return cNames[columnIndex];
		}
		public Class getColumnClass(int columnIndex) {
			return cTypes[columnIndex];
		}
		/**
		 * Both columns return the same editor object; the column renderers decide what is drawn.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			return myRows[rowIndex];
		}
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the value column can be edited; column 0 holds the setting name.
			return columnIndex >= 1;
		}

		public void saveToPrefs() {
			for (int i = 0; i < myRows.length; i++) {
				myRows[i].saveToPrefs();
			}
		}
		
		/**
		 * gridSizeSetting is reset first, and its reset also resets the blocks row.
		 * fireTableDataChanged then repaints every row.
		 */
		public void resetToDefaults() {
			for (int i = 0; i < myRows.length; i++) {
				myRows[i].resetToDefaults();
			}
			fireTableDataChanged();
		}
	}

	/**
	 * Stores the committed size and block shape. The single size field is shown unless rectangular
	 * blocks are selected, in which case the height x width fields are shown. isVerifying is true
	 * while an input verifier runs, so setGridSize leaves alone the text the user is typing.
	 */
	class GridSizeSetting extends SettingEditor {
		int gridSize;
		int blockHeight;
		int blockWidth;
		
		JTextField gridSizeField;
		JTextField blockHeightField;
		JTextField blockWidthField;
		JLabel blockMultLabel;
		
		boolean isVerifying;
		
		GridSizeSetting() {
			super(WelvaVex.getResString("GridSizeLabel"), null);
			
			add(gridSizeField = new JTextField(3));
			gridSizeField.setVisible(false);
			add(blockHeightField = new JTextField(3));
			add(blockMultLabel = new JLabel(" x "));
			add(blockWidthField = new JTextField(3));
			
			addDefaultsButton();
			
			blockHeightField.setHorizontalAlignment(SwingConstants.CENTER);
			blockWidthField.setHorizontalAlignment(SwingConstants.CENTER);
			// Accepts only sizes 4 to 31 and derives the default block shape for them. When this
			// differs from the stored state, it writes the block fields and applies the size
			// through setGridSize.
			gridSizeField.setInputVerifier(new MyInputVerifier() {
				public boolean verify(JComponent input) {
					errorMessage = null;
					isVerifying = true;
					try {
						int gridSize = Integer.parseInt(((JTextField)input).getText().trim());
						if (gridSize < 4 || gridSize > 31) {
							errorMessage = "Grid size out of bounds 4-31";
							return false;
						}
						
						int blockHeight = GridModel.getDefaultBlockHeight(gridSize);
						int blockWidth = gridSize / blockHeight;
						
						if (GridSizeSetting.this.gridSize == gridSize &&
								GridSizeSetting.this.blockHeight == blockHeight &&
								GridSizeSetting.this.blockWidth == blockWidth) {
							// No change
						} else {
							blockHeightField.setText(Integer.toString(blockHeight));
							blockWidthField.setText(Integer.toString(blockWidth));

							setGridSize(gridSize, blockHeight, blockWidth);
						}
						return true;
					} catch (NumberFormatException ex) {
						errorMessage = "Not a number";
						return false;
					} catch (Exception ex) {
						errorMessage = ex.getLocalizedMessage();
						return false;
					} finally {
						isVerifying = false;
					}
				}
			});

			// Shared by the height and width fields: the edited field supplies its new value and
			// the other side keeps its stored value. With 3x3 stored, typing 4 for the height
			// gives 12 and is accepted. Typing 11 gives 33, so the message becomes "Block height
			// out of bounds 2-10", since 31 / 3 = 10.
			MyInputVerifier blockInputVerifier = new MyInputVerifier() {
				public boolean verify(JComponent input) {
					errorMessage = null;
					isVerifying = true;
					try {
						JTextField textField = (JTextField)input;
						int newValue = Integer.parseInt(textField.getText().trim());
						
						int blockHeight = (textField == blockHeightField) ?
							newValue : GridSizeSetting.this.blockHeight;
						int blockWidth = (textField == blockWidthField) ?
							newValue : GridSizeSetting.this.blockWidth;
						
						int gridSize = blockHeight * blockWidth;
						
						if (blockHeight < 2 || blockWidth < 2 || gridSize < 4 || gridSize > 31) {
							if (textField == blockHeightField) {
								gridSize = 31 / GridSizeSetting.this.blockWidth;
								errorMessage = "Block height out of bounds 2-" + gridSize;
							} else {
								gridSize = 31 / GridSizeSetting.this.blockHeight;
								errorMessage = "Block width out of bounds 2-" + gridSize;
							}
							return false;
						}

						if (GridSizeSetting.this.gridSize == gridSize &&
								GridSizeSetting.this.blockHeight == blockHeight &&
								GridSizeSetting.this.blockWidth == blockWidth) {
							// No change
						} else {
							gridSizeField.setText(Integer.toString(gridSize));

							setGridSize(gridSize, blockHeight, blockWidth);
						}
						
						return true;
					} catch (NumberFormatException ex) {
						errorMessage = "Not a number";
						return false;
					} catch (Exception ex) {
						errorMessage = ex.getLocalizedMessage();
						return false;
					} finally {
						isVerifying = false;
					}
				}
			};

			blockHeightField.setInputVerifier(blockInputVerifier);
			blockWidthField.setInputVerifier(blockInputVerifier);

			Utils.addSelectAllFocusListener(gridSizeField);
			Utils.addSelectAllFocusListener(blockHeightField);
			Utils.addSelectAllFocusListener(blockWidthField);
		}

		/**
		 * Returns false and does nothing when all three values equal the stored ones. Otherwise it
		 * stores them and applies the rules that depend on size: rectangular blocks need a default
		 * block height above 1, jigsaw blocks and jigsaw groups need a size of at most 10, windoku
		 * needs a square size, and overlapping variants need size 9. Finally it fires "gridSize"
		 * and repaints the table.
		 */
		public boolean setGridSize(int gridSize, int blockHeight, int blockWidth) {
			if (gridSize == this.gridSize &&
				blockHeight == this.blockHeight && blockWidth == this.blockWidth)
				return false;
				
			int oldGridSize = this.gridSize;
			this.gridSize = gridSize;
			this.blockHeight = blockHeight;
			this.blockWidth = blockWidth;

			// During verification the field being edited already holds the new text, so the fields
			// are rewritten only for changes made in code.
			if (!isVerifying) {
				this.gridSizeField.setText(Integer.toString(gridSize));

				this.blockHeightField.setText(Integer.toString(blockHeight));
				this.blockWidthField.setText(Integer.toString(blockWidth));
			}
			
			int defaultBlockHeight = GridModel.getDefaultBlockHeight(gridSize);
			boolean isRect = defaultBlockHeight > 1, hasBlocks, isSquare;

			int blocksKind = GridSettingsDialog.this.blocksSetting.comboBox.getSelectedIndex();
			if ((!isRect && blocksKind == GridSettingsDialog.BlocksRect) ||
				(gridSize > 10 && blocksKind == GridSettingsDialog.BlocksJigsaw)) {
				GridSettingsDialog.this.blocksSetting.comboBox.setSelectedIndex(GridSettingsDialog.BlocksNone);
				blocksKind = GridSettingsDialog.BlocksNone;
			}
			GridSettingsDialog.this.rectBlocksItem.setEnabled(isRect);
			GridSettingsDialog.this.jigsawBlocksItem.setEnabled(gridSize <= 10);
			
			hasBlocks = blocksKind != GridSettingsDialog.BlocksNone;
			// Square means the default block height squared equals the size; only then is the
			// windoku check box enabled.
			isSquare = defaultBlockHeight * defaultBlockHeight == gridSize;

			showHideFields();

			if (!isSquare)
				GridSettingsDialog.this.windokuSetting.checkBox.setSelected(false);
			GridSettingsDialog.this.windokuSetting.checkBox.setEnabled(isSquare);
			GridSettingsDialog.this.windokuSetting.setToolTipText(isSquare ? null :
					"Disabled because the grid size is not square");
			
			if (gridSize != 9)
				GridSettingsDialog.this.multiGridSetting.resetToDefaults();

			if (gridSize > 10 && GridSettingsDialog.this.extraGroupsSetting.comboBox.getSelectedItem()
					== GridSettingsDialog.this.jigsawGroupsItem) {
				GridSettingsDialog.this.extraGroupsSetting.comboBox.setSelectedIndex(GridSettingsDialog.GroupsNone);
			}
			GridSettingsDialog.this.jigsawGroupsItem.setEnabled(gridSize <= 10);
			
			firePropertyChange("gridSize", oldGridSize, gridSize);
			
			// Null while the table model is still being built, when initWithPrefs first calls
			// this.
			if (GridSettingsDialog.this.settingsTable != null) {
				((AbstractTableModel)GridSettingsDialog.this.settingsTable.getModel()).fireTableDataChanged();
			}
			
			return true;
		}

		public void showHideFields() {
			boolean isRect = GridSettingsDialog.this.blocksSetting.comboBox.getSelectedIndex() == BlocksRect;

			GridSizeSetting.this.gridSizeField.setVisible(!isRect);
			GridSizeSetting.this.blockHeightField.setVisible(isRect);
			GridSizeSetting.this.blockMultLabel.setVisible(isRect);
			GridSizeSetting.this.blockWidthField.setVisible(isRect);

			fireSettingUpdated();
		}

		public void cancelCellEditing() {
			// Rewrites the fields from the stored values, discarding text typed during the
			// cancelled edit.
			setupWithSetting();
			super.cancelCellEditing();
		}
		
		public void setupWithSetting() {
			int gridSize = this.gridSize;
			int blockHeight = this.blockHeight;
			int blockWidth = this.blockWidth;
			
			// Zeroing the stored values makes setGridSize's no-change test fail, so it rewrites
			// the fields and applies all the dependent rules again.
			this.gridSize = this.blockHeight = this.blockWidth = 0;
			setGridSize(gridSize, blockHeight, blockWidth);
		}

		public void initWithPrefs() {
			int gridSize = GridModel.getDefaultGridSize();
			int blockHeight = Prefs.getInt("blockHeight", 0);
			// A stored height below 2 or not less than the size is removed from preferences and
			// replaced by the default; the width is then the size divided by the height, using
			// integer division.
			if (blockHeight < 2 || blockHeight >= gridSize) {
				// Ignore
				Prefs.remove("blockHeight");
				blockHeight = GridModel.getDefaultBlockHeight(gridSize);
			}
			setGridSize(gridSize, blockHeight, gridSize / blockHeight);
		}
		
		public void saveToPrefs() {
			// Size 9 is not stored; any other size is. The block height is stored only when it
			// differs from the default for the size and lies within 2 to size minus 1.
			if (gridSize != 9) {
				Prefs.putInt("gridSize", gridSize);
			} else {
				Prefs.remove("gridSize");
			}
			int defaultBlockHeight = GridModel.getDefaultBlockHeight(gridSize);
			if (blockHeight != defaultBlockHeight && blockHeight >= 2 && blockHeight < gridSize) {
				Prefs.putInt("blockHeight", blockHeight);
			} else {
				Prefs.remove("blockHeight");
			}
		}
		
		public void resetToDefaults() {
			// Acts only when something differs from 9, 3x3, rectangular. It also unchecks custom
			// values, since values typed for another size would not fit.
			if (gridSize != 9 ||
				blockHeight != 3 || blockWidth != 3 ||
				GridSettingsDialog.this.blocksSetting.comboBox.getSelectedIndex() != BlocksRect) {
				GridSettingsDialog.this.valuesSetting.valuesCheckBox.setSelected(false);
				setGridSize(9, 3, 3);
			
				GridSettingsDialog.this.blocksSetting.resetToDefaults();
			}
		}
	}
	
	/**
	 * The inherited combo picks the IntRadix, the check box switches custom values on, and the
	 * formatted field converts between text and an int[] holding exactly gridSize entries. It
	 * listens for "gridSize" changes to refresh itself.
	 */
	class ValuesSetting extends ChoiceSettingEditor
			implements ItemListener {
		JCheckBox valuesCheckBox;
		JFormattedTextField valuesField;

		ValuesSetting() {
			super(WelvaVex.getResString("GridValuesLabel"), "valuesRadix",
					IntRadix.VALUES, IntRadix.RADIX_DEFAULT);
			{
				JFormattedTextField.AbstractFormatter intFormatter;
				intFormatter = new JFormattedTextField.AbstractFormatter() {
					// Returns null, meaning default values, when the text is empty, the box is
					// unchecked or the size is out of range. Delimiters come back as tokens. A
					// number right after a minus is negative when it starts the list or follows a
					// separator; otherwise it ends a range. With size 6, "1 - 4;7,9" gives
					// 1,2,3,4,7,9, and "-3" at the start gives -3.
					public Object stringToValue(String text) throws ParseException {
						int size;
						size = GridSettingsDialog.this.gridSizeSetting.gridSize;

						if (text == null || text.length() == 0 ||
								!valuesCheckBox.isSelected() ||
								size < 4 || size > 31)
							return null;
						
						int[] intValues;
						intValues = new int[size];
						
						int i, iv;
						int lastPos, pos;
						int minus, sep;
						minus = sep = 0;
						lastPos = pos = 0;
						IntRadix radix =
							(IntRadix)comboBox.getSelectedItem();
						try {
							StringTokenizer tok;
							tok = new StringTokenizer(text, " -;,.", true);
							char[] modes = new char[tok.countTokens()];
							i = 0;
							while (tok.hasMoreTokens()) {
								String sub = tok.nextToken();
								switch (modes[i] = sub.charAt(0)) {
								case ' ':
									break;
								case '-':
									// Up to two minus tokens may appear in a row; a third throws.
									if (minus++ > 1)
										throw new Exception("Too many minus");
									break;
								case ';': case ',': case '.':
									// A separator directly after a minus is rejected, as is a
									// third separator in a row.
									if (minus != 0)
										throw new Exception("minus without number");
									if (sep++ > 1)
										throw new Exception("Too many separators");
									break;
								default:
									iv = radix.strToInt(sub);
									if (iv > 127) {
										throw new Exception("Number too big. Please separate numbers with spaces, ';' or ','");
									}

									if (minus != 0) { // Negative value or end of a range
										if (i > 0 && modes[i - 1] == '-' &&
											(sep != 0 || lastPos == 0)) {
											// Negative value
											iv = -iv;
										} else {
											// The range fills every value between the previous
											// number and this one. Here 1 and 4 add 2 and 3; then
											// 4 itself is stored below.
											if (intValues[lastPos - 1] >= iv) {
												throw new Exception("Bad range");
											}
											for (int missingIv = intValues[lastPos - 1] + 1; missingIv < iv; missingIv++)
												intValues[lastPos++] = missingIv;
										}
									}

									intValues[lastPos++] = iv;
									sep = minus = 0;
									break;
								}
								pos += sub.length();
								i++;
							}
						} catch (NumberFormatException ex) {
							throw new ParseException("Not a number", pos);
						} catch (IndexOutOfBoundsException ex) {
							throw new ParseException("Too many numbers", pos);
						} catch (Exception ex) {
							throw new ParseException(ex.getLocalizedMessage(), pos);
						}
						// A trailing minus fills the remaining slots counting up from the last
						// value, so "1 -" with size 9 gives 1 to 9.
						if (lastPos < size && lastPos > 0 && minus != 0) {
							iv = intValues[lastPos - 1] + 1;
							while (lastPos < size) {
								intValues[lastPos++] = iv++;
							}
						}
						if (lastPos < size) {
							throw new ParseException("Too few numbers", pos);
						}
						
						return intValues;
					}
					// Falls back to "1 - size" when custom values are off, the value is not an
					// int[] or its length differs from the size. Otherwise runs of consecutive
					// values are collapsed. With a radix that writes plain decimal digits,
					// 1,2,3,4,7,9 becomes "1 - 4;7;9".
					public String valueToString(Object value) throws ParseException {
						int size;
						size = GridSettingsDialog.this.gridSizeSetting.gridSize;

						IntRadix radix = (IntRadix)comboBox.getSelectedItem();

						if (!valuesCheckBox.isSelected() ||
								!(value instanceof int[]) ||
								size < 4 || size > 31) {
							// Custom values not used or invalid size
							// Show default values
							return "1 - " + radix.intToStr(size);
						}
						
						int[] intValues = (int[]) value;
						int length = intValues.length;
						if (length > size)
							length = size;

						if (length != size) {
							// Custom values with invalid size
							// Show default values
							return "1 - " + radix.intToStr(size);
						}

						StringBuffer sb;
						sb = new StringBuffer();
						int i, first, lastIv; // Start to current
						i = first = 0;
						while (i < length) {
							int iv = intValues[i];
							if (i > 0 && iv == intValues[i - 1] + 1) {
								i++;
								continue;
							}
							// Closes the run that ended at the previous index: the range end is
							// appended and first moves to that index.
							if (i > 0 && first < i - 1) {
								lastIv = intValues[first = i - 1];
								sb.append(" - ").append(radix.intToStr(lastIv));
							}
							if (first < i)
								sb.append(';');
							first = i;
							sb.append(radix.intToStr(iv));
							i++;
						}
						if (first < i - 1)
							sb.append(" - ").append(radix.intToStr(intValues[i - 1]));
						return sb.toString();
					}
				};
				
				// Drops the inherited defaults button, if one was added, so the row holds only the
				// check box, the field and the radix combo.
				if (defaultsBut != null) {
					remove(defaultsBut);
					defaultsBut = null;
				}

				comboBox.setToolTipText("Use decimal numbers or letters for values >= 10");
				
				add(valuesCheckBox = new JCheckBox());
				valuesCheckBox.setOpaque(false);
				
				valuesField = new JFormattedTextField(intFormatter);
				add(valuesField);
				valuesField.setColumns(9);
				
				Utils.addSelectAllFocusListener(valuesField);
			}
			// Listeners are attached only after all components exist, because each handler touches
			// both the check box and the field.
			valuesCheckBox.addItemListener(this);

			gridSizeSetting.addPropertyChangeListener("gridSize", this);
		}
		
		/**
		 * Lays out the row by hand: the check box on the left, the combo right-aligned, and the
		 * field filling the gap. The combo is never placed closer than twice the row height after
		 * the check box. Example: width 300, height 27, check box 20 wide, combo 80 wide. Then l
		 * is 30, comboX is max(215, 89) = 215, and the field spans 30 to 205.
		 */
		public void doLayout() {
			int height = getHeight();
			int width = getWidth();
			final int hGap = 5;
			
			int l = hGap; // Left
			Dimension pref = valuesCheckBox.getPreferredSize();
			valuesCheckBox.setBounds(l, (height - pref.height) / 2,
					pref.width, pref.height);
			l += pref.width + hGap;

			Dimension rightPref = comboBox.getPreferredSize();
			// Keep at least twice the row height for the values field
			int comboX = Math.max(width - rightPref.width - hGap, l + 2 * height + hGap);
			
			comboBox.setBounds(comboX, (height - rightPref.height) / 2,
					rightPref.width, rightPref.height);

			int rh = Math.min(width, comboX - hGap); // Right of the values field
			pref = valuesField.getPreferredSize();
			valuesField.setBounds(l, (height - pref.height) / 2,
					rh - l - hGap, pref.height);
		}
		
		public void cancelCellEditing() {
			// Revert
			Object value = valuesField.getValue();
			// Setting the last committed value again re-formats it, discarding uncommitted text.
			valuesField.setValue(value);
			fireSettingUpdated();
			super.cancelCellEditing();
		}
		
		public void itemStateChanged(ItemEvent e) {
			if (e.getSource() == valuesCheckBox) {
				setupWithSetting();
				if (valuesCheckBox.isSelected()) {
					valuesField.requestFocusInWindow();
					valuesField.selectAll();
				}
			} else if (e.getSource() == comboBox) {
				// Update valuesField
				valuesField.setValue(valuesField.getValue());
				super.itemStateChanged(e);
			}
		}
		
		public void propertyChange(PropertyChangeEvent evt) {
			super.propertyChange(evt);
			if (evt.getSource() == gridSizeSetting) {
				setupWithSetting();
			}
		}

		/**
		 * Unchecking disables the field and clears its value, so valueToString shows the default
		 * "1 - size" text.
		 */
		public void setupWithSetting() {
			boolean isSelected = valuesCheckBox.isSelected();
			valuesCheckBox.setToolTipText(isSelected ?
					"Deselect to use default values" : "Select to input custom values");
			
			valuesField.setEnabled(isSelected);
			if (!isSelected)
				valuesField.setValue(null);
			
			fireSettingUpdated();
		}

		public String getInfoText() {
			if (valuesCheckBox.isSelected()) {
				return "Using custom values. To input a range of consecutives numbers, "
				+ "separate the numbers by a minus and spaces. To input non-consecutives "
				+ "numbers, separate them by spaces, commas, semi-colons or dots. To input "
				+ "a negative number, place the minus right before the number";
			} else {
				IntRadix radix = (IntRadix)comboBox.getSelectedItem();
				return "Using default values from 1 to " +
					radix.intToStr(gridSizeSetting.gridSize) +
					". Select the check box to input custom values";
			}
		}

	}
	
	/**
	 * The combo holds overlapping-grid variants that only apply to size 9. Choosing any
	 * non-default variant at another size resets the grid-size row to its defaults.
	 */
	class OverlappingSetting
			extends ChoiceSettingEditor
			implements ItemListener {
		public OverlappingSetting(ChoiceSettingEditor.ChoiceItem[] items, int defaultIndex) {
			super("Overlapping variant:", "overlapping-variant", items, defaultIndex);
			mInfoText = "Overlapping grids, Gattai, Clueless. Available only for 3x3 sub-grids";
			comboBox.addItemListener(this);
		}
	
		public OverlappingVariant getOverlappingVariant() {
			// Index 0 is the single-grid item, which maps to null just like a size other than 9.
			if (gridSizeSetting.gridSize != 9 || comboBox.getSelectedIndex() <= 0) 
				return null;
			
			return OverlappingVariant.getOverlappingVariant(
					((ChoiceSettingEditor.ChoiceItem)comboBox.getSelectedItem()).mValue);
		}
		
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED &&
					(gridSizeSetting != null)) {
				if (gridSizeSetting.gridSize != 9 && e.getItem() != mDefaultItem) {
					gridSizeSetting.resetToDefaults();
				}
			}
		}
	}
	
	/**
	 * Filled on first use by loadClass and shared by the column renderer, the column editor and
	 * SettingsTableModel.cTypes.
	 */
	static Class stringClass = null;
	static Class settingEditorClass = null;

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
		    // A missing class is rethrown as an unchecked NoClassDefFoundError, with the
		    // ClassNotFoundException as its cause.
		    throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
		}
	}
}
