/*
 * Edits one boolean preference through a check box, and the same panel also serves as a table cell
 * renderer. initWithPrefs loads the stored value, saveToPrefs writes the box state back, and
 * resetToDefaults restores the default. Property events whose source is the Prefs class set the
 * box directly, and each toggle of the box fires a "setting" property change.
 */
package welvavex;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;

public class BooleanSettingEditor extends SettingEditor implements ItemListener {
    final JCheckBox checkBox;
    final boolean def;

    public BooleanSettingEditor(String title, String key, String checkBoxText) {
        super(title, key);
        // With a null key there is no Prefs lookup, so def becomes false and the load and save
        // methods do nothing.
        final Boolean b = key != null
                ? (Boolean) Prefs.getDefault(key) : null;
        def = b != null && b.booleanValue();

        checkBox = new JCheckBox(checkBoxText, def);
        checkBox.setOpaque(false);
        add(checkBox);

        checkBox.addItemListener(this);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                  boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                            row, column);

        checkBox.setForeground(isSelected ? table.getSelectionForeground()
                                            : table.getForeground());
        return this;
    }

    public void initWithPrefs() {
        if (mKey != null)
            checkBox.setSelected(Prefs.getBoolean(mKey, def));
    }

    public void saveToPrefs() {
        if (mKey != null)
            Prefs.putBoolean(mKey, checkBox.isSelected());
    }

    public void resetToDefaults() {
        checkBox.setSelected(def);
        super.resetToDefaults();
    }

    static Class prefsClass;

    public void propertyChange(PropertyChangeEvent e) {
        // prefsClass is filled with Prefs.class on first use and then reused; only events from
        // that class update the box, and a null new value unchecks it.
        if (e.getSource() == (prefsClass == null
                      ? (prefsClass = Prefs.class) : prefsClass)) {
            final Boolean b = (Boolean) e.getNewValue();
            checkBox.setSelected(b != null && b.booleanValue());
        }

        super.propertyChange(e);
    }

    public void itemStateChanged(ItemEvent e) {
        firePropertyChange("setting", null, null);
    }
}
