package welvavex;
import java.awt.Color;
import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import welvavex.treetable.JTreeTable;

public class PrefPane extends OKCancelDialog
    implements WelvaVex.ModifiableWindow {

    GeneratorTreeModel myGeneratorTreeModel;
    JTreeTable myGeneratorTable;

    DifficultySetting difficultySetting;
    SolverListSetting solverListSetting;
    DefaultMutableTreeNode solverListNode;
    ExpertSetting expertOptions;

    class MySolverListTransferHandler extends TransferHandler {

	boolean isMySource;

	/**
	 * Column 1 holds the editor objects. Dragging is offered only when the lead selected row is a
	 * solver item.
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
	    
	    // Marks a drag that started in this table. exportDone clears it, and importData uses it to
	    // tell own solvers from ones dragged in from elsewhere.
	    isMySource = true;

	    // A single solver is its own Transferable; several are wrapped as list transfer data.
	    if (solvers.size() == 1)
	    	return (AbstractSolver)solvers.get(0);
	    
	    return AbstractSolver
	    	.createListTransferData(solvers.toArray());
	}

	public boolean canImport(JComponent comp, 
				 DataFlavor[] flavors) {
	    if (comp != myGeneratorTable)
	    	return false;
	    
	    // Built-in difficulties are read-only, so nothing may be dropped.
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
	    	// Dropping on the list node appends after the last solver item, so the solvers sets
	    	// that follow stay at the end.
	    	secondIdx = solvList.getLastSolverIndex() + 1;
	    } else if (value instanceof SolverItem) {
	    	// Dropping on a solver item inserts before that item in its parent list.
	    	parent = (DefaultMutableTreeNode)parent.getParent();
	    	solvList = (SolverList)parent.getUserObject();
	    	secondIdx = parent.getIndex(editor.myNode);
	    	editorSolver = ((SolverItem)value).mSolver;
	    } else {
	    	return false;
	    }
	    // getIndex returns -1 when the item's node is not a child of its parent.
	    if (parent == null || solvList == null || secondIdx < 0)
	    	return false;
	    
 	    int oldIdx = -1;
	    try {
	    	if (t.isDataFlavorSupported
		    (AbstractSolver.solverDataFlavor)) {
		    AbstractSolver s = ((AbstractSolver.MyTransferData)
			t.getTransferData(AbstractSolver.solverDataFlavor))
		    	.getSolver();
		    // Dropping a solver onto itself counts as done.
		    if (editorSolver != null && s.equals(editorSolver))
		    	return true;

		    // dropping own solvers onto the solvers list creates a new solvers set
		    if (isMySource && editor.myNode == solverListNode) {
		    	// The new set is appended after all existing children of the solvers list, and
		    	// insertion restarts at its first slot.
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
		    	oldIdx = solvList.getIndex(s);
		    	// The solver is already at the drop position, so nothing moves.
		    	if (oldIdx >= 0 && oldIdx == secondIdx)
		    	    return true;
		    }
		    
		    DefaultMutableTreeNode oldNode = null;
		    if (oldIdx >= 0) {    // node already exists 
		    	oldNode = 
		    	    (DefaultMutableTreeNode)parent.getChildAt(oldIdx);
		    	parent.remove(oldIdx);
		    	myGeneratorTreeModel.didRemove (parent, oldNode, oldIdx);
		    	// Removing oldNode shifts every later child down by one, so a target after it
		    	// moves back a slot. For example, oldIdx 1 and secondIdx 4 give an insert at 3,
		    	// still just before the node that was at 4.
		    	if (secondIdx > oldIdx)
		    	    secondIdx--;
		    	parent.insert(oldNode, secondIdx);
		    	myGeneratorTreeModel.didInsert (parent, oldNode);
		    } else {
		    	// A clone is inserted so the dropped solver object is not shared between lists.
		    	s = (AbstractSolver)s.clone();
		    	SolverItem item = solvList.createSolverItem(s);
		    	item.myNode = 
		    	    new DefaultMutableTreeNode(item, false);
		    	parent.insert (item.myNode, secondIdx);
		    	myGeneratorTreeModel.didInsert (parent, item.myNode);
		    	oldNode = item.myNode;		
		    	// A solver added to a solvers set is also appended to the main solvers list if
		    	// absent, after its last solver item and before the sets.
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
		    // Dropping a group onto one of its own members is refused.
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
		    	oldIdx = solvList.getIndex(tmp);
		    	if (oldIdx >= 0) {    // node already exists 
		    	    oldNode =
		    	    	(DefaultMutableTreeNode)parent.getChildAt(oldIdx);
		    	    // Target slot for the i-th dropped solver is secondIdx + i. Removing a node
		    	    // that sits before the target shifts later children down by one, so secondIdx
		    	    // is decremented to keep the block contiguous. For example, secondIdx 5, i 0,
		    	    // oldIdx 2: remove at 2, secondIdx becomes 4, insert at 4.
		    	    int idx = secondIdx + i;
		    	    if (oldIdx != idx) {
		    	    	parent.remove(oldIdx);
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
		
		    // The multi-solver loop sends no per-child insert or remove events except for the main
		    // solvers list, so this single notification must cover every change made to parent.
		    myGeneratorTreeModel.didReplaceChildren(parent);
		
		    JTree tree = myGeneratorTable.getTree();
		    TreePath tp = new TreePath(parent.getPath());
		    tree.expandPath (tp);
		
		    tp = new TreePath(firstNode.getPath());
		    row = tree.getRowForPath(tp);
		    // Selects s.length rows from the first dropped node. firstNode is set on every pass,
		    // so it is non-null because s is non-empty.
		    myGeneratorTable.setRowSelectionInterval
		    	(row, row + s.length - 1);
		    Rectangle rect = myGeneratorTable.getCellRect(row, 1, true);
		    rect = rect.union(myGeneratorTable
		    	.getCellRect(row + s.length - 1, 1, true));
		    myGeneratorTable.scrollRectToVisible(rect);
		    difficultySetting.didChangeDifficulty();
		    return true;
	    	}
	    } catch (Exception e) {
	    	System.err.println("Error in PrefPane" +
		    ".MySolverListTransferHandler.importData: " + e);
	    }
	
	    return false;
	}

	protected void exportDone(JComponent comp, Transferable t, int action) {
	    isMySource = false;
	    super.exportDone(comp, t, action);
	}
    }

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

	    // The names are swapped here: min holds the clamped _generateMax for the 0..99 "At most"
	    // model, and max holds _generateMin for the 0..9 "At least" model. A stored
	    // Integer.MAX_VALUE shows as 99. SpinnerNumberModel throws IllegalArgumentException if
	    // _generateMin is outside 0..9 or _generateMax is below 0.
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
	    // Checked only when a finite maximum is stored.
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
	    // Checked only when a minimum above zero is stored.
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
	        // The size is clamped to 99. The model throws unless getMinMinSize <= maxSize <=
	        // clamped getMaxMaxSize.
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
	    // A built-in difficulty disables the whole editor. Otherwise the minimum and pattern size
	    // are editable only in expert mode.
	    if (!enabled) {
	    	setEnabled(false);
	    } else {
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
	    // Keeps the checkbox text readable against the selection colours.
	    Color fg = isSelected ? 
	    	table.getSelectionForeground() :
	    	table.getForeground();
	    maxCheckBox.setForeground(fg);
	    minCheckBox.setForeground(fg);
	
	    return this;
	}

	public void removeActionPerformed (ActionEvent evt) {
	    // Solvers sets are expected to be the trailing children of the solvers list. The scan runs
	    // backwards and stops at the first child that is not a set, removing this solver from each
	    // set before super removes the item itself.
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
	    maxCheckBox.setSelected(false);
	    minCheckBox.setSelected(false);
	    // Resets to 99 ("no limit") and 0 ("no minimum").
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
	    // Values are written back only after an edit, and the flag is cleared first.
	    if (changed) {
	    	changed = false;
		int max = 
		    maxSpinnerModel.getNumber().intValue();
		int limit = (Integer)maxSpinnerModel.getMaximum();
	        // A value at the spinner's top, 99, counts as no limit and is stored as
	        // Integer.MAX_VALUE, as is any value with the box unchecked.
	        mSolver._generateMax = max < limit 
		    && maxCheckBox.isSelected() ? max : Integer.MAX_VALUE;
		mSolver._generateMin =
		    minCheckBox.isSelected() ? 
		    minSpinnerModel.getNumber().intValue() : 0;
		if (patSizeSpinnerModel != null) {
		    max = patSizeSpinnerModel.getNumber().intValue();
		    limit = (Integer)patSizeSpinnerModel.getMaximum();
		    // The top of the size spinner may be a clamped 99, so reaching it stores the solver's
		    // real getMaxMaxSize instead.
		    mSolver._maxSize = max < limit ? 
			max : mSolver.getMaxMaxSize(); 
		}
	    }
	}

	public void stateChanged (ChangeEvent evt) {
	    changed = true;
	    difficultySetting.didChangeDifficulty();
	    if (evt.getSource() == patSizeSpinnerModel) {
 		// The new size is applied only long enough to rebuild the display name and is then
 		// restored; _maxSize itself changes only in storeValues.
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
	 * The minimum spinner also needs expert mode to be enabled.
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

	/**
	 * Pending edits are stored first, so the returned solvers carry the current spinner values.
	 * Solvers sets are skipped.
	 */
	public ArrayList getSolversList() {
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

	/**
	 * Returns the child index within myNode, counting every child including sets, or -1 when no
	 * solver item equals solv.
	 */
	public int getIndex(AbstractSolver solv) {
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

	/**
	 * Returns -1 when there are no solver items, so appending uses index 0.
	 */
	public int getLastSolverIndex() {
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

    abstract class SolverItem extends SettingEditor {
	AbstractSolver mSolver;

	SolverItem (AbstractSolver solv) {
	    super (solv.getName(), null);
	    mSolver = solv;
	}
    }

    /**
     * getIndex and getLastSolverIndex return child indices of the list's node, or -1.
     * createSolverItem builds an item without attaching it to the tree.
     */
    interface SolverList {

	ArrayList getSolversList();
    
	int getIndex(AbstractSolver solv);

	int getLastSolverIndex();

	SolverItem createSolverItem(AbstractSolver solv);

    }
}
