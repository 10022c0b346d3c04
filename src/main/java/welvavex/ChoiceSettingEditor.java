/*
 * Edits one preference through a combo box of ChoiceItem entries, each wrapping a stored value
 * with a display name, icon, tooltips and an enabled flag. initWithPrefs reads the stored value
 * and selects the matching entry. saveToPrefs writes the selected item's value back, or removes
 * the key when the default is chosen. Changes made to Prefs elsewhere arrive through
 * propertyChange and update the selection. A user selection fires a "setting" property change so
 * listeners can react.
 */
package welvavex;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ChoiceSettingEditor extends SettingEditor implements ItemListener {
    final ChoiceItem mDefaultItem;
    final MyComboBox  comboBox;

    /**
     * One combo-box entry; its equality is based on the wrapped value, so raw stored values can be
     * matched against entries.
     */
    public static class ChoiceItem implements MyComboBox.MyEditableItem {
        final Object   mValue;
        String mDisplayName;
        boolean  mEnabled;
        String mEnabledToolTip;
        String          mDisabledToolTip;
        Icon   mIcon;

        public ChoiceItem(Object value, String name) {
            mValue = value;
            mDisplayName = name;
            mEnabled = true;
        }

        public ChoiceItem(Object value, String name, Icon icon) {
            mValue    = value;
            mDisplayName = name;
            mIcon     = icon;
            mEnabled  = true;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String toString() {
            return getDisplayName();
        }

        public void setDisplayName(String value) {
            mDisplayName = value;
        }

        /**
         * The tooltip follows the enabled state, and the icon is applied only to labels or
         * buttons.
         */
        public void setupRendererComponent(Component renderer) {
            if (renderer instanceof JComponent)
                ((JComponent)renderer).setToolTipText(mEnabled ? mEnabledToolTip : mDisabledToolTip);
            if (renderer instanceof JLabel)
                ((JLabel)renderer).setIcon(mIcon);
            else if (renderer instanceof AbstractButton)
                ((AbstractButton)renderer).setIcon(mIcon);
        }

        public String getToolTipText() {
            return mEnabled ? mEnabledToolTip : mDisabledToolTip;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean b) {
            mEnabled = b;
        }

        /**
         * Matches the item itself, its exact value object, or anything equal to the value. A raw
         * value from Prefs can thus match, though the value's own equals need not match a
         * ChoiceItem back.
         */
        public boolean equals(Object obj) {
            return (obj == this) ||
                    (obj == mValue) ||
                    ((mValue != null) && (obj != null) && mValue.equals(obj));
        }

        /**
         * Hashes like the wrapped value, which fits with equals; a null value falls back to
         * identity.
         */
        public int hashCode() {
            return (mValue != null) ? mValue.hashCode() : System.identityHashCode(this);
        }

    }

    /**
     * defaultIndex must be a valid index into items, or the array lookup throws.
     */
    public ChoiceSettingEditor(String key, String name, ChoiceItem[] items, int defaultIndex) {
        this(key, name, items, items[defaultIndex]);
    }

    /**
     * The item listener is added last, so selecting the default here fires no "setting" change.
     */
    public ChoiceSettingEditor(String key, String name, ChoiceItem[] items, ChoiceItem aDefault) {
        super(key, name);
        mDefaultItem = aDefault;
        comboBox = new MyComboBox(items);
        comboBox.setOpaque(false);
        comboBox.setMaximumRowCount(18);
        comboBox.setSelectedItem(aDefault);                // set it now that model is set
        add(comboBox);
        addDefaultsButton();
        comboBox.addItemListener(this);
    }

    /**
     * Compares each model entry with item using the entry's equals, so item may be a ChoiceItem or
     * a raw value. Returns false and leaves the selection unchanged when nothing matches.
     */
    public boolean setSelectedItem(Object item) {
        ComboBoxModel model = comboBox.getModel();
        int         len = model.getSize();

        for (int i=0; i<len; i++)
            if (model.getElementAt(i).equals(item)) {
                comboBox.setSelectedIndex(i);
                return true;
            }
        return false;
    }

    /**
     * Editors with a null key are not persisted. A null stored value falls back to the default
     * item.
     */
    public void initWithPrefs() {
        if (mKey != null) {
            Object value = Prefs.get(mKey, mDefaultItem.mValue);
            if (value == null)
                value = mDefaultItem;
            setSelectedItem(value);
        }
    }

    public void saveToPrefs() {
        if (mKey != null) {
            ChoiceItem item = (ChoiceItem)comboBox.getSelectedItem();
            // Keeping the default unstored means only non-default choices appear in Prefs.
            if (mDefaultItem.equals(item))
                Prefs.remove(mKey);
            else
                Prefs.put(mKey, item.mValue);
        }
    }

    /**
     * A disabled default item is not selected, so the current choice stays.
     */
    public void resetToDefaults() {
        if (mDefaultItem.isEnabled())
            comboBox.setSelectedItem(mDefaultItem);
        super.resetToDefaults();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == Prefs.class) {
            Object newValue = evt.getNewValue();
            // A null new value means the key was removed, which saveToPrefs does for the default.
            if (newValue == null)
                newValue = mDefaultItem;
            setSelectedItem(newValue);
        }
        super.propertyChange(evt);
    }

    public void itemStateChanged(ItemEvent evt) {
        // Only the SELECTED half of a selection change fires, so each change is reported once
        // rather than also for the deselected item.
        if (evt.getStateChange() == ItemEvent.SELECTED)
            firePropertyChange("setting", null, null);
    }
}
