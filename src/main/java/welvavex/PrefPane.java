/*
 * Runs the application's single preferences dialog. An icon bar swaps one of four sections into
 * the top of a split pane: a general settings table, an appearance tree-table, key binding tables,
 * or a generator settings tree-table. Below it, a shared info text area describes the selected
 * row. Each section and its model are built the first time they are needed; the models hold editor
 * objects that load from Prefs when built. saveChanges and defaultsButtonActionPerformed walk
 * every model that exists to save or reset it, removing Prefs listeners first and adding them back
 * afterwards. Any edit calls setModified, so closing a modified dialog asks whether to save, and a
 * newly chosen look and feel is installed only once the dialog has closed.
 */
package welvavex;
import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.KeyEventDispatcher;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.MenuElement;
import javax.swing.MutableComboBoxModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.UndoManager;
import welvavex.treetable.AbstractTreeTableModel;
import welvavex.treetable.JTreeTable;
import welvavex.treetable.TreeTableModel;

/**
 * The Preferences dialog.  It contains a "General Settings" table and a
 * "Menu &amp; Key Bindings" pane.
 * The KeyStroke-to-menu binding is displayed using a JTreeTable.
 */
public class PrefPane extends OKCancelDialog implements WelvaVex.ModifiableWindow {

	/**
	 * Horizontal box across the top holding the section toggle buttons. MyIconButton adds each
	 * button here from its own constructor, so the creation order in initComponents is the
	 * on-screen order, and trailing glue pushes the buttons to the left.
	 */
	JComponent myIconBar;
	/**
	 * Vertical split whose top component is the section pane that setSubPaneComponent last
	 * installed and whose bottom component is infoText. Swapping the top component detaches the
	 * old pane from the hierarchy, which the shared hierarchy listener uses to cancel any open
	 * cell edit there.
	 */
	JSplitPane splitPane;
	/**
	 * Each section pane stays null until its getter first builds it together with its model.
	 * saveChanges tests the model fields for null, so sections never opened are neither saved nor
	 * touched. The defaults button calls every getter first, so that every section gets reset.
	 */
	JComponent myGeneralPane;
	JComponent myAppearancePane;
	JComponent myKeyBindingsPane;
	JComponent myGeneratorPane;

	// General stuff:
	GeneralTableModel myGeneralTableModel;
	JTable myGeneralTable;
	/**
	 * Assigned by the GeneralTableModel constructor; saveChanges reads its selected LafItem to
	 * decide whether a look and feel change is pending.
	 */
	ChoiceSettingEditor lafSetting;
	/**
	 * Default limit of a fresh javax.swing.undo.UndoManager. The undo spinner starts here when
	 * DocFrame.UndoLimit is zero or negative, and MaxUndoSetting uses it as its default.
	 */
	static final Integer defaultUndoLimit;

	// Appearance properties:
	AppearanceTreeModel myAppearanceTableModel;
	/**
	 * Appearance tree-table. Its subclass hides the editing row from getEditingRow, and
	 * AppearancePropertyCellEditor reads the real row through peekEditingRow.
	 */
	AppearanceTable myAppearanceTable;
	/**
	 * Static, so one AppearanceEditor window serves whichever appearance property is being edited.
	 * setEditedAppearanceProperty creates it on first use, and windowClosed disposes it and clears
	 * this field.
	 */
	static AppearanceEditor sAppearanceEditor;
	/**
	 * Property currently registered as change listener on sAppearanceEditor. It is unregistered
	 * before another one is registered, so only one property at a time receives the editor's
	 * changes.
	 */
	AppearanceProperty curAppearanceProperty;

	// Keys:
	MenuKeysTreeModel myMenuKeysTableModel;
	/**
	 * Same model class as the menu model, but built over the grid cell popup menu, so grid
	 * bindings get their own ActionToKeyStrokes instance and are saved separately.
	 */
	MenuKeysTreeModel myGridKeysTableModel;
	JTreeTable myMenuKeysTable;
	JTreeTable myGridKeysTable;
	JScrollPane myMenuKeysScrollPane;
	JScrollPane myGridKeysScrollPane;
	/**
	 * Flat view of every bound key, sorted by key and built from the menu model's input map. It is
	 * read-only; a double click forwards the key to the menu tree editor.
	 */
	KeysListTableModel myKeysListTableModel;
	JTable myKeysListTable;
	JScrollPane myKeysListScrollPane;

	// Generator:
	GeneratorTreeModel myGeneratorTreeModel;
	JTreeTable myGeneratorTable;
	/**
	 * This generator editor field and the ones below are assigned inside the GeneratorTreeModel
	 * constructor, so they stay null until the Generator pane has been built.
	 * DifficultySetting.itemStateChanged and resetToDefaults test several of them for null for
	 * this reason.
	 */
	DifficultySetting difficultySetting;
	RangeSettingEditor guessesSetting;
	RangeSettingEditor givensSetting;
	SliderSettingEditor singlesBottleneckSetting;
	/**
	 * Editor of the solvers list node. The node, solverListNode, holds SolverSetting rows followed
	 * by SolverSetSetting folders.
	 */
	SolverListSetting solverListSetting;
	BooleanSettingEditor overlapGivensSetting;
	/**
	 * KillerSetting validates the per-size cage ranges against killerCageRangeSetting.
	 * CageListSetting.setCagesData nulls this field while it rebuilds the list, so adding each row
	 * does not run a check of its own.
	 */
	KillerSetting killerSetting;
	KillerCageRangeSetting killerCageRangeSetting;
	CageListSetting cageListSetting;
	/** Tree node holding one CageRangeSetting per child */
	DefaultMutableTreeNode cageListNode;
	/**
	 * Parent of the solver rows and solver set folders. DifficultyItem.loadValues and
	 * DifficultySetting.resetToDefaults empty and refill it wholesale.
	 */
	DefaultMutableTreeNode solverListNode;
	/**
	 * Expert options checkbox. It is created first in the generator model because the constructors
	 * of CageListSetting, CageRangeSetting, SolverSetSetting, SolverSetting and the retry setting
	 * read its checkbox.
	 */
	ExpertSetting expertOptions;

	JComponent myButBar;
	Utils.HelpButton helpButton;
	JButton defaultsButton;
	JButton applyButton;
	/**
	 * Toggles infoText. It starts selected, matching the info area being visible when the dialog
	 * opens.
	 */
	JToggleButton infoButton;
	/**
	 * Shared info area that shows the selected row's description. The selection listener of each
	 * pane writes it, and setSubPaneComponent clears it.
	 */
	JTextArea infoText;

	/**
	 * The one live dialog. The constructor sets it and windowClosed clears it, so showPrefPane
	 * reuses a window until it has been disposed.
	 */
	private static PrefPane sPrefPane;

	/**
	 * One listener instance shared by any component whose events only need to mark the dialog
	 * modified.
	 */
	SetModifiedListener mSetModifiedListener;

	/**
	 * Tells the opened editor component to stop editing.
	 */
	HierarchyListener mCancelEditHierarchyListener;

	/**
	 * Look and feel chosen in the dialog that differs from the installed one. saveChanges sets it,
	 * Cancel and Apply clear it, and windowClosed installs it after the dialog is gone.
	 */
	LookAndFeel lafToSet;

	/**
	 * Non-null while a key stroke cell editor waits for a key. dispatchKeyEvent then hands every
	 * key event to that editor, and windowLostFocus cancels it.
	 */
	private KeyStrokeListCellEditor capturingKeyStrokeCellEditor;

	// Font style name suffixes, indexed by font style:
	static final String[] kStyleNames;

	/** Shared formatter for the cage sizes fields */
	static JFormattedTextField.AbstractFormatter cageSizesFormatter;

	static {
		// The UndoManager is built only to read its default limit.
		UndoManager manager = new UndoManager();
		defaultUndoLimit = Integer.valueOf(manager.getLimit());
		// Indexed by the font style masked with 3: PLAIN 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3. A
		// bold 12 pt Dialog font therefore prints as "Dialog Bold 12".
		kStyleNames = new String[]{"", " Bold", " Italic", " Bold Italic"};
	}

	/**
	 * Marks the dialog modified on action, change or item events. For item events only a selection
	 * counts, so a deselection on its own, such as the first half of a combo box switch, does not
	 * mark.
	 */
	class SetModifiedListener implements ActionListener, ChangeListener, ItemListener {
		public void actionPerformed(ActionEvent e) {
			setModified();
		}

