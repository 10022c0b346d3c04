package welvavex;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.MutableComboBoxModel;
import javax.swing.tree.DefaultMutableTreeNode;

public class PrefPane extends OKCancelDialog
    implements WelvaVex.ModifiableWindow {

    GeneratorTreeModel myGeneratorTreeModel;
    RangeSettingEditor guessesSetting;
    RangeSettingEditor givensSetting;
    SliderSettingEditor singlesBottleneckSetting;
    SolverListSetting solverListSetting;
    DefaultMutableTreeNode solverListNode;
    ExpertSetting expertOptions;

    class GenerateRetrySetting extends SliderSettingEditor {
	GenerateRetrySetting() {
	    super("Retry delay:", "generate-retry", 20);
	    mInfoText = "The generator will retry with another grid after this delay. Set to maximum for unlimited delay.";
	}
	protected void setupToolTip() {
	    // Values below 100 show as a percentage and 100 or more as "unlimited", so 35 shows "35%".
	    String toolTipText = value < 100 ? ""+value+"%" : "unlimited";
	    slider.setToolTipText(toolTipText);
	}
    }

    class CompactnessSetting extends SliderSettingEditor {
	CompactnessSetting(String title, String key, int min) {
	    super(title, key, min);
	}
	protected void setupToolTip() {
	    String toolTipText;
	    // Zero or below means "squares only" and 100 or more means "any shape"; anything between
	    // shows as a percentage, e.g. 60 gives "60%".
	    if (value <= 0)
		toolTipText = "squares only";
	    else if (value < 100)
		toolTipText = ""+value+"%";
	    else
		toolTipText = "any shape";
	    slider.setToolTipText(toolTipText);
	}
    }

    class DifficultyItem extends ChoiceSettingEditor.ChoiceItem {
	GeneratorSettings generatorSettings;
	boolean changed;
	boolean shouldSave;
	DifficultyItem(URL url) {
	    super(url, null);
	}
	public GeneratorSettings getGeneratorSettings() {
	    // The settings are read from the URL on first use and cached for all later calls.
	    if (generatorSettings == null)
		generatorSettings =
		    GeneratorSettings.getSettings((URL)mValue);
	    return generatorSettings;
	}
	public String getDisplayName() {
	    // The name is computed once. Without a display name in the settings, it falls back to the
	    // base name of the URL's last path component.
	    if (mDisplayName == null) {
		mDisplayName = getGeneratorSettings().displayName;
		if (mDisplayName == null)
		    mDisplayName =
			Utils.getBaseName(Utils.getLastPathComponent(((URL)mValue).getPath()));
	    }
	    return mDisplayName;
	}
	public void setDisplayName(String name) {
	    mDisplayName = name;
	    // Marking the item changed makes storeValues copy the new name into the settings.
	    changed = true;
	    PrefPane.this.setModified();
	}
	@Override
	public void setupRendererComponent(Component renderer) {
	    if (mEnabled
		&& renderer instanceof JComponent
		&& mValue instanceof URL) {
		// Difficulties inside a jar are built in, so they show a fixed tooltip instead of their
		// URL.
		String protocol = ((URL)mValue).getProtocol();
		((JComponent)renderer).setToolTipText(
		   "jar".equals(protocol)
		       ? "uneditable build-in difficulty"
		       : mValue.toString());
	    } else
		super.setupRendererComponent(renderer);
	}
	public boolean isEditable() {
	    // A disabled item is never editable, and neither is a jar URL.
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
	    // This call fills the generatorSettings field, which is read directly below.
	    getGeneratorSettings();
	    // The editors now match the settings, so nothing is pending until the user edits again.
	    shouldSave = false;
	    changed = false;
	    boolean isEditable = this.isEditable();
	    boolean isOn = PrefPane.this.expertOptions.checkBox.isSelected();
	    PrefPane.this.guessesSetting.setEnabled(isEditable && isOn);
	    PrefPane.this.singlesBottleneckSetting.setEnabled(isEditable && isOn);
	    PrefPane.this.solverListSetting.setEnabled(isEditable && isOn);
	    int value = generatorSettings.minGuesses;
	    int maxValue = generatorSettings.maxGuesses;
	    // The range is set only when both ends are non-negative and ordered. Otherwise a valid end
	    // is set alone: min 3 with max 1 sets only the minimum 3. If both are negative, the editor
	    // is left unchanged.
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
	    // The solver tree is rebuilt from scratch. Single solvers are leaves, and each set node
	    // holds its own solvers as leaves.
	    PrefPane.this.solverListNode.removeAllChildren();
	    AbstractSolver[] solvers = generatorSettings.solvers;
	    if (solvers != null) {
		for (int i = 0; i < solvers.length; i++) {
		    SolverSetting solverSetting = new SolverSetting(solvers[i]);
		    solverSetting.myNode = new DefaultMutableTreeNode(solverSetting, false);
		    PrefPane.this.solverListNode.add(solverSetting.myNode);
		}
		// Solver sets are read only when the solvers array is non-null.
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
	    // The nodes were changed directly rather than through the model, so the model must be
	    // told. The model may not exist yet.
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
	    // The editors are shared by all items, so this reads whatever the current item last loaded
	    // or edited.
	    generatorSettings.minGuesses = PrefPane.this.guessesSetting.min;
	    generatorSettings.maxGuesses = PrefPane.this.guessesSetting.max;
	    generatorSettings.minBottleneckSingles = PrefPane.this.singlesBottleneckSetting.value;
	    generatorSettings.minGivens = PrefPane.this.givensSetting.min;
	    generatorSettings.maxGivens = PrefPane.this.givensSetting.max;
	    generatorSettings.shouldNotSolve = PrefPane.this.solverListSetting.checkBox.isSelected();
	    ArrayList solversList = PrefPane.this.solverListSetting.getSolversList();
	    AbstractSolver[] solvers = (AbstractSolver[])
		solversList.toArray(
		    new AbstractSolver[solversList.size()]);
	    generatorSettings.setSolvers(solvers);
	    generatorSettings.setSolversSets(PrefPane.this.solverListSetting.getSolversSets());
	    // Edits are now in the settings, and shouldSave asks saveToPrefs to write them to the
	    // item's file.
	    changed = false;
	    shouldSave = true;
	}
    }

    class DifficultySetting extends ChoiceSettingEditor
	implements ItemListener {
	JButton openButton;
	JButton saveButton;
	public DifficultySetting(ChoiceItem[] choices, int defaultChoice) {
	    super("Difficulty", "generator-settings", choices, defaultChoice);
	    mInfoText = "Controls the difficulty based on solving techniques and guesses. ";
	    // The defaults button is removed and added back at the end so the open and save buttons
	    // sit before it.
	    remove(defaultsBut);
	    ImageIcon openIcon = Utils.createImageIcon("images/folder16.png");
	    openButton = new Utils.ImageIconButton(openIcon);
	    openButton.setToolTipText("Import difficulty settings from xml file");
	    // Both buttons stay hidden until the row is selected; see getTableCellRendererComponent.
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
				// selected. Failures are silently ignored.
				if (!setSelectedItem(url)) {
				    model.addElement(new DifficultyItem(url));
				    setSelectedItem(url);
				}
			    } catch (Exception noop) {}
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
			ChoiceItem source = (ChoiceItem)comboBox.getSelectedItem();
			if (!(source instanceof DifficultyItem))
			    return;
			JFileChooser fc = new JFileChooser(DocFrame.defaultDir);
			File file = null;
			try {
			    // A file URL proposes its own path. Any other URL, such as a jar entry, proposes
			    // only its last path component.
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
			    // Pending edits are stored first so the export includes them.
			    difficultyItem.storeValues();
			    GeneratorSettings generatorSettings = difficultyItem.getGeneratorSettings();
			    // The exported copy is named after the chosen file. The source's own name is
			    // restored after writing.
			    String oldDisplayName = generatorSettings.displayName;
			    generatorSettings.displayName = Utils.getBaseName(file);
			    generatorSettings.saveTo(file);
			    generatorSettings.displayName = oldDisplayName;
			    // Clearing the flag keeps saveToPrefs from writing the source item's file again.
			    difficultyItem.shouldSave = false;
			    MutableComboBoxModel model = (MutableComboBoxModel)comboBox.getModel();
			    try {
				URL url = file.toURL();
				if (!setSelectedItem(url)) {
				    difficultyItem = new DifficultyItem(url);
				    // The new item's settings and cached name both take the file's base name,
				    // matching what was written.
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
	    // The initial button state and editability come from the current selection, because the
	    // item listener is attached only afterwards.
	    Object selectedValue = comboBox.getSelectedItem();
	    DifficultyItem difficultyItem =
		(selectedValue instanceof DifficultyItem)
		? (DifficultyItem)selectedValue
		: null;
	    saveButton.setEnabled(difficultyItem != null);
	    comboBox.setEditable(difficultyItem != null && difficultyItem.isEditable());
	    comboBox.addItemListener(this);
	    // expertOptions must be created before this editor, or this line throws.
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
	    Object value = Prefs.get(mKey, URL.class);
	    if (value instanceof URL) {
		// A stored URL not yet listed is added and then selected below. Without a stored value,
		// the default item is selected.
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
	    boolean isOn = expertOptions.checkBox.isSelected();
	    // Any editor may still be null here, so each one is checked.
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
	    ComboBoxModel model = comboBox.getModel();
	    int i = 0;
	    int last = model.getSize();
	    while (i < last) {
		Object value = model.getElementAt(i++);
		// Every item's edits are stored, but only editable file URLs with shouldSave are written.
		// On a failed write the flag stays set, so the next save retries.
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
			} catch (Exception noop) {}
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
	    Object selectedValue = comboBox.getSelectedItem();
	    if (selectedValue instanceof DifficultyItem)
		return ((DifficultyItem)selectedValue).isEditable();
	    return false;
	}
	public void didChangeDifficulty() {
	    Object selectedValue = comboBox.getSelectedItem();
	    if (selectedValue instanceof DifficultyItem)
		((DifficultyItem)selectedValue).changed = true;
	    PrefPane.this.setModified();
	}
	public void propertyChange(PropertyChangeEvent e) {
	    if (e.getSource() == expertOptions) {
		boolean isOn = expertOptions.checkBox.isSelected();
		Object difficultyItem = comboBox.getSelectedItem();
		boolean editable =
		    (difficultyItem instanceof DifficultyItem)
		    ? ((DifficultyItem)difficultyItem).isEditable()
		    : true;
		guessesSetting.setEnabled(editable && isOn);
		singlesBottleneckSetting.setEnabled(editable && isOn);
		// Solvers are enabled only for a real difficulty item. The "any difficulty" entry counts
		// as editable for guesses but has no solvers.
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
				// The minimum spinner is usable only while its checkbox is ticked.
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
	    // Any editor change, including toggling expert options, marks the selected item changed so
	    // it gets stored.
	    if ("setting".equals(e.getPropertyName())) {
		Object difficultyItem = comboBox.getSelectedItem();
		if (difficultyItem instanceof DifficultyItem)
		     ((DifficultyItem)difficultyItem).changed = true;
	    }
	    super.propertyChange(e);
	}
	public void itemStateChanged(ItemEvent e) {
	    // Item events can arrive before all shared editors exist; they are ignored until then.
	    if (guessesSetting == null || givensSetting == null)
		return;
	    if (singlesBottleneckSetting == null)
		return;
	    if (solverListSetting == null)
		return;
	    Object item = e.getItem();
	    DifficultyItem difficultyItem = (item instanceof DifficultyItem) ? (DifficultyItem)item : null;
	    // The shared editors hold one item at a time. Storing the old item on DESELECTED must
	    // happen before the new one loads on SELECTED.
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
	    // Only the selected row shows the open and save buttons.
	    openButton.setVisible(selected);
	    saveButton.setVisible(selected);
	    return super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
	}
    }
    class ExpertSetting extends BooleanSettingEditor {
	ExpertSetting() {
	    super("Expert options", "generator-expert", "Unlock expert options");
	    addDefaultsButton();
	    mInfoText = "Expert options. Use with caution!";
	}
	public void itemStateChanged(ItemEvent e) {
	    super.itemStateChanged(e);
	    boolean isOn = checkBox.isSelected();
	    // Each child node's user object must be a SettingEditor, or the cast fails.
	    if (myNode != null) {
		Enumeration children = myNode.children();
		while (children.hasMoreElements()) {
		    DefaultMutableTreeNode node = (DefaultMutableTreeNode)children.nextElement();
		    ((SettingEditor)node.getUserObject()).setEnabled(isOn);
		}
	    }
	}
    }
    /**
     * A solver shown as a member of one of the solvers sets.
     */
    class SolverSetItem extends SolverItem {
	SolverSetItem(AbstractSolver solver) {
	    super(solver);
	    // The remove button is added only if the difficulty is editable when the item is created.
	    if (difficultySetting.isDifficultyEditable()) {
		addRemoveButton();
		removeBut.setToolTipText("Remove this solver from this set");
	    }
	}
	public void removeActionPerformed(ActionEvent e) {
	    // The parent is looked up before the superclass removes the node, and the parent must hold
	    // a SolverSetSetting.
	    SolverSetSetting solverSetSetting = (SolverSetSetting)((DefaultMutableTreeNode)myNode.getParent()).getUserObject();
	    solverSetSetting.changed = true;
	    super.removeActionPerformed(e);
	    difficultySetting.didChangeDifficulty();
	}
    }
}
