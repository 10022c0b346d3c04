package welvavex;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.undo.UndoManager;
import welvavex.treetable.JTreeTable;
import welvavex.treetable.TreeTableModel;

public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow {

	JComponent myIconBar;
	JSplitPane splitPane;
	JComponent myGeneralPane;
	JComponent myAppearancePane;
	JComponent myKeyBindingsPane;
	JComponent myGeneratorPane;

	// General stuff:
	GeneralTableModel myGeneralTableModel;
	JTable myGeneralTable;
	ChoiceSettingEditor lafSetting;
	static final Integer defaultUndoLimit;

	// Appearance properties:
	AppearanceTreeModel myAppearanceTableModel;
	AppearanceTable myAppearanceTable;
	static AppearanceEditor sAppearanceEditor;
	AppearanceProperty curAppearanceProperty;

	// Keys:
	MenuKeysTreeModel myMenuKeysTableModel;
	MenuKeysTreeModel myGridKeysTableModel;
	JTreeTable myMenuKeysTable;
	JTreeTable myGridKeysTable;
	JScrollPane myMenuKeysScrollPane;
	JScrollPane myGridKeysScrollPane;
	KeysListTableModel myKeysListTableModel;
	JTable myKeysListTable;
	JScrollPane myKeysListScrollPane;

	// Generator:
	GeneratorTreeModel myGeneratorTreeModel;
	JTreeTable myGeneratorTable;
	DifficultySetting difficultySetting;
	RangeSettingEditor guessesSetting;
	RangeSettingEditor givensSetting;
	SliderSettingEditor singlesBottleneckSetting;
	SolverListSetting solverListSetting;
	BooleanSettingEditor overlapGivensSetting;
	KillerSetting killerSetting;
	KillerCageRangeSetting killerCageRangeSetting;
	CageListSetting cageListSetting;
	DefaultMutableTreeNode cageListNode;
	DefaultMutableTreeNode solverListNode;
	ExpertSetting expertOptions;

	JComponent myButBar;
	Utils.HelpButton helpButton;
	JButton defaultsButton;
	JButton applyButton;
	JToggleButton infoButton;
	JTextArea infoText;

	private static PrefPane sPrefPane;

	SetModifiedListener mSetModifiedListener;

	/**
	 * Tells the opened editor component to stop editing.
	 */
	HierarchyListener mCancelEditHierarchyListener;

	LookAndFeel lafToSet;

	private KeyStrokeListCellEditor capturingKeyStrokeCellEditor;

	// Font style name suffixes, indexed by font style:
	static final String[] kStyleNames;

	static JFormattedTextField.AbstractFormatter cageSizesFormatter;

	static {
		UndoManager manager = new UndoManager();
		// The default undo limit is whatever a fresh UndoManager reports.
		defaultUndoLimit = Integer.valueOf(manager.getLimit());
		// Indexed by java.awt.Font style bits: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3 gives "
		// Bold Italic".
		kStyleNames = new String[]{"", " Bold", " Italic", " Bold Italic"};
	}

	class SetModifiedListener implements ActionListener, ChangeListener, ItemListener {
		public void actionPerformed(ActionEvent e) {
			setModified();
		}

		public void stateChanged(ChangeEvent e) {
			setModified();
		}

		public void itemStateChanged(ItemEvent e) {
			// Only selection events count, so a radio group switching from one button to another
			// marks the window modified once.
			if(e.getStateChange() == ItemEvent.SELECTED) {
				setModified();
			}
		}
	}

	/**
	 * One dialog at a time: a displayable one is reused and brought forward; otherwise a new one
	 * is built, and its constructor shows it.
	 */
	public static void showPrefPane() {
		if(sPrefPane != null && sPrefPane.isDisplayable()) {
			sPrefPane.setVisible(true);
			sPrefPane.requestFocus();
		} else {
			sPrefPane = new PrefPane();
		}
	}

	private PrefPane() {
		sPrefPane = this;
		// Closing is handled in windowClosing, which can ask to save and can abort the close by
		// returning.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		mSetModifiedListener = new SetModifiedListener();

		mCancelEditHierarchyListener = new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// Reacts only to showing, displayability or parent changes, so an editor left open
				// in a table whose pane is swapped out or closed is cancelled, not committed
				// later, and the shared appearance editor is hidden with it.
				if((e.getChangeFlags() & (HierarchyEvent.SHOWING_CHANGED | HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.PARENT_CHANGED)) != 0l) {
					Component comp = e.getComponent();
					if(comp instanceof JTable) {
						TableCellEditor editor = ((JTable)comp).getCellEditor();
						if(editor != null) {
							editor.cancelCellEditing();
						}
						if(sAppearanceEditor != null)
							sAppearanceEditor.setVisible(false);
						setEditedAppearanceProperty(null);
					}
				}
			}
		};

		initComponents();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent evt) {
				setSubPaneComponent(getGeneralPane());
			}

			@Override
			public void windowClosing(WindowEvent evt) {
				if(WelvaVex.isWindowModified(PrefPane.this)) {
					int ans = JOptionPane.showConfirmDialog(PrefPane.this, "Save '" + getTitle() + "' before closing?", null, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if(ans == JOptionPane.CANCEL_OPTION)
						return;
					// Dismissing the prompt counts as Cancel; only NO closes without saving.
					if(ans == JOptionPane.CLOSED_OPTION)
						return;
					if(ans == JOptionPane.YES_OPTION)
						saveChanges();
				}
				// Removing the shown pane takes its table out of the hierarchy, which triggers
				// mCancelEditHierarchyListener before dispose.
				setSubPaneComponent(null);
				dispose();
			}

			@Override
			public void windowClosed(WindowEvent evt) {
				// Clearing the singleton makes the next showPrefPane build a fresh dialog.
				sPrefPane = null;
				removePrefsListeners();
				if(sAppearanceEditor != null && sAppearanceEditor.isDisplayable())
					sAppearanceEditor.dispose();
				sAppearanceEditor = null;
				// The chosen look and feel is applied only once the dialog is gone.
				if(lafToSet != null) {
					WelvaVex.setLookAndFeel(lafToSet);
					lafToSet = null;
				}
			}
		});

		setVisible(true);
	}

	private void addPrefsListeners() {
		if(myGeneralTableModel != null)
			myGeneralTableModel.addPrefsListeners();
		if(myGeneratorTreeModel != null)
			myGeneratorTreeModel.addPrefsListeners();
	}

	private void removePrefsListeners() {
		if(myGeneralTableModel != null)
			myGeneralTableModel.removePrefsListeners();
		if(myGeneratorTreeModel != null)
			myGeneratorTreeModel.removePrefsListeners();
	}

	/** Builds the dialog's components. */
	private void initComponents() {
		ResourceBundle bundle = WelvaVex.resbundle;
		setTitle(bundle.getString("preferencesTitle"));
		final JComponent contentPane = (JComponent)getContentPane();
		contentPane.setLayout(new BorderLayout());

		myIconBar = Box.createHorizontalBox();

		ButtonGroup group = new ButtonGroup();
		MyIconButton button;
		button = new MyIconButton("General", Utils.createImageIcon("images/preferences.png"), group);
		button.setSelected(true);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setSubPaneComponent(getGeneralPane());
				helpButton.setURL("optionsMenu.html#prefs_general");
			}
		});
		button = new MyIconButton("Appearance", Utils.createImageIcon("images/colorFont.png"), group);
		button.setToolTipText("Fonts, Colors, Strokes...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setSubPaneComponent(getAppearancePane());
				helpButton.setURL("optionsMenu.html#prefs_appearance");
			}
		});
		button = new MyIconButton("Key Bindings", Utils.createImageIcon("images/keymap.png"), group);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setSubPaneComponent(getKeyBindingsPane());
				helpButton.setURL("optionsMenu.html#prefs_keys");
			}
		});
		button = new MyIconButton("Generator", Utils.createImageIcon("images/gears32.png"), group);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setSubPaneComponent(getGeneratorPane());
				helpButton.setURL("optionsMenu.html#prefs_generator");
			}
		});

		myIconBar.add(Box.createGlue());
		final Dimension minimumSize = myIconBar.getMinimumSize();
		// Unbounded width with the minimum height lets the bar stretch sideways but never grow
		// taller.
		minimumSize.width = Integer.MAX_VALUE;
		myIconBar.setMaximumSize(minimumSize);
		contentPane.add(myIconBar, BorderLayout.NORTH);

		infoText = new JTextArea();
		infoText.setEditable(false);
		infoText.setLineWrap(true);
		infoText.setWrapStyleWord(true);
		infoText.setFont(UIManager.getFont("TextField.font"));
		// Starts one text line high: a 12-point font gives 450 by 14.
		Dimension d = new Dimension(450, infoText.getFont().getSize() + 2);
		infoText.setPreferredSize(d);
		infoText.setMinimumSize(d);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getGeneralPane(), infoText);
		contentPane.add(splitPane, BorderLayout.CENTER);

		myButBar = Box.createHorizontalBox();
		myButBar.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		okButton = new javax.swing.JButton(bundle.getString("okButtonTitle"));
		cancelButton = new javax.swing.JButton(bundle.getString("cancelButtonTitle"));
		defaultsButton = new Utils.ImageIconButton(Utils.createImageIcon("images/undo16.png"));
		defaultsButton.setToolTipText("Reset all settings to defaults");
		helpButton = new Utils.HelpButton("optionsMenu.html#preferences");
		ImageIcon icon = Utils.createImageIcon("images/about24.png");
		infoButton = new JToggleButton(icon);
		// icon is reassigned, so the selected icon is darkened once and the pressed icon twice.
		infoButton.setSelectedIcon(icon = Utils.createDarkenedImageIcon(icon));
		infoButton.setPressedIcon(Utils.createDarkenedImageIcon(icon));
		infoButton.setBorder(BorderFactory.createEmptyBorder());
		infoButton.setBorderPainted(false);
		infoButton.setContentAreaFilled(false);
		infoButton.setOpaque(false);
		infoButton.setFocusable(false);
		infoButton.setToolTipText("Show or hide information");
		applyButton = new JButton("Apply");

		initOKCancelActions();

		defaultsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				defaultsButtonActionPerformed(evt);
			}
		});

		applyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveChanges();
				// A pending look-and-feel change is not applied by Apply. The window stays marked
				// modified, so closing asks to save again, which sets lafToSet anew for
				// windowClosed to apply.
				if(lafToSet != null) {
					WelvaVex.setWindowModified(PrefPane.this, true);
					lafToSet = null;
				}
				// saveChanges detached the preference listeners, so they are reattached to keep
				// the dialog open and live.
				addPrefsListeners();
			}
		});

		infoButton.setSelected(true);

		infoButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					infoText.setVisible(true);
					// -1 resets the divider from preferred sizes, which picks up the height saved
					// when the text was hidden.
					splitPane.setDividerLocation(-1);
				} else {
					final int height = infoText.getHeight();
					infoText.setVisible(false);
					infoText.setText(null);
					// Keep the current height of the info view for when it is shown again.
					infoText.setPreferredSize(new Dimension(450, height));
				}
			}
		});

		myButBar.add(helpButton);
		myButBar.add(Box.createHorizontalStrut(5));
		myButBar.add(infoButton);
		myButBar.add(Box.createHorizontalStrut(5));
		myButBar.add(defaultsButton);
		myButBar.add(Box.createGlue());
		myButBar.add(Box.createHorizontalStrut(5));
		myButBar.add(applyButton);
		myButBar.add(Box.createHorizontalStrut(5));
		myButBar.add(cancelButton);
		myButBar.add(Box.createHorizontalStrut(5));
		myButBar.add(okButton);
		final Dimension minimumSize2 = myButBar.getMinimumSize();
		minimumSize2.width = Integer.MAX_VALUE;
		myButBar.setMaximumSize(minimumSize2);
		contentPane.add(myButBar, BorderLayout.SOUTH);
		
		pack();
		// A fixed size follows pack. The divider starts at 90% of the height, and resize weight 1
		// gives all extra space to the settings pane.
		setSize(600, 450);
		splitPane.setDividerLocation(0.9d);
		splitPane.setResizeWeight(1d);

		setLocationRelativeTo(getOwner());
	}

	public void setModified() {
		WelvaVex.setWindowModified(this, true);
	}

	public boolean saveChanges() {
		// Listeners are detached before writing, and only Apply and Defaults reattach them; OK and
		// close leave them off.
		removePrefsListeners();
		if(myGeneralTableModel != null)
			myGeneralTableModel.saveToPrefs();
		if(myAppearanceTableModel != null) {
			myAppearanceTableModel.rootProperty.saveToPreferences(new HashSet<>());
			// The grid display properties are re-read from the saved appearance before listeners
			// hear of it. With both values null, the change event still fires because null values
			// are never compared as equal.
			GridView.initDisplayProperties();
			Prefs.sPropertyChangeSupport.firePropertyChange("GridDisplayProperties", null, null);
		}
		if(myMenuKeysTableModel != null)
			myMenuKeysTableModel.actionToKeyStrokes.saveAllKeyStrokes();
		if(myGridKeysTableModel != null)
			myGridKeysTableModel.actionToKeyStrokes.saveAllKeyStrokes();
		if(myGeneratorTreeModel != null)
			myGeneratorTreeModel.saveToPrefs();
		lafToSet = null;
		if(lafSetting != null) {
			LafItem choice = (LafItem)lafSetting.comboBox.getSelectedItem();
			if(choice != null) {
				if(choice.laf != null) {
					// Classes are compared, so choosing the look and feel already in use leaves
					// lafToSet null and nothing is reapplied.
					if(choice.laf.getClass() != UIManager.getLookAndFeel().getClass()) {
						lafToSet = choice.laf;
					}
				}
			}
		}
		// Preferences are flushed to storage here only while Alt is held.
		if((Utils.getCurrentModifiers() & ActionEvent.ALT_MASK) != 0) {
			Prefs.flush();
		}
		WelvaVex.setWindowModified(this, false);
		// Always returns true.
		return true;
	}

	public void cancelButtonActionPerformed(ActionEvent evt) {
		// Clearing the modified flag first keeps windowClosing from prompting to save.
		WelvaVex.setWindowModified(this, false);
		lafToSet = null;
		doDefaultCloseAction();
	}

	public void okButtonActionPerformed(ActionEvent evt) {
		// saveChanges clears the modified flag, so the close that follows does not prompt.
		saveChanges();
		doDefaultCloseAction();
	}

	public void defaultsButtonActionPerformed(ActionEvent evt) {
		setModified();
		// Every pane is built first so that each model exists and gets reset, including panes the
		// user never opened.
		getGeneralPane();
		getAppearancePane();
		getKeyBindingsPane();
		getGeneratorPane();
		// Listeners are detached while values are reset, then reattached at the end.
		removePrefsListeners();
		// With Alt held, all stored preferences are cleared before the models are reset.
		if((evt.getModifiers() & ActionEvent.ALT_MASK) != 0) {
			Prefs.clear();
		}
		if(myGeneralTableModel != null)
			myGeneralTableModel.resetToDefaults();
		if(myAppearanceTableModel != null) {
			// Resets tree of property objects to default values:
			myAppearanceTableModel.rootProperty.resetToDefaults();
			// Notify table:
			((AbstractTableModel)myAppearanceTable.getModel()).fireTableDataChanged();
		}
		if(myMenuKeysTableModel != null) {
			// An open edit is cancelled before the reset so it cannot write its old value back
			// over the default.
			TableCellEditor editor = myMenuKeysTable.getCellEditor();
			if(editor != null)
				editor.cancelCellEditing();
			myMenuKeysTableModel.actionToKeyStrokes.resetToDefaults();
			// Notify table:
			((AbstractTableModel)myMenuKeysTable.getModel()).fireTableDataChanged();
		}
		if(myGridKeysTableModel != null) {
			TableCellEditor editor = myGridKeysTable.getCellEditor();
			if(editor != null)
				editor.cancelCellEditing();
			myGridKeysTableModel.actionToKeyStrokes.resetToDefaults();
			// Notify table:
			((AbstractTableModel)myGridKeysTable.getModel()).fireTableDataChanged();
		}
		if(myGeneratorTreeModel != null)
			myGeneratorTreeModel.resetToDefaults();
		addPrefsListeners();
	}

	void setSubPaneComponent(JComponent pane) {
		splitPane.setTopComponent(pane);
		// Info text describes the previous pane's selection, so it is cleared on every switch.
		if(infoText != null)
			infoText.setText(null);
	}

	/**
	 * Built lazily, once; later calls return the same pane.
	 */
	JComponent getGeneralPane() {
		if(myGeneralPane == null) {
			myGeneralTableModel = new GeneralTableModel();
			myGeneralTable = new JTable(myGeneralTableModel);
			myGeneralTable.setShowGrid(false);
			myGeneralTable.setIntercellSpacing(new Dimension(0, 0));
			myGeneralTable.setCellSelectionEnabled(false);
			myGeneralTable.setColumnSelectionAllowed(false);
			myGeneralTable.setRowSelectionAllowed(true);
			myGeneralTable.setRowHeight(27);

			final TableCellRenderer renderer = myGeneralTable.getTableHeader().getDefaultRenderer();
			if(renderer instanceof JLabel) {
				((JLabel)renderer).setHorizontalAlignment(SwingConstants.LEADING);
			}

			myGeneralTable.setDefaultRenderer(SettingEditor.class, SettingEditor.sTableCellRenderer);
			myGeneralTable.setDefaultEditor(SettingEditor.class, SettingEditor.sTableCellEditor);
			myGeneralTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer(){
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					// hasFocus is forced false so label cells never draw a focus border.
					return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				}
			});

			final TableColumnModel tableColumnModel = myGeneralTable.getColumnModel();
			TableColumn col = tableColumnModel.getColumn(0);
			col.setMinWidth(50);
			col.setPreferredWidth(80);
			col = tableColumnModel.getColumn(1);
			col.setMinWidth(100);
			col.setPreferredWidth(200);

			myGeneralTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Only the final selection event of a drag is handled.
					if(e.getValueIsAdjusting())
						return;
					// -1 when nothing is selected, which falls through to clearing the text.
					final int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
					if(row >= 0) {
						Object sett = myGeneralTableModel.getValueAt(row, 1);
						if(sett instanceof SettingEditor) {
							infoText.setText(((SettingEditor)sett).getInfoText());
							return;
						}
					}
					infoText.setText(null);
				}
			});
			myGeneralPane = new JScrollPane(myGeneralTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			Dimension d = myGeneralPane.getPreferredSize();
			// Preferred height is at least 450, minimum height 100, and height is unbounded above.
			if(d.height < 450)
				d.height = 450;
			myGeneralPane.setPreferredSize(d);
			d.height = 100;
			myGeneralPane.setMinimumSize(d);
			d.height = Integer.MAX_VALUE;
			myGeneralPane.setMaximumSize(d);
			myGeneralTable.addHierarchyListener(mCancelEditHierarchyListener);
			myGeneralTableModel.addPrefsListeners();
		}
		return myGeneralPane;
	}

	class MyIconButton extends JToggleButton {

		MyIconButton(String text, ImageIcon icon, ButtonGroup buttonGroup) {
			super(text, icon);
			setPressedIcon(Utils.createDarkenedImageIcon(icon));
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setIconTextGap(0);
			// Adds itself to myIconBar, so the bar must exist first and buttons appear in
			// construction order.
			myIconBar.add(this);
			buttonGroup.add(this);
		}
	}

	class ExpertSetting extends BooleanSettingEditor {

		ExpertSetting() {
			super("Expert options", "generator-expert", "Unlock expert options");
			addDefaultsButton();
			mInfoText = "Expert options. Use with caution!";
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			super.itemStateChanged(e);
			// The checkbox enables or disables every child setting under this node.
			final boolean enabled = checkBox.isSelected();
			if(myNode != null) {
				final Enumeration en = myNode.children();
				while(en.hasMoreElements()) {
					final DefaultMutableTreeNode child = (DefaultMutableTreeNode)en.nextElement();
					((SettingEditor)child.getUserObject()).setEnabled(enabled);
				}
			}
		}
	}

	static class AppearanceTable extends JTreeTable {

		public AppearanceTable(TreeTableModel ttm) {
			super(ttm);
		}

		/**
		 * Always reports that no row is being edited.
		 */
		public int getEditingRow() {
			return -1;
		}

		/**
		 * Returns the row actually being edited.
		 */
		public int peekEditingRow() {
			return editingRow;
		}
	}
}