		public void stateChanged(ChangeEvent e) {
			setModified();
		}

		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				setModified();
			}
		}
	}

	/**
	 * Brings the existing dialog forward while it is still displayable. Otherwise it builds a new
	 * one, whose constructor registers itself in sPrefPane and makes itself visible.
	 */
	public static void showPrefPane() {
		if(sPrefPane != null && sPrefPane.isDisplayable()) {
			sPrefPane.setVisible(true);
			sPrefPane.requestFocus();
		} else {
			sPrefPane = new PrefPane();
		}
	}

	/**
	 * Private, so new instances come only from showPrefPane. The two listeners are created before
	 * initComponents because getGeneralPane, which initComponents calls, attaches
	 * mCancelEditHierarchyListener to the general table.
	 */
	private PrefPane() {
		sPrefPane = this;
		// Closing the window only fires windowClosing, which decides whether to save, discard or
		// stay open, and disposes the dialog itself.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		mSetModifiedListener = new SetModifiedListener();

		// Added to every settings table. Without it in place before initComponents, the general
		// table built there would get no such listener.
		mCancelEditHierarchyListener = new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// Reacts when a table stops showing, loses displayability or is reparented. That
				// happens when the icon bar swaps panes, when a key bindings tab is switched away
				// and when the dialog closes. The open cell edit is cancelled, and the appearance
				// editor is hidden and detached from its property.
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
				// The general pane is already the top component from initComponents; going through
				// setSubPaneComponent again also clears infoText.
				setSubPaneComponent(getGeneralPane());
			}

			@Override
			public void windowClosing(WindowEvent evt) {
				// Asks only when the window is marked modified. Cancel, or closing the question
				// box, leaves the dialog open; Yes saves first; No discards. In every other case
				// the top pane is set to null, which cancels edits through the hierarchy listener,
				// and the dialog is disposed.
				if(WelvaVex.isWindowModified(PrefPane.this)) {
					int ans = JOptionPane.showConfirmDialog(PrefPane.this, "Save '" + getTitle() + "' before closing?", null, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if(ans == JOptionPane.CANCEL_OPTION)
						return;
					if(ans == JOptionPane.CLOSED_OPTION)
						return;
					if(ans == JOptionPane.YES_OPTION)
						saveChanges();
				}
				setSubPaneComponent(null);
				dispose();
			}

			@Override
			public void windowClosed(WindowEvent evt) {
				// Runs after dispose. It drops the singleton, stops listening to Prefs and
				// disposes the shared appearance editor. Only then does it install any pending
				// look and feel, once this dialog no longer exists.
				sPrefPane = null;
				removePrefsListeners();
				if(sAppearanceEditor != null && sAppearanceEditor.isDisplayable())
					sAppearanceEditor.dispose();
				sAppearanceEditor = null;
				if(lafToSet != null) {
					WelvaVex.setLookAndFeel(lafToSet);
					lafToSet = null;
				}
			}
		});

		setVisible(true);
	}

	/**
	 * Only the general and generator models listen to Prefs; the appearance and key binding models
	 * have no such listeners.
	 */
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
		// Lays out the dialog: the icon bar to the north, the split pane with the general pane
		// over infoText in the centre, and the button bar to the south. The initial size is
		// imposed after pack.
		ResourceBundle bundle = WelvaVex.resbundle;
		setTitle(bundle.getString("preferencesTitle"));
		final JComponent contentPane = (JComponent)getContentPane();
		contentPane.setLayout(new BorderLayout());

		myIconBar = Box.createHorizontalBox();

		ButtonGroup group = new ButtonGroup();
		MyIconButton button;
		// The first button starts selected because the general pane is the first top component.
		button = new MyIconButton("General", Utils.createImageIcon("images/preferences.png"), group);
		button.setSelected(true);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setSubPaneComponent(getGeneralPane());
				// helpButton is assigned further down, but this listener runs only on a click,
				// after initComponents has finished.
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
		minimumSize.width = Integer.MAX_VALUE;
		myIconBar.setMaximumSize(minimumSize);
		contentPane.add(myIconBar, BorderLayout.NORTH);

		infoText = new JTextArea();
		infoText.setEditable(false);
		infoText.setLineWrap(true);
		infoText.setWrapStyleWord(true);
		infoText.setFont(UIManager.getFont("TextField.font"));
		// One text line high. With a 12 pt font, the preferred and minimum size are 450 by 14
		// pixels, and pack and the split pane size the area from this.
		Dimension d = new Dimension(450, infoText.getFont().getSize() + 2);
		infoText.setPreferredSize(d);
		infoText.setMinimumSize(d);

		// Starts with the general pane on top; later switches go through setSubPaneComponent.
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
		// The selected icon is a darkened copy, and the pressed icon darkens that copy again, so
		// pressing looks darker than the selected state.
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

		// Apply saves everything. If a different look and feel was chosen, the pending choice is
		// dropped and the window is marked modified again, so Apply itself never installs it; a
		// later save recomputes lafToSet and closing installs it. saveChanges removed the Prefs
		// listeners, so they are added back for the still-open dialog.
		applyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveChanges();
				if(lafToSet != null) {
					WelvaVex.setWindowModified(PrefPane.this, true);
					lafToSet = null;
				}
				addPrefsListeners();
			}
		});

		infoButton.setSelected(true);

		infoButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A negative divider location makes JSplitPane go back to the components'
				// preferred sizes, so the info area returns at the height kept when it was hidden.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					infoText.setVisible(true);
					splitPane.setDividerLocation(-1);
				} else {
					// Read before hiding, while the area still has its laid-out height.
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
		
		// pack first lays out the components, then a fixed 600 by 450 size is imposed. The divider
		// sits at 90% of the height, and resize weight 1 gives any later extra height to the top
		// pane.
		pack();
		setSize(600, 450);
		splitPane.setDividerLocation(0.9d);
		splitPane.setResizeWeight(1d);

		setLocationRelativeTo(getOwner());
	}

	/**
	 * Marks the window modified, which windowClosing checks before asking to save. Every editing
	 * path in the dialog ends here.
	 */
	public void setModified() {
		WelvaVex.setWindowModified(this, true);
	}

	/**
	 * Removes the Prefs listeners first, so the editors are not notified while their own values
	 * are written, then saves each model that exists. The HashSet lets shared appearance leaves,
	 * such as the one cell font object under six folders, write their key only once. Listeners are
	 * not added back here: Apply does that, and OK closes the dialog. The method always returns
	 * true.
	 */
	public boolean saveChanges() {
		removePrefsListeners();
		if(myGeneralTableModel != null)
			myGeneralTableModel.saveToPrefs();
		if(myAppearanceTableModel != null) {
			myAppearanceTableModel.rootProperty.saveToPreferences(new HashSet<>());
			// After the display properties are written, grid views reload them, and a
			// GridDisplayProperties event tells other listeners.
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
		// A look and feel is queued only when the selected item loaded successfully and its class
		// differs from the installed one. Choosing the current one leaves lafToSet null.
		if(lafSetting != null) {
			LafItem choice = (LafItem)lafSetting.comboBox.getSelectedItem();
			if(choice != null) {
				if(choice.laf != null) {
					if(choice.laf.getClass() != UIManager.getLookAndFeel().getClass()) {
						lafToSet = choice.laf;
					}
				}
			}
		}
		// Holding Alt while saving also flushes Prefs.
		if((Utils.getCurrentModifiers() & ActionEvent.ALT_MASK) != 0) {
			Prefs.flush();
		}
		// Everything is saved, so closing no longer asks.
		WelvaVex.setWindowModified(this, false);
		return true;
	}

	/**
	 * Clearing the flag and the pending look and feel first means windowClosing does not ask to
	 * save and windowClosed installs nothing.
	 */
	public void cancelButtonActionPerformed(ActionEvent evt) {
		WelvaVex.setWindowModified(this, false);
		lafToSet = null;
		doDefaultCloseAction();
	}

	/**
	 * Saves and then closes; windowClosed installs any look and feel that saveChanges queued.
	 */
	public void okButtonActionPerformed(ActionEvent evt) {
		saveChanges();
		doDefaultCloseAction();
	}

	/**
	 * Builds every section first, so all models exist and all get reset, even those never opened.
	 * Alt-click also clears every stored preference before the models reset. Key binding tables
	 * cancel their editors first, so an open editor does not keep showing pre-reset keys. The
	 * dialog stays marked modified until it is saved or cancelled.
	 */
	public void defaultsButtonActionPerformed(ActionEvent evt) {
		setModified();
		getGeneralPane();
		getAppearancePane();
		getKeyBindingsPane();
		getGeneratorPane();
		removePrefsListeners();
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
			// An open key editor would otherwise still show the keys from before the reset.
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

	/**
	 * Replacing the top component detaches the previous pane, whose table then receives the
	 * hierarchy event that cancels editing. The info text is cleared because it described a row of
	 * the old pane.
	 */
	void setSubPaneComponent(JComponent pane) {
		splitPane.setTopComponent(pane);
		if(infoText != null)
			infoText.setText(null);
	}

	/**
	 * Built once. The table model creates the setting editors and loads them, and the table draws
	 * and edits the value column with SettingEditor's shared renderer and editor.
	 */
	JComponent getGeneralPane() {
		if(myGeneralPane == null) {
			myGeneralTableModel = new GeneralTableModel();
			myGeneralTable = new JTable(myGeneralTableModel);
			myGeneralTable.setShowGrid(false);
			myGeneralTable.setIntercellSpacing(new Dimension(0, 0));
			// Only whole rows are selectable; the row selection drives the info text.
			myGeneralTable.setCellSelectionEnabled(false);
			myGeneralTable.setColumnSelectionAllowed(false);
			myGeneralTable.setRowSelectionAllowed(true);
			myGeneralTable.setRowHeight(27);

			final TableCellRenderer renderer = myGeneralTable.getTableHeader().getDefaultRenderer();
			// Left-aligns the header text when the header renderer is a JLabel.
			if(renderer instanceof JLabel) {
				((JLabel)renderer).setHorizontalAlignment(SwingConstants.LEADING);
			}

			myGeneralTable.setDefaultRenderer(SettingEditor.class, SettingEditor.sTableCellRenderer);
			myGeneralTable.setDefaultEditor(SettingEditor.class, SettingEditor.sTableCellEditor);
			// Passes hasFocus as false, so the label column never paints a focus border.
			myGeneralTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer(){
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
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
					if(e.getValueIsAdjusting())
						return;
					// Minimum selection index, -1 when nothing is selected, in which case the info
					// text is cleared.
					final int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
					if(row >= 0) {
						// The model returns the same SettingEditor for both columns, so asking for
						// column 1 only follows the table's layout.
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
			if(d.height < 450)
				d.height = 450;
			myGeneralPane.setPreferredSize(d);
			d.height = 100;
			myGeneralPane.setMinimumSize(d);
			d.height = Integer.MAX_VALUE;
			myGeneralPane.setMaximumSize(d);
			myGeneralTable.addHierarchyListener(mCancelEditHierarchyListener);
			// Starts listening to Prefs right after the model has loaded its values.
			myGeneralTableModel.addPrefsListeners();
		}
		return myGeneralPane;
	}

	/**
	 * Section toggle with its text centred under the icon and a darkened pressed icon. Because it
	 * adds itself to myIconBar and to the group in the constructor, the creation order fixes the
	 * bar order and only one section is selected at a time.
	 */
	class MyIconButton extends JToggleButton {

		MyIconButton(String text, ImageIcon icon, ButtonGroup buttonGroup) {
			super(text, icon);
			setPressedIcon(Utils.createDarkenedImageIcon(icon));
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setIconTextGap(0);
			myIconBar.add(this);
			buttonGroup.add(this);
		}
	}

  /**
   * Expert options checkbox stored under "generator-expert". Toggling it enables or disables every
   * setting in its own tree node, such as the retry delay. Other editors read its checkbox
   * directly or listen for its "setting" events.
   */
  class ExpertSetting extends BooleanSettingEditor {
    ExpertSetting() {
      super("Expert options", "generator-expert", "Unlock expert options");
      addDefaultsButton();
      mInfoText = "Expert options. Use with caution!";
    }
    public void itemStateChanged(ItemEvent e) {
      super.itemStateChanged(e);
      boolean b = checkBox.isSelected();
      // myNode is assigned by the GeneratorTreeModel constructor after all editors are built, so
      // item events before that skip the loop.
      if (myNode!=null) {
        Enumeration<?> en = myNode.children();
        while (en.hasMoreElements()) {
          SettingEditor setting = (SettingEditor)(
              (DefaultMutableTreeNode)en.nextElement()).getUserObject();
          setting.setEnabled(b);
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
			// Always -1, so callers of getEditingRow treat no row as edited, even while the
			// invisible button editor is installed.
			return -1;
		}

		/**
		 * Returns the row actually being edited.
		 */
		public int peekEditingRow() {
			// JTable's editingRow field, untouched by the override above;
			// AppearancePropertyCellEditor uses it to expand a clicked folder row.
			return editingRow;
		}
	}
  /**
   * Tree column renderer for the generator tree: no folder or leaf icons and no selection border.
   * A node whose user object is itself a TreeCellRenderer, such as a CageRangeSetting, draws its
   * own cell; any other node shows its user object's toString in the default label.
   */
  static class SettingsTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer {
    SettingsTreeCellRenderer() {
      super();
      setClosedIcon(null);
      setOpenIcon(null);
      setLeafIcon(null);
      setBorderSelectionColor(null);
    }
    public Component getTreeCellRendererComponent(
        JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      if (value instanceof DefaultMutableTreeNode) {
        value = ((DefaultMutableTreeNode)value).getUserObject();
      }
      // Hands over the user object, not the tree node, as the value.
      if (value instanceof TreeCellRenderer) {
        return ((TreeCellRenderer)value).getTreeCellRendererComponent(
            tree, value, sel, expanded, leaf, row, hasFocus);
      } else {
        return super.getTreeCellRendererComponent(
            tree, value, sel, expanded, leaf, row, hasFocus);
      }
    }
  }

  class MenuKeysTreeTable extends JTreeTable
  {
    /**
     * Each instance gets its own KeyStrokeListCellEditor, so the Menus and Grid tables capture
     * keys independently. Rows are at least 19 pixels high.
     */
    MenuKeysTreeTable(MenuKeysTreeModel model)
    {
      super(model);

      // Enforce a minimum row height.
      if (getRowHeight() < 19) {
        setRowHeight(19);
      }

      // A list of KeyStrokes is a single Object.

      setDefaultRenderer(
        Prefs.KeyStrokeList.class, new KeyStrokeListCellRenderer());

      setDefaultEditor(
        Prefs.KeyStrokeList.class, new KeyStrokeListCellEditor());
    }
  }

    /**
     * Built once. The values in column 1 are the AppearanceProperty nodes themselves, drawn by a
     * preview renderer and edited through an invisible button that opens the shared appearance
     * editor.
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
                    // Reads the first selected tree row and looks up column 1 through the table
                    // model; -1, meaning no selection, clears the info text.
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
            myAppearanceTable.addHierarchyListener(mCancelEditHierarchyListener);
        }
        return myAppearancePane;
    }

    /**
     * Three tabs: the main menu bar tree, the grid cell popup menu tree and the flat key list. The
     * hierarchy listener on each table cancels edits when its tab is hidden, the section is
     * swapped or the dialog closes.
     */
    JComponent getKeyBindingsPane() {
        if (myKeyBindingsPane == null) {
            JTabbedPane tabPanel = new JTabbedPane();
            myKeyBindingsPane = tabPanel;
            // Built over the main menu bar that DocFrame keeps in a static field.
            myMenuKeysTableModel = new MenuKeysTreeModel(DocFrame.sMainMenuBar);
            myMenuKeysTable = new MenuKeysTreeTable(myMenuKeysTableModel);
            myMenuKeysScrollPane = new JScrollPane(myMenuKeysTable,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            tabPanel.addTab("Menus", myMenuKeysScrollPane);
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
     * Losing focus while a key is being captured cancels the capture, so later key events no
     * longer go to the editor.
     */
    public void windowLostFocus(WindowEvent e) { // -- cancels while widget being edited
        if (capturingKeyStrokeCellEditor != null)
            capturingKeyStrokeCellEditor.cancelCellEditing();
        super.windowLostFocus(e);
    }

    /**
     * While a capture is active, every key event goes to that editor, which consumes it, instead
     * of the dialog's own handling.
     */
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (capturingKeyStrokeCellEditor != null)
            return capturingKeyStrokeCellEditor.dispatchKeyEvent(e); // -- intercepts everything
        return super.dispatchKeyEvent(e);
    }

    /**
     * Builds readable key text: the modifiers text and a space, then "released " plus the key name
     * for release strokes, the key name for press strokes, or "typed " plus the character. Ctrl+S
     * pressed gives "Ctrl S", released gives "Ctrl released S", and a typed 'a' without modifiers
     * gives "typed a". The names come from KeyEvent and follow the platform.
     */
    public static String keyToolTipText(KeyStroke k) {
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
                throw new IllegalArgumentException();
        }
        return r.toString();
    }

    /**
     * Null detaches the current property, retitles the editor "No property" and clears its
     * selection, but keeps the window. Otherwise the editor is made on first use. Only when a
     * different property is chosen does the old one stop listening, the editor show the new value
     * and the new property start listening. Choosing the same property again leaves the editor
     * untouched.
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
            if (curAppearanceProperty != appearanceProperty) {
                if (curAppearanceProperty != null)
                    sAppearanceEditor.removeChangeListener(curAppearanceProperty);
                sAppearanceEditor.setTitle(appearanceProperty.mDisplayName);
                sAppearanceEditor.setSelectedObject(appearanceProperty.mProperty);
                sAppearanceEditor.addChangeListener(curAppearanceProperty = appearanceProperty);
            }
        }
    }

    /**
     * Built once. Creating the model builds every generator editor and loads its preferences. Both
     * columns use SettingEditor rendering. The tree column also uses SettingsTreeCellRenderer and
     * SettingsTreeTableCellEditor, so rows such as cage ranges can be edited inside it. Dragging
     * and dropping solvers goes through MySolverListTransferHandler.
     */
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
            // TreeTableModel.class is the declared class of column 0, so this editor serves the
            // tree column.
            myGeneratorTable.setDefaultEditor(TreeTableModel.class, sc);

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
            myGeneratorTreeModel.addPrefsListeners();

            // The handler both exports selected solver rows and accepts dropped solvers.
            myGeneratorTable.setTransferHandler(new MySolverListTransferHandler());
            myGeneratorTable.setDragEnabled(true);
        }
        return myGeneratorPane;
    }
  
  /**
   * Slider whose tooltip reads 0 as "squares only", 1 to 99 as a percentage such as "40%", and 100
   * or more as "any shape".
   */
  class CompactnessSetting extends SliderSettingEditor {
    
    CompactnessSetting( String title, String key, int defaultValue ) {
      super( title, key, defaultValue );
    }
    protected void setupToolTip() {
      String tip = (value > 0)?
          ((value < 100)?""+value+"%" : "any shape")
        : "squares only";
      slider.setToolTipText(tip);
    }
  }

  /**
   * Retry delay slider stored under "generate-retry" with default 20. Values below 100 show as
   * "N%" and 100 shows as "unlimited".
   */
  class GenerateRetrySetting extends SliderSettingEditor {
    GenerateRetrySetting() {
      super("Retry delay:", "generate-retry", 20);
      mInfoText = "The generator will retry with another grid after this delay. "+
          "Set to maximum for unlimited delay.";
    }
    protected void setupToolTip() {
      String tip = (value < 100)? ""+value+"%" : "unlimited";
      slider.setToolTipText(tip);
    }
  }

  /**
   * Checkbox setting stored through DocFrame.setBooleanProperty under its key instead of by the
   * base class.
   */
  static class BooleanDocSetting extends BooleanSettingEditor {
    public BooleanDocSetting(String title, String key, String text) {
      super(title, key, text);
      addDefaultsButton();
    }
    public void saveToPrefs() {
      DocFrame.setBooleanProperty(mKey, checkBox.isSelected());
    }
  }
  /**
   * Tree model of the Generator pane, whose node user objects are SettingEditors shown in both
   * columns. The root's children, in order, are: generate at start; difficulty, with guesses,
   * singles bottleneck and the solvers list below it; the givens folder; the jigsaw folder; the
   * killer folder; and expert options.
   */
  class GeneratorTreeModel extends AbstractTreeTableModel implements TreeTableModel {
    // Names of the columns.
    final String[] cNames = {" Setting", " Value"};
    /**
     * Column 0 is declared as TreeTableModel, so JTreeTable draws the tree there; column 1 as
     * SettingEditor, for the shared renderer and editor.
     */
    final Class[] cTypes = {TreeTableModel.class, SettingEditor.class};

    GeneratorTreeModel() {
      // Plain root node whose own user object is null.
      super( new DefaultMutableTreeNode() );
      DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getRoot();
      ResourceBundle resBundle = WelvaVex.getResBundle();
      
      // Created first, because constructors further down read expertOptions.checkBox.
      expertOptions = new ExpertSetting();
      BooleanDocSetting generateAtStart = new BooleanDocSetting(
        null, "generateAtStart", resBundle.getString("generateAtStartName") );
      // allowsChildren false makes this node a leaf.
      DefaultMutableTreeNode doc = new DefaultMutableTreeNode(generateAtStart, false);
      rootNode.add(doc);

      // "Any" has a null value and is a plain ChoiceItem, so it carries no generator settings. The
      // other items point at XML resources next to AbstractSolver, and index 0 is the default.
      difficultySetting = new DifficultySetting(
          new ChoiceSettingEditor.ChoiceItem[] {
            new ChoiceSettingEditor.ChoiceItem(null, "Any"),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorSuperEasy.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorVeryEasy.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorEasy.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorMedium.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorHard.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorVeryHard.xml")),
            new DifficultyItem(AbstractSolver.class.getResource("GeneratorInsane.xml")),
          }, 0);
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(difficultySetting);
      rootNode.add(node);

      // Guesses range over 0 to 50, with a default of 0 to 20.
      guessesSetting = new RangeSettingEditor("Number of guesses:", "guesses", 0, 50, 0, 20);
      guessesSetting.mInfoText = "Range for guesses made by recursive solver. "+
          "Usually the lower, the easier; the higher, the harder.";
      node.add(new DefaultMutableTreeNode(guessesSetting, false));
      
      singlesBottleneckSetting = new SliderSettingEditor("Singles bottleneck:", "bottleneck-singles", 0, 0, 10);
      singlesBottleneckSetting.mInfoText = "For easy grids only. Minimum number of singles at each step. "+
          "The higher, the easier. Set to zero for any difficulty.";
      node.add(new DefaultMutableTreeNode(singlesBottleneckSetting, false));

      // Solvers node; its rows are added by DifficultyItem.loadValues when a difficulty is
      // selected.
      solverListSetting = new SolverListSetting();
      solverListNode = new DefaultMutableTreeNode(solverListSetting);
      node.add(solverListNode);
      
      SettingEditor setting;
      
      // Key-less SettingEditor acting as a folder label with a defaults button.
      setting = new SettingEditor("Givens", null);
      node = new DefaultMutableTreeNode(setting);
      setting.addDefaultsButton();
      setting.mInfoText = "Used only when generating grids with givens. "+
          "Unused for Killer and Greater/less than variants";
      rootNode.add(node);
      // The two-argument form enables every known symmetry.
      SymmetriesSetting s = new SymmetriesSetting("Symmetries:", "givens.symmetries");
      node.add(new DefaultMutableTreeNode(s, false));
      s.mInfoText = "The generator chooses one the selected symmetries "+
          "to place the givens.";

      // Range in percent of the cell count, default 15% to 40%; with 81 cells that is 12 to 32
      // givens.
      givensSetting = new CellsRangeSetting("Number of givens:", "givens", 15, 40);
      node.add(new DefaultMutableTreeNode(givensSetting, false));
      givensSetting.mInfoText = "Range for givens based on the number of cells.";

      overlapGivensSetting = new BooleanSettingEditor("Overlapping grids:",
              "givens.not-in-overlaps",
              "No givens in overlapping cells");
      node.add(new DefaultMutableTreeNode(overlapGivensSetting, false));
      overlapGivensSetting.addDefaultsButton();
      overlapGivensSetting.mInfoText = "Used only for overlapping variants. Clueless "+
          "variants will never have givens in the clueless cells whichever this setting.";

      setting = new SettingEditor("Jigsaw template", null);
      node = new DefaultMutableTreeNode(setting);
      setting.addDefaultsButton();
      setting.mInfoText = "Used only when generating jigsaw variants.";
      rootNode.add(node);

      // Jigsaw symmetries are limited to this enabled set. Symmetry 0 keeps its button but is
      // removed from the defaults, so a reset or an empty preference leaves it unselected.
      MyBitSet symmetries = new MyBitSet(63);
      s = new SymmetriesSetting("Symmetries:", "jigsaw.symmetries", symmetries);
      node.add(new DefaultMutableTreeNode(s, false));
      s.mDefaultSymmetries.remove(0);
      s.mInfoText = "The generator chooses one the selected symmetries "+
          "to layout the jigsaw pieces. Only simple symmetries are "+
          "available for jigsaw.";

      CompactnessSetting c = new CompactnessSetting("Compactness:", "jigsaw.compactness", 40);
      node.add(new DefaultMutableTreeNode(c, false));
      c.mInfoText = "Controls the compactness of jigsaw pieces, the maximum allowed difference "+
          "between length and width. "+
          "Decrease to get more compact pieces. "+
          "Increase to allow longer, thinner pieces. "+
          "eg a piece which boundary is 1x9 or 2x7 cells is not used when the compactness is 40%.";

      // killerCageRangeSetting has to exist before KillerSetting, whose constructor registers on
      // it for "cageSizes" events.
      killerCageRangeSetting = new KillerCageRangeSetting();
      cageListSetting = new CageListSetting();
      killerSetting = new KillerSetting();
      node = new DefaultMutableTreeNode(killerSetting);
      rootNode.add(node);
      symmetries = new MyBitSet(511);
      s = new SymmetriesSetting("Symmetries:", "killer.symmetries", symmetries);
      node.add(new DefaultMutableTreeNode(s, false));
      s.mInfoText = "The generator chooses one the selected symmetries "+
          "to layout the cages.";

      c = new CompactnessSetting("Compactness:", "killer.compactness", 50);
      node.add(new DefaultMutableTreeNode(c, false));
      c.mInfoText = "Controls the compactness of cages, the maximum allowed difference "+
          "between length and width. "+
          "Decrease to get more compact cages. "+
          "Increase to allow longer, thinner cages. "+
          "eg a cage of 7 cells which boundary is 1x7 or 2x6 cells is not used when the compactness is 50%.";

      // Default range 0 to 0, which leaves diagonal cages disabled.
      CellsRangeSetting crs = new CellsRangeSetting("Diagonal connections:", "killer.diagonal-cages", 0, 0);
      node.add(new DefaultMutableTreeNode(crs, false));
      crs.mInfoText = "Range for diagonal cages connecting through corners. "+
          "Set the maximum to 0 to disable diagonal cages.";

      node.add(new DefaultMutableTreeNode(killerCageRangeSetting, false));

      // Its CageRangeSetting children are created when the enumeration below calls
      // cageListSetting.initWithPrefs.
      cageListNode = new DefaultMutableTreeNode(cageListSetting);
      node.add(cageListNode);

      node = new DefaultMutableTreeNode(expertOptions);
      rootNode.add(node);
      setting = new GenerateRetrySetting();
      node.add(new DefaultMutableTreeNode(setting, false));
      // Starts enabled only if expert options are on; ExpertSetting toggles it afterwards.
      setting.setEnabled(expertOptions.checkBox.isSelected());

      // Changes to these four editors mark the selected difficulty item as changed through
      // DifficultySetting.propertyChange.
      guessesSetting.addPropertyChangeListener("setting", difficultySetting);
      singlesBottleneckSetting.addPropertyChangeListener("setting", difficultySetting);
      solverListSetting.addPropertyChangeListener("setting", difficultySetting);
      givensSetting.addPropertyChangeListener("setting", difficultySetting);

      // Dialog-level listener: marks the dialog modified and, when the info area is shown and the
      // changed setting's row is selected, refreshes its info text.
      PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange( final PropertyChangeEvent ev ) {
          setModified();
          if (infoText==null) return;
          Object obj = ev.getSource();
          if (!(obj instanceof SettingEditor)) return;
          if (!infoText.isVisible()) return;
          SettingEditor setting = (SettingEditor)obj;
          int row = setting.getRow();
          if (row>=0 && myGeneratorTable.isRowSelected(row)) {
            infoText.setText(setting.getInfoText());
          }
        }
      };
      
      // Settings below the solver list node report only to the solver list, not to the dialog
      Enumeration<?> en = rootNode.depthFirstEnumeration();
      // The depth-first enumeration is postorder, so children are initialised before their
      // parents, for example guesses before difficulty. Each editor gets its node, loads its
      // preferences and receives the dialog listener, the solvers node included.
      while (en.hasMoreElements()) {
        node = (DefaultMutableTreeNode)en.nextElement();
        Object obj = node.getUserObject();
        if (obj instanceof SettingEditor) {
          final SettingEditor theSetting = (SettingEditor)obj;
          theSetting.myNode = node;
          theSetting.initWithPrefs();
          if (node==solverListNode || !node.isNodeAncestor(solverListNode)) {
            theSetting.addPropertyChangeListener("setting", listener);
          }
        }
      }
    }
    public int getChildCount(Object node) {
      return ((TreeNode)node).getChildCount();
    }
    public Object getChild(Object node, int index) {
      return ((TreeNode)node).getChildAt(index);
    }
    public boolean isLeaf(Object node) {
      return ((TreeNode)node).isLeaf();
    }
    /**
     * A null parent or child gives -1, as TreeModel expects for a missing child.
     */
    public int getIndexOfChild(Object parent, Object child) {
      if ((parent==null)||(child==null)) {
        return -1;
      } else {
        return ((TreeNode)parent).getIndex((TreeNode)child);
      }
    }

    /**
     * Returns the number of columns in this model.
     */
    public int getColumnCount() {
      return cNames.length;
    }
    /**
     * Returns the name of a column in this model.
     */
    public String getColumnName(int column) {
      return cNames[column];
    }
    /**
     * Returns the class of a column in this model.
     */
    public Class getColumnClass(int column) {
      return cTypes[column];
    }
    /**
     * Returns the value of the specified column of the specified row.
     */
    public Object getValueAt(Object node, int column) {
      // Both columns return the user object; the tree column draws it through
      // SettingsTreeCellRenderer.
      DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
      Object value = treeNode.getUserObject();
      return value;
    }
    /**
     * Setter that does nothing (the method is here only because it is
     *   part of TreeTableModel specifications)
     */
    public void setValueAt(Object value, Object node, int column) {}
    
    /**
     * Delegates per column to the SettingEditor; nodes without one, such as the root, are
     * read-only.
     */
    public boolean isCellEditable(Object node, int column) {
      DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;
      Object value = treeNode.getUserObject();
      if (value instanceof SettingEditor) {
        return ((SettingEditor)value).isCellEditable(column);
      }
      return false;
    }

    public void saveToPrefs() {
      // Visits every node, children before parents.
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).saveToPrefs();
        }
      }
    }
    public void resetToDefaults() {
      // Only the root's direct children are reset here, unlike saveToPrefs and the listener
      // methods, which visit every node.
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).children();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).resetToDefaults();
        }
      }
    }
    public void addPrefsListeners() {
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).addPrefsListeners();
        }
      }
    }
    public void removePrefsListeners() {
      Enumeration<?> en = ((DefaultMutableTreeNode)getRoot()).depthFirstEnumeration();
      while (en.hasMoreElements()) {
        Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
        if (obj instanceof SettingEditor) {
          ((SettingEditor)obj).removePrefsListeners();
        }
      }
    }
  }

  /**
   * Editor for the generator tree column. A mouse press on a row whose user object is a
   * TreeCellEditor, landing at or to the right of the row's label, edits that setting in place.
   * Any other start returns the tree itself, keeping the tree's own click handling.
   */
  static class SettingsTreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    TreeCellEditor curSetting;
    
    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected, int row, int column) {
      JTreeTable.TreeTableCellRenderer tree = ((JTreeTable)table).getTree();
      tree.visibleRow = 0;
      // The tree is drawn disabled for cells the model will not edit.
      tree.setEnabled(table.isCellEditable(row, column));
      if (value instanceof TreeCellEditor) {
        curSetting = (TreeCellEditor)value;
        SettingEditor setting = (SettingEditor)value;
        // Only mouse-started editing is considered; keyboard starts fall through to the tree.
        AWTEvent ev = EventQueue.getCurrentEvent();
        if (ev instanceof MouseEvent) {
          MouseEvent mev = (MouseEvent)ev;
          if (curSetting.isCellEditable(mev)) {
            Rectangle rect = tree.getPathBounds(setting.getTreePath());
            // Clicks on the expand handle, left of the label, go to the tree instead.
            if (mev.getX()>=rect.x) {
              boolean expanded = tree.isExpanded(row);
              boolean leaf = setting.myNode.isLeaf();
              return curSetting.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
            }
          }
        }
      }
      curSetting = null;
      return tree;
    }
    /**
     * Always null; GeneratorTreeModel.setValueAt ignores values anyway.
     */
    public Object getCellEditorValue() {
      return null;
    }
    public boolean stopCellEditing() {
      // If the in-place setting refuses to stop, editing goes on.
      if (curSetting!=null && !curSetting.stopCellEditing()) {
        return false;
      }
      boolean b = super.stopCellEditing();
      curSetting = null;
      return b;
    }
    public void cancelCellEditing() {
      if (curSetting!=null) curSetting.cancelCellEditing();
      super.cancelCellEditing();
      curSetting = null;
    }
  }

    /** Setting with one toggle button per enabled symmetry */
    static class SymmetriesSetting extends SettingEditor {
        /**
         * Buttons exist only for the symmetries in this set.
         */
        final MyBitSet mEnabledSymmetries;
        /**
         * Defaults start as the enabled set; callers may remove entries, as the jigsaw setting
         * does.
         */
        final MyBitSet mDefaultSymmetries;
        /**
         * Current selection, loaded and saved as an int mask.
         */
        final MyBitSet mSymmetries;
        final ActionListener symActionListener;

        SymmetriesSetting(String label, String key) {
            // Enables all symmetries: with n entries in SymmetriesInfos the mask is (1 << n) - 1,
            // for example 511 for nine.
            this(label, key, new MyBitSet((1 << MyTransform.SymmetriesInfos.length) - 1));
        }

        SymmetriesSetting(String label, String key, MyBitSet mEnabledSymmetries) {
            super(label, key);
            this.mEnabledSymmetries = mEnabledSymmetries;
            mDefaultSymmetries = (MyBitSet) mEnabledSymmetries.clone();
            mSymmetries = (MyBitSet) mEnabledSymmetries.clone();
            // Handles each symmetry button. Alt-click selects only that symmetry; a plain click
            // adds or removes it, but removing the last selected one is undone and the button
            // re-selected.
            symActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    JToggleButton source = (JToggleButton) event.getSource();
                    Integer symmetryIdx = (Integer) source.getClientProperty("symmetryIdx");
                    if (symmetryIdx != null) {
                        // Alt-click selects only this symmetry
                        if ((event.getModifiers() & 8) != 0) {
                            SymmetriesSetting.this.mSymmetries.clear();
                            SymmetriesSetting.this.mSymmetries.add(symmetryIdx);
                            SymmetriesSetting.this.setupWithSetting();
                        } else if (source.isSelected()) {
                            SymmetriesSetting.this.mSymmetries.add(symmetryIdx);
                        } else {
                            SymmetriesSetting.this.mSymmetries.remove(symmetryIdx);
                            // Keep at least one symmetry selected
                            if (SymmetriesSetting.this.mSymmetries.isEmpty()) {
                                SymmetriesSetting.this.mSymmetries.add(symmetryIdx);
                                source.setSelected(true);
                            }
                        }
                    }
                }
            };
            Dimension dimension = new Dimension(29, 29);
            Border border = BorderFactory.createEmptyBorder();
            // Walks the set bits from the lowest; next returns -1 after the last one.
            for (int idx = this.mEnabledSymmetries.lowest(); idx >= 0; idx = this.mEnabledSymmetries.next(idx
                    + 1)) {
                MyTransform.SymmetryInfo info = MyTransform.SymmetriesInfos[idx];
                JToggleButton button = new JToggleButton(info.getUnselectedIcon(), true);
                button.setSelectedIcon(info.getSelectedIcon());
                button.setPressedIcon(info.getPressedIcon());
                button.setToolTipText(info.getDisplayName());
                // Stores the symmetry index on the button, so the listener and setupWithSetting
                // can map it back to mSymmetries.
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

        /**
         * Makes every symmetry button's selected state match mSymmetries.
         */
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

        /**
         * Keeps only the enabled bits; an empty result falls back to the defaults and drops the
         * stored key. With enabled 0b111 and default 0b110, a stored 0b1000 masks to 0 and becomes
         * 0b110, while a stored 0b011 stays 0b011.
         */
        public void initWithPrefs() {
            int enabledMask = mEnabledSymmetries.intValue();
            int defaultMask = mDefaultSymmetries.intValue() & enabledMask;
            int value = Prefs.getInt(mKey, defaultMask) & enabledMask;
            if (value == 0) {
                value = defaultMask;
                Prefs.remove(mKey);
            }
            mSymmetries.setSet(value);
            setupWithSetting();
        }

        /**
         * Stores only a non-empty selection that differs from the default and removes the key
         * otherwise, so the next initWithPrefs yields the default.
         */
        public void saveToPrefs() {
            int enabledMask = mEnabledSymmetries.intValue();
            int defaultMask = mDefaultSymmetries.intValue() & enabledMask;
            int value = mSymmetries.intValue() & enabledMask;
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
        /**
         * Add button, hidden until the row is selected or expanded.
         */
        JButton addBut;

        /**
         * Key-less folder editor for the per-size cage ranges, whose children are rebuilt from the
         * "killer.cages-per-cells" int array. It is enabled only with expert options and follows
         * their later toggles.
         */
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
                    // Any open editor is cancelled before the tree changes structure.
                    if (PrefPane.this.myGeneratorTable.isEditing()) {
                        TableCellEditor cellEditor = PrefPane.this.myGeneratorTable.getCellEditor();
                        if (cellEditor != null) {
                            cellEditor.cancelCellEditing();
                        }
                    }
                    // The new row has range 0 to 100 and no sizes. It is added at the end and
                    // reported to the model, then the tree expands, selects and starts editing it
                    // so sizes can be typed.
                    CageRangeSetting setting = new CageRangeSetting();
                    setting.setCageSizes(new MyBitSet());
                    setting.myNode = new DefaultMutableTreeNode(setting, false);
                    PrefPane.this.cageListNode.add(setting.myNode);
                    PrefPane.this.myGeneratorTreeModel.didInsert(PrefPane.this.cageListNode, setting.myNode);
                    TreePath treePath = setting.getTreePath();
                    JTree tree = PrefPane.this.myGeneratorTable.getTree();
                    tree.expandPath(treePath);
                    tree.setSelectionPath(treePath);
                    tree.startEditingAtPath(treePath);
                }
            });
            addDefaultsButton();
            setEnabled(PrefPane.this.expertOptions.checkBox.isSelected());
            PrefPane.this.expertOptions.addPropertyChangeListener("setting", this);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The add and defaults buttons show on a selected or expanded row.
            boolean showButtons = isSelected;
            if (!showButtons) {
                showButtons = PrefPane.this.myGeneratorTable.getTree().isExpanded(row);
            }
            addBut.setVisible(showButtons);
            defaultsBut.setVisible(showButtons);
            return this;
        }

        /** Rebuilds the cage range nodes from pairs of (sizes mask, min << 8 | max) */
        private void setCagesData(int[] data) {
            // Rebuilds the rows from pairs of (sizes mask, min << 8 | max). For example {12, 2600}
            // gives one row for sizes {2,3} with range 10 to 40, since 12 has bits 2 and 3 and
            // 2600 is 10 << 8 | 40. killerSetting is nulled meanwhile, so setCageSizes on each new
            // row skips the check, which runs once at the end. A trailing odd entry is ignored.
            KillerSetting savedKillerSetting = PrefPane.this.killerSetting;
            PrefPane.this.killerSetting = null;
            PrefPane.this.cageListNode.removeAllChildren();
            int count = data.length / 2;
            int pos = 0;
            for (int n = 0; n < count; n++) {
                MyBitSet set = new MyBitSet(data[pos++]);
                int range = data[pos++];
                CageRangeSetting setting = new CageRangeSetting(range >> 8 & 0xff, range & 0xff);
                setting.setCageSizes(set);
                setting.myNode = new DefaultMutableTreeNode(setting, false);
                PrefPane.this.cageListNode.add(setting.myNode);
            }
            if (PrefPane.this.myGeneratorTreeModel != null) {
                PrefPane.this.myGeneratorTreeModel.didReplaceChildren(PrefPane.this.cageListNode);
            }
            PrefPane.this.killerSetting = savedKillerSetting;
            if (PrefPane.this.killerSetting != null) {
                PrefPane.this.killerSetting.checkSettings();
            }
        }

        public void initWithPrefs() {
            // Uses the stored array, or DLXPolyomino's default when none is stored.
            setCagesData((int[]) Prefs.get("killer.cages-per-cells", DLXPolyomino.defaultKillerData));
        }

        /**
         * Packs each row back into two ints: the sizes mask, then (min & 0xff) << 8 | (max &
         * 0xff), so min 10 and max 40 become 2600. Shift binds tighter than & and |.
         */
        public void saveToPrefs() {
            int childCount = PrefPane.this.cageListNode.getChildCount();
            int[] data = new int[2 * childCount];
            int pos = 0;
            for (int n = 0; n < childCount; n++) {
                CageRangeSetting setting = (CageRangeSetting) ((DefaultMutableTreeNode) PrefPane.this.cageListNode.getChildAt(n))
                        .getUserObject();
                MyBitSet value = (MyBitSet) setting.sizesField.getValue();
                data[pos++] = value.intValue();
                int range = (setting.min & 0xff) << 8 | setting.max & 0xff;
                data[pos++] = range;
            }
            Prefs.put("killer.cages-per-cells", data);
        }

        public void resetToDefaults() {
            setCagesData(DLXPolyomino.defaultKillerData);
        }

        /**
         * Expert toggles enable or disable the folder and every cage row; the event then reaches
         * the base handler.
         */
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getSource() == PrefPane.this.expertOptions) {
                boolean selected = PrefPane.this.expertOptions.checkBox.isSelected();
                setEnabled(selected);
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
        /**
         * Panel shown in the tree column: the sizes field followed by a "cells:" label. The value
         * column shows the inherited range sliders.
         */
        JPanel treeCellRenderer;
        /**
         * Its value is a MyBitSet of cage sizes, parsed and printed by the shared formatter.
         */
        JFormattedTextField sizesField;

        CageRangeSetting() {
            // New rows default to 0% to 100%.
            this(0, 100);
        }

        CageRangeSetting(int min, int max) {
            super(null, null, min, max);
            addRemoveButton();
            removeBut.setToolTipText("Remove this range");
            // The first instance creates the formatter that all instances share.
            if (PrefPane.cageSizesFormatter == null) {
                // Parses and formats sizes such as "2;4" or "3-6"
                PrefPane.cageSizesFormatter = new JFormattedTextField.AbstractFormatter() {
                    // Parses tokens split on spaces, minus signs and separators. Numbers above 10
                    // fail, and a minus between two numbers fills the range; a leading minus
                    // starts from 0, so "-3" gives {0,1,2,3}, while "5-3" fails as a bad range. A
                    // third separator in a row, a third minus in a row, or a separator right after
                    // a minus fails. Null or empty text gives an empty set. The error offset is
                    // the length of the text before the failing token.
                    public Object stringToValue(String text) throws ParseException {
                        MyBitSet set = new MyBitSet();
                        if (text != null && text.length() != 0) {
                            int errorOffset = 0;
                            int lastNumber = -1;
                            try {
                                // The final true makes the tokenizer return the delimiters as
                                // tokens, so separators and minus signs can be counted.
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
                                            if (separatorCount++ > 1) {
                                                throw new Exception("Too many separators");
                                            }
                                            break;
                                        case '-':
                                            if (minusCount++ > 1) {
                                                throw new Exception("Too many minus");
                                            }
                                            break;
                                        default:
                                            {
                                                // Text such as "a" raises NumberFormatException,
                                                // reported as "Not a number".
                                                int number = Integer.parseInt(token);
                                                if (number > 10) {
                                                    throw new Exception("Number should be <= 10");
                                                }
                                                if (minusCount != 0) {
                                                    if (lastNumber >= number) {
                                                        throw new Exception("Bad range");
                                                    }
                                                    // Fills the sizes strictly between the previous
                                                    // number and this one; "3-6" adds 4 and 5 here, 6
                                                    // just below, and 3 was added earlier.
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
                                    errorOffset += token.length();
                                    tokenIndex++;
                                }
                                // A trailing minus opens the range upwards
                                if (minusCount != 0) {
                                    // For example, "7-" gives {7,8,9,10} and a lone "-" gives 0..10.
                                    // The loop stops at 10.
                                    for (int size = lastNumber + 1; size <= 10; size++) {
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

                    // Prints a run of more than two consecutive sizes as a range, so {3,4,5}
                    // becomes "3-5". Anything else becomes a semicolon list: {3,4} gives "3;4" and
                    // {2,4,5} gives "2;4;5". Empty sets and non-MyBitSet values print as "".
                    public String valueToString(Object value) throws ParseException {
                        if (value instanceof MyBitSet) {
                            MyBitSet set = (MyBitSet) value;
                            if (!set.isEmpty()) {
                                StringBuffer buffer = new StringBuffer();
                                int count = set.count();
                                int lowest = set.lowest();
                                int highest = set.highest();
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
                        return "";
                    }
                };
            }
            // Null-layout panel used both as the tree cell renderer and as the in-place editor.
            treeCellRenderer = new JPanel((LayoutManager) null) {
                public void doLayout() {
                    // Places the visible children left to right, 5 px apart, each at its preferred
                    // size and centred vertically.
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

                // Width sums the visible preferred widths plus 5 px between them; height is the
                // tallest child.
                public Dimension getPreferredSize() {
                    int width = 0;
                    int height = 0;
                    Component[] components = getComponents();
                    for (int n = 0; n < components.length; n++) {
                        Component component = components[n];
                        if (component.isVisible()) {
                            Dimension preferredSize = component.getPreferredSize();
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
            // Runs the setup that the super constructor's call skipped.
            setupWithSetting();
            setEnabled(PrefPane.this.expertOptions.checkBox.isSelected());
        }

        /**
         * Removing a row changes the per-size totals, so the killer check runs again and the
         * dialog is marked modified.
         */
        public void removeActionPerformed(ActionEvent event) {
            super.removeActionPerformed(event);
            PrefPane.this.killerSetting.checkSettings();
            PrefPane.this.setModified();
        }

        public void setEnabled(boolean enabled) {
            // An unchanged state returns early, skipping child updates and the table refresh.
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

        /**
         * Puts a 16 by 16 remove button 21 px from the right edge, centred vertically, and lays
         * the sliders out in the width to its left.
         */
        public void doLayout() {
            int height = getHeight();
            int x = getWidth() - 21;
            removeBut.setBounds(x, (height - 16) / 2, 16, 16);
            layoutSliders(x, height);
        }

        /**
         * Any range or size change re-runs the killer check, unless setCagesData has nulled
         * killerSetting.
         */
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
         * Intentionally empty: CageListSetting.resetToDefaults replaces all rows instead.
         */
        public void resetToDefaults() {}

        public void setCageSizes(MyBitSet set) {
            // Firing after the value is set makes the killer warnings reflect the new sizes.
            sizesField.setValue(set);
            fireSettingUpdated(0);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // While the panel is the table's editor, the tree sizes and paints this row (hidden
            // under the editor) with the setting's value panel: handed the editor, the tree would
            // move it out of the table into its own renderer pane and lay it out there, where its
            // doLayout asks the tree for this row's bounds again, without end.
            if (PrefPane.this.myGeneratorTable.getEditorComponent() == treeCellRenderer) {
                return this;
            }
            // The remove button shows only on the selected row.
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
            // The editor reuses the renderer panel, painted as selected.
            return getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
        }

        /**
         * Null, since changes go straight into the setting.
         */
        public Object getCellEditorValue() {
            return null;
        }

        public boolean isCellEditable(EventObject event) {
            return true;
        }

        public boolean shouldSelectCell(EventObject event) {
            return true;
        }

        /**
         * Cell editor listeners are not supported, and registering one throws.
         */
        public void addCellEditorListener(CellEditorListener listener) {
            throw new RuntimeException();
        }

        public void removeCellEditorListener(CellEditorListener listener) {
            throw new RuntimeException();
        }

        /**
         * Suppose the range shows "20 - 40 cells" and the sizes {2,3} lie inside the allowed
         * sizes. Then minCages is 20 / 3 = 6 and maxCages is 40 / 2 = 20, giving "Current range:
         * 20 - 40 cells = 6 - 20 cages with 2;3 cells." Size 0 is dropped because the lowest size
         * is a divisor. Sizes outside the allowed range are ignored, and if none remain the row is
         * reported unused.
         */
        public String getInfoText() {
            // Refreshes the cell counts and the slider tooltip that is read next.
            setupToolTip();
            StringBuffer buffer = new StringBuffer("Current range: ");
            buffer.append(maxSlider.getToolTipText());
            MyBitSet set = (MyBitSet) ((MyBitSet) sizesField.getValue()).clone();
            set.remove(0);
            set.intersectSet(PrefPane.this.killerCageRangeSetting.getCageSizes());
            if (!set.isEmpty()) {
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
        /**
         * Maps slider percents onto cage sizes from 1 to min(grid size, 10): size = 1 + percent ×
         * (min(grid, 10) - 1) / 100, with the minimum floored and the maximum ceiled. On a 9 grid,
         * 20% and 75% give 2 and 7 cells. The sizes are cached, -1 marking them stale.
         */
        private int minPolySize;
        private int maxPolySize;
        private final MyBitSet allCageSizes = new MyBitSet();

        KillerCageRangeSetting() {
            super("Cage sizes:", "killer.cage-size", 0, 100, 20, 75);
            mInfoText = "Range for cage sizes. Decrease the maximum to get an easier killer with smaller cages. Increase the maximum or minimum to get a killer with larger cages. Widen the range to mix more various sizes.";
            // -1 forces a recomputation on first use.
            maxPolySize = -1;
            minPolySize = -1;
        }

        public void propertyChange(PropertyChangeEvent event) {
            // gridSize events from Prefs carry Prefs.class as their source; they invalidate the
            // cache and refresh the tooltips.
            if (event.getSource() == Prefs.class) {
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
            float factor = (Math.min(defaultGridSize, 10) - 1) * 0.01F;
            this.minPolySize = 1 + (int) Math.floor(factor * min);
            this.maxPolySize = 1 + (int) Math.ceil(factor * max);
            // Listeners such as KillerSetting are told only when a size actually changed.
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
            // Returns the same internal set object on every call, refilled from the current sizes,
            // so a kept reference sees later changes.
            if (minPolySize < 1 || maxPolySize < 1) {
                updtPolySizes();
            }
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
            // Lowers the minimum size by one while it is above 2, and raises the maximum by one
            // while it is below min(grid, 10), writing back the slider percents that produce them.
            // On a 9 grid, sizes 3 to 4 become 2 to 5, stored as round(1 / 0.08) = 13% and round(4
            // / 0.08) = 50%. A grid of size 1 has a zero factor and returns false unchanged.
            boolean changed = false;
            int maxSize = Math.min(GridModel.getDefaultGridSize(), 10);
            float factor = (maxSize - 1) * 0.01F;
            if (factor < 1e-05F) {
                return false;
            }
            minPolySize = 1 + (int) Math.floor(factor * this.min);
            maxPolySize = 1 + (int) Math.ceil(factor * max);
            if (minPolySize > 2) {
                minPolySize--;
                setMinimum(Math.round((minPolySize - 1) / factor));
                changed = true;
            }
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

    /**
     * Base for rows that stand for one solver, titled with the solver's name.
     */
    abstract class SolverItem extends SettingEditor {
        AbstractSolver mSolver;

        SolverItem(AbstractSolver solver) {
            super(solver.getName(), null);
            mSolver = solver;
        }
    }

    /**
     * Common view of the solvers list and of solver sets for the drag-and-drop handler: list the
     * solvers, find a solver's child index, find where to append, and make a row of the matching
     * kind.
     */
    interface SolverList {

	ArrayList getSolversList();
    
	int getIndex(AbstractSolver solv);

	int getLastSolverIndex();

	SolverItem createSolverItem(AbstractSolver solv);

    }
    /**
     * A solver shown as a member of one of the solvers sets.
     */
    class SolverSetItem extends SolverItem {
	/**
	 * Solver row inside a solver set; it can be removed only in an editable difficulty.
	 */
	SolverSetItem(AbstractSolver solver) {
	    super(solver);
	    if (difficultySetting.isDifficultyEditable()) {
		addRemoveButton();
		removeBut.setToolTipText("Remove this solver from this set");
	    }
	}
	public void removeActionPerformed(ActionEvent e) {
	    // The parent set is looked up before the base removal runs and is marked changed; the
	    // difficulty is then flagged changed.
	    SolverSetSetting solverSetSetting = (SolverSetSetting)((DefaultMutableTreeNode)myNode.getParent()).getUserObject();
	    solverSetSetting.changed = true;
	    super.removeActionPerformed(e);
	    difficultySetting.didChangeDifficulty();
	}
    }

    class SolverSetSetting extends SettingEditor implements SolverList, TreeCellEditor, ChangeListener, ItemListener {
        /**
         * Folder row for a set of solvers with shared "At most" and "At least" limits. Editable
         * difficulties also allow renaming in the tree column, removing the set and dropping
         * solvers into it.
         */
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
            // An unlimited maximum shows as 99, and getSolversSet turns 99 back into
            // Integer.MAX_VALUE. SpinnerNumberModel rejects starting values outside its bounds, so
            // _generateMin must lie within 0 to 9.
            maxSpinnerModel = new SpinnerNumberModel(initVal, 0, 99, 1);
            minSpinnerModel = new SpinnerNumberModel(mSolversSet._generateMin, 0, 9, 1);
            // Unchecked when the maximum is unlimited.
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
                // Name editor panel: components in a row 5 px apart, with the name field taking
                // the rest of the width. It paints the expand or collapse icon just left of the
                // name field.
                treeCellEditor = new JPanel((LayoutManager) null) {
                        // lays children out in a row, 5 pixels apart; the name field takes the remaining width
                        public void doLayout() {
                            int height = getHeight();
                            int x = 0;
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
                            // The preferred width fills column 0 from the panel's x position.
                            size.width = myGeneratorTable.getColumnModel().getColumn(0).getWidth() - getX();
                            return size;
                        }
                        protected void paintChildren(Graphics g) {
                            // treeCellIcon is chosen for each edit from the row's leaf and
                            // expanded state.
                            if (treeCellIcon != null) {
                                int iconWidth = treeCellIcon.getIconWidth();
                                int iconHeight = treeCellIcon.getIconHeight();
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
            // In editable difficulties the max spinner follows its checkbox, and the min controls
            // also need expert options; the listeners mark the set and the difficulty changed.
            // Read-only difficulties disable the whole row.
            if (editDiff) {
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
                setEnabled(false);
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The checkbox labels follow the selection colours.
            Color foreColor = isSelected ? table.getSelectionForeground() : table.getForeground();
            maxCheckBox.setForeground(foreColor);
            minCheckBox.setForeground(foreColor);

            return this;
        }
//////////////////////////////// Stuff for tree cell editor ////////////////////////////////////
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            // Always drawn in selection colours with the remove button shown; the icon matches the
            // row's expanded state.
            boolean valid = true;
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
            // The typed name is the editor's value.
            return nameField.getText();
        }
        public boolean isCellEditable(EventObject event) {
            // Only editable difficulties have a name field.
            return nameField != null;
        }
        public boolean shouldSelectCell(EventObject event) { return true; }
        public boolean stopCellEditing() {
            // Commits the name and flags the set and the difficulty changed; it never refuses.
            setDisplayName(nameField.getText());
            changed = true;
            difficultySetting.didChangeDifficulty();
            return true;
        }
        /**
         * Restores the current name.
         */
        public void cancelCellEditing() { nameField.setText(mDisplayName); }
        public void addCellEditorListener(CellEditorListener tel) {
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
            // Re-evaluates the toggled box's spinner: the max spinner needs its box and the row
            // enabled, and the min spinner also needs expert options.
            ItemSelectable is = ie.getItemSelectable();
            if (is == maxCheckBox) {
                maxSpinner.setEnabled(maxCheckBox.isSelected() && isEnabled());
            } else if (is == minCheckBox) {
                minSpinner.setEnabled(minCheckBox.isSelected() && isEnabled() && expertOptions.checkBox.isSelected());
            }

            changed = true;
            difficultySetting.didChangeDifficulty();
        }

        public GeneratorSettings.SolversSet getSolversSet() {
            // Builds a fresh SolversSet from the controls. A max of 5 with "At most" checked gives
            // 5, while 99 or an unchecked box gives Integer.MAX_VALUE; the min counts only when
            // "At least" is checked.
            GeneratorSettings.SolversSet solvSet = new GeneratorSettings.SolversSet();

            int val = maxSpinnerModel.getNumber().intValue();
            solvSet._generateMax = val < ((Integer)maxSpinnerModel.getMaximum()).intValue() && maxCheckBox.isSelected() ?
                val : Integer.MAX_VALUE;
            solvSet._generateMin = minCheckBox.isSelected() ? minSpinnerModel.getNumber().intValue() : 0;

            solvSet.displayName = mDisplayName;
            solvSet.solvers = getSolversList();

            return solvSet;
        }

        public ArrayList getSolversList() {
            // Collects only SolverSetItem children, in tree order.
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
            // The index counts every child; -1 when the solver is absent.
            int index = 0;
            for (Enumeration en = myNode.children(); en.hasMoreElements();) {
                Object obj = ((DefaultMutableTreeNode)en.nextElement()).getUserObject();
                if (obj instanceof SolverSetItem && solver.equals(((SolverSetItem)obj).mSolver))
                    return index;
                index ++;
            }
            return -1;
        }

        public int getLastSolverIndex() {
            // All children are solver items, so the last index is childCount - 1, which is -1 for
            // an empty set.
            return myNode.getChildCount()-1;
        }

        public SolverItem createSolverItem(AbstractSolver solver) {
            return new SolverSetItem(solver);
        }
    }


    /**
     * Range in percent of the current cell count: each end becomes round(numCells × percent /
     * 100). A 9×9 grid has 81 cells, so 15% to 40% gives 12 to 32 cells. An overlapping variant
     * supplies its own cell count. The values are cached, -1 marking them stale.
     */
    class CellsRangeSetting extends RangeSettingEditor {
        private int minCellCnt, maxCellCnt;
        private int numCells = -1;

        CellsRangeSetting(String title, String infoText, int min, int max) {
            super(title, infoText, 0, 100, min, max);
            maxCellCnt = minCellCnt = -1;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Prefs events for the grid size or the overlapping variant invalidate every cached
            // count and refresh the tooltips.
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
            float percent = 0.01f*numCells;
            minCellCnt = Math.round(percent*min);
            maxCellCnt = Math.round(percent*max);
            // Fires only when a count changed.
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
            // Recomputes the counts on every call.
            updtCellCount();
            String tip = new StringBuffer().append(Integer.toString(minCellCnt)).append(" - ").append(maxCellCnt).append(" cells").toString();
            minSlider.setToolTipText(tip);
            maxSlider.setToolTipText(tip);
        }

        public String getInfoText() {
            // Stale cached counts are refreshed first.
            if (minCellCnt < 0 || maxCellCnt < 0 || numCells < 0)
                updtCellCount();
            StringBuffer sb = new StringBuffer();
            if (mInfoText != null)
                sb.append(mInfoText).append(' ');
            sb.append("Current range: ").append(minCellCnt).append(" - ").append(maxCellCnt).append(" cells");
            // A maximum of 0 means the feature is off, as for diagonal cages.
            if (maxCellCnt == 0) sb.append(". Currently disabled");
            return sb.toString();
        }
    }

    /**
     * Killer folder row that validates the cage settings and shows a warning icon and a fix
     * button.
     */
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

            warningLabel.addComponentListener(this);
            fixButton.addComponentListener(this);
            // Size range changes re-run checkSettings through propertyChange.
            killerCageRangeSetting.addPropertyChangeListener("cageSizes", this);
        }

        /**
         * Every event, including grid size changes, re-runs the check after the base handling.
         */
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
            // When the check fails, its message, kept in the warning label's tooltip, is appended.
            if (checkSettings()) return mInfoText;
            return new StringBuffer().append(mInfoText).append(' ').append(warningLabel.getToolTipText()).toString();
        }

        /**
         * First requires at least two distinct cage sizes. Then it sums the min and max percents
         * of the cage rows whose sizes meet the allowed sizes. A min total above 95 or a max total
         * below 105 is an error; above 50 or below 150 is a warning. Both show the fix button and
         * return false, but only the warning shows the icon. Rows 30–60 and 30–60 sum to 60 and
         * 120, which gives a warning.
         */
        public boolean checkSettings() {
            int minP = killerCageRangeSetting.getMinPolySize();
            int maxP = killerCageRangeSetting.getMaxPolySize();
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

            int min = 0, max = 0;
            for (Enumeration en = cageListNode.children(); en.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
                CageRangeSetting crs = (CageRangeSetting)node.getUserObject();
                MyBitSet polyS = (MyBitSet)crs.sizesField.getValue();
                if (!polyS.intersects(polySet)) continue;
                max += crs.max;
                min += crs.min;
            }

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

        /**
         * Widens the size range when it covers at most two sizes, then rescales the rows that
         * apply. Sums below 1 reset the whole list. Otherwise mins are scaled toward a total of 40
         * and maxes toward 160. Mins 25 + 25 = 50 give factor 0.8 and 20 each; maxes 50 + 50 = 100
         * give factor 1.6 and 80 each. The final checkSettings refreshes the warnings.
         */
        public void fixSettings() {
            // check range:
            int minP = killerCageRangeSetting.getMinPolySize();
            int maxP = killerCageRangeSetting.getMaxPolySize();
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
                // Mins are floored and maxes ceiled, so the scaled min total never exceeds 40 and
                // the scaled max total never falls below 160.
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
            checkSettings();
        }
    }

    /**
     * Transfer handler of the generator table: it exports selected main-list solver rows and
     * imports solvers into the selected solvers list or set.
     */
    class MySolverListTransferHandler extends TransferHandler {

	/**
	 * True from createTransferable until exportDone, so importData can tell a drag from this table
	 * apart from a drop coming from elsewhere.
	 */
	boolean isMySource;

	/**
	 * Offers MOVE or COPY only when the first selected row is a main-list solver.
	 */
	public int getSourceActions(JComponent comp) {
	    if (comp != myGeneratorTable)
	    	return NONE;

	    int row = myGeneratorTable.getSelectedRow();
	    if (row < 0)
	    	return NONE;

	    TableModel model = myGeneratorTable.getModel();
	    Object value = model.getValueAt(row, 1);
	    if (value instanceof SolverSetting)
	    	return MOVE | COPY;
	    
	    return NONE;
	}

	protected Transferable createTransferable(JComponent comp) {
	    if (comp != myGeneratorTable)
	    	return null;
	    
	    // Non-solver rows in the selection are skipped; if none remain, there is nothing to
	    // transfer.
	    int[] rows = myGeneratorTable.getSelectedRows();
	    if (rows == null || rows.length == 0)
	    	return null;
	    
	    TableModel model = myGeneratorTable.getModel();
	    ArrayList solvers = new ArrayList(rows.length);
	    for (int i = 0; i < rows.length; i++) {
	    	Object value = model.getValueAt(rows[i], 1);
	    	if (value instanceof SolverSetting) {
	    	    solvers.add(((SolverSetting)value).mSolver);
	    	}
	    }	    
	    if (solvers.isEmpty())
	    	return null;
	    
	    isMySource = true;

	    // A single solver is passed as itself, AbstractSolver being Transferable; several are
	    // wrapped as list data.
	    if (solvers.size() == 1)
	    	return (AbstractSolver)solvers.get(0);
	    
	    return AbstractSolver
	    	.createListTransferData(solvers.toArray());
	}

	/**
	 * Refuses read-only difficulties and accepts either the single-solver or the solver-list
	 * flavor.
	 */
	public boolean canImport(JComponent comp, 
				 DataFlavor[] flavors) {
	    if (comp != myGeneratorTable)
	    	return false;
	    
	    if (! difficultySetting.isDifficultyEditable())
	    	return false;
	   
	    for (int i = 0; i < flavors.length; i++) {
 	    	if (flavors[i].match(AbstractSolver.solverDataFlavor))
	    	    return true;
 	    	if (flavors[i].match(AbstractSolver.solverListDataFlavor))
	    	    return true;
	    }
	    return false;
	}

	public boolean importData(JComponent comp, 
				  Transferable t) {
	    if (comp != myGeneratorTable)
	    	return false;

	    if (! difficultySetting.isDifficultyEditable())
	    	return false;
	    
	    // The target is the selected row. The solvers node or a set appends after its last solver,
	    // while a solver row inserts at its own position in its parent list.
	    int row = myGeneratorTable.getSelectedRow();
	    if (row < 0)
	    	return false;
	    
	    TableModel model = myGeneratorTable.getModel();
	    Object value = model.getValueAt(row, 1);
	    if (! (value instanceof SettingEditor))
	    	return false;
	    final SettingEditor editor = (SettingEditor)value;
    
	    DefaultMutableTreeNode parent = editor.myNode;
	    SolverList solvList = null;
	    int secondIdx = 0;
	    AbstractSolver editorSolver = null;

	    if (parent == null)
	    	return false;
	    
	    if (value instanceof SolverList) {
	    	solvList = (SolverList)value;
	    	secondIdx = solvList.getLastSolverIndex() + 1;
	    } else if (value instanceof SolverItem) {
	    	parent = (DefaultMutableTreeNode)parent.getParent();
	    	solvList = (SolverList)parent.getUserObject();
	    	secondIdx = parent.getIndex(editor.myNode);
	    	editorSolver = ((SolverItem)value).mSolver;
	    } else {
	    	return false;
	    }
	    if (parent == null || solvList == null || secondIdx < 0)
	    	return false;
	    
 	    int oldIdx = -1;
	    try {
	    	if (t.isDataFlavorSupported
		    (AbstractSolver.solverDataFlavor)) {
		    AbstractSolver s = ((AbstractSolver.MyTransferData)
			t.getTransferData(AbstractSolver.solverDataFlavor))
		    	.getSolver();
		    // Dropping a solver onto itself does nothing.
		    if (editorSolver != null && s.equals(editorSolver))
		    	return true;

		    // dropping own solvers onto the solvers list creates a new solvers set
		    if (isMySource && editor.myNode == solverListNode) {
		    	// A drag from this table onto the solvers node makes a new solver set that
		    	// receives the dragged solver.
		    	GeneratorSettings.SolversSet sSet = 
		    	    new GeneratorSettings.SolversSet();
			SolverSetSetting item = new SolverSetSetting(sSet);
			item.myNode = new DefaultMutableTreeNode(item, true);
			parent = item.myNode;
			solvList = item;
			solverListNode.add (parent);
			myGeneratorTreeModel.didInsert(solverListNode, parent);
			secondIdx = 0;
		    } else {
		    	// Already in the target list at the drop index: nothing to do.
		    	oldIdx = solvList.getIndex(s);
		    	if (oldIdx >= 0 && oldIdx == secondIdx)
		    	    return true;
		    }
		    
		    DefaultMutableTreeNode oldNode = null;
		    if (oldIdx >= 0) {    // node already exists 
		    	oldNode = 
		    	    (DefaultMutableTreeNode)parent.getChildAt(oldIdx);
		    	parent.remove(oldIdx);
		    	myGeneratorTreeModel.didRemove (parent, oldNode, oldIdx);
		    	// Removing the old node shifts later indexes down by one, so moving from index 1
		    	// to 4 inserts at 3.
		    	if (secondIdx > oldIdx)
		    	    secondIdx--;
		    	parent.insert(oldNode, secondIdx);
		    	myGeneratorTreeModel.didInsert (parent, oldNode);
		    } else {
		    	// The target receives a clone rather than the dragged instance. A solver added to
		    	// a set is also appended to the main list when it is missing there.
		    	s = (AbstractSolver)s.clone();
		    	SolverItem item = solvList.createSolverItem(s);
		    	item.myNode = 
		    	    new DefaultMutableTreeNode(item, false);
		    	parent.insert (item.myNode, secondIdx);
		    	myGeneratorTreeModel.didInsert (parent, item.myNode);
		    	oldNode = item.myNode;		
		    	if (solvList != solverListSetting) {
			    if (solverListSetting.getIndex(s) < 0) {
			    	SolverItem item2 =
			    	    solverListSetting.createSolverItem(s);
			    	item2.myNode = 
			    	    new DefaultMutableTreeNode(item2, false);
			    	secondIdx = 
			    	    solverListSetting.getLastSolverIndex() + 1;
			    	solverListNode.insert (item2.myNode, secondIdx);
			    	myGeneratorTreeModel.didInsert 
			    	    (solverListNode, item2.myNode);
			    }
		    	}
		    }

		    // Expands the target, selects and scrolls to the moved or new row, and flags the
		    // difficulty changed.
		    JTree tree = myGeneratorTable.getTree();
		    TreePath tp = new TreePath(parent.getPath());
		    tree.expandPath (tp);
		
		    tp = new TreePath(oldNode.getPath());
		    row = tree.getRowForPath(tp);
		    myGeneratorTable.setRowSelectionInterval(row, row);
		    Rectangle rect = 
		    	myGeneratorTable.getCellRect(row, 1, true);
		    myGeneratorTable.scrollRectToVisible(rect);
		    difficultySetting.didChangeDifficulty();
		    return true;
	    	} else if (t.isDataFlavorSupported
		    		(AbstractSolver.solverListDataFlavor)) {
		    AbstractSolver s[] = ((AbstractSolver.MyListTransferData)
			t.getTransferData(AbstractSolver.solverListDataFlavor))
			.getSolvers();
		    if (s == null || s.length == 0)
		    	return true;
		    List sList = Arrays.asList(s);
		    // A list dropped onto one of its own solvers is refused.
		    if (editorSolver != null && sList.contains(editorSolver))
		    	return false;
			
		    // dropping own solvers onto the solvers list creates a new solvers set
		    if (isMySource && editor.myNode == solverListNode) {
		    	GeneratorSettings.SolversSet sSet = 
		    	    new GeneratorSettings.SolversSet();
			sSet.displayName = "Solvers set";
			SolverSetSetting item = new SolverSetSetting(sSet);
			item.myNode = new DefaultMutableTreeNode(item, true);
			parent = item.myNode;
			solvList = item;
			solverListNode.add (parent);
			myGeneratorTreeModel.didInsert(solverListNode, parent);
			secondIdx = 0;
		    }
		    
		    DefaultMutableTreeNode firstNode = null;
		    for (int i = 0; i < s.length; i++) {
		    	DefaultMutableTreeNode oldNode = null;
		    	AbstractSolver tmp = s[i];
		    	// Each dropped solver lands at secondIdx + i: existing ones are moved there, new
		    	// ones are cloned and inserted. Single inserts are not reported;
		    	// didReplaceChildren refreshes the whole list afterwards.
		    	oldIdx = solvList.getIndex(tmp);
		    	if (oldIdx >= 0) {    // node already exists 
		    	    oldNode =
		    	    	(DefaultMutableTreeNode)parent.getChildAt(oldIdx);
		    	    int idx = secondIdx + i;
		    	    if (oldIdx != idx) {
		    	    	parent.remove(oldIdx);
				// Same downward shift as in the single-solver case.
				if (idx > oldIdx)
				    secondIdx--;
		    	    	parent.insert(oldNode,
		    	    		     secondIdx + i);
		    	    }
		    	    if (firstNode == null)
		    	    	firstNode = oldNode;
		    	} else {
		    	    tmp = (AbstractSolver)tmp.clone();
		    	    SolverItem item = solvList.createSolverItem(tmp);
		    	    item.myNode = new DefaultMutableTreeNode(item, false);
		    	    parent.insert (item.myNode, secondIdx + i);
		    	    if (firstNode == null)
		    	    	firstNode = item.myNode;
		    	}
		 
		    	if (solvList != solverListSetting) {
		    	    if (solverListSetting.getIndex(tmp) < 0) {
		    	    	SolverItem item = solverListSetting
		    	    		.createSolverItem(tmp);
		    	    	item.myNode = 
		    	    	    new DefaultMutableTreeNode(item, false);
		    	    	int idx = solverListSetting
		    	    		.getLastSolverIndex() + 1;
		    	    	solverListNode.insert 
		    	    	    (item.myNode, idx);
		    	    	myGeneratorTreeModel.didInsert
		    	    	    (solverListNode, item.myNode);
		    	    }
		    	}
		    }
		
		    myGeneratorTreeModel.didReplaceChildren(parent);
		
		    JTree tree = myGeneratorTable.getTree();
		    TreePath tp = new TreePath(parent.getPath());
		    tree.expandPath (tp);
		
		    tp = new TreePath(firstNode.getPath());
		    row = tree.getRowForPath(tp);
		    myGeneratorTable.setRowSelectionInterval
		    	(row, row + s.length - 1);
		    // Scrolls so the whole dropped block is visible.
		    Rectangle rect = myGeneratorTable.getCellRect(row, 1, true);
		    rect = rect.union(myGeneratorTable
		    	.getCellRect(row + s.length - 1, 1, true));
		    myGeneratorTable.scrollRectToVisible(rect);
		    difficultySetting.didChangeDifficulty();
		    return true;
	    	}
	    } catch (Exception e) {
	    	// Any failure while reading or inserting is printed, and the drop is refused.
	    	System.err.println("Error in PrefPane" +
		    ".MySolverListTransferHandler.importData: " + e);
	    }
	
	    return false;
	}

	protected void exportDone(JComponent comp, Transferable t, int action) {
	    // Clears the flag once the drag has ended.
	    isMySource = false;
	    super.exportDone(comp, t, action);
	}
    }

    /**
     * Row for one solver in the main solvers list, with "At most" and "At least" limits and, for
     * solvers with a pattern size, a size spinner.
     */
    class SolverSetting extends SolverItem
    	implements ChangeListener, ItemListener {

	final JCheckBox minCheckBox;
	final JCheckBox maxCheckBox;
	final JSpinner minSpinner;
	final JSpinner maxSpinner;
	final JSpinner patSizeSpinner;
	final SpinnerNumberModel minSpinnerModel;
	final SpinnerNumberModel maxSpinnerModel;
	final SpinnerNumberModel patSizeSpinnerModel;
	final JLabel patSizeLabel;

	boolean changed;

	SolverSetting(AbstractSolver solv) {
	    super(solv);
	    boolean enabled = difficultySetting.isDifficultyEditable();
	    if (enabled)
	    	mInfoText = "Select 'At most' to specify the maximum number of times this technique may be used. " +
		    "Select 'At least' to require this technique to be used a minimum number of times. " +
		    "Warning: required techniques should be used with much caution!";
	    else
	    	mInfoText =
		    "For information only. To edit this build-in difficulty, export a copy.";

	    // The variables are reused: min first holds the max spinner's start value, capped at 99,
	    // and max holds _generateMin for the min spinner. An unlimited _generateMax therefore
	    // starts the max spinner at 99 with "At most" unchecked. The min spinner's 0 to 9 range
	    // requires _generateMin within it.
	    int max = mSolver._generateMax;
	    int low = 0;
	    int high = 99;
	    int min = Math.min(max, high);
	    max = mSolver._generateMin;
	    maxSpinnerModel = new SpinnerNumberModel
		(min, low, high, 1);
	    minSpinnerModel = new SpinnerNumberModel
		(max, 0, 9, 1);

	    max = mSolver._generateMax;
	    maxCheckBox = new JCheckBox("At most:", max < Integer.MAX_VALUE);
	    maxCheckBox.setOpaque(false);
	    if (enabled)
	    	maxCheckBox.setToolTipText
		    ("Select to specify the maximum number of times this technique may be used");
	    maxSpinner = new JSpinner(maxSpinnerModel);
	    maxSpinner.setOpaque(false);
	    maxSpinner.setToolTipText
	    	("Maximum number of times this technique may be used");

	    min = mSolver._generateMin;
	    minCheckBox = new JCheckBox("At least:", min > 0);
	    minCheckBox.setOpaque(false);
	    if (enabled)
	    	minCheckBox.setToolTipText
		    ("Select to require this technique to be used a minimum number of times. " + 
		        "Warning: use with much caution!");
	    minSpinner = new JSpinner(minSpinnerModel);
	    minSpinner.setOpaque(false);
	    minSpinner.setToolTipText("Minimum number of times this technique must be used. Warning: use with much caution!");

	    add (maxCheckBox);
	    add (maxSpinner);
	    add (minCheckBox);
	    add (minSpinner);
	
	    if (mSolver.hasPatternSize()) {
	        patSizeLabel = new JLabel("Size:");
	        patSizeLabel.setToolTipText("Maximum pattern size or length. Warning: use with much caution!");
	        // The size spinner spans getMinMinSize to min(getMaxMaxSize, 99) and starts at
	        // _maxSize capped at 99; SpinnerNumberModel requires the start within those bounds.
	        int maxSize = Math.min
		    (mSolver._maxSize, high);
	        int maxMaxSize = Math.min(mSolver.getMaxMaxSize(), high);	
	        patSizeSpinnerModel = new SpinnerNumberModel(maxSize, 
			mSolver.getMinMinSize(),
			maxMaxSize,
					  1);
	    	patSizeSpinner = new JSpinner(patSizeSpinnerModel);
	    	patSizeSpinner.setOpaque(false);
	    	patSizeSpinner.setToolTipText("Maximum pattern size or length. Warning: use with much caution!");
	    	add (patSizeLabel);
	    	add (patSizeSpinner);
	    } else {
	        patSizeLabel = null;
	        patSizeSpinner = null;
	        patSizeSpinnerModel = null;
	    }
	    
	    if (enabled) {
	    	addRemoveButton();
	    	removeBut.setToolTipText
		    ("Remove this solver");
	    }
	    addDefaultsButton();
	    if (!enabled) {
	    	setEnabled(false);
	    } else {
	        // The min and size controls need expert options, the max spinner follows its checkbox,
	        // and the listeners mark the row and the difficulty changed.
	        enabled = expertOptions.checkBox.isSelected();      
	        maxSpinner.setEnabled(maxCheckBox.isSelected());
		minCheckBox.setEnabled(enabled);
		minSpinner.setEnabled(enabled && minCheckBox.isSelected());
		maxCheckBox.addItemListener(this);
		minCheckBox.addItemListener(this);
		maxSpinnerModel.addChangeListener(this);
		minSpinnerModel.addChangeListener(this);
		Utils.addSpinnerMouseWheelListener(maxSpinner);
		Utils.addSpinnerMouseWheelListener(minSpinner);
	        Utils.addSelectAllFocusListener(maxSpinner);
	        Utils.addSelectAllFocusListener(minSpinner);
		if (patSizeSpinnerModel != null) {
		    patSizeLabel.setEnabled(enabled);
		    patSizeSpinner.setEnabled(enabled);
		    patSizeSpinnerModel.addChangeListener(this);
		    Utils.addSpinnerMouseWheelListener(patSizeSpinner);
	            Utils.addSelectAllFocusListener(patSizeSpinner);
		} 
	    }
	}

	public Component getTableCellRendererComponent
	    (JTable table, Object value, boolean isSelected, boolean hasFocus,
	     int row, int column) {
		
	    super.getTableCellRendererComponent (table, value, 
	    	isSelected, hasFocus, row, column);
	    Color fg = isSelected ? 
	    	table.getSelectionForeground() :
	    	table.getForeground();
	    maxCheckBox.setForeground(fg);
	    minCheckBox.setForeground(fg);
	
	    return this;
	}

	public void removeActionPerformed (ActionEvent evt) {
	    // First removes this solver from every solver set. It walks from the last child and stops
	    // at the first one that is not a set, since sets follow the plain solvers as loadValues
	    // and importData add them.
	    int num = solverListNode.getChildCount();
	    while (--num >= 0) {
		DefaultMutableTreeNode node =
		    (DefaultMutableTreeNode)solverListNode.getChildAt(num);
		Object obj = node.getUserObject();
		if (! (obj instanceof SolverSetSetting))
		    break;
		SolverSetSetting setting = (SolverSetSetting)obj;
		int idx = setting.getIndex(mSolver);
		if (idx >= 0) {
		    DefaultMutableTreeNode child = (DefaultMutableTreeNode)
			setting.myNode.getChildAt(idx);
		    setting.myNode.remove(idx);
		    myGeneratorTreeModel.didRemove
			(setting.myNode, child, idx);
		}
	    }
	    super.removeActionPerformed(evt);
	    difficultySetting.didChangeDifficulty();
	}

	public void resetToDefaults() {
	    // Defaults are no limits, min 0, the max spinner at its top value, and the size back to
	    // the solver's current _maxSize.
	    maxCheckBox.setSelected(false);
	    minCheckBox.setSelected(false);
	    maxSpinnerModel.setValue(maxSpinnerModel.getMaximum());
	    minSpinnerModel.setValue(minSpinnerModel.getMinimum());
	    maxSpinner.setEnabled(false);
	    minSpinner.setEnabled(false);
	    if (patSizeSpinnerModel != null)
	        patSizeSpinnerModel.setValue
		    (new Integer(mSolver._maxSize));
	    super.resetToDefaults();
	}
   
	// confirm new settings.
	void storeValues() { 
	    // Writes the spinners into the solver only if something changed. A max at the spinner's
	    // top value, or an unchecked box, becomes Integer.MAX_VALUE, and an unchecked min becomes
	    // 0. A size at the spinner's top becomes getMaxMaxSize, so a cap of 99 still stands for
	    // the solver's real maximum.
	    if (changed) {
	    	changed = false;
		int max = 
		    maxSpinnerModel.getNumber().intValue();
		int limit = (Integer)maxSpinnerModel.getMaximum();
	        mSolver._generateMax = max < limit 
		    && maxCheckBox.isSelected() ? max : Integer.MAX_VALUE;
		mSolver._generateMin =
		    minCheckBox.isSelected() ? 
		    minSpinnerModel.getNumber().intValue() : 0;
		if (patSizeSpinnerModel != null) {
		    max = patSizeSpinnerModel.getNumber().intValue();
		    limit = (Integer)patSizeSpinnerModel.getMaximum();
		    mSolver._maxSize = max < limit ? 
			max : mSolver.getMaxMaxSize(); 
		}
	    }
	}

	public void stateChanged (ChangeEvent evt) {
	    changed = true;
	    difficultySetting.didChangeDifficulty();
	    // A size change renames the row. _maxSize holds the new size only while getName is read
	    // and is then restored, so the solver itself stays unchanged until storeValues;
	    // didReplaceChildren refreshes the node.
	    if (evt.getSource() == patSizeSpinnerModel) {
 		int saveSize = mSolver._maxSize;
		int max = 
		    patSizeSpinnerModel.getNumber().intValue();
		int limit = (Integer)patSizeSpinnerModel.getMaximum();
		mSolver._maxSize = max < limit ? 
		    max : mSolver.getMaxMaxSize();
		setDisplayName(mSolver.getName());
		mSolver._maxSize = saveSize;
		myGeneratorTreeModel.didReplaceChildren(myNode);
	    }
	}

	/**
	 * Same enabling rules as in SolverSetSetting.
	 */
	public void itemStateChanged(ItemEvent ie) {
	    ItemSelectable item = ie.getItemSelectable();
	    if (item == maxCheckBox) 
		maxSpinner.setEnabled(maxCheckBox.isSelected() 
				      && isEnabled());
	    else if (item == minCheckBox) 
		minSpinner.setEnabled(minCheckBox.isSelected() 
				      && isEnabled()
			&& expertOptions.checkBox.isSelected());
	    changed = true;
	    difficultySetting.didChangeDifficulty();
	}
    }

    /**
     * Editor of the solvers node, with a "Should not solve" checkbox stored under
     * "should-not-solve". Its children are SolverSetting rows followed by SolverSetSetting
     * folders.
     */
    class SolverListSetting extends BooleanSettingEditor
	implements SolverList {

        SolverListSetting() {
	    super("Solvers list",
		  "should-not-solve", "Should not solve");
	    mInfoText = "Sequence of allowed solving techniques used to filter grids. " +
		"Drag solvers from the main window to add them. " +
		"Unselect 'Should not solve' to generate grids which should solve using this list of techniques but no more than allowed. " +
		"Select 'Should not solve' to generate grids which do not solve using this list of techniques or which requires a technique to be used more than allowed.";
	    addDefaultsButton();
	}

	public ArrayList getSolversList() {
	    // Collects the main-list solvers in order, first committing each row's pending spinner
	    // values into its solver.
	    ArrayList list = new ArrayList(myNode.getChildCount());
	    Enumeration en = myNode.children();
	    while (en.hasMoreElements()) {
	    	DefaultMutableTreeNode node = 
	    	    (DefaultMutableTreeNode)en.nextElement();
		Object item = node.getUserObject();
		if (item instanceof SolverSetting) {
		    ((SolverSetting)item).storeValues();
		    list.add (((SolverSetting)item).mSolver);
		}
	    }
	    return list;
	}

	public int getIndex(AbstractSolver solv) {
	    // Counts every child, set folders included; -1 when the solver is absent.
	    int idx = 0;
	    Enumeration en = myNode.children();
	    while (en.hasMoreElements()) {
	    	DefaultMutableTreeNode node = 
	    	    (DefaultMutableTreeNode)en.nextElement();
		Object item = node.getUserObject();
		if (item instanceof SolverSetting && 
		    solv.equals(((SolverSetting)item).mSolver))
		    return idx;
		++ idx;
	    }
	    return -1;
        }

	public int getLastSolverIndex() {
	    // Index of the last SolverSetting, searching back past set folders. With none, it returns
	    // -1, so appends go to index 0.
	    int num = myNode.getChildCount();
	    while (--num >= 0) {
	    	DefaultMutableTreeNode node = 
	    	    (DefaultMutableTreeNode)myNode.getChildAt(num);
		Object item = node.getUserObject();
		if (item instanceof SolverSetting)
		    return num;
	    }
	    return -1;
	}

	public SolverItem createSolverItem(AbstractSolver solv) {
	    return new SolverSetting(solv);
	}

        public ArrayList getSolversSets() {
	    // One fresh SolversSet per set folder, in tree order.
	    ArrayList list = new ArrayList();
	    Enumeration en = myNode.children();
	    while (en.hasMoreElements()) {
	    	DefaultMutableTreeNode node = 
	    	    (DefaultMutableTreeNode)en.nextElement();
		Object item = node.getUserObject();
		if (item instanceof SolverSetSetting) {
		    list.add 
			(((SolverSetSetting)item).getSolversSet());
		}
	    }
	    return list;
        }

    }

    /**
     * Difficulty choice backed by the URL of a generator settings XML file, whose settings load on
     * first use. changed means the editors differ from generatorSettings; shouldSave means
     * generatorSettings holds values not yet written to its file.
     */
    class DifficultyItem extends ChoiceSettingEditor.ChoiceItem {
	GeneratorSettings generatorSettings;
	boolean changed;
	boolean shouldSave;
	DifficultyItem(URL url) {
	    super(url, null);
	}
	public GeneratorSettings getGeneratorSettings() {
	    if (generatorSettings == null)
		generatorSettings =
		    GeneratorSettings.getSettings((URL)mValue);
	    return generatorSettings;
	}
	public String getDisplayName() {
	    // Takes the name from the settings, or else the base name of the URL's last path part.
	    if (mDisplayName == null) {
		mDisplayName = getGeneratorSettings().displayName;
		if (mDisplayName == null)
		    mDisplayName =
			Utils.getBaseName(Utils.getLastPathComponent(((URL)mValue).getPath()));
	    }
	    return mDisplayName;
	}
	/**
	 * Renaming in the combo box marks the item changed and the dialog modified.
	 */
	public void setDisplayName(String name) {
	    mDisplayName = name;
	    changed = true;
	    PrefPane.this.setModified();
	}
	@Override
	public void setupRendererComponent(Component renderer) {
	    // Items inside a jar get a fixed "uneditable" tooltip; other URLs show the URL itself.
	    if (mEnabled
		&& renderer instanceof JComponent
		&& mValue instanceof URL) {
		String protocol = ((URL)mValue).getProtocol();
		((JComponent)renderer).setToolTipText(
		   "jar".equals(protocol)
		       ? "uneditable build-in difficulty"
		       : mValue.toString());
	    } else
		super.setupRendererComponent(renderer);
	}
	public boolean isEditable() {
	    // Editable only when the item is enabled and was not loaded from a jar.
	    if (!mEnabled)
		return false;
	    if (mValue instanceof URL) {
		String protocol = ((URL)mValue).getProtocol();
		return !("jar".equals(protocol));
	    }
	    return true;
	}
	/**
	 * Load the values of this difficulty's generator settings into the editors.
	 */
	public void loadValues() {
	    // Loads the item's settings into the shared editors and rebuilds the solvers node; the
	    // flags reset because the editors now match. Sets are read only when there are solvers.
	    getGeneratorSettings();
	    shouldSave = false;
	    changed = false;
	    boolean isEditable = this.isEditable();
	    boolean isOn = PrefPane.this.expertOptions.checkBox.isSelected();
	    PrefPane.this.guessesSetting.setEnabled(isEditable && isOn);
	    PrefPane.this.singlesBottleneckSetting.setEnabled(isEditable && isOn);
	    PrefPane.this.solverListSetting.setEnabled(isEditable && isOn);
	    int value = generatorSettings.minGuesses;
	    int maxValue = generatorSettings.maxGuesses;
	    // Both bounds valid gives setRange, only a minimum gives setMinimum, and only a maximum
	    // gives setMaximum; 0 and 20 become setRange(0, 20), 5 and -1 become setMinimum(5), and
	    // two negatives leave the editor as it was.
	    if (value >= 0 && value <= maxValue)
		PrefPane.this.guessesSetting.setRange(value, maxValue);
	    else if (value >= 0)
		PrefPane.this.guessesSetting.setMinimum(value);
	    else if (maxValue >= 0)
		PrefPane.this.guessesSetting.setMaximum(maxValue);
	    PrefPane.this.singlesBottleneckSetting.setValue(generatorSettings.minBottleneckSingles);
	    value = generatorSettings.minGivens;
	    maxValue = generatorSettings.maxGivens;
	    if (value >= 0 && value <= maxValue)
		PrefPane.this.givensSetting.setRange(value, maxValue);
	    else if (value >= 0)
		PrefPane.this.givensSetting.setMinimum(value);
	    else if (maxValue >= 0)
		PrefPane.this.givensSetting.setMaximum(maxValue);
	    PrefPane.this.solverListSetting.checkBox.setSelected(generatorSettings.shouldNotSolve);
	    PrefPane.this.solverListNode.removeAllChildren();
	    AbstractSolver[] solvers = generatorSettings.solvers;
	    if (solvers != null) {
		for (int i = 0; i < solvers.length; i++) {
		    SolverSetting solverSetting = new SolverSetting(solvers[i]);
		    solverSetting.myNode = new DefaultMutableTreeNode(solverSetting, false);
		    PrefPane.this.solverListNode.add(solverSetting.myNode);
		}
		if (generatorSettings.solversSets != null) {
		    Iterator ssIter = generatorSettings.solversSets.iterator();
		    while (ssIter.hasNext()) {
			GeneratorSettings.SolversSet solversSet = (GeneratorSettings.SolversSet)ssIter.next();
			SolverSetSetting solverSetSetting = new SolverSetSetting(solversSet);
			solverSetSetting.myNode = new DefaultMutableTreeNode(solverSetSetting, true);
			PrefPane.this.solverListNode.add(solverSetSetting.myNode);
			Iterator ssIter2 = solversSet.solvers.iterator();
			while (ssIter2.hasNext()) {
			    SolverSetItem solverSetItem = new SolverSetItem((AbstractSolver)ssIter2.next());
			    solverSetItem.myNode = new DefaultMutableTreeNode(solverSetItem, false);
			    solverSetSetting.myNode.add(solverSetItem.myNode);
			}
		    }
		}
	    }
	    if (PrefPane.this.myGeneratorTreeModel != null)
		PrefPane.this.myGeneratorTreeModel.didReplaceChildren(PrefPane.this.solverListNode);
	}
	/**
	 * Copy the values of the editors into the generator settings of this item.
	 * Does nothing unless the item is changed and editable.
	 */
	public void storeValues() {
	    if (!changed || !isEditable())
		return;
	    getGeneratorSettings();
	    if (mDisplayName != null)
		generatorSettings.displayName = mDisplayName;
	    generatorSettings.minGuesses = PrefPane.this.guessesSetting.min;
	    generatorSettings.maxGuesses = PrefPane.this.guessesSetting.max;
	    generatorSettings.minBottleneckSingles = PrefPane.this.singlesBottleneckSetting.value;
	    generatorSettings.minGivens = PrefPane.this.givensSetting.min;
	    generatorSettings.maxGivens = PrefPane.this.givensSetting.max;
	    generatorSettings.shouldNotSolve = PrefPane.this.solverListSetting.checkBox.isSelected();
	    // Reading the solvers list also commits each row's pending spinner edits into its solver.
	    ArrayList solversList = PrefPane.this.solverListSetting.getSolversList();
	    AbstractSolver[] solvers = (AbstractSolver[])
		solversList.toArray(
		    new AbstractSolver[solversList.size()]);
	    generatorSettings.setSolvers(solvers);
	    generatorSettings.setSolversSets(PrefPane.this.solverListSetting.getSolversSets());
	    // Edits are now in generatorSettings; saveToPrefs writes them to the file later.
	    changed = false;
	    shouldSave = true;
	}
    }

    /**
     * Difficulty combo box with import and export buttons that show only on the selected row.
     * Selecting an item loads it into the generator editors, and leaving an item stores its edits
     * back.
     */
    class DifficultySetting extends ChoiceSettingEditor
	implements ItemListener {
	JButton openButton;
	JButton saveButton;
	public DifficultySetting(ChoiceItem[] choices, int defaultChoice) {
	    super("Difficulty", "generator-settings", choices, defaultChoice);
	    mInfoText = "Controls the difficulty based on solving techniques and guesses. ";
	    // The defaults button is taken out here and added back after the import and export
	    // buttons, so it stays last.
	    remove(defaultsBut);
	    ImageIcon openIcon = Utils.createImageIcon("images/folder16.png");
	    openButton = new Utils.ImageIconButton(openIcon);
	    openButton.setToolTipText("Import difficulty settings from xml file");
	    openButton.setVisible(false);
	    add(openButton);
	    openButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			JFileChooser fc = new JFileChooser(DocFrame.defaultDir);
			if (fc.showOpenDialog(PrefPane.this) == JFileChooser.APPROVE_OPTION) {
			    File file = fc.getSelectedFile();
			    MutableComboBoxModel model = (MutableComboBoxModel)comboBox.getModel();
			    try {
				URL url = file.toURL();
				// An already listed URL is just selected; otherwise a new item is added and then
				// selected. Failures are reported to the user.
				if (!setSelectedItem(url)) {
				    model.addElement(new DifficultyItem(url));
				    setSelectedItem(url);
				}
			    } catch (Exception ex) {
				JOptionPane.showMessageDialog(PrefPane.this, "Could not import difficulty settings from '" + file + "': " + ex, null, JOptionPane.ERROR_MESSAGE);
			    }
			}
		    }
		});
	    ImageIcon saveIcon = Utils.createImageIcon("images/disk_blue16.png");
	    saveButton = new Utils.ImageIconButton(saveIcon);
	    saveButton.setToolTipText("Export difficulty settings to xml file");
	    saveButton.setVisible(false);
	    add(saveButton);
	    saveButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			// Export proposes the current file for file: URLs, or otherwise just the URL's last
			// path part. Pending edits are stored first, and the file's base name serves as
			// display name only while writing. The exported file is then selected, and added as a
			// new editable item if it is not yet listed.
			ChoiceItem source = (ChoiceItem)comboBox.getSelectedItem();
			if (!(source instanceof DifficultyItem))
			    return;
			JFileChooser fc = new JFileChooser(DocFrame.defaultDir);
			File file = null;
			try {
			    if (source.mValue instanceof URL) {
				URL url = (URL)source.mValue;
				if ("file".equals(url.getProtocol()))
				    file = new File(url.getPath());
				if (file == null)
				    file = new File(Utils.getLastPathComponent(url.getPath()));
			    }
			} catch (Exception noop) {}
			if (file != null)
			    fc.setSelectedFile(file);
			if (fc.showSaveDialog(PrefPane.this) == JFileChooser.APPROVE_OPTION) {
			    file = fc.getSelectedFile();
			    DifficultyItem difficultyItem = (DifficultyItem)source;
			    difficultyItem.storeValues();
			    GeneratorSettings generatorSettings = difficultyItem.getGeneratorSettings();
			    String oldDisplayName = generatorSettings.displayName;
			    generatorSettings.displayName = Utils.getBaseName(file);
			    generatorSettings.saveTo(file);
			    generatorSettings.displayName = oldDisplayName;
			    difficultyItem.shouldSave = false;
			    MutableComboBoxModel model = (MutableComboBoxModel)comboBox.getModel();
			    try {
				URL url = file.toURL();
				if (!setSelectedItem(url)) {
				    difficultyItem = new DifficultyItem(url);
				    difficultyItem.getGeneratorSettings().displayName =
					difficultyItem.mDisplayName =
					Utils.getBaseName(file);
				    model.addElement(difficultyItem);
				    setSelectedItem(url);
				}
			    } catch (Exception noop) {}
			}
		    }
		});
	    add(defaultsBut);
	    Object selectedValue = comboBox.getSelectedItem();
	    DifficultyItem difficultyItem =
		(selectedValue instanceof DifficultyItem)
		? (DifficultyItem)selectedValue
		: null;
	    saveButton.setEnabled(difficultyItem != null);
	    comboBox.setEditable(difficultyItem != null && difficultyItem.isEditable());
	    comboBox.addItemListener(this);
	    expertOptions.addPropertyChangeListener("setting", this);
	}
	public String getInfoText() {
	    Object selectedValue = comboBox.getSelectedItem();
	    if (!(selectedValue instanceof DifficultyItem))
		return mInfoText + "Any difficulty. Does not check solving techniques.";
	    String name = ((DifficultyItem)selectedValue).getDisplayName();
	    if (!((DifficultyItem)selectedValue).isEditable())
		return mInfoText + "To edit this '" + name + "' build-in difficulty, click on the floppy icon to export a copy.";
	    return mInfoText + "'" + name + "' difficulty stored in '" + ((DifficultyItem)selectedValue).mValue.toString() + "'.";
	}
	public void initWithPrefs() {
	    // A stored URL is selected, or first added as a new item when missing; no stored value
	    // selects the default item.
	    Object value = Prefs.get(mKey, URL.class);
	    if (value instanceof URL) {
		if (super.setSelectedItem(value))
		    return;
		ComboBoxModel model = comboBox.getModel();
		if (model instanceof MutableComboBoxModel)
		    ((MutableComboBoxModel)model).addElement(new DifficultyItem((URL)value));
	    }
	    if (value == null)
		value = mDefaultItem;
	    super.setSelectedItem(value);
	}
	public void resetToDefaults() {
	    // Restores the "Any" state: givens reset, guesses and bottleneck follow expert options,
	    // and the solvers list is disabled and emptied. The base class then selects the default.
	    boolean isOn = expertOptions.checkBox.isSelected();
	    if (givensSetting != null)
		givensSetting.resetToDefaults();
	    if (guessesSetting != null)
		guessesSetting.setEnabled(isOn);
	    if (singlesBottleneckSetting != null)
		singlesBottleneckSetting.setEnabled(isOn);
	    if (solverListSetting != null)
		solverListSetting.setEnabled(false);
	    if (solverListNode != null) {
		solverListNode.removeAllChildren();
		if (myGeneratorTreeModel != null)
		    myGeneratorTreeModel.didReplaceChildren(solverListNode);
	    }
	    super.resetToDefaults();
	}
	public void saveToPrefs() {
	    // Stores every listed item's edits and writes those flagged shouldSave to their file:
	    // URLs. A failure is shown and does not stop the other items. The base class then stores
	    // the selection.
	    ComboBoxModel model = comboBox.getModel();
	    int i = 0;
	    int last = model.getSize();
	    while (i < last) {
		Object value = model.getElementAt(i++);
		if (value instanceof DifficultyItem) {
		    DifficultyItem difficultyItem = (DifficultyItem)value;
		    difficultyItem.storeValues();
		    if (difficultyItem.shouldSave
			&& difficultyItem.isEditable()
			&& difficultyItem.mValue instanceof URL) {
			try {
			    URL url = (URL)difficultyItem.mValue;
			    if ("file".equals(url.getProtocol())) {
				File file = new File(url.getPath());
				difficultyItem.getGeneratorSettings().saveTo(file);
				difficultyItem.shouldSave = false;
			    }
			} catch (Exception ex) {
			    JOptionPane.showMessageDialog(PrefPane.this, "Could not save difficulty settings to '" + difficultyItem.mValue + "': " + ex, null, JOptionPane.ERROR_MESSAGE);
			}
		    }
		}
	    }
	    super.saveToPrefs();
	}
	public DifficultyItem getDifficultyItem() {
	    Object selectedValue = comboBox.getSelectedItem();
	    return (selectedValue instanceof DifficultyItem)
		? (DifficultyItem)selectedValue
		: null;
	}
	public boolean isDifficultyEditable() {
	    // "Any" is not editable.
	    Object selectedValue = comboBox.getSelectedItem();
	    if (selectedValue instanceof DifficultyItem)
		return ((DifficultyItem)selectedValue).isEditable();
	    return false;
	}
	/**
	 * Called by solver rows and sets on any change.
	 */
	public void didChangeDifficulty() {
	    Object selectedValue = comboBox.getSelectedItem();
	    if (selectedValue instanceof DifficultyItem)
		((DifficultyItem)selectedValue).changed = true;
	    PrefPane.this.setModified();
	}
	public void propertyChange(PropertyChangeEvent e) {
	    // On an expert toggle, guesses and bottleneck need an editable item (or "Any") and expert
	    // on, while the solvers list needs a real editable difficulty. Each solver row's min and
	    // size controls, and each set's min controls, follow expert options; when the list is
	    // read-only, the row is disabled outright.
	    if (e.getSource() == expertOptions) {
		boolean isOn = expertOptions.checkBox.isSelected();
		Object difficultyItem = comboBox.getSelectedItem();
		boolean editable =
		    (difficultyItem instanceof DifficultyItem)
		    ? ((DifficultyItem)difficultyItem).isEditable()
		    : true;
		guessesSetting.setEnabled(editable && isOn);
		singlesBottleneckSetting.setEnabled(editable && isOn);
		boolean isSolversOn = (editable & (difficultyItem instanceof DifficultyItem));
		solverListSetting.setEnabled(isSolversOn && isOn);
		if (solverListNode != null) {
		    Enumeration children = solverListNode.children();
		    while (children.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)children.nextElement();
			Object userObject = node.getUserObject();
			if (userObject instanceof SolverSetting) {
			    SolverSetting solverSettingEditor = (SolverSetting)userObject;
			    if (isSolversOn) {
				solverSettingEditor.minCheckBox.setEnabled(isOn);
				solverSettingEditor.minSpinner.setEnabled(isOn && solverSettingEditor.minCheckBox.isSelected());
				if (solverSettingEditor.patSizeSpinner != null) {
				    solverSettingEditor.patSizeLabel.setEnabled(isOn);
				    solverSettingEditor.patSizeSpinner.setEnabled(isOn);
				}
			    } else
				solverSettingEditor.setEnabled(false);
			} else if (userObject instanceof SolverSetSetting) {
			    SolverSetSetting solverSetSetting = (SolverSetSetting)userObject;
			    if (isSolversOn) {
				solverSetSetting.minCheckBox.setEnabled(isOn);
				solverSetSetting.minSpinner.setEnabled(isOn && solverSetSetting.minCheckBox.isSelected());
			    } else
				solverSetSetting.setEnabled(false);
			}
		    }
		}
	    }
	    // Any "setting" event, from guesses, bottleneck, solvers list or givens, marks the
	    // selected item changed.
	    if ("setting".equals(e.getPropertyName())) {
		Object difficultyItem = comboBox.getSelectedItem();
		if (difficultyItem instanceof DifficultyItem)
		     ((DifficultyItem)difficultyItem).changed = true;
	    }
	    super.propertyChange(e);
	}
	public void itemStateChanged(ItemEvent e) {
	    // Returns until every generator editor exists; the difficulty setting is built before them
	    // in GeneratorTreeModel and may fire while they are still null.
	    if (guessesSetting == null || givensSetting == null)
		return;
	    if (singlesBottleneckSetting == null)
		return;
	    if (solverListSetting == null)
		return;
	    Object item = e.getItem();
	    DifficultyItem difficultyItem = (item instanceof DifficultyItem) ? (DifficultyItem)item : null;
	    // Selecting loads the item, or resets for "Any"; deselecting stores the previous item's
	    // edits, so switching does not lose them.
	    if (e.getStateChange() == ItemEvent.SELECTED) {
		saveButton.setEnabled(difficultyItem != null);
		if (difficultyItem != null) {
		    difficultyItem.loadValues();
		    comboBox.setEditable(difficultyItem.isEditable());
		} else {
		    resetToDefaults();
		    comboBox.setEditable(false);
		}
	    } else if (e.getStateChange() == ItemEvent.DESELECTED)
		if (difficultyItem != null)
		    difficultyItem.storeValues();
	}
	public Component getTableCellRendererComponent(
		JTable table, Object value, boolean selected,
		boolean hasFocus, int row, int column) {
	    // The import and export buttons show only on the selected row.
	    openButton.setVisible(selected);
	    saveButton.setVisible(selected);
	    return super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
	}
    }

/**
 * Appearance tree. A folder is an AppearanceProperty whose mProperty is an ArrayList of children;
 * a leaf holds a Font, Color or BasicStroke read from DocFrame. Some leaf objects sit under
 * several folders, such as the cell font under six cell folders, so editing one updates all and
 * saveToPreferences writes the key once.
 */
class AppearanceTreeModel extends AbstractTreeTableModel implements TreeTableModel{

     // Names of the columns.
    final String[] cNames = { " Property", " Preview"};

    // Types of the columns.
    final Class[]  cTypes = {TreeTableModel.class, AppearanceProperty.class};

    AppearanceProperty rootProperty;
    AppearanceTreeModel(){
        // A null parent makes the root attach itself nowhere.
        super(new AppearanceProperty((AppearanceProperty) null, "Root"));

        rootProperty = (AppearanceProperty) getRoot();

        // The leaf constructor does not attach to a parent, unlike the folder constructor, hence
        // the explicit addChild.
        rootProperty.addChild(new AppearanceProperty("logFont", "Log font"));

        final AppearanceProperty uCellProp = new AppearanceProperty(rootProperty, "Unsolved cell");
        // Shared leaf, added below to every cell folder.
        final AppearanceProperty cellFontProp = new AppearanceProperty("cellFont",       "Font");
        uCellProp.addChild(cellFontProp);
        uCellProp.addChild(new AppearanceProperty("cellTextUnsolvedColor",             "Text color"));
        uCellProp.addChild(new AppearanceProperty("cellUnsolvedBackgroundColor",       "Background color"));

        final AppearanceProperty uHighCellProp = new AppearanceProperty(rootProperty, "Unsolved highlighted cell");
        uHighCellProp.addChild(cellFontProp);
        uHighCellProp.addChild(new AppearanceProperty("cellTextUnsolvedHighlightColor","Text color"));
        uHighCellProp.addChild(new AppearanceProperty("cellUnsolvedHighlightBackgroundColor",  "Background color"));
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
        final AppearanceProperty sumCageFontProp = new AppearanceProperty("sumCageFont",        "Font");
        sumCageProp.addChild(sumCageFontProp);
        sumCageProp.addChild(new AppearanceProperty("sumCageStroke",         "Stroke"));
        sumCageProp.addChild(new AppearanceProperty("sumCageStrokeColor",         "Color"));

        final AppearanceProperty twinCageProp = new AppearanceProperty(rootProperty, "Twin cage");
        twinCageProp.addChild(sumCageFontProp);
        twinCageProp.addChild(new AppearanceProperty("twinCageStroke",         "Stroke"));
        twinCageProp.addChild(new AppearanceProperty("twinCageStrokeColor",         "Color"));
        twinCageProp.addChild(new AppearanceProperty("twinCageBackgroundColor",         "Background color"));

        // A Color[] display property becomes a folder of "Color n" leaves.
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
        // Leaves report no children.
        if (appearanceProperty.mProperty instanceof java.util.ArrayList){
            return ((ArrayList)appearanceProperty.mProperty).size();
        } else {
            return 0;
        }
    }

    public Object getChild(Object node, int i) {
        // Casts mProperty to ArrayList, so only folder nodes may be asked.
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
        // Column 0 gives the name; column 1 gives the property itself, for the preview renderer
        // and the button editor.
        if (column == 0) {
            return ((AppearanceProperty) node).mDisplayName;
        } else {
            return node;
        }
    }

    public boolean isCellEditable(Object node, int column){
        // Every cell is editable; the editor does its work when its button fires.
        return true;
    }

    }
/**
 * Invisible, unfocusable button editor. On action it opens the edited property in the shared
 * appearance editor, expands folder rows, and reports editing stopped.
 */
class AppearancePropertyCellEditor extends JButton implements TableCellEditor , ActionListener{
    AppearanceProperty editedProp;

    EventListenerList listenerList = new EventListenerList();
    ChangeEvent chgEvt;
    AppearancePropertyCellEditor(){
        super.setVisible(false);
        super.setFocusable(false);
        super.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e){
        setEditedAppearanceProperty(editedProp);
if (editedProp.mProperty instanceof java.util.ArrayList){
    JTree tree = myAppearanceTable.getTree();
    // Uses peekEditingRow because AppearanceTable's getEditingRow is always -1.
    int editingRow = myAppearanceTable.peekEditingRow();
    if (editingRow >= 0){
        tree.expandRow(editingRow);
    }
}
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
        // Clears the property without notifying any listener.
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
        // Listeners are stored under the CellEditorListener class.
        listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(CellEditorListener.class, l);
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
            // The list stores pairs of class then listener and is walked from the last registered
            // pair to the first, all sharing one lazily created event.
            if (listeners[i]==CellEditorListener.class) {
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
            // Same walk as fireEditingStopped, calling editingCanceled instead.
            if (listeners[i]==CellEditorListener.class) {
                if (chgEvt == null)
                    chgEvt = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingCanceled(chgEvt);
            }
        }
    }


    }

/**
 * Preview renderer whose folder preview combines the children in order. The first font sets the
 * text. A color becomes the text color once a font or stroke has been seen, and the background
 * otherwise. A stroke is drawn as a line, and a color list as stripes. "Nonet", a stroke followed
 * by a color, thus draws a line in the block color.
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
        // One instance renders every cell, so all state is cleared on each call.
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
        // Borders are created once from the first table's colors: 3 px of background around a 1 px
        // line.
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

            if (appearanceProperty.isColorList){
                this.curColorList = subList;
                setBorder(isSelected ? colorSelBorder : colorNoSelBorder);
            } else {
                // Visits the children in order, recursively.
                for(int i = 0, I = subList.size(); i < I; ++i){
                    AppearanceProperty subP = (AppearanceProperty)subList.get(i);
                    setupWithProp(subP, isSelected);
                }
            }
        } else if (appearanceProperty.mProperty instanceof java.awt.Font){
            Font font = (Font)appearanceProperty.mProperty;
            curFont = font;
            // & 3 keeps the plain, bold and italic bits used as the index into kStyleNames.
            int style = font.getStyle() & 3;

            int size = font.getSize();
            // Text such as "Dialog Bold 14".
            super.setText(font.getFamily() + kStyleNames[style] + ' '+size);
            // Fonts above 18 pt preview at 18 pt, while the text keeps the real size.
            if (size > 18){
                font = font.deriveFont(18.0f);
            }
            super.setFont(font);
        } else if (appearanceProperty.mProperty instanceof java.awt.Color){
            Color color = (Color) appearanceProperty.mProperty;
            // Takes only the first color of each kind.
            if (curForeColor == null && (curFont != null || curStroke != null)){  // Color applies to font or for stroke
                curForeColor = color;
                setForeground(color);
            } else if (curBackColor == null){
                curBackColor = color;
                setBackground(color);
                setBorder(isSelected ? colorSelBorder : colorNoSelBorder);
            }

        } else if (appearanceProperty.mProperty instanceof java.awt.BasicStroke){
            this.curStroke = (BasicStroke) appearanceProperty.mProperty;
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Splits the inner width into equal stripes, the last one ending at the edge: 3 colors
        // over 100 px cover x 0–33, 33–66 and 66–100.
        if (curColorList != null && ! curColorList.isEmpty()){
            int I = curColorList.size();
            Rectangle inner = SwingUtilities.calculateInnerArea(this, null);
            Color saved = g.getColor();
            int x = 0;
            for(int i = 1; i <= I; i++){
                g.setColor((Color)(((AppearanceProperty)curColorList.get(i-1)).mProperty));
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
            // The line is inset from both ends by the stroke width plus 3, and starts after the
            // text when a font was shown.
            int inset = (int)(curStroke.getLineWidth()+3);
            g2d.drawLine((curFont != null ? super.getMinimumSize().width : 0)+inset, ypos, getWidth()-inset, ypos);
            g2d.setStroke(svStroke);
        }
    }

}

    /**
     * Node of the appearance tree: a key, a display name, and either the property value or a list
     * of children.
     */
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

        AppearanceProperty(String key, String displayName)
        {	// tree leaf entry
            mKey = key;
            mDisplayName = displayName;
            // Color[] values are turned into a folder of single colors.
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

        public void stateChanged(ChangeEvent e)
        {
            // Called by the shared editor while this property is its listener. It takes the new
            // value, refreshes every row, since a shared leaf may show in several rows, and marks
            // the dialog modified.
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

        /**
         * Text for tooltips (indirect false) and for the info area (true, each part prefixed with
         * its name). Folders join their children's texts with "; " and color lists say "N colors".
         * Fonts give "Family Style size", colors "r=255 g=0 b=0" plus " a=128" when not opaque,
         * and strokes width and dashes such as "w=1.5 d=[4;2]". Other values give null, which
         * folders skip.
         */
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
                    tText = (sb != null ? sb.toString() : null);
                }
            }
            else if (mProperty instanceof Font)
            {	Font font = (Font)mProperty;
                int fstyle = font.getStyle() & 3;
                tText = font.getFamily()+kStyleNames[fstyle]+' '+font.getSize();
            }
            else if (mProperty instanceof Color)
            {	Color c = (Color)mProperty;
                tText = "r="+c.getRed()+" g="+c.getGreen()+" b="+c.getBlue();
                int alpha = c.getAlpha();
                if (alpha != 255)
                    tText += " a="+alpha;
            }
            else if (mProperty instanceof BasicStroke)
            {	BasicStroke aStroke = (BasicStroke)mProperty;
                StringBuffer sb = new StringBuffer();
                NumberFormat format = NumberFormat.getNumberInstance();
                // Locale number format with at most one decimal.
                format.setMaximumFractionDigits(1);
                sb.append("w=");
                sb.append(format.format(aStroke.getLineWidth()));
                float[] dashArray = aStroke.getDashArray();
                if (dashArray != null && dashArray.length != 0)
                {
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
            if (tText != null && indirect)
                tText = mDisplayName+": "+tText;
            return tText;
        }

        /**
         * Resets from DocFrame's default map: a color list copies each default color into the
         * matching leaf, other folders recurse, and a leaf takes its key's default.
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
     * Writes through DocFrame.setDisplayProperty. changedKeys.add returns false for a key already
     * written, so a shared leaf is written once; a color list gathers its leaves into a Color[]
     * under the list's key.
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

/**
 * Action column of the key list: shows the menu path of the action's command instead of the Action
 * object.
 */
class ActionCellRenderer extends DefaultTableCellRenderer
{	ArrayList menuPath = new ArrayList();
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus,
        int row, int column)
    {	if (value instanceof Action)
    {	Object ackey = ((Action)value).getValue(Action.ACTION_COMMAND_KEY);
        value = myMenuKeysTableModel.actionToKeyStrokes.
            getMenuPathNameForCommand(ackey, menuPath, table.getFont());
    }
    return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
}
}

    /**
     * Key column renderer: the key is shown in the accelerator font, no larger than the table
     * font, with the full key description as tooltip.
     */
    class KeyStrokeCellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {	String toolTip = null;
            Font keyFont = table.getFont();
            Font accFont = UIManager.getFont("MenuItem.acceleratorFont");
            if (accFont == null) accFont = keyFont; // Nimbus has none
            if (accFont.getSize() > keyFont.getSize())
                accFont = accFont.deriveFont(keyFont.getSize2D());
            if (value instanceof KeyStroke)
            {
                KeyStroke stroke = (KeyStroke)value;
                toolTip = keyToolTipText(stroke);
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

        /**
         * Orders the key list. Letter codes 0x41 to 0x5A (VK_A to VK_Z) come first, then the other
         * codes ascending; strokes sharing key code 0, as typed strokes do, go by character, and
         * modifiers break ties. The result runs A to Z, then typed characters, then '0' (0x30),
         * then F1 (0x70).
         */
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
            return k1.getModifiers() - k2.getModifiers();
        }
    }

    /**
     * Read-only flat key table with the key and action renderers.
     */
    class KeysListTable extends JTable
    {	public KeysListTable(KeysListTableModel tableModel)
    {
        super(tableModel);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        if (getRowHeight() < 17)
            setRowHeight(17);
        TableCellRenderer th = getTableHeader().getDefaultRenderer();
        if (th instanceof JLabel)
        {	JLabel l = (JLabel)th;
            l.setHorizontalAlignment(SwingConstants.LEADING);
        }
        setDefaultRenderer(KeyStroke.class,
            new KeyStrokeCellRenderer());
        setDefaultRenderer(Action.class,
            new ActionCellRenderer());
    }
}

/**
 * Every key in the menu model's input map, sorted with KeyStrokeComparator and cached by the first
 * call that finds the map. With no map, the result is null and the table has no rows.
 */
class KeysListTableModel extends AbstractTableModel
{
    final String[] cNames = { " Key", " Action" };
    final Class[] cTypes = { KeyStroke.class,
        Action.class };
    KeyStroke[] allKeys;
    final KeyStrokeComparator ksCompare = new KeyStrokeComparator();
    int rowToEdit = -1;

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
        // The action bound to the key in the menu bindings.
        return myMenuKeysTableModel.actionToKeyStrokes.getActionForKeyStroke(allKeys[row]);
    }

    /**
     * Never editable. A left double click records the row and, once the current event is done,
     * asks the menu model to open that key in the Menus tab editor.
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
                rowToEdit = -1;
            }
        }
    }
    );
        }
        return false;
    }
}

  /**
   * Editor for a menu item's key list: up to 8 toggle buttons, one per key, plus add and remove
   * buttons. A hidden button in the group gives the "none selected" state. Selecting a key button
   * starts capturing its replacement, and Alt-click captures typed characters instead of key
   * presses. Changes go straight into ActionToKeyStrokes.
   */
  class KeyStrokeListCellEditor
    extends JPanel implements TableCellEditor, KeyEventDispatcher {
    JToggleButton [] ksButs;
    KeyStrokeIcon [] ksIcons;
    int numKS, rowHeight;
    ButtonGroup ksButtonGroup;
    JToggleButton noSelBut;
    JToggleButton capturingBut;
    int captureKeyEvtId;
    JButton addBut, removeBut;
    ActionListener ksAction, addAction, removeAction;
    JTreeTable curTable;
    ActionToKeyStrokes actionToKeyStrokes;
    String curActionCmd;

    KeyStrokeListCellEditor() {
      super(null);  // layout = null
      setOpaque(true);
      setBackground(Color.white);
      Utils.clearAllFocusTraversalKeys(this);
      // 8 slots, whose buttons are created only when first needed.
      ksIcons = new KeyStrokeIcon[8];
      ksButs = new JToggleButton[ksIcons.length];
      ksButtonGroup = new ButtonGroup();
      noSelBut = new JToggleButton();
      noSelBut.setVisible(false);
      noSelBut.setSelected(true);
      ksButtonGroup.add(noSelBut);

      //////////////////////////////////////////////////////////////////////////
      ksAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          // Clicking the capturing button again stops the capture; clicking another one starts
          // capturing for it.
          JToggleButton b = (JToggleButton) evt.getSource();
          if (b == capturingBut) {
            capturingBut = null;
            capturingKeyStrokeCellEditor = null;
            captureKeyEvtId = 0;
            noSelBut.setSelected(true);
            removeBut.setEnabled(false);
          } else {
            capturingBut = b;
            capturingKeyStrokeCellEditor = KeyStrokeListCellEditor.this;
            int modif = evt.getModifiers();
            captureKeyEvtId = (((modif & InputEvent.ALT_MASK) == 0) ?
                                KeyEvent.KEY_PRESSED : KeyEvent.KEY_TYPED);
            removeBut.setEnabled(true);
          }
        }
      };

      //////////////////////////////////////////////////////////////////////////
      addAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          // Reuses the first hidden slot or creates one, shows it empty and starts capturing into
          // it; add is disabled once all 8 are shown.
          int i = 0;
          while (i < ksButs.length) {
            if (ksButs[i] == null) {
              Font f = KeyStrokeListCellEditor.this.getFont();
              ksIcons[i] = new KeyStrokeIcon();
              ksIcons[i].setFont(f);
              ksButs[i] = new JToggleButton(ksIcons[i]);
              ksButs[i].setInputMap(JComponent.WHEN_FOCUSED, null);
              ksButs[i].setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
              ksButs[i].setFocusPainted(false);
              ksButs[i].setOpaque(true);
              ksButs[i].addActionListener(ksAction);
              ksButs[i].setFont(f);
              ksButs[i].setVisible(false);
              KeyStrokeListCellEditor.this.add(ksButs[i]);
              ksButtonGroup.add(ksButs[i]);
            }
            if (ksButs[i].isVisible()) {
              i ++;
            } else {
              capturingBut = ksButs[i];
              capturingKeyStrokeCellEditor = KeyStrokeListCellEditor.this;
              int modif = evt.getModifiers();
              captureKeyEvtId = (((modif & InputEvent.ALT_MASK) == 0) ?
                                  KeyEvent.KEY_PRESSED : KeyEvent.KEY_TYPED);
              ksIcons[i].setAccelerator(null);
              capturingBut.setToolTipText(null);
              capturingBut.setSelected(true);
              capturingBut.setVisible(true);
              numKS ++;
              addBut.setEnabled(numKS < ksButs.length);
              removeBut.setEnabled(true);
              KeyStrokeListCellEditor.this.doLayout();
              break;
            }
          }
        }
      };

      //////////////////////////////////////////////////////////////////////////
      addBut = new Utils.ImageIconButton(
                          Utils.createImageIcon("images/add16.png"));
      addBut.setToolTipText("Add a new key shortcut");
      addBut.addActionListener(addAction);
      add(addBut);

      //////////////////////////////////////////////////////////////////////////
      removeAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          // Unbinds the captured key from the action, hides its button and moves it to the end of
          // the arrays, so the visible buttons stay contiguous: [A, B, C] with B removed becomes
          // [A, C, B].
          removeBut.setEnabled(false);
          noSelBut.setSelected(true);
          if (capturingBut != null) {
            KeyStrokeIcon ksi = (KeyStrokeIcon) capturingBut.getIcon();
            KeyStroke keyStroke = ksi.getAccelerator();
            if (keyStroke != null) {
              // Remove the key shortcut from the associated action
              actionToKeyStrokes.replaceKeyStrokeForActionCommand(
                                                          curActionCmd,
                                                          keyStroke, null);
            }
            ksi.setAccelerator(null);
            capturingBut.setToolTipText(null);
            capturingBut.setVisible(false);

            // Shift the captured key shortcut at the end of the list
            int j = 0;
            for (int i = 0; i < ksButs.length; i ++) {
              if (ksButs[i] == null) { break; }
              if (i != j) {
                ksButs[j] = ksButs[i];
                ksIcons[j] = ksIcons[i];
                j ++;
              } else if (ksButs[i] != capturingBut) { j ++; }
            }
            ksButs[j] = capturingBut;
            ksIcons[j] = ksi;
            numKS --;
            
            addBut.setEnabled(true);
            capturingBut = null;
            capturingKeyStrokeCellEditor = null;
            captureKeyEvtId = 0;
            KeyStrokeListCellEditor.this.doLayout();
            setModified();
          }
        }
      };

      //////////////////////////////////////////////////////////////////////////
      removeBut = new Utils.ImageIconButton(
                            Utils.createImageIcon("images/delete16.png"));
      removeBut.setToolTipText("Remove the selected key shortcut");
      removeBut.setEnabled(false);
      removeBut.addActionListener(removeAction);
      add(removeBut);
    }

    /**
     * Puts the button showing this key into capture, using the same event type as the key.
     */
    void editKeyStroke(KeyStroke keyStroke) {
      for (int i = 0; i < ksButs.length; i ++) {
        if (ksButs[i] == null) { break; }
        KeyStroke ks = ksIcons[i].getAccelerator();
        if (keyStroke.equals(ks)) {
          capturingBut = ksButs[i];
          capturingBut.setSelected(true);
          capturingKeyStrokeCellEditor = this;
          captureKeyEvtId = keyStroke.getKeyEventType();
          removeBut.setEnabled(true);
          break;
        }
      }
    }

    /**
     * Consumes every key event while capturing, but handles only events of the capture type.
     * Modifier-only presses, undefined typed characters and typed characters with the menu
     * modifier keep the capture waiting. A key bound to another action shows a warning and changes
     * nothing; a free key replaces the button's old key. Any handled key ends the capture.
     */
    public boolean dispatchKeyEvent(KeyEvent evt) {
      if (capturingBut == null) {
        capturingKeyStrokeCellEditor = null;
        captureKeyEvtId = 0;
        return false;
      }
      evt.consume();
      int id = evt.getID();
      // While capturing key presses, typed and released events are swallowed here.
      if (id != captureKeyEvtId) {
        return true;
      }
      // Numeric keypad events are remapped first.
      evt = Utils.remapNumPadKeyEvent(evt);
      KeyStroke keyStroke;
      if (id == KeyEvent.KEY_TYPED) {
        char c = evt.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED) {
          return true;
        }
        if ((evt.getModifiersEx() & WelvaVex.MENU_DOWN_MASK) != 0) {
          // For this platform, nothing is permitted in conjunction with
          // the menu mask
          return true;
        }
        keyStroke = KeyStroke.getKeyStroke(c);
      } else {
        switch (evt.getKeyCode()) {
          case KeyEvent.VK_UNDEFINED:
          case KeyEvent.VK_SHIFT:
          case KeyEvent.VK_CONTROL:
          case KeyEvent.VK_ALT:
          case KeyEvent.VK_CAPS_LOCK:
          case KeyEvent.VK_NUM_LOCK:
          case KeyEvent.VK_SCROLL_LOCK:
          case KeyEvent.VK_META:
          case KeyEvent.VK_KANA_LOCK:
          case KeyEvent.VK_ALT_GRAPH:
            return true;
          default:
             keyStroke = KeyStroke.getKeyStrokeForEvent(evt);
        }
      }
      if (keyStroke == null) {
        return true;
      }

      Action curAction = actionToKeyStrokes.getActionForCommand(curActionCmd);
      if ((id == KeyEvent.KEY_PRESSED) && (curAction instanceof DocFrame.ValuePrototypeAction)) {
        // Value prototype actions are bound to the number sign key with
        // the pressed modifiers
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, evt.getModifiersEx());
        if (keyStroke == null) {
          return true;
        }
      }

      // Check whether the key stroke is already in use by another action
      Object actionCommand
        = actionToKeyStrokes.getActionCommandForKeyStroke(keyStroke);
      // A key already bound to this same action changes nothing, but still ends the capture.
      if (actionCommand != null) {
        if (curActionCmd.equals(actionCommand)) {
          // Nothing to be done
          actionCommand = null;
        } else {
          ArrayList fullPath = new ArrayList();
          Font keyFont = getFont();
          String curPathStr = actionToKeyStrokes.getMenuPathNameForCommand(
                                                          curActionCmd, fullPath, keyFont);
          String altPathStr = actionToKeyStrokes.getMenuPathNameForCommand(
                                                          actionCommand, fullPath, keyFont);
          JOptionPane.showMessageDialog(
                PrefPane.this,
                "<html>"
                + "The key <b>"
                + keyToolTipText(keyStroke) + "</b>" 
                + " is already bound to <b>"
                + altPathStr
                + "</b><br>"
                + "Please, remove this key binding if" +
                                        " you want to bind it to <b>"
                + curPathStr + "</b>"
                + "</html>",
                null,
                JOptionPane.WARNING_MESSAGE);
        }
      }
      if (actionCommand == null) {
        // Really change the key shortcut
        KeyStrokeIcon ksi = (KeyStrokeIcon) capturingBut.getIcon();
        KeyStroke oldKeyStroke = ksi.getAccelerator();
        // The button changes only when the bindings accept the replacement.
        if (actionToKeyStrokes.replaceKeyStrokeForActionCommand(curActionCmd,
                                                oldKeyStroke, keyStroke)) {
          ksi.setAccelerator(keyStroke);
          capturingBut.setToolTipText(keyToolTipText(keyStroke));
          doLayout();
          setModified();
        }
      }
      noSelBut.setSelected(true);
      removeBut.setEnabled(false);
      capturingBut = null;
      capturingKeyStrokeCellEditor = null;
      captureKeyEvtId = 0;
      return true;
    }

    public Object getCellEditorValue() {
      // The visible buttons' keys, skipping empty and duplicate ones; the tree model's setValueAt
      // ignores an unchanged list.
      Prefs.KeyStrokeList ksl
        = new Prefs.KeyStrokeList(1);
      for (int i = 0; i < ksButs.length; i ++) {
        if (ksButs[i] == null) { break; }
        if (ksButs[i].isVisible()) {
          KeyStroke ks = ksIcons[i].getAccelerator();
          if ((ks != null) && (! ksl.contains(ks))) {
            ksl.add(ks);
          }
        }
      }
      return ksl;
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
      return true;
    }

    public boolean stopCellEditing() {
      // Ends any capture and notifies listeners; it never refuses.
      noSelBut.setSelected(true);
      capturingBut = null;
      capturingKeyStrokeCellEditor = null;
      captureKeyEvtId = 0;
      fireEditingStopped();
      return true;
    }

    public void cancelCellEditing() {
      noSelBut.setSelected(true);
      capturingBut = null;
      capturingKeyStrokeCellEditor = null;
      captureKeyEvtId = 0;
      fireEditingCanceled();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 int row, int column) {
      // No key list for this row gives no editor component.
      if (value == null) {
        return null;
      }
      setBackground(table.getSelectionBackground());

      curTable = (JTreeTable) table;
      MenuKeysTreeModel mktm = (MenuKeysTreeModel) curTable.getTreeTableModel();
      actionToKeyStrokes = mktm.actionToKeyStrokes;
      TreePath treePath = curTable.getTree().getPathForRow(row);
      Object obj = treePath.getLastPathComponent();
      // The row's menu item command decides which action later edits apply to.
      curActionCmd = ((JMenuItem) mktm.getMenuElem(obj)).getActionCommand();

      Prefs.KeyStrokeList ksl = (Prefs.KeyStrokeList) value;
      // At most 8 keys are shown.
      numKS = Math.min(ksl.size(), ksButs.length);
      noSelBut.setSelected(true);
      addBut.setEnabled(numKS < ksButs.length);
      removeBut.setEnabled(false);
      rowHeight = table.getRowHeight();

      Font tableFont = table.getFont();
      Font accelFont = UIManager.getFont("MenuItem.acceleratorFont");
      if (accelFont == null) accelFont = tableFont; // Nimbus has none
      // The accelerator font is shrunk to the table font's size when larger.
      if (accelFont.getSize() > tableFont.getSize()) {
        accelFont = accelFont.deriveFont(tableFont.getSize2D());
      }
      setFont(accelFont);

      int i;
      for (i = 0; i < numKS; i ++) {
        if (ksButs[i] == null) {
          ksIcons[i] = new KeyStrokeIcon();
          ksButs[i] = new JToggleButton(ksIcons[i]);
          ksButs[i].setInputMap(JComponent.WHEN_FOCUSED, null);
          ksButs[i].setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
          ksButs[i].addActionListener(ksAction);
          ksButs[i].setFocusPainted(false);
          ksButs[i].setOpaque(true);
          add(ksButs[i]);
          ksButtonGroup.add(ksButs[i]);
        }
        KeyStroke ks = (KeyStroke) ksl.get(i);
        ksIcons[i].setAccelerator(ks);
        ksIcons[i].setFont(accelFont);
        ksButs[i].setToolTipText(keyToolTipText(ks));
        ksButs[i].setFont(accelFont);
        ksButs[i].setVisible(true);
      }
      // Hides the slots beyond the list.
      while ((i < ksButs.length) && (ksButs[i] != null)) {
        ksIcons[i].setAccelerator(null);
        ksIcons[i].setFont(accelFont);
        ksButs[i].setToolTipText(null);
        ksButs[i].setFont(accelFont);
        ksButs[i].setVisible(false);
        i ++;
      }
      return this;
    }

    EventListenerList listenerList = new EventListenerList();
    ChangeEvent chgEvt;

    public void addCellEditorListener(CellEditorListener l) {
      listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
      listenerList.remove(CellEditorListener.class, l);
    }

    protected void fireEditingStopped() {
      // Guaranteed to return a non-null array
      Object[] listeners = listenerList.getListenerList();
      // Process the listeners last to first, notifying those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == CellEditorListener.class) {
          if (chgEvt == null) {
            chgEvt = new ChangeEvent(this);
          }
          ((CellEditorListener) listeners[i + 1]).editingStopped(chgEvt);
        }
      }
    }

    protected void fireEditingCanceled() {
      // Guaranteed to return a non-null array
      Object[] listeners = listenerList.getListenerList();
      // Process the listeners last to first, notifying those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == CellEditorListener.class) {
          if (chgEvt == null) {
            chgEvt = new ChangeEvent(this);
          }
          ((CellEditorListener) listeners[i + 1]).editingCanceled(chgEvt);
        }
      }
    }

    public void doLayout() {
      // Key buttons go from the left, overlapping by 1 px, each at least square; add and remove
      // are h by h squares at w − 2h and w − h.
      int w = getWidth(), h = getHeight();
      int  x = 0, dx = w - 2 * h;
      for (int i = 0; i < ksButs.length; i ++) {
        if (ksButs[i] == null) { break; }
        if (! ksButs[i].isVisible()) { continue; }
        int bw = Math.max(ksIcons[i].getIconWidth() + 8, h);
        ksButs[i].setBounds(x, 0, bw, h);
        x += bw - 1;
      }
      addBut.setBounds(dx, 0, h, h);
      removeBut.setBounds(w - h, 0, h, h);
    }
  }

  /**
   * Renderer for key lists: up to 8 labels separated by vertical lines. Non-editable rows are
   * drawn disabled with a "For information only" tooltip.
   */
  class KeyStrokeListCellRenderer extends JPanel implements TableCellRenderer {
    JLabel [] labels;
    JSeparator [] separators;

    KeyStrokeListCellRenderer() {
      super(null);  // layout = null
      setOpaque(true);
      labels = new JLabel[8];
      separators = new JSeparator[labels.length - 1];
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {
      Color bgC, fgC;
      if (isSelected) {
        bgC = table.getSelectionBackground();
        fgC = table.getSelectionForeground();
      } else {
        bgC = table.getBackground();
        fgC = table.getForeground();
      }
      setBackground(bgC);
      setForeground(fgC);
      Prefs.KeyStrokeList ksl = (Prefs.KeyStrokeList) value;

      int numKS;
      if (ksl == null) {
        numKS = 0;
        setToolTipText(null);
      } else {
        Font tableFont = table.getFont();
        Font accelFont = UIManager.getFont("MenuItem.acceleratorFont");
        if (accelFont == null) accelFont = tableFont; // Nimbus has none
        if (accelFont.getSize() > tableFont.getSize()) {
          accelFont = accelFont.deriveFont(tableFont.getSize2D());
        }

        boolean editable = table.isCellEditable(row, column);
        setToolTipText(editable ? null : "For information only");

        numKS = Math.min(ksl.size(), labels.length);
        for (int i = 0; i < numKS; i ++) {
          if (labels[i] == null) {
            labels[i] = new JLabel(null, null, JLabel.CENTER);
            labels[i].setOpaque(false);
            add(labels[i]);
          }
          labels[i].setBackground(bgC);
          labels[i].setForeground(fgC);
          labels[i].setFont(accelFont);
          String ksStr
            = Utils.keyToDiplayString((KeyStroke) ksl.get(i), accelFont);
          labels[i].setText(ksStr);
          labels[i].setVisible(true);
          labels[i].setEnabled(editable);
          if (i > 0) {
            if (separators[i - 1] == null) {
              separators[i - 1] = new JSeparator(JSeparator.VERTICAL);
              add(separators[i - 1]);
            }
            separators[i - 1].setVisible(true);
            separators[i - 1].setEnabled(editable);
          }
        }
      }
      // Hides leftover labels and their separators.
      for (int i = numKS; (i < labels.length) && (labels[i] != null); i ++) {
        labels[i].setVisible(false);
        if (i > 0) {
          separators[i - 1].setVisible(false);
        }
      }
      return this;
    }

    public void doLayout() {
      // Stops at the first missing or hidden label; widths follow the same rule as the editor
      // buttons.
      int h = getHeight();
      int  x = 0;
      for (int i = 0; i < labels.length; i ++) {
        if ((labels[i] == null) || ! labels[i].isVisible()) {
          break;
        }
        if (i > 0) {
          separators[i - 1].setBounds(x, 0, 1, h);
        }
        int lw = Math.max(labels[i].getMinimumSize().width + 8, h);
        labels[i].setBounds(x, 0, lw, h);
        x += lw - 1;
      }
    }
  }

  /**
   * Label that paints itself as an Icon for the key buttons; its size is measured from its minimum
   * size when the key is set, with the font in place at that moment.
   */
  class KeyStrokeIcon extends JLabel implements Icon {
    KeyStroke mKeyStroke;
    Dimension mIcnSz;

    KeyStrokeIcon() {
      super(null, null, JLabel.CENTER);
      setOpaque(false);
      mIcnSz = new Dimension(0, 0);
    }

    /**
     * Retrieves the key stroke shown by this icon.
     *
     * @return the <code>KeyStroke</code> object shown by this icon
     */
    KeyStroke getAccelerator() {
      return this.mKeyStroke;
    }

    void setAccelerator(KeyStroke keyStroke) {
      // The same stroke object needs no new text or size.
      if (keyStroke == mKeyStroke) {
        return;
      }
      this.mKeyStroke = keyStroke;
      if (keyStroke == null) {
        setText(null);
      } else {
        setText(Utils.keyToDiplayString(keyStroke, getFont()));
      }
      mIcnSz = getMinimumSize();
    }

    public int getIconWidth() { return mIcnSz.width; }
    public int getIconHeight() { return mIcnSz.height; }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      if (mKeyStroke == null) {
        return;
      }
      // Sizes the label, takes the host's foreground and paints it shifted to the icon's position.
      setBounds(0, 0, mIcnSz.width, mIcnSz.height);
      setForeground(c.getForeground());
      g.translate(x, y);
      super.paint(g);
      g.translate(-x, -y);
    }
  }

  /**
   * General pane model: one row per fixed SettingEditor, the same object in both columns. The
   * constructor lists the installed looks and feels, builds each row, loads it from preferences
   * and attaches the modified and info listener.
   */
  class GeneralTableModel extends AbstractTableModel
  {
    final String[] cNames = {" Setting", " Value"};
    final Class[] cTypes =
      {
      String.class,
        SettingEditor.class,
      };

    final SettingEditor[] myRows;

    GeneralTableModel()
    {
      ResourceBundle tr = WelvaVex.resbundle;

      // Get the Installed Look & Feels and find the current one.

      String sysLaf =
        UIManager.getSystemLookAndFeelClassName();
      UIManager.LookAndFeelInfo[] lafInfo =
        UIManager.getInstalledLookAndFeels();
      LafItem[] lafItems = new LafItem[lafInfo.length];

      LookAndFeel initialLaf = UIManager.getLookAndFeel();
      LafItem initial = null;
      int sysIndex = -1;

      // Installs each look and feel in turn to get an instance with its name and description; a
      // failure leaves null, which yields a disabled "Unsupported" item. The original is restored
      // afterwards.
      for (int i = 0; i < lafInfo.length; i++) {
        // Although we have the LafInfo, we need a LookAndFeel object to get
        // a description, etc.

        LookAndFeel laf = null;
        try {
          UIManager.setLookAndFeel(lafInfo[i].getClassName());
          laf = UIManager.getLookAndFeel();
        } catch (Exception e) {
          // unsupported
        }
        lafItems[i] = new LafItem(lafInfo[i], laf);
        // LafItem.equals compares look and feel classes, and compares class names for the system
        // name string.
        if (initial == null && lafItems[i].equals(initialLaf)) {
          initial = lafItems[i];
        }
        if (sysIndex < 0 && lafItems[i].equals(sysLaf)) {
          sysIndex = i;
        }
      }
      // All done with trying the different Look & Feels.
      // set it back to the initial one.
      try {
        UIManager.setLookAndFeel(initialLaf);
      } catch (Exception e) {
        // ignore
      }

      // The default is the system look and feel's index, or -1 when none matched; the initial
      // selection is the current look and feel.
      lafSetting = new LafSetting(lafItems, sysIndex, initial);

      ChoiceSettingEditor.ChoiceItem[] cellRefs =
        new ChoiceSettingEditor.ChoiceItem[DocFrame.CellRefNotations.length];
      int cellRefDefault = 0;
      for (int i = 0; i < cellRefs.length; i++) {
        cellRefs[i] = new ChoiceSettingEditor.ChoiceItem(
          DocFrame.CellRefNotations[i],
          WelvaVex.getResString(DocFrame.CellRefNotations[i]));
        // The default is the notation currently in use.
        if (DocFrame.CellRefNotation.equals(DocFrame.CellRefNotations[i])) {
          cellRefDefault = i;
        }
      }
      CellRefSetting cellRefSetting =
        new CellRefSetting(cellRefs, cellRefDefault);

      int initialUndoLimit = DocFrame.UndoLimit;
      // Zero or less means no limit has been set.
      if (initialUndoLimit <= 0) {
        initialUndoLimit = defaultUndoLimit;
      }

      // 10 to 1000 in steps of 10; SpinnerNumberModel requires the start to be within range.
      SpinnerNumberModel undoModel =
        new SpinnerNumberModel(
          initialUndoLimit, 10, 1000, 10);

      MaxUndoSetting maxUndoSetting =
        new MaxUndoSetting(undoModel);

      // Array order is row order.
      myRows =
        new SettingEditor[] {
          lafSetting,
          cellRefSetting,
          new RowColHeadingsSetting(),
          new PencilMarksStyleSetting(),
          maxUndoSetting,
          new BooleanDocSetting(
            null, "logNakedSingles",
            tr.getString("LogNakedSinglesName")),
          new BooleanDocSetting(
            null, "logHiddenSingles",
            tr.getString("LogHiddenSinglesName")),
          new BooleanDocSetting(
            null, "autoSolveNakedSingles",
            tr.getString("AutoSolveNakedSinglesName")),
          new BooleanDocSetting(
            null, "autoPropagateConstraints",
            tr.getString("AutoPropagateConstraintsName")),
          new BooleanDocSetting(
            null, "ShowTimer",
            tr.getString("ShowTimerName"))
        };

      // show the example when the value is selected

      PropertyChangeListener myListener =
        new PropertyChangeListener() {
        // Marks the dialog modified and refreshes the info text when the changed setting's row is
        // selected and the area is shown.
        public void propertyChange(PropertyChangeEvent e)
        {
          setModified();

          if (infoText == null) {
            return;
          }

          Object obj = e.getSource();
          if (obj instanceof SettingEditor
                && infoText.isVisible()) {
            SettingEditor setting = (SettingEditor) obj;
            int row = setting.getRow();
            if (row >= 0 && myGeneralTable.isRowSelected(row)) {
              infoText.setText(setting.getInfoText());
            }
          }
        }
      };

      for (int i = 0; i < myRows.length; i++) {
        myRows[i].initWithPrefs();
        myRows[i].addPropertyChangeListener("setting", myListener);
      }
    }

    public int getRowCount()
    {
      return myRows.length;
    }

    public int getColumnCount()
    {
      return cNames.length;
    }

    public Object getValueAt(int row, int column)
    {
      // The same editor for both columns; column 0's String renderer shows its toString.
      return myRows[row];
    }

    public String getColumnName(int column)
    {
      return cNames[column];
    }

    public Class getColumnClass(int column)
    {
      return cTypes[column];
    }

    public boolean isCellEditable(int row, int column)
    {
      // The "label" cell isn't editable, only the "value" cell.
      return column == 1;
    }

    public void saveToPrefs()
    {
      for (int i = 0; i < myRows.length; i++) {
        myRows[i].saveToPrefs();
      }
    }

    public void resetToDefaults()
    {
      for (int i = 0; i < myRows.length; i++) {
        myRows[i].resetToDefaults();
      }
      fireTableDataChanged(); // this should refresh the display to show the defaulted values
    }

    public void addPrefsListeners()
    {
      for (int i = 0; i < myRows.length; i++) {
        // Key-less rows, such as the look and feel, do not listen.
        if (myRows[i].mKey != null) {
          Prefs.sPropertyChangeSupport.addPropertyChangeListener(myRows[i].mKey, myRows[i]);
        }
      }
    }

    public void removePrefsListeners()
    {
      for (int i = 0; i < myRows.length; i++) {
        if (myRows[i].mKey != null) {
          Prefs.sPropertyChangeSupport.removePropertyChangeListener(myRows[i].mKey, myRows[i]);
        }
      }
    }
  }

  /**
   * Menu key binding tree: nodes wrap menu elements, and the key column reads and writes the
   * bindings kept in ActionToKeyStrokes.
   */
  class MenuKeysTreeModel
    extends AbstractTreeTableModel
    implements TreeTableModel
  {
    MenuKeysTreeModel(MenuElement menuElem)
    {
      super(new MenuElemNode(menuElem));
      actionToKeyStrokes = new ActionToKeyStrokes(menuElem);
    }

    MenuElement getMenuElem(Object node)
    {
      return ((MenuElemNode) node).getMenuElem();
    }

    // TreeModel overrides

    protected Object[] getChildren(Object node)
    {
      return ((MenuElemNode) node).getChildren();
    }

    // Given a (kbd) KeyStroke, finds the associated action name,
    // expands the tree-table to show the menu folder containing it,
    // and selects it, so the user can then (quickly) edit the value.

    void editKeyStroke(KeyStroke keyStroke)
    {
      // Get the Action command which is associated with the KeyStroke.

      Object command = actionToKeyStrokes.getActionCommandForKeyStroke(keyStroke);
      // Jumps from a key to its menu item. It finds the bound command and its menu path, then
      // walks the tree matching each item. It then selects the row in the Menus tab, starts
      // editing the key column and puts the editor into capture for that key. A missing command,
      // path or node ends quietly, the last with a console message.
      if (command == null) {
        return;
      }
      ArrayList menuPath = new ArrayList();
      if (actionToKeyStrokes.getMenuPathForCommand(command, menuPath) == false) {
        return;
      }

      int nPathElems = menuPath.size();
      MenuElemNode[] treeNodes = new MenuElemNode[nPathElems + 1];
      int i;
      treeNodes[0] = (MenuElemNode) getRoot(); // should be the root of the tree

      for (i = 0; i < nPathElems; i++) {
        JMenuItem menuItem = (JMenuItem) menuPath.get(i);
        Object[] children = treeNodes[i].getChildren();

        int j;

        for (j = 0; j < children.length; j++) {
          MenuElemNode child = (MenuElemNode) children[j];
          if (menuItem.equals(child.getMenuElem())) {
            treeNodes[i + 1] = child;
            break;
          }
        }

        if (treeNodes[i + 1] == null) {
          // somehow we didn't find the menuItem to which we expected to descend.
          System.err.println("MenuKeysTreeModel could not find node for " + menuItem.getText());
          return;
        }
      }

      // We've found the nodes in the tree associated with "command",
      // so select, show & edit (to allow easy changing) that node.

      TreePath treePath = new TreePath(treeNodes);
      JTree tree = myMenuKeysTable.getTree();
      // Expands the parent so the row exists; the row is then looked up, scrolled into view and
      // edited.
      tree.expandPath(treePath.getParentPath());
      tree.setSelectionPath(treePath);

      // show the "Menu & Key Bindings" pane

      ((JTabbedPane) myKeyBindingsPane).setSelectedComponent(myMenuKeysScrollPane);

      int row = tree.getRowForPath(treePath);
      myMenuKeysTable.scrollRectToVisible(myMenuKeysTable.getCellRect(row, 1, true));

      myMenuKeysTable.editCellAt(row, 1);

      TableCellEditor tce = myMenuKeysTable.getCellEditor();
      if (tce instanceof KeyStrokeListCellEditor) {
        KeyStrokeListCellEditor kce = (KeyStrokeListCellEditor) tce;
        kce.editKeyStroke(keyStroke);
      }
      return;
    }

    public int getChildCount(Object node)
    {
      Object[] children = getChildren(node);
      return (children == null) ? 0 : children.length;
    }

    public Object getChild(Object node, int i)
    {
      return getChildren(node)[i];
    }

    public boolean isLeaf(Object node)
    {
      // The root is never a leaf, and neither is any menu, even an empty one.
      if (node == root) {
        return false;
      } else {
        MenuElement menuElem = getMenuElem(node);
        return !(menuElem instanceof JMenu);
      }
    }

    // TableTreeModel methods

    public int getColumnCount()
    {
      return cNames.length;
    }

    public String getColumnName(int column)
    {
      return cNames[column];
    }

    public Class getColumnClass(int column)
    {
      return cTypes[column];
    }

    public Object getValueAt(Object node, int column)
    {
      // Column 0 gives the text; column 1 gives bindings only for non-menu items with a command.
      MenuElement menuElem = getMenuElem(node);
      if (menuElem instanceof JMenuItem) {
        JMenuItem menuItem = (JMenuItem) menuElem;
        switch (column) {
          case 0:
            return menuItem.getText();
          case 1:
            if (!(menuElem instanceof JMenu)) {
              String command = menuItem.getActionCommand();
              if (command != null) {
                return actionToKeyStrokes.getKeyStrokesForCommand(command);
              }
            }
            return null;
        }
      }
      return null;
    }

    public boolean isCellEditable(Object node, int column)
    {
      // The root allows only its tree cell, and a menu only its tree cell when it has children. An
      // item's key cell is editable only when it has a command with bindings and its action is a
      // CmdAction that allows editing.
      if (node == root) {
        return (column == 0);
      }

      MenuElement menuElem = getMenuElem(node);
      if (menuElem instanceof JMenu) {
        return (column != 0) ? false : (getChildCount(node) != 0);
      }

      if (menuElem instanceof JMenuItem) {
        JMenuItem menuItem = (JMenuItem) menuElem;
        String command = menuItem.getActionCommand();
        if (command == null) {
          return false;
        }
        if (actionToKeyStrokes.getKeyStrokesForCommand(command) == null) {
          return false;
        }

        // #1 Can only change the accelerators for CmdAction's

        Action action = menuItem.getAction();
        if (action == null) {
          return false;
        }
        if (!(action instanceof WelvaVex.CmdAction)) {
          return false;
        }

        // #2. The CmdAction decides whether its accelerators can be edited.

        return ((WelvaVex.CmdAction) action).canEditAccelerators();
      }

      return false;
    }

    public void setValueAt(Object value, Object node, int column)
    {
      // Accepts only key column values. Null becomes an empty list unless the list is already
      // empty, and an unchanged list is skipped.
      if (column != 1) {
        return;
      }
      if (value != null && !(value instanceof Prefs.KeyStrokeList)) {
        return;
      }

      MenuElement menuElem = getMenuElem(node);
      if (menuElem instanceof JMenuItem && !(menuElem instanceof JMenu)) {
        JMenuItem menuItem = (JMenuItem) menuElem;
        Prefs.KeyStrokeList keyStrokeList = (Prefs.KeyStrokeList) value;
        String command = menuItem.getActionCommand();
        if (command == null) {
          return;
        }
        Prefs.KeyStrokeList oldList = actionToKeyStrokes.getKeyStrokesForCommand(command);
        if (oldList == null) {
          return;
        }

        if (keyStrokeList == null) {
          if (oldList.isEmpty()) {
            return; // already was empty
          }
          keyStrokeList = new Prefs.KeyStrokeList(1);
        } else {
          if (oldList.equals(keyStrokeList)) {
            return;
          }
        }

        actionToKeyStrokes.setKeyStrokesForCommand(command, keyStrokeList);
      }
    }

    final String[] cNames = {" Action", " Keys"};
    final Class[] cTypes = {TreeTableModel.class, Prefs.KeyStrokeList.class};

    /**
     * Created in the constructor from the same menu element as the tree.
     */
    ActionToKeyStrokes actionToKeyStrokes;

  }

  /**
   * Wrapper node over a menu element, whose children are made on demand and cached.
   */
  class MenuElemNode
  {
    MenuElemNode(MenuElement menuElem)
    {
      this.menuElem = menuElem;
    }

    public String toString()
    {
      if (menuElem instanceof JMenuItem) {
        return ((JMenuItem) menuElem).getText();
      }
      return menuElem.toString();
    }

    MenuElement getMenuElem()
    {
      return menuElem;
    }

    protected Object[] getChildren()
    {
      if (children != null) {
        return children;
      }

      // A JMenu's only sub element is its popup menu, which is skipped so that items sit directly
      // under the menu. Without sub elements, children stay null and are looked up again on every
      // call.
      MenuElement[] subElements = menuElem.getSubElements();
      if (subElements != null) {
        if (subElements.length == 1
              && subElements[0] instanceof JPopupMenu) {
          subElements = subElements[0].getSubElements();
        }

        if (subElements != null && subElements.length != 0) {
          children = new MenuElemNode[subElements.length];
          for (int i = 0; i < subElements.length; i++) {
            children[i] = new MenuElemNode(subElements[i]);
          }
        }
      }
      return children;
    }

    final MenuElement menuElem;
    Object[] children;
  }

  /**
   * Look and feel row with no key. saveToPrefs stores nothing because saveChanges reads its
   * selection instead.
   */
  static class LafSetting
    extends ChoiceSettingEditor
  {
    LafSetting(
      LafItem[] lafItems,
      int defaultIndex,
      LafItem initial)
    {
      super("Look and Feel:", null, lafItems, defaultIndex);
      setSelectedItem(initial);
    }

    public void saveToPrefs()
    {
      // nothing is stored for this setting
    }

    public String getInfoText()
    {
      // Tooltip text of the selected item, used as its description.
      return ((LafItem) comboBox.getSelectedItem()).getToolTipText();
    }
  }

  /**
   * Look and feel choice equal to itself, its instance, its info, any LookAndFeel of the same
   * class, a String naming that class, or a LafItem with equal info. hashCode uses the info only.
   */
  static class LafItem
    extends ChoiceSettingEditor.ChoiceItem
  {
    LafItem(UIManager.LookAndFeelInfo lafInfo, LookAndFeel laf)
    {
      super(
        laf, (laf != null) ? laf.getName() : lafInfo.toString());

      this.info = lafInfo;
      this.laf = laf;
      // Disabled when the look and feel failed to load.
      mEnabled = (laf != null);

      if (laf != null) {
        mEnabledToolTip = laf.getDescription();
      } else {
        mDisabledToolTip = "Unsupported";
      }
    }

    public String toString()
    {
      if (laf != null) {
        return laf.getName();
      } else {
        return info.getName() + " (unsupported)";
      }
    }

    public int hashCode()
    {
      return info.hashCode();
    }

    public boolean equals(Object obj)
    {
      if (obj == this // triv case
            || obj == laf
            || obj == info) {
        return true;
      }
      if (laf != null && obj instanceof LookAndFeel) {
        return laf.getClass().equals(obj.getClass());
      }
      if (laf != null && obj instanceof String) {
        return laf.getClass().getName().equals(obj);
      }
      if (obj instanceof LafItem) {
        return info.equals(((LafItem) obj).info);
      }
      return info.equals(obj);
    }

    final UIManager.LookAndFeelInfo info;
    final LookAndFeel laf;
  }

  static class MaxUndoSetting
    extends SpinnerSettingEditor
  {
    MaxUndoSetting(SpinnerNumberModel maxUndoModel)
    {
      // Undo limit spinner whose value is stored through DocFrame.setUndoLimit.
      super("Undo Limit:", "UndoLimit", maxUndoModel, defaultUndoLimit);
    }

    public void saveToPrefs()
    {
      try {
        // commitEdit takes in text still being typed; on a parse failure, the last valid value is
        // used.
        spinner.commitEdit();
      } catch (ParseException e) {
        // use the last value anyway
      }
      DocFrame.setUndoLimit(
        ((SpinnerNumberModel) mSpinnerModel).getNumber().intValue());
    }
  }

  static class RowColHeadingsSetting
    extends ChoiceSettingEditor
  {
    /**
     * The current DocFrame value selects the index, and unknown values fall back to "None".
     */
    RowColHeadingsSetting()
    {
      super(
        "Show Headings:",
        "RowColHeadings",
        new ChoiceSettingEditor.ChoiceItem[] {
          new ChoiceSettingEditor.ChoiceItem("none", "None"),
          new ChoiceSettingEditor.ChoiceItem("topLeft", "Top & left-hand sides"),
          new ChoiceSettingEditor.ChoiceItem("all", "All 4 sides"),
        }, 0);

      int index =
        DocFrame.RowColHeadings.equals("topLeft") ? 1
        : DocFrame.RowColHeadings.equals("all") ? 2
        : 0;

      comboBox.setSelectedIndex(index);
    }

    public void saveToPrefs()
    {
      DocFrame.setRowColHeadings(
        (String) ((ChoiceSettingEditor.ChoiceItem) comboBox.getSelectedItem()).mValue);
    }
  }

  static class PencilMarksStyleSetting
    extends ChoiceSettingEditor
  {
    PencilMarksStyleSetting()
    {
      super(
        "Pencil Marks Style:",
        "PencilMarksStyle",
        new ChoiceSettingEditor.ChoiceItem[] {
          new ChoiceSettingEditor.ChoiceItem("packFit", "Pack & size to fit cell"),
          new ChoiceSettingEditor.ChoiceItem("fixedLocSize", "Fixed location & size"),
          new ChoiceSettingEditor.ChoiceItem("dots", "Dots"),
        }, 0);

      int index =
        DocFrame.PencilMarksStyle.equals("fixedLocSize") ? 1
        : DocFrame.PencilMarksStyle.equals("dots") ? 2
        : 0;

      comboBox.setSelectedIndex(index);
    }

    public void saveToPrefs()
    {
      DocFrame.setPencilMarksStyle(
        (String) ((ChoiceSettingEditor.ChoiceItem) comboBox.getSelectedItem()).mValue);
    }
  }

  static class CellRefSetting
    extends ChoiceSettingEditor
  {
    /**
     * The base class gets default 0, then the current notation is selected.
     */
    CellRefSetting(
      ChoiceSettingEditor.ChoiceItem[] cellRefs, int defaultIndex)
    {
      super(
        "Cell Reference:",
        "cellRefNotation", cellRefs, 0);

      comboBox.setSelectedIndex(defaultIndex);
    }

    public void saveToPrefs()
    {
      // Index into DocFrame.CellRefNotations, in the order the choices were built.
      int index = comboBox.getSelectedIndex();

      DocFrame.setCellRefNotation(DocFrame.CellRefNotations[index]); // Set the new cell-ref-notation. The combo box index must match DocFrame.CellRefNotations.
    }

    public String getInfoText()
    {
      // Builds an example label from the notation's bundle: "CellLabel" with _ROW_ and _COLUMN_
      // replaced by the first letters of the row and column words.
      int index = comboBox.getSelectedIndex();

      String cellRefNotation = DocFrame.CellRefNotations[index];
      // The bundle name is built from the notation, so each notation needs a "welvavex.<notation>"
      // bundle. ResourceBundle.getBundle throws MissingResourceException if it is absent.
      String locName = "welvavex." + cellRefNotation;
      ResourceBundle cellRd = ResourceBundle.getBundle(locName);
      ParamString pstr = new ParamString(cellRd, "CellLabel");

      pstr.replaceFirst("_ROW_", cellRd.getString("CellRows").substring(0, 1));
      pstr.replaceFirst("_COLUMN_", cellRd.getString("CellColumns").substring(0, 1));

      return pstr.toString();
    }
  }
}
