package welvavex;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * An extension of JComboBox that uses MyItem and
 * MyEditableItem items for rendering and editing.
 */
public class MyComboBox extends JComboBox
{
	ListCellRenderer
	mDefaultRenderer, mRenderer;

	ComboBoxEditor
	mDefaultComboBoxEditor, mComboBoxEditor;

	public MyComboBox(ComboBoxModel aModel)
	{
		super(aModel);
		initMyCellRenderer();
	}

	public MyComboBox(final Object[] items)
	{
		super(items);
		initMyCellRenderer();
	}

	public MyComboBox(Vector items)
	{
		super(items);
		initMyCellRenderer();
	}
	
	public MyComboBox()
	{
		super();
		initMyCellRenderer();
	}

	private void initMyCellRenderer()
	{
		// The look-and-feel renderer is kept and does the actual drawing. MyCellRenderer only
		// adapts MyItem values to it.
		mDefaultRenderer = getRenderer();
		setRenderer(mRenderer=new MyCellRenderer());
	}
	
	/**
	 * @inheritDoc
	 */
	public void setEditable(boolean yes)
	{
		super.setEditable(yes);
		// The default editor is wrapped only once; later calls keep the existing wrapper.
		if (yes && mDefaultComboBoxEditor == null)
		{
			mDefaultComboBoxEditor = getEditor();
			setEditor(mComboBoxEditor=new MyComboBoxEditor());
		}
	}

	/**
	 * @inheritDoc
	 */
	public void updateUI()
	{
		// updateUI also runs from the JComboBox constructor before these fields are set, hence the
		// null checks. The defaults are put back first so the new look and feel can replace them
		// instead of meeting the wrappers.
		if (mDefaultRenderer != null)
			setRenderer(mDefaultRenderer);
		if (mDefaultComboBoxEditor != null)
			setEditor(mDefaultComboBoxEditor);
		super.updateUI();
		if (mDefaultRenderer != null)
		{
			// Captures the defaults installed by the new look and feel and wraps them again.
			mDefaultRenderer = getRenderer();
			setRenderer(mRenderer);
		}
		if (mDefaultComboBoxEditor != null)
		{
			mDefaultComboBoxEditor = getEditor();
			setEditor(mComboBoxEditor);
		}
	}

	//====================================================================
	//               private class MyCellRenderer implements ListCellRenderer
	//--------------------------------------------------------------------

	private class MyCellRenderer
	implements ListCellRenderer
	{
		public Component
		getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
		{
			// check if MyItem
			if (value instanceof MyItem)
			{
				MyItem aItem = (MyItem)value;
				boolean
				fEnabled = aItem.isEnabled();
				// Disabled items are drawn with their display name and never shown as selected.
				Component
				component = mDefaultRenderer.getListCellRendererComponent
				(
				list, aItem.getDisplayName(), index, isSelected && fEnabled, cellHasFocus
				);
				// This runs before setEnabled, so the enabled state always overrides item-specific
				// setup.
				aItem.setupRendererComponent(component);
				component.setEnabled(fEnabled);
				return component;
			}
			else
				return mDefaultRenderer.getListCellRendererComponent
				(
				list, value, index, isSelected, cellHasFocus
				);
		}
	}
	//end MyCellRenderer =============================================== Java

	//====================================================================
	//								MyItem
	//--------------------------------------------------------------------
	/** MyItem defines an item rendered by the combo box. */
	public interface MyItem
	{
		/** @return the display name of the item */
		String getDisplayName();

		/**
		 * Any additional renderer setups.
		 */
		void setupRendererComponent(Component component);

		/**
		 * @return true if the item is enabled
		 */
		boolean isEnabled();
	}
	//end MyItem ======================================================= Java

	//====================================================================
	//								MyEditableItem
	//--------------------------------------------------------------------

	/** MyEditableItem defines an editable item. */
	public interface MyEditableItem
	extends MyItem
	{
		/** Set the display name of the item */
		void setDisplayName(String name);
	}
	//end MyEditableItem =============================================== Java


	//====================================================================
	//					private class MyComboBoxEditor implements ComboBoxEditor
	//--------------------------------------------------------------------

	/** ComboBox editor. */
	private class MyComboBoxEditor
	implements ComboBoxEditor
	{
		MyEditableItem
		mItemEdited;

		public Component getEditorComponent()
		{
			Component
			component = mDefaultComboBoxEditor.getEditorComponent();
			// The editor is made opaque so it paints its own background.
			if (component instanceof JComponent)
				((JComponent)component).setOpaque(true);
			return component;
		}

		public void setItem(Object anObject)
		{
			if (!(anObject instanceof MyEditableItem))
			{
				mItemEdited = null;
				mDefaultComboBoxEditor.setItem(anObject);
			}
			else
			{
				mItemEdited = (MyEditableItem)anObject;
				// The text field edits only the display name, not the item object.
				mDefaultComboBoxEditor.setItem(mItemEdited.getDisplayName());	
			}
		}

		public Object getItem()
		{
			Object
			item=mDefaultComboBoxEditor.getItem();
			if (mItemEdited == null)
				return item;
			else
			{
				// Typed text is written back into the item being edited, and that same item is
				// returned instead of a new string.
				mItemEdited.setDisplayName(item.toString());
				return mItemEdited;
			}
		}

		public void selectAll()
		{
			mDefaultComboBoxEditor.selectAll();
		}

		public void addActionListener(ActionListener l)
		{
			mDefaultComboBoxEditor.addActionListener(l);    
		}

		public void removeActionListener(ActionListener l)
		{
			mDefaultComboBoxEditor.removeActionListener(l);
		}

	}
	//end MyComboBoxEditor ============================================= Java


	///////////////////////////////////////////////////////////////////////////
	//                          MyAbstractItem
	///////////////////////////////////////////////////////////////////////////

	/** Abstract class for MyItem defines default behavior. */
	public static abstract class MyAbstractItem
	implements MyItem
	{
		/**
		 * Any additional renderer setups.
		 */
		public void setupRendererComponent(Component component)
		{
		}

		/**
		 * @return true if the item is enabled
		 */
		public boolean isEnabled()
		{
			// By default every item is enabled, and subclasses provide getDisplayName.
			return true;
		}

	}
	//end MyAbstractItem =============================================== Java

}
