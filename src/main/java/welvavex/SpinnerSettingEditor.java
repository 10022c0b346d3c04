/*
 * Edits a setting through a JSpinner whose model holds the value. Model changes are reported as a
 * "setting" property change, and preference changes coming from Prefs are written back into the
 * model, with a null new value meaning the default.
 */
package welvavex;

import java.beans.PropertyChangeEvent;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinnerSettingEditor extends SettingEditor implements ChangeListener {


	final JSpinner spinner;
	final SpinnerModel mSpinnerModel;
	final Object def;
	
	public SpinnerSettingEditor(String key, String infoText, SpinnerModel model,
			Object aDefault) {
		super(key, infoText);
		mSpinnerModel = model;
		// A null default falls back to the model's starting value, so resetToDefaults and a
		// cleared preference have a value to restore.
		def = (aDefault!=null) ? aDefault : model.getValue();
		spinner = new JSpinner(model);
		spinner.setOpaque(false);
		add(spinner);
		if(mKey != null)
			addDefaultsButton();
		model.addChangeListener(this);
		// Add a mouse wheel listener to adjust this number just like
		// with the ColorChooserSpinner's.
		Utils.addSpinnerMouseWheelListener(spinner);
		Utils.addSelectAllFocusListener(spinner);
	}
	
	public void resetToDefaults() {
		mSpinnerModel.setValue(def);
		super.resetToDefaults();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if(event.getSource() == Prefs.class) {
			Object newVal = event.getNewValue();
			if(newVal == null)
				newVal = def;
			mSpinnerModel.setValue(newVal);
		}
		super.propertyChange(event);
	}
	
	public void stateChanged(ChangeEvent event) {
		firePropertyChange("setting", null, null);
	}

}
